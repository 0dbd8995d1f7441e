/*
 * Holds build-time feature switches and a static registry of login providers, each tying a
 * WLANControl.LoginType to a display name, a preference-key suffix and a list of SSID_SET entries.
 * init must run once with a Context before anything else. It stores the application context,
 * registers the providers and sets the redirect-check URLs; until then every lookup returns an
 * empty string, false, null or -1. The lookup helpers find a provider by login type or by
 * preference key and build SharedPreferences key names from it. getTypeFromSSID and
 * getSecurityLevelFromSSID classify a scanned SSID. The remaining helpers pull XML embedded in
 * HTML comments out of portal pages, read resources by name and read subscriber data from the
 * telephony service.
 */
package jp.co.galsalia.WifiConnect;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiConfiguration;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every member is static, so all callers share one provider list, one priority counter and one
 * initialization flag.
 */
abstract class CustomizeBase {

    // バージョン種別
    static final boolean VERSION_SAMPLE = false;
    /**
     * These flags are compile-time constants, so code guarded by them can be dropped at build
     * time.
     */
    static final boolean VERSION_WG = false;
    static final boolean VERSION_KOPT = false;
    static final boolean VERSION_AU = false;
    static final boolean VERSION_WI2_AU = false;
    static final boolean VERSION_UQ = false;
    static final boolean VERSION_WI2 = false;
    static final boolean VERSION_TRIAL = false;
    static final boolean SUPPORT_NARITA = false;

    static final boolean DEBUG_NO_CA_CHECK = false;

    // ================================================================
    // 　リダイレクト関連
    // ================================================================
    static final String DEBUG_REDIRECT_URL = null;
    static final boolean DEBUG_REDIRECT = false;

    // ================================================================
    // 　強制ログイン関連
    // ================================================================
    static final WLANControl.LoginType FORCE_LOGIN_TYPE = WLANControl.LoginType.INVALID;
    static final String FORCE_LOGIN_SSID = null;

    // ================================================================
    // 　ブロードキャスト関連
    // ================================================================
    static final String BROADCAST_AUTH_START = null;
    static final String BROADCAST_AUTH_END = null;
    static final String BROADCAST_ACTION_BTNCLICK = null;

    static final String DEBUG_CONNECT_SSID = null;
    static final boolean DEBUG_CONNECT_POP_AU = false;
    static final boolean SUPPORT_VARIABLE_SSID = false;
    static final boolean DEBUG_SKIP_INIT = false; // 初期設定をスキップするか
    static final String DEBUG_SKIP_INIT_ID = "test"; // スキップする場合のID
    static final String DEBUG_SKIP_INIT_PASSWORD = "pass"; // スキップする場合のパスワード

    // ================================================================
    // 　自動ログインまでの遅延時間（ミリ秒）
    // ================================================================
    static final int DELAY_AUTO_LOGIN = 3 * 1000;

    // ================================================================
    // 　ログ出力関連
    // ================================================================
    static final boolean LOG_TRACE = false;
    static final boolean LOG_DEBUG = false;
    static final boolean LOG_ERROR = true;
    static final boolean LOG_TRACE_WLAN_CONTROL_ONLY = false;

    // ================================================================
    // 　iPass関連
    // ================================================================
    static final String DEBUG_IPASS_LOGIN_ID = null;
    static final String DEBUG_IPASS_LOGIN_PASS = null;

    /**
     * Each derived flag is true only when one of the VERSION_ flags it names is true; with the
     * values shown, every one of them is false.
     */
    static final boolean SUPPORT_FON = (VERSION_SAMPLE || VERSION_WG || VERSION_KOPT || VERSION_AU || VERSION_WI2_AU || VERSION_UQ || VERSION_WI2);
    static final boolean SUPPORT_LIVEDOOR = (VERSION_SAMPLE || VERSION_WG || VERSION_KOPT || VERSION_AU || VERSION_WI2_AU || VERSION_UQ || VERSION_WI2);
    static final boolean SUPPORT_BBMOBILE = (VERSION_KOPT || VERSION_SAMPLE);
    static final boolean SUPPORT_DOCOMO = (VERSION_WG || VERSION_KOPT || VERSION_AU || VERSION_WI2_AU || VERSION_UQ || VERSION_WI2);

    static final boolean SUPPORT_LIVEDOOR_FON = (VERSION_SAMPLE);
    static final boolean SUPPORT_EO = (VERSION_SAMPLE);

    static final boolean SUPPORT_HOTSPOT = false;

    static final boolean SUPPORT_WI2 = (VERSION_SAMPLE);
    static final boolean SUPPORT_UQ = false;

    static final boolean SHOW_SSID = false;
    static final boolean VL_CHECK = false;
    static final boolean SHOW_UKNOWN_SSID_RSSI = false;

    static final boolean DEBUG_NO_POSTFIX = false;
    static final boolean DEBUG_FORCE_LOGIN = false;
    static final boolean DEBUG_NO_CONNECT_SERVICE = false;

    static final int TRIAL_DAYS = 20;

    private static final String MainAppStartAction = "jp.co.galsalia.WifiConnect.MainApp";

    /**
     * Counter shared by every SSID_SET constructor: each new entry takes the next value as its
     * priority. init resets it to 0 before registering providers, so the first entry created gets
     * 1.
     */
    private static int cur_priolity = 0;

    /**
     * Filled by init in registration order. login_types returns this same list object rather than
     * a copy, so callers see any later additions.
     */
    protected static ArrayList<WLANControl.LoginType> LOGIN_TYPES = new ArrayList<WLANControl.LoginType>();

    public final static String ACTION_LOGIN = "jp.co.galsalia.WifiConnect.WifiConnectPref.ACTION_LOGIN";

    /**
     * Prefixes joined with a provider's pref_key to form SharedPreferences key names. get(String)
     * strips everything up to the first underscore to recover the pref_key from such a name.
     */
    private static final String manual_key_pref = "manual_";
    private static final String auto_key_pref = "auto_";
    private static final String userid_key_pref = "userid_";
    private static final String password_key_pref = "password_";
    private static final String sound_key_pref = "sound_";
    private static final String vibe_key_pref = "vibe_";
    private static final String soundname_key_pref = "soundname_";
    private static final String setssid_key_pref = "setssid_";
    /**
     * Joined with a notification id number by the last-SSID helpers below.
     */
    private static final String last_showed_ssid_pref = "last_showed_ssid_";

    /**
     * Null until init assigns them; REDIRECT_CHECK_URL picks one of them by login type.
     */
    private static String REDIRECT_CHECK_URL1 = null;
    private static String REDIRECT_CHECK_URL2 = null;

    /**
     * SSID strings used to build SSID_SET entries; whether one is compared exactly or as a prefix
     * depends on the entry's is_prefix flag.
     */
    private static final String wg_home_ssid = "wg";
    private static final String au_ssid = "au_Wi-Fi";
    private static final String uq_ssid = "UQ_Wi-Fi";
    private static final String wi2_ssid = "[wi2]";
    private static final String wi2_ssid2 = "Wi2";
    private static final String wi2_ssid3 = "Wi2premium";
    private static final String wi2_wpa_ssid = "[wi2]wpapsk";
    private static final String wi2_wpa_ssid2 = "Wi2_club";
    private static final String wi2_wpa_ssid3 = "Wi2premium_club";
    private static final String wi2_eap_ssid = "[wi2]wpaeap";
    private static final String wi2_square = "wifi_square";
    private static final String eo_ssid = "eo";
    private static final String eo_802_ssid = "eo_802.1X";
    private static final String eo_wpa_ssid = "eo_WPA2/AES";
    private static final String docomo_ssid = "docomo";
    private static final String hotspot_ssid = "0033";
    private static final String livedoor_ssid = "livedoor-web";
    private static final String narita_ssid = "NRT-AIRPORT";
    private static final String bbmobile_ssid = "mobilepoint";
    private static final String fon_ssid = "FON_AP";
    private static final String fon_ssid3 = "FON_FREE_INTERNET";
    private static final String livedoor_fon_ssid = "FON_livedoor";
    private static final String fon_ssid_prefix = "FON_";

    /**
     * Values of this form are passed as p_key to SSID_SET, which runs them through
     * CryptUtil.decrypt and keeps the raw string if that returns null.
     */
    private static final String hotspot_key = "BNUDrwT17T5ugCrI1Ytypg==";
    private static final String docomo_key = "Tdv0BdihD/Fvqf0FF4Zndw==";
    private static final String wg_home_key = "COh9pVCr89pX8uHMoc0pbg==";
    private static final String au_key = "vgCzbHKlPkbzZ+TZywU63B/nQXVIR5W57L/GqIa/d/X3WlcnGfxHYavTglW9VwQ7wqTn9/mJBZRZUD92ddglZg==";
    private static final String uq_key = "0D3zvtx79acsw6o/pAwv4g==";

    private static final String wi2_key = "KQ1E04jNSzty1m5SUAb0ZNA1V1UGjJfopTDRuFl4u2o=";

    private static final String wi2_key2 = "yDrwtGdK98H8L/H1OWnYKg==";

    private static final String wi2_key3 = "Z78OAg6GfKHAnEbzWCrhxA==";
    private static final String eo_key = "Ci2qmNsK/UtpvcQIAZBzkw==";
    private static final String livedoor_key = "p6xHhwGLXY7khiQZqeLT/C4sI/J8JbpYzE1cHvr4thM=";
    private static final String bbmobile_key = "km2a2NP1KJapDdO3W1GONA==";
    /**
     * Used in place of a provider pref_key by the *_wifi key methods, giving names such as
     * vibe_wifi.
     */
    private static final String wifi_key = "wifi";

    // ================================================================
    // 　Aicent関連
    // ================================================================
    static final String DEBUG_AICENT_LOGIN_ID = null;
    static final String DEBUG_AICENT_LOGIN_PASS = null;

    /**
     * NARITA and UQ get the second check URL and every other type gets the first; both are null
     * before init has run.
     */
    public static final String REDIRECT_CHECK_URL(final WLANControl.LoginType type) {
        if (type == WLANControl.LoginType.NARITA || type == WLANControl.LoginType.UQ)
            return REDIRECT_CHECK_URL2;
        else
            return REDIRECT_CHECK_URL1;
    }

    /**
     * One network a provider can log in to. ignore_logout is read by is_ignore_logout, set_ssid by
     * is_set_ssid and get_all_ssid_set, is_prefix by is_match_ssid and
     * get_all_ssid_has_prefix_set, and keymgmt by getSecurityLevel. priolity fixes the order in
     * which the lists are returned.
     */
    public static class SSID_SET {
        /**
         * Short form with ignore_logout, stealth and is_prefix all false; like the other forms, it
         * still consumes a priority number.
         */
        public SSID_SET(final WLANControl.LoginType p_type, final String p_ssid, final String p_key,
                final boolean p_set_ssid, final int p_keymgmt, final int p_algorithm) {
            this(p_type, p_ssid, p_key, p_set_ssid, p_keymgmt, p_algorithm, false, false, false);
        }

        /**
         * Leaves is_prefix false.
         */
        public SSID_SET(final WLANControl.LoginType p_type, final String p_ssid, final String p_key,
                final boolean p_set_ssid, final int p_keymgmt, final int p_algorithm, final boolean p_ignore_logout,
                final boolean p_stealth) {
            this(p_type, p_ssid, p_key, p_set_ssid, p_keymgmt, p_algorithm, p_ignore_logout, p_stealth, false);
        }

        public SSID_SET(final WLANControl.LoginType p_type, final String p_ssid, final String p_key,
                final boolean p_set_ssid, final int p_keymgmt, final int p_algorithm, final boolean p_ignore_logout,
                final boolean p_stealth, final boolean p_is_prefix) {
            this.type = p_type;
            this.ssid = p_ssid;
            // A null key stays null. Otherwise the decrypted form is stored, falling back to the
            // given text when decryption returns null.
            if (p_key != null) {
                this.key = CryptUtil.decrypt(p_key, true);
                if (this.key == null)
                    this.key = p_key;
            } else {
                this.key = null;
            }
            this.set_ssid = p_set_ssid;
            this.keymgmt = p_keymgmt;
            this.algorithm = p_algorithm;
            this.ignore_logout = p_ignore_logout;
            this.stealth = p_stealth;
            this.is_prefix = p_is_prefix;

            // 生成順に優先度を振る
            cur_priolity += 1;
            // The counter is static and only init resets it, so any SSID_SET built after init
            // continues the sequence: a third entry would get 3.
            this.priolity = cur_priolity;
        }

        public WLANControl.LoginType type;
        public String ssid;
        public String key;
        public int keymgmt;
        public int algorithm;
        public boolean set_ssid;
        public boolean ignore_logout;
        public boolean stealth;
        public boolean is_prefix; // ssidを接頭辞として照合する場合true
        public int priolity;
    }

    /**
     * One login provider. Its constructors are private, so only CustomizeBase builds them, and
     * init does so during registration.
     */
    protected static class PROVIDER {
        private PROVIDER(final WLANControl.LoginType p_type, final String p_name, final String p_pref_key) {
            this(p_type, p_name, p_pref_key, false);
        }

        private PROVIDER(final WLANControl.LoginType p_type, final String p_name, final String p_pref_key,
                boolean p_has_prefix_ssid) {
            this.type = p_type;
            this.name = p_name;
            this.pref_key = p_pref_key;
            this.has_prefix_ssid = p_has_prefix_ssid;
        }

        /**
         * Each key method joins a fixed prefix with this provider's pref_key. For pref_key "x",
         * manual_key gives "manual_x" and setssid_key gives "setssid_x".
         */
        protected final String manual_key() {
            return manual_key_pref + this.pref_key;
        }

        protected final String auto_key() {
            return auto_key_pref + this.pref_key;
        }

        protected final String userid_key() {
            return userid_key_pref + this.pref_key;
        }

        protected final String password_key() {
            return password_key_pref + this.pref_key;
        }

        protected final String vibe_key() {
            return vibe_key_pref + this.pref_key;
        }

        protected final String sound_key() {
            return sound_key_pref + this.pref_key;
        }

        protected final String soundname_key() {
            return soundname_key_pref + this.pref_key;
        }

        protected final String setssid_key() {
            return setssid_key_pref + this.pref_key;
        }

        /**
         * True if any entry has set_ssid. It returns false before init or when the list is empty.
         */
        protected final boolean is_set_ssid() {
            boolean ret = false;
            if (!inited)
                return false;
            if (this.ssid_set != null) {
                for (SSID_SET elm : this.ssid_set) {
                    if (elm.set_ssid) {
                        return true;
                    }
                }
            }
            return ret;
        }

        /**
         * With no_prefix false, a prefix entry matches only SSIDs that start with its text and are
         * longer: for prefix "AB_", "AB_1" matches but "AB_" itself does not. Non-prefix entries,
         * and every entry when no_prefix is true, need exact equality. Entries are checked in list
         * order and the first match returns true.
         */
        protected final boolean is_match_ssid(final String ssid, boolean no_prefix) {
            boolean ret = false;
            if (!inited)
                return false;
            if (this.ssid_set != null) {
                for (SSID_SET elm : this.ssid_set) {
                    if (no_prefix == false && elm.is_prefix) {
                        // 接頭辞ssidオブジェクトなので、接頭辞のみのssidとは区別して返す
                        if (ssid.startsWith(elm.ssid) && !elm.ssid.equals(ssid)) {
                            return true;
                        }
                    } else if (elm.ssid.equals(ssid)) {
                        return true;
                    }
                }
            }
            return ret;
        }

        /**
         * For the first entry whose SSID equals the argument exactly, the result is 2 for a
         * non-empty key with WPA_PSK, 1 for a non-empty key with other key management and 0 for an
         * empty key. It is -1 when nothing matches or init has not run. Prefix entries are
         * compared by equality here, not as prefixes.
         */
        protected final int getSecurityLevel(final String ssid) {
            int ret = -1;
            if (!inited)
                return -1;

            if (this.ssid_set != null) {
                for (SSID_SET elm : this.ssid_set) {
                    if (elm.ssid.equals(ssid)) {
                        if (elm.key.length() > 0) {
                            if (elm.keymgmt == WifiConfiguration.KeyMgmt.WPA_PSK) {
                                ret = 2;
                            } else {
                                ret = 1;
                            }
                        } else {
                            ret = 0;
                        }
                        return ret;
                    }
                }
            }
            return ret;

        }

        protected WLANControl.LoginType type;
        protected String name;
        protected String pref_key;
        protected boolean has_prefix_ssid;
        /**
         * Starts empty; init appends entries after constructing the provider and before adding it
         * to providers.
         */
        protected ArrayList<SSID_SET> ssid_set = new ArrayList<SSID_SET>();
    }

    /**
     * These static getters expose the raw prefixes so other code can build or recognise key names
     * without a provider.
     */
    protected final static String manual_key_pref() {
        return manual_key_pref;
    }

    protected final static String auto_key_pref() {
        return auto_key_pref;
    }

    protected final static String userid_key_pref() {
        return userid_key_pref;
    }

    protected final static String password_key_pref() {
        return password_key_pref;
    }

    protected final static String sound_key_pref() {
        return sound_key_pref;
    }

    protected final static String vibe_key_pref() {
        return vibe_key_pref;
    }

    protected final static String soundname_key_pref() {
        return soundname_key_pref;
    }

    /**
     * Set true by init only after a non-null application context is stored; every provider lookup
     * checks it first.
     */
    protected static boolean inited = false;
    /**
     * Application context stored by init. getString, getId and the SharedPreferences helpers read
     * it, so they need init to have run first.
     */
    protected static Context context = null;
    /**
     * Providers in registration order; this order decides which one wins when lookups scan the
     * list.
     */
    private static ArrayList<PROVIDER> providers = new ArrayList<PROVIDER>();

    /**
     * Linear search in registration order. An unregistered type is logged and yields null, and any
     * call before init also yields null.
     */
    protected static final PROVIDER get(WLANControl.LoginType type) {
        if (!inited)
            return null;
        if (providers != null) {
            for (PROVIDER i : providers) {
                if (i.type == type) {
                    return i;
                }
            }
            DebugLog.err(null, "get(),unkown login type=" + type);
        }
        return null;
    }

    /**
     * Accepts either a bare pref_key or a full key name, using the text after the first
     * underscore: "auto_x" and "x" both find the provider whose pref_key is "x". Unknown keys are
     * logged and give null.
     */
    protected static final PROVIDER get(String key) {
        if (!inited)
            return null;
        if (providers != null) {
            int n = key.indexOf('_');
            String skey;
            if (n < 0)
                skey = key;
            else
                skey = key.substring(n + 1);
            for (PROVIDER i : providers) {
                if (i.pref_key.equals(skey)) {
                    return i;
                }
            }
            DebugLog.err(null, "get(),unkown key_pref_" + key);
        }
        return null;
    }

    /**
     * These String-key accessors dereference get(key) directly, so once init has run they expect
     * key to resolve to a registered provider.
     */
    public static final String pref_key(final String key) {
        return (!inited) ? "" : get(key).pref_key;
    }

    public static final String name(final String key) {
        return (!inited) ? "" : get(key).name;
    }

    public static final ArrayList<SSID_SET> ssid_set(final String key) {
        return (!inited) ? null : get(key).ssid_set;
    }

    public static final String manual_key(final String key) {
        return (!inited) ? "" : get(key).manual_key();
    }

    public static final String auto_key(final String key) {
        return (!inited) ? "" : get(key).auto_key();
    }

    public static final String userid_key(final String key) {
        return (!inited) ? "" : get(key).userid_key();
    }

    public static final String password_key(final String key) {
        return (!inited) ? "" : get(key).password_key();
    }

    public static final boolean is_set_ssid(final String key) {
        return (!inited) ? false : get(key).is_set_ssid();
    }

    public static final boolean is_match_ssid(final String key, final String ssid) {

        return (!inited) ? false : get(key).is_match_ssid(ssid, false);
    }

    public static final String setssid_key(final String key) {
        return (!inited) ? "" : get(key).setssid_key();
    }

    /**
     * The type-keyed accessors follow the same pattern and expect type to be registered once init
     * has run.
     */
    public static final String pref_key(final WLANControl.LoginType type) {
        return (!inited) ? "" : get(type).pref_key;
    }

    public static final String name(final WLANControl.LoginType type) {
        return (!inited) ? "" : get(type).name;
    }

    public static final ArrayList<SSID_SET> ssid_set(final WLANControl.LoginType type) {
        return (!inited) ? null : get(type).ssid_set;
    }

    public static final String manual_key(final WLANControl.LoginType type) {
        return (!inited) ? "" : get(type).manual_key();
    }

    public static final String auto_key(final WLANControl.LoginType type) {
        return (!inited) ? "" : get(type).auto_key();
    }

    /**
     * Unlike the accessors around them, the vibration and sound key methods check the provider and
     * return an empty string for an unregistered type.
     */
    public static final String vibe_key(final WLANControl.LoginType type) {
        if (!inited)
            return "";
        final PROVIDER ap = get(type);
        return (ap == null) ? "" : ap.vibe_key();
    }

    public static final String sound_key(final WLANControl.LoginType type) {
        if (!inited)
            return "";
        final PROVIDER ap = get(type);
        return (ap == null) ? "" : ap.sound_key();
    }

    public static final String soundname_key(final WLANControl.LoginType type) {
        if (!inited)
            return "";
        final PROVIDER ap = get(type);
        return (ap == null) ? "" : ap.soundname_key();
    }

    /**
     * Keys for the generic Wi-Fi notification settings, built from the shared prefixes with
     * wifi_key instead of a provider pref_key.
     */
    public static final String vibe_key_wifi() {
        return (!inited) ? "" : vibe_key_pref() + wifi_key;
    }

    public static final String sound_key_wifi() {
        return (!inited) ? "" : sound_key_pref() + wifi_key;
    }

    public static final String soundname_key_wifi() {
        return (!inited) ? "" : soundname_key_pref() + wifi_key;
    }

    public static final String userid_key(final WLANControl.LoginType type) {
        return (!inited) ? "" : get(type).userid_key();
    }

    public static final String password_key(final WLANControl.LoginType type) {
        return (!inited) ? "" : get(type).password_key();
    }

    public static final boolean is_set_ssid(final WLANControl.LoginType type) {
        return (!inited) ? false : get(type).is_set_ssid();
    }

    public static final boolean is_match_ssid(final WLANControl.LoginType type, final String ssid, boolean no_prefix) {
        return (!inited) ? false : get(type).is_match_ssid(ssid, no_prefix);
    }

    /**
     * Defaults to prefix-aware matching.
     */
    public static final boolean is_match_ssid(final WLANControl.LoginType type, final String ssid) {
        return is_match_ssid(type, ssid, false);
    }

    public static final String setssid_key(final WLANControl.LoginType type) {
        return (!inited) ? "" : get(type).setssid_key();
    }

    /**
     * Builds a new list in registration order. It does not check inited, so it returns an empty
     * list before init.
     */
    public static ArrayList<WLANControl.LoginType> get_all_types() {
        ArrayList<WLANControl.LoginType> ar = new ArrayList<WLANControl.LoginType>();
        for (PROVIDER elm : providers) {
            ar.add(elm.type);
        }
        return ar;
    }

    // SSIDに特定のprefixが付くものを検索するよう、そのタイプを返す
    public static ArrayList<WLANControl.LoginType> get_all_has_prefix_types() {
        // Only providers constructed with has_prefix_ssid true are included; both providers that
        // init registers use the three-argument constructor, which sets it false.
        ArrayList<WLANControl.LoginType> ar = new ArrayList<WLANControl.LoginType>();
        for (PROVIDER elm : providers) {
            if (elm != null && elm.has_prefix_ssid)
                ar.add(elm.type);
        }
        return ar;
    }

    /**
     * Sorts in place by priority, that is, by creation order. The list is copied to an array,
     * cleared, sorted and refilled, and the same list object is returned. Arrays.sort on objects
     * is stable, so entries with equal priority keep their order.
     */
    private static ArrayList<SSID_SET> sort_ssid_set(ArrayList<SSID_SET> ssid_set_array) {

        Object ssid_set[] = ssid_set_array.toArray();
        ssid_set_array.clear();
        Arrays.sort(ssid_set, new Comparator<Object>() {
            @Override
            public int compare(Object o1, Object o2) {
                SSID_SET s1 = (SSID_SET) o1;
                SSID_SET s2 = (SSID_SET) o2;

                return s1.priolity - s2.priolity;
            }
        });

        for (Object elm : ssid_set) {
            final SSID_SET s = (SSID_SET) elm;

            ssid_set_array.add(s);
        }

        return ssid_set_array;
    }

    public static ArrayList<SSID_SET> get_all_ssid_has_prefix_set() {
        // Reads the default SharedPreferences through the context stored by init.
        final SharedPreferences prefMgr = PreferenceManager.getDefaultSharedPreferences(context);
        ArrayList<SSID_SET> ssid_set_array = new ArrayList<SSID_SET>();
        for (PROVIDER elm : providers) {
            if (elm != null && elm.has_prefix_ssid) {
                // The manual-login flag defaults to false, so a provider with no stored value is
                // skipped as well.
                if (prefMgr.getBoolean(Customize.manual_key(elm.type), false)) {
                    // 手動ログインがOFFになっているタイプは除外
                    for (SSID_SET sset : elm.ssid_set) {
                        // Only prefix entries are collected; exact-SSID entries of the same
                        // provider are left out.
                        if (sset != null && sset.ssid != null && sset.is_prefix) {
                            ssid_set_array.add(sset);
                        }
                    }
                }
            }
        }

        return sort_ssid_set(ssid_set_array);
    }

    /**
     * Collects every set_ssid entry from every provider, sorted by priority. With the providers
     * init registers, this is the wi2_square entry (priority 1) followed by the uq_ssid entry
     * (priority 2).
     */
    public static ArrayList<SSID_SET> get_all_ssid_set() {
        ArrayList<SSID_SET> ssid_set_array = new ArrayList<SSID_SET>();
        for (PROVIDER elm : providers) {
            if (elm != null && elm.ssid_set != null) {
                for (SSID_SET sset : elm.ssid_set) {
                    if (sset != null && sset.ssid != null && sset.set_ssid) {
                        ssid_set_array.add(sset);
                    }
                }
            }
        }

        return sort_ssid_set(ssid_set_array);
    }

    public static ArrayList<WLANControl.LoginType> login_types() {
        return LOGIN_TYPES;
    }

    /**
     * Returns at once if already initialised. A null context or application context is logged and
     * leaves inited false, so a later call can try again. The registration order below decides
     * both the LOGIN_TYPES order and the SSID_SET priorities.
     */
    public static void init(Context pcontext) {
        if (inited)
            return;

        if (pcontext == null) {
            DebugLog.err(null, "init(),pcontext=null");
            return;
        }

        context = pcontext.getApplicationContext();
        if (context == null) {
            DebugLog.err(null, "init(),context=null");
            return;
        }

        inited = true;
        // Reset so that the first SSID_SET built below gets priority 1.
        cur_priolity = 0;
        PROVIDER elm = new PROVIDER(WLANControl.LoginType.WI2, context.getString(R.string.wi2), context.getString(R.string.wi2_key));
        // Open network (KeyMgmt.NONE) with set_ssid and ignore_logout true and stealth false.
        elm.ssid_set.add(
                new SSID_SET(WLANControl.LoginType.WI2, wi2_square, "", true, WifiConfiguration.KeyMgmt.NONE, 0, true, false));
        providers.add(elm);
        LOGIN_TYPES.add(elm.type);

        elm = new PROVIDER(WLANControl.LoginType.UQ, context.getString(R.string.uq), context.getString(R.string.uq_key));
        // Built with the six-argument constructor, so ignore_logout, stealth and is_prefix are
        // false; its key is decrypted inside SSID_SET.
        elm.ssid_set.add(new SSID_SET(WLANControl.LoginType.UQ, uq_ssid, uq_key, true, WifiConfiguration.KeyMgmt.NONE, 0));
        providers.add(elm);
        LOGIN_TYPES.add(elm.type);

        REDIRECT_CHECK_URL1 = "http://www.yahoo.co.jp";
        REDIRECT_CHECK_URL2 = "http://www.google.co.jp";

    }

    /**
     * An SSID that no provider claims gives type INVALID; get then logs it and returns null, so
     * the result is -1.
     */
    public static final int getSecurityLevelFromSSID(final String ssid) {
        WLANControl.LoginType type = getTypeFromSSID(ssid);
        PROVIDER pro = get(type);
        if (pro == null) {
            return -1;
        } else {
            return pro.getSecurityLevel(ssid);
        }
    }

    /**
     * WI2 is tried before UQ and the first match wins. Matching goes through
     * Customize.is_match_ssid with prefix matching enabled, and a null SSID yields INVALID.
     */
    public static final WLANControl.LoginType getTypeFromSSID(final String ssid) {
        WLANControl.LoginType type = WLANControl.LoginType.INVALID;
        if (ssid == null) {
            type = WLANControl.LoginType.INVALID;
        } else {
            if (Customize.is_match_ssid(WLANControl.LoginType.WI2, ssid)) {
                type = WLANControl.LoginType.WI2;
            } else if (Customize.is_match_ssid(WLANControl.LoginType.UQ, ssid)) {
                type = WLANControl.LoginType.UQ;
            } else {
                type = WLANControl.LoginType.INVALID;
            }

        }
        return type;
    }

    /**
     * Scans all providers' entries in order and returns ignore_logout of the first exact SSID
     * match. Prefix entries are not matched as prefixes, and an unknown or null SSID gives false.
     * For init's entries, wi2_square gives true and uq_ssid gives false.
     */
    public static final boolean is_ignore_logout(final String ssid) {
        if (ssid != null && providers != null) {
            for (PROVIDER prv : providers) {
                if (prv != null) {
                    for (SSID_SET ssids : prv.ssid_set) {
                        if (ssids.ssid.equals(ssid)) {
                            return ssids.ignore_logout;
                        }
                    }
                }
            }
        }
        return false;
    }

    /*
     * ssidを接続表示した場合、そのssidをSharedPrefに保存する
     */
    public static void update_last_ssid(String ssid, int id_num) {
        final SharedPreferences prefMgr = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = prefMgr.edit();
        // One key per id_num, so each notification id remembers its own SSID: id 2 gives
        // "last_showed_ssid_2".
        final String key = last_showed_ssid_pref + id_num;
        editor.putString(key, ssid);
        // commit writes before returning, so a following is_last_ssid call sees the new value.
        editor.commit();
    }

    /**
     * 前回通知したSSIDをSharedPrefから削除する
     *
     * @param id_num
     */
    public static void delete_last_ssid(int id_num) {
        final SharedPreferences prfMgr = PreferenceManager.getDefaultSharedPreferences(context);
        final String key = last_showed_ssid_pref + id_num;
        final SharedPreferences.Editor editor = prfMgr.edit();
        // Removing the key makes is_last_ssid fall back to its default for this id.
        editor.remove(key);
        editor.commit();
    }

    /**
     * 前回通知したSSIDか判定する
     */
    public static boolean is_last_ssid(String ssid, int id_num) {
        final SharedPreferences prefMgr = PreferenceManager.getDefaultSharedPreferences(context);
        final String key = last_showed_ssid_pref + id_num;
        // When nothing is stored, the comparison is made against a placeholder default. A null
        // ssid always gives false because equals(null) is false.
        return prefMgr.getString(key, "????????").equals(ssid);
    }

    /**
     * Returns the XML part of the first HTML comment that contains "<?xml" followed by whitespace.
     * It returns null for null or empty input, or when no comment qualifies. The comment regex is
     * non-greedy, so each match ends at the nearest "-->".
     */
    private static final String getXMLPart(final String data) {
        if (data == null) {
            return null;
        } else if (data.length() == 0) {
            return null;
        }
        final Pattern pattern = Pattern.compile("<!--([\\s\\S]*?)-->", Pattern.CASE_INSENSITIVE);
        final Matcher matcher = pattern.matcher(data);
        int offset = 0;

        // find(offset) resets the matcher and searches from offset, so each pass starts after the
        // previous comment.
        while (matcher.find(offset)) {
            final String comment = matcher.group(1);
            if (comment != null) {
                final String comment_part = comment.replaceAll("[\r\n]", " ");
                // CRs and LFs were turned into spaces so '.' can run across the whole comment. The
                // greedy leading ".*" makes the capture start at the last "<?xml" followed by
                // whitespace in that comment and run to its end.
                Pattern xml_pattern = Pattern.compile(".*(<\\?xml\\s.*)", Pattern.CASE_INSENSITIVE);
                Matcher xml_matcher = xml_pattern.matcher(comment_part);
                int xml_offset = 0;
                String xml_data = null;
                // Group 1 is always set when find succeeds, so the loop ends on the first match.
                // xml_data stays null only when the comment contains no qualifying "<?xml".
                while (xml_matcher.find(xml_offset)) {
                    xml_data = xml_matcher.group(1);
                    if (xml_data != null) {
                        break;
                    }
                    xml_offset = xml_matcher.end();
                }
                if (xml_data != null) {
                    return xml_data;
                }
            }
            offset = matcher.end();
        }
        return null;
    }

    /**
     * Works on the XML part from getXMLPart, which has no line breaks, so '.' spans it without
     * DOTALL. Attributes of the opening tag are skipped up to the first '>', and the greedy body
     * runs to the last closing tag: '<WISPAccessGatewayParam a="1"><X/></WISPAccessGatewayParam>'
     * yields "<X/>". Null means no XML part or no such element.
     */
    public final static String getWISPrData(final String data) {
        String xml = getXMLPart(data);
        if (xml == null) {
            return null;
        } else if (xml.length() == 0) {
            return null;
        }
        final Pattern pattern = Pattern.compile("<WISPAccessGatewayParam.*?>(.*)</WISPAccessGatewayParam>", Pattern.CASE_INSENSITIVE);
        final Matcher matcher = pattern.matcher(xml);
        int offset = 0;

        while (matcher.find(offset)) {
            final String value = matcher.group(1);
            if (value != null) {
                return value;
            }
            offset = matcher.end();
        }

        return null;
    }

    /**
     * Same extraction as getWISPrData, applied to the Wi2NotificationMessageParam element.
     */
    public final static String getWi2NotificationData(final String data) {
        String xml = getXMLPart(data);
        if (xml == null) {
            return null;
        } else if (xml.length() == 0) {
            return null;
        }
        final Pattern pattern = Pattern.compile("<Wi2NotificationMessageParam.*?>(.*)</Wi2NotificationMessageParam>", Pattern.CASE_INSENSITIVE);
        final Matcher matcher = pattern.matcher(xml);
        int offset = 0;

        while (matcher.find(offset)) {
            final String value = matcher.group(1);
            if (value != null) {
                return value;
            }
            offset = matcher.end();
        }

        return null;
    }

    public static String makeClassName(String name) {
        StringBuffer buf = new StringBuffer();
        // Drops the last segment of this class's full name and appends name, so "Foo" becomes
        // "jp.co.galsalia.WifiConnect.Foo".
        String thisClass[] = CustomizeBase.class.getName().split("\\.");
        for (int i = 0; i < thisClass.length - 1; i++) {
            buf.append(thisClass[i]);
            buf.append(".");
        }
        buf.append(name);
        return buf.toString();
    }

    /**
     * True for exactly six types: BBMOBILE, WI2, FON, AU, UQ and IPASS. Every other type, INVALID
     * included, gives false.
     */
    public static boolean isWISPr(final WLANControl.LoginType login_type) {
        return (login_type == WLANControl.LoginType.BBMOBILE || login_type == WLANControl.LoginType.WI2 || login_type == WLANControl.LoginType.FON || login_type == WLANControl.LoginType.AU
                || login_type == WLANControl.LoginType.UQ || login_type == WLANControl.LoginType.IPASS);
    }

    /**
     * Looks up a string resource by name at run time. getIdentifier returns 0 when no such
     * resource exists; that case is logged and gives null.
     */
    public static final String getString(String res_file) {
        int rid = context.getResources().getIdentifier(res_file, "string", context.getPackageName());
        if (rid == 0) {
            DebugLog.err("getString", "getString(),res not found name=" + res_file);
            return null;
        }
        return context.getResources().getString(rid);
    }

    /**
     * Same lookup, but formats the resource with param as its single argument.
     */
    public static final String getString(String res_file, String param) {
        int rid = context.getResources().getIdentifier(res_file, "string", context.getPackageName());
        if (rid == 0) {
            DebugLog.err("getString", "getString(),res not found name=" + res_file);
            return null;
        }
        return context.getResources().getString(rid, param);
    }

    /**
     * Returns 0 when no id resource has that name, after logging it.
     */
    public static int getId(String res_file) {
        int rid = context.getResources().getIdentifier(res_file, "id", context.getPackageName());
        if (rid == 0) {
            DebugLog.err("getString", "getString(),res not found name=" + res_file);
            return 0;
        }
        return rid;
    }

    public static String getMainappstartaction() {
        return MainAppStartAction;
    }

    /**
     * Each entry is compared as a prefix of the subscriber id in isKDDI.
     */
    private static final String KDDI_IMSI_LIST[] = { "44053", "44054", "44070", "44071", "44072", "44073", "44074", "44075", "44076", "44078" };

    /**
     * True when imsi starts with any listed entry; a null imsi gives false.
     */
    public static boolean isKDDI(final String imsi) {
        if (imsi != null) {
            for (final String str : KDDI_IMSI_LIST) {
                if (imsi.startsWith(str)) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    public static String getSubscriberId(Context con) {
        // TelephonyManager.getSubscriberId needs the phone-state permission on the platform. A
        // null result passes through, and one fixed literal value is also turned into null so
        // callers treat it as absent.
        final TelephonyManager mTelephonyMgr = (TelephonyManager) con.getSystemService(Context.TELEPHONY_SERVICE);
        String imsi = mTelephonyMgr.getSubscriberId();
        if (imsi != null) {
            if (imsi.equals("111111111110111")) {
                imsi = null;
            }
        }
        return imsi;
    }

    public static String getLineNumber(Context con) {
        // Same pattern for the line number: a null from the platform and one fixed literal both
        // come back as null.
        final TelephonyManager mTelephonyMgr = (TelephonyManager) con.getSystemService(Context.TELEPHONY_SERVICE);
        String num = mTelephonyMgr.getLine1Number();
        if (num != null) {
            if (num.equals("00000000000")) {
                num = null;
            }
        }
        return num;
    }

    /**
     * Returns ERROR_NO_ERROR without reading its arguments or doing any network work.
     */
    public static WLANControl.ERROR_CODE loginAicent(final String ssid, final String userid, final String password) {
        return WLANControl.ERROR_CODE.ERROR_NO_ERROR;
    }

    /**
     * Likewise returns ERROR_NO_ERROR with no other effect.
     */
    public static WLANControl.ERROR_CODE logoutAicent() {
        return WLANControl.ERROR_CODE.ERROR_NO_ERROR;
    }

}
