// Stand-in for an outside server: the e-signature provider's open API (v5.1), served on this
// machine by the JDK's HTTP server on a free local port. The system property
// hrcs.esign.fdd.serverurl (the setting the project's client reads) points at it. It keeps what
// earlier calls did: issued access tokens, upload URLs and the bytes PUT to them, processed
// files, and the sign tasks created with their signers and whether they were cancelled, and each
// person's authorisation: not authorised until the person opens (GET) the auth URL handed out for
// them. Answers are {"code", "msg", "data"}; "100000" is success.
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class ESignServer {

    public static final String SETTING = "hrcs.esign.fdd.serverurl";
    private static final String OK = "100000";

    private static HttpServer server;
    private static String baseUrl;
    private static int sequence;
    private static final Set<String> TOKENS = new HashSet<>();
    /** Upload key -> bytes PUT (null until then). */
    private static final Map<String, byte[]> UPLOADS = new HashMap<>();
    /** File id -> the upload it was made from. */
    private static final Map<String, String> FILES = new HashMap<>();
    /** API path -> the last request posted to it. */
    private static final Map<String, JSONObject> REQUESTS = new HashMap<>();
    /** Sign task id -> its signers' actor ids. */
    private static final Map<String, List<String>> TASKS = new HashMap<>();

    private ESignServer() {
    }

    /** Starts the server once, forgets what earlier runs did and points the setting at it. */
    public static synchronized String start() {
        if (server == null) {
            server = LocalServers.start("e-sign service stand-in", ESignServer::handle);
            baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        }
        sequence = 0;
        TOKENS.clear();
        UPLOADS.clear();
        FILES.clear();
        TASKS.clear();
        CANCELED.clear();
        REQUESTS.clear();
        AUTH_URLS.clear();
        AUTHORIZED.clear();
        System.setProperty(SETTING, baseUrl);
        return baseUrl;
    }

    /** The bytes PUT to an upload URL, or null. */
    public static synchronized byte[] uploaded(String uploadUrl) {
        return UPLOADS.get(uploadUrl.substring(uploadUrl.lastIndexOf('/') + 1));
    }

    /** The last request posted to the API path, or null. */
    public static synchronized JSONObject lastRequest(String path) {
        return REQUESTS.get(path);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            body = in.readAllBytes();
        }
        int status = 200;
        String answer;
        synchronized (ESignServer.class) {
            if ("PUT".equals(exchange.getRequestMethod()) && path.startsWith("/upload/")) {
                String key = path.substring("/upload/".length());
                if (UPLOADS.containsKey(key)) {
                    UPLOADS.put(key, body);
                    answer = "";
                } else {
                    status = 404;
                    answer = "no such upload URL";
                }
                Host.show("e-sign service: PUT " + path + " (" + body.length + " bytes) -> " + status);
            } else if ("GET".equals(exchange.getRequestMethod()) && path.startsWith("/auth/")) {
                String user = AUTH_URLS.get(path.substring("/auth/".length()));
                status = user == null ? 404 : 200;
                answer = user == null ? "no such auth URL" : "authorized " + user;
                if (user != null) {
                    AUTHORIZED.add(user);
                }
                Host.show("e-sign service: GET " + path + " -> " + status + " " + answer);
            } else {
                JSONObject request = body.length == 0 ? new JSONObject() : JSON.parseObject(new String(body, StandardCharsets.UTF_8));
                REQUESTS.put(path, request);
                JSONObject res = post(path, request);
                answer = res.toJSONString();
                Host.show("e-sign service: POST " + path + " -> " + res.getString("code") + " " + res.getString("msg")
                        + (res.get("data") == null ? "" : " " + JSON.toJSONString(res.get("data"))));
            }
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JSONObject post(String path, JSONObject request) {
        if ("/service/get-access-token".equals(path)) {
            if (isBlank(request.getString("appId")) || isBlank(request.getString("appSecret"))) {
                return fail("100002", "appId and appSecret are required");
            }
            String token = "token" + (++sequence);
            TOKENS.add(token);
            return ok(data("accessToken", token, "expiresIn", "7200"));
        }
        if (!TOKENS.contains(request.getString("accessToken"))) {
            return fail("100003", "invalid accessToken");
        }
        switch (path) {
            case "/file/get-upload-url": {
                String key = "u" + (++sequence);
                UPLOADS.put(key, null);
                return ok(data("uploadUrl", baseUrl + "/upload/" + key, "fddFileUrl", baseUrl + "/files/" + key));
            }
            case "/file/process": {
                JSONArray urls = request.getJSONArray("fddFileUrlList");
                JSONArray ids = new JSONArray();
                for (int i = 0; urls != null && i < urls.size(); i++) {
                    String url = urls.getJSONObject(i).getString("fddFileUrl");
                    String key = url == null ? "" : url.substring(url.lastIndexOf('/') + 1);
                    byte[] bytes = UPLOADS.get(key);
                    if (bytes == null || bytes.length == 0) {
                        return fail("210002", "file not uploaded: " + url);
                    }
                    String fileId = "file" + (++sequence);
                    FILES.put(fileId, key);
                    ids.add(data("fileId", fileId, "fddFileUrl", url));
                }
                if (ids.isEmpty()) {
                    return fail("210001", "fddFileUrlList is required");
                }
                return ok(data("fileIdList", ids));
            }
            case "/sign-task/abolish": {
                if (isBlank(request.getString("signTaskId"))) {
                    return fail("220001", "signTaskId of the task to abolish is required");
                }
                JSONObject res = newTask(request);
                if (res.containsKey("code")) {
                    return res;
                }
                return ok(data("abolishedSignTaskId", res.getString("signTaskId")));
            }
            case "/sign-task/create": {
                JSONObject res = newTask(request);
                return res.containsKey("code") ? res : ok(res);
            }
            case "/sign-task/actor/get-url": {
                List<String> actors = TASKS.get(request.getString("signTaskId"));
                if (actors == null) {
                    return fail("220004", "unknown signTaskId: " + request.getString("signTaskId"));
                }
                if (!actors.contains(request.getString("actorId"))) {
                    return fail("220005", "no actor " + request.getString("actorId") + " in the task");
                }
                return ok(data("actorSignTaskUrl", baseUrl + "/sign/" + request.getString("signTaskId") + "/"
                        + request.getString("actorId") + "?redirectUrl=" + request.getString("redirectUrl")));
            }
            case "/seal/free-sign/get-url": {
                JSONArray sealIds = request.getJSONArray("sealIds");
                if (isBlank(request.getString("openCorpId")) || sealIds == null || sealIds.isEmpty()) {
                    return fail("230001", "openCorpId and sealIds are required");
                }
                String authId = "auth" + (++sequence);
                return ok(data("freeSignUrl", baseUrl + "/seal/free-sign/" + authId + "?openCorpId=" + request.getString("openCorpId")
                        + "&sealIds=" + sealIds.stream().map(String::valueOf).reduce((a, b) -> a + "," + b).orElse("")));
            }
            case "/sign-task/cancel":
            case "/sign-task/owner/get-download-url":
            case "/sign-task/get-preview-url":
                return signTask(path, request.getString("signTaskId"));
            case "/user/get":
            case "/user/get-auth-url":
                return user(path, request);
            default:
                return fail("404", "unknown API " + path);
        }
    }

    private static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }

    private static JSONObject data(Object... pairs) {
        JSONObject data = new JSONObject(true);
        for (int i = 0; i < pairs.length; i += 2) {
            data.put((String) pairs[i], pairs[i + 1]);
        }
        return data;
    }

    private static JSONObject ok(JSONObject data) {
        JSONObject res = new JSONObject(true);
        res.put("code", OK);
        res.put("msg", "success");
        res.put("data", data);
        return res;
    }

    private static JSONObject fail(String code, String msg) {
        JSONObject res = new JSONObject(true);
        res.put("code", code);
        res.put("msg", msg);
        return res;
    }

    /** Sign tasks cancelled. */
    private static final Set<String> CANCELED = new HashSet<>();

    /** Cancels a known task once, or gives the URLs where its documents are downloaded and previewed. */
    private static JSONObject signTask(String path, String taskId) {
        if (!TASKS.containsKey(taskId)) {
            return fail("220004", "unknown signTaskId: " + taskId);
        }
        if ("/sign-task/cancel".equals(path)) {
            return CANCELED.add(taskId) ? ok(null) : fail("220006", "sign task already canceled: " + taskId);
        }
        return "/sign-task/get-preview-url".equals(path) ? ok(data("previewUrl", baseUrl + "/preview/" + taskId))
                : ok(data("downloadUrl", baseUrl + "/download/" + taskId + ".zip"));
    }

    /** A new task of the request's processed documents and its signers: {signTaskId}, or the refusal. */
    private static JSONObject newTask(JSONObject request) {
        JSONArray docs = request.getJSONArray("docs");
        if (docs == null || docs.isEmpty()) {
            return fail("220002", "docs are required");
        }
        for (int i = 0; i < docs.size(); i++) {
            if (!FILES.containsKey(docs.getJSONObject(i).getString("docFileId"))) {
                return fail("220003", "unknown docFileId: " + docs.getJSONObject(i).getString("docFileId"));
            }
        }
        List<String> actors = new ArrayList<>();
        JSONArray given = request.getJSONArray("actors");
        for (int i = 0; given != null && i < given.size(); i++) {
            actors.add(given.getJSONObject(i).getJSONObject("actor").getString("actorId"));
        }
        String taskId = "task" + (++sequence);
        TASKS.put(taskId, actors);
        return data("signTaskId", taskId);
    }

    /** Auth URL key -> the person it was handed out for. */
    private static final Map<String, String> AUTH_URLS = new java.util.LinkedHashMap<>();
    /** Persons who completed their auth URL. */
    private static final Set<String> AUTHORIZED = new HashSet<>();

    /** A person's authorisation state, or a new URL where the person authorises. */
    private static JSONObject user(String path, JSONObject request) {
        String user = request.getString("clientUserId");
        if (isBlank(user)) {
            return fail("240001", "clientUserId is required");
        }
        if ("/user/get".equals(path)) {
            return ok(data("clientUserId", user, "bindingStatus", AUTHORIZED.contains(user) ? "authorized" : "unauthorized"));
        }
        String key = "a" + (++sequence);
        AUTH_URLS.put(key, user);
        return ok(data("authUrl", baseUrl + "/auth/" + key + "?redirectUrl=" + request.getString("redirectUrl")));
    }

    /** The person completes the auth URL last handed out for them: a GET of that URL; the page's answer. */
    public static String completeAuth(String clientUserId) throws IOException, InterruptedException {
        String key;
        synchronized (ESignServer.class) {
            key = AUTH_URLS.entrySet().stream().filter(entry -> entry.getValue().equals(clientUserId)).map(Map.Entry::getKey)
                    .reduce((first, last) -> last).orElseThrow(() -> new IllegalArgumentException("no auth URL handed out for " + clientUserId));
        }
        java.net.http.HttpResponse<String> response = java.net.http.HttpClient.newHttpClient().send(
                java.net.http.HttpRequest.newBuilder(java.net.URI.create(baseUrl + "/auth/" + key)).GET().build(),
                java.net.http.HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        return response.body();
    }
}
