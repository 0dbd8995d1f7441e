/*
 * Compile-time switches for logging levels, supported carriers and display options, plus the
 * area-data location and the starting AP-list version string.
 */
package jp.co.galsalia.WifiConnect;

class Customize extends CustomizeBase {

	final static boolean LOG_TRACE_WLAN_CONTROL_ONLY	= false;
	final static boolean LOG_TRACE 						= false;
	final static boolean LOG_DEBUG 						= false;
	final static boolean LOG_ERROR 						= true;
	
	final static boolean DEBUG_MAP 			= false;
	
	final static boolean SUPPORT_BBMOBILE 	= false;
	final static boolean SUPPORT_WI2 		= true;
	final static boolean SUPPORT_UQ 		= true;
	final static boolean SUPPORT_LIVEDOOR 	= false;
	final static boolean SUPPORT_NARITA 	= false;
	
	final static boolean SHOW_SSID 					= true;
	final static boolean SHOW_UKNOWN_SSID_RSSI 		= true;
	
	final static boolean VERSION_WI2 		= true;
	final static boolean VERSION_UQ 		= true;
	
	final static String APDATA_URL = "https://area-service.example/sw/wifi/area/";
	
	/**
	 * `APData.version()` returns this when native support is missing.
	 */
	final static String initial_aplist_version = "00000000000000";
	
}
