/*
 * Stand-in for the network that the app talks to: a WISPr hotspot gateway and the AP-list
 * server. Not a real gateway. It runs in-process on loopback ports; pointJvm() makes the JVM's
 * proxy settings send the app's fixed URLs to it, so no request leaves this machine.
 *
 * - Plain proxied requests (the redirect-check URLs): 302 to its login page until logged in,
 *   then 200.
 * - https://localhost:PORT/login: a WISPr Redirect with the LoginURL.
 * - POST https://localhost:PORT/auth (UserName, Password): checks the one account it was given;
 *   a WI2 login's id may end in "@uq". Variants: no LogoffURL, a plain-http LoginURL, or a pending
 *   reply whose LoginResultsURL (/results) then gives the result.
 * - https://localhost:PORT/logoff: ends the session.
 * - CONNECT aplist.example:443, then GET /area/ and the list file, from a folder.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class HotspotStandIn implements Closeable {
    public static final String AP_LIST_HOST = "aplist.example";

    private final String user;
    private final String password;
    private final HttpsServer https;
    private final ServerSocket proxy;

    /** Milliseconds each reply waits, so a cancel can land mid-request. */
    public volatile int delay = 0;
    /** When set, a successful login also asks the app to open this page (Wi2 browserExternal). */
    public volatile String browserUrl = null;
    /** The notice's NotificationMethod; null leaves the element out. */
    public volatile String noticeMethod = "browserExternal";
    /** Folder holding "version" and "aplist.dat" for the AP-list host. */
    public volatile File listDir = null;
    /** Reply variants a gateway may give: no LogoffURL, a plain-http LoginURL, a pending login to poll. */
    public volatile boolean sendLogoff = true;
    public volatile boolean plainLoginUrl = false;
    public volatile boolean polling = false;
    public volatile boolean loggedIn = false;
    public volatile int logoffs = 0;
    public volatile String lastUserName = null;

    public HotspotStandIn(String user, String password) throws Exception {
        this.user = user;
        this.password = password;
        InetAddress lo = InetAddress.getLoopbackAddress();
        https = HttpsServer.create(new InetSocketAddress(lo, 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        https.createContext("/", this::handle);
        https.start();
        proxy = new ServerSocket(0, 50, lo);
        Thread t = new Thread(this::acceptLoop, "stand-in proxy");
        t.setDaemon(true);
        t.start();
    }

    private static SSLContext sslContext() throws Exception {
        char[] pass = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("standin.keystore", "target/standin.p12"))) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    /** Points this JVM's proxy settings at the stand-in. */
    public void pointJvm() {
        String port = String.valueOf(proxy.getLocalPort());
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", port);
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", port);
    }

    public String base() {
        return "https://localhost:" + https.getAddress().getPort();
    }

    @Override
    public void close() throws IOException {
        https.stop(0);
        proxy.close();
    }

    private void pause() {
        if (delay > 0) {
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    // ---- the HTTPS side: login page, login, logoff, AP list ----

    private void handle(HttpExchange ex) throws IOException {
        pause();
        String path = ex.getRequestURI().getPath();
        byte[] body;
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host != null && host.startsWith(AP_LIST_HOST)) {
            File f = new File(listDir, path.equals("/area/") ? "version" : new File(path).getName());
            if (listDir == null || !f.isFile()) {
                send(ex, 404, new byte[0]);
                return;
            }
            body = Files.readAllBytes(f.toPath());
            if (path.equals("/area/")) {
                body = (new String(body, StandardCharsets.UTF_8).trim() + "\t" + "https://" + AP_LIST_HOST
                        + "/area/aplist.dat").getBytes(StandardCharsets.UTF_8);
            }
        } else if (path.equals("/login")) {
            body = wispr("<Redirect><MessageType>100</MessageType><ResponseCode>0</ResponseCode>"
                    + "<LoginURL>" + (plainLoginUrl ? base().replace("https:", "http:") : base())
                    + "/auth</LoginURL></Redirect>", "");
        } else if (path.equals("/auth")) {
            body = login(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        } else if (path.equals("/results") && loggedIn) {
            body = success(140, "");
        } else if (path.equals("/logoff")) {
            loggedIn = false;
            logoffs++;
            body = "<html><body>logged off</body></html>".getBytes(StandardCharsets.UTF_8);
        } else {
            send(ex, 404, new byte[0]);
            return;
        }
        send(ex, 200, body);
    }

    private byte[] login(String form) throws IOException {
        String name = null, pass = null;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            String v = URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            if (pair.startsWith("UserName=")) name = v;
            if (pair.startsWith("Password=")) pass = v;
        }
        lastUserName = name;
        // Unlike a real gateway, only the one account given to the constructor passes: the name
        // must equal that user or the user plus "@uq", and the password must match exactly.
        boolean ok = name != null && (name.equals(user) || name.equals(user + "@uq")) && password.equals(pass);
        if (!ok) {
            return wispr("<AuthenticationReply><MessageType>120</MessageType><ResponseCode>100</ResponseCode>"
                    + "<ReplyMessage>Authentication failed</ReplyMessage></AuthenticationReply>", "");
        }
        loggedIn = true;
        if (polling) {
            return wispr("<AuthenticationReply><MessageType>120</MessageType><ResponseCode>201</ResponseCode>"
                    + "<LoginResultsURL>" + base() + "/results</LoginResultsURL></AuthenticationReply>", "");
        }
        String notice = browserUrl == null ? "" : "<Wi2NotificationMessageParam><Notification>"
                + (noticeMethod == null ? "" : "<NotificationMethod>" + noticeMethod + "</NotificationMethod>")
                + "<RedirectionURL>" + browserUrl
                + "</RedirectionURL></Notification></Wi2NotificationMessageParam>";
        return success(120, notice);
    }

    private byte[] success(int messageType, String notice) {
        return wispr("<AuthenticationReply><MessageType>" + messageType + "</MessageType><ResponseCode>50</ResponseCode>"
                + (sendLogoff ? "<LogoffURL>" + base() + "/logoff</LogoffURL>" : "") + "</AuthenticationReply>", notice);
    }

    private static byte[] wispr(String param, String extra) {
        return ("<html><head><title>Hotspot</title></head><body>\n<!--\n<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<WISPAccessGatewayParam>" + param + "</WISPAccessGatewayParam>" + extra
                + "\n-->\n</body></html>").getBytes(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        }
        ex.close();
    }

    // ---- the plain side: the gateway's redirect check, and CONNECT to the AP-list host ----

    private void acceptLoop() {
        while (!proxy.isClosed()) {
            try {
                Socket s = proxy.accept();
                Thread t = new Thread(() -> serve(s), "stand-in client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket s) {
        try {
            InputStream in = s.getInputStream();
            String head = readHead(in);
            String[] request = head.split(" ");
            OutputStream out = s.getOutputStream();
            // Only CONNECTs to the AP-list host become tunnels; unlike a real proxy, any other
            // CONNECT falls through to the redirect-check reply instead of being tunnelled.
            if (request.length > 1 && request[0].equals("CONNECT") && request[1].startsWith(AP_LIST_HOST + ":")) {
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                Socket inner = new Socket(InetAddress.getLoopbackAddress(), https.getAddress().getPort());
                Thread back = new Thread(() -> relay(inner, s), "stand-in tunnel");
                back.setDaemon(true);
                back.start();
                relay(s, inner);
                return;
            }
            // A real proxy would forward the request to its host; this one answers every plain
            // request itself, whatever the URL, with 302 or 200 chosen only by the login flag.
            pause();
            String reply = loggedIn
                    ? "HTTP/1.1 200 OK\r\nContent-Type: text/html\r\nContent-Length: 2\r\nConnection: close\r\n\r\nok"
                    : "HTTP/1.1 302 Found\r\nLocation: " + base() + "/login\r\nContent-Length: 0\r\nConnection: close\r\n\r\n";
            out.write(reply.getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            s.close();
        } catch (IOException e) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int c, state = 0;
        while (state < 4 && (c = in.read()) >= 0) {
            buf.write(c);
            state = (c == '\r' && (state == 0 || state == 2)) || (c == '\n' && (state == 1 || state == 3)) ? state + 1 : 0;
        }
        return buf.toString("ISO-8859-1");
    }

    private static void relay(Socket from, Socket to) {
        byte[] b = new byte[8192];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            int n;
            while ((n = in.read(b)) > 0) {
                out.write(b, 0, n);
                out.flush();
            }
        } catch (IOException ignored) {
        } finally {
            try {
                from.close();
                to.close();
            } catch (IOException ignored) {
            }
        }
    }
}
