/*
 * Wraps the platform Wi-Fi and connectivity services to watch connection changes, report the
 * current Wi-Fi SSID, BSSID and signal level, and write saved network configurations. When a
 * handler is given, the constructor registers a broadcast receiver that drops events during
 * transient supplicant states and passes the rest to the handler as an action and a state.
 * pauseMonitor, resumeMonitor and finish switch that registration on and off through the shared
 * handled flag. The configuration methods fill entries through setConfig and then add or update
 * them through WifiManager. enableConfigs first deletes the listed SSIDs through
 * disableORdeleteConfigs and then re-adds them with fresh priorities.
 */
package jp.co.galsalia.WifiConnect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.preference.PreferenceManager;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class WifiControl {

    /**
     * When null, no receiver is registered and pauseMonitor and resumeMonitor do nothing.
     */
    private NetworkStatusChangeHandler networkStatusChangeHandler = null;
    /**
     * Kept so that resumeMonitor can register again with the same actions. It exists only when a
     * handler was given, and finish clears it.
     */
    private IntentFilter filter = null;

    private Context main_context = null;
    private WifiManager wifiManager = null;

    /**
     * True while broadcastReceiver is registered with main_context. Unregistering a receiver that
     * is not registered throws IllegalArgumentException, so every unregister call is guarded by
     * this flag and clears it.
     */
    private boolean handled = false;

    /**
     * A receiver registered without a Handler runs on the main thread, so the wait loop below can
     * block that thread for up to 10 × 100 ms = 1 s.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            WifiInfo cinfo;
            SupplicantState state;
            // After finish, wifiManager is null, and any event that still arrives is dropped here.
            if (wifiManager == null) {
                DebugLog.err(this, "broadcastReceiver,wifiManager==null");
                return;
            }

            try {
                cinfo = wifiManager.getConnectionInfo();
            } catch (Exception e) {
                DebugLog.err(this, "broadcastReceiver,getConnectionInfo error");
                cinfo = null;
            }
            if (cinfo == null) {
                DebugLog.err(this, "broadcastReceiver,getConnectionInfo==null,return");
                return;
            }
            // The state is read once from the live connection info, not from the intent, and every
            // branch below uses it.
            state = cinfo.getSupplicantState();

            // A null action becomes "", so the equals calls below cannot throw. Such an event
            // falls through to the last branch.
            if (action == null)
                action = "";

            // Connectivity events for any network type other than Wi-Fi stop here. Wi-Fi events,
            // and events without network info, reach the handler whether or not the network is
            // connected.
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                NetworkInfo nw;
                nw = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

                if (nw != null) {
                    if (nw.getType() != ConnectivityManager.TYPE_WIFI)
                        return;

                    if (nw.isConnected()) {
                        // wait briefly until the active network reports Wi-Fi
                        for (int ctry = 0; ctry < 10; ctry++) {
                            // The loop ends early once isConnected reports TYPE_WIFI. After 10
                            // tries the event is forwarded anyway.
                            int isconnect = isConnected();
                            if (isconnect == ConnectivityManager.TYPE_WIFI) {
                                break;
                            }
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            } else if (action.equals(WifiManager.RSSI_CHANGED_ACTION)) {
                // Signal-strength changes are ignored while the supplicant is associating or
                // scanning.
                if (state == SupplicantState.ASSOCIATING || state == SupplicantState.SCANNING)
                    return;
            } else if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                // Scan results are ignored in the middle of association or during either key
                // handshake.
                if (state == SupplicantState.ASSOCIATING ||
                        state == SupplicantState.FOUR_WAY_HANDSHAKE ||
                        state == SupplicantState.GROUP_HANDSHAKE)
                    return;
            } else {
                // Any other action, such as NETWORK_STATE_CHANGED_ACTION from the filter, is
                // dropped during the same transient states. WIFI_STATE_CHANGED_ACTION is dropped
                // in every state.
                if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION) ||
                        state == SupplicantState.ASSOCIATING ||
                        state == SupplicantState.SCANNING ||
                        state == SupplicantState.FOUR_WAY_HANDSHAKE ||
                        state == SupplicantState.GROUP_HANDSHAKE) {
                    return;
                }
            }

            // The handler gets the action string, which may be "", and the state read at the top
            // of onReceive.
            if (networkStatusChangeHandler != null)
                networkStatusChangeHandler.callbackHandler(action, state);
        }
    };

    private final boolean NEW_VERSION = true;

    /**
     * Implemented by the owner to react to Wi-Fi state events that pass the filtering in
     * onReceive.
     */
    public interface NetworkStatusChangeHandler {
        public void callbackHandler(String action, SupplicantState state);
    }

    /**
     * The context is kept until finish. When a handler is given, the caller must call finish or
     * pauseMonitor to unregister the receiver.
     */
    public WifiControl(Context context, NetworkStatusChangeHandler handler) {
        main_context = context;
        networkStatusChangeHandler = handler;
        if (networkStatusChangeHandler != null) {
            filter = new IntentFilter();
            filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
            filter.addAction(WifiManager.ACTION_PICK_WIFI_NETWORK);
            filter.addAction(WifiManager.RSSI_CHANGED_ACTION);
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

            context.registerReceiver(broadcastReceiver, filter);
            handled = true;
        }
        wifiManager = (WifiManager) main_context.getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Unregisters only while the receiver is registered. Clearing the fields afterwards turns
     * pauseMonitor and resumeMonitor into no-ops and makes isConnected return -1.
     */
    public void finish() {
        if (networkStatusChangeHandler != null && handled) {
            handled = false;
            main_context.unregisterReceiver(broadcastReceiver);
        }
        networkStatusChangeHandler = null;
        filter = null;
        wifiManager = null;
        main_context = null;
    }

    /**
     * Leaves the filter in place, so resumeMonitor can register again.
     */
    public void pauseMonitor() {
        if (main_context != null && networkStatusChangeHandler != null && handled) {
            main_context.unregisterReceiver(broadcastReceiver);
            handled = false;
        }
    }

    public void resumeMonitor() {
        // The filter check matters because the filter exists only when a handler was given, and
        // finish clears it.
        if (main_context != null && networkStatusChangeHandler != null && filter != null && !handled) {
            handled = true;
            main_context.registerReceiver(broadcastReceiver, filter);
        }
    }

    /**
     * Returns the ConnectivityManager type of the active network (for example TYPE_WIFI = 1). It
     * returns -1 when the context or the service is missing, and -2 when there is no active
     * network or it is not connected. The negative codes never clash with network types.
     */
    public int isConnected() {
        if (main_context == null)
            return -1;

        ConnectivityManager cm = (ConnectivityManager) main_context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null)
            return -1;

        NetworkInfo nw = cm.getActiveNetworkInfo();
        if (nw == null || nw.isConnected() == false)
            return -2;
        return nw.getType();
    }

    public String connectedSSID() {
        // Returns null when the active network is not Wi-Fi, for example when mobile data is
        // active.
        if (isConnected() != ConnectivityManager.TYPE_WIFI)
            return null;

        WifiInfo info = wifiManager.getConnectionInfo();
        if (info == null)
            return null;

        // A non-null Customize.DEBUG_CONNECT_SSID replaces the reported name. For example,
        // "\"AB\"" has length 4 and becomes substring(1, 3) = AB. The length > 1 check stops a
        // single quote character from counting as both ends.
        String ret = (Customize.DEBUG_CONNECT_SSID == null) ? info.getSSID() : Customize.DEBUG_CONNECT_SSID;
        // Android 4.2 and later quote the SSID; callers compare the bare name.
        if (ret != null && ret.length() > 1 && ret.startsWith("\"") && ret.endsWith("\""))
            ret = ret.substring(1, ret.length() - 1);

        return ret;
    }

    /**
     * Encodes two facts in one int. It returns -1 when the network is not Wi-Fi or the RSSI is 0.
     * For SSIDs that Customize maps to a login type, it returns the level 0 to 5. For other SSIDs
     * it returns -100 minus the level, so level 3 gives -103.
     */
    public int connectedRSSI() {

        boolean is_secure;
        int level;

        if (isConnected() != ConnectivityManager.TYPE_WIFI)
            return -1;

        String ssid = connectedSSID();
        // The SSID counts as secure when Customize maps it to any login type other than INVALID.
        if (Customize.getTypeFromSSID(ssid) != WLANControl.LoginType.INVALID)
            is_secure = true;
        else
            is_secure = false;

        WifiInfo info = wifiManager.getConnectionInfo();
        int rssi = info.getRssi();

        // An RSSI of 0 is treated as no reading.
        if (rssi == 0)
            level = -1;
        else if (!is_secure) {
            level = (-100) - WifiManager.calculateSignalLevel(rssi, 6);
        } else
            level = WifiManager.calculateSignalLevel(rssi, 6);
        return level;
    }

    public boolean isWifiEnabled() {
        return wifiManager.isWifiEnabled();
    }

    /**
     * With a null list, this disconnects from whatever network is current. With a list, it
     * disconnects only when the current SSID matches an entry. It returns silently when Wi-Fi is
     * off or there is no connection.
     */
    public void disconnect(ArrayList<CustomizeBase.SSID_SET> ssid_list) {
        if (wifiManager == null)
            return;
        if (!wifiManager.isWifiEnabled())
            return;

        WifiInfo winfo = wifiManager.getConnectionInfo();
        // A null BSSID means the device is not associated with any access point.
        if (winfo == null || winfo.getBSSID() == null)
            return;

        if (ssid_list != null) {
            boolean is_disconnect = false;
            String cssid = winfo.getSSID();
            if (cssid != null) {
                // 今接続しているSSIDを取得
                // 今接続しているSSIDが、削除予定到記載があれば切断に進む
                for (CustomizeBase.SSID_SET ssids : ssid_list) {
                    // Android 4.2 and later report the SSID in double quotes.
                    if (cssid.equals(ssids.ssid) || cssid.equals("\"" + ssids.ssid + "\"")) {
                        is_disconnect = true;
                        break;
                    }
                }
            }
            // An empty list, or a null current SSID, matches nothing, so the method returns
            // without disconnecting.
            if (!is_disconnect) {
                return;
            }
        }

        wifiManager.disconnect();
    }

    /**
     * Disconnects without checking the current SSID.
     */
    public void disconnect() {
        disconnect(null);
    }

    /**
     * For AUTO, the ssid argument is ignored, and the result tells whether the connected Wi-Fi
     * SSID maps to any valid login type. For other types, the result tells whether Customize maps
     * the given ssid to exactly that type.
     */
    public boolean checkSSID(String ssid, WLANControl.LoginType type) {
        boolean result = false;

        if (type == WLANControl.LoginType.AUTO) {
            String pssid = connectedSSID();
            if (pssid != null) {
                result = Customize.getTypeFromSSID(pssid) != WLANControl.LoginType.INVALID;
            } else
                result = false;

        } else {
            WLANControl.LoginType ctype;

            ctype = Customize.getTypeFromSSID(ssid);
            result = type == ctype;
        }
        return result;
    }

    /**
     * Compares Customize's level for the SSID with the "security" preference, which defaults to 2
     * when unset. For example, level 1 with no stored preference gives 1 >= 2, which is false.
     */
    public boolean checkSecurity(String ssid) {
        int level = Customize.getSecurityLevelFromSSID(ssid);

        SharedPreferences cpref = PreferenceManager.getDefaultSharedPreferences(main_context);
        int security = cpref.getInt("security", 2);

        if (level >= security)
            return true;

        return false;
    }

    public boolean checkSecurityError() {
        DebugLog.err(this, "can't use checkSecurityError()");

        return false;
    }

    /**
     * Fills cconfig in place and returns true. It returns false only for WPA_EAP on API level 4 or
     * lower, or when the reflective EAP setup throws. In both cases the SSID has already been
     * written.
     */
    private boolean setConfig(WifiConfiguration cconfig, String ssid, String key, int keymgmt, int alg, String userid, String password, boolean stealth) {
        // The framework expects an ASCII SSID in double quotes. addConfig, enableConfigs and
        // disableORdeleteConfigs all match entries on this same quoted form.
        String tssid = "\"" + ssid + "\"";
        cconfig.SSID = tssid;
        // WPA_PSK is WPA/WPA2 PSK, WPA_EAP is WPA-EAP with PEAP, and any other value is open or WEP.
        if (keymgmt == WifiConfiguration.KeyMgmt.WPA_PSK) {
            // The key is stored as given, so the caller must supply any quoting the framework
            // expects for an ASCII passphrase.
            cconfig.preSharedKey = key;
            cconfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            cconfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
            cconfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            cconfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            cconfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            cconfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            cconfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
        } else if (keymgmt == WifiConfiguration.KeyMgmt.WPA_EAP) {
            // DONUT is API level 4.
            if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.DONUT)
                return false;
            cconfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
            cconfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X);
            cconfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
            cconfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);

            // enterprise settings are only reachable through reflection on these platform versions
            try {
                // Walks the enterpriseFields array. Each element has a varName and a
                // setValue(String) method. identity gets userid, password gets password and eap
                // gets "PEAP", while other fields are left unchanged. A missing field or method
                // throws, and the method returns false after logging.
                Field eapField = cconfig.getClass().getDeclaredField("enterpriseFields");
                Object eap = eapField.get(cconfig);
                if (eap != null) {
                    for (int i = 0; i < Array.getLength(eap); i++) {
                        Object efields = Array.get(eap, i);
                        Field varname = efields.getClass().getDeclaredField("varName");
                        varname.setAccessible(true);
                        String vname = (String) varname.get(efields);
                        Method m = efields.getClass().getDeclaredMethod("setValue", String.class);
                        if (vname.equals("identity")) {
                            m.invoke(efields, userid);
                        } else if (vname.equals("password")) {
                            m.invoke(efields, password);
                        } else if (vname.equals("eap")) {
                            m.invoke(efields, "PEAP");
                        }
                    }
                }
            } catch (Exception e) {
                DebugLog.err(this, "addConfig,exception=" + e);
                return false;
            }
        } else {
            // A null key and an empty key both produce an open network: key management NONE and
            // four empty quoted WEP keys.
            if (key == null) {
                cconfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                cconfig.wepKeys[0] = "\"\"";
                cconfig.wepKeys[1] = "\"\"";
                cconfig.wepKeys[2] = "\"\"";
                cconfig.wepKeys[3] = "\"\"";
                cconfig.wepTxKeyIndex = 0;
            } else if (key.length() == 0) {
                cconfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                cconfig.wepKeys[0] = "\"\"";
                cconfig.wepKeys[1] = "\"\"";
                cconfig.wepKeys[2] = "\"\"";
                cconfig.wepKeys[3] = "\"\"";
                cconfig.wepTxKeyIndex = 0;
            } else {
                // A non-empty key is used as the WEP key in slot 0, as given. Both WEP40 and
                // WEP104 group ciphers are allowed, so either key length is accepted.
                cconfig.wepKeys[0] = key;
                cconfig.wepKeys[1] = "\"\"";
                cconfig.wepKeys[2] = "\"\"";
                cconfig.wepKeys[3] = "\"\"";
                cconfig.wepTxKeyIndex = 0;

                cconfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                cconfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                cconfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                cconfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                cconfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
                cconfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.NONE);
                cconfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                cconfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
            }
        }

        // A false stealth flag leaves hiddenSSID unchanged, so an updated entry that was hidden
        // stays hidden.
        if (stealth)
            cconfig.hiddenSSID = true;
        // enableConfigs overrides this status with DISABLED after the call.
        cconfig.status = WifiConfiguration.Status.ENABLED;
        return true;
    }

    /**
     * Returns the network id from updateNetwork or addNetwork, or -1. An existing entry is found
     * by its quoted SSID. A new entry gets a priority one above the highest saved one: with
     * priorities 3, 7 and 5 it gets 8.
     */
    public int addConfig(String ssid, String tkey, int keymgmt, int alg, String userid, String password, boolean stealth) {
        List<WifiConfiguration> wifiConfigurations = wifiManager.getConfiguredNetworks();
        if (wifiConfigurations == null || ssid == null) {
            DebugLog.err(this, "addConfig,getConfiguredNetworks=null");
            return -1;
        }

        int max_priolity = 0;
        WifiConfiguration cconfig = null;

        boolean update = false;

        String tssid = "\"" + ssid + "\"";


        for (WifiConfiguration config : wifiConfigurations) {
            String pssid = config.SSID;
            // If several saved entries share the SSID, the last one in the list is updated.
            if (pssid != null && pssid.equals(tssid)) {
                cconfig = config;
            }
            if (max_priolity < config.priority)
                max_priolity = config.priority;
        }
        if (cconfig == null) {
            cconfig = new WifiConfiguration();
            cconfig.priority = max_priolity + 1;
            // A networkId of -1 marks an entry the manager has not stored yet.
            cconfig.networkId = -1;
        } else
            update = true;

        // An incomplete configuration (e.g. EAP without its credentials) is not added.
        if (!setConfig(cconfig, ssid, tkey, keymgmt, alg, userid, password, stealth))
            return -1;

        int n;
        if (update)
            n = wifiManager.updateNetwork(cconfig);
        else
            n = wifiManager.addNetwork(cconfig);

        // On success the entry is saved and enabled with disableOthers false, so other networks
        // stay enabled.
        if (n >= 0) {
            wifiManager.saveConfiguration();
            wifiManager.enableNetwork(n, false);
        }

        return n;
    }

    /**
     * Sorts highest priority first. compare(9, 4) returns 4 - 9 = -5, which places 9 before 4.
     */
    private static void sortByPriority(List<WifiConfiguration> configurations) {
        Collections.sort(configurations, new Comparator<WifiConfiguration>() {
            @Override
            public int compare(WifiConfiguration object1, WifiConfiguration object2) {
                return object2.priority - object1.priority;
            }
        });
    }

    /**
     * Sorts highest priolity first. Collections.sort is stable, so entries with equal priolity
     * keep their list order.
     */
    private static void sortByPriority(ArrayList<CustomizeBase.SSID_SET> ssid_set) {
        Collections.sort(ssid_set, new Comparator<CustomizeBase.SSID_SET>() {
            @Override
            public int compare(CustomizeBase.SSID_SET ssids1, CustomizeBase.SSID_SET ssids2) {
                return ssids2.priolity - ssids1.priolity;
            }
        });
    }

    /**
     * Deletes every saved entry for the listed SSIDs and re-enables other disabled entries. It
     * then waits for the saved list to settle and re-creates each listed SSID as DISABLED, after
     * the remaining saved entries. It returns false at the first failure, leaving earlier steps
     * applied. An empty list returns true with no changes.
     */
    public boolean enableConfigs(ArrayList<CustomizeBase.SSID_SET> ssid_list) {
        if (ssid_list == null) {
            DebugLog.err(this, "enableConfigs,ssid_list==null");
            return false;
        }

        if (ssid_list.size() == 0) {
            return true;
        }

        if (!wifiManager.isWifiEnabled()) {
            DebugLog.err(this, "enableConfigs !isWifiEnabled() (1)");
            return false;
        }

        // The return value is not checked. The fresh read below reflects whatever the call
        // changed.
        disableORdeleteConfigs(ssid_list, true);

        List<WifiConfiguration> currentConfigs_save = wifiManager.getConfiguredNetworks();

        if (!wifiManager.isWifiEnabled()) {
            DebugLog.err(this, "enableConfigs !isWifiEnabled() (2)");
            return false;
        }

        // Supplicantが削除から状態が復帰するまで待つ
        boolean loop = true;
        int retry_count = 0;
        // Right after removal, getConfiguredNetworks can return entries that are null or have a
        // null SSID. The check is retried once after 1 s, and then the method gives up. A null
        // list ends the check at once and is refused below.
        do {
            if (currentConfigs_save == null)
                break;
            boolean hasError = false;
            for (WifiConfiguration elm : currentConfigs_save) {
                if (elm == null) {
                    hasError = true;
                    break;
                }
                String tssid = elm.SSID;
                if (tssid == null) {
                    hasError = true;
                    break;
                }
            }

            if (!hasError)
                break;

            if (retry_count >= 1) {
                DebugLog.err(this, "enableConfigs,getConfiguredNetworks check failed");
                return false;
            }

            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            DebugLog.err(this, "enableConfigs,getConfiguredNetworks check retry");

            retry_count++;

            currentConfigs_save = wifiManager.getConfiguredNetworks();
        } while (loop);


        if (currentConfigs_save == null) {
            DebugLog.err(this, "enableConfigs,getConfiguredNetworks=null");
            return false;
        }

        int connected_networkid = -1;
        String cssid = null;

        WifiInfo info = wifiManager.getConnectionInfo();
        if (info != null) {
            connected_networkid = info.getNetworkId();
            cssid = info.getSSID();
        }

        if (!wifiManager.isWifiEnabled()) {
            DebugLog.err(this, "enableConfigs !isWifiEnabled() (3)");
            return false;
        }

        // A copy sorted highest priority first, so the remaining saved entries keep their relative
        // order.
        ArrayList<WifiConfiguration> currentConfigs = new ArrayList<WifiConfiguration>();
        for (WifiConfiguration elm : currentConfigs_save) {
            currentConfigs.add(elm);
        }

        sortByPriority(currentConfigs);

        // Holds the final order: the remaining saved entries first, then the listed SSIDs appended
        // in priolity order.
        ArrayList<WifiConfiguration> update_confs = new ArrayList<WifiConfiguration>();

        for (WifiConfiguration conf : currentConfigs) {
            update_confs.add(conf);
        }

        ArrayList<CustomizeBase.SSID_SET> ssid_set_sort = new ArrayList<CustomizeBase.SSID_SET>(ssid_list);
        sortByPriority(ssid_set_sort);

        for (CustomizeBase.SSID_SET ssids : ssid_set_sort) {
            // Deletion just ran, so a match here is unusual. When one is found, it is rewritten
            // and moved to the end rather than added a second time.
            String check_ssid = "\"" + ssids.ssid + "\"";
            boolean update = false;

            for (WifiConfiguration conf : update_confs) {
                if (conf.SSID != null && conf.SSID.equals(check_ssid)) {

                    // The user id and password are empty, as SSID_SET supplies no credentials.
                    setConfig(conf, ssids.ssid, ssids.key, ssids.keymgmt, ssids.algorithm, "", "", ssids.stealth);
                    conf.status = WifiConfiguration.Status.DISABLED;
                    // Moved to the end, not listed twice.
                    update_confs.remove(conf);
                    update_confs.add(conf);

                    update = true;
                    break;
                }
            }

            if (!update) {
                WifiConfiguration conf = new WifiConfiguration();

                setConfig(conf, ssids.ssid, ssids.key, ssids.keymgmt, ssids.algorithm, "", "", ssids.stealth);
                conf.status = WifiConfiguration.Status.DISABLED;
                conf.networkId = -1;

                update_confs.add(conf);
            }
        }
        ssid_set_sort.clear();

        // Priorities count down from the list size. For example, 3 saved entries and 2 listed
        // SSIDs get 5, 4 and 3, then 2 and 1, so the listed SSIDs rank lowest.
        int pri = update_confs.size();
        for (WifiConfiguration conf : update_confs) {
            conf.priority = pri--;
        }

        if (!wifiManager.isWifiEnabled()) {
            DebugLog.err(this, "enableConfigs !isWifiEnabled() (5)");
            return false;
        }

        // New entries are added and their network ids written back. The others are updated. The
        // first call that returns -1 ends the method before saveConfiguration.
        for (WifiConfiguration conf : update_confs) {
            if (conf.networkId == -1) {
                int n = wifiManager.addNetwork(conf);
                conf.networkId = n;
                if (n == -1) {
                    DebugLog.err(this, "enableConfigs addNetwork fail");
                    return false;
                }
            } else {
                int n = wifiManager.updateNetwork(conf);
                if (n == -1) {
                    DebugLog.err(this, "enableConfigs updateNetwork fail");
                    return false;
                }
            }
        }

        if (!wifiManager.isWifiEnabled()) {
            DebugLog.err(this, "enableConfigs !isWifiEnabled() (6)");
            return false;
        }

        if (!wifiManager.saveConfiguration()) {
            DebugLog.err(this, "enableConfigs saveConfiguration failed");
            return false;
        }

        return true;
    }

    /**
     * Removes (when delete is true) or disables every saved entry whose quoted SSID is in the
     * list. Null entries on either side are skipped. It returns false only for a null list or a
     * null configuration list, and true otherwise, whatever the individual calls returned.
     */
    public boolean disableORdeleteConfigs(ArrayList<CustomizeBase.SSID_SET> ssid_list, boolean delete) {
        if (ssid_list == null) {
            DebugLog.err(this, "disableORdeleteConfigs,ssid_list==null");
            return false;
        }

        if (ssid_list.size() == 0) {
            return true;
        }

        List<WifiConfiguration> wifiConfigurations = wifiManager.getConfiguredNetworks();
        if (wifiConfigurations == null) {
            DebugLog.err(this, "disableORdeleteConfigs,getConfiguredNetworks=null");
            return false;
        }

        for (WifiConfiguration config : wifiConfigurations) {
            if (config == null || config.SSID == null)
                continue;
            boolean disabled = false;

            for (CustomizeBase.SSID_SET elm : ssid_list) {
                if (elm == null || elm.ssid == null)
                    continue;
                String tssid = "\"" + elm.ssid + "\"";

                if (!config.SSID.equals(tssid))
                    continue;

                if (delete) {
                    wifiManager.removeNetwork(config.networkId);
                } else if (config.status != WifiConfiguration.Status.DISABLED) {
                    wifiManager.disableNetwork(config.networkId);
                }

                disabled = true;
                break;
            }

            // Only in delete mode, saved entries that are not listed but are disabled get enabled
            // again, without disabling others.
            if (!disabled && delete) {
                if (config.status == WifiConfiguration.Status.DISABLED) {
                    config.status = WifiConfiguration.Status.ENABLED;
                    wifiManager.enableNetwork(config.networkId, false);
                }
            }
        }
        wifiManager.saveConfiguration();

        return true;
    }

    /**
     * True means a change was requested because the current state differs, not that the change
     * took effect. False means Wi-Fi is already in the wanted state.
     */
    public final boolean setWifiState(boolean sw) {
        if (isWifiEnabled() != sw) {
            wifiManager.setWifiEnabled(sw);
            return true;
        } else
            return false;
    }

    public final WLANControl.LoginType isExistSSIDPrefix() {
        DebugLog.log(this, "Can't use isExistSSID()");

        return WLANControl.LoginType.INVALID;
    }

    /**
     * Returns the access point's BSSID only while the active network is Wi-Fi. Otherwise, or when
     * there is no connection info, it returns null.
     */
    public String connectedBSSID() {
        if (isConnected() != ConnectivityManager.TYPE_WIFI)
            return null;

        WifiInfo winfo = wifiManager.getConnectionInfo();
        if (winfo == null)
            return null;

        return winfo.getBSSID();
    }
}
