/*
 * Runs one HTTP GET or POST at a time on an AsyncTask worker and reports the result through
 * callbacks on the UI thread. Each request method writes its options into the single
 * WLANControlParam given to the constructor and starts a fresh HttpThreadClass. The worker fills
 * that same object with the status, response text, redirect target, WISPr data and merged cookies,
 * then hands it to the CallbackHandler. HttpURLConnection is never allowed to follow redirects
 * itself: they are either reported back (no_redirect) or followed by hand, with a hop limit. The
 * constructor turns off the JVM-wide http.keepAlive property and finish() restores it.
 */
package jp.co.galsalia.WifiConnect;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.X509TrustManager;

import jp.co.galsalia.WifiConnect.WLANControl.ERROR_CODE;
import jp.co.galsalia.WifiConnect.WLANControl.LoginType;
import jp.co.galsalia.WifiConnect.WLANControl.WLANControlParam;

/**
 * HTTPアクセス:HTTPアクセス機能を提供する<br>
 * WLANControlParamによる引数渡しを提供する(スレッドを生成する)<br>
 * <br>
 * 提供機能：<br>
 * HTTP GET（リダイレクト先へ遷移しない）<br>
 * HTTP GET（リダイレクト先へ遷移する）<br>
 * HTTP GET（ファイル蓄積）<br>
 * HTTP POST<br>
 * HTTP POST（リダイレクト先へ遷移しない）
 */
public class HttpAccess {
  /**
   * HTTP GETトランザクションの実行（リダイレクト先へ遷移せず、リダイレクト先URLを取得する）
   * 
   * @param url URL
   * @param handler 結果通知のハンドラー
   */
  public void getRedirect(String url, CallbackHandler handler) {
    // No Cookie headers go out on this request, because setupConnection adds cookies only when
    // no_redirect is false or post_redirect is true. A 3xx Location value ends up in
    // params.redirect_url.
    assert handler != null;
    mainCallback = handler;
    noCancelCallback = false;
    params.url = url;
    params.no_redirect = true;
    params.post_redirect = false;
    params.method = "GET";
    // Each request builds a new task object because an AsyncTask instance can be executed only
    // once.
    httpThread = new HttpThreadClass();
    httpThread.execute(params);
  }

  /**
   * HttpAccessオブジェクトの生成
   * 
   * @param param コントロールパラメータ
   */
  public HttpAccess(WLANControlParam param) {
    mainCallback = null;
    progressHandler = null;
    params = param;
    httpThread = null;
    noCancelCallback = false;

    // The property is read with "true" as its default, so an unset property counts as enabled and
    // is switched off. The saved value is what finish() writes back.
    defaultKeepAlive = System.getProperty("http.keepAlive", "true");
    if (defaultKeepAlive.equals("true")) {
      System.setProperty("http.keepAlive", "false");
    }
  }
  
  /**
   * HttpAccessオブジェクトの終了処理
   */
  public void finish() {
    // The callbacks are cleared before cancel(true), so a running request ends without any result
    // or progress callback.
    mainCallback = null;
    progressHandler = null;
    cancel(true);
    
    // Restores the process-wide keep-alive setting changed by the constructor. Until this runs,
    // every HttpURLConnection user in the process sees false.
    System.setProperty("http.keepAlive", defaultKeepAlive);
  }

  /**
   * The http.keepAlive value seen at construction, kept for finish().
   */
  private final String defaultKeepAlive;

  /**
   * HTTP GETトランザクションの実行（引数とCookieの設定無し)
   * 
   * @param url 遷移するURL
   * @param handler 結果通知のハンドラー
   */
  public void get(String url, CallbackHandler handler) {
    assert handler != null;
    get(url, null, handler);
  }

  /**
   * HTTP GETトランザクションの実行(引数無し、Cookie設定有り)
   * 
   * @param url URL
   * @param cookieList Cookieのリスト
   * @param handler 結果通知のハンドラー
   */
  public void get(String url, ArrayList<String> cookieList, CallbackHandler handler) {
    // A null cookieList keeps the cookies params already holds, so cookies merged from earlier
    // responses carry over. A non-null list is copied, so later merging does not touch the
    // caller's list.
    assert handler != null;
    mainCallback = handler;
    noCancelCallback = false;
    if (cookieList != null) {
      params.cookies = new ArrayList<String>(cookieList);
    }
    params.url = url;
    params.no_redirect = false;
    params.post_redirect = false;
    params.method = "GET";
    httpThread = new HttpThreadClass();
    httpThread.execute(params);
  }

  /**
   * HTTP GETトランザクションの実行(引数無し、Cookie設定無し、ファイル蓄積有り。)
   * 
   * @param url URL
   * @param filename ファイル蓄積先
   * @param handler 結果通知のハンドラー
   * @param progress プログレス
   */
  public void getToFile(String url, String filename, CallbackHandler handler, ProgressHandler progress) {
    assert handler != null;
    assert progress != null;
    assert filename != null;
    // toFile and toFileName stay on the shared params after this call. The body is written to the
    // file only when redirects are followed, which get() arranges by clearing no_redirect.
    params.toFile = true;
    params.toFileName = filename;
    progressHandler = progress;
    get(url, null, handler);
  }

  /**
   * 次回リクエストに使う遅延時間を設定する
   * 
   * @param delay 遅延時間
   */
  public void setNextDelay(int delay) {
    // Milliseconds the next request sleeps before connecting. mainThread resets it to 0, so it
    // applies to one request only.
    params.next_delay = delay;
  }

  /**
   * HTTP POSTトランザクションの実行（Cookie無し）
   * 
   * @param url URL
   * @param postdata 送信データ
   * @param handler 結果通知のハンドラー
   */
  public void post(String url, String postdata, CallbackHandler handler) {
    assert handler != null;
    // Passing a null cookie list leaves the cookies already stored in params in effect.
    post(url, postdata, null, handler);
  }

  /**
   * HTTP POSTトランザクションの実行(Cookie設定有り)
   * 
   * @param url URL
   * @param postdata ポストするデータ
   * @param cookieList Cookieのリスト
   * @param handler 結果通知のハンドラー
   */
  public void post(String url, String postdata, ArrayList<String> cookieList, CallbackHandler handler) {
    assert handler != null;
    if (cookieList != null) {
      params.cookies = new ArrayList<String>(cookieList);
    }
    mainCallback = handler;
    noCancelCallback = false;
    params.url = url;
    params.no_redirect = false;
    params.post_redirect = false;
    params.method = "POST";
    // A null postdata sends the POST without writing a body.
    params.post_data = postdata;
    httpThread = new HttpThreadClass();
    httpThread.execute(params);
  }

  /**
   * HTTP POSTトランザクションの実行(Cookie設定有り、リダイレクト先へ遷移しない)
   * 
   * @param url URL
   * @param postdata ポストするデータ
   * @param cookieList Cookieのリスト
   * @param handler 結果通知のハンドラー
   */
  public void postRedirect(String url, String postdata, ArrayList<String> cookieList, CallbackHandler handler) {
    assert handler != null;
    if (cookieList != null) {
      params.cookies = new ArrayList<String>(cookieList);
    }
    mainCallback = handler;
    noCancelCallback = false;
    params.url = url;
    // With both flags set, cookies are still sent, but a 3xx is reported through redirect_url
    // instead of being followed.
    params.no_redirect = true;
    params.post_redirect = true;
    params.method = "POST";
    params.post_data = postdata;
    httpThread = new HttpThreadClass();
    httpThread.execute(params);
  }

  /**
   * HTTPトランザクションを強制的にキャンセルする。
   * 
   * @param nocallback コールバックを返さない
   */
  public void cancel(boolean nocallback) {
    // noCancelCallback decides whether onCancelled calls mainCallback. true suppresses the
    // ERROR_CANCEL result.
    noCancelCallback = nocallback;
    if (httpThread != null) {
      // Only a running task that is not yet cancelled gets cancel(true). A pending or finished
      // task is just dropped.
      if (httpThread.getStatus() == AsyncTask.Status.RUNNING && httpThread.isCancelled() == false) {
        // cancel(true) interrupts the worker thread, which also ends a pending delay sleep before
        // the request is sent.
        httpThread.cancel(true);
      }
      // Clearing httpThread before onCancelled runs lets that handler see null and deliver
      // ERROR_CANCEL. If a new request starts in between, httpThread points to the new task and
      // the old handler steps aside.
      httpThread = null;
    }

  }

  // HTTPアクセスコールバック(結果通知)
  public interface CallbackHandler {
    
    /**
     * HTTPアクセス完了通知の受信ハンドラー
     * @param param　結果を格納したパラメタオブジェクト
     */
    public void callbackHandler(WLANControlParam param);
  }

  // プログレスハンドラー
  public interface ProgressHandler {
    /**
     * Receives -1 while connecting and 0 once the status code is read. During a file download with
     * a known length it gets 5 to 95 in steps of 5, then 100 at successful completion. Failures
     * send -100 to -105 for malformed URL, protocol, SSL, timeout, socket and other I/O errors in
     * that order.
     */
    public void callbackHandler(Integer progress);
  }

  /**
   * HTTPスレッド情報
   */
  private class HttpThreadClass extends AsyncTask<WLANControlParam, Integer, WLANControlParam> {
    /**
     * HttpThreadClassオブジェクトの生成
     */
    public HttpThreadClass() {
      // urlconn holds this task's open connection. Every path that disconnects it also sets it to
      // null, so later cleanup does not disconnect a stale object.
      urlconn = null;
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
    }
    
    /**
     * キャンセル処理。
     */
    @Override
    protected void onCancelled() {
      publishProgress(-999);
      super.onCancelled();
      // Runs on the UI thread. Disconnecting here releases the socket the worker may still be
      // using.
      if (urlconn != null) {
        urlconn.disconnect();
        urlconn = null;
      }
      // A newer request already owns the shared params, callback and httpThread: leave them to it.
      if (httpThread != null && httpThread != this) return;
      // Cancellation overrides any code the worker may already have set on the shared params.
      params.code = ERROR_CODE.ERROR_CANCEL;
      if (mainCallback != null) {
        if (!noCancelCallback) mainCallback.callbackHandler(params);
      } else {
         DebugLog.err(this, "onPostExecute():No Callback!");
      }
      httpThread = null;
    }

    @Override
    protected WLANControlParam doInBackground(WLANControlParam... params) {
      // The arguments are those given to execute(). With none, null is returned and onPostExecute
      // hands null to the callback.
      if (params.length < 1) {
        DebugLog.err(this, "doInBackground():No Param");
        return null;
      }
      // Starts from no error. mainThread may set ERROR_NO_REDIRECT or ERROR_HTTP_ERROR, and the
      // catches below override it on exceptions.
      params[0].code = ERROR_CODE.ERROR_NO_ERROR;
      try {
        // HttpAccess.this.params is the very object passed to execute(), so params[0] and the
        // outer field are one instance.
        mainThread(HttpAccess.this.params);
      } catch (MalformedURLException e) {
        DebugLog.err(this, "doInBackground()", "MalformedURLException=" + e);
        params[0].code = ERROR_CODE.ERROR_URL;
      } catch (ProtocolException e) {
        DebugLog.err(this, "doInBackground()", "ProtocolException=" + e);
        params[0].code = ERROR_CODE.ERROR_PARAMETER;
      } catch (SSLException e) {
        DebugLog.err(this, "doInBackground()", "SSLException=" + e);
        params[0].code = ERROR_CODE.ERROR_SSL;
      } catch (SocketTimeoutException e) {
        DebugLog.err(this, "doInBackground()", "SocketTimeoutException=" + e);
        params[0].code = ERROR_CODE.ERROR_TIMEOUT;
      } catch (IOException e) {
        DebugLog.err(this, "doInBackground()", "IOException=" + e);
        params[0].code = ERROR_CODE.ERROR_NETWORK;
      }
      return params[0];
    }
    
    /**
     * プログレス表示通知
     */
    @Override
    protected void onProgressUpdate(Integer... val) {
      super.onProgressUpdate(val);
      // Only the first value is forwarded, and nothing happens without a progress handler.
      if (progressHandler != null) progressHandler.callbackHandler(val[0]);
    }

    /**
     * 完了通知
     */
    @Override
    protected void onPostExecute(WLANControlParam param) {
      super.onPostExecute(param);
      if (urlconn != null) {
        urlconn.disconnect();
        urlconn = null;
      }
      // httpThread is cleared before the callback, so the callback can start the next request on
      // this object.
      httpThread = null;
      if (mainCallback != null) {
        mainCallback.callbackHandler(param);
      } else {
        DebugLog.err(this, "onPostExecute():No Callback!");
      }

    }

    /**
     * HttpConnection接続情報の設定処理
     * 
     * @param urlconn HTTP/HTTPSアクセスのハンドル
     * @param method 接続メソッド
     * @param timeout タイムアウト
     * @param login_type ログインの型
     * @param https HTTPS接続かどうか
     * @throws ProtocolException
     */
    private void setupConnection(HttpURLConnection urlconn, String method, int timeout, LoginType login_type, boolean https)
        throws ProtocolException {
      if (urlconn == null) {
        DebugLog.err(this, "setupConnection(),urlconn=null");
        return;
      }
      // メソッド設定(GET,POST)
      urlconn.setRequestMethod(method);
      // A POST enables the output stream and sets Content-Type to params.content_type, or to
      // form-urlencoded when that is null.
      if (method.equals("POST")) {
        urlconn.setDoInput(true);
        urlconn.setDoOutput(true);
        // content_typeが設定されていればリクエストに追加する
        if (HttpAccess.this.params.content_type != null) {
          urlconn.addRequestProperty("Content-Type", HttpAccess.this.params.content_type);
        } else {
          urlconn.addRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        }
      } else {
        urlconn.setDoInput(true);
        urlconn.setDoOutput(false);
      }

      // Together with keep-alive being off, Connection: close makes each request use its own
      // socket.
      urlconn.addRequestProperty("Accept-Language", "ja");
      // 接続クローズ
      urlconn.addRequestProperty("Connection", "close");

      // クッキーを設定する
      if (!HttpAccess.this.params.cookies.isEmpty() && (!HttpAccess.this.params.no_redirect || HttpAccess.this.params.post_redirect)) {
        for (String cookieData : HttpAccess.this.params.cookies) {
          // Set-Cookieが含まれていた時にその節を除去する
          int endPos = cookieData.indexOf(";");
          // Stored entries may be raw Set-Cookie values, so only the text before the first ';' is
          // sent. For example, "sid=9; Path=/" sends "sid=9".
          if (endPos >= 0) cookieData = cookieData.substring(0, endPos);
          urlconn.addRequestProperty("Cookie", cookieData);
        }
      }
      urlconn.addRequestProperty("User-Agent", "UQWifiConnect");
      // タイムアウト、キャッシュ、リダイレクト等の設定
      urlconn.setConnectTimeout(timeout);
      urlconn.setReadTimeout(timeout);
      urlconn.setUseCaches(false);
      urlconn.setAllowUserInteraction(false);
      // Redirects are left to mainThread so it can capture the Location, read the WISPr body and
      // control which requests carry cookies.
      urlconn.setInstanceFollowRedirects(false);
    }

    /**
     * リダイレクトチェック（リダイレクト先の接続までを実施する。)
     * 
     * @param c HTTP接続
     * @param param WLANControlParam
     * @return リダイレクト先の接続IO後のオブジェクト。失敗時にはnull
     * @throws MalformedURLException
     * @throws ProtocolException
     * @throws IOException
     */
    private HttpURLConnection openConnectionCheckRedirects(HttpURLConnection c, WLANControlParam param) throws MalformedURLException, ProtocolException, IOException {
      boolean redir;
      int redirects = 0;

      do {
        redir = false;
        // リダイレクト(3xx)が返ってきていた場合下記を実行
        int stat = c.getResponseCode();
        // Counts 300, 301, 302, 303, 305 and 307 as redirects. 304 and 306 are excluded.
        if (stat >= HttpURLConnection.HTTP_MULT_CHOICE && stat <= 307 && stat != 306 && stat != HttpURLConnection.HTTP_NOT_MODIFIED) {
          // The WISPr body is taken from the first redirect response only while param.wispr_data
          // is still null, so later hops never overwrite it.
          if (param.wispr_data == null) {
            // リダイレクト処理時に中身の読み込みを行う(WISPr)
            InputStream is = c.getInputStream();
            if (is != null) {
              param.wispr_data = readWISPrData(is);
              is.close();
            }
          }

          // ヘッダからリダイレクト先URLを取得
          final URL base = c.getURL();
          final String loc = c.getHeaderField("Location");
          URL target = null;
          // リダイレクト先URLを設定
          if (loc != null) {
            target = new URL(base, loc);
          }
          // 再接続のため接続をclose
          c.disconnect();

          // リダイレクト先が無い場合、http/https以外の場合、
          // リダイレクト回数が多すぎる場合はプロトコルエラー
          if (target == null || (!target.getProtocol().equals("http") && !target.getProtocol().equals("https")) || redirects >= 15) {
            throw new ProtocolException("illegal URL redirect");
          }
          redir = true;

          // リダイレクト先URLへ再接続
          c = (HttpURLConnection) target.openConnection();
          if (c == null) {
            return c;
          }

          // 再接続
          setupConnection(c, "GET", param.timeout, param.type, target.getProtocol().equals("https"));
          // The next loop pass calls getResponseCode on this connection to see whether it
          // redirects again.
          c.connect();

          redirects++;
        }
      } while (redir);
      // Returns the last connection opened, whose response is not one of the redirect codes.
      return c;
    }

    /**
     * ストリームからWISPrデータを読み出す
     * 
     * @param is 読み出し元ストリーム
     * @return WISPrデータ
     */
    private final String readWISPrData(InputStream is) {
      // Appends the lines with no separators and treats an IOException as end of input, keeping
      // what was read so far. It returns whatever Customize.getWISPrData yields for that text.
      String ret = null;
      if (is != null) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is), 8192);
        StringBuffer buf = new StringBuffer();
        String line = null;
        while (true) {
          try {
            line = reader.readLine();
          } catch (IOException e) {
            DebugLog.err(this, "readWISPrData(),IOException," + e);
            line = null;
          }
          if (line == null) break;
          buf.append(line);
        }
        ret = Customize.getWISPrData(new String(buf));
        try {
          // Closing the reader also closes the wrapped stream, so the caller's later is.close()
          // repeats the close.
          reader.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
      return ret;
    }
    
  public class MyX509TrustManager implements X509TrustManager {

  	public MyX509TrustManager(final KeyStore keystore) throws NoSuchAlgorithmException, KeyStoreException {
  		// 特に何もしない
  	  
  	}
  	
  	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
  		// 特に何もしない
  	}
  	
  	
  	public X509Certificate[] getAcceptedIssuers() {	return null; }
  	
  	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
  		if (chain != null && chain.length == 1) {
  			chain[0].checkValidity();
  		}
  	}
  }   
    
    /**
     * HTTPのメイン実行スレッド
     * 
     * @param params HTTP接続パラメタ
     * @throws MalformedURLException
     * @throws ProtocolException
     * @throws SSLException
     * @throws SocketTimeoutException
     * @throws IOException
     */
    private void mainThread(WLANControlParam... params) throws MalformedURLException, ProtocolException, SSLException, SocketTimeoutException, IOException {
      // Only params[0] is used. The timeout in milliseconds covers both connect and read. The
      // login type checked next forces it to 60000 on the shared params.
      WLANControlParam param = params[0];
      // NARITAは60秒
      if (param.type == LoginType.NARITA) param.timeout = 60000;
      // 指定された遅延時間を消費する
      if (param.next_delay != 0) {
        try {
          // An interrupt from cancel(true) ends the sleep early. The exception is only logged, and
          // the isCancelled() check below decides what happens next.
          Thread.sleep(param.next_delay);
        } catch (InterruptedException e) {
          DebugLog.err(this, "mainThread(),delay canceled," + e);
        }
        // Resetting the delay here means setNextDelay affects a single request.
        param.next_delay = 0;
        // A cancel during the delay means the request is not sent at all.
        if (isCancelled()) return;
      }

      BufferedReader reader = null;
      BufferedInputStream inputStream = null;
      BufferedOutputStream outputStream = null;

      try {
        // An unparseable URL throws MalformedURLException here, before any connection exists.
        URL url = new URL(param.url);

        boolean urlcontainsSSL = url.getProtocol().equals("https");
        urlconn = (HttpURLConnection) url.openConnection();
        // AUのみ特殊動作
        if (param.method.equals("POST")) {
          if (param.type == LoginType.AU) {
            // AUのみ、タイムアウトを25sに設定
            param.timeout = 25000;
          }
        }
        setupConnection(urlconn, param.method, param.timeout, param.type, urlcontainsSSL);
        // 接続中を通知
        publishProgress(-1);
        
        // 接続
        urlconn.connect();
        // The body is written after connect(). The following getResponseCode() completes the
        // exchange and reads the status.
        if (param.method.equals("POST") && param.post_data != null) {
          OutputStream os = urlconn.getOutputStream();
          if (os != null) {
            // OutputStreamWriter uses the platform default charset to encode post_data.
            OutputStreamWriter osw = new OutputStreamWriter(os);
            osw.write(param.post_data);
            osw.flush();
            osw.close();
          }
        }
        param.http_code = urlconn.getResponseCode();
        publishProgress(0);
        // In this mode ERROR_NO_ERROR means a Location was captured. ERROR_NO_REDIRECT means
        // either a 3xx without Location or a plain 200, whose body is then read into result_data.
        if (param.no_redirect) {
          if (param.http_code >= HttpURLConnection.HTTP_MULT_CHOICE && param.http_code <= 307 && param.http_code != 306 && param.http_code != HttpURLConnection.HTTP_NOT_MODIFIED) {
            // リダイレクトURLを取得します
            param.redirect_url = urlconn.getHeaderField("Location");
            if (param.redirect_url == null) {
              param.code = ERROR_CODE.ERROR_NO_REDIRECT;
            } else {
              param.code = ERROR_CODE.ERROR_NO_ERROR;
              // For one login type, the redirect body is also parsed for WISPr data, unless some
              // already exists.
              if (param.type == LoginType.AU && param.wispr_data == null) {
                // リダイレクト処理時に中身の読み込みを行う(WISPr)
                InputStream is = urlconn.getInputStream();
                if (is != null) {
                  param.wispr_data = readWISPrData(is);
                  is.close();
                }
              }
            }
          } else if (param.http_code == HttpURLConnection.HTTP_OK) {
            // 200だった場合はオッケー
            param.code = ERROR_CODE.ERROR_NO_REDIRECT;
            InputStream is = urlconn.getInputStream();
            if (is != null) {
              reader = new BufferedReader(new InputStreamReader(is), 8192);
            }
          } else {
            param.code = ERROR_CODE.ERROR_HTTP_ERROR;
          }
        } else {
          // リダイレクト処理
          if (param.http_code >= HttpURLConnection.HTTP_MULT_CHOICE && param.http_code <= 307 && param.http_code != 306 && param.http_code != HttpURLConnection.HTTP_NOT_MODIFIED) {
            // リダイレクト処理
            HttpURLConnection new_urlconn = openConnectionCheckRedirects(urlconn, param);
            if (new_urlconn != null) {
              // リダイレクト処理の解放と再設定
              urlconn.disconnect();
              urlconn = null;
              // リダイレクト処理時に接続したHttpUrlConnectionを設定する
              param.http_code = new_urlconn.getResponseCode();
              urlconn = new_urlconn;
            }
          }
          // リダイレクト処理が行われた場合、ここから処理される。
          if (param.http_code != HttpURLConnection.HTTP_OK) {
            // Any final status other than 200 gives ERROR_HTTP_ERROR and skips reading the body,
            // including a 304. A followed chain that ends in 200 keeps ERROR_NO_ERROR.
            param.code = ERROR_CODE.ERROR_HTTP_ERROR;
          } else {
            // 正常時処理
            if (!param.toFile) {
              reader = new BufferedReader(new InputStreamReader(urlconn.getInputStream()), 8192);
            } else {
              inputStream = new BufferedInputStream(urlconn.getInputStream(), 8192);
              // FileOutputStream creates the file or truncates an existing one.
              outputStream = new BufferedOutputStream(new FileOutputStream(param.toFileName));
            }
          }
        }
        // 結果の処理1（リダイレクト先へ遷移しない場合はファイル蓄積とCookie処理を行わない）
        if (!param.toFile || param.no_redirect) {
          // Each line is followed by "\n" when appendCR is set, otherwise by a space. For example,
          // lines "a" and "b" give "a\nb\n" or "a b ".
          if (reader != null) {
            StringBuffer buf = new StringBuffer();
            String line = null;
            while (true) {
              line = reader.readLine();
              if (line == null) break;
              buf.append(line);
              if (param.appendCR) {
                buf.append("\n");
              } else {
                buf.append(" ");
              }
            }
            param.result_data = new String(buf);
            reader.close();
            reader = null;
          }
        } else {
          // ファイル蓄積処理
          int recsize;
          int next_progress = 5;
          int total_rec = 0;
          // getContentLength() returns -1 when the length is unknown. Percentage progress is then
          // skipped, and only 0 and 100 are reported.
          recsize = urlconn.getContentLength();
          if (inputStream != null && outputStream != null) {
            byte[] buf = new byte[8192];
            int len;
            do {
              len = inputStream.read(buf);
              if (len < 0) break;
              outputStream.write(buf, 0, len);
              total_rec += len;
              if (recsize > 0) {
                // The multiplication is done in long so large files cannot overflow. At most one
                // 5% step is sent per chunk: with 100000 bytes, a first read of 8192 (8%) sends 5,
                // and the next, at 16%, sends 10.
                if (next_progress <= ((total_rec * 100L) / recsize)) {
                  // 100 is not sent from the loop. mainThread sends it once everything has
                  // finished.
                  if (next_progress < 100) {
                    publishProgress(next_progress);
                  }
                  next_progress += 5;
                }
              }
            } while (true);
          } else {
            DebugLog.err(this, "mainThread()", "inputstream or outputstream open error");
          }
          if (inputStream != null) {
            inputStream.close();
            inputStream = null;
          }
          if (outputStream != null) {
            outputStream.close();
            outputStream = null;
          }
        }

        // Cookies are merged only when redirects are followed and only for the login types listed.
        // The headers come from the final connection, so Set-Cookie values from intermediate hops
        // are not captured.
        if (!param.no_redirect && (param.type == LoginType.LIVEDOOR || param.type == LoginType.FON || param.type == LoginType.LIVEDOOR_FON || param.type == LoginType.WI2)) {
          Map<String, List<String>> headers = urlconn.getHeaderFields();
          List<String> cookies = null;
          Set<Map.Entry<String, List<String>>> entries = headers.entrySet();
          for (Entry<String, List<String>> ent : entries) {
            if (ent == null) continue;
            String key = ent.getKey();
            // Header names are compared without regard to case, and the null key of the status
            // line is skipped. Only the first matching entry's values are used.
            if (key != null && key.compareToIgnoreCase("set-cookie") == 0) {
              cookies = ent.getValue();
              break;
            }
          }
          if (cookies != null) {
            for (String cookieStr : cookies) {
              int ith = 0;
              boolean found=false;
              // The name is the text before the first '='. When there is no '=', the whole string
              // serves as the name.
              int pos = cookieStr.indexOf("=");
              String key = cookieStr;
              if (pos >= 0) key = cookieStr.substring(0, pos);

              for (String str : param.cookies) {
                // A new cookie replaces the first stored entry with the same name; otherwise it is
                // appended. For example, "sid=9; Path=/" replaces a stored "sid=1" but not "usid=1".
                if ((str + "=").startsWith(key + "=")) {
                  found = true;
                  param.cookies.set(ith, cookieStr);
                  break;
                }
                ith++;
              }
              if (!found) {
                // An unmatched cookie is added at the end of the list, keeping the existing order.
                param.cookies.add(cookieStr);
              }
            }
          }
        }
      } catch (SSLException e) {
        // Each catch logs the error and sends its negative progress code. It then closes whatever
        // was opened, drops urlconn and rethrows, so doInBackground can set the error code.
        DebugLog.err(this, "mainThread()", "SSLException=" + e);
        publishProgress(-102);
        if (urlconn != null) {
          if (reader != null) {
            try {
              reader.close();
            } catch (IOException e2) {
              DebugLog.err(this, "mainThread(),reader.Close error=" + e2);
            }
          }
          urlconn.disconnect();
          urlconn = null;
        }
        if (inputStream != null) inputStream.close();
        if (outputStream != null) outputStream.close();
        throw e;
      } catch (SocketTimeoutException e) {
        DebugLog.err(this, "mainThread()", "SocketTimeoutException=" + e);
        publishProgress(-103);
        if (urlconn != null) {
          if (reader != null) {
            try {
              reader.close();
            } catch (IOException e2) {
              DebugLog.err(this, "mainThread(),reader.Close error=" + e2);
            }
          }
          urlconn.disconnect();
          urlconn = null;
        }
        if (inputStream != null) inputStream.close();
        if (outputStream != null) outputStream.close();
        throw e;
      } catch (SocketException e) {
        DebugLog.err(this, "mainThread()", "SocketException=" + e);
        publishProgress(-104);
        if (urlconn != null) {
          if (reader != null) {
            try {
              reader.close();
            } catch (IOException e2) {
              DebugLog.err(this, "mainThread(),reader.Close error=" + e2);
            }
          }
          urlconn.disconnect();
          urlconn = null;
        }
        if (inputStream != null) inputStream.close();
        if (outputStream != null) outputStream.close();
        throw e;
      } catch (ProtocolException e) {
        DebugLog.err(this, "mainThread()", "ProtocolException=" + e);
        publishProgress(-101);
        if (urlconn != null) {
          if (reader != null) {
            try {
              reader.close();
            } catch (IOException e2) {
              DebugLog.err(this, "mainThread(),reader.Close error=" + e2);
            }
          }
          urlconn.disconnect();
          urlconn = null;
        }
        if (inputStream != null) inputStream.close();
        if (outputStream != null) outputStream.close();
        throw e;
      } catch (MalformedURLException e) {
        DebugLog.err(this, "mainThread()", "MalformedURLException=" + e);
        publishProgress(-100);
        if (urlconn != null) {
          if (reader != null) {
            try {
              reader.close();
            } catch (IOException e2) {
              DebugLog.err(this, "mainThread(),reader.Close error=" + e2);
            }
            urlconn.disconnect();
            urlconn = null;
          }
          if (inputStream != null) inputStream.close();
          if (outputStream != null) outputStream.close();
        }
        throw e;
      } catch (IOException e) {
        DebugLog.err(this, "mainThread()", "IOException=" + e);
        publishProgress(-105);
        if (urlconn != null) {
          if (reader != null) {
            try {
              reader.close();
            } catch (IOException e2) {
              DebugLog.err(this, "mainThread(),reader.Close error=" + e2);
            } catch (Exception e2) {
              DebugLog.err(this, "mainThread(),reader.Close error=" + e2);
            }
          }
          try {
            // The status code is recorded even on failure when it can be read, and the error body
            // is read to its end before disconnecting. An IOException here is only logged, so the
            // original exception still propagates.
            param.http_code = urlconn.getResponseCode();
            {
              InputStream is = urlconn.getErrorStream();
              if (is != null) {
                BufferedReader ereader = new BufferedReader(new InputStreamReader(is), 8192);
                String line;
                while ((line = ereader.readLine()) != null)
                  ;
                ereader.close();
              }
            }
          } catch (IOException e2) {
            DebugLog.err(this, "mainThread(),reader.Close error=" + e2);
          }
          urlconn.disconnect();
          urlconn = null;
        }
        if (inputStream != null) inputStream.close();
        if (outputStream != null) outputStream.close();
        String errmsg;
        errmsg = e.getMessage();
        // An I/O error whose message ends in "was not verified" is rethrown as
        // SSLPeerUnverifiedException, so doInBackground reports ERROR_SSL instead of
        // ERROR_NETWORK.
        if (errmsg != null && errmsg.endsWith("was not verified")) {
          throw new SSLPeerUnverifiedException(null);
        }
        throw e;
      }
      // Sent only after the body, the file and the cookies have all been handled without an
      // exception.
      publishProgress(100);
      urlconn.disconnect();
      urlconn = null;
    }

    HttpURLConnection urlconn = null;
  }

  /********************************************************************************/
  /*
   * private フィールド
   */
  private CallbackHandler mainCallback = null;
  /**
   * Set only by getToFile and kept for later requests until finish() clears it.
   */
  private ProgressHandler progressHandler = null;
  /**
   * One parameter object shared by the caller and every worker task. It carries both the request
   * options and the results.
   */
  private WLANControlParam params = null;
  /**
   * The task started last, or null. cancel(), onPostExecute and onCancelled clear it.
   */
  private HttpThreadClass httpThread = null;
  /**
   * Being static, one value is shared by every HttpAccess instance. Each request method resets it
   * to false.
   */
  private static boolean noCancelCallback = false;
}
