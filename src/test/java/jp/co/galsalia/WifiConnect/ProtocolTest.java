/*
 * Tests of the login rules. WLANControl.login runs against the simulated network from startNet,
 * with the SSID set by wifi. Customize's WISPr extraction runs on pages fetched from that network.
 * HttpAccess runs against a JDK HttpServer on a free local port. Every request reports through a
 * callback that sets the shared result field. That field is cleared before each request, so settle
 * waits for the new reply rather than a stale one.
 */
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
import java.util.List;

import org.junit.Test;

import jp.co.galsalia.WifiConnect.WLANControl.ERROR_CODE;
import jp.co.galsalia.WifiConnect.WLANControl.LoginType;
import jp.co.galsalia.WifiConnect.WLANControl.WLANControlParam;

/** The rules the login rests on: WLANControl's reply handling, the WISPr parsing, HttpAccess's redirects. */
public class ProtocolTest extends AppTestBase {
    private WLANControlParam result;

    private ERROR_CODE login(LoginType type) throws Exception {
        // Customize.init(app) is called before each login. Only the code is returned, while the
        // whole reply stays in result for tests that check more of it.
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
        // With no logoff URL in the reply, the UQ login fails with ERROR_AUTH, while the WI2 login
        // on the same server succeeds. loggedIn is reset first so that the second login starts
        // from a logged-out gateway.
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
        // lastUserName staying null shows the credentials were never sent to the plain-http URL.
        assertEquals(null, net.lastUserName);
    }

    @Test
    public void noticeWithoutMethod_isNoBrowserNotice() throws Exception {
        startNet("user1", "secret").browserUrl = "http://notice.example/a";
        net.noticeMethod = null;
        wifi("UQ_Wi-Fi", -50);
        assertEquals(ERROR_CODE.ERROR_NO_ERROR, login(LoginType.UQ));
        // A notice URL with no method still lets the login succeed, but it leaves
        // browser_external_url unset.
        assertNull(result.browser_external_url);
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
        // wifi_square is the SSID the WI2 login above succeeds on, yet a UQ login there gives
        // ERROR_SSID.
        assertEquals(ERROR_CODE.ERROR_SSID, login(LoginType.UQ));
    }

    private static String fetch(String url, String post) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (post != null) {
            // setDoOutput turns the request into a POST; when post is null it stays a GET.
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
        // The gateway page's LoginURL points back at /auth on the same server, which is where the
        // credentials are posted next.
        assertTrue(Customize.getWISPrData(page).contains("<LoginURL>" + net.base() + "/auth</LoginURL>"));
        // Turning every \n into \r\n must not change the extracted block.
        assertEquals(Customize.getWISPrData(page), Customize.getWISPrData(page.replace("\n", "\r\n")));
        assertNull(Customize.getWi2NotificationData(page));

        String reply = fetch(net.base() + "/auth", "UserName=user1&Password=secret");
        assertTrue(Customize.getWISPrData(reply).startsWith("<AuthenticationReply><MessageType>120</MessageType><ResponseCode>50"));
        // The success reply carries the notice URL in its Wi2 notification block, while the login
        // page above carries none.
        assertTrue(Customize.getWi2NotificationData(reply).contains("<RedirectionURL>http://notice.example/a</RedirectionURL>"));

        // Two null cases: a WISPAccessGatewayParam element with no XML declaration before it, and
        // a declaration followed only by some other element.
        assertNull(Customize.getWISPrData("<html><!-- no xml here --><WISPAccessGatewayParam>x</WISPAccessGatewayParam></html>"));
        assertNull(Customize.getWISPrData("<html><!-- <?xml version=\"1.0\"?> <Other/> --></html>"));
    }

    private WLANControlParam get(String url) throws Exception {
        result = null;
        new HttpAccess(new WLANControlParam(app)).get(url, p -> result = p);
        settle(() -> result != null);
        return result;
    }

    private WLANControlParam await(Runnable request) throws Exception {
        result = null;
        // The request must set result from its own callback, since settle waits for result to
        // become non-null.
        request.run();
        settle(() -> result != null);
        return result;
    }

    @Test
    public void httpAccess_redirectsCookiesAndCancel() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // The handler routes by path. /a redirects to /b. /loop redirects to the relative "loop",
        // which resolves to itself. /set* returns its query as Set-Cookie. /echo returns the
        // received Cookie headers as a list string, or "null" when there are none. /slow answers
        // after 500 ms. Every other path answers "done".
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            List<String> cookies = ex.getRequestHeaders().get("Cookie");
            byte[] body = (path.equals("/echo") ? String.valueOf(cookies) : "done").getBytes(StandardCharsets.UTF_8);
            if (path.equals("/a")) ex.getResponseHeaders().add("Location", "/b");
            if (path.equals("/loop")) ex.getResponseHeaders().add("Location", "loop");
            if (path.startsWith("/set")) ex.getResponseHeaders().add("Set-Cookie", ex.getRequestURI().getQuery());
            if (path.equals("/slow")) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            ex.sendResponseHeaders(path.equals("/a") || path.equals("/loop") ? 302 : 200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        try {
            String base = "http://localhost:" + server.getAddress().getPort();
            WLANControlParam p = get(base + "/a");
            assertEquals(ERROR_CODE.ERROR_NO_ERROR, p.code);
            assertEquals(200, p.http_code);
            // The redirect from /a is followed to /b, and result_data comes back as "done"
            // followed by a line break.
            assertEquals("done ", p.result_data.replace('\n', ' '));

            // A redirect to itself ends with ERROR_PARAMETER instead of looping forever.
            assertEquals(ERROR_CODE.ERROR_PARAMETER, get(base + "/loop").code);

            // Set-Cookie replaces the cookie of the same name only; the list can be handed back.
            WLANControlParam param = new WLANControlParam(app);
            param.type = LoginType.WI2;
            HttpAccess http = new HttpAccess(param);
            await(() -> http.get(base + "/set?usid=1", r -> result = r));
            await(() -> http.get(base + "/set?sid=2", r -> result = r));
            // A cookie with a new name is appended after the existing one, so the list keeps the
            // order in which the cookies were set.
            assertEquals(List.of("usid=1", "sid=2"), param.cookies);
            await(() -> http.post(base + "/echo", "", param.cookies, r -> result = r));
            assertTrue(result.result_data, result.result_data.contains("usid=1"));

            // A request started after a cancel gets its own result, not the cancelled one's.
            WLANControlParam after = await(() -> {
                http.get(base + "/slow", r -> result = r);
                // cancel(false) arrives while /slow is still being answered. result is taken from
                // whichever callback fires first, so this passes only if the cancelled request
                // does not deliver an error ahead of /b's reply.
                http.cancel(false);
                http.get(base + "/b", r -> result = r);
            });
            assertEquals(ERROR_CODE.ERROR_NO_ERROR, after.code);
        } finally {
            server.stop(0);
        }
    }
}
