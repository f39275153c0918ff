// Stand-in for the host platform: outbound HTTP calls, made with Apache HttpClient. A post sends
// the parameters as a JSON body and returns the answer's text.
package kd.bos.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

public class HttpClientUtils {

    private HttpClientUtils() {
    }

    public static String post(String url, Map<String, String> header, Map<String, Object> body, int connectionTimeout,
            int readTimeout) throws IOException {
        HttpPost post = new HttpPost(url);
        post.setConfig(RequestConfig.custom().setConnectTimeout(connectionTimeout).setSocketTimeout(readTimeout).build());
        if (header != null) {
            header.forEach(post::setHeader);
        }
        post.setEntity(new StringEntity(JSON.toJSONString(body == null ? Map.of() : body), ContentType.APPLICATION_JSON));
        try (CloseableHttpClient client = HttpClients.createDefault(); CloseableHttpResponse response = client.execute(post)) {
            return response.getEntity() == null ? null : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
        }
    }
}
