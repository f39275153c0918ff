// Stand-in for the host's HR base layer: the search storage of query entities, an index per query
// entity on the search server at ip:port, reached through the served high-level REST client.
package kd.hr.hbp.business.service.query.es.storage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.elasticsearch.action.admin.indices.alias.Alias;
import org.elasticsearch.action.admin.indices.delete.DeleteIndexRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.client.indices.CreateIndexRequest;
import org.elasticsearch.client.indices.GetIndexRequest;
import org.elasticsearch.client.indices.PutMappingRequest;

import kd.hr.hbp.business.service.query.es.EsMappingProperty;
import kd.hr.hbp.business.service.query.es.storage.highlevel.EsAccess;

public class EsStorage {

    private String ip = "127.0.0.1";
    private Integer port;
    private String username;
    private String password;
    private RestHighLevelClient client;

    public EsStorage() {
    }

    public EsStorage(String ip, Integer port, String username, String password) {
        this.ip = ip;
        this.port = port;
        this.username = username;
        this.password = password;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    private RestHighLevelClient client() {
        if (client == null) {
            client = EsAccess.createRestHighLevelClient(ip, port, username, password);
        }
        return client;
    }

    public boolean isIndexExist(String indexName) {
        try {
            return client().indices().exists(new GetIndexRequest(indexName), RequestOptions.DEFAULT);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void deleteIndex(String indexName) {
        try {
            client().indices().delete(new DeleteIndexRequest(indexName), RequestOptions.DEFAULT);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Creates the index under the alias, with the given index settings (none: the server's). */
    public void createIndex(String alias, String indexName, Map<String, Object> settings) {
        CreateIndexRequest request = new CreateIndexRequest(indexName).alias(new Alias(alias));
        if (settings != null) {
            request.settings(settings);
        }
        try {
            client().indices().create(request, RequestOptions.DEFAULT);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Puts the fields into the index's mapping, the type of document named in its _meta. */
    public void addMappingIndex(String indexName, String type, EsMappingProperty... properties) {
        Map<String, Object> mapping = new LinkedHashMap<>();
        mapping.put("_meta", Map.of("type", type));
        mapping.put("properties", EsMappingProperty.properties(Arrays.asList(properties)));
        try {
            client().indices().putMapping(new PutMappingRequest(indexName).source(mapping), RequestOptions.DEFAULT);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
