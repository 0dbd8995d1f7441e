/*
 * Stand-in for the Google Maps add-on (com.google.android.maps), which no registry serves.
 * Not the real library: a plain linear map with no tiles, only what the app calls.
 */
package com.google.android.maps;

public class MapController {
    private final MapView mapView;

    MapController(MapView mapView) {
        this.mapView = mapView;
    }

    public int setZoom(int zoomLevel) {
        mapView.zoom = Math.max(MapView.MIN_ZOOM, Math.min(MapView.MAX_ZOOM, zoomLevel));
        mapView.invalidate();
        return mapView.zoom;
    }

    /**
     * Jumps at once; the real controller animates the pan.
     */
    public void animateTo(GeoPoint point) {
        mapView.center = point;
        mapView.invalidate();
    }

    /** Picks the deepest zoom whose span still covers the one asked for. */
    public void zoomToSpan(int latSpanE6, int lonSpanE6) {
        int z = MapView.MAX_ZOOM;
        while (z > MapView.MIN_ZOOM && (mapView.spanE6(mapView.getHeight(), z) < latSpanE6
                || mapView.spanE6(mapView.getWidth(), z) < lonSpanE6)) {
            z--;
        }
        setZoom(z);
    }
}
