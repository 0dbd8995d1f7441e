/*
 * Builds an access-point settings screen from an XML resource chosen by the intent's data string,
 * and keeps each login type's user ID, password and manual/auto login checkboxes consistent in the
 * default SharedPreferences. One change listener is attached to every leaf preference.
 * setupPreferences fills in summaries, enables the login checkboxes only when both user ID and
 * password are stored, and formats titles with the parent group's title. onResume binds to
 * WifiConnectService. onPause then asks the service to recheck the SSID, unbinds, copies the UQ
 * settings onto WI2 and finishes, unless onPreferenceTreeClick has just set a flag for a ringtone
 * picker or the "security" sub screen.
 */
package jp.co.galsalia.WifiConnect;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

public class WifiConnectPrefAp extends PreferenceActivity implements
		View.OnClickListener {
	private static final boolean SIGNUP = false;
	/**
	 * Read from the launching intent's extras and handed back in setConfigureResult.
	 */
	private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

	/**
	 * When true, onCreate lays the first_pref view with its OK button over the list, and onClick
	 * handles that button.
	 */
	private boolean first = false;
	/**
	 * Set when a MyRingtonePreference is clicked, so onPause neither unbinds nor finishes while
	 * the picker covers this screen; onStop then copies the settings.
	 */
	private boolean onSelecting = false;
	/**
	 * Set when the "security" preference is clicked; onResume then copies the settings and reloads
	 * the screen from storage.
	 */
	private boolean onSubPref = false;
	
	private WifiConnectService wifiConnectService = null;
	private ServiceConnection serviceConnection = null;

	/**
	 * Keys are told apart by prefix, and Customize maps a key to the sibling keys of the same
	 * login type. Returning true lets the framework store newValue after this runs, so the other
	 * credential is read from storage and the changed one from newValue.
	 */
	private Preference.OnPreferenceChangeListener onPreferenceChangeListener = new Preference.OnPreferenceChangeListener() {
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			SharedPreferences pref = PreferenceManager
					.getDefaultSharedPreferences(getApplicationContext());
			String key = preference.getKey();
			if (key.startsWith(Customize.userid_key_pref())) {
				String userid = newValue.toString();
				String password = pref
						.getString(Customize.password_key(key), "");
				if (userid.length() > 0 && password.length() > 0) {
					// The checkboxes are turned on only when the stored user ID was empty, meaning
					// the pair has just become complete. Example: password "p" stored and user ID
					// going from "" to "a" checks both boxes. Editing a user ID that was already
					// set keeps the checkbox states.
					if (pref.getString(Customize.userid_key(key), "").length() <= 0)
						updateCheckBox(key, true);
					enableLoginPreference(key, true);
					// For login types where is_set_ssid holds, complete credentials clear the
					// setssid flag.
					if (Customize.is_set_ssid(key))
						pref.edit().putBoolean(Customize.setssid_key(key), false).commit();
				} else {
					updateCheckBox(key, false);
					enableLoginPreference(key, false);
				}
				preference.setSummary(newValue.toString());
			} else if (key.startsWith(Customize.password_key_pref())) {
				String userid = pref.getString(Customize.userid_key(key), "");
				String password = newValue.toString();
				if (userid.length() > 0 && password.length() > 0) {
					if (pref.getString(Customize.password_key(key), "").length() <= 0)
						updateCheckBox(key, true);
					enableLoginPreference(key, true);
					if (Customize.is_set_ssid(key))
						pref.edit().putBoolean(Customize.setssid_key(key), false).commit();
				} else {
					updateCheckBox(key, false);
					enableLoginPreference(key, false);
				}
				// The password is never shown; a non-empty value is summarized as "***".
				if (newValue.toString().length() > 0)
					preference.setSummary("***");
				else
					preference.setSummary("");
			} else if (key.startsWith(Customize.manual_key_pref())) {
				if (Customize.is_set_ssid(key)) {
					// Switching manual or auto login on clears the setssid flag for types that use
					// it.
					if (newValue == Boolean.TRUE) {
						pref.edit().putBoolean(Customize.setssid_key(key), false).commit();
					}
				}
			} else if (key.startsWith(Customize.auto_key_pref())) {
				if (Customize.is_set_ssid(key)) {
					if (newValue == Boolean.TRUE) {
						pref.edit().putBoolean(Customize.setssid_key(key), false).commit();
					}
				}
			}
			
			// Unchecking manual also unchecks auto, because updateCheckBox writes both keys.
			if (key.startsWith(Customize.manual_key_pref()) && newValue == Boolean.FALSE) {
				updateCheckBox(key, false);
			}
			
			return true;
		}
	};

	/**
	 * Enables or disables the manual and auto checkboxes that belong to key's login type; a
	 * checkbox not found on this screen is skipped.
	 */
	private void enableLoginPreference(String key, boolean sw) {
		PreferenceManager mgr = getPreferenceManager();

		{
			Preference pref = mgr.findPreference(Customize.manual_key(key));
			if (pref != null)
				pref.setEnabled(sw);
		}
		{
			Preference pref = mgr.findPreference(Customize.auto_key(key));
			if (pref != null)
				pref.setEnabled(sw);
		}
	}

	/**
	 * Sets the checkbox from its stored value, which defaults to false when the key is absent.
	 */
	private void updateCheckBox(Preference pref, String key) {
		boolean sw = PreferenceManager.getDefaultSharedPreferences(
				getApplicationContext()).getBoolean(key, false);
		CheckBoxPreference check = (CheckBoxPreference) pref;
		if (check != null)
			check.setChecked(sw);
	}

	/**
	 * Stores sw under both the manual and auto keys, then updates the on-screen checkboxes so the
	 * view matches storage without being rebuilt.
	 */
	private void updateCheckBox(String key, boolean sw) {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		PreferenceManager mgr = getPreferenceManager();
		String manual_key = Customize.manual_key(key);
		String auto_key = Customize.auto_key(key);
		pref.edit().putBoolean(manual_key, sw).commit();
		pref.edit().putBoolean(auto_key, sw).commit();
		CheckBoxPreference check_manual = (CheckBoxPreference) mgr
				.findPreference(manual_key);
		if (check_manual != null)
			check_manual.setChecked(sw);
		CheckBoxPreference check_auto = (CheckBoxPreference) mgr
				.findPreference(auto_key);
		check_auto.setChecked(sw);
	}

	/**
	 * Descends into nested groups, so the listener ends up only on leaf preferences.
	 */
	private void setupListener(PreferenceGroup root,
			Preference.OnPreferenceChangeListener listener) {
		int preferenceCount = root.getPreferenceCount();
		for (int i = 0; i < preferenceCount; i++) {
			Preference preference = root.getPreference(i);
			if (preference instanceof PreferenceGroup)
				setupListener((PreferenceGroup) preference, listener);
			else
				preference.setOnPreferenceChangeListener(listener);
		}
	}

	/**
	 * Returns true only for non-null text that contains "%"; the text is then used as a format
	 * with one argument.
	 */
	private boolean isFormatString(CharSequence fmt) {
		if (fmt == null || !fmt.toString().contains("%"))
			return false;
		return true;
	}

	// Fills the parent group's title into "%"-formatted titles and summaries
	private void setupTitleAndSummary(PreferenceGroup root, Preference pref) {
		// Titles and summaries are formatted with the parent group's title. Example: a group
		// titled "Home" turns "%s login" into "Home login". Nothing changes when there is no
		// parent or it has no title.
		if (root != null) {
			CharSequence pname = root.getTitle();
			if (pname != null) {
				String pval = pname.toString();

				CharSequence fmt_title = pref.getTitle();
				if (this.isFormatString(fmt_title)) {
					String new_title = String.format(fmt_title.toString(), pval);
					pref.setTitle(new_title);
				}

				// Compares the exact class, so summaryOn/summaryOff are formatted only for plain
				// CheckBoxPreference and not for subclasses.
				if (pref.getClass().equals(CheckBoxPreference.class)) {
					CheckBoxPreference cpref = (CheckBoxPreference) pref;
					CharSequence fmt_on = cpref.getSummaryOn();
					CharSequence fmt_off = cpref.getSummaryOff();

					if (this.isFormatString(fmt_on)) {
						String new_summary = String.format(fmt_on.toString(), pval);
						cpref.setSummaryOn(new_summary);
					}
					if (this.isFormatString(fmt_off)) {
						String new_summary = String.format(fmt_off.toString(), pval);
						cpref.setSummaryOff(new_summary);
					}
				}

				CharSequence fmt_summary = pref.getSummary();
				if (this.isFormatString(fmt_summary)) {
					String new_summary = String
							.format(fmt_summary.toString(), pval);
					pref.setSummary(new_summary);
				}
			}
		}
	}

	/**
	 * Walks the tree recursively and sets each leaf from storage according to its key prefix.
	 * onCreate and onResume call it after the stored values may have changed.
	 */
	private void setupPreferences(PreferenceGroup root) {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		int preferenceCount = root.getPreferenceCount();
		for (int i = 0; i < preferenceCount; i++) {
			Preference preference = root.getPreference(i);
			if (preference instanceof PreferenceGroup) {
				setupPreferences((PreferenceGroup) preference);
			} else {
				String key = preference.getKey();
				
				// The user ID is shown as its summary, and the stored text is loaded into the edit
				// dialog.
				if (key.startsWith(Customize.userid_key_pref())) {
					String userid = pref.getString(key, "");
					preference.setSummary(userid);
					((MyEditTextPreference) preference).setText(userid);
				} else if (key.startsWith(Customize.password_key_pref())) {
					String password = pref.getString(key, "");
					if (password.length() > 0) {
						preference.setSummary("***");
						((MyEditTextPreference) preference)
								.setText(password);
					} else {
						preference.setSummary("");
						((MyEditTextPreference) preference).setText("");
					}
				} else if (key.startsWith(Customize.manual_key_pref())) {
					// This is the same rule the listener applies: the login checkboxes are usable
					// only when both credentials are non-empty.
					String userid = pref.getString(Customize.userid_key(key), "");
					String password = pref.getString(Customize.password_key(key), "");
					if (userid.length() > 0 && password.length() > 0) {
						preference.setEnabled(true);
					} else {
						preference.setEnabled(false);
					}
					setupTitleAndSummary(root, preference);
					updateCheckBox(preference, key);
				} else if (key.startsWith(Customize.auto_key_pref())) {
					String userid = pref.getString(Customize.userid_key(key), "");
					String password = pref.getString(Customize.password_key(key), "");
					if (userid.length() > 0 && password.length() > 0) {
						preference.setEnabled(true);
					} else {
						preference.setEnabled(false);
					}
					setupTitleAndSummary(root, preference);
					updateCheckBox(preference, key);
				}
				
			}
		}
	}

	/**
	 * Looks up an XML resource by name in this package. An id of 0 means it was not found; that is
	 * logged and nothing is added.
	 */
	private void addPreferencesFromResource(String res_file) {
		int rid = this.getResources().getIdentifier(res_file, "xml",
				this.getPackageName());
		if (rid == 0)
			DebugLog.err(this, "addPreferencesFromResource(),res not found name=" + res_file);
		else
			this.addPreferencesFromResource(rid);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Customize.init(this);
		
		appWidgetId = getIntent().getIntExtra(
				AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		// The data string selects the screen, and a null value finishes at once. An empty or
		// unknown value adds no resource, so the screen may stay null below.
		String t = getIntent().getDataString();

		onSelecting = false;
		onSubPref = false;
		
		if (t == null) {
			DebugLog.err(this, "onCreate(),Invalid Parameter!!");
			finish();
		} else {
			if (t.length() > 0) {
				if (t.equals(getString(R.string.wi2))) {
					addPreferencesFromResource("prefap_wi2");
				} else if (t.equals(getString(R.string.uq))) {
					addPreferencesFromResource("prefap_uq");
				} else {
					DebugLog.err(this, "unknown prefap=" + t);
				}
			}

			// Finishes when no resource was loaded.
			PreferenceScreen scr = getPreferenceScreen();
			if (scr == null) {
				DebugLog.err(this, "onCreate(),getPreferenceScreen==null!!");
				finish();
			} else {
				setupListener(scr, onPreferenceChangeListener);
				setupPreferences(scr);

				if (first) {
					LayoutInflater inflater = LayoutInflater.from(this);
					View lv = inflater.inflate(R.layout.first_pref, null);
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.MATCH_PARENT);
					this.addContentView(lv, params);

					Button btn = (Button) lv.findViewById(R.id.pref_set_ok);
					btn.setOnClickListener(this);
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		onSelecting = false;
		onSubPref = false;
	}

	/**
	 * Copies every setting of from_type onto to_type in a single commit. Missing values default to
	 * false for the switches, true for vibe and sound, and null for the sound name.
	 */
	private void copyPref(WLANControl.LoginType from_type,
			WLANControl.LoginType to_type) {
		SharedPreferences prefMgr = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());

		boolean manual = prefMgr.getBoolean(Customize.manual_key(from_type), false);
		boolean auto = prefMgr.getBoolean(Customize.auto_key(from_type), false);
		boolean setssid = prefMgr.getBoolean(Customize.setssid_key(from_type), false);
		String sound_name = prefMgr.getString(Customize.soundname_key(from_type), null);
		boolean vibe = prefMgr.getBoolean(Customize.vibe_key(from_type), true);
		boolean sound = prefMgr.getBoolean(Customize.sound_key(from_type), true);
		
		// automatic login implies manual login
		if (auto) {
			manual = true;
		}
		
		SharedPreferences.Editor edit = prefMgr.edit();
		edit.putBoolean(Customize.manual_key(to_type), manual);
		edit.putBoolean(Customize.auto_key(to_type), auto);
		edit.putBoolean(Customize.setssid_key(to_type), setssid);
		// A missing sound name leaves the target's sound name as it was instead of clearing it.
		if (sound_name != null) 
			edit.putString(Customize.soundname_key(to_type), sound_name);

		String userid = prefMgr.getString(Customize.userid_key(from_type), "");
		String password = prefMgr.getString(
				Customize.password_key(from_type), "");

		edit.putString(Customize.userid_key(to_type), userid);
		edit.putString(Customize.password_key(to_type), password);
		edit.putBoolean(Customize.vibe_key(to_type), vibe);
		edit.putBoolean(Customize.sound_key(to_type), sound);
		edit.commit();
	}

	private void copyPrefs() {
		// Always copies in the UQ to WI2 direction.
		copyPref(WLANControl.LoginType.UQ, WLANControl.LoginType.WI2);
	}

	@Override
	public void onPause() {
		super.onPause();
		
		// While a picker or sub screen is in front, this activity must stay alive, so nothing is
		// torn down.
		if (onSelecting || onSubPref) {
		} else {
			// Without a binding there is no service to notify, so the service is stopped instead.
			if (serviceConnection == null) {
				Intent intent = new Intent(this, WifiConnectService.class);
				if (!this.stopService(intent)) {
					DebugLog.err(this, "onResume(),bindService fail");
					serviceConnection = null;
				}
			}
			
			if (serviceConnection != null) {
				if (wifiConnectService != null) {
					// The SSID recheck is requested before unbinding, while the service reference
					// is still valid.
					wifiConnectService.setSSIDCheck();
					wifiConnectService = null;
				}
				unbindService(serviceConnection);
			}
			serviceConnection = null;
	
			// The settings are copied before finish, so leaving the screen always saves the UQ
			// values to WI2.
			copyPrefs();
			finish();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		
		
		// Coming back from the security sub screen, the settings are copied and the screen is
		// reloaded because stored values may have changed there.
		if (onSubPref) {
			copyPrefs();

			PreferenceScreen scr = getPreferenceScreen();
			if (scr != null)
				setupPreferences(scr);
		}

		onSelecting = false;
		onSubPref = false;
		
		if (serviceConnection == null) {
			serviceConnection = new ServiceConnection() {
				public void onServiceConnected(ComponentName name,
						IBinder service) {
					wifiConnectService = ((WifiConnectService.MyBinder) service).getService();
				}
	
				public void onServiceDisconnected(ComponentName name) {
					wifiConnectService = null;
				}
			};
				
			Intent intent = new Intent(this, WifiConnectService.class);
			// Putting the class name and current time into the data URI makes each bind intent
			// distinct.
			String t = "content://" + getClass().getName() + System.currentTimeMillis();
			intent.setData(Uri.parse(t));
			// With flags 0 the bind does not create the service; wifiConnectService is set only
			// when the service is running.
			if (!bindService(intent, serviceConnection, 0)) {
				DebugLog.err(this, "onResume(),bindService fail");
				serviceConnection = null;
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		
		// After a ringtone pick, onPause skipped its work, so the settings are copied here.
		if (onSelecting) {
			onSelecting = false;
			copyPrefs();
		}
	}

	/**
	 * Returns the widget id with the result code. On RESULT_OK it also broadcasts an update for
	 * that widget to WifiConnectWidget.
	 */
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

	/**
	 * Marks setup as done and records the app's versionName, which is null if the package lookup
	 * fails. It then reports RESULT_OK and closes.
	 */
	public void onClick(View v) {
		SharedPreferences prefMgr = PreferenceManager
				.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefMgr.edit();
		editor.putBoolean("Inited", true);

		String version = null;
		try {
			PackageInfo pi = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			version = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		editor.putString("config_version", version);

		editor.commit();
		setConfigureResult(RESULT_OK);
		finish();
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {
		// Both flags are reset on every click and then set again only for the ringtone preference
		// or the "security" key.
		boolean code = super.onPreferenceTreeClick(preferenceScreen, preference);

		onSelecting = false;
		onSubPref = false;
		
		if (preference == null)
			return false;
	
		String key = preference.getKey();
		if (key == null)
			return false;
		
		// ringtone picker and sub screens must not finish this activity in onPause
		if (preference.getClass().equals(MyRingtonePreference.class))
			onSelecting = true;
		
		if (preference.getKey().equals("security"))
			onSubPref = true;
	
		return code;
	}

}
