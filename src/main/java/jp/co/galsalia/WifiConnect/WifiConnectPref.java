/*
 * Configuration screen for a home-screen widget, built from preference XML resources. onCreate
 * reads the widget id and then does one of two things. If the widget is already initialized and
 * the launch is not manual, it reports RESULT_OK at once. Otherwise it builds the screen, and on
 * first launch an OK button stores the "Inited" flag and reports success. While visible, onResume
 * binds WifiConnectService and creates a WifiControl whose network callback refreshes the
 * summaries through updateInfo; onPause releases both. updateInfo shows the connected SSID, each
 * login type's settings and the app version, and can lock login preferences while the service
 * reports an online mode.
 */
package jp.co.galsalia.WifiConnect;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.SupplicantState;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.RelativeLayout.LayoutParams;

import jp.co.galsalia.WifiConnect.WLANControl.LoginType;
import jp.co.galsalia.WifiConnect.WifiConnectService.CurrentMode;

public class WifiConnectPref extends MyPreferenceActivity

	implements OnClickListener, OnDismissListener {

	public WifiConnectPref() {
		super();
	}

	/**
	 * True only when launched with ACTION_START_CONFIG; it forces the screen to show even after
	 * initialization and hides the first-run OK view.
	 */
	private boolean manual = false;
	private boolean onlineMode = false;
	public static final String ACTION_START_CONFIG = "jp.co.galsalia.WifiConnect.WifiConnectPref.CONFIG";

	/**
	 * Stays INVALID_APPWIDGET_ID when the launching intent lacks the extra, and onCreate then
	 * finishes immediately.
	 */
	private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

	private WifiControl wifiControl = null;
	private String strAuHomeError = null;
	private Intent intentAuHomeError = null;

	private CurrentMode ConnectMode = CurrentMode.UNKNOWN;

	// WLANネットワーク変更の通知
	private  WifiControl.NetworkStatusChangeHandler networkChange
     = new WifiControl.NetworkStatusChangeHandler() {
	     // SCANNING transitions are frequent and carry no new connection, so only other supplicant
	     // states trigger a summary refresh.
	     public void callbackHandler(String action, SupplicantState state) {
			 if (state != SupplicantState.SCANNING) {
				 updateInfo();
			 }
		 }
	};



	private VLCheck vl_checker = null;

	/**
	 * Set in onServiceConnected and cleared in onServiceDisconnected; while it is null, setSummary
	 * leaves each preference's enabled state as it was.
	 */
	private WifiConnectService wifiConnectService = null;

	private ServiceConnection serviceConnection = null;

	// ホームステータスのエラー通知用のエラー処理ハンドラ
	private HomeStatusErrorHandler ErrorHandler = new HomeStatusErrorHandler() {
		public void homeStatusErrorHandler(String strErrorCode,
										   Intent intent) {
		}
	};

	// ログインレシーバー
	@SuppressWarnings({ "unused", "deprecation" })
	private BroadcastReceiver LoginReceiver = new BroadcastReceiver() {
@Override
		public void onReceive(Context con, Intent intent) {
		}
	};


	public interface HomeStatusErrorHandler {
		// ホームステータス取得時のエラーを通知
		public void homeStatusErrorHandler(String strErrorCode, Intent intent);
	}

	// 設定の結果を通知
	private void setConfigureResult(int result) {
		// The result carries the widget id, as AppWidgetManager expects from a configuration
		// activity.
		Intent data = new Intent();

		data.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		setResult(result, data);

		// ウィジェットを初期化
		if (result == Activity.RESULT_OK) {
			Intent newintent = new Intent(this,WifiConnectWidget.class);
			newintent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

			newintent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,appWidgetId);

			sendBroadcast(newintent);
		}
	}

	// ログイン種別ごとにサマリーを設定
	private void setSummary(LoginType login_type) {
		PreferenceScreen scr = getPreferenceScreen();
		// The summary combines four flags. Sound and vibe default to true when unset, so a fresh
		// install shows sound plus vibe. Example: manual=true, auto=false, sound=false, vibe unset
		// gives manual_on / auto_off, a line break, notification, then notification_vibe.
		SharedPreferences spref
			= PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		Preference pref = scr.findPreference(Customize.pref_key(login_type));
		if (pref != null) {
			String summary_manual;
			if (spref.getBoolean(Customize.manual_key(login_type), false)) {
				summary_manual = getString(R.string.manual_on);
			} else {
				summary_manual = getString(R.string.manual_off);
			}
			String summary_auto;
			if (spref.getBoolean(Customize.auto_key(login_type), false)) {
				summary_auto = getString(R.string.auto_on);
			} else {
				summary_auto = getString(R.string.auto_off);
			}
			String summary = summary_manual  + " / " + summary_auto;
			summary += "\n" + getString(R.string.notification);
			if (spref.getBoolean(Customize.sound_key(login_type), true)) {
				if (spref.getBoolean(Customize.vibe_key(login_type), true)) {
					summary += getString(R.string.notification_sound_vibe);
				} else {
					summary += getString(R.string.notification_sound);
				}
			} else {
				if (spref.getBoolean(Customize.vibe_key(login_type), true)) {
					summary += getString(R.string.notification_vibe);
				} else {
					summary += getString(R.string.notification_none);
				}
			}
			if (wifiConnectService != null) {
				CurrentMode mode = wifiConnectService.getCurrentMode();
				// Any mode other than UNKNOWN or DISCONNECT counts as online: the message is
				// prepended and the preference is disabled until the mode returns to one of those
				// two.
				if (mode != CurrentMode.UNKNOWN && mode != CurrentMode.DISCONNECT) {
					// プリファレンスの変更を不許可とする。
					summary = getString(R.string.msg_no_setting_online) + "\n" + summary;
					pref.setEnabled(false);
				} else {
					pref.setEnabled(true);
				}
			}
			pref.setSummary(summary);
		}
	}

	// サマリーを更新
	private void updateInfo() {
		// 接続先ネットワークをサマリー表示
		int connectStatus = -1;
		// connectStatus stays -1 when wifiControl is null, which the checks below treat as not
		// connected over Wi-Fi.
		String version;
		String ssid = null;
		PreferenceScreen scr = getPreferenceScreen();
		if (scr != null) {
			Preference wifi = scr.findPreference("wifi_setting");
			if (wifi != null) {
				if (wifiControl != null) {
					connectStatus = wifiControl.isConnected();
					// Only TYPE_WIFI counts as connected. When connected but no SSID is known,
					// a separate message is shown.
					if (connectStatus == ConnectivityManager.TYPE_WIFI) {
						ssid = wifiControl.connectedSSID();
					}
				}
				// Three outcomes: not on Wi-Fi, on Wi-Fi with no known SSID, or on Wi-Fi with the
				// SSID filled into connect_ssid.
				if (ssid == null) {
					if (connectStatus != ConnectivityManager.TYPE_WIFI) {
						wifi.setSummary(R.string.disconnect_wifi);
					} else {
						wifi.setSummary(R.string.disconnect_ssid);
					}
				}else {
					wifi.setSummary(getString(R.string.connect_ssid,ssid));
				}
				// ログイン種別ごとにサマリーを設定
				setSummary(LoginType.WI2);
				setSummary(LoginType.UQ);

				// バージョン表示を設定
				version = null;
				try {
				  // If the package lookup fails, version stays null and the version title is left
				  // untouched.
				  PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
				  version = pi.versionName;
				} catch (PackageManager.NameNotFoundException e) {
				  e.printStackTrace();
				}
				if (version != null) {
					Preference vscr = scr.findPreference( "version_screen" );
					if (vscr != null) {
						String text = getString(R.string.app_version, version);
						vscr.setTitle(text);
					}
				}
			}
		}
	}

	// 各プリファレンスのIntentを自パッケージ宛てに作り直し、appWidgetIdを付与する
	private void modifyActions(PreferenceScreen scr) {
		if(scr == null) {
			return;
		}

		int n = scr.getPreferenceCount();
		for (int i = 0; i < n; i++) {
			Preference pref = scr.getPreference(i);
			Intent intent = pref.getIntent();
			if (intent != null) {
				// Only direct children of the screen are visited, not nested screens. Each rebuilt
				// intent keeps the target class name but resolves it in this package, adds the
				// widget id and copies the data and action.
				String tclass = intent.getComponent().getClassName();
				if (tclass != null) {
					Intent newIntent = new Intent();
					newIntent.setClassName(this, tclass);
					newIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
					newIntent.setData(intent.getData());
					newIntent.setAction(intent.getAction());
					pref.setIntent(newIntent);
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// カスタマイズ情報をリソースより事前取得
		Customize.init(this);

		// appWidgetId, onlineModeの取得
		appWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,appWidgetId);
		onlineMode = getIntent().getBooleanExtra("OnlineMode",false);

		if (ACTION_START_CONFIG.equals(getIntent().getAction())) {
			manual = true;
		}else {
			manual = false;
		}
		// Without a widget id there is nothing to configure, so the activity closes with no result
		// set.
		if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			DebugLog.err(this,"onCreate","appWidgetId=invalid");
			finish();
		} else {
			SharedPreferences prefMgr = PreferenceManager.getDefaultSharedPreferences(this);

			// The screen is shown when launched manually or before "Inited" is stored. The result
			// is first preset to RESULT_CANCELED, so backing out leaves the widget unconfigured.
			if (manual || !prefMgr.getBoolean("Inited",false)) {
				// Setting Preference

				setConfigureResult(RESULT_CANCELED);
				wifiControl = new WifiControl(getApplicationContext()
						                     ,networkChange);

				// The order of these calls fixes the order of preferences on the screen.
				addPreferencesFromResource(R.xml.pref_top);
				addPreference(LoginType.UQ);
				addPreferencesFromResource(R.xml.pref_bottom);
				addPreferencesFromResource(R.xml.pref_copyrigt);

				modifyActions(getPreferenceScreen());

				if (!manual) {
					// 初回起動時のみ確認用のビューを表示し、OKボタン押下で設定完了とする
					View lv = View.inflate(this,R.layout.first_pref,null);
					// The first-run view is layered over the whole preference list, so the user
					// must confirm with OK.
					LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
					addContentView(lv,params);
					Button btn = (Button)lv.findViewById(R.id.pref_set_ok);
					btn.setOnClickListener(this);
				}

				updateInfo();
			} else {
				// Setting Update
				setConfigureResult(RESULT_OK);
				// An already initialized widget is confirmed without showing any UI.
				finish();
			}
		}
	}

	private void setPreferencesAu()
	{

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (wifiControl != null) {
			wifiControl.finish();
			wifiControl = null;
		}
		vl_checker = null;
	}
	/**
	 * onStop and onPause both release WifiControl; the null check makes the second release a
	 * no-op.
	 */
	public void onStop() {
		super.onStop();

		if (wifiControl != null) {
			wifiControl.finish();
			wifiControl = null;
		}
	}
	public void onPause() {
		super.onPause();

		if (wifiControl  != null) {
			wifiControl.finish();
			wifiControl = null;
		}
		// Unbinding here pairs with the bind in onResume, and clearing the field lets the next
		// resume bind again.
		if (serviceConnection != null) {
			unbindService(serviceConnection);
		}
		serviceConnection = null;
	}
	public void onResume() {
		super.onResume();

		// Binding happens only when no connection is held, which avoids a double bind across
		// resumes.
		if (serviceConnection == null) {
			// Serviceに接続
			serviceConnection = new ServiceConnection() {
				public void onServiceConnected(ComponentName className
						                      ,IBinder service) {
					wifiConnectService = ((WifiConnectService.MyBinder)service)
											.getService();
					updateInfo();
				}
				public void onServiceDisconnected(ComponentName className) {
					wifiConnectService = null;
				}
			};
			Intent intent = new Intent(this, WifiConnectService.class);
			// バインドごとに異なるデータをIntentに付与する
			String t = "content://" + this.getClass().getName() + System.currentTimeMillis();
			intent.setData(Uri.parse(t));
			// Flag 0 binds without creating the service, so onServiceConnected fires only once the
			// service exists. If the bind fails, the field is cleared so the next onResume
			// retries.
			if(!bindService(intent, serviceConnection, 0)) {
				DebugLog.err(this, "onResume(),bindService fail");
				serviceConnection = null;
			}
		}
		if (wifiControl == null) {
			wifiControl = new WifiControl(getApplicationContext()
									,networkChange);
		}
		// Runs at once with the service possibly still null; onServiceConnected calls it again to
		// apply the online lock.
		updateInfo();
	}
	protected void onActivityResult (int requestCode
			                        ,int resultCode
			                        ,Intent data) {
	}




	// Wi-Fi設定項目の押下時はWi-Fi設定画面を開く
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {

		// The superclass result is replaced: false for a null preference or key, and true when the
		// Wi-Fi item opens system settings.
		boolean code = super.onPreferenceTreeClick(preferenceScreen, preference);
		if (preference == null) {
			code = false;
		} else if (preference.getKey() == null) {
			code = false;
		} else if (preference.getKey().equals("wifi_setting")) {
			Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			// Request code 1 is not inspected, because onActivityResult does nothing; updated
			// state comes from onResume instead.
			startActivityForResult(intent, 1);
			code = true;
		}
		return code;
	}

	public void onClick(View v) {
		SharedPreferences prefMgr = PreferenceManager.getDefaultSharedPreferences(this);
		Editor editor = prefMgr.edit();
		// Once stored, later non-manual launches skip the screen and report RESULT_OK directly.
		editor.putBoolean("Inited", true);

		String version = null;
		try {
		  PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
		  version = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		  e.printStackTrace();
		}
		// The version may be null if the package lookup failed, and it is stored as such.
		editor.putString("config_version", version);
		editor.commit();
		setConfigureResult(RESULT_OK);
		finish();

	}

	public void onDismiss(DialogInterface dialog) {
	}

	private void addPreferencesFromResource(String res_file) {
		// getIdentifier returns 0 for an unknown name, which is logged instead of inflated.
		int rid = getResources().getIdentifier(res_file, "xml", getPackageName());
		if (rid == 0) {
			DebugLog.err(this,"addPreferencesFromResource(),res not found name="+res_file);
		} else {
			addPreferencesFromResource(rid);
		}
	}
	/**
	 * Resolves a string resource by name and returns null when no such resource exists.
	 */
	private CharSequence getString(String res_file) {
		String s = null;
		int rid = getResources().getIdentifier(res_file, "string", getPackageName());
		if (rid == 0) {
			DebugLog.err(this,"getString(),res not found name="+res_file);
		} else {
			s = getResources().getString(rid);
		}
		return s;
	}



}
