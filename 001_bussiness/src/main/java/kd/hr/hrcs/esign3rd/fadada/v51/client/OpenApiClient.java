package kd.hr.hrcs.esign3rd.fadada.v51.client;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.exception.KDBizException;
import kd.hr.hrcs.esign3rd.fadada.bean.base.BaseRes;

/**
 * The connection to the e-sign service's open API (v5.1) of one app: its server URL and the
 * app's id and secret. Calls are JSON posts to paths under the server URL; the answer is a
 * {@link BaseRes} of the call's data.
 */
public class OpenApiClient {

    /** How requests and answers are written as text (for sending and for logs). */
    public interface JsonStrategy {
        String toJson(Object value);
    }

    private static final JsonStrategy FASTJSON = JSON::toJSONString;

    /** One HTTP client (and its selector thread) for every app's connection: its settings are the same for all. */
    private static final HttpClient HTTP_CLIENT = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    private final String appId;
    private final String appSecret;
    private final String serverUrl;

    public OpenApiClient(String appId, String appSecret, String serverUrl) {
        this.appId = appId;
        this.appSecret = appSecret;
        // Trailing slashes are dropped so that paths starting with "/" join with a single slash;
        // "x/" becomes "x". A null server URL becomes "".
        this.serverUrl = serverUrl == null ? "" : serverUrl.replaceAll("/+$", "");
    }

    public String getAppId() {
        return appId;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public JsonStrategy getJsonStrategy() {
        return FASTJSON;
    }

    /** Posts the request as JSON to the path and reads the answer's data as the given type. */
    public <T> BaseRes<T> invoke(String path, Object request, Class<T> dataType) {
        // Each call waits up to 30 s, on top of the shared client's 10 s connect timeout.
        HttpRequest httpRequest = HttpRequest.newBuilder(URI.create(serverUrl + path))
                .timeout(Duration.ofSeconds(30))
                .header("Content-Type", "application/json;charset=UTF-8")
                .header("X-FASC-App-Id", appId == null ? "" : appId)
                .POST(HttpRequest.BodyPublishers.ofString(getJsonStrategy().toJson(request), StandardCharsets.UTF_8))
                .build();
        try {
            HttpResponse<String> response = HTTP_CLIENT.send(httpRequest, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            // A non-200 status does not throw. The status becomes the code and the body the
            // message, so isSuccess is false and callers can still see the status.
            if (response.statusCode() != 200) {
                BaseRes<T> res = new BaseRes<>();
                res.setCode(String.valueOf(response.statusCode()));
                res.setMsg(response.body());
                return res;
            }
            // data is read as dataType; when the answer has no data field, data stays null.
            JSONObject answer = JSON.parseObject(response.body());
            BaseRes<T> res = new BaseRes<>();
            res.setCode(answer.getString("code"));
            res.setMsg(answer.getString("msg"));
            res.setData(answer.getObject("data", dataType));
            return res;
        } catch (IOException e) {
            throw new KDBizException("e-sign service not reached: " + e.getMessage());
        } catch (InterruptedException e) {
            // The interrupt flag is restored before the business exception is thrown, so callers
            // further up still see the interrupt.
            Thread.currentThread().interrupt();
            throw new KDBizException("e-sign service call interrupted");
        }
    }
}
