/*
 * Runnable example with no checks. It sets up Wi-Fi and net from system properties, adds one
 * widget and optionally enters the account through the provider screen. It then taps the named
 * widget views one by one, printing the widget's text, the notifications and any toast after each
 * step.
 */
package jp.co.galsalia.WifiConnect;

import android.appwidget.AppWidgetManager;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The start example: does the home screen's part for one widget and prints what it shows.
 * Properties: user, password (the stand-in's account, entered on the provider screen),
 * ssid (default UQ_Wi-Fi), taps (widget view names, comma-separated), delay (ms per reply).
 */
public class HomeScreen extends AppTestBase {

    @Test
    public void run() throws Exception {
        String user = System.getProperty("user", "");
        String password = System.getProperty("password", "");
        // The delay property sets net.delay; it is read as an integer, with 0 when unset.
        startNet(user, password).delay = Integer.getInteger("delay", 0);
        wifi(System.getProperty("ssid", "UQ_Wi-Fi"), -50);

        int id = addWidget();
        // An empty user skips account entry, and the widget is left without an account.
        if (user.length() > 0) {
            Intent config = new Intent(WifiConnectPref.ACTION_START_CONFIG).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
            Intent entry = Robolectric.buildActivity(WifiConnectPref.class, config).setup().get().findPreference("uq").getIntent();
            ActivityController<WifiConnectPrefAp> ap = Robolectric.buildActivity(WifiConnectPrefAp.class, entry).setup();
            idle();
            SettingsTest.enter(ap.get(), "userid_uq", user);
            SettingsTest.enter(ap.get(), "password_uq", password);
            // Running the provider screen through pause, stop and destroy ends it the way leaving
            // it would, before the widget is shown.
            ap.pause().stop().destroy();
            System.out.println("account entered for " + user);
        }
        show("widget added");

        for (String name : System.getProperty("taps", "").split(",")) {
            if (name.trim().isEmpty()) continue;
            // Each name is looked up as an id resource in the app's own package.
            tap(id, app.getResources().getIdentifier(name.trim(), "id", app.getPackageName()));
            long end = System.currentTimeMillis() + 15000;
            // Waits up to 15 seconds while a login or logout is in progress, running the looper
            // and the service starts between checks.
            while (System.currentTimeMillis() < end && (service().getCurrentMode() == WifiConnectService.CurrentMode.CONNECTING
                    || service().getCurrentMode() == WifiConnectService.CurrentMode.DISCONNECTING)) {
                Thread.sleep(20);
                idle();
                deliverServiceStarts();
            }
            show("after tapping " + name.trim());
        }
    }

    private void show(String when) {
        int id = shadowWidgetId();
        System.out.println("== " + when);
        System.out.println("  SSID: " + widgetText(id, R.id.SSID_Text));
        System.out.println("  status: " + widgetText(id, R.id.Status_Text));
        // Visibility 0 is View.VISIBLE; when the connect button is hidden, the disabled button is
        // shown instead.
        System.out.println("  button: " + (widget(id).findViewById(R.id.ConnectButton).getVisibility() == 0
                ? widgetText(id, R.id.ConnectButton) : widgetText(id, R.id.ConnectButtonDisable) + " (disabled)"));
        if (notification(1) != null) System.out.println("  notification: " + statusText());
        if (notification(2) != null) System.out.println("  error notification: " + errorText());
        if (ShadowToast.getTextOfLatestToast() != null) System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        // Resetting makes the next report show only toasts raised after this one.
        ShadowToast.reset();
    }

    private int shadowWidgetId() {
        int[] ids = AppWidgetManager.getInstance(app).getAppWidgetIds(
                new android.content.ComponentName(app, WifiConnectWidget.class));
        // addWidget made exactly one widget, so the first id is that widget.
        return ids[0];
    }
}
