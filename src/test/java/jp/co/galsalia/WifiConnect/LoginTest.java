/*
 * Robolectric tests of logging in and out from the widget against net. A tap logs in or out, and a
 * tap during a slow request cancels it. The provider network coming up with auto login on logs in
 * unaided, each failure gets its toast and error notification, and the widget follows network
 * changes. Results are read from the service's mode, the widget's views, the notifications and
 * net's recorded state.
 */
package jp.co.galsalia.WifiConnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTestBase {

    private String connectText(int id) {
        return widgetText(id, R.id.ConnectButton);
    }

    private int antenna(int id) {
        // Reads the resource id the antenna bitmap was made from. The tests compare it with ant0
        // plus the signal level, so the antenna drawables must have consecutive ids.
        android.graphics.drawable.BitmapDrawable d = (android.graphics.drawable.BitmapDrawable)
                ((android.widget.ImageView) widget(id).findViewById(R.id.AntImage)).getDrawable();
        return org.robolectric.Shadows.shadowOf(d.getBitmap()).getCreatedFromResId();
    }

    private boolean mode(WifiConnectService.CurrentMode m) {
        return service().getCurrentMode() == m;
    }

    /**
     * Logs user1 in on the uq SSID with the matching password stored, and returns once the service
     * reports CONNECT.
     */
    private int loggedInWidget() throws Exception {
        startNet("user1", "secret");
        wifi("UQ_Wi-Fi", -50);
        storeAccount("user1", "secret");
        int id = addWidget();
        tap(id, R.id.ConnectButton);
        settle(() -> mode(WifiConnectService.CurrentMode.CONNECT));
        return id;
    }

    /** J2: a tap logs in through the gateway; the widget and the notification say so. */
    @Test
    public void tapConnect_logsIn() throws Exception {
        int id = loggedInWidget();

        assertTrue(net.loggedIn);
        assertEquals("user1", net.lastUserName);
        assertEquals(app.getString(R.string.status_login), widgetText(id, R.id.Status_Text));
        assertEquals(app.getString(R.string.btn_disconnect), connectText(id));
        assertEquals(app.getString(R.string.notify_connect, app.getString(R.string.uq)), statusText());
    }

    /** J2 on an ignore_logout SSID: the id goes with @uq, the disabled button shows. */
    @Test
    public void tapConnect_onWifiSquare_showsDisabledButton() throws Exception {
        startNet("user1", "secret");
        // wifi_square uses the account stored under the _wi2 keys.
        wifi("wifi_square", -50);
        prefs.edit().putString("userid_wi2", "user1").putString("password_wi2", CryptUtil.encrypt("secret"))
                .putBoolean("manual_wi2", true).commit();
        int id = addWidget();
        tap(id, R.id.ConnectButton);
        settle(() -> mode(WifiConnectService.CurrentMode.CONNECT));

        // The id reaches net with @uq appended, and only the disabled button is visible.
        assertEquals("user1@uq", net.lastUserName);
        assertEquals(View.VISIBLE, widget(id).findViewById(R.id.ConnectButtonDisable).getVisibility());
        assertEquals(View.GONE, widget(id).findViewById(R.id.ConnectButton).getVisibility());
    }

    /** J3: a tap while logged in calls the LogoffURL and goes back to Connect. */
    @Test
    public void tapWhileLoggedIn_logsOut() throws Exception {
        int id = loggedInWidget();
        tap(id, R.id.ConnectButton);
        settle(() -> mode(WifiConnectService.CurrentMode.DISCONNECT));

        assertEquals(1, net.logoffs);
        assertFalse(net.loggedIn);
        assertEquals(app.getString(R.string.btn_connect), connectText(id));
        assertEquals(app.getString(R.string.notify_disconnect, "UQ_Wi-Fi"), statusText());
    }

    /** J4: a tap during a slow login cancels it; the same during a slow logout. */
    @Test
    public void tapDuringLoginOrLogout_cancels() throws Exception {
        // A 1500 ms reply delay keeps the login in CONNECTING right after the tap, which leaves
        // time to tap the progress bar.
        startNet("user1", "secret").delay = 1500;
        wifi("UQ_Wi-Fi", -50);
        storeAccount("user1", "secret");
        int id = addWidget();
        tap(id, R.id.ConnectButton);
        assertTrue(mode(WifiConnectService.CurrentMode.CONNECTING));
        assertEquals(View.VISIBLE, widget(id).findViewById(R.id.ProgressBarLayout).getVisibility());
        tap(id, R.id.ProgressBar);
        settle(() -> mode(WifiConnectService.CurrentMode.DISCONNECT));
        assertEquals(app.getString(R.string.tmsg_cancel_login), ShadowToast.getTextOfLatestToast());

        // With no delay the login completes, so that a slow logout can be tried next.
        net.delay = 0;
        tap(id, R.id.ConnectButton);
        settle(() -> mode(WifiConnectService.CurrentMode.CONNECT));
        net.delay = 1500;
        tap(id, R.id.ConnectButton);
        assertTrue(mode(WifiConnectService.CurrentMode.DISCONNECTING));
        // A second tap while DISCONNECTING cancels the logout, and the service stays logged in.
        tap(id, R.id.ConnectButton);
        settle(() -> mode(WifiConnectService.CurrentMode.CONNECT));
        assertEquals(app.getString(R.string.tmsg_cancel_logout), ShadowToast.getTextOfLatestToast());
    }

    /** J5: the provider network coming up with auto login on queues the click and logs in. */
    @Test
    public void providerNetworkUp_withAutoLogin_logsInByItself() throws Exception {
        startNet("user1", "secret");
        // Wi-Fi starts off, so the later broadcast is a change to the provider network.
        wifiOff();
        storeAccount("user1", "secret");
        prefs.edit().putBoolean("auto_uq", true).commit();
        addWidget();
        wifi("UQ_Wi-Fi", -50);
        wifiBroadcast();
        // Right after the broadcast the mode is still DISCONNECT, because the login waits for a
        // queued click that the looper has not yet reached.
        assertTrue(mode(WifiConnectService.CurrentMode.DISCONNECT));
        settle(() -> {
            // idleFor advances the looper clock by 500 ms on each pass, so delayed messages come
            // due.
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
            return mode(WifiConnectService.CurrentMode.CONNECT);
        });
        assertTrue(net.loggedIn);
    }

    /** J6: no account, a wrong password, Wi-Fi off and a foreign SSID each get their error. */
    @Test
    public void errors_showToastAndErrorNotification() throws Exception {
        startNet("user1", "secret");
        wifi("UQ_Wi-Fi", -50);
        int id = addWidget();
        String uq = app.getString(R.string.uq);

        // With no account stored, the manual-entry error shows, and the error notification opens
        // WifiConnectPrefAp.
        tap(id, R.id.ConnectButton);
        assertEquals(app.getString(R.string.tmsg_err_manual, uq), ShadowToast.getTextOfLatestToast());
        assertEquals(app.getString(R.string.notify_err_manual, uq), errorText());
        assertEquals(WifiConnectPrefAp.class.getName(),
                org.robolectric.Shadows.shadowOf(notification(2).contentIntent).getSavedIntent().getComponent().getClassName());

        storeAccount("user1", "wrong");
        tap(id, R.id.ConnectButton);
        // Waits for both the return to DISCONNECT and the auth toast, because the refused login
        // arrives from net later.
        settle(() -> mode(WifiConnectService.CurrentMode.DISCONNECT) && ShadowToast.getTextOfLatestToast()
                .equals(app.getString(R.string.tmsg_err_auth, uq)));
        assertEquals(app.getString(R.string.notify_err_auth, uq, app.getString(R.string.id_tag),
                app.getString(R.string.password_tag)), errorText());
        assertFalse(net.loggedIn);

        // CafeFree matches no provider, so the SSID error shows.
        wifi("CafeFree", -50);
        tap(id, R.id.ConnectButton);
        assertEquals(app.getString(R.string.tmsg_err_ssid), ShadowToast.getTextOfLatestToast());
        assertEquals(app.getString(R.string.notify_err_ssid), errorText());

        wifiOff();
        android.net.wifi.WifiManager wm = (android.net.wifi.WifiManager) app.getSystemService(android.content.Context.WIFI_SERVICE);
        // With Wi-Fi off, the first tap turns it on; the second tap, still with no connection,
        // gives the no-Wi-Fi error.
        tap(id, R.id.ConnectButton);
        assertTrue("switches Wi-Fi on", wm.isWifiEnabled());
        tap(id, R.id.ConnectButton);
        assertEquals(app.getString(R.string.tmsg_err_no_wifi), ShadowToast.getTextOfLatestToast());
        assertEquals(app.getString(R.string.notify_err_no_wifi), errorText());
    }

    /** J17: the widget follows the network; leaving it while logged in goes back to Connect. */
    @Test
    public void networkChanges_followedByWidget() throws Exception {
        int id = loggedInWidget();
        // calculateSignalLevel with 6 levels maps -50 dBm and -80 dBm to a level from 0 to 5,
        // which is added to ant0 to get the expected image.
        assertEquals(R.drawable.ant0 + android.net.wifi.WifiManager.calculateSignalLevel(-50, 6), antenna(id));
        wifi("CafeFree", -80);
        wifiBroadcast();
        // Moving to another SSID while logged in drops the mode to DISCONNECT at once, without a
        // logout tap.
        assertTrue(mode(WifiConnectService.CurrentMode.DISCONNECT));
        assertEquals("CafeFree", widgetText(id, R.id.SSID_Text));
        assertEquals(R.drawable.ant0 + android.net.wifi.WifiManager.calculateSignalLevel(-80, 6), antenna(id));
        assertEquals(app.getString(R.string.btn_connect), connectText(id));
        assertEquals(app.getString(R.string.notify_disconnect, "CafeFree"), statusText());

        wifiOff();
        wifiBroadcast();
        // After Wi-Fi goes off, the SSID text clears only once 3 seconds of looper time have
        // passed.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        assertEquals("", widgetText(id, R.id.SSID_Text));
    }
}
