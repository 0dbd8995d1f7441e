/*
 * Robolectric tests of the provider settings screen, the browser notice and CryptUtil. click and
 * enter act through the preference list and its dialogs as a user would, so the screens' own click
 * and change handling runs. providerScreen opens the provider screen by following the settings
 * screen's own link. Each test reads its results back from the shared preferences, the views and
 * the started intents.
 */
package jp.co.galsalia.WifiConnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class SettingsTest extends AppTestBase {

    /** Clicks a preference row as a finger would. */
    static void click(PreferenceActivity a, String key) {
        PreferenceScreen scr = a.getPreferenceScreen();
        ListAdapter ad = scr.getRootAdapter();
        for (int i = 0; i < ad.getCount(); i++) {
            // Positions come from the root adapter, which also lists category rows, so the clicked
            // position can differ from the preference's place among preferences. A missing key
            // ends in the AssertionError below.
            if (ad.getItem(i) instanceof Preference && key.equals(((Preference) ad.getItem(i)).getKey())) {
                a.getListView().performItemClick(null, i, 0);
                // The looper is idled so that any dialog or screen the click opens exists when
                // click returns.
                shadowOf(android.os.Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no preference " + key);
    }

    /** Types text into an entry's dialog and presses OK. */
    static void enter(PreferenceActivity a, String key, String text) {
        MyEditTextPreference p = (MyEditTextPreference) a.findPreference(key);
        click(a, key);
        // The text is set only after the click, because opening the dialog binds the EditText to
        // the stored value and would overwrite text set earlier.
        p.getEditText().setText(text);
        ((AlertDialog) p.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The provider screen, opened through the settings screen's provider entry. */
    private ActivityController<WifiConnectPrefAp> providerScreen() {
        // The settings screen is started as a widget configuration for widget id 7.
        Intent config = new Intent(WifiConnectPref.ACTION_START_CONFIG).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7);
        WifiConnectPref settings = Robolectric.buildActivity(WifiConnectPref.class, config).setup().get();
        Intent entry = settings.findPreference("uq").getIntent();
        // The test follows the uq entry's own intent, so this also checks where that entry leads.
        assertEquals(WifiConnectPrefAp.class.getName(), entry.getComponent().getClassName());
        ActivityController<WifiConnectPrefAp> c = Robolectric.buildActivity(WifiConnectPrefAp.class, entry).setup();
        idle();
        return c;
    }

    /** J7: the account is entered, the password stored encrypted, the rest copied to WI2 on leaving. */
    @Test
    public void providerScreen_storesAccount_andCopiesToWi2() throws Exception {
        // The system notification sound is set first. Opening the screen copies it into
        // soundname_uq, and leaving it copies it into soundname_wi2.
        Settings.System.putString(app.getContentResolver(), Settings.System.NOTIFICATION_SOUND, "content://media/internal/audio/media/7");
        ActivityController<WifiConnectPrefAp> c = providerScreen();
        WifiConnectPrefAp a = c.get();
        assertEquals("content://media/internal/audio/media/7", prefs.getString("soundname_uq", null));
        // manual stays disabled until a password is stored, and after only the id is entered, auto
        // is still disabled too.
        assertFalse(a.findPreference("manual_uq").isEnabled());

        enter(a, "userid_uq", "user1");
        assertEquals("user1", prefs.getString("userid_uq", null));
        assertEquals("user1", a.findPreference("userid_uq").getSummary());
        assertFalse(a.findPreference("auto_uq").isEnabled());

        enter(a, "password_uq", "");
        MyEditTextPreference pw = (MyEditTextPreference) a.findPreference("password_uq");
        // An empty password puts the no-entry error on the field and stores nothing, so the
        // default "" is read back.
        assertEquals(app.getString(R.string.alert_no_entry), pw.getEditText().getError().toString());
        assertEquals("", prefs.getString("password_uq", ""));

        // The refused dialog is still open, so the same dialog takes the new text and OK is
        // pressed again.
        pw.getEditText().setText("secret");
        ((AlertDialog) pw.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertNotEquals("secret", prefs.getString("password_uq", ""));
        // The stored value is CryptUtil ciphertext, while the preference itself holds the plain
        // text and shows only "***" as its summary.
        assertEquals("secret", CryptUtil.decrypt(prefs.getString("password_uq", "")));
        assertEquals("secret", pw.getText());
        assertEquals("***", pw.getSummary());
        // Storing the password enables manual, checks it, and turns auto_uq on in the preferences.
        assertTrue(a.findPreference("manual_uq").isEnabled());
        assertTrue(((CheckBoxPreference) a.findPreference("manual_uq")).isChecked());
        assertTrue(prefs.getBoolean("auto_uq", false));
        assertEquals(app.getString(R.string.manual_login_text, app.getString(R.string.uq)), a.findPreference("manual_uq").getTitle());

        click(a, "vibe_uq");
        // vibe_uq starts checked, so one click stores false.
        assertFalse(prefs.getBoolean("vibe_uq", true));

        c.pause();
        // Pausing finishes the screen and copies the uq account to the wi2 keys, with the password
        // kept in its encrypted form unchanged.
        assertTrue(a.isFinishing());
        assertEquals("user1", prefs.getString("userid_wi2", null));
        assertEquals(prefs.getString("password_uq", null), prefs.getString("password_wi2", null));
        assertTrue(prefs.getBoolean("manual_wi2", false));
        assertFalse(prefs.getBoolean("vibe_wi2", true));
        assertEquals("content://media/internal/audio/media/7", prefs.getString("soundname_wi2", null));
    }

    /** Unchecking manual also unchecks auto; a changed id clears the network-config flag. */
    @Test
    public void providerScreen_manualOffClearsAuto_andNewIdClearsSetssid() throws Exception {
        storeAccount("user1", "secret");
        // Both flags are set before the screen opens, so the auto checkbox starts checked from the
        // stored value.
        prefs.edit().putBoolean("auto_uq", true).putBoolean("setssid_uq", true).commit();
        WifiConnectPrefAp a = providerScreen().get();
        assertTrue(((CheckBoxPreference) a.findPreference("auto_uq")).isChecked());

        click(a, "manual_uq");
        assertFalse(prefs.getBoolean("manual_uq", true));
        assertFalse(prefs.getBoolean("auto_uq", true));
        assertFalse(((CheckBoxPreference) a.findPreference("auto_uq")).isChecked());
        // Unchecking manual clears auto in both the preferences and its checkbox, but leaves
        // setssid_uq alone.
        assertTrue(prefs.getBoolean("setssid_uq", false));

        enter(a, "userid_uq", "user2");
        // A new id clears setssid_uq, and the change does not undo the earlier unchecking.
        assertFalse(prefs.getBoolean("setssid_uq", true));
        assertFalse("boxes stay off after a later change", prefs.getBoolean("manual_uq", true));
    }

    /** J10: after new credentials, a Wi-Fi broadcast adds the provider's SSID to the configured networks. */
    @Test
    public void newCredentials_addProviderNetworkConfig() throws Exception {
        wifi("CafeFree", -60);
        storeAccount("user1", "secret");
        // The phone is on CafeFree, not the provider's network, and setssid_uq is false, so the
        // broadcast has to add the config itself.
        prefs.edit().putBoolean("setssid_uq", false).commit();
        addWidget();
        wifiBroadcast();

        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        boolean added = false;
        for (WifiConfiguration conf : wm.getConfiguredNetworks()) {
            // WifiConfiguration keeps SSIDs in double quotes, hence the quoted name.
            added |= "\"UQ_Wi-Fi\"".equals(conf.SSID);
        }
        assertTrue(added);
        // setssid_uq turns true once the network is added; this is the flag that a new id clears
        // in the test above.
        assertTrue(prefs.getBoolean("setssid_uq", false));
    }

    /** J11: a login reply asking for browserExternal opens the notice; Open views the URL, Cancel closes. */
    @Test
    public void browserNotice_opensUrl() throws Exception {
        startNet("user1", "secret").browserUrl = "http://notice.example/welcome";
        wifi("UQ_Wi-Fi", -50);
        storeAccount("user1", "secret");
        int id = addWidget();
        startedActivities(app);
        tap(id, R.id.ConnectButton);
        // The notice is looked for only after the service has reached CONNECT.
        settle(() -> service().getCurrentMode() == WifiConnectService.CurrentMode.CONNECT);
        Intent notice = shadowOf(app).getNextStartedActivity();
        assertEquals(BrowserExternalActivity.class.getName(), notice.getComponent().getClassName());

        BrowserExternalActivity b = Robolectric.buildActivity(BrowserExternalActivity.class, notice).setup().get();
        assertTrue(((TextView) b.findViewById(R.id.text)).getText().toString().contains("http://notice.example/welcome"));
        b.findViewById(R.id.open).performClick();
        Intent view = shadowOf(b).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://notice.example/welcome", view.getDataString());
        assertTrue(b.isFinishing());

        // A second notice built from the same intent checks Cancel, which starts nothing and
        // finishes the notice.
        BrowserExternalActivity b2 = Robolectric.buildActivity(BrowserExternalActivity.class, notice).setup().get();
        b2.findViewById(R.id.cancel).performClick();
        assertNull(shadowOf(b2).getNextStartedActivity());
        assertTrue(b2.isFinishing());
    }

    /** CryptUtil turns a text round and refuses an empty one. */
    @Test
    public void cryptUtil_roundTrip_andEmptyRefused() {
        String e = CryptUtil.encrypt("pa55");
        assertNotEquals("pa55", e);
        assertEquals("pa55", CryptUtil.decrypt(e));
        // An empty text gives null in both directions instead of a ciphertext.
        assertNull(CryptUtil.encrypt(""));
        assertNull(CryptUtil.decrypt(""));
    }
}
