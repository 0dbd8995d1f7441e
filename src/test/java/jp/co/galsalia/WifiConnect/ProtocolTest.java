package jp.co.galsalia.WifiConnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import jp.co.galsalia.WifiConnect.WLANControl.ERROR_CODE;
import jp.co.galsalia.WifiConnect.WLANControl.LoginType;
import jp.co.galsalia.WifiConnect.WLANControl.WLANControlParam;

/** The rules the login rests on: WLANControl's reply handling, the WISPr parsing, HttpAccess's redirects. */
public class ProtocolTest extends AppTestBase {
    private WLANControlParam result;

    private ERROR_CODE login(LoginType type) throws Exception {
        Customize.init(app);
        result = null;
        new WLANControl(app).login(type, "user1", "secret", p -> result = p, 0);
        settle(() -> result != null);
        return result.code;
    }

    @Test
    public void successWithoutLogoffUrl_isAuthErrorUnlessIgnoreLogout() throws Exception {
        startNet("user1", "secret").sendLogoff = false;
        wifi("UQ_Wi-Fi", -50);
        assertEquals(ERROR_CODE.ERROR_AUTH, login(LoginType.UQ));
        wifi("wifi_square", -50);
        net.loggedIn = false;
        assertEquals(ERROR_CODE.ERROR_NO_ERROR, login(LoginType.WI2));
    }

    @Test
    public void plainHttpLoginUrl_isRefused() throws Exception {
        startNet("user1", "secret").plainLoginUrl = true;
        wifi("UQ_Wi-Fi", -50);
        assertEquals(ERROR_CODE.ERROR_URL, login(LoginType.UQ));
        assertEquals(null, net.lastUserName);
    }

    @Test
    public void pendingLogin_isPolledAtLoginResultsUrl() throws Exception {
        startNet("user1", "secret").polling = true;
        wifi("UQ_Wi-Fi", -50);
        assertEquals(ERROR_CODE.ERROR_NO_ERROR, login(LoginType.UQ));
        assertTrue(net.loggedIn);
    }

    @Test
    public void wrongSsidForType_isSsidError() throws Exception {
        startNet("user1", "secret");
        wifi("wifi_square", -50);
        assertEquals(ERROR_CODE.ERROR_SSID, login(LoginType.UQ));
    }

    private static String fetch(String url, String post) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (post != null) {
            c.setDoOutput(true);
            try (OutputStream os = c.getOutputStream()) {
                os.write(post.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void wisprParsing_ofGatewayPages() throws Exception {
        startNet("user1", "secret").browserUrl = "http://notice.example/a";
        String page = fetch(net.base() + "/login", null);
        assertTrue(Customize.getWISPrData(page).contains("<LoginURL>" + net.base() + "/auth</LoginURL>"));
        assertNull(Customize.getWi2NotificationData(page));

        String reply = fetch(net.base() + "/auth", "UserName=user1&Password=secret");
        assertTrue(Customize.getWISPrData(reply).startsWith("<AuthenticationReply><MessageType>120</MessageType><ResponseCode>50"));
        assertTrue(Customize.getWi2NotificationData(reply).contains("<RedirectionURL>http://notice.example/a</RedirectionURL>"));

        assertNull(Customize.getWISPrData("<html><!-- no xml here --><WISPAccessGatewayParam>x</WISPAccessGatewayParam></html>"));
        assertNull(Customize.getWISPrData("<html><!-- <?xml version=\"1.0\"?> <Other/> --></html>"));
    }

    private WLANControlParam get(String url) throws Exception {
        result = null;
        new HttpAccess(new WLANControlParam(app)).get(url, p -> result = p);
        settle(() -> result != null);
        return result;
    }

    @Test
    public void httpAccess_followsRelativeRedirects_upToTheLimit() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            byte[] body = "done".getBytes(StandardCharsets.UTF_8);
            if (path.equals("/a")) ex.getResponseHeaders().add("Location", "/b");
            if (path.equals("/loop")) ex.getResponseHeaders().add("Location", "loop");
            ex.sendResponseHeaders(path.equals("/b") ? 200 : 302, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        try {
            String base = "http://localhost:" + server.getAddress().getPort();
            WLANControlParam p = get(base + "/a");
            assertEquals(ERROR_CODE.ERROR_NO_ERROR, p.code);
            assertEquals(200, p.http_code);
            assertEquals("done ", p.result_data.replace('\n', ' '));

            assertEquals(ERROR_CODE.ERROR_PARAMETER, get(base + "/loop").code);
        } finally {
            server.stop(0);
        }
    }
}
