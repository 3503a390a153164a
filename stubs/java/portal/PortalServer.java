// Stands in for the member portal the app talks to (login server and API server in one), for
// local runs and tests. Not part of the app.
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ExecutorService;

/**
 * A small HTTP server on 127.0.0.1 that answers the portal API names the app calls under
 * /api/v3/. Its state is loaded from a JSON data file (default stubs/portal-data.json); every
 * answer is computed from that state and the request, and actions change the state.
 *
 * Start: java -cp CLASSES:ORG_JSON portal.PortalServer PORT [DATA_FILE]
 * In tests: PortalServer s = PortalServer.start(0); s.baseUrl(); s.state(); s.stop();
 */
public class PortalServer {

    public static final String API_PREFIX = "/api/v3/";
    public static final String DEFAULT_DATA_FILE = "stubs/portal-data.json";

    /** One API name's handler. */
    interface Api {
        JSONObject handle(Request request) throws Exception;
    }

    /** Who may call an API name. */
    enum Access { OPEN, REGISTRATION, MEMBER }

    static final class Route {
        final Access access;
        final Api api;

        Route(Access access, Api api) {
            this.access = access;
            this.api = api;
        }
    }

    /** A parsed request: API name, path arguments after it, form/query parameters, cookies. */
    static final class Request {
        String method;
        String apiName;
        List<String> pathArgs = new ArrayList<String>();
        Map<String, String> params = new LinkedHashMap<String, String>();
        Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
        List<String> sessionIds = new ArrayList<String>();
        Session session;
        JSONObject member;
        /** Extra response headers (Set-Cookie). */
        Map<String, String> responseHeaders = new LinkedHashMap<String, String>();

        String param(String name) {
            return params.get(name);
        }

        String param(String name, String def) {
            String v = params.get(name);
            return v == null ? def : v;
        }

        boolean has(String name) {
            String v = params.get(name);
            return v != null && !v.isEmpty();
        }
    }

    /** A session issued by shardLogin (member) or registerUser (registration). */
    static final class Session {
        final String key;
        final String username;
        final boolean registration;
        final long created = System.currentTimeMillis();

        Session(String key, String username, boolean registration) {
            this.key = key;
            this.username = username;
            this.registration = registration;
        }
    }

    /** An access or refresh token, or a one-time login ticket from globalLogin. */
    static final class Token {
        final String value;
        final String username;
        final long expires;

        Token(String value, String username, long expires) {
            this.value = value;
            this.username = username;
            this.expires = expires;
        }

        boolean valid() {
            return System.currentTimeMillis() < expires;
        }
    }

    private final SecureRandom random = new SecureRandom();
    private final Map<String, Route> routes = new HashMap<String, Route>();
    final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();
    final Map<String, Token> accessTokens = new ConcurrentHashMap<String, Token>();
    final Map<String, Token> refreshTokens = new ConcurrentHashMap<String, Token>();
    final Map<String, Token> loginTickets = new ConcurrentHashMap<String, Token>();

    private final JSONObject state;
    private HttpServer http;
    private ExecutorService executor;
    private String baseUrl;

    PortalServer(JSONObject state) {
        this.state = state;
        PortalAccount.register(this);
        PortalShell.register(this);
        PortalRewards.register(this);
        PortalHealth.register(this);
        PortalBenefits.register(this);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8099;
        String dataPath = args.length > 1 ? args[1] : DEFAULT_DATA_FILE;
        PortalServer server = start(port, dataPath);
        System.out.println("Portal stand-in listening on " + server.baseUrl() + " (data: " + dataPath + ")");
    }

    /** Starts on the port (0 = a free one) with the default data file. */
    public static PortalServer start(int port) throws IOException {
        return start(port, findDefaultDataFile());
    }

    /** Starts on the port (0 = a free one) with the given data file. */
    public static PortalServer start(int port, String dataPath) throws IOException {
        String text = new String(Files.readAllBytes(new File(dataPath).toPath()), StandardCharsets.UTF_8);
        try {
            return start(port, new JSONObject(text));
        } catch (JSONException e) {
            throw new IOException("The data file is not valid JSON: " + e.getMessage(), e);
        }
    }

    /** Starts on the port (0 = a free one) with the given state object, which it then owns. */
    public static PortalServer start(int port, JSONObject initialState) throws IOException {
        try {
            resolveDates(initialState);
        } catch (JSONException e) {
            throw new IOException(e.getMessage(), e);
        }
        PortalServer server = new PortalServer(initialState);
        server.listen(port);
        return server;
    }

    /**
     * Replaces "{today}", "{today+N}" and "{today-N}" in every string of the state with the date
     * (yyyy-MM-dd) that many days from the day the server starts, so dated data stays current.
     */
    static Object resolveDates(Object value) throws JSONException {
        if (value instanceof String) {
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\{today([+-]\\d+)?\\}").matcher((String) value);
            StringBuffer sb = new StringBuffer();
            while (m.find()) {
                int days = m.group(1) == null ? 0 : Integer.parseInt(m.group(1).replace("+", ""));
                m.appendReplacement(sb, PortalHealth.addDays(today(), days));
            }
            m.appendTail(sb);
            return sb.toString();
        }
        if (value instanceof JSONObject) {
            JSONObject o = (JSONObject) value;
            for (String k : new ArrayList<String>(o.keySet())) {
                o.put(k, resolveDates(o.get(k)));
            }
        } else if (value instanceof JSONArray) {
            JSONArray a = (JSONArray) value;
            for (int i = 0; i < a.length(); i++) {
                a.put(i, resolveDates(a.get(i)));
            }
        }
        return value;
    }

    public String baseUrl() {
        return baseUrl;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The live state: changes made by action APIs show here, and tests may change it. */
    public JSONObject state() {
        return state;
    }

    /** The member record for a username, or null. */
    public JSONObject member(String username) throws JSONException {
        return findMember(username);
    }

    public void stop() {
        if (http != null) {
            http.stop(0);
            http = null;
        }
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    private static String findDefaultDataFile() {
        // Run from the project root (README command) or from a module folder in tests.
        String[] candidates = {DEFAULT_DATA_FILE, "../" + DEFAULT_DATA_FILE, "portal-data.json"};
        for (String c : candidates) {
            if (new File(c).isFile()) {
                return c;
            }
        }
        return DEFAULT_DATA_FILE;
    }

    private void listen(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "portal-stand-in");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::serve);
        http.start();
        baseUrl = "http://127.0.0.1:" + http.getAddress().getPort();
    }

    void route(String name, Access access, Api api) {
        routes.put(name, new Route(access, api));
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getRawPath();
            if (path.startsWith(API_PREFIX)) {
                serveApi(exchange, path.substring(API_PREFIX.length()));
            } else if (path.startsWith("/files/")) {
                PortalFiles.serve(this, exchange, path.substring("/files/".length()));
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8), null);
            }
        } catch (Exception e) {
            String err = "{\"status\":\"failure\",\"errorCode\":\"serverError\","
                    + "\"errorMessage\":\"The portal could not complete the request.\"}";
            send(exchange, 500, "application/json", err.getBytes(StandardCharsets.UTF_8), null);
        } finally {
            exchange.close();
        }
    }

    private void serveApi(HttpExchange exchange, String rest) throws Exception {
        Request request = new Request();
        request.method = exchange.getRequestMethod();

        // Path: name[/arg...][/]; the longest registered name wins (names may contain '/').
        String[] segments = rest.split("/");
        List<String> parts = new ArrayList<String>();
        for (String s : segments) {
            if (!s.isEmpty()) {
                parts.add(URLDecoder.decode(s, "UTF-8"));
            }
        }
        Route route = null;
        int used = 0;
        for (int n = parts.size(); n > 0 && route == null; n--) {
            String name = String.join("/", parts.subList(0, n));
            if (routes.containsKey(name)) {
                route = routes.get(name);
                request.apiName = name;
                used = n;
            }
        }
        if (route == null) {
            sendJson(exchange, 404, failure("unknownApi", "Unknown API: " + rest), request);
            return;
        }
        request.pathArgs.addAll(parts.subList(used, parts.size()));

        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            parseForm(query, request.params);
        }
        byte[] body = readAll(exchange.getRequestBody());
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (contentType != null && contentType.toLowerCase().startsWith("multipart/form-data")) {
            PortalFiles.parseMultipart(body, contentType, request);
        } else if (body.length > 0) {
            parseForm(new String(body, StandardCharsets.UTF_8), request.params);
        }

        List<String> cookies = exchange.getRequestHeaders().get("Cookie");
        if (cookies != null) {
            for (String header : cookies) {
                for (String c : header.split(";")) {
                    String t = c.trim();
                    if (t.startsWith("sessionid=")) {
                        request.sessionIds.add(t.substring("sessionid=".length()));
                    }
                }
            }
        }

        JSONObject answer;
        synchronized (state) {
            answer = dispatch(route, request);
        }
        if (answer.has("rawBody")) {
            send(exchange, answer.optInt("httpStatus", 200), answer.getString("contentType"),
                    answer.getString("rawBody").getBytes(StandardCharsets.UTF_8), request.responseHeaders);
        } else {
            sendJson(exchange, 200, answer, request);
        }
    }

    private JSONObject dispatch(Route route, Request request) throws Exception {
        for (String id : request.sessionIds) {
            Session s = sessions.get(id);
            if (s != null) {
                request.session = s;
                break;
            }
        }
        if (route.access == Access.MEMBER) {
            if (request.session == null || request.session.registration) {
                return failure("invalidSession", "Your session has ended. Please sign in again.");
            }
        } else if (route.access == Access.REGISTRATION) {
            if (request.session == null) {
                return failure("invalidSession", "Your session has ended. Please start again.");
            }
        }
        if (request.session != null && !request.session.registration) {
            request.member = findMember(request.session.username);
            if (route.access != Access.OPEN && request.member == null) {
                return failure("invalidSession", "Your session has ended. Please sign in again.");
            }
        }
        return route.api.handle(request);
    }

    static JSONObject success(Object data) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("status", "success");
        o.put("data", data == null ? new JSONObject() : data);
        return o;
    }

    static JSONObject failure(String code, String message) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("status", "failure");
        o.put("errorCode", code);
        o.put("errorMessage", message);
        return o;
    }

    /** A raw (non-JSON) answer, e.g. the HTML of getInfoContent. */
    static JSONObject raw(int httpStatus, String contentType, String body) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("httpStatus", httpStatus);
        o.put("contentType", contentType);
        o.put("rawBody", body);
        return o;
    }

    /** Adds extraData.unreportedPointChange when points were earned. */
    static JSONObject withPoints(JSONObject answer, int points) throws JSONException {
        if (points != 0) {
            JSONObject extra = new JSONObject();
            extra.put("unreportedPointChange", points);
            answer.put("extraData", extra);
        }
        return answer;
    }

    JSONObject findMember(String username) throws JSONException {
        if (username == null || username.trim().isEmpty()) {
            return null;
        }
        JSONArray members = state.getJSONArray("members");
        for (int i = 0; i < members.length(); i++) {
            JSONObject m = members.getJSONObject(i);
            if (username.equalsIgnoreCase(m.optString("username", ""))) {
                return m;
            }
        }
        return null;
    }

    JSONObject settings() throws JSONException {
        return state.optJSONObject("portal") == null ? new JSONObject() : state.getJSONObject("portal");
    }

    String newKey() {
        byte[] b = new byte[20];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x & 0xff));
        }
        return sb.toString();
    }

    Session newSession(String username, boolean registration) {
        Session s = new Session(newKey(), username, registration);
        sessions.put(s.key, s);
        return s;
    }

    /** Replaces {base} in every string of a copy of the value with this server's base URL. */
    Object expand(Object value) throws JSONException {
        if (value instanceof String) {
            return ((String) value).replace("{base}", baseUrl == null ? "" : baseUrl);
        }
        if (value instanceof JSONObject) {
            JSONObject src = (JSONObject) value;
            JSONObject out = new JSONObject();
            for (String k : src.keySet()) {
                out.put(k, expand(src.get(k)));
            }
            return out;
        }
        if (value instanceof JSONArray) {
            JSONArray src = (JSONArray) value;
            JSONArray out = new JSONArray();
            for (int i = 0; i < src.length(); i++) {
                out.put(expand(src.get(i)));
            }
            return out;
        }
        return value;
    }

    /** The element of an array whose key matches the id (compared as text), or null. */
    static JSONObject byId(JSONArray array, String key, String id) {
        if (array == null || id == null) {
            return null;
        }
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            if (o != null && id.equals(String.valueOf(o.opt(key)))) {
                return o;
            }
        }
        return null;
    }

    /** A member's area object (created empty if absent). */
    static JSONObject area(JSONObject member, String name) throws JSONException {
        JSONObject a = member.optJSONObject(name);
        if (a == null) {
            a = new JSONObject();
            member.put(name, a);
        }
        return a;
    }

    static JSONArray list(JSONObject parent, String name) throws JSONException {
        JSONArray a = parent.optJSONArray(name);
        if (a == null) {
            a = new JSONArray();
            parent.put(name, a);
        }
        return a;
    }

    static String today() {
        return new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(new java.util.Date());
    }

    static String now() {
        return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US).format(new java.util.Date());
    }

    static void parseForm(String text, Map<String, String> into) throws IOException {
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private void sendJson(HttpExchange exchange, int code, JSONObject json, Request request) throws IOException {
        send(exchange, code, "application/json;charset=UTF-8", json.toString().getBytes(StandardCharsets.UTF_8),
                request == null ? null : request.responseHeaders);
    }

    static void send(HttpExchange exchange, int code, String contentType, byte[] body, Map<String, String> headers)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        if (headers != null) {
            for (Map.Entry<String, String> h : headers.entrySet()) {
                exchange.getResponseHeaders().add(h.getKey(), h.getValue());
            }
        }
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream os = exchange.getResponseBody();
            os.write(body);
            os.close();
        }
    }
}
