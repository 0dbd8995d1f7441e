/*
 * Runs the Wi-Fi login service behind the home-screen widgets. It tracks a CurrentMode state
 * machine (UNKNOWN, DISCONNECT, CONNECTING, CONNECT, DISCONNECTING), starts logins and logouts
 * through WLANControl, and shows each change on the widgets, the status notification and a login
 * broadcast through setMode. Widget clicks arrive as start intents in onStart, which registers the
 * widget id and routes to btnClickedConnect or btnClickedConfig; results return through the
 * completeLogin and completeLogout callbacks. Network changes reported by WifiControl reach
 * networkChange, which drops to DISCONNECT when Wi-Fi or the SSID goes away and schedules
 * auto-login on a matching SSID. Widget ids and the mode persist in shared preferences, and bind
 * counting pauses the Wi-Fi monitor while clients are bound.
 */
package jp.co.galsalia.WifiConnect;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.galsalia.WifiConnect.CustomizeBase.SSID_SET;
import jp.co.galsalia.WifiConnect.WLANControl.CallbackHandler;
import jp.co.galsalia.WifiConnect.WLANControl.ERROR_CODE;
import jp.co.galsalia.WifiConnect.WLANControl.LoginType;
import jp.co.galsalia.WifiConnect.WLANControl.WLANControlParam;

public class WifiConnectService extends Service {
	public static final String ACTION_BUTTON_CLICK = "jp.co.galsalia.WifiConnect.WifiConnectService.ACTION_BUTTON_CLICK";
	public static final String ACTION_AUTO_CONNECT_CLICK = "jp.co.galsalia.WifiConnect.WifiConnectService.ACTION_AUTO_CONNECT_CLICK";
	public static final String ACTION_PROGRESS_CLICK = "jp.co.galsalia.WifiConnect.WifiConnectService.ACTION_PROGRESS_CLICK";
	public static final String ACTION_STATUS_CLICK = "jp.co.galsalia.WifiConnect.WifiConnectService.ACTION_STATUS_CLICK";
	public static final String ACTION_ANT_CLICK = "jp.co.galsalia.WifiConnect.WifiConnectService.ACTION_ANT_CLICK";
	public static final String ACTION_SETTING_CLICK = "jp.co.galsalia.WifiConnect.WifiConnectService.ACTION_SETTING_CLICK";
	public static final String ACTION_UNBIND_SERVICE = "jp.co.galsalia.WifiConnect.WifiConnectService.ACTION_UNBIND";

	public static final String ACTION_HOME_ERROR_WAN_NO_CONNECT = "jp.co.galsalia.WifiConnect.WifiConnectService.ACTION_HOME_ERROR_WAN_NO_CONNECT";
	public static final String ACTION_HOME_ERROR_PPPOE_ERROR = "jp.co.galsalia.WifiConnect.WifiConnectService.ACTION_HOME_ERROR_PPPOE_ERROR";
	public static final String ACTION_HOME_ERROR_IP_FAIL = "jp.co.galsalia.WifiConnect.WifiConnectService.ACTION_HOME_ERROR_IP_FAIL";
	public static final String ACTION_HOME_ERROR_PPPOE_NO = "jp.co.galsalia.WifiConnect.WifiConnectService.ACTION_HOME_ERROR_PPPOE_NO";
	public static final String ACTION_HOME_ERROR_PPPOE_NONE = "jp.co.galsalia.WifiConnect.WifiConnectService.ACTION_HOME_ERROR_PPPOE_NONE";

	/**
	 * Compile-time true, so every "if (delete_ssid)" branch below runs: last SSIDs are cleared on
	 * unbind and on connectivity broadcasts, and an associating state is deferred rather than
	 * treated as a disconnect.
	 */
	static final boolean delete_ssid = true;
	/**
	 * Sent as the "OnlineMode" extra only when settings are opened while the mode is CONNECT,
	 * CONNECTING or DISCONNECTING.
	 */
	private static final boolean CAN_SETTING_ONLINE = true;

	public enum CurrentMode { UNKNOWN, DISCONNECT, CONNECT, DISCONNECTING, CONNECTING };
	/**
	 * Assigned only by setMode (when given a view) and by loadClients; saveClients stores its
	 * ordinal so a recreated service resumes in the same mode.
	 */
	private CurrentMode currentMode = CurrentMode.UNKNOWN;

	private WLANControl wlanControl = null;
	private WifiControl wifiControl = null;
	/**
	 * Ids of the widgets attached to this service, persisted by saveClients. An id of -1 marks a
	 * request made by the service itself and is never added here; 0 means the intent carried no
	 * id.
	 */
	private ArrayList<Integer> Clients = new ArrayList<Integer>();

	private SharedPreferences prefMgr = null;

	/**
	 * State kept between network callbacks: the two find flags hold the previous callback's result
	 * so networkChange reacts to transitions, last_auto_connect records that auto-login was
	 * already considered for the current network, last_login_ssid is the SSID first seen while
	 * CONNECT, and last_associate_ssid is the previous callback's SSID used to detect a switch.
	 */
	private boolean last_find_ssid = false;
	private boolean last_find_wifi_ssid = false;
	private boolean last_auto_connect = false;
	private String last_login_ssid = null;
	private String last_associate_ssid = null;

	private VLCheck vl_checker = null;

	private long last_login_time = 0;

	/**
	 * Message codes for delayedHandler. Each delayed task is removed before it is posted again, so
	 * at most one of each kind is pending.
	 */
	private static final int DELAYED_RESUME_NOTIFY = 1;
	private static final int DELAYED_BUTTON_CLICK = 2;
	private static final int DELAYED_NETWORK_STATUS_CHANGE = 3;
	private static final int DELAYED_START_SERVICE = 10;
	private static final int DELAYED_START_SERVICE_ON_CONNECTED = 11;
	private DelayedHandler delayedHandler = null;

	private WifiConnectNotify notifySub = null;

	/**
	 * Created in onCreate with no looper argument, so its messages run on the thread that created
	 * the service. The switch runs after super.dispatchMessage, so a Runnable attached to a
	 * message runs first.
	 */
	private  class DelayedHandler extends Handler {
		@Override
		public void dispatchMessage(final Message msg) {
			super.dispatchMessage(msg);

			switch (msg.what) {
			case DELAYED_RESUME_NOTIFY:
				// Resumes monitoring only if no client bound again during the one-second delay set
				// in onUnbind; onBindRebind also removes this message when a bind arrives.
				if (bindCount == 0) {
					if (wifiControl != null) {
						wifiControl.resumeMonitor();
					}
				}
				break;
			case DELAYED_BUTTON_CLICK:
				{
					// The connected SSID is checked again when the auto-login delay expires; if it
					// no longer maps to a login type, last_auto_connect is cleared so a later
					// network callback can schedule auto-login again.
					LoginType type = getLoginType();
					if (type != LoginType.INVALID) {
						// check SSID
						Intent intent = new Intent(WifiConnectService.this, WifiConnectService.class);
						intent.setAction(ACTION_BUTTON_CLICK);
						// Id -1 goes through onStart into btnClickedConnect: recoverIds(-1)
						// neither reloads (INVALID_APPWIDGET_ID is 0) nor adds it, and the later
						// registration block in onStart also skips -1.
						intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
						startService(intent);
					} else {
						last_auto_connect = false;
					}
				}
				break;
			case DELAYED_NETWORK_STATUS_CHANGE:
				// Runs networkChange again with a null action, which the associating check
				// requires to be non-null, so this re-run cannot defer itself a second time.
				networkChange.callbackHandler(null,null);
				break;
			case DELAYED_START_SERVICE:
				break;
			case DELAYED_START_SERVICE_ON_CONNECTED:
				break;
			}
		}
	}

	/**
	 * Rows 0, 2, 3 and 6 get names below and are handed to notifySub for connect-SSID, connect,
	 * disconnect and error notices.
	 */
	private static final long[][] VIBE_PATTERN = {
		{ 0, 400 },								// 接続SSID通知バイブ
		{ 0, 200 },
		{ 0, 150, 200, 300 },   // 接続バイブ
		{ 0, 300, 200, 150 }, 	// 切断バイブ
		{ 0, 300, 200, 300 },
		{ 0, 150, 200, 150 },
		{ 0, 200, 100, 200, 100, 200 },  // エラーバイブ
	};

	private static final long[] VIBE_CONNECT_SSID = VIBE_PATTERN[0];
	private static final long[] VIBE_CONNECT = VIBE_PATTERN[2];
	private static final long[] VIBE_DISCONNECT = VIBE_PATTERN[3];
	private static final long[] VIBE_ERROR = VIBE_PATTERN[6];

	private static boolean first_start_service = true;

	/**
	 * Returns the service object itself, so a bound client calls public methods such as
	 * getCurrentMode, setSSIDCheck or tryStop on it directly.
	 */
	public class MyBinder extends Binder {
		WifiConnectService getService() {
			return WifiConnectService.this;
		}
	}


	private Timer updateTimer = null;

  /**
   * The Handler is made when the task is constructed, so run, called on the Timer's own thread,
   * posts the widget refresh back to the constructing thread. setMode with clicked false redraws
   * and rebroadcasts the mode but never shows a notice.
   */
  private class MyTimerTask extends TimerTask {
		private final Handler updateTimerHandler = new Handler();

		@Override
		public void run() {
			updateTimerHandler.post(new Runnable() {
				public void run() {
					WifiConnectWidgetView view = new WifiConnectWidgetView(WifiConnectService.this);
					setMode(view, currentMode, false, false);
				}
			});
		}
  }

	/**
	 * INVALID when no SSID is connected or when Customize maps the SSID to no type.
	 */
	private LoginType getLoginType() {
		final String ssid = wifiControl.connectedSSID();
		return ((ssid != null) ? Customize.getTypeFromSSID(ssid) : LoginType.INVALID);
	}

	/**
	 * With no connected SSID it returns the no-SSID text; otherwise it names the provider of the
	 * SSID's login type. connectingNotifyString follows the same pattern with the connecting text.
	 */
	private final String connectNotifyString() {
		String msg = null;
		final String ssid = wifiControl.connectedSSID();
		if (ssid == null) {
			msg = getString(R.string.notify_disconnect_no_ssid);
		} else {
			msg = getString(R.string.notify_connect, notifySub.getProviderName(Customize.getTypeFromSSID(ssid)));
		}
		return msg;
	}

	private final String connectingNotifyString() {
		String msg = null;
		final String ssid = wifiControl.connectedSSID();
		if (ssid == null) {
			msg = getString(R.string.notify_disconnect_no_ssid);
		} else {
			msg = getString(R.string.notify_connectting, notifySub.getProviderName(Customize.getTypeFromSSID(ssid)));
		}
		return msg;
	}

	/**
	 * Checks Wi-Fi itself before the SSID, so a lost Wi-Fi link reports notify_disconnect_wifi
	 * even if an SSID is still known.
	 */
	private final String disconnectingNotifyString() {
		String msg;
		// Any status other than TYPE_WIFI counts as Wi-Fi not connected.
		if (wifiControl.isConnected() != ConnectivityManager.TYPE_WIFI) {
			msg = getString(R.string.notify_disconnect_wifi);
		} else {
			final String ssid = wifiControl.connectedSSID();
			if (ssid == null) {
				msg = getString(R.string.notify_disconnect_no_ssid);
			} else {
				msg = getString(R.string.notify_disconnecting, notifySub.getProviderName(Customize.getTypeFromSSID(ssid)));
			}
			
		}
		return msg;
	}

	/**
	 * Unlike the other builders it formats the raw SSID, not a provider name.
	 */
	private final String disconnectNotifyString() {
		String msg;
		if (wifiControl.isConnected() != ConnectivityManager.TYPE_WIFI) {
			msg = getString(R.string.notify_disconnect_wifi);
		} else {
			final String ssid = wifiControl.connectedSSID();
			if (ssid == null) {
				msg = getString(R.string.notify_disconnect_no_ssid);
			} else {
				msg = getString(R.string.notify_disconnect, ssid);
			}
			
		}
		return msg;
	}

	/**
	 * Called by setMode when the mode becomes CONNECT. With canceled true it returns the
	 * cancel-logout text, as when a logout is canceled and completeLogout returns to CONNECT. Both
	 * this and logoutMsgString name the provider of LoginType.AUTO, not of the connected SSID.
	 */
	private final String loginMsgString(boolean canceled) {
	    if (canceled) {
			return getString(R.string.msg_cancel_logout);
	    } else {
	    	return getString(R.string.msg_login, notifySub.getProviderName(LoginType.AUTO));
	    }
	}

	private final String logoutMsgString(boolean canceled) {
	    if (canceled) {
	    	return getString(R.string.msg_cancel_login);
	    } else {
	    	return getString(R.string.msg_logout, notifySub.getProviderName(LoginType.AUTO));
	    }
	}

    /**
     * The single place that moves the UI to a mode. Notices appear only for a click-driven change
     * between two known, different modes. Example: a canceled login calls setMode(view,
     * DISCONNECT, true, true) while CONNECTING, so the disconnect vibration plays with the
     * cancel-login text and the update timer stops.
     */
    private void setMode(WifiConnectWidgetView view, CurrentMode mode, boolean clicked, boolean canceled) {
    	{
    		// Broadcast on every call, even with a null view and before currentMode changes, so
    		// listeners see repeated modes as well.
    		final Intent loginintent = new Intent(Customize.ACTION_LOGIN);
    		loginintent.putExtra("mode", mode);
    		sendBroadcast(loginintent);
    	}

    	if (view != null) {
    		// Captured before currentMode is overwritten; the transition check below compares
    		// against it.
    		final CurrentMode oldMode = currentMode;
    		currentMode = mode;

    		String ssid = wifiControl.connectedSSID();
    		boolean ignore_logout = Customize.is_ignore_logout(ssid); 
    		view.setMode(this, mode, ignore_logout);

    		// Stays -1 when wlanControl is null; otherwise the value comes from wifiControl.
    		int rssi = -1;
    		if (wlanControl != null) {
    			rssi = wifiControl.connectedRSSI();
    		}
    		view.updateRSSI(this, rssi, mode);

    		updateUIs(view);

    		if (clicked) {
    			if (oldMode != CurrentMode.UNKNOWN) {
	    			if (oldMode != currentMode) {
	    				if (currentMode == CurrentMode.CONNECTING) {
	    					notifySub.showNotify(null, connectingNotifyString(), false);
	    				} else if (currentMode == CurrentMode.DISCONNECTING) {
	    					notifySub.showNotify(null, disconnectingNotifyString(), false);
	    				} else if (currentMode == CurrentMode.DISCONNECT) {
	     					notifySub.showNotify(logoutMsgString(canceled), disconnectNotifyString(), true, VIBE_DISCONNECT);
	    					if (updateTimer != null) {
					    		updateTimer.cancel();
					    		updateTimer = null;
					    	}
	    				} else if (currentMode == CurrentMode.CONNECT) {
	    					notifySub.showNotify(loginMsgString(canceled), connectNotifyString(), false, VIBE_CONNECT);
	    				}
	    			}
    			}
	   		}
        }
    }

    /**
     * Registers a widget id not yet in Clients and saves the list. Id 0 (INVALID_APPWIDGET_ID)
     * takes the other branch and reloads the saved mode and ids instead, which is how onCreate
     * restores state; -1 neither reloads nor is added.
     */
    private void recoverIds(int id) {
    	if (id != AppWidgetManager.INVALID_APPWIDGET_ID) {
	    	boolean find = false;
	    	for (int id_num: Clients) {
	    		if (id_num == id) {
	    			find = true;
	    			break;
	    		}
	    	}
	    	if (!find && id != -1) {
	    		Clients.add(id);
	    		saveClients();
	    	}
    	} else {
    		loadClients();
    	}
    }

    /**
     * Opens the settings screen for the widget in every mode. Only when idle (UNKNOWN or
     * DISCONNECT) is the error notice cleared first; otherwise the screen gets the OnlineMode
     * extra.
     */
    private void btnClickedConfig(WifiConnectWidgetView view, int id)
    {
    	recoverIds(id);

    	if (currentMode == CurrentMode.UNKNOWN || currentMode == CurrentMode.DISCONNECT) {
    		notifySub.cancelErrorNotify();

	    	Intent configIntent = new Intent(this, WifiConnectPref.class);
	    	configIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    	configIntent.setAction(WifiConnectPref.ACTION_START_CONFIG);
	        configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
	    	startActivity(configIntent);
    	} else {
	    	Intent configIntent = new Intent(this, WifiConnectPref.class);
	    	configIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    	configIntent.setAction(WifiConnectPref.ACTION_START_CONFIG);
	        configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
	        configIntent.putExtra("OnlineMode", CAN_SETTING_ONLINE);
	    	startActivity(configIntent);
    	}
    }

    private void StartAutoLogin(boolean from_timer) {
    	DebugLog.err(this, "Can't use StartAutoLogin()");
    }

	private boolean checkIDandPassword(int id) {
    	DebugLog.err(this, "can't use checkIDandPassword()");
    	return false;
	}

    private void btnClickedAutoConnect(WifiConnectWidgetView view, int id) {
    	DebugLog.err(this, "can't use btnClickedAutoConnect()");
    }

    /**
     * Click handler acting as the state machine's driver: idle modes start a login, CONNECT starts
     * a logout, and a click while CONNECTING or DISCONNECTING asks wlanControl to cancel. The
     * login path needs an SSID that maps to a login type and at least one of manual, auto or
     * International enabled.
     */
    private void btnClickedConnect(WifiConnectWidgetView view, int id)
    {
    	recoverIds(id);
    	notifySub.cancelErrorNotify();

    	if (currentMode == CurrentMode.UNKNOWN || currentMode == CurrentMode.DISCONNECT) {
        	String ssid = wifiControl.connectedSSID();

        	LoginType type = LoginType.INVALID;
        	if (ssid != null) {
        		type = Customize.getTypeFromSSID(ssid);
        	}

        	if (type != LoginType.INVALID) {
        		String userid_text = prefMgr.getString(Customize.userid_key(type), "");
        		String password_text = prefMgr.getString(Customize.password_key(type), "");
            	boolean manual = prefMgr.getBoolean(Customize.manual_key(type), false);
            	boolean auto = prefMgr.getBoolean(Customize.auto_key(type), false);
            	boolean international = prefMgr.getBoolean("International", false);

            	// With all three options off the user gets a toast and an error notice pointing at
            	// the provider settings, and the mode is left unchanged.
            	if (!manual && !auto && !international) {
        	    	final String provider = notifySub.getProviderName(type);

                	notifySub.showToast(getString(R.string.tmsg_err_manual, provider), true, false);
                	notifySub.showErrorNotify(getString(R.string.msg_err_manual, provider),
                			getString(R.string.notify_err_manual, provider),
                			id,
                			notifySub.getProviderIntent(type), false);
            	} else {
            		// An empty stored password is passed on as empty without calling decrypt.
            		if (password_text.length() > 0) {
	            		password_text = CryptUtil.decrypt(password_text);
	            	}

            		// CONNECTING is set before login starts, so completeLogin can tell from
            		// currentMode whether a cancel arrived while still connecting.
            		setMode(view, CurrentMode.CONNECTING, true, false);

            		// Each debug constant replaces the credential only when it is non-null and
            		// only for its own login type.
            		if ((Customize.DEBUG_IPASS_LOGIN_ID != null) && type == LoginType.IPASS) userid_text = Customize.DEBUG_IPASS_LOGIN_ID;
            		if ((Customize.DEBUG_IPASS_LOGIN_PASS != null) && type == LoginType.IPASS) password_text = Customize.DEBUG_IPASS_LOGIN_PASS;

            		if ((Customize.DEBUG_AICENT_LOGIN_ID != null) && type == LoginType.AICENT) userid_text = Customize.DEBUG_AICENT_LOGIN_ID;
            		if ((Customize.DEBUG_AICENT_LOGIN_PASS != null) && type == LoginType.AICENT) password_text = Customize.DEBUG_AICENT_LOGIN_PASS;

            		// The result arrives in completeLogin with the same widget id carried in its
            		// parameter.
            		wlanControl.login(type, userid_text, password_text, completeLogin, id);
            	}
        	} else {
        		// Error choice: no SSID and Wi-Fi not connected tries to turn Wi-Fi on; no SSID
        		// over Wi-Fi reports no connection; an SSID with no login type reports a wrong
        		// SSID. Each reported error moves to DISCONNECT without a click notice.
        		if (ssid == null) {
        			if (wifiControl.isConnected() != ConnectivityManager.TYPE_WIFI) {
		        		// No WIFI
		        		if (!wifiControl.setWifiState(true)) {
			                notifySub.showErrorMessage(currentMode, ERROR_CODE.ERROR_NO_WIFI, id, type, null);
			                setMode(view, CurrentMode.DISCONNECT, false, false);
		        		}
        			} else {
	                    notifySub.showErrorMessage(currentMode, ERROR_CODE.ERROR_NO_CONNECTION, id, type, null);
	                    setMode(view, CurrentMode.DISCONNECT, false, false);
        			}
        		} else {
                    notifySub.showErrorMessage(currentMode, ERROR_CODE.ERROR_SSID, id, type, null);
                    setMode(view, CurrentMode.DISCONNECT, false, false);
        		}
	            return;
        	}
        } else if (currentMode == CurrentMode.CONNECT) {
	    	setMode(view, CurrentMode.DISCONNECTING, true, false);
        	wlanControl.logout(completeLogout, id);
        } else if (currentMode == CurrentMode.CONNECTING) {
			// Busy modes cancel; both callbacks treat an ERROR_CANCEL result by restoring the mode
			// that matches where the cancel landed.
			wlanControl.cancel(id);
        } else if (currentMode == CurrentMode.DISCONNECTING) {
			wlanControl.cancel(id);
        }
    }

    /**
     * Login result. Success goes to CONNECT and, if the result carries an external URL, opens it
     * in a new task. A cancel while still CONNECTING goes to DISCONNECT; a cancel in any other
     * mode goes to CONNECT. Both pass canceled true so setMode picks the cancel texts.
     */
    private CallbackHandler completeLogin = new CallbackHandler() {
		public void callbackHandler(WLANControlParam param) {
	    	final WifiConnectWidgetView view = new WifiConnectWidgetView(WifiConnectService.this);
	    	if (param.code == ERROR_CODE.ERROR_NO_ERROR) {
	    		setMode(view, CurrentMode.CONNECT, true, false);

	    		if ( param.browser_external_url != null) {
	    	    	final Intent intent = new Intent();
	    	    	intent.setClassName(WifiConnectService.this, Customize.makeClassName("BrowserExternalActivity"));
	    	    	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    	    	intent.putExtra("url", param.browser_external_url);
	    	    	startActivity(intent);
	    		}
	    	} else if (param.code == ERROR_CODE.ERROR_CANCEL) {
	    		if (currentMode == CurrentMode.CONNECTING) {
	    			notifySub.showToast(getString(R.string.tmsg_cancel_login), true, false);
	    			setMode(view, CurrentMode.DISCONNECT, true, true);
	    		} else {
	    			notifySub.showToast(getString(R.string.tmsg_cancel_login), true, false);
	    			setMode(view, CurrentMode.CONNECT, true, true);
	    		}
	    	} else {
	    		// Passes clicked false so setMode adds no transition notice; the showNotify just
	    		// above replaces the status text instead.
	    		notifySub.showErrorMessage(currentMode, param.code, param.id, param.type, param.error_loc, param.error_info);
		    	notifySub.showNotify(null, disconnectNotifyString(), true);
    			setMode(view, CurrentMode.DISCONNECT, false, false);
	    	}
		}
    };

    /**
     * Logout result, the mirror of completeLogin: success goes to DISCONNECT, and a cancel while
     * DISCONNECTING returns to CONNECT.
     */
    private CallbackHandler completeLogout = new CallbackHandler() {
		public void callbackHandler(WLANControlParam param) {
	    	final WifiConnectWidgetView view = new WifiConnectWidgetView(WifiConnectService.this);
	    	if (param.code == ERROR_CODE.ERROR_NO_ERROR) {
	    		setMode(view, CurrentMode.DISCONNECT, true, false);
	    	} else if (param.code == ERROR_CODE.ERROR_CANCEL) {
	    		if (currentMode == CurrentMode.DISCONNECTING) {
	    			notifySub.showToast(getString(R.string.tmsg_cancel_logout), true, false);
	    			setMode(view, CurrentMode.CONNECT, true, true);
	    		} else {
	    			notifySub.showToast(getString(R.string.tmsg_cancel_logout), true, false);
	    			setMode(view, CurrentMode.DISCONNECT, true, true);
	    		}
	    	} else {
	    		// A failed logout while DISCONNECTING returns to CONNECT without a transition
	    		// notice; from any other mode it ends in DISCONNECT with a notice.
	    		notifySub.showErrorMessage(currentMode, param.code, param.id, param.type, param.error_loc);

	    		if (currentMode == CurrentMode.DISCONNECTING) {
	    			setMode(view, CurrentMode.CONNECT, false, false);
	    		} else {
		    		setMode(view, CurrentMode.DISCONNECT, true, false);
	    		}
	    	}
		}
    };

    private void StartConnectService(boolean sw) {
    	DebugLog.err(this, "can't use StartConnectService()");
    }

    /**
     * Counts binds other than the main app's; static, like mainStart, so the value belongs to the
     * class and not to one service instance.
     */
    private static int bindCount = 0;
    private IBinder mBinder = null;
    private String last_ssid = null;

    /**
     * Set by the main app's start action and cleared by tryStop; while true, the service stays up
     * and networkChange keeps tracking even with no widgets.
     */
    private static boolean mainStart = false;

    /**
     * Stops only when no widget is registered; otherwise the service keeps running for the
     * widgets.
     */
    public void tryStop() {
    	mainStart = false;

    	if (Clients.isEmpty()) {
			stopSelf();
    	}
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        // A sticky restart by the system delivers no intent: there is nothing to act on.
        if (intent == null) return;

        WifiConnectWidgetView view = new WifiConnectWidgetView(this);

        int id = 0;
        String action = intent.getAction();
        final Uri uri = intent.getData();
        if (action != null && action.length() > 0) {
        	if (uri != null) {
            	id = (int) ContentUris.parseId(uri);
        	} else {
        		id = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
        	}
        } else {
        	id = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
        }

        // Calling equals on the constant keeps a null action from throwing. The main-app action
        // only sets DISCONNECT if still UNKNOWN and skips the registration block below.
        if (Customize.getMainappstartaction().equals(action)) {
        	if (currentMode == CurrentMode.UNKNOWN) {
        		setMode(view, CurrentMode.DISCONNECT, false, false);
        	}
        	mainStart = true;
    	} else {
	        if (ACTION_BUTTON_CLICK.equals(action)) {
	        	btnClickedConnect(view, id);
	        } else if (ACTION_AUTO_CONNECT_CLICK.equals(action)) {
	        	// auto connect click is not handled
	        } else if (ACTION_PROGRESS_CLICK.equals(action)) {
				btnClickedConnect(view, id);
	        } else if (ACTION_STATUS_CLICK.equals(action)) {
				btnClickedConfig(view, id);
	        } else if (ACTION_ANT_CLICK.equals(action)) {
				btnClickedConfig(view, id);
	        } else if (ACTION_SETTING_CLICK.equals(action)) {
				btnClickedConfig(view, id);
	        } else if (ACTION_UNBIND_SERVICE.equals(action)) {
	        	// A negative id clears every widget, a positive id removes just that widget, and 0
	        	// is only logged. The service stops once no widget remains and the main app has
	        	// not started it.
	        	if (id < 0) {
	        		Clients.clear();
	        		saveClients();
	        	} else if (id != 0) {
	        		final Integer target = Integer.valueOf(id);
	        		final int index = Clients.indexOf(target);
	        		if (index != -1) {
	        			Clients.remove(index);
	        			saveClients();
	        		}
	        	} else {
	        		DebugLog.err(this, "onStart(),unbind Err no id");
	        	}

	        	if (Clients.isEmpty() && !mainStart) {
	        		stopSelf();
	        	}
	        	return;
	        }
    	}

        // Every other action with an id registers the widget and redraws with clicked true.
        // Because the mode is normally unchanged, for example CONNECT to CONNECT, setMode shows no
        // notice.
        if (!Customize.getMainappstartaction().equals(action) && id != 0) {
	        if (currentMode == CurrentMode.UNKNOWN) {
        		setMode(view, CurrentMode.DISCONNECT, false, false);
	        }

	        final Integer target = Integer.valueOf(id);
	        if (target != -1) {
		        final int index = Clients.indexOf(target);
		        if (index == -1) {
		        	Clients.add(target);
		        	saveClients();
		        }
	        }
	        setMode(view, currentMode, true, false);
        }
    }

    /**
     * Main-app binds are not counted. The monitor is paused only on the first counted bind, and a
     * pending resume is dropped so it cannot undo that pause.
     */
    private void onBindRebind(Intent intent) {
    	String action = intent.getAction();

    	if (!Customize.getMainappstartaction().equals(action)) {
	    	bindCount++;
	    	if (bindCount > 0) {
	    		delayedHandler.removeMessages(DELAYED_RESUME_NOTIFY);
	    	}
	    	if (bindCount == 1 && wifiControl != null) {
	    		wifiControl.pauseMonitor();
	    	}
    	}
    }

	@Override
	public IBinder onBind(Intent intent) {
    	onBindRebind(intent);
    	// One binder object is reused across binds until onUnbind drops it at a zero count.
    	if (mBinder == null) {
    		mBinder = new MyBinder();
    	}
		return mBinder;
	}

    @Override
    public void onRebind(Intent intent) {
    	super.onRebind(intent);
    	onBindRebind(intent);
    }
    
    /**
     * Calls Customize.delete_last_ssid once for each registered widget id.
     */
    private void delete_last_ssids() {
        for (int id : Clients) {
        	Customize.delete_last_ssid(id);
        }
    }

	@Override
	public boolean onUnbind(Intent intent) {
		super.onUnbind(intent);

    	String action = intent.getAction();
    	if (!Customize.getMainappstartaction().equals(action)) {
	    	bindCount--;
	        if (bindCount == 0) {
	        	if (delete_ssid) {
	        		delete_last_ssids();
	        	}

	        	delayedHandler.removeMessages(DELAYED_RESUME_NOTIFY);
	        	delayedHandler.sendEmptyMessageDelayed(DELAYED_RESUME_NOTIFY, 1000);

	    		mBinder = null;
	        }
    	}
    	return false;
	}

    /**
     * Adds the provider's Wi-Fi configurations for one login type. It runs only when that type's
     * setssid flag is false (its default is true) and Wi-Fi is on; onCreate clears the flag for UQ
     * after a version change, so the next network callback installs UQ's entries once.
     */
    private void setupSSID(LoginType type) {
    	boolean setssid = prefMgr.getBoolean(Customize.setssid_key(type), true);
    	if (setssid || !wifiControl.isWifiEnabled()) return;

    	String ssid = wifiControl.connectedSSID();
    	// An empty string stands in for no SSID, so equals below works and every marked entry is
    	// added.
    	if (ssid == null) ssid = "";

    	for (SSID_SET elm : Customize.ssid_set(type)) {
    		// Entries not marked set_ssid are skipped, and so is the SSID currently connected, so
    		// its configuration is not added again.
    		if (elm.set_ssid && !(elm.ssid.equals(ssid))) {
    			// Only WPA_EAP entries get the stored user id and decrypted password. All
    			// others get empty credentials.
    			if (elm.keymgmt == WifiConfiguration.KeyMgmt.WPA_EAP) {
	        		String userid_text = prefMgr.getString(Customize.userid_key(type), "");
	        		String password_text = prefMgr.getString(Customize.password_key(type), "");
	        		if (password_text.length() > 0) {
	            		password_text = CryptUtil.decrypt(password_text);
	        		}

	    			wifiControl.addConfig(elm.ssid, elm.key, elm.keymgmt,
	    					elm.algorithm, userid_text, password_text, elm.stealth);
    			} else {
	    			wifiControl.addConfig(elm.ssid, elm.key, elm.keymgmt,
	    					elm.algorithm, "", "", elm.stealth);
    			}
    		}
    	}
		// The flag is set to true afterwards, so later callbacks skip this type until it is
		// cleared again.
		prefMgr.edit().putBoolean(Customize.setssid_key(type), true).commit();
    }

    /**
     * Gathers every SSID entry whose type still has setssid false and, with config_disable fixed
     * to false here, enables them in one call; only a successful call marks those types done.
     */
    private void setupSSIDs() {
    	if (!wifiControl.isWifiEnabled()) return;

		boolean config_disable = false;

		ArrayList<SSID_SET> provs = Customize.get_all_ssid_set();
		ArrayList<SSID_SET> ssid_set = new ArrayList<SSID_SET>();
		ArrayList<LoginType> set_types = new ArrayList<LoginType>();
		for (SSID_SET elm : provs) {
			if (elm != null) {
				final LoginType type = elm.type;
				boolean setssid = prefMgr.getBoolean(Customize.setssid_key(type), true);
				if (!setssid) {
					ssid_set.add(elm);
					if (!set_types.contains(elm.type)) set_types.add(elm.type);
				}
			}
		}

		if ((set_types.size() > 0) && (ssid_set.size() > 0)) {
			if (config_disable) {
	    		if (wifiControl.disableORdeleteConfigs(ssid_set, true)) {
	    			for (LoginType type : set_types) {
	    				prefMgr.edit().putBoolean(Customize.setssid_key(type), false).commit();
	    			}
	    		}
			} else {
	    		if (wifiControl.enableConfigs(ssid_set)) {
	    			for (LoginType type : set_types) {
	    				prefMgr.edit().putBoolean(Customize.setssid_key(type), true).commit();
	    			}
	    		}
			}
		}
    }

    private void checkSecurityNotify() {
    	DebugLog.err(this, "Can't use checkSecurityNotify()");
    }

    private IntentFilter reset_SSID_Filter = null;

	@Override
	public void onCreate() {
		super.onCreate();

		prefMgr = PreferenceManager.getDefaultSharedPreferences(this);
		first_start_service = true;

		Customize.init(this);

		last_find_wifi_ssid = false;
		last_find_ssid = false;
		last_auto_connect = false;
		last_login_ssid = null;
		last_associate_ssid = null;

		// Screen-on, unlock and close-system-dialogs broadcasts all refresh the widgets through
		// reset_SSID_Receiver; onDestroy unregisters it.
		reset_SSID_Filter = new IntentFilter(Intent.ACTION_USER_PRESENT);
		reset_SSID_Filter.addAction(Intent.ACTION_SCREEN_ON);
		reset_SSID_Filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		registerReceiver(reset_SSID_Receiver, reset_SSID_Filter);

        wlanControl = new WLANControl(getApplicationContext());
        // networkChange is handed to WifiControl here; it is the only path by which network
        // changes reach this service.
        wifiControl = new WifiControl(getApplicationContext(), networkChange);
        notifySub = new WifiConnectNotify(getApplicationContext(), wifiControl);
        notifySub.setErrorVIBE(VIBE_ERROR);
        String newVersionName = null;
        try {
			final PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
			newVersionName = pi.versionName; // パッケージバージョンを得る
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
        // Defaults to the current version name, so a first run without a stored value compares
        // equal and flags nothing. The comparison is by string order, so for example "1.2" stored
        // against "1.3" counts as an upgrade.
        String conf_version = prefMgr.getString("config_version", newVersionName);
        if (conf_version != null && conf_version.compareTo(newVersionName) < 0) {
        	// バージョンアップ検出
        	SharedPreferences.Editor editor = prefMgr.edit();
			editor.putString("config_version", newVersionName);
			editor.putBoolean("config_version_update", true);
			// Clearing the UQ flag makes setupSSID install UQ's configurations again after the
			// upgrade.
			editor.putBoolean(Customize.setssid_key(LoginType.UQ), false);
			editor.commit();
        }

        delayedHandler = new DelayedHandler();

        // Id 0 takes recoverIds' reload path, restoring the saved mode and widget ids before their
        // last SSIDs are cleared on the next line.
        recoverIds(0);
        delete_last_ssids();

		notifySub.showNotify(null, disconnectNotifyString(), true);
	}

	/**
	 * Writes the mode ordinal, the id count and each id under "current_client_" plus its index.
	 * With no widgets the count is 0 and the mode is stored as UNKNOWN, so a later restart starts
	 * idle.
	 */
	private void saveClients() {
		if (prefMgr != null) {
			final SharedPreferences.Editor ed = prefMgr.edit();

			// currentMode
			{
				final int mode = currentMode.ordinal();
				ed.putInt("new_current_mode", mode);
			}

			if (!Clients.isEmpty()) {
				ed.putInt("current_client_count", Clients.size());

				int n = 0;
				for (Integer integer : Clients) {
					final int id = integer.intValue();
					ed.putInt("current_client_"+n, id);
					n++;
				}
				if (n == 0) {
					ed.putInt("new_current_mode", CurrentMode.UNKNOWN.ordinal());
				}
			} else {
				ed.putInt("current_client_count", 0);
				ed.putInt("new_current_mode", CurrentMode.UNKNOWN.ordinal());
			}

			ed.commit();
		}
	}

	/**
	 * Maps the stored ordinal back to a mode, using UNKNOWN for any value it does not recognise,
	 * then appends the stored ids to Clients without clearing it first.
	 */
	private void loadClients() {
		if (prefMgr != null) {
			// currentMode
			final int n = prefMgr.getInt("new_current_mode", CurrentMode.UNKNOWN.ordinal());
			if (n == CurrentMode.CONNECT.ordinal()) {
				currentMode = CurrentMode.CONNECT;
			} else if (n == CurrentMode.CONNECTING.ordinal()) {
				currentMode = CurrentMode.CONNECTING;
			} else if (n == CurrentMode.DISCONNECT.ordinal()) {
				currentMode = CurrentMode.DISCONNECT;
			} else if (n == CurrentMode.DISCONNECTING.ordinal()) {
				currentMode = CurrentMode.DISCONNECTING;
			} else {
				currentMode = CurrentMode.UNKNOWN;
			}

			// clients
	        final int c = prefMgr.getInt("current_client_count", 0);
	        if (c > 0) {
	        	 for (int i = 0; i < c; i++) {
	        		 final int id = prefMgr.getInt("current_client_"+i, 0);
	        		 Clients.add(Integer.valueOf(id));
	        	 }
	        }
		}
	}

    @Override
	public void onDestroy() {
		super.onDestroy();

		wlanControl.finish();
		wifiControl.finish();

		if (delayedHandler != null) {
			delayedHandler.removeMessages(DELAYED_RESUME_NOTIFY);
			delayedHandler.removeMessages(DELAYED_BUTTON_CLICK);
			delayedHandler.removeMessages(DELAYED_NETWORK_STATUS_CHANGE);
		}
		delayedHandler = null;
		unregisterReceiver(reset_SSID_Receiver);

		notifySub.cancelErrorNotify();
        notifySub.onDestroy();

        wlanControl = null;
        wifiControl = null;

        Clients.clear();
        prefMgr = null;
        vl_checker = null;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

    	WifiConnectWidgetView view = new WifiConnectWidgetView(this);
		delete_last_ssids();

		updateUIs(view);
		setMode(view, currentMode, false, false);
	}

    /**
     * Clearing these makes the next Wi-Fi callback treat the SSID as newly found, which can
     * schedule auto-login again.
     */
    public void setSSIDCheck() {
        last_find_wifi_ssid = false;
        last_find_ssid = false;
        last_auto_connect = false;
    }

    public CurrentMode getCurrentMode() {
    	return currentMode;
    }

    /**
     * Each registered widget is redrawn with the connected SSID, or an empty string when none is
     * connected or wifiControl is gone.
     */
    private void updateUIs(WifiConnectWidgetView view) {
        if (!Clients.isEmpty()) {
        	for (int id_num: Clients) {
        		String ssid = "";
        		if (wifiControl != null) {
        			String cssid = wifiControl.connectedSSID();
        			if (cssid != null) ssid = cssid;
	        	}
            	view.updateUI(this, id_num, ssid);
        	}
        }
    }

    /**
     * Returns the first registered id other than -1, or -1 when none exists.
     */
    private int getWidgetID() {
    	if (!Clients.isEmpty()) {
    		for (int id_num: Clients) {
    			if (id_num != -1) return id_num;
    		}
	   	}
    	return -1;
    }

	/**
	 * true re-shows the status text for the current mode without vibration, and UNKNOWN shows
	 * nothing; false removes the notification.
	 */
	protected void updateNotify(boolean only_widget) {
		if (only_widget) {
	    	if (currentMode == CurrentMode.CONNECTING) {
				notifySub.showNotify(null, connectingNotifyString(), false);
			} else if (currentMode == CurrentMode.DISCONNECTING) {
				notifySub.showNotify(null, disconnectingNotifyString(), false);
			} else if (currentMode == CurrentMode.DISCONNECT) {
				notifySub.showNotify(null, disconnectNotifyString(), false);
			} else if (currentMode == CurrentMode.CONNECT) {
				notifySub.showNotify(null, connectNotifyString(), false);
			}
		} else {
			notifySub.deleteNotify();
		}
	}

    /**
     * Network callback from WifiControl. It does nothing but reset tracking while neither the main
     * app nor a widget uses the service. When not on Wi-Fi it moves to DISCONNECT; on Wi-Fi it
     * judges found and changed SSIDs against the previous callback, schedules auto-login while
     * DISCONNECT, and detects a drop or an SSID change while CONNECT.
     */
    private final WifiControl.NetworkStatusChangeHandler networkChange = new WifiControl.NetworkStatusChangeHandler() {

		@Override
		public void callbackHandler(String action, SupplicantState state) {
	        if (mainStart || !Clients.isEmpty()) {
	        	final WifiConnectWidgetView view = new WifiConnectWidgetView(WifiConnectService.this);

	        	// TYPE_WIFI: connected, -2: associating
	        	final int connectStatus = WifiConnectService.this.wifiControl.isConnected();
	        	if (connectStatus != ConnectivityManager.TYPE_WIFI) {
	        		// With a known SSID: an associating status from a real broadcast is re-checked
	        		// in 3000 ms instead; otherwise the status is read again, and if Wi-Fi is now
	        		// connected to the same SSID the call ends, while a new SSID is recorded.
	        		if (last_ssid != null) {
	            		if (action != null && connectStatus == -2) {
	            			if (delete_ssid) {
	            				// 接続中に消さない
		                        delayedHandler.removeMessages(DELAYED_NETWORK_STATUS_CHANGE);
		                        delayedHandler.sendEmptyMessageDelayed(DELAYED_NETWORK_STATUS_CHANGE, 3000);
		                    	return;
	            			}
	            		} else if (wifiControl.isConnected() == ConnectivityManager.TYPE_WIFI) {
	        				String cssid = wifiControl.connectedSSID();
	        				if (cssid == null) {
	        					last_ssid = null;
	        				} else {
				            	if (last_ssid.equals(cssid)) {
				            		// 再接続の誤判定の除外
		        					return;
				            	}
				            	last_ssid = cssid;
		        			}
		        		} else {
            				last_ssid = null;
	        			}
	        		}

	        		// A pending auto-login is dropped and all tracking is reset; the disconnect
	        		// vibration plays only if the session was CONNECT.
	        		delayedHandler.removeMessages(DELAYED_BUTTON_CLICK);

		            last_find_wifi_ssid = false;
		            last_find_ssid = false;
		            last_auto_connect = false;
		            last_login_ssid = null;
			        if (currentMode == CurrentMode.CONNECT) {
						notifySub.showNotify(getString(R.string.msg_disconnect_wifi), disconnectNotifyString(), true, VIBE_DISCONNECT);
			        } else {
						notifySub.showNotify(null, disconnectNotifyString(), true);
			        }
		        	setMode(view, CurrentMode.DISCONNECT, false, false);

		        	for (LoginType type : Customize.login_types()) {
		        		if (Customize.is_set_ssid(type)) {
		        			setupSSID(type);
		        		}
		        	}

		            if (last_ssid != null) {
		            	last_associate_ssid = last_ssid;
		            }
	        	} else {
					// Both values are read only when wlanControl exists, so rssi_val stays -1
					// otherwise. A reading of 0 or more sets find_ssid; -100 or less sets
					// find_wifi_ssid.
					int rssi_val = -1;
		            if (wlanControl != null) {
		                rssi_val = wifiControl.connectedRSSI();
		            	last_ssid = wifiControl.connectedSSID();
		            }

					boolean find_ssid = false;
					if (rssi_val >= 0) {
						find_ssid = true;
					}

					boolean find_wifi_ssid = false;
					if (rssi_val <= -100) {
						find_wifi_ssid = true;
					}

		        	// changed_ssid is true when the SSID differs from the previous callback's, or
		        	// appears with no previous one. Example: previous SSID X and current SSID Y is
		        	// a change; X then X, or any case with no current SSID, is not.
		        	if (currentMode == CurrentMode.DISCONNECT) {
						boolean changed_ssid = true;
						if (last_associate_ssid != null) {
							if ((last_ssid == null) || (last_ssid.equals(last_associate_ssid))) {
								changed_ssid = false;
							}
						} else {
							if (last_ssid == null) {
								changed_ssid = false;
							}
						}

			            // A newly found or changed SSID resets auto-login and signals with
			            // VIBE_CONNECT_SSID. Auto-login is scheduled only if the SSID maps to a
			            // type, rssi_val is at least 1 and that type's auto option is on;
			            // DelayedHandler then re-checks and sends the click.
			            if ((!last_find_ssid && find_ssid) || changed_ssid) {
							last_auto_connect = false;

							notifySub.showNotify(null, disconnectNotifyString(), true, VIBE_CONNECT_SSID);

							LoginType type = getLoginType();
				            if (type != LoginType.INVALID && rssi_val >= 1) {
								last_auto_connect = true;

								if (prefMgr.getBoolean(Customize.auto_key(type), false)) {
								    delayedHandler.removeMessages(DELAYED_BUTTON_CLICK);
								    delayedHandler.sendEmptyMessageDelayed(DELAYED_BUTTON_CLICK, Customize.DELAY_AUTO_LOGIN);

				                }
			            	}
			            } else if (!last_auto_connect && find_ssid) {
							LoginType type = getLoginType();
				            if (type != LoginType.INVALID && rssi_val >= 1) {
								last_auto_connect = true;

								if (prefMgr.getBoolean(Customize.auto_key(type), false)) {
								    delayedHandler.removeMessages(DELAYED_BUTTON_CLICK);
								    delayedHandler.sendEmptyMessageDelayed(DELAYED_BUTTON_CLICK, Customize.DELAY_AUTO_LOGIN);

				                }
				            } else {
							    delayedHandler.removeMessages(DELAYED_BUTTON_CLICK);
			            	}
			            } else if (!last_find_wifi_ssid && find_wifi_ssid) {
							notifySub.showNotify(null, disconnectNotifyString(), true);
			            } else {
							notifySub.showNotify(null, disconnectNotifyString(), true);
			            }
			        } else if (currentMode == CurrentMode.CONNECT) {
						// While CONNECT, losing the SSID or seeing a different SSID from the one
						// recorded at login drops to DISCONNECT with the disconnect vibration. The
						// first callback after login, with no recorded SSID, records it.
						if (!find_ssid) {
							// Disconnected
							last_find_ssid = false;
							last_auto_connect = false;
							last_login_ssid = null;

							setMode(view, CurrentMode.DISCONNECT, false, false);

						    notifySub.showNotify(getString(R.string.msg_disconnect_wifi), disconnectNotifyString(), true, VIBE_DISCONNECT);
						} else if (last_login_ssid != null && last_ssid != null) {
							if (!last_login_ssid.equals(last_ssid)) {
								// SSIDが変わっている
								last_find_ssid = false;
								last_auto_connect = false;
								last_login_ssid = null;

								setMode(view, CurrentMode.DISCONNECT, false, false);

								notifySub.showNotify(getString(R.string.msg_disconnect_wifi), disconnectNotifyString(), true, VIBE_DISCONNECT);
							}
						} else {
							last_login_ssid = last_ssid;
						}
						// Still logged in: refresh the status; a drop above already showed its notice.
						if (currentMode == CurrentMode.CONNECT)
							notifySub.showNotify(null, connectNotifyString(), false);
				    }

		            // Saved so the next callback can detect transitions.
		            last_find_ssid = find_ssid;
		            last_find_wifi_ssid = find_wifi_ssid;

		            // With no SSID found every enabled type is set up; otherwise the type of the
		            // connected SSID is skipped.
		            if (!find_ssid) {
		            	for (LoginType type : Customize.login_types()) {
		            		if (Customize.is_set_ssid(type)) {
		            			setupSSID(type);
		            		}
		            	}
		            } else {
		            	final LoginType ctype = getLoginType();

		            	for (LoginType type : Customize.login_types()) {
		            		if (Customize.is_set_ssid(type) && type != ctype) {
		            			setupSSID(type);
		            		}
		            	}
		            }
		            if (delete_ssid) {
		            	if (action != null && action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
		            		delete_last_ssids();
		            	}
		            }

					// Shows the rssi_val just read on the widget, then refreshes every widget's
					// SSID text.
					view.updateRSSI(WifiConnectService.this, rssi_val, currentMode);

			        updateUIs(view);

		            if (last_ssid != null) {
		            	last_associate_ssid = last_ssid;
		            }
		        }
	        } else {
				last_find_wifi_ssid = false;
	            last_find_ssid = false;
				last_auto_connect = false;
				last_login_ssid = null;
				last_associate_ssid = null;
	        }
		}
    };

	// 画面オン・画面アンロック処理
    private BroadcastReceiver reset_SSID_Receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			WifiConnectWidgetView view = new WifiConnectWidgetView(WifiConnectService.this);

			// userpresent
			delete_last_ssids();

			updateUIs(view);
			setMode(view, currentMode, false, false);
		}
	};
}
