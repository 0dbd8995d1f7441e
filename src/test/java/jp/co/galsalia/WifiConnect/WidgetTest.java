/*
 * Robolectric tests of the home-screen widget, covering adding it and keeping the service's list
 * of widget ids in step with delete, update, ready and disabled broadcasts. broadcast sends an
 * intent straight to WifiConnectWidget. startedIds then hands every service start that the widget
 * queued to the service's onStartCommand. Each test therefore sees both which ids were forwarded
 * and what the service stored in the preferences.
 */
package jp.co.galsalia.WifiConnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class WidgetTest extends AppTestBase {

    /** J1: the first add shows the OK screen; the widget then shows the SSID and Connect. */
    @Test
    public void addWidget_showsSsidAndConnect_andSecondAddSkipsScreen() throws Exception {
        wifi("UQ_Wi-Fi", -50);
        int id = addWidget();

        // The first add sets Inited; a later configure for id + 1 then finishes at once without
        // the pref_set_ok view.
        assertTrue(prefs.getBoolean("Inited", false));
        assertEquals("UQ_Wi-Fi", widgetText(id, R.id.SSID_Text));
        assertEquals(app.getString(R.string.btn_connect), widgetText(id, R.id.ConnectButton));
        assertNotNull(((ImageView) widget(id).findViewById(R.id.AntImage)).getDrawable());

        Intent again = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
        again.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id + 1);
        WifiConnectPref second = Robolectric.buildActivity(WifiConnectPref.class, again).setup().get();
        assertTrue(second.isFinishing());
        assertNull(second.findViewById(R.id.pref_set_ok));
    }

    private void broadcast(String action, int id, int... ids) {
        Intent i = new Intent(action).setClass(app, WifiConnectWidget.class);
        // An id of 0 means no single-id extra, and an empty ids array adds no list.
        if (id != 0) i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        if (ids.length > 0) i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        app.sendBroadcast(i);
        idle();
    }

    /** The widget ids of the service starts made since the last call, handed on to the service. */
    private List<Integer> startedIds() {
        List<Integer> ids = new ArrayList<Integer>();
        Intent i;
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            // A start without the extra is recorded as 0, and startId 1 is passed for every start.
            ids.add(i.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
            service().onStartCommand(i, 0, 1);
        }
        return ids;
    }

    /** J16: a deleted widget leaves the service; it stops when no widget is left. */
    @Test
    public void deletedWidgets_unbind_andServiceStopsWhenNoneLeft() throws Exception {
        wifi("UQ_Wi-Fi", -50);
        int first = addWidget();
        int second = addWidget();
        assertEquals(2, prefs.getInt("current_client_count", 0));

        broadcast(AppWidgetManager.ACTION_APPWIDGET_DELETED, first);
        startedIds();
        assertEquals(1, prefs.getInt("current_client_count", 0));
        // After the first widget is deleted, the second moves to slot 0, so the stored list stays
        // packed.
        assertEquals(second, prefs.getInt("current_client_0", 0));
        assertFalse(shadowOf(service()).isStoppedBySelf());

        // The negated id in an update's list removes that widget, and with no widget left the
        // service stops itself.
        broadcast(AppWidgetManager.ACTION_APPWIDGET_UPDATE, 0, -second);
        startedIds();
        assertEquals(0, prefs.getInt("current_client_count", -1));
        assertTrue(shadowOf(service()).isStoppedBySelf());

        // the system restarts the sticky service with no intent
        service().onStartCommand(null, 0, 2);
    }

    /** J16: once the host sends ACTION_READY, updates reach only registered ids; DISABLED unbinds all. */
    @Test
    public void readyHost_filtersUpdates_andDisabledUnbindsAll() throws Exception {
        wifi("UQ_Wi-Fi", -50);
        int first = addWidget();
        int second = addWidget();

        broadcast("mobi.intuitit.android.hpp.ACTION_READY", second);
        // After ACTION_READY for second, only second is forwarded, and an update for both widgets
        // is filtered down to it.
        assertEquals(List.of(second), startedIds());
        broadcast(AppWidgetManager.ACTION_APPWIDGET_UPDATE, 0, first, second);
        assertEquals(List.of(second), startedIds());

        // after a process restart the stored registrations still hold
        setStatic(WifiConnectWidget.class, "checkValidClients", false);
        ((List<?>) getStatic(WifiConnectWidget.class, "ValidClients")).clear();
        broadcast(AppWidgetManager.ACTION_APPWIDGET_UPDATE, 0, first, second);
        assertEquals(List.of(second), startedIds());
        broadcast("mobi.intuitit.android.hpp.ACTION_READY", first);
        // READY for first adds it, giving two stored registrations.
        assertEquals(2, prefs.getInt("valid_clients_count", 0));
        startedIds();

        broadcast(AppWidgetManager.ACTION_APPWIDGET_DISABLED, 0);
        // DISABLED forwards a single start with id -1, after which no client is left and the
        // service stops.
        assertEquals(List.of(-1), startedIds());
        assertEquals(0, prefs.getInt("current_client_count", -1));
        assertTrue(shadowOf(service()).isStoppedBySelf());
    }
}
