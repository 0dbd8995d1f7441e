/*
 * Builds provider entries on a preference screen by inflating one template preference per login
 * type. Each entry gets the key from Customize.pref_key, a title, and an intent whose data URI is
 * parsed from Customize.name. addProviderPreferences adds UQ and then WI2.
 */
package jp.co.galsalia.WifiConnect;

import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import jp.co.galsalia.WifiConnect.WLANControl.LoginType;

public class MyPreferenceActivity extends PreferenceActivity {
	protected void addPreference(LoginType type, String title, String summary) {
		// Each call inflates the template again and looks up "template". The key is renamed right
		// after, so a later call's lookup finds its own fresh copy. If the template has no intent,
		// the entry keeps the key "template" and nothing else is set.
		addPreferencesFromResource(R.xml.pref_ap_template);
		Preference pref = this.findPreference("template");
		if(pref != null) {
			Intent i = pref.getIntent();
			if(i != null) {
				String k = Customize.pref_key(type);
				String name = Customize.name(type);
				pref.setKey(k);
				pref.setTitle(title);
				pref.setSummary(summary);
				i.setData(Uri.parse(name));
			}
		}
	}
	protected void addPreference(LoginType type, String title) {
		addPreferencesFromResource(R.xml.pref_ap_template);
		Preference pref = this.findPreference("template");
		if(pref != null) {
			Intent i = pref.getIntent();
			if(i != null) {
				String k = Customize.pref_key(type);
				String name = Customize.name(type);
				pref.setKey(k);
				pref.setTitle(title);
				i.setData(Uri.parse(name));
			}
		}
	}
	protected void addPreference(LoginType type) {
		addPreferencesFromResource(R.xml.pref_ap_template);
		Preference pref = this.findPreference("template");
		if(pref != null) {
			Intent i = pref.getIntent();
			if(i != null) {
				String k = Customize.pref_key(type);
				String name = Customize.name(type);
				pref.setKey(k);
				// With no title given, the provider name serves as both the title and the intent
				// data.
				pref.setTitle(name);
				i.setData(Uri.parse(name));
			}
		}
	}
	protected void addProviderPreferences() {
		addPreference(LoginType.UQ);
		addPreference(LoginType.WI2);
	}
}
