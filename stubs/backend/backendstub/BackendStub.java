/*
 * Stand-in for the library's backend (OAuth token service, "v2" operations API, "v1" analytics API), which can't be
 * had here. Written from the library's callers (ApiClient's Retrofit interfaces and models, MainModule, the upload
 * and trigger code), not from any real service: it keeps what is posted and answers from what it holds. Plain JDK
 * HttpServer + Gson, bound to 127.0.0.1. One base URL serves /oauth2/token, /v2/... and /v1/...
 */
package backendstub;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class BackendStub {

    /** One request as received and the status it got. */
    public record Exchange(String method, String path, JsonElement body, int status) {}

    private record Token(String moduleId, long expiresAtMillis) {}
    private record Call(String[] groups, Map<String, String> query, Map<String, String> headers,
                        JsonElement body, Token token) {}
    private record Resp(int status, JsonElement body) {}
    private record Route(String method, Pattern pattern, java.util.function.Function<Call, Resp> handler) {}
    private static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status; final transient JsonElement body;
        Fail(int status, String code, String message) {
            super(message); this.status = status; this.body = error(code, message, status);
        }
    }

    private static final Gson GSON = new GsonBuilder().serializeNulls().create();
    private final HttpServer server;
    private final ExecutorService pool = Executors.newFixedThreadPool(4);
    private final List<Route> routes = new ArrayList<>();
    private final String clientAppId, packageName, fingerprint;
    private final Map<String, String> secrets = new HashMap<>();        // OAuth client id -> secret
    private final Map<String, String> moduleOfClient = new HashMap<>(); // module client id -> module id
    private final Map<String, Token> tokens = new HashMap<>();
    private final Map<String, JsonObject> modules = new LinkedHashMap<>();
    private final Map<String, Map<String, JsonObject>> positions = new HashMap<>();
    private final Map<String, Map<String, JsonObject>> activities = new HashMap<>();
    private final Map<String, JsonObject> geofences = new LinkedHashMap<>(), loiGeofences = new LinkedHashMap<>();
    private final Map<String, JsonObject> groups = new LinkedHashMap<>();
    private final Map<String, Set<String>> memberships = new HashMap<>();     // module id -> group ids
    private final List<JsonObject> tagDefinitions = new ArrayList<>(), censusSections = new ArrayList<>(),
            attributeDefinitions = new ArrayList<>();
    private final List<Exchange> log = new ArrayList<>();
    private final int tokenLifetimeSeconds = 3600;
    private long idCounter;

    /** The client app of the mobile key: its package name and signing fingerprint. */
    private BackendStub(int port, String mobileKey, String packageName, String fingerprint) throws IOException {
        String[] pair = decodeBasic(mobileKey);
        if (pair == null) throw new IllegalArgumentException("mobile key must be base64(\"clientId:clientSecret\")");
        secrets.put(pair[0], pair[1]);
        clientAppId = pair[0];
        this.packageName = packageName;
        this.fingerprint = fingerprint;
        String m = "/v2/modules/([^/]+)";
        route("POST", "/oauth2/token", this::token);
        route("GET", "/v2/client-app", this::clientApp);
        route("POST", "/v2/modules", this::registerModule);
        route("GET", m, c -> new Resp(200, module(c, 0).deepCopy()));
        route("PATCH", m, this::patchModule);
        route("POST", m + "/positions", c -> postItems(c, positions, "pos"));
        route("PATCH", m + "/positions/([^/]+)", this::patchPosition);
        route("POST", m + "/motion-activities", c -> postItems(c, activities, "act"));
        route("POST", "/v2/analytics/consent_actions", c -> { object(c); return new Resp(204, null); });
        route("GET", m + "/geofences", this::getGeofences);
        route("POST", m + "/geofences/([^/]+)", c -> transition(c, geofences));
        route("GET", m + "/loi-geofences", c -> { module(c, 0); return items(loiGeofences.values(), null); });
        route("POST", m + "/loi-geofences/([^/]+)", c -> transition(c, loiGeofences));
        route("GET", "/v2/tag-definitions", c -> items(tagDefinitions.stream()
                .filter(t -> Arrays.asList(c.query.get("type").split(",")).contains(str(t, "type"))).toList(), null));
        // sections carry no geometry here: every held section is returned
        route("GET", "/v2/census-sections", c -> items(censusSections, null));
        route("GET", "/v2/attribute-definitions", c -> items(attributeDefinitions, null));
        route("GET", "/v1/devices/([^/]+)/positions", this::pastPositions);
        route("GET", "/v1/project/groups", this::listGroups);
        route("POST", "/v1/devices/([^/]+)/groups", this::joinGroup);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(pool);
        server.start();
    }

    public static BackendStub start(int port, String mobileKey, String packageName, String fingerprint) {
        try { return new BackendStub(port, mobileKey, packageName, fingerprint); } catch (IOException e) { throw new RuntimeException(e); }
    }
    public int port() { return server.getAddress().getPort(); }
    public String baseUrl() { return "http://127.0.0.1:" + port() + "/"; }
    public void stop() { server.stop(0); pool.shutdownNow(); }

    // ---------------------------------------------------------------- accessors for tests
    public synchronized List<Exchange> requests() { return new ArrayList<>(log); }
    /** Bodies (as sent) of every request with a JSON object body whose path starts with the pattern; '*' = one segment. */
    public synchronized List<JsonObject> posted(String pathPrefix) {
        Pattern p = Pattern.compile(Arrays.stream(pathPrefix.split("\\*", -1)).map(Pattern::quote)
                .reduce((a, b) -> a + "[^/]+" + b).orElse("") + ".*");
        return log.stream().filter(e -> e.body != null && e.body.isJsonObject() && p.matcher(e.path).matches())
                .map(e -> e.body.getAsJsonObject().deepCopy()).toList();
    }
    public synchronized List<JsonObject> modules() { return modules.values().stream().map(JsonObject::deepCopy).toList(); }
    public synchronized JsonObject module(String id) { JsonObject o = modules.get(id); return o == null ? null : o.deepCopy(); }
    public synchronized List<JsonObject> positions(String moduleId) {
        return positions.getOrDefault(moduleId, Map.of()).values().stream().map(JsonObject::deepCopy).toList();
    }
    public synchronized List<JsonObject> motionActivities(String moduleId) {
        return activities.getOrDefault(moduleId, Map.of()).values().stream().map(JsonObject::deepCopy).toList();
    }
    public synchronized Set<String> groupsOf(String moduleId) { return new TreeSet<>(memberships.getOrDefault(moduleId, Set.of())); }
    /** Remote geofence {id, period?, area:{features:[{properties:{circles:[{center:{lat,lng},radius}]}}]}, transitions:[..]}. */
    public synchronized void putGeofence(JsonObject g) { geofences.put(requireId(g), g.deepCopy()); }
    public synchronized void putLoiGeofence(JsonObject g) { loiGeofences.put(requireId(g), g.deepCopy()); }
    public synchronized void addTagDefinition(JsonObject t) { tagDefinitions.add(t.deepCopy()); }
    public synchronized void addCensusSection(JsonObject s) { censusSections.add(s.deepCopy()); }
    public synchronized void addAttributeDefinition(JsonObject a) { attributeDefinitions.add(a.deepCopy()); }
    public synchronized void addGroup(JsonObject g) { groups.put(requireId(g), g.deepCopy()); }
    /** A position the module uploaded earlier ({lat, lng, accuracy, timestamp, confirmedAt?}); it gets an id. */
    public synchronized void putPosition(String moduleId, JsonObject p) {
        JsonObject item = p.deepCopy();
        item.addProperty("id", "pos-" + (++idCounter));
        positions.computeIfAbsent(moduleId, k -> new LinkedHashMap<>()).put(str(item, "id"), item);
    }
    /** Forgets a module's client credentials and tokens: its next token request gets 401. */
    public synchronized void revokeModuleCredentials(String moduleId) {
        moduleOfClient.entrySet().removeIf(e -> { if (!e.getValue().equals(moduleId)) return false; secrets.remove(e.getKey()); return true; });
        tokens.values().removeIf(t -> moduleId.equals(t.moduleId));
    }

    // ---------------------------------------------------------------- dispatch
    private void route(String method, String regex, java.util.function.Function<Call, Resp> h) {
        routes.add(new Route(method, Pattern.compile(regex), h));
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath(), raw = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> query = parseForm(ex.getRequestURI().getRawQuery());
        Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        ex.getRequestHeaders().forEach((k, v) -> headers.put(k, v.isEmpty() ? "" : v.get(0)));
        JsonElement body = null;
        Resp resp;
        synchronized (this) {
            try {
                String ct = headers.getOrDefault("Content-Type", "");
                String t = raw.trim();
                if (!t.isEmpty() && (ct.contains("json") || t.startsWith("{") || t.startsWith("["))) {
                    try { body = JsonParser.parseString(raw); }
                    catch (JsonParseException e) { throw new Fail(400, "invalid_json", "body is not JSON"); }
                }
                resp = dispatch(ex.getRequestMethod(), path, query, headers, body);
            } catch (Fail f) {
                resp = new Resp(f.status, f.body);
            } catch (RuntimeException e) {
                e.printStackTrace();
                resp = new Resp(400, error("bad_request", String.valueOf(e.getMessage()), 400));
            }
            log.add(new Exchange(ex.getRequestMethod(), path, body, resp.status));
        }
        byte[] out = resp.body == null ? null : GSON.toJson(resp.body).getBytes(StandardCharsets.UTF_8);
        if (out != null) ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(resp.status, out == null ? -1 : out.length);
        if (out != null) ex.getResponseBody().write(out);
        ex.close();
    }

    private Resp dispatch(String method, String path, Map<String, String> q, Map<String, String> h, JsonElement body) {
        for (Route r : routes) {
            Matcher m = r.pattern.matcher(path);
            if (!m.matches() || !r.method.equals(method)) continue;
            String[] g = new String[m.groupCount()];
            for (int i = 0; i < g.length; i++) g[i] = m.group(i + 1);
            Token token = null;
            if (path.startsWith("/v1/") || path.startsWith("/v2/")) {
                String auth = h.getOrDefault("Authorization", "");
                token = auth.startsWith("Bearer ") ? tokens.get(auth.substring(7).trim()) : null;
                if (token == null || token.expiresAtMillis < System.currentTimeMillis())
                    throw new Fail(401, "unauthorized", "missing, unknown or expired bearer token");
            }
            return r.handler.apply(new Call(g, q, h, body, token));
        }
        throw new Fail(404, "not_found", method + " " + path);
    }

    // ---------------------------------------------------------------- handlers
    private Resp token(Call c) {
        String auth = c.headers.getOrDefault("Authorization", "");
        String[] pair = auth.startsWith("Basic ") ? decodeBasic(auth.substring(6).trim()) : null;
        if (pair == null || !pair[1].equals(secrets.get(pair[0]))) throw new Fail(401, "invalid_client", "unknown client id or secret");
        String value = UUID.randomUUID().toString().replace("-", "");
        tokens.put(value, new Token(moduleOfClient.get(pair[0]), System.currentTimeMillis() + tokenLifetimeSeconds * 1000L));
        JsonObject o = new JsonObject();
        o.addProperty("access_token", value);
        o.addProperty("token_type", "Bearer");
        o.addProperty("expires_in", tokenLifetimeSeconds);
        return new Resp(200, o);
    }

    private Resp clientApp(Call c) {
        JsonObject o = new JsonObject();
        o.addProperty("id", clientAppId);
        o.addProperty("packageName", packageName);
        o.addProperty("fingerprint", fingerprint);
        return new Resp(200, o);
    }

    private Resp registerModule(Call c) {
        String appHeader = c.headers.get("X-Weldator-Client-App-ID");
        if (appHeader == null) throw new Fail(400, "client_app_missing", "X-Weldator-Client-App-ID header is required");
        if (!appHeader.equals(clientAppId)) throw new Fail(403, "client_app_mismatch", "unknown client app " + appHeader);
        JsonObject module = object(c).deepCopy();
        String id = UUID.randomUUID().toString();
        module.addProperty("id", id);
        JsonObject host = module.has("hostApp") && module.get("hostApp").isJsonObject() ? module.getAsJsonObject("hostApp") : new JsonObject();
        host.addProperty("clientAppId", clientAppId);
        host.addProperty("packageName", packageName);
        host.addProperty("fingerprint", fingerprint);
        module.add("hostApp", host);
        modules.put(id, module);
        JsonObject client = new JsonObject();
        client.addProperty("id", "mc-" + (++idCounter) + "-" + id.substring(0, 8));
        client.addProperty("secret", UUID.randomUUID().toString().replace("-", ""));
        secrets.put(str(client, "id"), str(client, "secret"));
        moduleOfClient.put(str(client, "id"), id);
        JsonObject o = new JsonObject();
        o.add("client", client);
        o.add("module", module.deepCopy());
        return new Resp(201, o);
    }

    private Resp patchModule(Call c) {
        JsonObject module = module(c, 0);
        merge(module, object(c));
        module.addProperty("id", c.groups[0]);                      // server-owned fields
        if (!module.has("hostApp") || !module.get("hostApp").isJsonObject()) module.add("hostApp", new JsonObject());
        module.getAsJsonObject("hostApp").addProperty("clientAppId", clientAppId);
        return new Resp(200, module.deepCopy());
    }

    private Resp postItems(Call c, Map<String, Map<String, JsonObject>> store, String prefix) {
        module(c, 0);
        JsonElement items = object(c).get("items");
        if (items == null || !items.isJsonArray()) throw new Fail(400, "items_missing", "body must be {\"items\":[...]}");
        JsonArray out = new JsonArray();
        for (JsonElement e : items.getAsJsonArray()) {
            if (!e.isJsonObject()) throw new Fail(400, "item_not_object", "every item must be an object");
            JsonObject item = e.getAsJsonObject().deepCopy();
            item.addProperty("id", prefix + "-" + (++idCounter));
            store.computeIfAbsent(c.groups[0], k -> new LinkedHashMap<>()).put(str(item, "id"), item);
            out.add(item.deepCopy());
        }
        JsonObject o = new JsonObject();
        o.add("items", out);
        return new Resp(201, o);
    }

    private Resp patchPosition(Call c) {
        module(c, 0);
        JsonObject stored = positions.getOrDefault(c.groups[0], Map.of()).get(c.groups[1]);
        if (stored == null) throw new Fail(404, "position_not_found", c.groups[1]);
        // a confirmation updates what it carries, not the coordinates
        for (String k : new String[]{"confirmedAt", "confidence", "nestedDetections"})
            if (object(c).has(k)) stored.add(k, object(c).get(k).deepCopy());
        return new Resp(200, stored.deepCopy());
    }

    private Resp getGeofences(Call c) {
        module(c, 0);
        Double lat = num(c.query, "lat"), lng = num(c.query, "lng"), radius = num(c.query, "radius");
        List<JsonObject> list = geofences.values().stream().filter(g -> {
            try {
                JsonObject circle = g.getAsJsonObject("area").getAsJsonArray("features").get(0).getAsJsonObject()
                        .getAsJsonObject("properties").getAsJsonArray("circles").get(0).getAsJsonObject();
                JsonObject center = circle.getAsJsonObject("center");
                double r = circle.has("radius") ? circle.get("radius").getAsDouble() : 0;
                return distanceMeters(lat, lng, center.get("lat").getAsDouble(), center.get("lng").getAsDouble()) <= radius + r;
            } catch (RuntimeException noCircle) { return true; }
        }).toList();
        return items(list, radius.longValue());
    }

    private Resp transition(Call c, Map<String, JsonObject> store) {
        module(c, 0);
        JsonObject body = object(c);
        if (!store.containsKey(c.groups[1])) throw new Fail(404, "trigger_not_found", c.groups[1]);
        if (!body.has("transition")) throw new Fail(400, "transition_missing", "body must carry a transition");
        return new Resp(204, null);
    }

    private Resp pastPositions(Call c) {
        module(c, 0);
        Instant from = instant(c.query.get("from")), to = instant(c.query.get("to"));
        int limit = (int) Math.max(1, Math.min(1000, num(c.query, "limit") == null ? 100 : num(c.query, "limit")));
        int offset = (int) Math.max(0, num(c.query, "offset") == null ? 0 : num(c.query, "offset"));
        boolean desc = c.query.getOrDefault("sort", "").startsWith("-");
        List<JsonObject> all = positions.getOrDefault(c.groups[0], Map.of()).values().stream().filter(p -> {
            Instant t = instant(str(p, "timestamp"));
            return (from == null || (t != null && !t.isBefore(from))) && (to == null || (t != null && !t.isAfter(to)));
        }).sorted(Comparator.comparing((JsonObject p) -> instant(str(p, "timestamp")), Comparator.nullsFirst(Comparator.naturalOrder()))).toList();
        if (desc) { all = new ArrayList<>(all); Collections.reverse(all); }
        List<JsonObject> page = all.subList(Math.min(offset, all.size()), Math.min(offset + limit, all.size()));
        JsonObject paging = new JsonObject();
        paging.addProperty("hasMore", offset + page.size() < all.size());
        return paged(page, paging);
    }

    private Resp listGroups(Call c) {
        String label = c.query.get("labels.contains");
        int offset = (int) Math.max(0, num(c.query, "offset") == null ? 0 : num(c.query, "offset"));
        int limit = (int) Math.max(1, Math.min(1000, num(c.query, "limit") == null ? 100 : num(c.query, "limit")));
        List<JsonObject> all = groups.values().stream()
                .filter(g -> label == null || (g.has("labels") && g.getAsJsonArray("labels").contains(new JsonPrimitive(label)))).toList();
        List<JsonObject> page = all.subList(Math.min(offset, all.size()), Math.min(offset + limit, all.size()));
        JsonObject paging = new JsonObject();
        if (offset + page.size() < all.size()) {
            JsonObject next = new JsonObject();
            next.addProperty("offset", String.valueOf(offset + page.size()));
            paging.add("next", next);
        } else paging.add("next", JsonNull.INSTANCE);
        return paged(page, paging);
    }

    private Resp joinGroup(Call c) {
        module(c, 0);
        String gid = str(object(c), "id");
        if (gid == null || !groups.containsKey(gid)) throw new Fail(404, "group_not_found", String.valueOf(gid));
        memberships.computeIfAbsent(c.groups[0], k -> new HashSet<>()).add(gid);
        return new Resp(201, groups.get(gid).deepCopy());
    }

    // ---------------------------------------------------------------- helpers
    /** The module named by path group i; 404 if unknown, 403 if the token belongs to another module. */
    private JsonObject module(Call c, int i) {
        JsonObject m = modules.get(c.groups[i]);
        if (m == null) throw new Fail(404, "module_not_found", c.groups[i]);
        if (c.token.moduleId != null && !c.token.moduleId.equals(c.groups[i])) throw new Fail(403, "forbidden", "token belongs to another module");
        return m;
    }
    private static JsonObject object(Call c) {
        if (c.body == null || !c.body.isJsonObject()) throw new Fail(400, "body_missing", "a JSON object body is required");
        return c.body.getAsJsonObject();
    }
    private static Resp items(Collection<JsonObject> list, Long radius) {
        JsonObject o = new JsonObject();
        if (radius != null) o.addProperty("radius", radius);
        JsonArray a = new JsonArray();
        list.forEach(x -> a.add(x.deepCopy()));
        o.add("items", a);
        return new Resp(200, o);
    }
    private static Resp paged(List<JsonObject> page, JsonObject paging) {
        JsonObject o = items(page, null).body.getAsJsonObject();
        o.add("paging", paging);
        return new Resp(200, o);
    }
    private static void merge(JsonObject target, JsonObject patch) {
        for (Map.Entry<String, JsonElement> e : patch.entrySet()) {
            JsonElement v = e.getValue(), t = target.get(e.getKey());
            if (v.isJsonNull()) target.remove(e.getKey());
            else if (v.isJsonObject() && t != null && t.isJsonObject()) merge(t.getAsJsonObject(), v.getAsJsonObject());
            else target.add(e.getKey(), v.deepCopy());
        }
    }
    private static String[] decodeBasic(String b64) {
        try {
            String s = new String(Base64.getDecoder().decode(b64.trim()), StandardCharsets.UTF_8);
            int i = s.indexOf(':');
            return i <= 0 ? null : new String[]{s.substring(0, i), s.substring(i + 1)};
        } catch (IllegalArgumentException e) { return null; }
    }
    private static Map<String, String> parseForm(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return m;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            String k = i < 0 ? kv : kv.substring(0, i), v = i < 0 ? "" : kv.substring(i + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }
    private static Double num(Map<String, String> q, String k) {
        String v = q.get(k);
        if (v == null || v.isEmpty()) return null;
        try { return Double.parseDouble(v); } catch (NumberFormatException e) { throw new Fail(400, "bad_query", k + "=" + v); }
    }
    private static Instant instant(String s) {
        if (s == null || s.isEmpty()) return null;
        try { return Instant.parse(s); } catch (RuntimeException e) { return null; }
    }
    private static String str(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }
    private static String requireId(JsonObject o) {
        String id = str(o, "id");
        if (id == null) throw new IllegalArgumentException("object needs an \"id\"");
        return id;
    }
    private static double distanceMeters(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }
    private static JsonObject error(String code, String message, int status) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("message", message);
        o.addProperty("status", status);
        return o;
    }
}
