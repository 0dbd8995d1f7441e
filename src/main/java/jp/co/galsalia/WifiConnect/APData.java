/*
 * Loads the access-point list through a native library and answers queries on it: nearby APs, APs
 * by prefecture, city and place, single records, count and version. `init` must succeed before any
 * query; until then, queries return empty lists, blank `AP`s, a (0,0) point, size 0 or an empty
 * version. The static `inited` flag and the native state are shared by every instance, so one
 * instance's `finish` resets all of them. When the native library is absent, every native path
 * logs an error and gives the same empty results. `Hubeny` measures the distance between two map
 * points.
 */
package jp.co.galsalia.WifiConnect;

import android.content.Context;

import com.google.android.maps.GeoPoint;

public class APData {
	/**
	 * Set to true only by the static initializer below; every native call is guarded by this flag.
	 */
	private static boolean	useNative = false;
	
	private final Context context;
	/**
	 * Always the last entry of prefs, so its index is 47.
	 */
	public final static String other_value = "その他";
	
	/**
	 * Position is the prefecture number: `getPref`, `getSelectedAPs` and `initNative` all use this
	 * order, so reordering or inserting entries changes what every stored index means.
	 */
	private static final String prefs[] = {
	"北海道","青森県","岩手県","宮城県","秋田県","山形県","福島県","東京都","神奈川県","埼玉県","千葉県","茨城県","栃木県","群馬県","山梨県",
	"新潟県","長野県","富山県","石川県","福井県","愛知県","岐阜県","静岡県","三重県","大阪府","兵庫県","京都府","滋賀県","奈良県","和歌山県",
	"鳥取県","島根県","岡山県","広島県","山口県","徳島県","香川県","愛媛県","高知県","福岡県","佐賀県","長崎県","熊本県","大分県","宮崎県",
	"鹿児島県","沖縄県",
	other_value};
	
	/**
	 * Returns the shared static array itself, so any change a caller makes to it is seen
	 * everywhere.
	 */
	public final String[] getPrefs() {
		return APData.prefs;
	}
	
	/**
	 * -1 (or any negative) gives null; 0 to 47 give a name; 48 or more throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public final static String getPref(int index) {
		if (index < 0) {
			return null;
		}
		return APData.prefs[index];
	}
	
	static {
		// contains() matches both "armeabi" and "armeabi-v7a"; on other ABIs the library is never
		// loaded and useNative stays false.
		if (android.os.Build.CPU_ABI.contains("armeabi")) {
			useNative = true;
			System.loadLibrary("NativeFuncs");
		}
	}
	
	public APData(Context context) {
		this.context = context;
	}
	
	private static native boolean readAPListFromResourceNative(java.io.FileDescriptor fd, long start, long len, String dst, String vstring);
	private static native boolean readAPListDataNative(String dat);
	private static native void clearAPListDataNative();
	private static native void initNative(String[] prefs);
	private static native void finishNative();

	/**
	 * Builds aplist.db from a source file and then loads it. A readable aplist.dat in the files
	 * directory is used first; if it cannot be opened, it is deleted and the bundled raw resource
	 * is used instead. Returns true only if both the native conversion and the reload succeed.
	 */
	private boolean readAPListFromResource(String vstring) {
		boolean result = false;
		
		if (APData.useNative) {
			java.io.FileDescriptor fd = null;
			java.io.FileInputStream fs = null;
			android.content.res.AssetFileDescriptor desc = null;
			java.io.File dat = context.getFileStreamPath("aplist.dat");
			
			if (dat.canRead()) {
				try {
					fs = new java.io.FileInputStream(dat);
					fd = fs.getFD();
				} catch (java.io.FileNotFoundException e) {
					DebugLog.err(this, "readAPListFromResource(),dat notfound error");
					dat.delete();
				} catch (java.io.IOException e) {
					DebugLog.err(this, "readAPListFromResource(),dat open error");
					dat.delete();
				}	
			}
			
			// A raw resource descriptor points into the package file, so the resource's start
			// offset and length must go with it.
			if (fd == null) {
				desc = context.getResources().openRawResourceFd(R.raw.aplist);
				if (desc != null) {
					fd = desc.getFileDescriptor();
				}
			}
			
			if (fd != null) {
				// For the plain aplist.dat, the data starts at 0 and runs for the whole file
				// length.
				long start = 0, len = 0;
				if (desc != null) {
					start = desc.getStartOffset();
					len = desc.getLength();
				} else {
					len = dat.length();
				}
				String dst = context.getFilesDir().getAbsolutePath() + "/aplist.db";
				// Writes the converted list to dst; vstring is handed to the native side
				// unchanged.
				result = readAPListFromResourceNative(fd, start, len, dst, vstring);
				// The descriptors are closed only after the native call returns, so the native
				// side must finish reading before it returns.
				if (desc != null) {
					try {
						desc.close();
					} catch (java.io.IOException e) {
						DebugLog.err(this, "readAPListFromResource(),desc close error");
					}
				}
				if (fs != null) {
					try {
						fs.close();
					} catch (java.io.IOException e) {
						DebugLog.err(this, "readAPListFromResource(),fs close error");
					}
				}
				// Any data already loaded is cleared before the new aplist.db is read; on failure
				// the partial database is deleted so the next init rebuilds it.
				if (result) {
					APData.clearAPListDataNative();
					result = APData.readAPListDataNative(dst);
				} else {
					DebugLog.err(this, "readAPListFromResource(),Native IO error");
					context.deleteFile("aplist.db");
				}
			} else {
				DebugLog.err(this, "readAPListFromResource(),desc open error");
			}
		} else {
			DebugLog.err(this, "readAPListFromResource(),not found native func");
		}
		if (!result) {
			DebugLog.err(this, "readAPListFromResource(),read error");
		}
		return result;
	}

	/**
	 * Loads an existing aplist.db directly, without conversion.
	 */
	private boolean readAPListData(String dat) {
		boolean result = false;
		
		if (APData.useNative) {
			result = APData.readAPListDataNative(dat);
		} else {
			DebugLog.err(this, "readAPListFromResource(),not found native func");
		}
		if (!result) {
			DebugLog.err(this, "readAPListData(),read error");
		}
		return result;
	}
	
	private static native int getAPListDataSizeNative();
	private static native String getAPListDataVersionNative();
	private static native Object getAPListDataLocationNative(int index);
	private static native AP getAPListDataNative(Class<AP> c, int index);
	private static native java.util.ArrayList<Integer> getNearAPsNative(int lat, int lon, int dlat, int dlon);
	private static native java.util.ArrayList<Integer> getSelectedAPsNative(String pref, String city, String loc);
	
	/**
	 * Distance by Hubeny's formula: meridian and prime-vertical radii of curvature at the mean
	 * latitude turn the latitude and longitude differences into metres, which are then combined as
	 * in a plane.
	 */
	public class Hubeny {
		private final double semiMajorAxis = 6378137.000;
		private final double flattening = 1/298.257222101;	// 扁平率

		private double latStart;
		private double lonStart;
		private double latEnd;
		private double lonEnd;
		
		public Hubeny() {}

		public Hubeny(GeoPoint start, GeoPoint end) {
			setStartPoint(start);
			setEndPoint(end);
		}

		public void setStartPoint(GeoPoint start) {
			// GeoPoint stores microdegrees, so dividing by 1E6 gives degrees.
			this.latStart = start.getLatitudeE6()/1E6;
			this.lonStart = start.getLongitudeE6()/1E6;
		}

		public void setEndPoint(GeoPoint end) {
			this.latEnd = end.getLatitudeE6()/1E6;
			this.lonEnd = end.getLongitudeE6()/1E6;
		}

		/**
		 * Returns metres, because semiMajorAxis is in metres. Example: (0°,0°) to (1°,0°): w=1,
		 * m≈6335439, and 6335439×0.0174533 gives about 110574 m.
		 */
		public double getDistance() {
			double meanLat;
			double a;
			double e;
			double w;
			double m;
			double n;
			double distance;

			double radLatStart = latStart * Math.PI/180;
			double radLonStart = lonStart * Math.PI/180;
			double radLatEnd = latEnd * Math.PI/180;
			double radLonEnd = lonEnd * Math.PI/180;

			// 平均緯度
			meanLat = (radLatStart+radLatEnd)/2;

			a = this.semiMajorAxis;	// 赤道半径
			double f = 298.257222101;	// 逆扁平率
			// With inverse flattening f, sqrt(2f-1)/f equals sqrt(2·(1/f) - (1/f)²), the first
			// eccentricity.
			e = Math.sqrt(2*f-1)/f;	// 第一離心率

			w = Math.sqrt(1-Math.pow(e,2)*Math.pow(Math.sin(meanLat),2));
			m = a*(1-Math.pow(e,2))/Math.pow(w,3);	// 子午線曲率半径
			n = a/w;	// 卯酉線曲率半径

			distance = Math.sqrt(Math.pow(m*(radLatStart-radLatEnd),2)+Math.pow(Math.cos(meanLat)*n*(radLonStart-radLonEnd),2));
			return distance;
		}
	}
	
	/**
	 * Record filled by the native side from `AP.class`; the default field values are what `getAP`
	 * returns when no data is loaded.
	 */
	public static class AP {
		public int kbn = 0;
		public int cat = 0;
		public String aname = "";
		public String uloc = "";
		public GeoPoint location = new GeoPoint(0, 0);
		public String pref = "";
		public String city = "";
		public String adr = "";
		double dist = -1;
	}
		
	/**
	 * Builds a search box around location and returns the native list of indices for `getAP`. The
	 * latitude half-width is 8.960573476702509×distance, and the longitude half-width is that
	 * value divided by |cos(latitude)|. Example: distance 100 at 60°N gives dlat=896 and
	 * dlon=1792.
	 */
	public java.util.ArrayList<Integer> getNearAPs(GeoPoint location, double distance) {
		java.util.ArrayList<Integer> result;
		if (!APData.inited) {
			result = new java.util.ArrayList<Integer>();
		} else {
			double curCos = Math.abs(Math.cos(location.getLatitudeE6() / 1E6 * Math.PI / 180));
			// Guards against division by zero at the poles; 0.001 caps the longitude factor at
			// 1000.
			if (curCos == 0) curCos = 0.001;
			double dkm = 8.960573476702509 * (1.0 / curCos);
			int dlat = (int)(8.960573476702509 * distance);
			int dlon = (int)(distance * dkm);
			if (APData.useNative) {
				result = APData.getNearAPsNative(location.getLatitudeE6(), location.getLongitudeE6(), dlat, dlon);
			} else {
				DebugLog.err(this, "getNearAPs(),not found native func");
				result = new java.util.ArrayList<Integer>();
			}
		}
		return result;
	}

	/**
	 * Static, so the loaded state is shared by every APData instance.
	 */
	private static boolean inited = false;
	
	/**
	 * Returns true at once if data is already loaded, whatever version is passed. An existing
	 * aplist.db is tried first; if it fails, it is deleted and rebuilt from source. inited is set
	 * only on success, so a failed init can be called again.
	 */
	public boolean init(String version) {
		boolean result = false;

		if (context == null) {
			DebugLog.err(this, "getAPList(),context=null");
			return false;
		}
		
		if (inited) {
			return true;
		}
		
		if (APData.useNative) {
			// Gives the native side the prefecture table before any data is read.
			APData.initNative(getPrefs());
		}
		
		String dat = context.getFilesDir().getAbsolutePath() + "/aplist.db";
		java.io.File file = new java.io.File(dat);
		
		if (file.exists()) {
			result = readAPListData(dat);
			if (!result) {
				context.deleteFile("aplist.db");
				result = readAPListFromResource(version);
			}
		} else {
			result = readAPListFromResource(version);
		}
		
		if (result) {
			inited = true;
		}
		
		return result;
	}
	
	/**
	 * Releases native data only if it was loaded, then marks every instance as not loaded.
	 */
	public void finish() {
		if (inited) {
			if (APData.useNative) {
				APData.finishNative();
			}
		}
		inited = false;
	}
	
	public boolean isValid() {
		return inited;
	}
	
	public AP getAP(int index) {
		AP result;
		if (!inited) {
			result = new AP();
		} else if (APData.useNative) {
			// Returns an `AP` record for an index taken from `getNearAPs`, `getSelectedAPs` or the
			// range 0 to size()-1.
			result = APData.getAPListDataNative(AP.class, index);
		} else {
			DebugLog.err(this, "getAP(),not found native func");
			result = new AP();
		}
		return result;
	}
	
	public GeoPoint getAP_Location(int index) {
		GeoPoint result;
		if (!inited) {
			result = new GeoPoint(0, 0);
		} else if (APData.useNative) {
			// The native side returns a plain Object; it is cast to GeoPoint here.
			result = (GeoPoint)APData.getAPListDataLocationNative(index);
		} else {
			DebugLog.err(this, "getAP_Location(),not found native func");
			result = new GeoPoint(0, 0);
		}
		return result;
	}
	
	public final int size() {
		int size;
		if (!inited) {
			size = 0;
		} else if (APData.useNative) {
			size = APData.getAPListDataSizeNative();
		} else {
			DebugLog.err(this, "size(),not found native func");
			size = 0;
		}
		return size;
	}

	/**
	 * Without native support the fallback is `Customize.initial_aplist_version`.
	 */
	public final String version() {
		String version;
		if (!inited) {
			version = "";
		} else if (APData.useNative) {
			version = APData.getAPListDataVersionNative();
		} else {
			DebugLog.err(this, "version(),not found native func");
			version = Customize.initial_aplist_version;
		}
		return version;
	}
	
	/**
	 * prefnum -1 passes a null prefecture to the native filter; city and loc are passed through
	 * unchanged.
	 */
	public java.util.ArrayList<Integer> getSelectedAPs(int prefnum, String city, String loc) {
		java.util.ArrayList<Integer> result;
		if (!inited) {
			result = new java.util.ArrayList<Integer>();
		} else {
			String pref = null;
			if (prefnum >= 0) {
				pref = APData.prefs[prefnum];
			}
			if (APData.useNative) {
				result = APData.getSelectedAPsNative(pref, city, loc);
			} else {
				DebugLog.err(this, "getSelectedAPs(),not found native func");
				result = new java.util.ArrayList<Integer>();
			}
		}
		return result;
	}

}
