/*
 * Builds and posts the app's notifications and toasts: one ongoing status entry and one error
 * entry that clears itself, each a reused Notification object posted under a fixed id. The
 * constructor prepares both objects and their tap intents, and samples the platform's notification
 * text style so the custom error layout can match it. showNotify and updateInfo post the status
 * entry, with sound and vibration filtered by per-provider or plain Wi-Fi preferences.
 * showErrorMessage maps an error code to a toast plus an error entry whose tap opens the provider
 * screen or the system Wi-Fi settings. One-shot alert fields are cleared after each post.
 * onDestroy nulls the objects, so no posting method may be called after it.
 */
package jp.co.galsalia.WifiConnect;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class WifiConnectNotify {
	/**
	 * Fixed ids: posting again under the same id replaces the visible entry instead of adding a
	 * second one.
	 */
	private static final int INFO_NOTIFICATION = 1;
	private static final int ERR_NOTIFICATION = 2;

	private static final boolean MULTI_AP = true; // マルチAP　対応時にtrue
	static final boolean use_small_icon = true;

	private final Context context;
	private final WifiControl wifiControl;
	private final NotificationManager notificationManager;

	private Notification infoNotification = null; // 常駐ステータス用
	private Intent infoNotificationIntent = null;
	private Notification errNotification = null; // エラー用ステータス
	private Intent errNotificationIntent = null;
	private Intent wifiSettingIntent = null; // WIFI 設定用intent
	/**
	 * Error vibration pattern, set only through setErrorVIBE; until then error posts carry no
	 * custom pattern.
	 */
	private long[] VIBE_ERROR;

	/**
	 * setTextColor in showErrorNotify_Internal unboxes this value, so it must be set by then;
	 * extractColors assigns it on every path, with black as the fallback.
	 */
	private Integer notification_text_color = null; // 通知ステータスの文字色
	private float notification_text_size = 11;      // 通知ステータスの文字サイズ

	private final String myPackageName;
	private final String COLOR_SEARCH_RECURSE_TIP = "text_text";


	/**
	 * Pairs a login type with the activity intent that opens that provider's settings screen.
	 */
	private static class ProviderConfigIntent {
		public WLANControl.LoginType type=WLANControl.LoginType.INVALID;
		public Intent intent=null;
		public ProviderConfigIntent(WLANControl.LoginType t, Intent i){type=t;intent=i;}
	}
	private ArrayList<ProviderConfigIntent> providerConfigIntents=null;


	/**
	 * Both notifications are built once here and reused for every later post. extractColors runs
	 * first so the sampled color exists before any error post. The provider list gets a single UQ
	 * entry whose data URI is parsed from a string resource.
	 */
	protected WifiConnectNotify(Context p_context, WifiControl p_wifiControl) {
		super();
		providerConfigIntents=null;
		context = p_context;
		myPackageName=context.getPackageName();

		wifiControl = p_wifiControl;
		notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		extractColors(context);

		infoNotification = new Notification();
		setupIcon(infoNotification);
		infoNotification.flags |= Notification.FLAG_ONGOING_EVENT; // 常駐フラグ
		infoNotificationIntent = new Intent(context, WifiConnectPref.class);
		infoNotificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		infoNotificationIntent.setAction(WifiConnectPref.ACTION_START_CONFIG);

		errNotification = new Notification(); // エラー通知用
		errNotification.icon = R.drawable.icon_err;
		// Without the ongoing flag the user can swipe the error entry away, and auto-cancel
		// removes it once it is tapped.
		errNotification.flags &= ~Notification.FLAG_ONGOING_EVENT; // 常駐フラグ
		errNotification.flags |= Notification.FLAG_AUTO_CANCEL; // 自動クリア
		errNotificationIntent = new Intent(context, WifiConnectPref.class);
		errNotificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		errNotificationIntent.setAction(WifiConnectPref.ACTION_START_CONFIG);

		wifiSettingIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
		wifiSettingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);


		providerConfigIntents = new ArrayList<ProviderConfigIntent>();
		Intent i;
		i = new Intent(context, WifiConnectPrefAp.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.setData(Uri.parse(context.getString(R.string.uq)));
		providerConfigIntents.add(new ProviderConfigIntent(WLANControl.LoginType.UQ, i));

	}

	private void setupIcon(Notification infoNotification) {
		infoNotification.icon = R.drawable.icon_s;
	}

	/**
	 * Depth-first search for a TextView in the inflated layout. With match_test true, only a
	 * TextView whose text equals the marker title counts; with false, the first TextView found
	 * wins. When a child is itself a group, that group's result is returned at once, so siblings
	 * after the first nested group are never examined. A hit stores color and size as side effects
	 * and returns true.
	 */
	private boolean recurseGroup(Context context, ViewGroup gp, boolean match_test) {
		final int count = gp.getChildCount();
		for (int i = 0; i < count; ++i) {
			if (gp.getChildAt(i) instanceof TextView) {
				final TextView text = (TextView) gp.getChildAt(i);
				final String szText = text.getText().toString();
				if (!match_test || COLOR_SEARCH_RECURSE_TIP.equals(szText)) {
					notification_text_color = text.getTextColors().getDefaultColor();
					notification_text_size = text.getTextSize();

					// convert the absolute font sizes based on the current
					// screen density.
					DisplayMetrics metrics = new DisplayMetrics();

					WindowManager systemWM = (WindowManager) context
							.getSystemService(Context.WINDOW_SERVICE);
					systemWM.getDefaultDisplay().getMetrics(metrics);
					// getTextSize returns pixels; dividing by scaledDensity gives scaled points,
					// e.g. 22 px at scaledDensity 2.0 becomes 11.
					notification_text_size /= metrics.scaledDensity;

					return true;
				}
			} else if (gp.getChildAt(i) instanceof ViewGroup) {
				return recurseGroup(context, (ViewGroup) gp.getChildAt(i), match_test);
			}
		}
		return false; // not found
	}

	// Reads the text color and size of the standard notification layout
	private void extractColors(Context context) {
		try {
			Notification ntf = new Notification();
			// Nothing is posted here. The standard layout is only built, with the marker string as
			// its title, so recurseGroup can find the title view by its text.
			ntf.setLatestEventInfo(context, COLOR_SEARCH_RECURSE_TIP, "Utest", null);

			LinearLayout group = new LinearLayout(context);
			// apply inflates the RemoteViews into real views under a throwaway parent so their
			// styling can be read.
			ViewGroup event = (ViewGroup) ntf.contentView.apply(context, group);

			// first look for the title text, then for any text
			if (!recurseGroup(context, event, true)) {
				if (!recurseGroup(context, event, false)) {
					// Fallback when the layout holds no TextView at all; the size keeps its
					// default of 11.
					notification_text_color = Color.BLACK;
				}
			}

			group.removeAllViews();
		} catch (Exception e) {
			notification_text_color = Color.BLACK;
		}
	}

	/**
	 * Cancels the notifications posted through this manager, then drops the references.
	 * showNotify, showErrorMessage and updateInfo would throw after this.
	 */
	protected void onDestroy() {
		notificationManager.cancelAll();
		infoNotification = null;
		infoNotificationIntent = null;
		errNotification = null;
		errNotificationIntent = null;
		wifiSettingIntent = null;
		providerConfigIntents = null;
	}

	/**
	 * Returns the first list entry's intent without looking at type. The constructor fills the
	 * list with one UQ entry, so every type gets that screen.
	 */
	protected final Intent getProviderIntent(WLANControl.LoginType type) {
		return providerConfigIntents.get(0).intent;
	}

	/**
	 * error selects a long display and otherwise a short one; center moves the toast to the middle
	 * of the screen.
	 */
	protected void showToast(String msg, boolean error, boolean center) {
		Toast toast;
		if (error) {
			toast = Toast.makeText(context, msg, Toast.LENGTH_LONG);
			if (center)
				toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		} else {
			toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
			if (center)
				toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	}

	private void showToast(String msg, boolean error) {
		showToast(msg, error, false);
	}


	/**
	 * Posts the status entry. Passing vibrate values turns on the default sound and sets that
	 * pattern; with no values, the post neither vibrates nor adds a sound. Preferences can then
	 * remove either alert. Their keys come from Customize for the connected SSID's type, or from
	 * the plain Wi-Fi keys when there is no SSID or its type is INVALID.
	 */
	protected void showNotify(String ticker_msg, String msg, boolean canConfig,
			long... vibrate) {
		final SharedPreferences prefMgr = PreferenceManager
				.getDefaultSharedPreferences(context);

		infoNotification.when = System.currentTimeMillis();
		infoNotification.tickerText = ticker_msg;
		boolean sound_valid = false;
		if (vibrate.length > 0) {
			infoNotification.defaults |= Notification.DEFAULT_SOUND;
			infoNotification.vibrate = vibrate;
			sound_valid=true;
		} else {
			infoNotification.vibrate = null;
		}
		if (wifiControl != null) {
			String vibe_key, sound_key, soundname_key;
			WLANControl.LoginType type = WLANControl.LoginType.INVALID;
			String ssid = wifiControl.connectedSSID();
			if (ssid != null) {
				type = Customize.getTypeFromSSID(ssid);
			}
			// Provider preferences default to true, so their alerts stay on until turned off. The
			// plain Wi-Fi ones below default to false, so an unset Wi-Fi preference silences that
			// alert.
			if (type != WLANControl.LoginType.INVALID) {
				vibe_key = Customize.vibe_key(type);
				sound_key = Customize.sound_key(type);
				soundname_key = Customize.soundname_key(type);

				if (vibe_key != null && vibe_key.length() > 0
						&& !prefMgr.getBoolean(vibe_key, true)) {
					infoNotification.vibrate = null;
				}

				// The sound preference is read only when vibrate values turned sound on. A stored
				// sound name replaces the default tone only when its length is above zero.
				if (sound_valid &&
					(sound_key != null && sound_key.length() > 0)) {
					if (!prefMgr.getBoolean(sound_key, true)) {
						infoNotification.defaults &= ~Notification.DEFAULT_SOUND;
						infoNotification.sound = null;
					} else {
						if (prefMgr.getString(soundname_key, null) != null) {
							String soundname;
							soundname = prefMgr.getString(soundname_key, null);
							if (soundname.length() > 0) {
								infoNotification.defaults &= ~Notification.DEFAULT_SOUND;
								infoNotification.sound = Uri.parse(soundname);
							}
						}
					}
				}
			} else {
				vibe_key = Customize.vibe_key_wifi();
				sound_key = Customize.sound_key_wifi();
				soundname_key = Customize.soundname_key_wifi();

				if (vibe_key != null && vibe_key.length() > 0
						&& !prefMgr.getBoolean(vibe_key, false)) {
					infoNotification.vibrate = null;
				}

				if (sound_valid &&
					(sound_key != null && sound_key.length() > 0)) {
					if (!prefMgr.getBoolean(sound_key, false)) {
						infoNotification.defaults &= ~Notification.DEFAULT_SOUND;
						infoNotification.sound = null;
					} else {
						if (prefMgr.getString(soundname_key, null) != null) {
							String soundname;
							soundname = prefMgr.getString(soundname_key, null);
							infoNotification.defaults &= ~Notification.DEFAULT_SOUND;
							infoNotification.sound = Uri.parse(soundname);
						}
					}
				}
			}
		}

		// The tap intent carries canConfig in this extra: -1000 for true, 0 for false.
		if (canConfig) {
			infoNotificationIntent.putExtra(
					AppWidgetManager.EXTRA_APPWIDGET_ID, -1000);
		} else {
			infoNotificationIntent.putExtra(
					AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
		}

		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and overwrites its
		// extras, so a tap delivers the value just set.
		PendingIntent pIntent = PendingIntent.getActivity(context, 0,
				infoNotificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		infoNotification.setLatestEventInfo(context,
				context.getString(R.string.app_name), msg, pIntent);
		notificationManager.notify(INFO_NOTIFICATION, infoNotification);

		// updateInfo reposts this same object, so clearing these fields keeps it from replaying
		// the ticker, sound or vibration.
		infoNotification.defaults &= ~Notification.DEFAULT_SOUND;
		infoNotification.tickerText = null;
		infoNotification.vibrate = null;
		infoNotification.sound = null;
	}

	private void showErrorNotify(String ticker_msg, String msg, int id,
			Intent kickIntent) {
		showErrorNotify(ticker_msg, msg, id, kickIntent, false);
	}

	/**
	 * long_msg picks the taller layout; all error posts go through here.
	 */
	protected void showErrorNotify(String ticker_msg, String msg, int id,
			Intent kickIntent, boolean long_msg) {
		showErrorNotify_Internal(ticker_msg, msg, id, kickIntent, long_msg);
	}

	private void showErrorNotify_Internal(String ticker_msg, String msg,
			int id, Intent kickIntent, boolean long_msg) {
		PendingIntent pIntent;

		// Each error post plays the default tone, vibrates with VIBE_ERROR and blinks the LED
		// yellow, 100 ms on and 100 ms off.
		errNotification.when = System.currentTimeMillis();
		errNotification.tickerText = ticker_msg;
		errNotification.defaults |= Notification.DEFAULT_SOUND;
		errNotification.vibrate = VIBE_ERROR;
		errNotification.sound = null;
		errNotification.ledOnMS = 100;
		errNotification.ledOffMS = 100;
		errNotification.flags |= Notification.FLAG_SHOW_LIGHTS;
		errNotification.ledARGB = 0xffffff00;

		// This id extra reaches only the app's own settings intent; a supplied kickIntent is
		// launched unchanged.
		errNotificationIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);

		if (kickIntent == null) {
			pIntent = PendingIntent.getActivity(context, 0,
					errNotificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		} else {
			pIntent = PendingIntent.getActivity(context, 0, kickIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);
		}

		RemoteViews contentView;
		if (!long_msg)
			contentView = new RemoteViews(myPackageName,
					R.layout.error_notify);
		else
			contentView = new RemoteViews(myPackageName,
					R.layout.error_notify_long);

		// Applies the sampled system text color to the custom layout's text view.
		contentView.setTextColor(R.id.notifi_text, notification_text_color);

		contentView.setTextViewText(R.id.notifi_text, msg);

		errNotification.contentView = contentView;
		errNotification.contentIntent = pIntent;
		notificationManager.notify(ERR_NOTIFICATION, errNotification);

		// Alert fields and the light flag are reset after posting, as for the status entry, so the
		// object starts each post clean.
		errNotification.defaults &= ~Notification.DEFAULT_SOUND;
		errNotification.tickerText = null;
		errNotification.vibrate = null;
		errNotification.sound = null;
		errNotification.flags &= ~Notification.FLAG_SHOW_LIGHTS;
	}

	/**
	 * EO_MOBILE uses its own id label resource; every other type shares the common one.
	 */
	private final String getIdTagName(WLANControl.LoginType type) {
		return type == WLANControl.LoginType.EO_MOBILE ? context
				.getString(R.string.id_tag_eo) : context
				.getString(R.string.id_tag);
	}

	private final String getPasswordTagName(WLANControl.LoginType type) {
		return type == WLANControl.LoginType.EO_MOBILE ? context
				.getString(R.string.password_tag) : context
				.getString(R.string.password_tag);
	}

	/**
	 * AUTO is first resolved through the connected SSID; with no SSID it stays AUTO and maps to
	 * the auto label. Any type other than AUTO, WI2 and UQ, including an INVALID lookup result,
	 * returns null.
	 */
	protected final String getProviderName(WLANControl.LoginType type) {
		WLANControl.LoginType ntype = type;
		if (type == WLANControl.LoginType.AUTO) {
			String ssid = wifiControl.connectedSSID();
			if (ssid != null) {
				ntype = Customize.getTypeFromSSID(ssid);
			}
		}
		switch (ntype) {
		case AUTO:
			return context.getString(R.string.auto);
		case WI2:
			return context.getString(R.string.wi2);
		case UQ:
			return context.getString(R.string.uq);
		default:
			break;
		}
		return null;
	}

	/**
	 * Passes a null msg, so ERROR_ROAMING for types other than BBMOBILE shows the generic auth
	 * text.
	 */
	protected void showErrorMessage(WifiConnectService.CurrentMode currentMode,
			WLANControl.ERROR_CODE code, int id, WLANControl.LoginType type,
			String loc) {
		showErrorMessage(currentMode, code, id, type, loc, null);
	}

	protected void showErrorMessage(WifiConnectService.CurrentMode currentMode,
			WLANControl.ERROR_CODE code, int id, WLANControl.LoginType type,
			String loc, String msg) {
		// Each handled code shows a long toast and posts one error entry. Credential errors open
		// the provider screen and connectivity errors open the system Wi-Fi settings. The listed
		// group near the end shows nothing. Any other code is reported as a logout or login
		// failure, depending on currentMode.
		switch (code) {
		case ERROR_ROAMING:
			if (type == WLANControl.LoginType.BBMOBILE) {
				showToast(context.getString(R.string.tmsg_err_roaming,
						getProviderName(type)), true);
				showErrorNotify(context.getString(R.string.msg_err_roaming,
						getProviderName(type)), context.getString(
						R.string.notify_err_roaming, getProviderName(type),
						getIdTagName(type), getPasswordTagName(type)), id,
						getProviderIntent(type));
			} else {
				// With a server message, notify_err_auth2 shows that message in place of the id
				// and password labels.
				if (msg == null) {
					showToast(context.getString(R.string.tmsg_err_auth,
							getProviderName(type)), true);
					showErrorNotify(
							context.getString(R.string.msg_err_auth,
									getProviderName(type)),
							context.getString(R.string.notify_err_auth,
									getProviderName(type),
									getIdTagName(type),
									getPasswordTagName(type)), id,
							getProviderIntent(type));
				} else {
					showToast(context.getString(R.string.tmsg_err_auth,
							getProviderName(type)), true);
					showErrorNotify(
							context.getString(R.string.msg_err_auth,
									getProviderName(type)),
							context.getString(R.string.notify_err_auth2,
									getProviderName(type), msg), id,
							getProviderIntent(type));
				}
			}
			break;

		case ERROR_NO_WIFI:
			showToast(context.getString(R.string.tmsg_err_no_wifi), true);
			showErrorNotify(context.getString(R.string.msg_err_no_wifi),
					context.getString(R.string.notify_err_no_wifi), id,
					wifiSettingIntent);
			break;
		case ERROR_SSID:
			showToast(context.getString(R.string.tmsg_err_ssid), true);
			showErrorNotify(context.getString(R.string.msg_err_ssid), context
					.getString(R.string.notify_err_ssid), id, wifiSettingIntent);
			break;
		case ERROR_NO_CONNECTION:
			showToast(context.getString(R.string.tmsg_err_no_network), true);
			showErrorNotify(
					context.getString(R.string.msg_err_no_network),
					context.getString(R.string.notify_err_no_network), id,
					wifiSettingIntent);
			break;

		case ERROR_AUTH:
			showToast(context.getString(R.string.tmsg_err_auth,
					getProviderName(type)), true);
			showErrorNotify(
					context.getString(R.string.msg_err_auth,
							getProviderName(type)),
					context.getString(R.string.notify_err_auth,
							getProviderName(type), getIdTagName(type),
							getPasswordTagName(type)), id,
					getProviderIntent(type));
			break;
		case ERROR_NO_LOGOUT_URL:
			showToast(
					context.getString(R.string.tmsg_err_logout_url,
							getProviderName(type)), true);
			showErrorNotify(
					context.getString(R.string.msg_err_logout_url,
							getProviderName(type)),
					context.getString(R.string.notify_err_logout_url,
							getProviderName(type), getIdTagName(type),
							getPasswordTagName(type)), id,
					getProviderIntent(type));
			break;
		case ERROR_VL_CHECK:
		case ERROR_HOME_WAN_NO_CONNECT:
		case ERROR_HOME_IP_FAIL:
		case ERROR_HOME_PPPOE_NONE:
		case ERROR_HOME_PPPOE_NO:
		case ERROR_HOME_PPPOE_ERROR:
		case ERROR_SECURITY:
			// no message for these errors
			break;
		default:
			if (currentMode == WifiConnectService.CurrentMode.DISCONNECTING) { // ログアウト失敗時
				showToast(
						context.getString(R.string.tmsg_err_logout,
								getProviderName(type)), true);
				// The location is appended in parentheses when given, e.g. code text E with loc L
				// gives E(L).
				String detail = code.toMsgString();
				if (loc != null)
					detail += "(" + loc + ")";
				showErrorNotify(
						context.getString(R.string.msg_err_logout,
								getProviderName(type)),
						context.getString(R.string.notify_err_logout,
								getProviderName(type), detail), id,
						wifiSettingIntent);
			} else { // ログイン失敗時
				showToast(
						context.getString(R.string.tmsg_err_network,
								getProviderName(type)), true);
				String detail = code.toMsgString();
				if (loc != null)
					detail += "(" + loc + ")";
				showErrorNotify(context.getString(R.string.msg_err_network,
						getProviderName(type)), context.getString(
						R.string.notify_err_network, getProviderName(type),
						detail), id, wifiSettingIntent);
			}
			break;
		}
	}

	/**
	 * Removes only the error entry; the status entry stays.
	 */
	protected void cancelErrorNotify() {
		notificationManager.cancel(ERR_NOTIFICATION);
	}


	/**
	 * Reposts the status entry with a fresh time and no sound. It reuses the text and tap target
	 * left by the last showNotify. Because that call cleared the ticker and vibration after
	 * posting, the repost does not alert again.
	 */
	protected void updateInfo() {
		infoNotification.when = System.currentTimeMillis();
		infoNotification.defaults &= ~Notification.DEFAULT_SOUND;
		infoNotification.sound = null;

		notificationManager.notify(INFO_NOTIFICATION, infoNotification);

		infoNotification.defaults &= ~Notification.DEFAULT_SOUND;
		infoNotification.sound = null;
		infoNotification.tickerText = null;
		infoNotification.vibrate = null;
	}

	/**
	 * Keeps the array reference; every later error post uses this pattern.
	 */
	protected void setErrorVIBE(long[] vibrate) {
		VIBE_ERROR = vibrate;
	}

	/**
	 * Removes only the status entry; an error entry stays until it is tapped, swiped away or
	 * cleared by cancelErrorNotify.
	 */
	protected void deleteNotify() {
		notificationManager.cancel(INFO_NOTIFICATION);
	}

}
