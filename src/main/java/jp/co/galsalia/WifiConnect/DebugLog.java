/*
 * Writes Android log lines with a tag and a bracketed name taken from the caller. A String caller
 * gets "WifiConnect." put in front of it, a null caller becomes "WifiConnect.Static", and an
 * object caller uses its class name. `err` logs at error level and `log` at debug level.
 */
package jp.co.galsalia.WifiConnect;

public class DebugLog {

	private static void log_common(boolean error, Object caller, String... args) {
		StringBuffer sb = new StringBuffer();
		String c;
		if (caller != null) {
			if (caller.getClass() == String.class) {
				c = "WifiConnect." + caller;
			} else {
				c = caller.getClass().toString();
			}
		} else {
			c = "WifiConnect.Static";
		}
		String Tag;
		String Name;
		
		// Example: an APData instance gives "class jp.co.galsalia.WifiConnect.APData", so the tag
		// is WifiConnect and the name is APData; the String "Foo" gives WifiConnect and Foo.
		String[] clsAry = c.split("\\.");
		int partCount = clsAry.length;
		if (partCount >= 2) {
			Tag = clsAry[partCount - 2];
			Name = clsAry[partCount - 1];
		} else if (partCount > 1) {
			Tag = clsAry[0];
			Name = clsAry[1];
		} else if (partCount > 0) {
			Tag = clsAry[0];
			Name = "???";
		} else {
			Tag = "";
			Name = "???";
		}
		// Inner classes lose their suffix: "APData$Hubeny" is logged as "APData".
		int nsp = Name.indexOf('$');
		if (nsp > 0) {
			Name = Name.substring(0, nsp);
		}
		sb.append("[" + Name + "]");
		for (String arg : args) {
			sb.append("," + arg);
		}

		if (error) {
			android.util.Log.e(Tag, sb.toString());
		} else {
			android.util.Log.d(Tag, sb.toString());
		}
	}

	public static void log(Object caller, String... args) {
		log_common(false, caller, args);
	}
	
	public static void err(Object caller, String... args) {
		log_common(true, caller, args);
	}

}
