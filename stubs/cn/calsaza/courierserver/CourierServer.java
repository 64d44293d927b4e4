/*
 * Stands in for the outside courier server (app config, new-order polling, location uploads),
 * which is not available here. Serves the endpoints of the app's HNClientFactory on 127.0.0.1
 * from data it holds; only the JDK HTTP server and Gson are used.
 */
package cn.calsaza.courierserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Every answer is {"state":100,"info":...} on success and {"state":other,"msg":...} otherwise
 * (101: nothing found, 102: bad request, 404: unknown method and path, also as the HTTP code).
 * <pre>
 * GET  /api/app/config                  info = the config
 * POST /api/app/config                  JSON body replaces the config; info = the new config
 * GET  /api/courier/newOrder?userId=N   info = N's pending order {url,count,title,distance,type} (or a plain
 *                                       value such as "error"); 101 when none
 * POST /api/courier/order               JSON {"userId":N,"info":{...}} sets N's pending order (no info: clears it)
 * POST /api/courier/location            form passport, longitude, latitude, rotation; info = what was kept
 * GET  /api/courier/location?passport=P info = P's last location; 101 when none
 * </pre>
 * The data file is {"config":{...},"orders":{"userId":{order},...}}. A pending order stays
 * until it is replaced or cleared.
 */
public class CourierServer {

    private static final String DEFAULT_DATA = "courier-data.json";

    private final HttpServer server;
    private volatile JsonObject config;
    private final Map<String, JsonElement> orders = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> locations = new ConcurrentHashMap<>();

    private CourierServer(int port, JsonObject data) throws IOException {
        config = data.has("config") ? data.getAsJsonObject("config") : new JsonObject();
        if (data.has("orders")) {
            for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("orders").entrySet()) {
                orders.put(e.getKey(), e.getValue());
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts on port (0 = any free port) with the given data JSON, or the bundled data when null. */
    public static CourierServer start(int port, String dataJson) {
        try {
            String json = dataJson != null ? dataJson : defaultData();
            return new CourierServer(port, JsonParser.parseString(json).getAsJsonObject());
        } catch (IOException e) {
            throw new IllegalStateException("courier server did not start on port " + port, e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Args: port [data file]. Starts and blocks. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        String data = args.length > 1
                ? new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8) : null;
        CourierServer s = start(port, data);
        System.out.println("CourierServer listening on http://127.0.0.1:" + s.port() + "/");
        Thread.currentThread().join();
    }

    private static String defaultData() throws IOException {
        try (InputStream in = CourierServer.class.getResourceAsStream(DEFAULT_DATA)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String route = ex.getRequestMethod() + " " + ex.getRequestURI().getPath();
            Map<String, String> query = form(ex.getRequestURI().getRawQuery());
            switch (route) {
                case "GET /api/app/config":
                    ok(ex, config);
                    break;
                case "POST /api/app/config":
                    config = JsonParser.parseString(body(ex)).getAsJsonObject();
                    ok(ex, config);
                    break;
                case "GET /api/courier/newOrder": {
                    JsonElement order = orders.get(String.valueOf(query.get("userId")));
                    if (order == null) {
                        fail(ex, 200, 101, "no new order");
                    } else {
                        ok(ex, order);
                    }
                    break;
                }
                case "POST /api/courier/order": {
                    JsonObject req = JsonParser.parseString(body(ex)).getAsJsonObject();
                    String userId = req.get("userId").getAsString();
                    JsonElement info = req.get("info");
                    if (info == null || info.isJsonNull()) {
                        orders.remove(userId);
                        ok(ex, null);
                    } else {
                        orders.put(userId, info);
                        ok(ex, info);
                    }
                    break;
                }
                case "POST /api/courier/location": {
                    Map<String, String> f = form(body(ex));
                    JsonObject loc = new JsonObject();
                    loc.addProperty("passport", f.get("passport"));
                    loc.addProperty("longitude", Double.parseDouble(f.get("longitude")));
                    loc.addProperty("latitude", Double.parseDouble(f.get("latitude")));
                    loc.addProperty("rotation", Float.parseFloat(f.getOrDefault("rotation", "0")));
                    locations.put(f.get("passport"), loc); // a missing passport throws: 102
                    ok(ex, loc);
                    break;
                }
                case "GET /api/courier/location": {
                    JsonObject loc = locations.get(String.valueOf(query.get("passport")));
                    if (loc == null) {
                        fail(ex, 200, 101, "no location");
                    } else {
                        ok(ex, loc);
                    }
                    break;
                }
                default:
                    fail(ex, 404, 404, "no such endpoint: " + route);
            }
        } catch (RuntimeException e) {
            fail(ex, 200, 102, "bad request: " + e);
        } finally {
            ex.close();
        }
    }

    private static void ok(HttpExchange ex, JsonElement info) throws IOException {
        JsonObject r = new JsonObject();
        r.addProperty("state", 100);
        r.add("info", info);
        send(ex, 200, r);
    }

    private static void fail(HttpExchange ex, int http, int state, String msg) throws IOException {
        JsonObject r = new JsonObject();
        r.addProperty("state", state);
        r.addProperty("msg", msg);
        send(ex, http, r);
    }

    private static void send(HttpExchange ex, int http, JsonObject r) throws IOException {
        byte[] bytes = r.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(http, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null || raw.isEmpty()) {
            return m;
        }
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i);
            String v = i < 0 ? "" : pair.substring(i + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }
}
