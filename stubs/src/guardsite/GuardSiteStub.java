package guardsite;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the guard site (a WordPress server with the guard routes), which can't be had
 * here. It serves, on localhost only, just the routes the app calls, from its own data file
 * (stubs/guard-site.json): the app branding, the car incident board behind a Bearer token, the
 * live-view HQ master upload, and the push receipt beacon. Plain HTTP on one port and HTTPS, with
 * a certificate it makes for localhost, on another; both serve the same routes.
 *
 * Start: mvn -B -q test-compile exec:java -Dexec.classpathScope=test
 *            -Dexec.mainClass=guardsite.GuardSiteStub -Dexec.args="8080 8443"
 */
public final class GuardSiteStub {
    private static final Pattern INCIDENT = Pattern.compile("/wp-json/jalbelio/v1/car/incidents(?:/(-?\\d+))?/?");
    private static final Pattern LIVE_VIEW = Pattern.compile(".*/live-view/hq/([^/]+)/(status|init|complete|chunk/(\\d+))/?");
    private static final String PASSWORD = "guard-site";

    private final JSONObject data;
    private final Map<String, Upload> uploads = new ConcurrentHashMap<>();
    private final List<Map<String, String>> receipts = new ArrayList<>();
    private HttpServer http;
    private HttpsServer https;
    private SSLContext ssl;

    /** One live-view master as the site holds it. */
    public static final class Upload {
        public String status = "uploading";
        public long totalBytes;
        public int chunkBytes;
        public String sha256;
        public final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    }

    public GuardSiteStub(File dataFile) throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
    }

    /** Starts both servers on 127.0.0.1; port 0 takes a free one. */
    public GuardSiteStub start(int httpPort, int httpsPort) throws Exception {
        ssl = makeCertificate();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", httpsPort), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer server : new HttpServer[] {http, https}) {
            server.createContext("/", this::handle);
            server.start();
        }
        return this;
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    public int httpsPort() {
        return https.getAddress().getPort();
    }

    /** A context that trusts this site's certificate, for clients that talk to it over HTTPS. */
    public SSLContext clientContext() {
        return ssl;
    }

    public Upload upload(String uid) {
        return uploads.get(uid);
    }

    public synchronized List<Map<String, String>> receipts() {
        return new ArrayList<>(receipts);
    }

    private SSLContext makeCertificate() throws Exception {
        File dir = Files.createTempDirectory("guard-site").toFile();
        File store = new File(dir, "localhost.p12");
        Process keytool = new ProcessBuilder(
                new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-keysize", "2048",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-validity", "30",
                "-storetype", "PKCS12", "-keystore", store.getPath(),
                "-storepass", PASSWORD, "-keypass", PASSWORD)
                .redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD.toCharArray());
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(keys);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        return context;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        byte[] body = exchange.getRequestBody().readAllBytes();
        try {
            Matcher incident = INCIDENT.matcher(path);
            Matcher liveView = LIVE_VIEW.matcher(path);
            if ("GET".equals(method) && path.equals("/wp-json/guard/v1/app-branding")) {
                JSONObject branding = data.getJSONObject("branding");
                send(exchange, 200, new JSONObject().put("site_name", branding.getString("site_name"))
                        .put("primary_color", branding.getString("primary_color"))
                        .put("logo_base64", branding.optString("logo_base64", "")));
            } else if ("GET".equals(method) && incident.matches()) {
                carIncidents(exchange, incident.group(1));
            } else if (liveView.matches()) {
                liveView(exchange, method, liveView.group(1), liveView.group(2), liveView.group(3), body);
            } else if ("POST".equals(method) && path.equals("/wp-admin/admin-ajax.php")) {
                receipt(exchange, new String(body, StandardCharsets.UTF_8));
            } else {
                send(exchange, 404, error("rest_no_route", "No route was found matching the URL and request method."));
            }
        } catch (Exception e) {
            sendText(exchange, 500, String.valueOf(e));
        }
    }

    private void carIncidents(HttpExchange exchange, String id) throws Exception {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
        JSONObject tokens = data.getJSONObject("car_tokens");
        if (!tokens.has(token)) {
            send(exchange, 401, error("rest_not_logged_in", "A valid car token is required."));
            return;
        }
        if (!tokens.getBoolean(token)) {
            send(exchange, 403, error("rest_forbidden", "This account has no car access."));
            return;
        }
        long now = System.currentTimeMillis() / 1000;
        JSONArray incidents = data.getJSONArray("incidents");
        JSONArray list = new JSONArray();
        for (int i = 0; i < incidents.length(); i++) {
            JSONObject stored = incidents.getJSONObject(i);
            JSONObject out = new JSONObject();
            for (String key : new String[] {"id", "name", "severity", "status", "client_name", "lat", "lng"}) {
                out.put(key, stored.get(key));
            }
            out.put("updated_utc", now - stored.getLong("updated_ago_s"));
            JSONArray notes = new JSONArray();
            JSONArray storedNotes = stored.getJSONArray("notes");
            for (int n = 0; n < storedNotes.length(); n++) {
                JSONObject note = storedNotes.getJSONObject(n);
                notes.put(new JSONObject().put("body", note.getString("body"))
                        .put("author", note.getString("author"))
                        .put("is_system", note.getBoolean("is_system"))
                        .put("created_utc", now - note.getLong("ago_s")));
            }
            if (id == null) {
                out.put("latest_note", notes.length() > 0 ? notes.getJSONObject(0).getString("body") : "");
                list.put(out);
            } else if (stored.getLong("id") == Long.parseLong(id)) {
                send(exchange, 200, out.put("notes", notes));
                return;
            }
        }
        if (id == null) {
            send(exchange, 200, new JSONObject().put("incidents", list));
        } else {
            send(exchange, 404, error("not_found", "No such incident."));
        }
    }

    private void liveView(HttpExchange exchange, String method, String uid, String route, String index, byte[] body)
            throws Exception {
        Upload upload = uploads.get(uid);
        if (route.equals("status")) {
            JSONObject status = new JSONObject().put("hq_status", upload == null ? "none" : upload.status);
            if (upload != null) {
                status.put("received_bytes", upload.bytes.size()).put("chunk_bytes", upload.chunkBytes)
                        .put("total_bytes", upload.totalBytes);
            }
            send(exchange, 200, status);
            return;
        }
        if (!"POST".equals(method)) {
            send(exchange, 405, error("method_not_allowed", "POST only."));
            return;
        }
        if (route.equals("init")) {
            JSONObject init = new JSONObject(new String(body, StandardCharsets.UTF_8));
            upload = new Upload();
            upload.totalBytes = init.getLong("total_bytes");
            upload.chunkBytes = init.getInt("chunk_bytes");
            upload.sha256 = init.getString("sha256").toLowerCase(Locale.ROOT);
            uploads.put(uid, upload);
            send(exchange, 200, new JSONObject().put("hq_status", upload.status).put("received_bytes", 0));
            return;
        }
        if (upload == null) {
            send(exchange, 404, error("no_upload", "Call init first."));
            return;
        }
        if (route.equals("complete")) {
            byte[] stored = upload.bytes.toByteArray();
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(stored)) {
                hex.append(String.format(Locale.US, "%02x", b));
            }
            upload.status = stored.length == upload.totalBytes && hex.toString().equals(upload.sha256)
                    ? "stored" : "failed";
            send(exchange, 200, new JSONObject().put("hq_status", upload.status).put("received_bytes", stored.length));
            return;
        }
        byte[] chunk = multipartField(exchange.getRequestHeaders().getFirst("Content-Type"), body, "chunk");
        if (chunk == null) {
            send(exchange, 400, error("no_chunk", "Multipart field 'chunk' is missing."));
            return;
        }
        long offset = Long.parseLong(index) * upload.chunkBytes;
        if (offset != upload.bytes.size()) {
            send(exchange, 409, error("offset_mismatch", "Chunk does not start at the received bytes.")
                    .put("data", new JSONObject().put("received_bytes", upload.bytes.size())));
            return;
        }
        upload.bytes.write(chunk);
        send(exchange, 200, new JSONObject().put("received_bytes", upload.bytes.size()));
    }

    /** The bytes of one multipart/form-data field, or null. */
    static byte[] multipartField(String contentType, byte[] body, String name) {
        int at = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (at < 0) {
            return null;
        }
        byte[] delimiter = ("--" + contentType.substring(at + 9).trim()).getBytes(StandardCharsets.ISO_8859_1);
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String marker = new String(delimiter, StandardCharsets.ISO_8859_1);
        int start = text.indexOf(marker);
        while (start >= 0) {
            int headersEnd = text.indexOf("\r\n\r\n", start);
            int next = text.indexOf("\r\n" + marker, headersEnd);
            if (headersEnd < 0 || next < 0) {
                return null;
            }
            if (text.substring(start, headersEnd).contains("name=\"" + name + "\"")) {
                return text.substring(headersEnd + 4, next).getBytes(StandardCharsets.ISO_8859_1);
            }
            start = next + 2;
        }
        return null;
    }

    private void receipt(HttpExchange exchange, String form) throws Exception {
        Map<String, String> fields = new HashMap<>();
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        if (!"guard_push_received_receipt".equals(fields.get("action"))) {
            sendText(exchange, 400, "0");
            return;
        }
        synchronized (this) {
            receipts.add(fields);
        }
        System.out.println("receipt: " + fields);
        send(exchange, 200, new JSONObject().put("success", true));
    }

    private static JSONObject error(String code, String message) throws Exception {
        return new JSONObject().put("code", code).put("message", message);
    }

    private static void send(HttpExchange exchange, int status, JSONObject json) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        sendText(exchange, status, json.toString());
    }

    private static void sendText(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws Exception {
        int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        int httpsPort = args.length > 1 ? Integer.parseInt(args[1]) : 8443;
        GuardSiteStub site = new GuardSiteStub(new File("stubs/guard-site.json")).start(httpPort, httpsPort);
        System.out.println("Guard site stand-in on http://localhost:" + site.httpPort()
                + " and https://localhost:" + site.httpsPort());
    }
}
