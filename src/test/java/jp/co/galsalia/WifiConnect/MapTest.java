/*
 * Robolectric tests of the map activity, opened from the AP screen's map entry and from an AP
 * summary's locate button. fix feeds a GPS location through the LocationManager shadow. touch
 * sends raw events through the MapView so that its own gesture handling runs. pins, item and
 * balloon read back the first overlay and the balloon views. The first test is a single sequence:
 * its drag and menu checks build on the pins from the first fix, so its steps cannot be reordered.
 */
package jp.co.galsalia.WifiConnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class MapTest extends AppTestBase {

    private void fix(double lat, double lon) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setTime(System.currentTimeMillis());
        // The update arrives through Robolectric's LocationManager shadow, and idle() follows so
        // callers can assert on the map as soon as fix returns.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        idle();
    }

    private static PinItemizedOverlay pins(WifiConnectMap m) {
        // Assumes the pin overlay is overlay 0; any overlay added ahead of it breaks the cast.
        return (PinItemizedOverlay) m.m_mapView.getOverlays().get(0);
    }

    private static OverlayItem item(WifiConnectMap m, int i) {
        return pins(m).createItem(i);
    }

    private static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Down time and event time are the same instant and meta state is 0; going through
        // dispatchTouchEvent lets the view itself tell taps from drags.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    private static String balloon(WifiConnectMap m, int id) {
        return ((TextView) m.m_mapView.findViewById(id)).getText().toString();
    }

    /** J14 from the AP screen: the first fix centres the map, pins the near APs and zooms to the nearest. */
    @Test
    public void mapFromApScreen_pinsAroundFirstFix_andTapShowsBalloon() throws Exception {
        WifiConnectAP ap = apScreen();
        SettingsTest.click(ap, "ap_map");
        ActivityController<WifiConnectMap> c = Robolectric.buildActivity(WifiConnectMap.class,
                shadowOf(ap).getNextStartedActivity()).setup();
        WifiConnectMap m = c.get();

        // In E6 units, 35.690100 and 139.700100 become 35690100 and 139700100, the centre asserted
        // next.
        fix(35.690100, 139.700100);
        MapView mv = m.m_mapView;
        assertEquals(new GeoPoint(35690100, 139700100), mv.getMapCenter());
        assertEquals(2, pins(m).size());
        assertTrue(mv.getZoomLevel() <= 18);
        assertTrue(mv.getLatitudeSpan() >= 100 * 2);

        Point p = mv.getProjection().toPixels(new GeoPoint(35690500, 139700800), null);
        // The tap sits 5 px above the AP's point. A marker bound with boundCenterBottom ends on
        // the point's own row, and Rect.contains leaves out the bottom edge, so a tap exactly on
        // p.y would miss.
        touch(mv, MotionEvent.ACTION_DOWN, p.x, p.y - 5);
        touch(mv, MotionEvent.ACTION_UP, p.x, p.y - 5);
        assertEquals("新宿駅前ラウンジ", balloon(m, R.id.balloon_item_title));
        assertEquals("改札外<br>東口\n東京都 新宿区 新宿3-38-1", balloon(m, R.id.balloon_item_snippet));
        View title = m.m_mapView.findViewById(R.id.balloon_item_title);
        assertTrue(title.isShown());
        m.m_mapView.findViewById(R.id.close_img_button).performClick();
        // isShown checks the view and all its ancestors, so this holds whether the close button
        // hides the title or its container.
        assertFalse(title.isShown());

        // a drag that settles pins around the new centre, here about 32 km south
        mv.getController().setZoom(12);
        float x = mv.getWidth() / 2f, y = mv.getHeight() / 2f;
        touch(mv, MotionEvent.ACTION_DOWN, x, y);
        // Moving the finger up 94 px and left 3 px drags the content with it, so the centre moves
        // south and slightly east.
        touch(mv, MotionEvent.ACTION_MOVE, x - 1.5f, y - 47);
        touch(mv, MotionEvent.ACTION_MOVE, x - 3, y - 94);
        touch(mv, MotionEvent.ACTION_UP, x - 3, y - 94);
        // idleFor advances the looper clock, so work that the drag posts with a delay gets to run;
        // a plain idle would leave it queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(2, pins(m).size());
        assertEquals("渋谷ブックストア", item(m, 0).getTitle());
        assertSame(pins(m).pin_green, item(m, 0).getMarker(0));

        // the my-location menu pins around the fix again
        shadowOf(m).clickMenuItem(android.view.Menu.FIRST + 1);
        // After this re-pin the items carry pin_blue and pin_red, not the green seen after the
        // drag, so the marker depends on which path built the pins.
        assertSame(pins(m).pin_blue, item(m, 0).getMarker(0));
        assertSame(pins(m).pin_red, item(m, 1).getMarker(0));

        c.pause().stop().destroy();
        // mv is kept from before the teardown, so this checks that destroying the activity empties
        // the overlays of that same MapView.
        assertEquals(0, mv.getOverlays().size());
    }

    /** J14 from an AP's summary: the map centres on that AP at zoom 18 and opens its balloon. */
    @Test
    public void mapFromSummary_locatesAp() throws Exception {
        apScreen();
        Intent summary = new Intent().putExtra("itemID", 4);
        WifiConnectAPList.WifiConnectAPSummary s = Robolectric.buildActivity(WifiConnectAPList.WifiConnectAPSummary.class, summary).setup().get();
        s.findViewById(R.id.locate_map_button).performClick();
        WifiConnectMap m = Robolectric.buildActivity(WifiConnectMap.class, shadowOf(s).getNextStartedActivity()).setup().get();

        assertEquals(new GeoPoint(34702000, 135495000), m.m_mapView.getMapCenter());
        assertEquals(18, m.m_mapView.getZoomLevel());
        assertEquals(1, pins(m).size());
        assertEquals("梅田カフェ", balloon(m, R.id.balloon_item_title));
    }
}
