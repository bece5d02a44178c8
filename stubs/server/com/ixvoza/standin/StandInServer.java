/*
 * STAND-IN, not the real service: a small working back end for the tests, since the real hosts
 * can't be reached. It listens on 127.0.0.1 on a free port (or on the port the SDK's config asset
 * names, see start(int)), answers each route of its table from
 * what it holds, and stores what it is sent. Routes now: the consent layer's POST config,
 * GET consent/settings and POST consent/update, with answers wrapped as
 * {"success":bool,"error":...,"result":...}, and GET favicon.ico, the target of the SDK's
 * connection setup test. Other back ends add their routes with route().
 */
package com.ixvoza.standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public final class StandInServer {

    /** Answers one route; the exchange is closed afterwards. */
    public interface Handler {
        void handle(HttpExchange exchange) throws IOException;
    }

    private static final Gson GSON = new GsonBuilder().serializeNulls().create();

    private final HttpServer server;
    /** "METHOD /path" to its handler. */
    private final Map<String, Handler> routes = new ConcurrentHashMap<>();

    // Consent layer: per asset key, its networks and dialog texts; per uid, the consent last stored.
    private final Map<String, JsonArray> networks = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> consentSettings = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> consents = new ConcurrentHashMap<>();

    private StandInServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::dispatch);
        server.setExecutor(Executors.newCachedThreadPool());
        route("POST", "/config", this::config);
        route("GET", "/consent/settings", this::consentSettings);
        route("POST", "/consent/update", this::consentUpdate);
        route("GET", "/favicon.ico", this::favicon);
        SpeedTestServer.register(this);
        RemoteTaskDesk.register(this);
        LandingZone.register(this);
    }

    public static StandInServer start() throws IOException {
        return start(0);
    }

    /** Listens on the given port of 127.0.0.1; 0 takes a free one. */
    public static StandInServer start(int port) throws IOException {
        StandInServer standIn = new StandInServer(port);
        standIn.server.start();
        return standIn;
    }

    public void stop() {
        server.stop(0);
    }

    /** The base URL, ending in '/'. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void route(String method, String path, Handler handler) {
        routes.put(method + " " + path, handler);
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        try {
            Handler handler = routes.get(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
            if (handler == null) {
                send(exchange, 404, "{}");
            } else {
                handler.handle(exchange);
            }
        } catch (RuntimeException e) {
            send(exchange, 400, GSON.toJson(answer(false, e.toString(), null)));
        } finally {
            exchange.close();
        }
    }

    // ---- consent layer: what it holds

    /** The networks config answers for the asset: a JSON array of {id, extras}. */
    public void putNetworks(String asset, String networksJson) {
        networks.put(asset, JsonParser.parseString(networksJson).getAsJsonArray());
    }

    public void putConsentSettings(String asset, String allowText, String denyText, String message, boolean required) {
        JsonObject settings = new JsonObject();
        settings.addProperty("allowText", allowText);
        settings.addProperty("denyText", denyText);
        settings.addProperty("message", message);
        settings.addProperty("required", required);
        consentSettings.put(asset, settings);
    }

    /** Stores a consent for the uid, as consent/update does. */
    public void putConsent(String uid, String consentJson) {
        consents.put(uid, JsonParser.parseString(consentJson).getAsJsonObject());
    }

    /** The consent last stored for the uid, as JSON; null when there is none. */
    public String consent(String uid) {
        JsonObject consent = consents.get(uid);
        return consent == null ? null : GSON.toJson(consent);
    }

    // ---- consent layer: routes

    private void config(HttpExchange exchange) throws IOException {
        JsonObject request = readObject(exchange);
        String asset = request.get("asset").getAsString();
        String uid = request.get("uid").getAsString();
        JsonArray assetNetworks = networks.get(asset);
        if (assetNetworks == null) {
            sendAnswer(exchange, false, "unknown asset " + asset, null);
            return;
        }
        JsonObject result = new JsonObject();
        result.add("consent", consents.get(uid));
        result.add("networks", assetNetworks);
        sendAnswer(exchange, true, null, result);
    }

    private void consentSettings(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        String asset = query.get("asset");
        JsonObject settings = asset == null ? null : consentSettings.get(asset);
        if (settings == null || query.get("locale") == null) {
            sendAnswer(exchange, false, "no consent settings for asset " + asset, null);
            return;
        }
        sendAnswer(exchange, true, null, settings);
    }

    private void consentUpdate(HttpExchange exchange) throws IOException {
        JsonObject request = readObject(exchange);
        String uid = request.get("uid").getAsString();
        JsonObject consent = request.getAsJsonObject("consent");
        if (consent == null || !request.has("asset")) {
            sendAnswer(exchange, false, "asset and consent are required", null);
            return;
        }
        consents.put(uid, consent);
        sendAnswer(exchange, true, null, null);
    }

    // ---- connection setup test: route

    private void favicon(HttpExchange exchange) throws IOException {
        byte[] icon = {0, 0, 1, 0};
        exchange.getResponseHeaders().set("Content-Type", "image/x-icon");
        exchange.sendResponseHeaders(200, icon.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(icon);
        }
    }

    // ---- helpers

    private static JsonObject readObject(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        return JsonParser.parseString(body).getAsJsonObject();
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> values = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    values.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return values;
    }

    private static JsonObject answer(boolean success, String error, JsonElement result) {
        JsonObject answer = new JsonObject();
        answer.addProperty("success", success);
        answer.addProperty("error", error);
        answer.add("result", result);
        return answer;
    }

    private static void sendAnswer(HttpExchange exchange, boolean success, String error, JsonElement result)
            throws IOException {
        send(exchange, 200, GSON.toJson(answer(success, error, result)));
    }

    public static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
