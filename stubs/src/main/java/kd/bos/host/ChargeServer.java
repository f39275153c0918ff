// Stand-in for an outside server: the billing (charge) service that e-contract tenants register
// with, served on this machine by the JDK's HTTP server on a free local port; the system property
// hrcs.charge.serverurl (the setting the project reads) points at it. Plainly: the tenant is
// not registered and has not paid, so every call is answered with a failure (code 1). Only a
// test's own call (answerRegistered) makes it answer as for a registered, paying tenant.
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class ChargeServer {

    public static final String SETTING = "hrcs.charge.serverurl";
    private static final String NOT_REGISTERED = "企业未注册计费服务或未付费";

    private static HttpServer server;
    private static String baseUrl;
    private static boolean registered;

    private ChargeServer() {
    }

    /** Starts the server once, back to "not registered", and points the setting at it. */
    public static synchronized String start() {
        if (server == null) {
            server = LocalServers.start("billing service stand-in", ChargeServer::handle);
            baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        }
        registered = false;
        System.setProperty(SETTING, baseUrl);
        return baseUrl;
    }

    /** For tests only: answer as for a registered, paying tenant (true) or not (false). */
    public static synchronized void answerRegistered(boolean value) {
        registered = value;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        JSONObject res = new JSONObject(true);
        synchronized (ChargeServer.class) {
            JSONObject request = body.isEmpty() ? new JSONObject() : JSON.parseObject(body);
            if (!registered) {
                res.put("code", 1);
                res.put("info", NOT_REGISTERED);
            } else {
                res.put("code", 0);
                res.put("info", "success");
                JSONObject data = new JSONObject(true);
                data.put("service_key", "key-" + request.getString("tenantid"));
                data.put("service_id", request.containsKey("service_id") ? request.getString("service_id") : "svc-" + request.getString("tenantid"));
                data.put("secret_key", "secret-" + request.getString("tenantid"));
                res.put("data", data);
            }
            Host.show("billing service: POST " + path + " -> " + res.getInteger("code") + " " + res.getString("info"));
        }
        byte[] bytes = res.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
