package jp.co.galsalia.WifiConnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class WidgetTest extends AppTestBase {

    /** J1: the first add shows the OK screen; the widget then shows the SSID and Connect. */
    @Test
    public void addWidget_showsSsidAndConnect_andSecondAddSkipsScreen() throws Exception {
        wifi("UQ_Wi-Fi", -50);
        int id = addWidget();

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
}
