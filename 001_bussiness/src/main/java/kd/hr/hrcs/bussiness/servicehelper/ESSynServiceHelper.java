/*
 * Checks whether an Elasticsearch server is reachable using connection settings entered on a form.
 * getClient reads ip, port, username and the encoded password from the view's model and builds a
 * client from them. ping sends one ping and returns its result.
 */
package kd.hr.hrcs.bussiness.servicehelper;

import kd.bos.encrypt.EncrypterFactory;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.service.query.es.storage.highlevel.EsAccess;

import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;

public class ESSynServiceHelper {

    private static final Log LOGGER = LogFactory.getLog(ESSynServiceHelper.class);


    public static boolean ping(IFormView view) throws Exception {
        // try-with-resources closes the client after the ping, also when ping throws.
        try (RestHighLevelClient restHighLevelClient = getClient(view)) {
            return restHighLevelClient.ping(RequestOptions.DEFAULT);
        }
    }

    private static RestHighLevelClient getClient(IFormView view){
        Integer port = (Integer) view.getModel().getValue("port");
        String userName = (String) view.getModel().getValue("username");
        String pwd = (String) view.getModel().getValue("password");
        // The password field holds an encoded value, which is decoded before the client is built.
        String password = EncrypterFactory.getEncrypter().decode(pwd);
        String ip =(String) view.getModel().getValue("ip");
        LOGGER.info("HR ES connection to ip{}:{}", ip, port);
        return EsAccess.createRestHighLevelClient(ip, port, userName, password);
    }
}
