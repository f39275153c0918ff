/*
 * Abstract factory for one provider's three sign services for a single company; ServiceRouter
 * picks the subclass, which binds each service to that company's app.
 */
package kd.hr.hrcs.bussiness.service.esign.factory;

import kd.hr.hrcs.bussiness.service.esign.api.AcrossCorporateAuth;
import kd.hr.hrcs.bussiness.service.esign.api.DisuseSignTask;
import kd.hr.hrcs.bussiness.service.esign.api.InitiateSignTask;

/**
 * The services of one e-sign provider for one company.
 */
public abstract class BaseESignSrvFactory {

    public abstract AcrossCorporateAuth getAcrossCorporateAuth();

    public abstract DisuseSignTask getDisuseSignTask();

    public abstract InitiateSignTask getInitiateSignTask();
}
