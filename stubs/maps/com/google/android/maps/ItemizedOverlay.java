/*
 * Stand-in for the Google Maps add-on (com.google.android.maps), which no registry serves.
 * Not the real library: a plain linear map with no tiles, only what the app calls.
 */
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
    private final Drawable defaultMarker;
    private final List<Item> items = new ArrayList<Item>();
    private int lastFocusedIndex = -1;

    public ItemizedOverlay(Drawable defaultMarker) {
        this.defaultMarker = defaultMarker;
    }

    protected abstract Item createItem(int i);

    public abstract int size();

    /** Reads every item once, as the real overlay does after its data changes. */
    protected final void populate() {
        items.clear();
        int n = size();
        for (int i = 0; i < n; i++) {
            items.add(createItem(i));
        }
    }

    protected int getIndexToDraw(int drawingOrder) {
        // This stub draws in list order, while the Maps library's default orders items by latitude
        // so that southern items are drawn on top.
        return drawingOrder;
    }

    protected void setLastFocusedIndex(int i) {
        lastFocusedIndex = i;
    }

    protected static Drawable boundCenterBottom(Drawable d) {
        int w = d.getIntrinsicWidth(), h = d.getIntrinsicHeight();
        d.setBounds(-w / 2, -h, w - w / 2, 0);
        return d;
    }

    protected boolean onTap(int index) {
        return false;
    }

    private Drawable markerOf(Item item) {
        Drawable m = item.getMarker(0);
        return m != null ? m : defaultMarker;
    }

    /** A tap lands on an item when it falls inside that item's marker. */
    @Override
    public boolean onTap(GeoPoint p, MapView mapView) {
        Point tap = mapView.getProjection().toPixels(p, null);
        Point at = new Point();
        for (int i = items.size() - 1; i >= 0; i--) {
            Drawable m = markerOf(items.get(i));
            if (m == null) continue;
            mapView.getProjection().toPixels(items.get(i).getPoint(), at);
            Rect r = new Rect(m.getBounds());
            r.offset(at.x, at.y);
            if (r.contains(tap.x, tap.y)) {
                lastFocusedIndex = i;
                return onTap(i);
            }
        }
        return false;
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        // The shadow pass draws nothing in this stub, unlike the Maps library, which draws marker
        // shadows during it.
        if (shadow) return;
        Point at = new Point();
        for (int i = 0; i < items.size(); i++) {
            Item item = items.get(getIndexToDraw(i));
            Drawable m = markerOf(item);
            if (m == null) continue;
            mapView.getProjection().toPixels(item.getPoint(), at);
            canvas.save();
            canvas.translate(at.x, at.y);
            m.draw(canvas);
            canvas.restore();
        }
    }
}
