/*
 * Robolectric tests of the settings screens while WifiConnectService runs and their binds reach
 * it. The summaries follow the network and the stored provider settings, and the provider entry is
 * locked while a widget is online. The general screen stores its switches and the picked ringtone,
 * and updates the running service's notification.
 */
package jp.co.galsalia.WifiConnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.Preference;
import android.provider.Settings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/** The settings screens while the service runs, so their binds reach it. */
public class BoundSettingsTest extends AppTestBase {
    {
        // Set in an instance initializer, so it already holds when the base class's @Before method
        // decides whether the service can be bound.
        bindsService = true;
    }

    private WifiConnectPref settings() {
        // Opens the settings screen as the configuration of widget 7;
        // settingsScreen_lockedWhileOnline seeds its stored client with that same id.
        Intent config = new Intent(WifiConnectPref.ACTION_START_CONFIG).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7);
        WifiConnectPref a = Robolectric.buildActivity(WifiConnectPref.class, config).setup().get();
        // The looper run lets queued work, such as the bind's callback, finish before the
        // preferences are read.
        idle();
        return a;
    }

    /** J8: the summaries show the network, the provider settings and the version; Wi-Fi opens the system screen. */
    @Test
    public void settingsScreen_summaries_andWifiEntry() throws Exception {
        wifi("UQ_Wi-Fi", -50);
        // With manual on, auto not set and sound off, the summary reads "manual on / auto off",
        // then the notification label with only vibration.
        prefs.edit().putBoolean("manual_uq", true).putBoolean("sound_uq", false).commit();
        bindRunningService();
        WifiConnectPref a = settings();

        assertEquals(app.getString(R.string.connect_ssid, "UQ_Wi-Fi"), a.findPreference("wifi_setting").getSummary());
        Preference uq = a.findPreference("uq");
        assertEquals(app.getString(R.string.uq), uq.getTitle());
        assertEquals(app.getString(R.string.manual_on) + " / " + app.getString(R.string.auto_off) + "\n"
                + app.getString(R.string.notification) + app.getString(R.string.notification_vibe), uq.getSummary());
        assertTrue(uq.isEnabled());
        assertEquals(app.getString(R.string.app_version, "1.0.0"), a.findPreference("version_screen").getTitle());

        SettingsTest.click(a, "wifi_setting");
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());

        wifiOff();
        // The broadcast alone changes the open screen's Wi-Fi summary to disconnected.
        wifiBroadcast();
        assertEquals(app.getString(R.string.disconnect_wifi), a.findPreference("wifi_setting").getSummary());
    }

    /** J8: while the service is online the provider entry is locked. */
    @Test
    public void settingsScreen_lockedWhileOnline() throws Exception {
        wifi("UQ_Wi-Fi", -50);
        // Stored mode CONNECT with one client whose id is 7, the same widget id that settings()
        // opens, marks this widget as online.
        prefs.edit().putInt("new_current_mode", WifiConnectService.CurrentMode.CONNECT.ordinal())
                .putInt("current_client_count", 1).putInt("current_client_0", 7).commit();
        bindRunningService();
        Preference uq = settings().findPreference("uq");

        assertFalse(uq.isEnabled());
        // The lock message comes first, on a line of its own, ahead of the rest of the summary.
        assertTrue(uq.getSummary().toString().startsWith(app.getString(R.string.msg_no_setting_online) + "\n"));
    }

    /** J9: the notification-icon switch is stored and removes or restores the running service's notification; a picked sound is stored. */
    @Test
    public void generalSettings_storeAndUpdateNotify() throws Exception {
        wifi("UQ_Wi-Fi", -50);
        bindRunningService();
        addWidget();
        // Opened without the entry Intent, the general screen finishes at once.
        assertTrue(Robolectric.buildActivity(WifiConnectPrefGeneric.class).setup().get().isFinishing());

        Intent entry = settings().findPreference("generic_setting").getIntent();
        WifiConnectPrefGeneric a = Robolectric.buildActivity(WifiConnectPrefGeneric.class, entry).setup().get();
        idle();
        assertNotNull(notification(1));

        SettingsTest.click(a, "gen_notify_icon");
        // The switch defaults to on, so one click stores false and removes the notification; a
        // second click restores it with the disconnected text.
        assertFalse(prefs.getBoolean("gen_notify_icon", true));
        assertNull(notification(1));

        SettingsTest.click(a, "gen_notify_icon");
        assertTrue(prefs.getBoolean("gen_notify_icon", false));
        assertEquals(app.getString(R.string.notify_disconnect, "UQ_Wi-Fi"), statusText());

        SettingsTest.click(a, "vibe_wifi");
        assertTrue(prefs.getBoolean("vibe_wifi", false));

        SettingsTest.click(a, "soundname_wifi");
        // The sound entry starts the ringtone picker for a result, and the URI it returns is
        // stored as a string under soundname_wifi.
        ShadowActivity.IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
        Uri picked = Uri.parse("content://media/internal/audio/media/42");
        shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, picked));
        assertEquals(picked.toString(), prefs.getString("soundname_wifi", null));
    }
}
