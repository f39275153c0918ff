package kd.hr.hrcs.bussiness.service.esign.impl.fadada;

import java.lang.reflect.ParameterizedType;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.hr.hrcs.bussiness.service.esign.SignFileService;
import kd.hr.hrcs.bussiness.service.esign.util.ESignAppCfgUtil;
import kd.hr.hrcs.esign3rd.fadada.v51.client.OpenApiClient;

/**
 * Base of the provider's sign services: their configuration (made with its no-argument
 * constructor unless one is given) and the clients of the apps contracts were signed with.
 */
public abstract class FddBaseService<T> {

    private T config;

    protected FddBaseService() {
    }

    protected FddBaseService(T config) {
        this.config = config;
    }

    @SuppressWarnings("unchecked")
    public T getConfig() {
        // Built once, on first use, and only when no config was given to the constructor.
        if (config == null) {
            try {
                // Reads T from the runtime class's direct generic superclass, e.g. extends
                // FddBaseService<FddConfig> gives FddConfig. T needs an accessible no-argument
                // constructor; reflection errors are rethrown unchecked.
                Class<T> type = (Class<T>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
                config = type.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return config;
    }

    /** The client of the app recorded on the contract's sign file. */
    public OpenApiClient getOpenApiClientByContractNo(String contractNo) {
        DynamicObject signFile = new SignFileService().queryOneByNo(contractNo);
        // A missing sign file and a sign file without a configuration (id 0) are both refused,
        // with the contract number.
        if (signFile == null || signFile.getLong("signconfig.id") == 0L) {
            throw new KDBizException(String.format(ResManager.loadKDString("合同%s没有签章配置", "FddBaseService_0",
                    "hrmp-hrcs-business"), contractNo));
        }
        // The client of the app the contract was signed with, not the configured one, so calls
        // reach the app that owns the task.
        return (OpenApiClient) new FddConfig(ESignAppCfgUtil.getESignAppInfo(signFile.getLong("signconfig.id"))).initConfig();
    }

    /** The business scene of the configured app that sign tasks are created under. */
    public String getBusinessId() {
        Object current = getConfig();
        // Null when the config is not an FddConfig.
        return current instanceof FddConfig ? ((FddConfig) current).getAppInfo().getBusinessId() : null;
    }
}
