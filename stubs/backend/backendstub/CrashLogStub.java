/*
 * Stand-in for the crash-log service the library uploads to (CrashLogManager: an App Center-style
 * "POST /logs?Api-Version=1.0.0" with headers app-secret and install-id and a JSON body {"logs":[...]}), which can't
 * be had here. Written from that caller, not from any real service: it keeps every accepted upload and gives it back
 * to tests. Plain JDK HttpServer + Gson, bound to 127.0.0.1.
 */
package backendstub;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class CrashLogStub {

    /** One accepted upload: its body {"logs":[...]}. */
    public record Upload(JsonObject body) {}

    private final HttpServer server;
    private final List<Upload> uploads = new ArrayList<>();

    private CrashLogStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static CrashLogStub start(int port) {
        try { return new CrashLogStub(port); } catch (IOException e) { throw new RuntimeException(e); }
    }
    public int port() { return server.getAddress().getPort(); }
    public void stop() { server.stop(0); }

    public synchronized List<Upload> uploads() { return new ArrayList<>(uploads); }
    /** Every log item of every accepted upload, in arrival order. */
    public synchronized List<JsonObject> logs() {
        List<JsonObject> out = new ArrayList<>();
        for (Upload u : uploads) u.body.getAsJsonArray("logs").forEach(l -> out.add(l.getAsJsonObject().deepCopy()));
        return out;
    }

    private void handle(HttpExchange ex) throws IOException {
        String raw = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status;
        String answer;
        synchronized (this) {
            String query = ex.getRequestURI().getRawQuery() == null ? "" : ex.getRequestURI().getRawQuery();
            String secret = ex.getRequestHeaders().getFirst("app-secret"), installId = ex.getRequestHeaders().getFirst("install-id");
            JsonObject body = null;
            try { JsonElement e = JsonParser.parseString(raw); if (e.isJsonObject()) body = e.getAsJsonObject(); }
            catch (JsonParseException ignored) { }
            if (!ex.getRequestURI().getPath().equals("/logs")) { status = 404; answer = "not found"; }
            else if (!ex.getRequestMethod().equals("POST")) { status = 405; answer = "method not allowed"; }
            else if (!query.matches("(.*&)?Api-Version=[^&]+(&.*)?")) { status = 400; answer = "Api-Version query parameter missing"; }
            else if (secret == null || secret.isEmpty()) { status = 401; answer = "invalid app-secret"; }
            else if (!isUuid(installId)) { status = 400; answer = "install-id must be a UUID"; }
            else if (body == null || !body.has("logs") || !body.get("logs").isJsonArray() || body.getAsJsonArray("logs").isEmpty()
                    || !allObjects(body.getAsJsonArray("logs"))) { status = 400; answer = "body must be {\"logs\":[{...}]}"; }
            else {
                uploads.add(new Upload(body.deepCopy()));
                status = 202;
                answer = "accepted " + body.getAsJsonArray("logs").size() + " log(s)";
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("status", status == 202 ? "Success" : "Error");
        o.addProperty("message", answer);
        byte[] out = o.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    private static boolean isUuid(String s) {
        try { return s != null && UUID.fromString(s).toString().equalsIgnoreCase(s); } catch (IllegalArgumentException e) { return false; }
    }
    private static boolean allObjects(JsonArray a) {
        for (JsonElement e : a) if (!e.isJsonObject()) return false;
        return true;
    }
}
