/*
 * Hands out the provider's services for one company's app. Each getter wraps the same app info in
 * a new FddConfig and a new service, and nothing is cached between calls.
 */
package kd.hr.hrcs.bussiness.service.esign.impl.fadada;

import kd.hr.hrcs.bussiness.service.esign.api.AcrossCorporateAuth;
import kd.hr.hrcs.bussiness.service.esign.api.DisuseSignTask;
import kd.hr.hrcs.bussiness.service.esign.api.InitiateSignTask;
import kd.hr.hrcs.bussiness.service.esign.bo.ESignAppInfo;
import kd.hr.hrcs.bussiness.service.esign.factory.BaseESignSrvFactory;

/**
 * The provider's services for a company's app with it.
 */
public class FddESignSrvFactory extends BaseESignSrvFactory {

    /**
     * The app every service made here signs through, fixed when the factory is built.
     */
    private final ESignAppInfo appInfo;

    public FddESignSrvFactory(ESignAppInfo appInfo) {
        this.appInfo = appInfo;
    }

    @Override
    public AcrossCorporateAuth getAcrossCorporateAuth() {
        // A new configuration is made per call, so services never share a config instance.
        return new FddAcrossCorporateAuth(new FddConfig(appInfo));
    }

    @Override
    public DisuseSignTask getDisuseSignTask() {
        return new FddDisuseSignTask(new FddConfig(appInfo));
    }

    @Override
    public InitiateSignTask getInitiateSignTask() {
        return new FddInitiateSignTask(new FddConfig(appInfo));
    }
}
