package kd.hr.hrcs.bussiness.service.econtract;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * E-contract sign configurations (`hrcs_econtemplatetype`, a sign type with its template).
 */
public class EContractServiceHelper {

    private static final HRBaseServiceHelper SIGN_CONFIG = new HRBaseServiceHelper("hrcs_econtemplatetype");

    private EContractServiceHelper() {
    }

    /** The sign configuration of the sign type; an unknown one is refused. */
    public static DynamicObject getSignConfig(Long templateTypeId) {
        // An unknown sign type is refused with its id rather than returned as null.
        DynamicObject config = SIGN_CONFIG.queryOne(templateTypeId);
        if (config == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("签署类型%s不存在", "EContractServiceHelper_0",
                    "hrmp-hrcs-business"), templateTypeId));
        }
        return config;
    }

    /** The contract template with its main entity and related entities (entryentity.entityname). */
    public static DynamicObject getRelateEntityByContempid(Long contempId) {
        return new HRBaseServiceHelper("hrcs_econtemplate").loadDynamicObject(contempId);
    }

    /**
     * The contract template of the id whose main entity is the form number, with its related
     * entities (entryentity.entityname); null when there is none.
     */
    public static DynamicObject getRelationEntityColl(Long contempId, String formNumber) {
        // No template id gives null without a query.
        if (contempId == null) {
            return null;
        }
        DynamicObject template = getRelateEntityByContempid(contempId);
        DynamicObject mainEntity = template == null ? null : template.getDynamicObject("mainentity");
        // The template is returned only when its main entity number equals formNumber. A template
        // without a main entity gives null. formNumber must not be null once a main entity is
        // found.
        return mainEntity != null && formNumber.equals(mainEntity.getString("number")) ? template : null;
    }
}
