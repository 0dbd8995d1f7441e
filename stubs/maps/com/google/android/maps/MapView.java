/*
 * Stand-in for the Google Maps add-on (com.google.android.maps), which no registry serves.
 * Not the real library: a plain linear map with no tiles, only what the app calls.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {
    static final int MIN_ZOOM = 1;
    static final int MAX_ZOOM = 21;

    GeoPoint center = new GeoPoint(0, 0);
    int zoom = 1;
    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private final MapController controller = new MapController(this);
    private float lastX, lastY;
    private boolean moved;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    public MapController getController() {
        return controller;
    }

    public GeoPoint getMapCenter() {
        return center;
    }

    public int getZoomLevel() {
        return zoom;
    }

    /**
     * Does nothing here; the real MapView shows or hides its zoom buttons.
     */
    public void setBuiltInZoomControls(boolean on) {
    }

    /** Pixels per E6 unit at a zoom: the world is 256 * 2^zoom pixels wide. */
    private static double scale(int z) {
        return 256.0 * Math.pow(2, z) / 360e6;
    }

    int spanE6(int pixels, int z) {
        return (int) (pixels / scale(z));
    }

    public int getLatitudeSpan() {
        return spanE6(getHeight(), zoom);
    }

    public int getLongitudeSpan() {
        return spanE6(getWidth(), zoom);
    }

    /**
     * Latitude is mapped linearly, like longitude, while the real map uses the Mercator
     * projection, so north–south placement differs away from the equator.
     */
    public Projection getProjection() {
        return new Projection() {
            public Point toPixels(GeoPoint in, Point out) {
                if (out == null) out = new Point();
                double s = scale(zoom);
                out.x = getWidth() / 2 + (int) Math.round((in.getLongitudeE6() - center.getLongitudeE6()) * s);
                out.y = getHeight() / 2 - (int) Math.round((in.getLatitudeE6() - center.getLatitudeE6()) * s);
                return out;
            }
        };
    }

    GeoPoint fromPixels(float x, float y) {
        double s = scale(zoom);
        return new GeoPoint(center.getLatitudeE6() - (int) Math.round((y - getHeight() / 2) / s),
                center.getLongitudeE6() + (int) Math.round((x - getWidth() / 2) / s));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        long when = getDrawingTime();
        for (Overlay o : new ArrayList<Overlay>(overlays)) {
            o.draw(canvas, this, true, when);
            o.draw(canvas, this, false, when);
        }
    }

    /** Overlays see every touch; a drag pans the map, a touch without one is a tap. */
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        for (Overlay o : new ArrayList<Overlay>(overlays)) {
            o.onTouchEvent(e, this);
        }
        switch (e.getAction()) {
        case MotionEvent.ACTION_DOWN:
            moved = false;
            break;
        case MotionEvent.ACTION_MOVE:
            double s = scale(zoom);
            center = new GeoPoint(center.getLatitudeE6() + (int) Math.round((e.getY() - lastY) / s),
                    center.getLongitudeE6() - (int) Math.round((e.getX() - lastX) / s));
            moved = true;
            invalidate();
            break;
        case MotionEvent.ACTION_UP:
            if (!moved) {
                GeoPoint p = fromPixels(e.getX(), e.getY());
                for (int i = overlays.size() - 1; i >= 0; i--) {
                    if (overlays.get(i).onTap(p, this)) break;
                }
            }
            break;
        }
        lastX = e.getX();
        lastY = e.getY();
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /** Children with map layout params stand with their bottom centre on their point. */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        Point p = new Point();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
            // The alignment field is ignored and every child is bottom-centred; the real MapView
            // honours the alignment and places view-mode children by pixel offsets.
            if (child.getLayoutParams() instanceof LayoutParams && ((LayoutParams) child.getLayoutParams()).point != null) {
                getProjection().toPixels(((LayoutParams) child.getLayoutParams()).point, p);
            } else {
                p.set(w / 2, h);
            }
            child.layout(p.x - w / 2, p.y - h, p.x - w / 2 + w, p.y);
        }
    }

    public static class LayoutParams extends ViewGroup.LayoutParams {
        public static final int BOTTOM_CENTER = 81;
        public static final int MODE_MAP = 0;
        public static final int MODE_VIEW = 1;

        public GeoPoint point;
        public int alignment;
        public int mode = MODE_VIEW;

        public LayoutParams(int width, int height, GeoPoint point, int alignment) {
            super(width, height);
            this.point = point;
            this.alignment = alignment;
            this.mode = MODE_MAP;
        }
    }
}
