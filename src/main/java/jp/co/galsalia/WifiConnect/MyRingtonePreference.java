/*
 * A ringtone preference that seeds its stored value when it is constructed. If nothing is stored
 * under its key, it saves the system's current default ringtone URI for its ringtone type. It also
 * titles the picker dialog from a string resource.
 */
package jp.co.galsalia.WifiConnect;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.util.AttributeSet;

public class MyRingtonePreference extends RingtonePreference {
	private Context m_context = null;
	public MyRingtonePreference(Context context, AttributeSet attr) {
		super(context, attr);
		m_context = context;
		SharedPreferences prefMgr = PreferenceManager.getDefaultSharedPreferences(context);
		String key = getKey();
		String current_uri = prefMgr.getString(key, null);
		if(current_uri == null) {
			// default
			Uri rUri = RingtoneManager.getActualDefaultRingtoneUri(context, this.getRingtoneType());
			SharedPreferences.Editor editor = prefMgr.edit();
			// If there is no default ringtone, commit writes nothing, so the check runs again at
			// the next construction.
			if(rUri != null) {
				editor.putString(key, rUri.toString());
			}
			editor.commit();
		}
	}
	@Override
	protected void onPrepareRingtonePickerIntent(Intent ringtonePickerIntent) {
		super.onPrepareRingtonePickerIntent(ringtonePickerIntent);
	    // m_context is kept from the constructor because this hook has no context parameter.
	    ringtonePickerIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, m_context.getString(R.string.notify_sound_list));
	}
}
