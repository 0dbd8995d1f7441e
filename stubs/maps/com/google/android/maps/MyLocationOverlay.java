/*
 * Stand-in for the Google Maps add-on (com.google.android.maps), which no registry serves.
 * Not the real library: a plain linear map with no tiles, only what the app calls.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/** Follows the platform's GPS provider; there is no compass here. */
public class MyLocationOverlay extends Overlay implements LocationListener {
    private final Context context;
    private final MapView mapView;
    private Location lastFix = null;
    private final List<Runnable> firstFix = new ArrayList<Runnable>();

    public MyLocationOverlay(Context context, MapView mapView) {
        this.context = context;
        this.mapView = mapView;
    }

    /**
     * Registers for GPS only and always returns true; the real overlay also uses network location
     * and returns whether any provider could be enabled.
     */
    public synchronized boolean enableMyLocation() {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
        return true;
    }

    public synchronized void disableMyLocation() {
        ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
    }

    /**
     * Always false here; the real overlay turns on the orientation sensor.
     */
    public boolean enableCompass() {
        return false;
    }

    public void disableCompass() {
    }

    public boolean runOnFirstFix(Runnable r) {
        if (lastFix != null) {
            r.run();
            return true;
        }
        firstFix.add(r);
        return false;
    }

    public GeoPoint getMyLocation() {
        if (lastFix == null) return null;
        return new GeoPoint((int) (lastFix.getLatitude() * 1e6), (int) (lastFix.getLongitude() * 1e6));
    }

    public void onLocationChanged(Location location) {
        lastFix = location;
        List<Runnable> run = new ArrayList<Runnable>(firstFix);
        firstFix.clear();
        for (Runnable r : run) r.run();
        mapView.postInvalidate();
    }

    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    public void onProviderEnabled(String provider) {
    }

    public void onProviderDisabled(String provider) {
    }

    /**
     * Draws a plain dot only; the real overlay also draws an accuracy circle.
     */
    protected void drawMyLocation(Canvas canvas, MapView mapView, Location lastFix, GeoPoint myLoc, long when) {
        Point p = mapView.getProjection().toPixels(myLoc, null);
        Paint paint = new Paint();
        paint.setColor(0xff3060ff);
        canvas.drawCircle(p.x, p.y, 8, paint);
    }

    @Override
    public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
        if (!shadow && lastFix != null) drawMyLocation(canvas, mapView, lastFix, getMyLocation(), when);
        return false;
    }
}
