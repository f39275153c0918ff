package kd.hr.hrcs.bussiness.service.perm.check;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * The business-unit functions (hbss_hrbucafunc) that govern entities' permission dimensions.
 */
public class PermDimFuncService {

    private PermDimFuncService() {
    }

    /** The id of the function whose spec entries list the entity, or null when none does. */
    public static Long getEntityFuncId(String entity) {
        // Matches a function when any of its spec entry rows names the entity. Only one function's
        // id comes back, even if several functions list the entity.
        DynamicObject func = new HRBaseServiceHelper("hbss_hrbucafunc").queryOriginalOne("id",
                new QFilter[]{new QFilter("entryentity.entitytype", "=", entity)});
        return func == null ? null : func.getLong("id");
    }
}
