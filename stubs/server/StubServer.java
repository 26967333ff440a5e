package server;

/*
 * Stand-in for the app's backend, which can't be had. It serves the HTTP contract of ../shared/API.md
 * (every path under /v1/ that HootApiClient calls) from an in-memory store (Store), over http and https.
 *
 * Start: `java -cp <classes>:jackson-core-asl-1.9.13.jar:jackson-mapper-asl-1.9.13.jar server.StubServer`
 * listens on 127.0.0.1 ports 80 (http) and 443 (https, as root). In a test: `StubServer.start(httpPort,
 * httpsPort)` ... `stop()`; a fresh instance has an empty store. The https key pair is the PKCS12 key store
 * at system property stub.keystore (default target/stub-server.p12) with password stub.storepass
 * (default stubpass). The app reaches it with -Dhoot.host=localhost.
 *
 * Rules where the contract leaves a choice:
 * - Both schemes serve every endpoint; no redirects. Replies are not compressed.
 * - Usernames: 1-30 of [A-Za-z0-9_], unique ignoring case; looked up ignoring case. Passwords: non-empty.
 *   E-mail: something@something, unique ignoring case. A display name is never invalid.
 * - Login by username or e-mail (ignoring case). A login whose password is the account's current reset
 *   token is a forced password change: okay with data {reset_token, username}, no session; the token
 *   then sets the new password through password/change. Every other create, login and password change
 *   opens a new session (cookie `session=<hex>; Path=/`, no expiry); sessions never end.
 * - Password reset always replies okay; for a known account it makes a new token (the last one wins, used
 *   once, no expiry) and "mails" http://<request host without port>/reset_password?u=<username>&t=<token>:
 *   printed and kept in store.outbox.
 * - Endpoints 1-4 never answer 403; all others answer 403 without a known session cookie. Unknown paths,
 *   unknown users and actions the caller may not see answer 404; a mark of such an action answers 200
 *   okay:false (a non-200 would be requeued forever). Business errors are 200 okay:false with errors.
 * - User images: the uploaded bytes (must decode, square), rescaled to `size` as JPEG when size is given;
 *   without an upload a plain PNG of one colour derived from the username. with_nudge_icon is ignored.
 * - Contact status of B seen by A: self; blocked / blocked_contact when A blocked B (B added or not);
 *   contact when A added B; else no_status. Blocking keeps the added mark (unblock restores `contact`).
 *   contacts = added and not blocked; contactors = users having me as contact, less those I blocked;
 *   blocked = those I blocked; roulette = every other user I neither added nor blocked (sign-up order).
 *   Unknown usernames and myself are skipped in add/remove/block/unblock. Blocking hides no hoots.
 * - find_new: an entry matches an account by e-mail (ignoring case) or by phone (same digits only);
 *   myself and users I added are left out.
 * - hoots_sent = actions the user created; hoots_received = actions by others in the user's conversations.
 * - action/create: action_type 0 or 1, non-empty media part. nudge_id -> the conversation of exactly
 *   {me, the nudger} (I must be a nudge recipient); conversation_id -> that conversation, if I am in it;
 *   recipients (usernames, or e-mails of accounts as sent for an address-book pick) -> the
 *   conversation of exactly {me} + recipients (all must exist), else a new one with me first; worldwide -> a worldwide action; short_link -> an action kept under its link only.
 *   The same media bytes from the same sender to the same target again is a retry: okay, nothing new.
 *   A new action in a conversation unhides it for every participant. The sender has viewed it at creation.
 * - Conversations in actionable: every one I am in and have not hidden, newest last action first.
 *   Worldwide: every worldwide action I have not viewed or marked offensive, oldest first, location
 *   "Unknown". Conversation actions are visible to participants, worldwide and short-link ones to all.
 * - Onboarding timestamps come from the caller's own actions and views; send_logs = store.sendLogs
 *   (false). Nudges are "pushed" to each recipient as a printed line kept in store.outbox, and
 *   a new heart on a worldwide action (ww_heart, with its total) to the action's sender.
 * - Sample frames: a plain JPEG of one colour derived from the action id, width x width (320 if absent).
 * - A test plays the network and a failing backend: stop() then restart(ports) keeps the store; failStatus
 *   (0 = off) answers every /v1/ request with that status, leaving the store alone. requests lists each
 *   /v1/ request as "METHOD path?query" in arrival order.
 * - The server's clock (db_timestamp, created and viewed times) is the machine's, set off by the
 *   seconds in system property stub.clock.skew (default 0), to stand for a phone whose clock differs.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.InflaterInputStream;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.codehaus.jackson.map.ObjectMapper;

public final class StubServer {

    public final Store store = new Store();
    /** Each /v1/ request as "METHOD path?query" (after /v1/), in arrival order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /** When not 0, every /v1/ request is answered with this status. */
    public volatile int failStatus;
    private ExecutorService executor;
    private final List<HttpServer> servers = new ArrayList<HttpServer>();
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** A parsed request; path is what follows /v1/, segments its URL-decoded parts. */
    static final class Req {
        String method, path, host, session, mediaType;
        String[] segments;
        Map<String, String> query = new HashMap<String, String>();
        Map<String, Object> json = new HashMap<String, Object>();
        byte[] media;
    }

    static final class Reply {
        final int status;
        final String contentType;
        final byte[] body;
        String cookie;

        Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }
    }

    public static void main(String[] args) throws Exception {
        start(80, 443);
        System.out.println("stub server: http on 127.0.0.1:80, https on 127.0.0.1:443, paths /v1/...");
    }

    public static StubServer start(int httpPort, int httpsPort) throws Exception {
        System.setProperty("java.awt.headless", "true");
        StubServer s = new StubServer();
        s.restart(httpPort, httpsPort);
        return s;
    }

    /** Listens on the ports (again, after stop(): the network is back), keeping the store. */
    public void restart(int httpPort, int httpsPort) throws Exception {
        executor = Executors.newCachedThreadPool();
        InetAddress loopback = InetAddress.getLoopbackAddress();
        listen(HttpServer.create(new InetSocketAddress(loopback, httpPort), 0));
        HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, httpsPort), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        listen(https);
    }

    public void stop() {
        for (HttpServer server : servers) server.stop(0);
        servers.clear();
        executor.shutdownNow();
    }

    private void listen(HttpServer server) {
        server.createContext("/", this::exchange);
        server.setExecutor(executor);
        server.start();
        servers.add(server);
    }

    private static SSLContext sslContext() throws Exception {
        char[] password = System.getProperty("stub.storepass", "stubpass").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/stub-server.p12"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    private void exchange(HttpExchange x) throws IOException {
        try {
            Reply reply;
            String raw = x.getRequestURI().getRawPath();
            if (raw.startsWith("/v1/")) {
                Req r = read(x, raw.substring(4));
                synchronized (store) {
                    requests.add(r.method + " " + x.getRequestURI().toString().substring(4));
                    reply = failStatus != 0 ? status(failStatus) : store.handle(r);
                }
            } else {
                reply = status(404);
            }
            System.out.println("stub " + x.getRequestMethod() + " " + x.getRequestURI() + " -> " + reply.status);
            x.getResponseHeaders().set("Content-Type", reply.contentType);
            if (reply.cookie != null) x.getResponseHeaders().add("Set-Cookie", reply.cookie);
            x.sendResponseHeaders(reply.status, reply.body.length);
            x.getResponseBody().write(reply.body);
        } catch (Exception e) {
            e.printStackTrace();
            x.sendResponseHeaders(500, -1);
        } finally {
            x.close();
        }
    }

    @SuppressWarnings("unchecked")
    private static Req read(HttpExchange x, String path) throws IOException {
        Req r = new Req();
        r.method = x.getRequestMethod();
        r.path = path;
        r.segments = path.split("/");
        for (int i = 0; i < r.segments.length; i++) r.segments[i] = URLDecoder.decode(r.segments[i], "UTF-8");
        String query = x.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            r.query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        String host = x.getRequestHeaders().getFirst("Host");
        r.host = host == null ? "localhost" : host.replaceFirst(":\\d+$", "");
        for (String cookies : x.getRequestHeaders().getOrDefault("Cookie", new ArrayList<String>())) {
            for (String cookie : cookies.split(";")) {
                if (cookie.trim().startsWith("session=")) r.session = cookie.trim().substring(8);
            }
        }
        byte[] body = readAll(x.getRequestBody());
        String type = x.getRequestHeaders().getFirst("Content-Type");
        if (type == null || body.length == 0) return r;
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
        if (type.startsWith("multipart/") && boundary.find()) {
            readParts(r, body, ("--" + boundary.group(1)).getBytes(StandardCharsets.ISO_8859_1));
        } else {
            r.json = MAPPER.readValue(type.startsWith("zlib") ? inflate(body) : body, Map.class);
        }
        return r;
    }

    /** Finds the parts named zlibJson and media; filenames and charsets are ignored. */
    @SuppressWarnings("unchecked")
    private static void readParts(Req r, byte[] body, byte[] delimiter) throws IOException {
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length + 2;  // past the CRLF (or "--" at the end)
            int next = indexOf(body, delimiter, start);
            int headers = indexOf(body, headerEnd, start);
            if (next < 0 || headers < 0 || headers > next) break;
            String head = new String(body, start, headers - start, StandardCharsets.ISO_8859_1);
            byte[] content = Arrays.copyOfRange(body, headers + 4, next - 2);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
            Matcher type = Pattern.compile("(?i)Content-Type:\\s*([^;\\r\\n]+)").matcher(head);
            String partName = name.find() ? name.group(1) : "";
            if (partName.equals("zlibJson")) {
                r.json = MAPPER.readValue(inflate(content), Map.class);
            } else if (partName.equals("media")) {
                r.media = content;
                r.mediaType = type.find() ? type.group(1).trim() : "application/octet-stream";
            }
            at = next;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private static byte[] inflate(byte[] data) throws IOException {
        return readAll(new InflaterInputStream(new ByteArrayInputStream(data)));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    // Replies

    static Reply json(Object value) {
        try {
            return new Reply(200, "application/json; charset=utf-8", MAPPER.writeValueAsBytes(value));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    static Reply ok(Object data) {
        return json(data == null ? Store.map("okay", true) : Store.map("okay", true, "data", data));
    }

    static Reply fail(String... errors) {
        return json(Store.map("okay", false, "errors", Arrays.asList(errors)));
    }

    static Reply status(int status) {
        Reply reply = fail("other");
        return new Reply(status, reply.contentType, reply.body);
    }

    // Images

    /** A plain square of one colour derived from seed, size x size, as png or jpeg. */
    static Reply image(int size, String seed, String format) {
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor((seed.hashCode() & 0xff) / 255f, 0.5f, 0.8f));
        g.fillRect(0, 0, size, size);
        g.dispose();
        return new Reply(200, "image/" + format, write(img, format));
    }

    static Reply scaled(byte[] data, int size) {
        BufferedImage src = decode(data);
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.drawImage(src, 0, 0, size, size, null);
        g.dispose();
        return new Reply(200, "image/jpeg", write(img, "jpeg"));
    }

    /** {width, height} of an image, or null when the bytes are no image. */
    static int[] imageSize(byte[] data) {
        BufferedImage img = data == null ? null : decode(data);
        return img == null ? null : new int[] {img.getWidth(), img.getHeight()};
    }

    private static BufferedImage decode(byte[] data) {
        try {
            return ImageIO.read(new ByteArrayInputStream(data));
        } catch (IOException e) {
            return null;
        }
    }

    private static byte[] write(BufferedImage img, String format) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, format, out);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return out.toByteArray();
    }

    static int intParam(String value) {
        try {
            return value == null ? 0 : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
