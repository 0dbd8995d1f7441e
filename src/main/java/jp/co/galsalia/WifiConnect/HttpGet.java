/*
 * Wraps `HttpAccess` for single GET requests, to memory or to a file, and passes each completion
 * to the caller's CallbackHandler. One WLANControlParam buffer is reused, and is reset at the
 * start of every request. Calling `finish` must come last, because it nulls `httpAccess`, so any
 * later request method throws NullPointerException.
 */
package jp.co.galsalia.WifiConnect;

import jp.co.galsalia.WifiConnect.WLANControl.WLANControlParam;

public class HttpGet {
	private android.content.Context context 		= null;
	private WLANControlParam paramBuffer;
	private HttpAccess httpAccess;
	
	private CallbackHandler parentCallback;

	/**
	 * A completion that arrives after `finish` has nulled context is dropped, so the caller is not
	 * called back after teardown.
	 */
	private HttpAccess.CallbackHandler completeGet = new HttpAccess.CallbackHandler() {
		@Override
		public void callbackHandler(WLANControlParam param) {
			if (context == null) {
				return;
			}
			parentCallback.callbackHandler(param);
		}
	};

	public HttpGet(android.content.Context context, CallbackHandler callback) {
		this.context = context;
		this.paramBuffer = new WLANControlParam(context);
		this.httpAccess = new HttpAccess(paramBuffer);
		this.parentCallback = callback;
	}

	public void get(String baseUrl) {
		this.paramBuffer.init();
		this.httpAccess.get(baseUrl, completeGet);
	}

	public void gettext(String baseUrl) {
		this.paramBuffer.init();
		// Set after init() so that it applies to this request.
		this.paramBuffer.appendCR = true;
		this.httpAccess.get(baseUrl, completeGet);
	}
	
	public void getToFile(String url, String fileName) {
		this.paramBuffer.init();
		this.httpAccess.getToFile(url, fileName, completeGet, null);
	}
	
	public void cancel(boolean forced) {
		this.httpAccess.cancel(forced);
	}
	
	/**
	 * Cancels with forced=true before finishing HttpAccess, so no transfer is left running on the
	 * released object.
	 */
	public void finish() {
		this.httpAccess.cancel(true);
		this.httpAccess.finish();
		this.httpAccess = null;
		this.paramBuffer = null;
		this.context = null;
	}

	public static interface CallbackHandler {
		public abstract void callbackHandler(WLANControlParam param);
	}
}
