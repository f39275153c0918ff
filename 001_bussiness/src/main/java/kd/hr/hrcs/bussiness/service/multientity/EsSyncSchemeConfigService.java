/*
 * Checks, before ES sync work proceeds, that an ES environment is configured and answers a ping.
 * It loads the hrcs_esconfig records, takes the first, decrypts its password and pings with a
 * short-lived client. Each failing case shows an error notification on the given view and returns
 * false.
 */
package kd.hr.hrcs.bussiness.service.multientity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.encrypt.EncrypterFactory;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.query.es.storage.highlevel.EsAccess;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;

/**
 * ES同步方案的ES环境校验（方案本身的读取见 aisearch 同名服务）
 */
public class EsSyncSchemeConfigService {

    private static final Log LOGGER = LogFactory.getLog(EsSyncSchemeConfigService.class);

    private EsSyncSchemeConfigService() {
    }

    /**
     * 校验ES环境：已配置且能连通，否则在界面提示并返回 false
     */
    public static boolean checkEsConfig(IFormView view) {
        // An empty filter array loads every config record, and only the first one is used.
        DynamicObject[] configs = new HRBaseServiceHelper("hrcs_esconfig").loadDynamicObjectArray(new QFilter[0]);
        if (configs == null || configs.length == 0) {
            view.showErrorNotification(ResManager.loadKDString("ES环境未配置，请先配置ES环境", "EsSyncSchemeConfigService_0", "hrmp-hrcs-business", new Object[0]));
            return false;
        }
        DynamicObject config = configs[0];
        // The stored password is encrypted and is decoded just before the client is built.
        String password = EncrypterFactory.getEncrypter().decode(config.getString("password"));
        // try-with-resources closes the client after the ping, whether it succeeds or fails.
        try (RestHighLevelClient client = EsAccess.createRestHighLevelClient(config.getString("ip"), config.getInt("port"), config.getString("username"), password)) {
            if (client.ping(RequestOptions.DEFAULT)) {
                return true;
            }
        } catch (Exception e) {
            // Exceptions from creating, pinging or closing the client are logged with ip and port
            // and not rethrown. Like a false ping, they fall through to the connection-failed
            // notice.
            LOGGER.error("HR ES connection to ip{}:{} failed: {}", config.getString("ip"), config.getInt("port"), e.getMessage());
        }
        view.showErrorNotification(ResManager.loadKDString("ES环境连接失败，请检查并修改配置信息", "EsSyncSchemeConfigService_1", "hrmp-hrcs-business", new Object[0]));
        return false;
    }
}
