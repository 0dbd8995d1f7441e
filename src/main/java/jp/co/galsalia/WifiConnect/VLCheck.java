package jp.co.galsalia.WifiConnect;

import android.content.Context;

/**
 * Stub check that does nothing, always passes and reports code 0.
 */
public class VLCheck extends VLCheckBase {

	public VLCheck(Context c) {
	}

	public void check_activity(boolean isLogin, Object obj) {
		
	}

	public Object last_result_code() {
		return 0;
	}

	public boolean check_result() {
		return true;
	}
}
