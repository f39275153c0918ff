// Replacement for the search server (which can't be run here): a small HTTP server on a port of
// this machine answering what the served high-level REST client asks of it: the server info (the
// client checks the product first), ping, index exists, create and delete index, put and get
// mapping. Indices and their mappings are kept in memory. With a user set, requests must carry
// that user's basic credentials.
package kd.bos.host;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class SearchServer {

    private static final Map<Integer, SearchServer> RUNNING = new ConcurrentHashMap<>();

    private final HttpServer server;
    private final String credentials;
    /** Index name → {"aliases": {...}, "settings": {...}, "mappings": {...}}. */
    private final Map<String, JSONObject> indices = new LinkedHashMap<>();

    private SearchServer(int port, String user, String password) throws IOException {
        this.credentials = user == null ? null
                : "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a server on the port (or gives the one running there), with a user and password or none. */
    public static synchronized SearchServer start(int port, String user, String password) {
        SearchServer running = RUNNING.get(port);
        if (running != null) {
            return running;
        }
        try {
            SearchServer started = new SearchServer(port, user, password);
            RUNNING.put(port, started);
            return started;
        } catch (IOException e) {
            throw new IllegalStateException("The search server cannot listen on port " + port, e);
        }
    }

    /** Stops the server on the port, if one runs there. */
    public static synchronized void stop(int port) {
        SearchServer running = RUNNING.remove(port);
        if (running != null) {
            running.server.stop(0);
        }
    }

    /** Stops every server started (the host stops with them). */
    public static synchronized void stopAll() {
        new java.util.ArrayList<>(RUNNING.keySet()).forEach(SearchServer::stop);
    }

    /** The indices held, with their aliases, settings and mappings. */
    public synchronized Map<String, JSONObject> indices() {
        return new LinkedHashMap<>(indices);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (credentials != null && !credentials.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"security\"");
                reply(exchange, 401, error("security_exception", "unable to authenticate user", 401));
                return;
            }
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (this) {
                answer(exchange, exchange.getRequestMethod(), exchange.getRequestURI().getPath(), body);
            }
        } finally {
            exchange.close();
        }
    }

    private void answer(HttpExchange exchange, String method, String path, String body) throws IOException {
        String[] parts = path.replaceAll("^/+|/+$", "").split("/");
        String index = parts[0];
        if (index.isEmpty()) {
            JSONObject info = new JSONObject(true);
            info.put("name", "hrcs-search");
            info.put("cluster_name", "hrcs");
            JSONObject version = new JSONObject(true);
            version.put("number", "7.17.29");
            version.put("build_flavor", "default");
            version.put("build_type", "tar");
            version.put("build_hash", "hrcs");
            version.put("build_date", "2026-01-01T00:00:00.000Z");
            version.put("build_snapshot", false);
            version.put("lucene_version", "8.11.3");
            version.put("minimum_wire_compatibility_version", "6.8.0");
            version.put("minimum_index_compatibility_version", "6.0.0-beta1");
            info.put("cluster_uuid", "hrcs");
            info.put("version", version);
            info.put("tagline", "You Know, for Search");
            reply(exchange, 200, "HEAD".equals(method) ? null : info);
        } else if (parts.length == 1 && "HEAD".equals(method)) {
            reply(exchange, indices.containsKey(index) ? 200 : 404, null);
        } else if (parts.length == 1 && "PUT".equals(method)) {
            if (indices.containsKey(index)) {
                reply(exchange, 400, error("resource_already_exists_exception", "index [" + index + "] already exists", 400));
                return;
            }
            JSONObject request = body.isEmpty() ? new JSONObject() : JSON.parseObject(body, Feature.OrderedField);
            JSONObject held = new JSONObject(true);
            held.put("aliases", request.getOrDefault("aliases", new JSONObject()));
            held.put("settings", request.getOrDefault("settings", new JSONObject()));
            held.put("mappings", request.getOrDefault("mappings", new JSONObject()));
            indices.put(index, held);
            reply(exchange, 200, Map.of("acknowledged", true, "shards_acknowledged", true, "index", index));
        } else if (parts.length == 1 && "DELETE".equals(method)) {
            if (indices.remove(index) == null) {
                reply(exchange, 404, missing(index));
                return;
            }
            reply(exchange, 200, Map.of("acknowledged", true));
        } else if (parts.length == 2 && "_mapping".equals(parts[1]) && ("PUT".equals(method) || "POST".equals(method))) {
            JSONObject held = indices.get(index);
            if (held == null) {
                reply(exchange, 404, missing(index));
                return;
            }
            JSONObject mapping = JSON.parseObject(body, Feature.OrderedField);
            JSONObject mappings = held.getJSONObject("mappings");
            mapping.forEach((key, value) -> {
                // A field under properties is simply replaced, so a later put can change its type,
                // unlike Elasticsearch, which rejects a change to an existing field's type.
                if ("properties".equals(key) && mappings.containsKey(key)) {
                    mappings.getJSONObject(key).putAll((Map<String, Object>) value);
                } else {
                    mappings.put(key, value);
                }
            });
            reply(exchange, 200, Map.of("acknowledged", true));
        } else if (parts.length == 2 && "_mapping".equals(parts[1]) && "GET".equals(method)) {
            JSONObject held = indices.get(index);
            reply(exchange, held == null ? 404 : 200, held == null ? missing(index) : Map.of(index, Map.of("mappings", held.get("mappings"))));
        } else {
            reply(exchange, 400, error("illegal_argument_exception", "no handler for " + method + " " + path, 400));
        }
    }

    private static JSONObject missing(String index) {
        return error("index_not_found_exception", "no such index [" + index + "]", 404);
    }

    private static JSONObject error(String type, String reason, int status) {
        JSONObject cause = new JSONObject(true);
        cause.put("type", type);
        cause.put("reason", reason);
        JSONObject error = new JSONObject(true);
        error.put("root_cause", new Object[] {cause});
        error.put("type", type);
        error.put("reason", reason);
        JSONObject reply = new JSONObject(true);
        reply.put("error", error);
        reply.put("status", status);
        return reply;
    }

    private static void reply(HttpExchange exchange, int status, Object body) throws IOException {
        exchange.getResponseHeaders().add("X-Elastic-Product", "Elasticsearch");
        byte[] bytes = body == null ? new byte[0] : JSON.toJSONString(body).getBytes(StandardCharsets.UTF_8);
        if (body != null) {
            exchange.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
        }
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(status, head || bytes.length == 0 ? -1 : bytes.length);
        if (!head && bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }
}
