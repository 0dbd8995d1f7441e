/*
 * Shared base for the Robolectric tests. It resets the app's static state before each test, drives
 * the emulated Wi-Fi and connectivity services, and plays the system's part by handing recorded
 * service starts to WifiConnectService. It also reads back the widget's views and the
 * notifications. Most helpers end by running the main looper, and settle repeats looper runs and
 * start deliveries until a condition holds, which lets work on other threads finish. startNet
 * creates net, and net is closed after every test.
 */
package jp.co.galsalia.WifiConnect;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import standin.HotspotStandIn;

/** What the home screen and the system do for the app, shared by the tests. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Application app;
    protected SharedPreferences prefs;
    /**
     * Built once, on first use, by service() and reused for the rest of the test, so every
     * delivered start reaches the same instance.
     */
    protected ServiceController<WifiConnectService> service;
    /**
     * Null unless the test called startNet; stopNet checks for that.
     */
    protected HotspotStandIn net;
    /** Set by tests whose screens bind to a running service (bindRunningService). */
    protected boolean bindsService = false;

    /**
     * Runs before every test. Subclasses must set bindsService in an initializer, because a value
     * set inside a test method would come too late.
     */
    @Before
    public void resetApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // a bind with flags 0 reaches only a running service
        if (!bindsService) shadowOf(app).declareComponentUnbindable(new ComponentName(app, WifiConnectService.class));
        // app classes keep static state between tests in one sandbox
        setStatic(CustomizeBase.class, "inited", false);
        ((List<?>) getStatic(CustomizeBase.class, "providers")).clear();
        ((List<?>) getStatic(CustomizeBase.class, "LOGIN_TYPES")).clear();
        // The loaded APData is finished before the static reference is dropped, so the next test
        // loads its own.
        if (WifiConnectAP.getAPData() != null) WifiConnectAP.getAPData().finish();
        setStatic(WifiConnectAP.class, "apdata", null);
        // bindCount and mainStart go back to their initial values, so one test's binds and starts
        // do not carry into the next.
        setStatic(WifiConnectService.class, "bindCount", 0);
        setStatic(WifiConnectService.class, "mainStart", false);
        setStatic(WifiConnectWidget.class, "checkValidClients", false);
        ((List<?>) getStatic(WifiConnectWidget.class, "ValidClients")).clear();
    }

    @After
    public void stopNet() throws Exception {
        if (net != null) net.close();
    }

    /**
     * Reads a static field by name through reflection, private fields included; a renamed field
     * throws NoSuchFieldException and fails the setup.
     */
    static Object getStatic(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /**
     * The server is kept in net so that stopNet can close it; pointJvm runs before returning,
     * ahead of any request the test triggers.
     */
    protected HotspotStandIn startNet(String user, String password) throws Exception {
        net = new HotspotStandIn(user, password);
        net.pointJvm();
        return net;
    }

    /** Emulated Wi-Fi associated to ssid. */
    protected void wifi(String ssid, int rssi) {
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wm.setWifiEnabled(true);
        // The WifiInfo and the active NetworkInfo are both set, so that WifiManager and
        // ConnectivityManager agree on a connected Wi-Fi network; the BSSID is the same fixed
        // value for every SSID.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID("00:11:22:33:44:55");
        shadowOf(info).setRssi(rssi);
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wm).setConnectionInfo(info);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Wi-Fi switched off: no connection at all. */
    protected void wifiOff() {
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wm.setWifiEnabled(false);
        // An empty WifiInfo and a null active network make both services report no connection.
        shadowOf(wm).setConnectionInfo(ShadowWifiInfo.newInstance());
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    /** A Wi-Fi broadcast as the platform sends it, to every registered receiver. */
    protected void wifiBroadcast() {
        NetworkInfo ni = ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        Intent i = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        // With no active network, a DISCONNECTED Wi-Fi NetworkInfo is attached instead, so
        // receivers always find the extra.
        i.putExtra(WifiManager.EXTRA_NETWORK_INFO, ni != null ? ni : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
        app.sendBroadcast(i);
        // Receivers run on the main looper, so it is run before returning.
        idle();
    }

    protected void idle() {
        // Runs the tasks already due on the main looper; delayed tasks wait until a test advances
        // the clock with idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected WifiConnectService service() {
        // Only create() is called: the service does not start until deliverServiceStarts hands it
        // an Intent.
        if (service == null) service = Robolectric.buildService(WifiConnectService.class).create();
        return service.get();
    }

    /** The screens' binds (flags 0) now reach the running service. */
    protected void bindRunningService() {
        // Creates the service if needed and registers its binder for the component, so bindService
        // calls receive that binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, WifiConnectService.class),
                service().onBind(new Intent(app, WifiConnectService.class)));
    }

    /** Hands the recorded service starts to the service, as the system would. */
    protected void deliverServiceStarts() {
        Intent i;
        // Drains every recorded start. Starts of other services are dropped, and each delivery
        // uses flags 0 and start id 1.
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(WifiConnectService.class.getName())) {
                service().onStartCommand(i, 0, 1);
            }
        }
    }

    /** Runs the main looper and the service starts until cond holds (at most 10 s). */
    protected void settle(BooleanSupplier cond) throws InterruptedException {
        // The limit is 10 seconds of wall time, and the 20 ms sleep gives background threads time
        // to reply between passes. A condition that already holds returns after one pass.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            deliverServiceStarts();
            if (cond.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Adds a widget as a launcher does: bind an id, run the configure screen, press OK. */
    protected int addWidget() throws Exception {
        // createWidget binds a new id to WifiConnectWidget with the appwidget layout; the
        // configure screen then receives that id the way a launcher would pass it.
        int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(WifiConnectWidget.class, R.layout.appwidget);
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
        configure.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        ActivityController<WifiConnectPref> pref = Robolectric.buildActivity(WifiConnectPref.class, configure).setup();
        View ok = pref.get().findViewById(R.id.pref_set_ok);
        // When the layout has no OK button, nothing is pressed and the id is returned as it is.
        if (ok != null) ok.performClick();
        // The OK press may start the service, so the looper runs and the starts are delivered
        // before returning.
        idle();
        deliverServiceStarts();
        return id;
    }

    /** The AP screen with its list loaded. */
    protected WifiConnectAP apScreen() throws Exception {
        WifiConnectAP a = Robolectric.buildActivity(WifiConnectAP.class).setup().get();
        // Waits until WifiConnectAP has loaded a valid APData, within settle's limit.
        settle(() -> WifiConnectAP.getAPData() != null && WifiConnectAP.getAPData().isValid());
        return a;
    }

    protected View widget(int id) {
        return shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);
    }

    protected String widgetText(int id, int viewId) {
        return ((TextView) widget(id).findViewById(viewId)).getText().toString();
    }

    protected void tap(int id, int viewId) {
        // A click may send an Intent to the service, hence the looper run and the start delivery.
        widget(id).findViewById(viewId).performClick();
        idle();
        deliverServiceStarts();
    }

    /** The account as the provider screen stores it. */
    protected void storeAccount(String user, String password) {
        // The password is stored encrypted with CryptUtil.encrypt, and manual_uq is set to true
        // alongside the id.
        prefs.edit().putString("userid_uq", user).putString("password_uq", CryptUtil.encrypt(password))
                .putBoolean("manual_uq", true).commit();
    }

    protected Notification notification(int id) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    protected String statusText() {
        // Notification 1 carries its message in EXTRA_TEXT; this throws if that notification is
        // not posted.
        return notification(1).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    protected String errorText() {
        // Notification 2 uses a custom content view, so the view is inflated with apply before
        // notifi_text is read.
        View v = notification(2).contentView.apply(app, null);
        return ((TextView) v.findViewById(R.id.notifi_text)).getText().toString();
    }

    protected static List<Intent> startedActivities(Application app) {
        List<Intent> all = new ArrayList<Intent>();
        Intent i;
        while ((i = shadowOf(app).getNextStartedActivity()) != null) all.add(i);
        return all;
    }
}
