// Stand-in for the host's HR base layer: builds clients of the search server (the served
// high-level REST client). The client's threads do not keep the host from stopping.
package kd.hr.hbp.business.service.query.es.storage.highlevel;

import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;
import org.elasticsearch.client.RestHighLevelClient;

public class EsAccess {

    private static final AtomicInteger THREADS = new AtomicInteger();

    private EsAccess() {
    }

    @SuppressWarnings("deprecation")
    public static RestHighLevelClient createRestHighLevelClient(String ip, Integer port, String userName, String password) {
        RestClientBuilder builder = RestClient.builder(new HttpHost(ip, port == null ? 9200 : port, "http"));
        BasicCredentialsProvider credentials = new BasicCredentialsProvider();
        if (userName != null && !userName.isEmpty()) {
            credentials.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(userName, password));
        }
        builder.setHttpClientConfigCallback(client -> client.setDefaultCredentialsProvider(credentials).setThreadFactory(task -> {
            Thread thread = new Thread(task, "es-client-" + THREADS.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        }));
        return new RestHighLevelClient(builder);
    }
}
