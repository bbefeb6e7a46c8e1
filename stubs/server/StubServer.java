/*
 * A stand-in for the app's two servers, which can't be had here: the user-environment ("authority")
 * server, asked GET {authority}user-environment?email=..., and the per-user data server whose
 * base_url that answer names (POST login, GET lists, form_definitions, trips, vessels,
 * form_submissions, species_conversion_factors, POST form_submissions).
 * Plain Java 17 on the JDK's com.sun.net.httpserver, no dependencies. Every answer is built from the
 * files in the data folder and from what the request sent.
 *
 * Start (from the repository root): java stubs/server/StubServer.java [port]
 * Settings: port = first argument, else -Dstub.port / STUB_PORT, else 8089 (listens on 127.0.0.1 only);
 * data folder = -Dstub.data / STUB_DATA, else stubs/server/data (or data/ beside the working folder);
 * submissions folder = -Dstub.submissions / STUB_SUBMISSIONS: if set, received forms are also kept
 * there (one file per user) and read back at start; otherwise they are kept in memory only.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Requests are routed by method plus the last path segment, so any URL prefix reaches the same
 * handlers; any exception becomes a 500, and the exchange is closed in every case. login swaps a
 * matching email and password for a random token held only in memory, and authorize turns the
 * Authorization header back into that user or sends a 401, so tokens end with the process. A post
 * is checked in full before any form is kept, so one bad form rejects the whole batch. Kept forms
 * are keyed by user id, then uuid, and a repeated uuid moves to the end.
 */
public class StubServer {

    private static final Pattern TOKEN_HEADER = Pattern.compile("Token token=\"([^\"]*)\"");

    private final Path dataDir;
    private final Path submissionsDir;
    private final Map<String, Object> users;
    private final Map<String, Map<String, Object>> tokens = new ConcurrentHashMap<>();
    // user id -> (form uuid -> stored submission), in arrival order
    private final Map<String, Map<String, Map<String, Object>>> submissions = new ConcurrentHashMap<>();

    StubServer(Path dataDir, Path submissionsDir) throws IOException {
        this.dataDir = dataDir;
        this.submissionsDir = submissionsDir;
        this.users = Json.obj(readData("users.json"));
        if (submissionsDir != null) {
            Files.createDirectories(submissionsDir);
            for (Object u : Json.list(users.get("users"))) {
                String userId = String.valueOf(Json.obj(u).get("id"));
                Path file = submissionsDir.resolve("submissions-" + userId + ".json");
                if (Files.exists(file)) {
                    Map<String, Map<String, Object>> kept = new LinkedHashMap<>();
                    for (Object s : Json.list(Json.parse(Files.readString(file)))) {
                        Map<String, Object> entry = Json.obj(s);
                        kept.put(String.valueOf(entry.get("uuid")), entry);
                    }
                    submissions.put(userId, kept);
                }
            }
        }
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args.length > 0 ? args[0] : setting("stub.port", "STUB_PORT", "8089"));
        String data = setting("stub.data", "STUB_DATA", null);
        Path dataDir = data != null ? Paths.get(data)
                : Files.isDirectory(Paths.get("stubs/server/data")) ? Paths.get("stubs/server/data") : Paths.get("data");
        String subs = setting("stub.submissions", "STUB_SUBMISSIONS", null);
        StubServer stub = new StubServer(dataDir, subs != null ? Paths.get(subs) : null);

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", stub::handle);
        server.start();
        System.out.println("Stand-in server on http://127.0.0.1:" + port + "/ (data " + dataDir.toAbsolutePath() + ")");
    }

    private static String setting(String property, String env, String fallback) {
        String value = System.getProperty(property);
        if (value == null) value = System.getenv(env);
        return value != null ? value : fallback;
    }

    private Object readData(String name) throws IOException {
        return Json.parse(Files.readString(dataDir.resolve(name), StandardCharsets.UTF_8));
    }

    // ---- dispatch: the endpoint is the last path segment, whatever prefix the URL has ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String endpoint = path.substring(path.lastIndexOf('/') + 1);
            String method = ex.getRequestMethod();
            System.out.println(method + " " + ex.getRequestURI());
            switch (method + " " + endpoint) {
                case "GET user-environment":
                    userEnvironment(ex, path.substring(0, path.length() - endpoint.length()));
                    break;
                case "POST login":
                    login(ex);
                    break;
                case "GET lists":
                case "GET vessels":
                case "GET species_conversion_factors":
                    if (authorize(ex) != null) sendJson(ex, 200, readData(endpoint + ".json"));
                    break;
                case "GET form_definitions":
                    formDefinitions(ex);
                    break;
                case "GET trips":
                    trips(ex);
                    break;
                case "GET form_submissions":
                    getSubmissions(ex);
                    break;
                case "POST form_submissions":
                    postSubmissions(ex);
                    break;
                default:
                    sendText(ex, 404, "Not found: " + method + " " + path);
            }
        } catch (Exception e) {
            e.printStackTrace();
            sendText(ex, 500, "Server error: " + e);
        } finally {
            ex.close();
        }
    }

    private Map<String, Object> findUser(String email) {
        for (Object u : Json.list(users.get("users"))) {
            Map<String, Object> user = Json.obj(u);
            if (email != null && email.equalsIgnoreCase((String) user.get("email"))) return user;
        }
        return null;
    }

    /** Answers {"base_url", "name"}; base_url points back at this server, under the same prefix. */
    private void userEnvironment(HttpExchange ex, String prefix) throws IOException {
        String email = params(ex.getRequestURI().getRawQuery()).get("email");
        if (findUser(email) == null) {
            sendText(ex, 404, "No environment for " + email);
            return;
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("base_url", "http://" + ex.getRequestHeaders().getFirst("Host") + prefix);
        answer.put("name", users.get("environment_name"));
        sendJson(ex, 200, answer);
    }

    /** Form-encoded email and password (RequestParams); a plain-text 403 on a wrong pair. */
    private void login(HttpExchange ex) throws IOException {
        Map<String, String> form = params(ex.getRequestURI().getRawQuery());
        form.putAll(params(new String(readBody(ex), StandardCharsets.UTF_8)));
        Map<String, Object> user = findUser(form.get("email"));
        if (user == null || !String.valueOf(user.get("password")).equals(form.get("password"))) {
            sendText(ex, 403, "Invalid email or password.");
            return;
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, user);

        Map<String, Object> userJson = new LinkedHashMap<>();
        userJson.put("type", user.get("type"));
        userJson.put("first_name", user.get("first_name"));
        userJson.put("last_name", user.get("last_name"));
        userJson.put("id", user.get("id"));
        Map<String, Object> authToken = new LinkedHashMap<>();
        authToken.put("token", token);
        authToken.put("user", userJson);
        sendJson(ex, 200, Map.of("auth_token", authToken));
    }

    /** The user of the Authorization: Token token="..." header, or null after sending a 401. */
    private Map<String, Object> authorize(HttpExchange ex) throws IOException {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        Matcher m = header == null ? null : TOKEN_HEADER.matcher(header);
        Map<String, Object> user = m != null && m.matches() ? tokens.get(m.group(1)) : null;
        if (user == null) sendText(ex, 401, "Missing or unknown token.");
        return user;
    }

    private List<Object> formsFor(Map<String, Object> user) throws IOException {
        Object forms = Json.obj(readData("form_definitions.json")).get((String) user.get("type"));
        return forms == null ? new ArrayList<>() : Json.list(forms);
    }

    /** The definitions held for the user's type. */
    private void formDefinitions(HttpExchange ex) throws IOException {
        Map<String, Object> user = authorize(ex);
        if (user == null) return;
        sendJson(ex, 200, Map.of("forms", formsFor(user)));
    }

    /** The trips whose user_ids name this user, without that list. */
    private void trips(HttpExchange ex) throws IOException {
        Map<String, Object> user = authorize(ex);
        if (user == null) return;
        List<Object> answer = new ArrayList<>();
        for (Object t : Json.list(Json.obj(readData("trips.json")).get("trips"))) {
            Map<String, Object> trip = new LinkedHashMap<>(Json.obj(t));
            Object ids = trip.remove("user_ids");
            if (ids != null && Json.list(ids).contains(user.get("id"))) answer.add(trip);
        }
        sendJson(ex, 200, Map.of("trips", answer));
    }

    private void getSubmissions(HttpExchange ex) throws IOException {
        Map<String, Object> user = authorize(ex);
        if (user == null) return;
        Map<String, Map<String, Object>> kept = submissions.get(String.valueOf(user.get("id")));
        sendJson(ex, 200, Map.of("form_submissions", kept == null ? new ArrayList<>() : new ArrayList<>(kept.values())));
    }

    /**
     * Takes {"forms": [{uuid, formID, revision, hail_number, form_status?, ad_hoc_hail?, vessel_id, fields}]}
     * and keeps each form (a later one with the same uuid replaces the earlier) as the entry that
     * GET form_submissions serves: {user_id, hail_number, formId, uuid, form_data}, where form_data is
     * the form file again (fields plus the keys the app moved out of them), now marked Submitted.
     */
    private void postSubmissions(HttpExchange ex) throws IOException {
        Map<String, Object> user = authorize(ex);
        if (user == null) return;
        Object body;
        try {
            body = Json.parse(new String(readBody(ex), StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            sendText(ex, 400, "Body is not JSON: " + e.getMessage());
            return;
        }
        List<Object> known = new ArrayList<>();
        for (Object f : formsFor(user)) known.add(Json.obj(f).get("formID"));

        List<Map<String, Object>> received = new ArrayList<>();
        for (Object f : Json.list(body instanceof Map ? ((Map<?, ?>) body).get("forms") : null)) {
            Map<String, Object> form = f instanceof Map ? Json.obj(f) : Map.of();
            if (!(form.get("uuid") instanceof String) || form.get("hail_number") == null
                    || !(form.get("fields") instanceof Map) || !known.contains(form.get("formID"))) {
                sendText(ex, 422, "Form without uuid, hail_number or fields, or of a form type unknown to a "
                        + user.get("type") + " user: " + Json.write(form.get("uuid")));
                return;
            }
            Map<String, Object> formData = new LinkedHashMap<>(Json.obj(form.get("fields")));
            formData.put("uuid", form.get("uuid"));
            formData.put("top_level_id", Json.numberOrText(form.get("hail_number")));
            formData.put("vessel_id", Json.numberOrText(form.get("vessel_id")));
            if (form.containsKey("ad_hoc_hail")) formData.put("ad_hoc_hail", form.get("ad_hoc_hail"));
            formData.put("form_status", "Submitted");

            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("user_id", user.get("id"));
            entry.put("hail_number", form.get("hail_number"));
            entry.put("formId", form.get("formID"));
            entry.put("uuid", form.get("uuid"));
            entry.put("form_data", formData);
            received.add(entry);
        }
        if (received.isEmpty()) {
            sendText(ex, 422, "No forms in the body.");
            return;
        }

        String userId = String.valueOf(user.get("id"));
        Map<String, Map<String, Object>> kept = submissions.computeIfAbsent(userId, k -> new LinkedHashMap<>());
        synchronized (kept) {
            for (Map<String, Object> entry : received) {
                kept.remove((String) entry.get("uuid"));
                kept.put((String) entry.get("uuid"), entry);
            }
            if (submissionsDir != null) {
                Files.writeString(submissionsDir.resolve("submissions-" + userId + ".json"),
                        Json.write(new ArrayList<>(kept.values())), StandardCharsets.UTF_8);
            }
        }
        sendJson(ex, 200, Map.of("received", received.size()));
    }

    // ---- HTTP helpers ----

    private static Map<String, String> params(String encoded) {
        Map<String, String> result = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) return result;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            result.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return result;
    }

    private static byte[] readBody(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    private static void sendJson(HttpExchange ex, int status, Object body) throws IOException {
        send(ex, status, "application/json; charset=utf-8", Json.write(body));
    }

    private static void sendText(HttpExchange ex, int status, String body) throws IOException {
        send(ex, status, "text/plain; charset=utf-8", body);
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}

/** Minimal JSON: objects become LinkedHashMap, arrays ArrayList, numbers Long or Double, null null. */
final class Json {
    private final String s;
    private int i;

    private Json(String s) {
        this.s = s;
    }

    static Object parse(String text) {
        Json p = new Json(text);
        Object value = p.value();
        p.skip();
        if (p.i != p.s.length()) throw p.error("trailing text");
        return value;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> obj(Object o) {
        return (Map<String, Object>) o;
    }

    @SuppressWarnings("unchecked")
    static List<Object> list(Object o) {
        return o instanceof List ? (List<Object>) o : new ArrayList<>();
    }

    /** "12" -> 12, so ids the app sent as text go back as the numbers its form files hold. */
    static Object numberOrText(Object o) {
        if (o instanceof String && ((String) o).matches("-?\\d{1,18}")) return Long.parseLong((String) o);
        return o;
    }

    private RuntimeException error(String what) {
        return new IllegalArgumentException(what + " at " + i);
    }

    private void skip() {
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
    }

    private Object value() {
        skip();
        if (i >= s.length()) throw error("unexpected end");
        char c = s.charAt(i);
        if (c == '{') {
            Map<String, Object> map = new LinkedHashMap<>();
            i++;
            skip();
            if (s.charAt(i) == '}') { i++; return map; }
            while (true) {
                skip();
                if (s.charAt(i) != '"') throw error("expected a name");
                String name = string();
                skip();
                if (s.charAt(i++) != ':') throw error("expected ':'");
                map.put(name, value());
                skip();
                char d = s.charAt(i++);
                if (d == '}') return map;
                if (d != ',') throw error("expected ',' or '}'");
            }
        }
        if (c == '[') {
            List<Object> list = new ArrayList<>();
            i++;
            skip();
            if (s.charAt(i) == ']') { i++; return list; }
            while (true) {
                list.add(value());
                skip();
                char d = s.charAt(i++);
                if (d == ']') return list;
                if (d != ',') throw error("expected ',' or ']'");
            }
        }
        if (c == '"') return string();
        if (s.startsWith("true", i)) { i += 4; return Boolean.TRUE; }
        if (s.startsWith("false", i)) { i += 5; return Boolean.FALSE; }
        if (s.startsWith("null", i)) { i += 4; return null; }
        int start = i;
        while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
        String num = s.substring(start, i);
        if (num.isEmpty()) throw error("unexpected character");
        if (num.matches("-?\\d{1,18}")) return Long.parseLong(num);
        return Double.parseDouble(num);
    }

    private String string() {
        StringBuilder b = new StringBuilder();
        i++;
        while (true) {
            char c = s.charAt(i++);
            if (c == '"') return b.toString();
            if (c != '\\') { b.append(c); continue; }
            char e = s.charAt(i++);
            switch (e) {
                case 'n': b.append('\n'); break;
                case 't': b.append('\t'); break;
                case 'r': b.append('\r'); break;
                case 'b': b.append('\b'); break;
                case 'f': b.append('\f'); break;
                case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                default: b.append(e);
            }
        }
    }

    static String write(Object o) {
        StringBuilder b = new StringBuilder();
        write(o, b);
        return b.toString();
    }

    private static void write(Object o, StringBuilder b) {
        if (o == null) {
            b.append("null");
        } else if (o instanceof Map) {
            b.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                if (!first) b.append(',');
                first = false;
                writeString(String.valueOf(e.getKey()), b);
                b.append(':');
                write(e.getValue(), b);
            }
            b.append('}');
        } else if (o instanceof List) {
            b.append('[');
            boolean first = true;
            for (Object v : (List<?>) o) {
                if (!first) b.append(',');
                first = false;
                write(v, b);
            }
            b.append(']');
        } else if (o instanceof String) {
            writeString((String) o, b);
        } else {
            b.append(o);
        }
    }

    private static void writeString(String v, StringBuilder b) {
        b.append('"');
        for (char c : v.toCharArray()) {
            switch (c) {
                case '"': b.append("\\\""); break;
                case '\\': b.append("\\\\"); break;
                case '\n': b.append("\\n"); break;
                case '\r': b.append("\\r"); break;
                case '\t': b.append("\\t"); break;
                default:
                    if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                    else b.append(c);
            }
        }
        b.append('"');
    }
}
