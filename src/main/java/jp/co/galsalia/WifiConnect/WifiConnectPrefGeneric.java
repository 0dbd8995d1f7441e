/*
 * Widget configuration screen for general settings loaded from prefap_gen, and it finishes when no
 * valid widget id is given. While in the foreground it binds to WifiConnectService, so that a
 * change to "gen_notify_icon" is saved and then passed to the running service through
 * updateNotify.
 */
package jp.co.galsalia.WifiConnect;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.Preference;
import android.preference.PreferenceScreen;

public class WifiConnectPrefGeneric extends MyPreferenceActivity implements
		Preference.OnPreferenceChangeListener {

	private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

	private WifiConnectService wifiConnectService = null;
	private ServiceConnection serviceConnection = null;

	private void setConfigureResult(int resultCode) {
		Intent data = new Intent();
		data.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		setResult(resultCode, data);
		if (resultCode == RESULT_OK) {
			Intent newintent = new Intent(this, WifiConnectWidget.class);
			newintent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			newintent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			sendBroadcast(newintent);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Customize.init(this);

		appWidgetId = getIntent().getIntExtra(
				AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			DebugLog.err(this, "onCreate", "appWidgetId=invalid");
			finish();
		} else {
			// The result is set to canceled first, so closing the screen reports cancellation
			// unless something sets it to OK later.
			setConfigureResult(RESULT_CANCELED);

			addPreferencesFromResource(R.xml.prefap_gen);

			PreferenceScreen scr = getPreferenceScreen();
			if (scr != null) {
				// Only "gen_notify_icon" gets this activity as its change listener.
				Preference pref = scr.findPreference("gen_notify_icon");
				if (pref != null)
					pref.setOnPreferenceChangeListener(this);
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Unbinds when the screen leaves the foreground and drops the service reference; onResume
		// binds again.
		if (serviceConnection != null)
			unbindService(serviceConnection);
		serviceConnection = null;
		wifiConnectService = null;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (serviceConnection == null) {
			serviceConnection = new ServiceConnection() {
				public void onServiceConnected(ComponentName name, IBinder service) {
					wifiConnectService = ((WifiConnectService.MyBinder) service).getService();
				}
	
				public void onServiceDisconnected(ComponentName name) {
					wifiConnectService = null;
				}
			};
				
			Intent intent = new Intent(this, WifiConnectService.class);
			String t = "content://" + getClass().getName() + System.currentTimeMillis();
			intent.setData(Uri.parse(t));
			// Flags 0 means the bind only connects to a service that is already running.
			if (!bindService(intent, serviceConnection, 0)) {
				DebugLog.err(this, "onResume(),bindService fail");
				serviceConnection = null;
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The new value is committed before updateNotify is called. When no service is bound it is
	 * only saved. Returning true lets the framework store the value as well.
	 */
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		String key = preference.getKey();
		if (key != null) {
			if (key.equals("gen_notify_icon") && newValue != null) {
				boolean sw = (Boolean) newValue;
				SharedPreferences.Editor editor = preference.getEditor();
				editor.putBoolean(key, sw);
				editor.commit();

				if (wifiConnectService != null) {
					wifiConnectService.updateNotify(sw);
				}
			}
		}
		return true;
	}

}
