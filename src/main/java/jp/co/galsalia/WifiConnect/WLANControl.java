/*
 * Logs a device into and out of a Wi-Fi captive portal by chaining asynchronous HttpAccess
 * requests whose callbacks decide the next step. login() and logout() check the Wi-Fi link, then
 * probe the redirect-check URL. For login, the result flows through completeRedirectLogin,
 * completeGetLoginPage, completePost and finally completeCheckRedirect. For logout, it flows
 * through completeRedirectLogout, completeLogout and completeCheckRedirect. One paramBuffer and
 * one httpAccess are shared by all steps, and logout_url, logout_type and logout_cookies carry
 * what a login learned over to the later logout. Every chain ends in returnToCaller, and starting
 * a new operation finishes the previous request, so only one operation runs at a time.
 */
package jp.co.galsalia.WifiConnect;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;

import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;

import junit.framework.Assert;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * The HttpAccess callback fields below are initialized in declaration order before the constructor
 * body runs, so they are already non-null when login() or logout() hands them to HttpAccess.
 */
public class WLANControl {

	public static final int SECURITY_NONE = -1;
	public static final int SECURITY_LOW = 0;
	public static final int SECURITY_NORMAL = 1;
	public static final int SECURITY_HIGH = 2;

	/**
	 * The single in-flight HTTP helper. It is replaced at the start of each login or logout and
	 * released by returnToCaller or finish; callbacks only log when it is null and then keep using
	 * it.
	 */
	private HttpAccess httpAccess = null;
	/**
	 * Set only after login's null-credential check, so an ERROR_PARAMETER result is delivered to
	 * the callback registered by an earlier call, or to no one on the very first call.
	 */
	private CallbackHandler parentCallback = null;

	public interface CallbackHandler {
		public void callbackHandler(WLANControlParam param);
	};

	private Context main_context = null;
	// params
	private WLANControlParam paramBuffer = null;
	/**
	 * URL-encoded credentials. completeGetLoginPage appends provider suffixes to userid_str just
	 * before posting and then sets both to null, so they are valid for one POST only.
	 */
	private String userid_str = null;
	private String password_str = null;
	/**
	 * Logout target learned during login, either from the WISPr LogoffURL or from a fixed per-type
	 * value; completeRedirectLogout falls back to per-type defaults when it is null.
	 */
	private String logout_url = null;
	/**
	 * Cookies from a successful login of the LIVEDOOR types, replayed on their logout POST; kept
	 * as a copy because param.init() clears the param's own list.
	 */
	private ArrayList<String> logout_cookies = new ArrayList<String>();
	/**
	 * Type whose logout_url is valid; INVALID means nothing is remembered, and logout() then falls
	 * back to login_type.
	 */
	private LoginType logout_type = LoginType.INVALID;
	private LoginType login_type = LoginType.INVALID;
	private WifiControl wifiControl = null;
	/**
	 * True until credentials are posted; after that, cancel() no longer aborts the request, so a
	 * login or logout in progress runs to completion.
	 */
	private boolean acceptCancel = true;
	/**
	 * Results URL from a WISPr polling reply. It is reset before each credential POST, which lets
	 * a later "140/201" reply detect that no "120/201" came first.
	 */
	private String polling_url = null;
	/**
	 * Raw, unencoded credentials. UserId is consulted for the "@" check when building the UQ user
	 * name.
	 */
	private String UserId = null;
	private String Password = null;

	/**
	 * WifiControl is created here and finish() nulls it, so login() and logout() must not be
	 * called after finish().
	 */
	public WLANControl(Context context){
		main_context = context;
		paramBuffer = new WLANControlParam(context);
		// wifi
		wifiControl = new WifiControl(main_context, null);
		acceptCancel = true;
	}

	/**
	 * Releases the HTTP helper before notifying, so the callback may immediately start a new login
	 * or logout.
	 */
	private void returnToCaller(WLANControlParam param ){
		if(httpAccess != null){
			httpAccess.finish();
			httpAccess = null;
		}

		if(parentCallback != null){
			parentCallback.callbackHandler(param);
		}
	}

	/**
	 * Tears down both helpers and drops paramBuffer; the object cannot be reused afterwards.
	 */
	public void finish(){
		wifiControl.finish();
		wifiControl = null;
		if(httpAccess != null){
			httpAccess.finish();
			httpAccess = null;
		}
		paramBuffer = null;
	}

	// XML parser
	private  static class XMLParser{

		private ArrayList<String> keys = new ArrayList<String>();
		private ArrayList<String> values = new ArrayList<String>();

		public final String getParam(String name) {
			for(int i=0; i< keys.size(); i++){
				if(keys.get(i).equalsIgnoreCase(name)){
					return values.get(i);
				}
			}
			return null;
		}


		/**
		 * Pairs each start tag with the next text event, then forgets the tag. An empty element
		 * yields no text, so the next text (even whitespace after its end tag) is stored under its
		 * name unless another start tag comes first. For example, "<a><LoginURL>x</LoginURL></a>"
		 * gives the single pair LoginURL=x.
		 */
		public boolean parse(String xml){
			// Cleared first, so a failed parse leaves only the pairs read before the error; false
			// means incomplete, and null input gives no pairs at all.
			keys.clear();
			values.clear();
			if(xml == null){
				return false;
			}
			XmlPullParser parser = null;
			try {
			    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			    // XmlPullParser パーサーの作成
			    parser = factory.newPullParser();

			    // パースするXMLデータを設定
			    parser.setInput(new StringReader(xml));
			} catch (XmlPullParserException e) {
				DebugLog.err(this,
					"XmlPullParserException e="+ e);
			}
			// A factory or setInput error leaves parser null, and the parse reports failure
			// without reading anything.
			if(null == parser){
				return false;
			}
			try {
				String key = null;
				for (int eventType = parser.getEventType();
				    eventType != XmlPullParser.END_DOCUMENT;
				    eventType = parser.next()) {
					if (eventType == XmlPullParser.START_TAG) {
						key = parser.getName();
					}else if (eventType == XmlPullParser.TEXT && key != null) {
						String value = parser.getText();
						keys.add(key);
						values.add(value);
						key = null;
					}
				}
			} catch (XmlPullParserException e) {
				DebugLog.err(this,
					"XmlPullParserException e="+ e);
				return false;
		    } catch (IOException e) {
				DebugLog.err(this,
					"IOException e="+ e);
				return false;
			}
			return true;
		}
	};

	// Result code
	enum ERROR_CODE {
		ERROR_UNKNOWN			("", -1),
		ERROR_NO_ERROR			("エラーなし", 0),
		ERROR_AUTH				("ログインできない", 1),
		ERROR_NO_REDIRECT		("リダイレクト先なし", 2),
		ERROR_TIMEOUT			("ネットワークタイムアウト", 3),
		ERROR_SSL				("証明書エラー", 4),
		ERROR_HTTP_ERROR		("HTTPエラー", 5),
		ERROR_NETWORK			("ネットワークエラー", 6),
		ERROR_PARAMETER			("パラメタエラー", 7),
		ERROR_URL				("URL不正", 8),
		ERROR_PROTOCOL			("プロトコル不正", 9),
		ERROR_NO_LOGIN			("ログインされていない", 10),
		ERROR_NO_CONNECTION	("ネットワーク接続されていない", 11),
		ERROR_NO_WIFI			("WiFiでネットーワーク接続されていない", 12),
		ERROR_SSID				(" SSID不一致", 13),
		ERROR_CANCEL			("キャンセル", 14),
		ERROR_ROAMING			("ローミングエリアでは使用できないＩＤ",15),
		ERROR_NO_LOGOUT_URL ("ログアウトURLなし", 16),
		ERROR_LOGIN_SEQUENCE("ログインシーケンスエラー", 17),
		ERROR_SECURITY("セキュリティ範囲外", 18),
		ERROR_HOME_WAN_NO_CONNECT("宅内のWANが未接続", 19),
		ERROR_HOME_IP_FAIL("宅内のAPがIPを取得失敗", 20),
		ERROR_HOME_PPPOE_NONE("宅内のPPPoEが未入力", 21),
		ERROR_HOME_PPPOE_NO("宅内のPPPoEが入力ミス", 22),
		ERROR_HOME_PPPOE_ERROR("宅内のPPPoEがエラー", 23),
		ERROR_VL_CHECK("VL CHECK", 1000),
		;
		private String name;
		private int val;

		ERROR_CODE( String str, int val ){
			this.name = str;
			this.val = val;
		}
		/**
		 * Drops the six-character "ERROR_" prefix of the constant name, so ERROR_AUTH gives "AUTH"
		 * and ERROR_UNKNOWN gives "UNKNOWN".
		 */
		public String toString(){
			return name().substring(6);
		}

		/**
		 * Uses the label when it is present; ERROR_UNKNOWN has an empty label and therefore
		 * returns its constant name.
		 */
		public String toMsgString(){
			return (name.length() > 0) ? name : name();
		}
		public int toInt(){
			return val;
		}
	};

	// params
	public static class WLANControlParam {
		int id;
		LoginType type;
		String method;
		String url;
		String post_data;
		String result_data;
		String wispr_data;
		boolean post_redirect;
		String redirect_url;
		ERROR_CODE code;
		int http_code;
		String content_type;
		boolean no_redirect;
		boolean on_logout;
		int timeout;
		int pending_check_count;
		String other_param;
		/**
		 * One list object for the record's whole life; init() clears it, so callers copy it before
		 * init() when cookies must go on to the next request.
		 */
		ArrayList<String> cookies = new ArrayList<String>();
		/**
		 * Step counter that callers carry across init() by hand. It drives one-shot retries, for
		 * example 0→1 for a re-probe and 100/101/102 for the WI2 empty-page retries.
		 */
		int redirect_count;
		/**
		 * Trail of the callback that set the final code ("1" to "7"), with suffixes such as ".3"
		 * naming the failing step inside it.
		 */
		String error_loc;
		int next_delay;
		boolean toFile;
		boolean appendCR;
		String toFileName;
		String error_info;
		String browser_external_url;
		Context context;

		/**
		 * init() runs before id and type are set because init() leaves them alone.
		 */
		public WLANControlParam(Context context){
			this.init();
			id = 0;
			type = LoginType.INVALID;
			this.context = context;
		}

		/**
		 * Resets every per-request field to its default: code ERROR_UNKNOWN, http_code -1, a 30000
		 * timeout and no delay. It keeps id, type and context, so a step that re-initializes stays
		 * tied to the same operation.
		 */
		public void init(){
			method = null;
			url = null;
			post_data = null;
			result_data = null;
			wispr_data = null;
			redirect_url = null;
			code = ERROR_CODE.ERROR_UNKNOWN;
			http_code = -1;
			// regular redirect
			no_redirect = false;
			on_logout = false;
			timeout = 30000;
			pending_check_count = 0;
			other_param = null;
			cookies.clear();
			redirect_count = 0;
			error_loc = null;
			next_delay = 0;
			toFile = false;
			appendCR = true;
			toFileName = null;
			content_type = null;
			error_info = null;
			browser_external_url = null;
			post_redirect = false;
		}
		public String toString(){
            StringBuffer buffer = new StringBuffer("id="+id);
            buffer.append(",url=");buffer.append(url);
            buffer.append(",method=");buffer.append(method);
            buffer.append(",no_redirect=");buffer.append(no_redirect);
            buffer.append(",code="); buffer.append(code);
            buffer.append(",http_code="); buffer.append(http_code);
            buffer.append("}");
            return buffer.toString();
		}
	};

	public enum LoginType {
		INVALID,
		AUTO,
		EO_MOBILE,
		BBMOBILE,
		WI2,
		DOCOMO,
		NARITA,
		UQ,
		LIVEDOOR,
		LIVEDOOR_FON,
		FON,
		HOTSPOT,
		WG,
		AU,
		IPASS,
		AICENT
	}

	/**
	 * Reads the first non-whitespace token after an "action=". A quoted value runs to the next
	 * quote, so ` "/login" method="post">` gives "/login". An unquoted value runs to the next '>',
	 * so `/login method=post>` gives "/login method=post". Null means no end was found.
	 */
	private final String getParam(String data){
		int n = data.length();
		int i = 0;
		for(i=0; i< n;i++){
			char c = data.charAt(i);
			if(c == ' ' || c == '\t' || c =='\r' || c =='\n'){
				continue;
			}else if(c == '"'){
				int nps = i+1;
				int npe = data.indexOf('"', nps);
				if(npe >= 0){
					return data.substring(nps, npe);
				}
				return null;
			}else{
				int nps = i;
				int npe = data.indexOf('>', nps);
				if(npe >= 0){
					return data.substring(nps, npe);
				}
				return null;
			}
		}
		return null;
	}

	/**
	 * Searches a lowercase copy, so tag case does not matter, but it slices the original text so
	 * the URL keeps its case. The "action=" must lie between the first "<form " and the first
	 * "</form>" after it; otherwise the result is null.
	 */
	private final String getFormAction(String data){
		String lower = data.toLowerCase();
		int nps = lower.indexOf("<form ");
		if(nps >= 0){
			int npe = lower.indexOf("</form>", nps);
			if(npe >= 0){
				int npa = lower.indexOf("action=", nps);
				if(npa >= 0 && npa < npe){
					return getParam(data.substring(npa+7, npe));
				}
			}
		}
		return null;
	}

	/**
	 * Returns null unless name occurs somewhere in the tag text. The value is the text after
	 * "value=" up to the next space, with surrounding quotes stripped only when both are present.
	 * For example, value="123" gives 123, but value="a b" gives "a with its quote left on.
	 */
	private final String getParamSub(String data, String name){
		String lower = data.toLowerCase();
		int np = lower.indexOf(name);
		if(np >= 0){
			int ns = lower.indexOf("value=");
			if(ns >= 0){
				int ne = lower.indexOf(" ", ns+6);
				String value;
				if(ne >= 0){
					value = data.substring(ns+6, ne);
				}else{
					value = data.substring(ns+6);
				}
				if( value.startsWith("\"") && value.endsWith("\"")){
					value = value.substring(1, value.length()-1);
				}
				return value;
			}
		}
		return null;

	}

	/**
	 * Walks each "<input " tag up to its '>' (the '>' itself is excluded) and returns the first
	 * value getParamSub finds. A tag without a closing '>' ends the search.
	 */
	private final String getParam(String data, String name){
		int nps;
		String lower = data.toLowerCase();
		nps = lower.indexOf("<input ");
		while(nps >=0){
			int npe = lower.indexOf(">", nps);
			if(npe < 0){
				break;
			}
			String val = getParamSub(data.substring(nps, npe), name);
			if(val != null){
				return val;
			}
			nps = lower.indexOf("<input ", npe);
		}
		return null;

	}

	/**
	 * Starts a login; the outcome always arrives through the callback, including immediate
	 * failures.
	 */
	public void login(LoginType type, String userid, String password, CallbackHandler callback, int id){
		paramBuffer.init();
		acceptCancel = true;

		if(httpAccess != null){
			httpAccess.finish();
			httpAccess = null;
		}
		paramBuffer.id = id;
		paramBuffer.type = type;
		login_type = type;
		// Switching provider type drops the remembered logout target, because it belongs to the
		// previous type.
		if(login_type != logout_type){
			logout_url = null;
			logout_type = LoginType.INVALID;
		}
		if( userid == null || password == null){
			paramBuffer.code = ERROR_CODE.ERROR_PARAMETER;
			this.returnToCaller(paramBuffer);
			return;
		}
		assert(callback != null);
		this.parentCallback = callback;
		userid_str = URLEncoder.encode(userid);
		password_str = URLEncoder.encode(password);
		UserId = userid;
		Password = password;

		// Any result other than Wi-Fi is an error: a negative value means no connection at all,
		// and anything else means a non-Wi-Fi network.
		int con = wifiControl.isConnected();
		if( con == ConnectivityManager.TYPE_WIFI){
			String ssid = wifiControl.connectedSSID();
			// AUTO is resolved from the current SSID; an SSID with no mapping ends with
			// ERROR_PARAMETER.
			if(login_type == LoginType.AUTO  && ssid != null){
				login_type = Customize.getTypeFromSSID(ssid);
				if(login_type == LoginType.INVALID ){
					paramBuffer.code = ERROR_CODE.ERROR_PARAMETER;
					this.returnToCaller(paramBuffer);
					return;
				}
				paramBuffer.type = login_type;
			}
			// The SSID must match the resolved type before any HTTP traffic; otherwise the result
			// is ERROR_SSID.
			if(wifiControl.checkSSID(ssid, login_type)){
				httpAccess = new HttpAccess(paramBuffer);
				httpAccess.getRedirect(Customize.REDIRECT_CHECK_URL(type), completeRedirectLogin);
			}else{
				paramBuffer.code = ERROR_CODE.ERROR_SSID;
				this.returnToCaller(paramBuffer);
			}
		}else if (con < 0){
			paramBuffer.code = ERROR_CODE.ERROR_NO_CONNECTION;
			this.returnToCaller(paramBuffer);
		}
		else{
			paramBuffer.code = ERROR_CODE.ERROR_NO_WIFI;
			this.returnToCaller(paramBuffer);
		}
		return;
	}

	/**
	 * Starts a logout. The type comes from logout_type, else login_type, else whatever type
	 * paramBuffer still holds, because init() does not reset it.
	 */
	public void logout(CallbackHandler callback, int id){

		paramBuffer.init();
		acceptCancel = true;

		if(httpAccess != null){
			httpAccess.finish();
			httpAccess = null;
		}
		paramBuffer.id = id;
		if( logout_type != LoginType.INVALID){
			paramBuffer.type = logout_type;
		}else if(login_type != LoginType.INVALID){
			paramBuffer.type = login_type;
		}

		assert(callback != null);

		this.parentCallback = callback;
		// Unlike login, no SSID check is made; any Wi-Fi link gets a redirect probe.
		int con = wifiControl.isConnected();
		if( con == ConnectivityManager.TYPE_WIFI){
			httpAccess = new HttpAccess(paramBuffer);
			httpAccess.getRedirect(Customize.REDIRECT_CHECK_URL(paramBuffer.type), completeRedirectLogout);
		}else if (con < 0){
			paramBuffer.code = ERROR_CODE.ERROR_NO_CONNECTION;
		    this.returnToCaller(paramBuffer);
		}
		else{
			paramBuffer.code = ERROR_CODE.ERROR_NO_WIFI;
		    this.returnToCaller(paramBuffer);
		}
		return;
	}

	/**
	 * id is not used. Cancellation works only before credentials are posted, because acceptCancel
	 * is then cleared.
	 */
	public void cancel(int id){

		if(acceptCancel  && httpAccess != null){
			httpAccess.cancel(false);
		}
	}

	/**
	 * Final verification probe. A redirect that still completes (NO_ERROR) means the portal is
	 * still intercepting, and ERROR_NO_REDIRECT means open access.
	 */
	private HttpAccess.CallbackHandler completeCheckRedirect =
			new HttpAccess.CallbackHandler(){
				public void callbackHandler(WLANControlParam param){
					// error_loc is overwritten here, so the trail shows this check as the last
					// step.
					param.error_loc = "1";
					if(httpAccess == null){
						DebugLog.err(this,"completeCheckRedirect,httpAccess==null");
					}
					if(param.code == ERROR_CODE.ERROR_NO_ERROR){
						// During logout, a redirect means the portal is back, so the logout
						// succeeded and the remembered logout target is dropped.
						if(param.on_logout){
							logout_type = LoginType.INVALID;
							logout_url = null;
							param.code = ERROR_CODE.ERROR_NO_ERROR;
						}else{
							// recheck http access
							if(param.redirect_url != null && !Customize.isWISPr(param.type) &&
									(param.type == LoginType.NARITA || param.type == LoginType.UQ) && param.redirect_url.contains(":2111/") ){
								if(param.redirect_count == 0){
									param.init();
									param.redirect_count = 1;
									httpAccess.getRedirect(
											Customize.REDIRECT_CHECK_URL(param.type),
											completeCheckRedirect);
									return;
								}
								DebugLog.err(this, "completeCheckRedirect recursive call");
							}

							logout_type = LoginType.INVALID;
							logout_url = null;
							param.code = ERROR_CODE.ERROR_AUTH;
						}
					}else if(param.code == ERROR_CODE.ERROR_NO_REDIRECT){
						// On logout, ERROR_NO_REDIRECT counts as success only for the LIVEDOOR
						// types, which also drop the Wi-Fi link. Other types pass
						// ERROR_NO_REDIRECT back unchanged.
						if(param.on_logout){
							// LiveDoor logout support
							if((param.type == LoginType.LIVEDOOR) ||
							   (param.type == LoginType.LIVEDOOR_FON)){
								wifiControl.disconnect();
								param.code = ERROR_CODE.ERROR_NO_ERROR;
							}
						}else{
							// On login, open access is success; the LIVEDOOR types copy the
							// session cookies for their later logout POST.
							param.code = ERROR_CODE.ERROR_NO_ERROR;
							// keep cookies for logout
							if((param.type == LoginType.LIVEDOOR) ||
							   (param.type == LoginType.LIVEDOOR_FON)){
								logout_cookies.clear();
								logout_cookies = new ArrayList<String>(param.cookies);
							}
						}
					}
					returnToCaller(param);
				}
			};

	/**
	 * Handles the reply to the credential POST, and also to the WISPr polling GETs and the
	 * pending-status POST that loop back here.
	 */
	private HttpAccess.CallbackHandler completePost =
			new HttpAccess.CallbackHandler(){
				public void callbackHandler(WLANControlParam param){
					param.error_loc = "2";
					if(httpAccess == null){
						DebugLog.err(this,"completePost,httpAccess==null");
					}
					if(param.code == ERROR_CODE.ERROR_NO_ERROR){
						if(Customize.isWISPr(login_type)){
							// Two XML blocks come from the same body: the WISPr reply and an
							// optional notification that can carry an external browser URL.
							String xml = Customize.getWISPrData(param.result_data);
							String browser_xml = Customize.getWi2NotificationData(param.result_data);
							String url = null;
							String type = null;
							XMLParser parser = new XMLParser();
							if(parser.parse(browser_xml)){
								url = parser.getParam("RedirectionURL");
								type = parser.getParam("NotificationMethod");
								// Only the "browserExternal" notification method stores the URL;
								// other methods are ignored.
								if("browserExternal".equals(type) ){
									param.browser_external_url = url;
								}
							}
							parser = new XMLParser();
							// No parsable WISPr reply (including a missing block) is not treated
							// as failure; the redirect probe decides the result instead.
							if(parser.parse(xml) == false){
								if(param.result_data.length() == 0){
									DebugLog.err(this, "completePost no response");
								}else{
									DebugLog.err(this, "completePost no WISPr response");
								}
								httpAccess.getRedirect(
										Customize.REDIRECT_CHECK_URL(login_type),
										completeCheckRedirect);
								return;
							}
							// check code
				            String msg_type = parser.getParam ("MessageType");
				            String code = parser.getParam ("ResponseCode");
				            int itype, icode;
				            if(msg_type != null && code != null){
				            	String replyMessage = null;
				            	// Non-numeric codes also fall back to the redirect probe rather
				            	// than failing.
				            	try{
				            		itype = Integer.valueOf(msg_type);
				            		icode = Integer.valueOf(code);
				            	}catch(NumberFormatException e){
				            		httpAccess.getRedirect(
											Customize.REDIRECT_CHECK_URL(login_type),
											completeCheckRedirect);
				            		return;
				            	}
				            	// On success, LogoffURL may be absent here; the check after this
				            	// chain turns a missing logout URL into ERROR_AUTH for most types.
				            	if((itype == 120 || itype == 140) && icode == 50){
				            		// Success
				    				logout_url = parser.getParam("LogoffURL");
				    				logout_type = login_type;
				            	}else if((itype == 120) && icode == 201){
				            		// polling
						            String next;
						            next = parser.getParam("LoginResultsURL");
						            if(next != null){
							            polling_url = next;
							            httpAccess.setNextDelay(1000);
							            httpAccess.get(polling_url, completePost);
							            return;
						            }
				            	}else if((itype == 140) && icode == 201){
					            	String next;
					            	int delay = 0;

					            	// A "140/201" reply is valid only after a "120/201" reply has
					            	// set polling_url in this login.
					            	if(polling_url == null){
				            			// invalid flow
					            		param.code = ERROR_CODE.ERROR_LOGIN_SEQUENCE;
					            	}else{
						            	// delay
						            	next = parser.getParam("Delay");
						            	if(next != null){
						            		// Delay is given in seconds, so "5" waits 5000 ms; a
						            		// missing value waits 1000 ms. The previous polling
						            		// URL is reused when none is given.
						            		delay = 1000 * Integer.parseInt(next);
						            	}else{
						            		delay = 1000;
						            	}
					            		httpAccess.setNextDelay(delay);
						            	next = parser.getParam("LoginResultsURL");
						            	if(next != null  && next.length() > 0 ){
						            		polling_url = next;
						            	}
							            httpAccess.get(polling_url, completePost);
							            return;
					            	}
				            	}else if( (itype == 130) && icode == 150){
					    			// logout success
				    				logout_url = null;
				    				logout_type = LoginType.INVALID;
				    				returnToCaller(param);
				    				return;
				            	}else if(((itype == 120) || (itype == 140 )) && icode == 100){
				            		param.code = ERROR_CODE.ERROR_AUTH;
									msg_type = parser.getParam ("ReplyMessage");
									if(msg_type != null){
										replyMessage = msg_type.trim();
									}
				            		DebugLog.err(this,"completePost AUTH Error");
				            	}else if (((itype == 120) || itype == 140 ) && (icode == 102)){
									param.code = ERROR_CODE.ERROR_AUTH;
									DebugLog.err(this, "completePost ucompletePost radius error");
								}
				            	else{
				            		DebugLog.err(this, "completePost unknown type | code,type" + itype, "code=" +icode);
				            		param.code = ERROR_CODE.ERROR_AUTH;
				            	}


				            	// A reply starting with the fixed roaming prefix becomes
				            	// ERROR_ROAMING. The rest, minus one leading "|", goes to
				            	// error_info; for example, "<prefix> | detail" gives "detail".
				            	if(replyMessage != null){
			            			replyMessage = replyMessage.trim();
									if(replyMessage.startsWith("Wi2 Service not Apply")){
										param.code = ERROR_CODE.ERROR_ROAMING;
										replyMessage = replyMessage.substring("Wi2 Service not Apply".length()).trim();
										if(replyMessage.startsWith("|")){
											replyMessage = replyMessage.substring("|".length()).trim();
										}
									}
									param.error_info = replyMessage;
								}
				            }else{
				            	if(msg_type == null){
				            		msg_type = "";
				            	}
				            	if(code == null){
				            		code = "";
				            	}
				            	param.code = ERROR_CODE.ERROR_AUTH;
				            	DebugLog.err(this,
				            	   new StringBuilder("completePost invalid response,type=").append(msg_type).toString(),
						           new StringBuilder("code=").append(code).toString());
				            }
							// For these three types, SSIDs listed by Customize.is_ignore_logout
							// succeed without a logout URL; otherwise a success with no logout URL
							// is turned into ERROR_AUTH. The else branch applies the same rule to
							// every other WISPr type.
							if( (login_type == LoginType.WI2  ||
									login_type == LoginType.AU  ||
									login_type == LoginType.UQ) &&
									param.code == ERROR_CODE.ERROR_NO_ERROR){
								String currentSSID = wifiControl.connectedSSID();
								if(Customize.is_ignore_logout(currentSSID)){
									logout_url = null;
								}else if(logout_url == null){
				            		msg_type = "completePost invalid response,nologout";
				    				DebugLog.err(this, msg_type);
				            		param.code = ERROR_CODE.ERROR_AUTH;
								}
							}else{
								if(logout_url == null && param.code == ERROR_CODE.ERROR_NO_ERROR){
				            		msg_type = "completePost invalid response,nologout";
				    				DebugLog.err(this, msg_type);
				            		param.code = ERROR_CODE.ERROR_AUTH;
								}
							}
						}else{
							// For these non-WISPr types the POST reply itself is not inspected;
							// the redirect probe decides success.
							if(login_type == LoginType.EO_MOBILE ||
								login_type == LoginType.DOCOMO ||
								login_type == LoginType.HOTSPOT ||
								login_type == LoginType.LIVEDOOR ||
								login_type == LoginType.LIVEDOOR_FON){
								httpAccess.getRedirect(
										Customize.REDIRECT_CHECK_URL(login_type),
										completeCheckRedirect);
								return;
							}else if( (!Customize.isWISPr(login_type) &&	login_type == LoginType.UQ) ||
									login_type == LoginType.NARITA){
								String check_url = null;
								// The result is classified by lowercase text markers in the reply
								// page.
								String postcheck = param.result_data.toLowerCase();

								if(postcheck.contains("isp subscription declined")){
									if(!param.on_logout){
										logout_type = LoginType.INVALID;
										logout_url = null;
										param.code = ERROR_CODE.ERROR_AUTH;
									}
								}else if(postcheck.contains("isp subscription successful")){
									// REDIRECT Check
									if( login_type == LoginType.UQ ){
										httpAccess.getRedirect("http://tm.softbank.jp/business/wlan/set/welcome5.html", completeCheckRedirect);
									}else{
										httpAccess.getRedirect(
												Customize.REDIRECT_CHECK_URL(login_type),
												completeCheckRedirect);
									}
									return;
								}else if(postcheck.contains("isp subscription pending") &&
										param.pending_check_count <=3){
									// pending , check redirect URL
									param.pending_check_count ++;
									int np, ne, surl, eurl;
									// Takes the refresh URL between "url=" and the first "?" after
									// it, inside the refresh tag. For example,
									// content="0;url=/usg/check?x=1" gives /usg/check; no "?"
									// leaves no path.
									np = postcheck.indexOf("http-equiv=\"refresh\"");
									if(np >= 0){
										ne = postcheck.indexOf(">", np);
										if(ne >= 0){
											surl = postcheck.indexOf("url=", np);
											if(surl >= 0 && surl <= ne){
												eurl = postcheck.indexOf("?", surl);
												if(eurl >= 0){
													check_url = param.result_data.substring(surl+4, eurl);
												}
											}
										}
									}
									// up url
									URI uri;
									String host = null;
									String scheme = null;

									try {
										uri = new URI(param.url);
										host = uri.getHost();
										scheme = uri.getScheme();
										if(scheme == null){
											scheme = "http";
										}
										int port = uri.getPort();
										if(port != -1){
											host = host+":"+port;
										}
									} catch (URISyntaxException e) {
										check_url = null;
									}
									// Relative path plus scheme and host of the page; an explicit
									// port is kept. /usg/radius is used when no refresh path was
									// found. A bad page URL skips the pending poll and re-probes
									// instead.
									if(host != null){
										if(check_url == null){
											check_url = "/usg/radius";
										}
										check_url = scheme+"://"+host+check_url;
									}
									if(check_url == null){
										httpAccess.getRedirect(
												Customize.REDIRECT_CHECK_URL(login_type),
												completeCheckRedirect);
									}else{
										// Empty-body POST after 2 s; its reply loops back here.
										httpAccess.setNextDelay(2000);
										httpAccess.post(check_url, "", completePost);
									}
									return;
								}else{
									// unknown pending, check redirect URL
									if( login_type == LoginType.UQ ){
										httpAccess.getRedirect("http://tm.softbank.jp/business/wlan/set/welcome5.html", completeCheckRedirect);
									}else{
										httpAccess.getRedirect(
												Customize.REDIRECT_CHECK_URL(login_type),
												completeCheckRedirect);
									}
									return;
								}
							}else{
								// Assert.fail throws, so a type with no login sequence stops here
								// instead of reporting a result.
								Assert.fail("UNKNOWN LOGIN SEQUENCE");
							}
						}
					}else{
						// A failed login forgets any logout target; a failed logout keeps it for a
						// retry.
						if(!param.on_logout){
							logout_type = LoginType.INVALID;
							logout_url = null;
						}
					}
					returnToCaller(param);
				}
	};
	/**
	 * Reads the portal's login page, finds the credential URL and body for the type, and posts
	 * them.
	 */
	private HttpAccess.CallbackHandler completeGetLoginPage =
			new HttpAccess.CallbackHandler(){
				public void callbackHandler(WLANControlParam param){
					param.error_loc = "3";
					if(httpAccess == null){
						DebugLog.err(this,"completeGetLoginPage,httpAccess==null");
					}
					if(param.code == ERROR_CODE.ERROR_NO_ERROR){
						String login_url = null;
						if(Customize.isWISPr(login_type)){
							String xml = null;
							// For AU, WISPr data that HttpAccess already extracted takes priority
							// over searching the body.
							if(login_type == LoginType.AU && param.wispr_data != null ){
								xml = param.wispr_data;
							}
							if(xml == null){
								xml = Customize.getWISPrData(param.result_data);
							}
							if(xml != null){
								XMLParser parser = new XMLParser();
								if(!parser.parse(xml)){
									// One retry with &, double and single quotes escaped as
									// entities. Its result is not checked, so lookups use whatever
									// pairs that second parse produced.
									if(xml.contains("&")){
										xml = xml.replaceAll("&", "&amp;");
										xml = xml.replaceAll("\"", "&quot;");
										xml = xml.replaceAll("'", "&apos;");
										parser.parse(xml);
									}
								}
								String url ;
								login_url = parser.getParam("LoginURL");
								// FON patch. The first cookie's value, between its first '=' and
								// the following ';', replaces the second slash of the first
								// "/sec//". It also replaces the value after "hash=" up to the
								// next '&', so "hash=old&x" becomes "hash=abc&x". With no '&'
								// after it, the hash parameter stays as it is.
								if(login_url != null){
									// FON special patch.
									if(login_type == LoginType.FON &&
									   param.redirect_count <= 1 &&
									   !param.cookies.isEmpty()){
										int np, np2, np2e,hs,he;
										String hash = null;
										np = login_url.indexOf("/sec//");
										hs = param.cookies.get(0).indexOf("=");
										he = -1;
										if(hs >=0){
											he = param.cookies.get(0).indexOf(";",hs);
										}
										if( np >= 0 &&
											hs >= 0  &&  he >= 0){
											hash = param.cookies.get(0).substring(hs+1, he);
											login_url = login_url.substring(0, np+5) +
													hash +
													login_url.substring(np+6);
											np2 = login_url.indexOf("hash=");
											np2e = -1;
											if(np2 >= 0){
												np2e = login_url.indexOf("&",np2);
											}
											if(np2 >= 0 && np2e >= 0){
												login_url = login_url.substring(0, np2+5) +
														hash +
														login_url.substring(np2e);
											}
										}
									}
								}else{
									// With no LoginURL, a NextURL is fetched after 1 s and its
									// page comes back here. With neither, login_url stays null and
									// the step ends in ERROR_URL.
									url = parser.getParam("NextURL");
									if(url != null){
										param.init();
										httpAccess.setNextDelay(1000);
										httpAccess.get(url, completeGetLoginPage);
										return;
									}
								}
							}
						}else if(login_type == LoginType.EO_MOBILE){
							login_url = getFormAction(param.result_data);
						}else if(login_type == LoginType.DOCOMO){
							login_url = getFormAction(param.result_data);
							// A relative action is joined onto the page's directory: path
							// /a/b.html with action c.cgi gives /a/c.cgi. A path without '/' gets
							// one appended. Scheme and host are added in the common step below.
							if(login_url != null && !login_url.startsWith("/") ){

								URI uri;
								String path = null;

								try {
									uri = new URI(param.url);
									path = uri.getPath();
									if(path != null){
										int np = path.lastIndexOf('/');
										if(np >= 0){
											path = path.substring(0, np+1);
										}else{
											path = path+"/";
										}
										login_url = path + login_url;
									}
								} catch (URISyntaxException e) {
									login_url = null;
									param.error_loc +=".1";
									param.code = ERROR_CODE.ERROR_URL;
								}
							}
						}else if( !Customize.isWISPr(login_type) && login_type ==LoginType.UQ){

							login_url = getFormAction(param.result_data);
							// When the page has no form, the credentials go over https to the
							// process path on the same host, keeping an explicit port.
							if(login_url == null){
								URI uri;
								String host  = null;
								int port;

								try {
									uri = new URI(param.url);
									host = uri.getHost();
									port = uri.getPort();
									if(host != null){
										if(port == -1){
											login_url = "https://"+host+"/usg/process";
										}else{
											login_url = "https://"+host+":"+port+"/usg/process";
										}
									}
								} catch (URISyntaxException e) {
									login_url = null;
									param.error_loc +=".2";
									param.code = ERROR_CODE.ERROR_URL;
								}
							}
						}else if( login_type == LoginType.NARITA){
						    login_url = "http://202.33.78.114:1111/usg/process";
						}else if (login_type == LoginType.LIVEDOOR || login_type == LoginType.LIVEDOOR_FON){
							// other_param carries the redirect URL saved in completeRedirectLogin;
							// the fixed URL is used only when none was passed on.
							if(param.other_param != null){
								login_url = param.other_param;
							}else{
								login_url = "https://vauth.lw.livedoor.com/auth/index";
							}
						}else{
							Assert.fail("UNKNOWN LOGIN SEQUENCE");
						}

						// use login url
						if(login_url != null){
							URI uri = null;
							try{
								// A URL without scheme is resolved against the page's scheme and
								// host only, so the page's port is not carried over.
								if(!login_url.startsWith("https://") &&  !login_url.startsWith("http://") ){
									URI current = new URI(param.url);
									uri = new URI(current.getScheme()+"://"+current.getHost()+login_url);
								}else{
									uri = new URI(login_url);
								}
							} catch (URISyntaxException e) {
								param.error_loc +=".3";
								param.code = ERROR_CODE.ERROR_URL;
								uri = null;
							}
							if(uri != null){
								// Credentials go only to an https URL; a plain-http login URL ends
								// with ERROR_URL and error_loc ".4".
								if(uri.getScheme().equals("https")){
									String post_url = uri.toString();
									String data = null;
									if(login_type == LoginType.EO_MOBILE){
										// The logout URL is the post URL with its first "Login"
										// replaced by "Logout"; this branch also records
										// logout_type.
										logout_url = post_url.replaceFirst("Login", "Logout");
										logout_type = login_type;
										data = "uid="+userid_str+"&pwd="+password_str;
									}
									else if(login_type == LoginType.DOCOMO){
										logout_url = "http://logout.m-zone.jp";
										data = "user="+userid_str+
												"&password="+password_str+
												"&mode=activate&lang=ja";
									}
									else if(Customize.isWISPr(login_type)){
										if( login_type == LoginType.WI2){
											userid_str = userid_str + URLEncoder.encode("@uq");
										}
										data = "UserName="+userid_str+"&Password="+password_str;
									}else if(!Customize.isWISPr(login_type) && login_type ==LoginType.UQ){
										// A default domain is added only when the raw id has no
										// "@". The encoded id is then wrapped in the encoded "{"
										// prefix and the "@wi2" suffix.
										if(!UserId.contains("@")){
											userid_str = userid_str + URLEncoder.encode("@uqc.ne.jp");
										}
										userid_str = URLEncoder.encode("{")+userid_str+URLEncoder.encode("@wi2");
										String OS =URLEncoder.encode(Customize.REDIRECT_CHECK_URL(login_type));
										data = "OS="+OS+"&username="+
												userid_str+"&password="+password_str;

										logout_url = "http://logout.uqc.ne.jp";
									}else if(login_type == LoginType.NARITA){
										userid_str = URLEncoder.encode("MP/")+userid_str+URLEncoder.encode("@wi2");
										data = "OS="+
												URLEncoder.encode(Customize.REDIRECT_CHECK_URL(login_type))+
												"&FNAME=0"+
												"&prefix="+
												"&username="+
												userid_str+
												"&password="+password_str;
										logout_url = "http://1.1.1.1";
									}
									else if(login_type == LoginType.LIVEDOOR || login_type == LoginType.LIVEDOOR_FON){
										// The "@fon" suffix is added only once, so an id that
										// already ends with it is left unchanged; the other
										// LIVEDOOR type always gets its suffix.
										if(login_type == LoginType.LIVEDOOR_FON ){
											if(!userid_str.endsWith(URLEncoder.encode("@fon"))){
												userid_str = userid_str + URLEncoder.encode("@fon");
											}
										}else{
											userid_str = userid_str + URLEncoder.encode("@wi2");
										}
										String sn = null;
										if(param.result_data != null){
											// sn comes from the first input tag mentioning "sn" on
											// the login page; "009" is used when none is found.
											// The same sn is built into the logout URL.
											sn = getParam(param.result_data, "sn");
										}
										if(sn == null){
											sn = "009";
										}
										data = "original_url="+URLEncoder.encode(Customize.REDIRECT_CHECK_URL(login_type))+
												"&sn="+sn+
												"&name="+userid_str+
												"&password="+password_str;

										logout_url = "https://vauth.lw.livedoor.com/logout/" +
											"?original_url="+
											URLEncoder.encode(Customize.REDIRECT_CHECK_URL(login_type))+
											"&sn="+sn;
									}else{
										Assert.fail("UNKNOWN LOGIN SEQUENCE");
									}
									// Cookies are copied before init() clears the list.
									// Credentials are then wiped and cancellation is disabled,
									// because the POST commits the login. polling_url is reset so
									// the WISPr sequence check starts fresh.
									ArrayList<String>cookies;
									cookies = new ArrayList<String>(param.cookies);
									param.init();
									userid_str = null;
									password_str = null;
									acceptCancel = false;
									polling_url = null;
									httpAccess.post(post_url, data, cookies, completePost);
									return;
								}else{
									param.error_loc +=".4";
									param.code = ERROR_CODE.ERROR_URL;
								}
							}
						}else {
							// WI2 retries an empty login page. At count 1 it sets 100 and
							// re-probes; completeRedirectLogin adds one (101) before fetching the
							// page again. A second miss at 101 sets 102 for one last probe; after
							// that the result is ERROR_URL.
							if(login_type == LoginType.WI2){
								// empty login page: check the redirect again
								if(param.redirect_count == 1 &&
										(param.result_data == null || param.result_data.length() == 0)){
									param.init();
									param.redirect_count = 100;
									httpAccess.setNextDelay(1000);
									httpAccess.getRedirect(
											Customize.REDIRECT_CHECK_URL(login_type),
											completeRedirectLogin);
									return;
								}
								if(param.redirect_count == 101){
									param.init();
									param.redirect_count = 102;
									httpAccess.setNextDelay(1000);
									httpAccess.getRedirect(
											Customize.REDIRECT_CHECK_URL(login_type),
											completeRedirectLogin);
									return;
								}
							}
							DebugLog.err(this,"completeGetLoginPage no login_url");
							param.error_loc +=".5";
							param.code = ERROR_CODE.ERROR_URL;
						}
					}
					returnToCaller(param);
				}
	};

	/**
	 * Handles the first redirect probe of a login. A redirect leads to the login page or a direct
	 * POST; no redirect either means already online or triggers a fallback probe.
	 */
	private HttpAccess.CallbackHandler completeRedirectLogin =
			new HttpAccess.CallbackHandler(){
				public void callbackHandler(WLANControlParam param){
					param.error_loc = "4";
					if(httpAccess == null){
						DebugLog.err(this,"completeRedirectLogin,httpAccess==null");
					}
					if(param.code == ERROR_CODE.ERROR_NO_ERROR){
						if(param.redirect_url.length() > 0 ){
							// parse redirect URL.
							URI uri = null;
							boolean bad_url = false;
							// A first NARITA redirect containing ":2111/" is discarded and
							// re-probed once, with count going 0→1.
							if(param.type == LoginType.NARITA && param.redirect_count==0 &&
									param.redirect_url.contains(":2111/") ){
									param.init();
									param.redirect_count = 1;
									httpAccess.getRedirect(
											Customize.REDIRECT_CHECK_URL(param.type),
											completeRedirectLogin);
									return;
							}
							try{
								uri = new URI(param.redirect_url);
							} catch (URISyntaxException e) {
								DebugLog.err(this,
										new StringBuilder("completeRedirectLogin invalid redirect url:").append(e).toString());
								// For these types an unparsable redirect URL is retried once with
								// spaces encoded as %20; any other type fails with ERROR_URL and
								// error_loc ".1".
								if(param.type == LoginType.WI2||
								   param.type == LoginType.UQ ||
								   param.type == LoginType.AU){
									// retry with spaces escaped
									param.redirect_url = param.redirect_url.replaceAll(" ", "%20");
									try{
										uri = new URI(param.redirect_url);
									}catch (URISyntaxException e2 ){
										param.error_loc +=".1";
										param.code = ERROR_CODE.ERROR_URL;
										uri = null;
									}
								}
								if(uri == null){
									param.error_loc +=".1";
									param.code = ERROR_CODE.ERROR_URL;
									uri = null;
								}
							}
							if(uri != null){
								// check scheme
								if(!uri.getScheme().equals("https")){
									bad_url = true;
								}
								if(bad_url){
									if(param.type == LoginType.NARITA ||
										param.type == LoginType.LIVEDOOR ||
										param.type == LoginType.LIVEDOOR_FON){
										bad_url = false;
									}
									else if(Customize.isWISPr(login_type)){
										// WISPr may use HTTP
										bad_url = false;
									}
								}
								if(!bad_url){
									// get login page.
									String url = param.redirect_url;
									// The count is carried across init(); a first redirect at 0
									// fetches the page at 1. The redirect URL is also saved as
									// other_param for the LIVEDOOR and AU page handlers.
									int redirect_count = param.redirect_count + 1;
									String other_param = param.redirect_url;
									param.init();
									param.redirect_count = redirect_count;
									param.on_logout = false;
									if((param.type == LoginType.LIVEDOOR) || (param.type == LoginType.LIVEDOOR_FON)){
										// The first LIVEDOOR redirect is followed by a further
										// probe of that URL; only the second fetches the login
										// page.
										if(param.redirect_count == 1 ){
											httpAccess.getRedirect(url, completeRedirectLogin);
											return;
										}
										param.other_param = other_param;
										httpAccess.get(url, completeGetLoginPage);
									}else if (param.type == LoginType.AU){
										param.other_param = other_param;
										httpAccess.get(url, completeGetLoginPage);
									}else if(param.type == LoginType.HOTSPOT){
										logout_url = null;
										String data = "login_name="+userid_str+
												"&password="+password_str;
										String arg = uri.getQuery();
										if(arg != null){
											data = data +"&"+arg;
										}
										// Hotspot POST
										try{
											uri = new URI(uri.getScheme()+"://"+uri.getHost()+uri.getPath());
										}catch (URISyntaxException e){
											param.error_loc +=".3";
											param.code = ERROR_CODE.ERROR_URL;
											uri = null;
										}
										if(uri == null){
											returnToCaller(param);
										}else{
											String post_url = uri.toString();
											ArrayList<String>cookies;
											cookies = new ArrayList<String>(param.cookies);
											param.init();
											userid_str = null;
											password_str = null;
											acceptCancel = false;
											httpAccess.post(post_url, data, cookies, completePost);
										}
									}else{
										httpAccess.get(url, completeGetLoginPage);
									}
									return;
								}else{
									// not https
									DebugLog.err(this,
											"completeRedirectLogin invalid https url");
									param.error_loc+=".2";
									param.code = ERROR_CODE.ERROR_URL;
								}
							}
						}else{
							DebugLog.err(this, "completeRedirectLogin no redirect URL");
							param.code = ERROR_CODE.ERROR_NO_REDIRECT;
						}
					}else{
						// No redirect during login. The two listed types get up to two extra
						// tries: a meta-refresh page triggers a re-probe after 2 s, otherwise the
						// fixed login page is fetched after 1 s at count 2.
						if(param.code == ERROR_CODE.ERROR_NO_REDIRECT){
							if(
							  (login_type == LoginType.NARITA ||
							   !Customize.isWISPr(login_type) && login_type == LoginType.UQ )
							  && (param.redirect_count <= 2) ){

								if(param.result_data != null){
									String check =  param.result_data.toLowerCase();
									if(check.contains("http-equiv=\"refresh\"")){
										int count = param.redirect_count + 1;
										param.init();
										param.next_delay = 2000;
										param.redirect_count = count;
										httpAccess.getRedirect(
												Customize.REDIRECT_CHECK_URL(login_type),
												completeRedirectLogin);
										return;
									}
								}
								param.init();
								param.redirect_count = 2;
								param.next_delay = 1000;
								// try login page
								httpAccess.get("http://1.1.1.1", completeGetLoginPage);
								return;
							}else{
								// Other types treat no redirect as already online and report
								// success; the logout target is dropped only if it belongs to
								// another type.
								param.code = ERROR_CODE.ERROR_NO_ERROR;
								if(login_type != logout_type){
									logout_type = LoginType.INVALID;
									logout_url = null;
								}
							}
						}else if(param.code == ERROR_CODE.ERROR_HTTP_ERROR &&
								param.http_code == 404 ){
							// HTTP 404 is passed on to the caller as is
						}
					}

					returnToCaller(param);
				}
	};

	/**
	 * After a logout request succeeds, the redirect probe decides the result; with on_logout set,
	 * completeCheckRedirect clears the logout state.
	 */
	private HttpAccess.CallbackHandler completeLogout =
			new HttpAccess.CallbackHandler(){
				public void callbackHandler(WLANControlParam param){
					param.error_loc = "5";
					if(httpAccess == null){
						DebugLog.err(this,"completeLogout,httpAccess==null");
					}
					// check logout result
					if(param.code == ERROR_CODE.ERROR_NO_ERROR){
						httpAccess.getRedirect(
								Customize.REDIRECT_CHECK_URL(param.type),
								completeCheckRedirect);
						return; // NOT return to caller
					}

					returnToCaller(param);
				}
	};
	/**
	 * Handles the redirect from this type's logout page by posting its confirmation. The URL is
	 * split at '?': "u?a=1" posts "a=1&ok=1" to u, and no query posts "ok=1".
	 */
	private HttpAccess.CallbackHandler completeHotspotRedirectLogout =
			new HttpAccess.CallbackHandler(){
				public void callbackHandler(WLANControlParam param){
					// Hotspot tunnel logout
					param.error_loc = "7";
					if(httpAccess == null){
						DebugLog.err(this,"completeHotspotRedirectLogout,httpAccess==null");
					}
					else{
						if(param.code == ERROR_CODE.ERROR_NO_ERROR){
							if(param.redirect_url != null){
								// next logout
								String[] urls = param.redirect_url.split("\\?");
								String url = urls[0];
								String data;
								if(urls.length < 2){
									data = "ok=1";
								}else{
									data = urls[1]+"&ok=1";
								}
								httpAccess.post(url, data, completeLogout);
								return;
							}
							// A success without a redirect URL, or no redirect at all, counts as
							// logged out.
							logout_url = null;
							logout_type = LoginType.INVALID;
							param.code = ERROR_CODE.ERROR_NO_ERROR;
						}
						else if(param.code == ERROR_CODE.ERROR_NO_REDIRECT){
							logout_url = null;
							logout_type = LoginType.INVALID;
							param.code = ERROR_CODE.ERROR_NO_ERROR;
						}

						returnToCaller(param);
					}
				}
	};

	/**
	 * Handles the logout probe. ERROR_NO_REDIRECT means open access, so a logout request is sent;
	 * a completed redirect means the portal is already intercepting.
	 */
	private HttpAccess.CallbackHandler completeRedirectLogout =
			new HttpAccess.CallbackHandler(){
				public void callbackHandler(WLANControlParam param){
					param.error_loc = "6";
					if(httpAccess == null){
						DebugLog.err(this,"completeRedirectLogout,httpAccess==null");
					}
					else{
						if(param.code ==ERROR_CODE.ERROR_NO_REDIRECT){
							URI uri = null;
							try{
								if(logout_url != null){
									uri = new URI(logout_url);
								}else{
									// Per-type default logout addresses are used when login left
									// no logout URL. Other types have nothing to call and report
									// success at once.
									if(param.type == LoginType.NARITA){
										uri = new URI("http://1.1.1.1");
									}else if(param.type == LoginType.DOCOMO){
										uri = new URI("http://logout.m-zone.jp");
									}else if(param.type == LoginType.HOTSPOT){
										uri = new URI("http://logout.hotspot.ne.jp");
									}else{
										logout_url = null;
										logout_type = LoginType.INVALID;
										param.code = ERROR_CODE.ERROR_NO_ERROR;
									}
								}
							} catch (URISyntaxException e) {
								DebugLog.err(this,
										new StringBuilder("completeRedirectLogout invalid redirect url:").append(e).toString());
								param.error_loc +=".1";
								param.code = ERROR_CODE.ERROR_URL;
								uri = null;
							}
							if(uri != null){
								String post_url = uri.toString();
								// on_logout is set after init() so the later callbacks treat the
								// replies as logout replies; cancellation is disabled from here
								// on.
								param.init();
								param.on_logout = true;
								acceptCancel = false;
								// WISPr and plain pages use a GET, the LIVEDOOR types POST with
								// the saved cookies, and this type follows a redirect chain.
								if( Customize.isWISPr(param.type)){
									// WISPr logout
									httpAccess.get(post_url, completeLogout);
									return;
								}else if((param.type == LoginType.LIVEDOOR) || (param.type == LoginType.LIVEDOOR_FON)){
									// LiveDoor logout
									String data = "original_url="+URLEncoder.encode(Customize.REDIRECT_CHECK_URL(param.type));
									httpAccess.post(post_url, data, logout_cookies, completeLogout);
									return;
								}else if(param.type == LoginType.HOTSPOT){
									httpAccess.getRedirect(post_url, completeHotspotRedirectLogout);
									return;
								}else{
									// plain logout page
									httpAccess.get(post_url, completeLogout);
									return;
								}
							}else{
								// no logout URL known
								param.code = ERROR_CODE.ERROR_NO_ERROR;
							}
						}else{
							if(param.code == ERROR_CODE.ERROR_HTTP_ERROR &&
									param.http_code == 404){
								// HTTP 404 is passed on to the caller as is
							}

							if(param.code == ERROR_CODE.ERROR_NO_ERROR){
								// UQ gets one recheck at count 1 before a redirect is accepted as
								// logged out.
								if( param.type == LoginType.UQ && param.redirect_count == 0){
									param.init();
									param.redirect_count = 1;
									httpAccess.getRedirect(
											Customize.REDIRECT_CHECK_URL(param.type),
											completeRedirectLogout);
									return;
								}
								logout_url = null;
								logout_type = LoginType.INVALID;
								param.code = ERROR_CODE.ERROR_NO_ERROR;
							}else{
								// Any other error is logged and passed through with the logout
								// target kept.
								DebugLog.err(this, (new StringBuilder("completeRedirectLogout error code=").append(param.code)).toString());
							}
						}

						returnToCaller(param);
					}
				}
	};
	/**
	 * A no-argument Handler binds to the constructing thread's Looper, so WLANControl must be
	 * created on a thread that has one.
	 */
	Handler LoginAicentHandler = new Handler();
	Thread LoginAicentThread;
	/**
	 * run() stores the code from Customize.logoutAicent in the shared paramBuffer and reports it
	 * on this worker thread. A Thread object can be started only once.
	 */
	Thread LogoutAicentThread = new Thread(new Runnable() {

		@Override
		public void run() {
			paramBuffer.code = Customize.logoutAicent();
			returnToCaller(paramBuffer);
		}
	});

}
