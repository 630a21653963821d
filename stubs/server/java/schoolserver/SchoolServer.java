package schoolserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Stand-in for the app's school server. The app reaches it through the JVM settings
 * http.proxyHost/http.proxyPort, so it sees the app's own URLs: a POST to
 * .../SchoolApps/<Module>/<Handler>.ashx goes to the endpoint registered as "<Module>/<Handler>",
 * a POST to m.baidu.com is the time check, and a GET returns a stored file. State is in memory,
 * seeded from /seed.json. Run alone: java -cp ... schoolserver.SchoolServer <port>
 */
public class SchoolServer {
    /** One endpoint: returns the reply body (JSONObject, JSONArray or null) or throws Fail. */
    public interface Endpoint {
        Object handle(Call call) throws Exception;
    }

    /** A refused request, replied with its errorCode and message (and body, if set). */
    public static class Fail extends RuntimeException {
        final int code;
        public Object body;

        public Fail(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    /** One request: its head and body, the calling account (null if none) and the reply message. */
    public static class Call {
        public final SchoolServer server;
        public final JSONObject head, body;
        private final JSONObject user;
        public String msg = "操作成功";

        Call(SchoolServer server, JSONObject request) {
            this.server = server;
            head = request.optJSONObject("head") == null ? new JSONObject() : request.optJSONObject("head");
            body = request.optJSONObject("body") == null ? new JSONObject() : request.optJSONObject("body");
            user = server.find("Accounts", "UserRefId", head.optString("UserRefId"));
        }

        /** The calling account; an unknown or missing UserRefId is refused. */
        public JSONObject user() {
            if (user == null) throw new Fail(1109, "登录已失效，请重新登录");
            return user;
        }
    }

    private final Map<String, Endpoint> endpoints = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, JSONObject> requests = new ConcurrentHashMap<>();
    private final JSONObject state;
    private HttpServer http;

    public SchoolServer() throws Exception {
        try (InputStream in = SchoolServer.class.getResourceAsStream("/seed.json")) {
            state = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        Accounts.register(this);
        Settings.register(this);
        DocResource.register(this);
        CertificateResource.register(this);
        TeacherDocument.register(this);
        Homework.register(this);
        Notices.register(this);
        News.register(this);
        Growth.register(this);
        StudentService.register(this);
        Inspect.register(this);
        MoralPort.register(this);
        ClassroomAssessment.register(this);
        SchoolAlbums.register(this);
        SchoolOA.register(this);
        Events.register(this);
    }

    public static void main(String[] args) throws Exception {
        SchoolServer server = new SchoolServer();
        server.start(Integer.parseInt(args[0]));
        System.out.println("school server stand-in on port " + server.getPort());
    }

    public void start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** Registers an endpoint under "<Module>/<Handler>", the URL path after /SchoolApps/ without .ashx. */
    public void on(String path, Endpoint endpoint) {
        endpoints.put(path, endpoint);
    }

    /** The state: the seed plus everything stored since. */
    public JSONObject state() {
        return state;
    }

    /** The last request (head and body, decoded) sent to an endpoint, or null. */
    public JSONObject lastRequest(String path) {
        return requests.get(path);
    }

    /** Stores a file and returns the URL it is served at. */
    public String putFile(String name, byte[] data) {
        files.put("/SchoolApps/Files/" + name, data);
        // The host is on the reserved .example domain, so this URL resolves only when the app's
        // requests are proxied here. A GET for it is then served from files.
        return "http://www.campus-portal.example/SchoolApps/Files/" + name;
    }

    /** The bytes of a "data:...;base64,..." URI (plain base64 too). */
    public static byte[] dataUriBytes(String dataUri) {
        return Base64.getMimeDecoder().decode(dataUri.substring(dataUri.indexOf(',') + 1));
    }

    /** Stores a data URI's bytes under a new name with the given extension; returns its URL. */
    public String putDataUri(String dataUri, String ext) {
        return putFile(UUID.randomUUID() + ext, dataUriBytes(dataUri));
    }

    /** Now, as the server's records write it. */
    public static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    /** Whether a JSON array of strings holds the value. */
    public static boolean contains(JSONArray array, String value) {
        for (int i = 0; i < array.length(); i++) if (value.equals(array.optString(i))) return true;
        return false;
    }

    /** A new object with the given keys of another. */
    public static JSONObject copy(JSONObject from, String... keys) throws Exception {
        JSONObject to = new JSONObject();
        for (String key : keys) to.put(key, from.get(key));
        return to;
    }

    /** The element of the state's array whose key has the given value, or null. */
    public JSONObject find(String array, String key, String value) {
        JSONArray items = state.optJSONArray(array);
        for (int i = 0; items != null && i < items.length(); i++) {
            if (items.optJSONObject(i).optString(key).equals(value)) return items.optJSONObject(i);
        }
        return null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host"));
            if ("GET".equals(exchange.getRequestMethod())) {
                byte[] file = files.get(path.replaceFirst("^/\\w+Apps/", "/SchoolApps/")); // the app's folder differs by screen
                exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
                send(exchange, file == null ? 404 : 200, file == null ? "Not Found".getBytes(StandardCharsets.UTF_8) : file, false);
                return;
            }
            byte[] in = exchange.getRequestBody().readAllBytes();
            boolean gzip = "gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"));
            if (gzip) in = new GZIPInputStream(new ByteArrayInputStream(in)).readAllBytes();
            // Answers "ok" rather than the page m.baidu.com itself serves. Apart from that body,
            // the reply carries only the headers the JDK server adds, including its Date.
            if (host.startsWith("m.baidu.com")) { // the time check: the JDK's server dates every reply
                send(exchange, 200, "ok".getBytes(StandardCharsets.UTF_8), false);
                return;
            }
            String key = path.replaceFirst("^/SchoolApps/", "").replaceFirst("\\.ashx$", "");
            String accept = exchange.getRequestHeaders().getFirst("Accept-Encoding");
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            send(exchange, 200, reply(key, new String(in, StandardCharsets.UTF_8)).toString().getBytes(StandardCharsets.UTF_8),
                    gzip && accept != null && accept.contains("gzip"));
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8), false);
        }
    }

    private JSONObject reply(String key, String text) throws Exception {
        JSONObject head = new JSONObject(), reply = new JSONObject().put("head", head);
        try {
            Endpoint endpoint = endpoints.get(key);
            if (endpoint == null) throw new Fail(404, "未知的接口：" + key);
            JSONObject request = new JSONObject(text);
            requests.put(key, request);
            Call call = new Call(this, request);
            Object body = endpoint.handle(call);
            head.put("errorCode", 10000).put("msg", call.msg);
            if (body != null) reply.put("body", body);
        } catch (Fail f) {
            head.put("errorCode", f.code).put("msg", f.getMessage());
            if (f.body != null) reply.put("body", f.body);
        } catch (Exception e) {
            e.printStackTrace();
            head.put("errorCode", 500).put("msg", String.valueOf(e));
        }
        return reply;
    }

    private static void send(HttpExchange exchange, int status, byte[] data, boolean gzip) throws IOException {
        if (gzip) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (GZIPOutputStream zip = new GZIPOutputStream(out)) {
                zip.write(data);
            }
            data = out.toByteArray();
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        exchange.getResponseBody().write(data);
        exchange.close();
    }
}
