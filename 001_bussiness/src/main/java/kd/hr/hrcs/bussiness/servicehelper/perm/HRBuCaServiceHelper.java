package kd.hr.hrcs.bussiness.servicehelper.perm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * The HR business-unit control function (hbss_hrbucafunc) that governs an app's business object:
 * the function whose spec entries list the app and the entity.
 */
public class HRBuCaServiceHelper {

    /** The function's id, or "0" when no function lists the app and entity. */
    public static String getBuCaFuncFromSpec(String entityNumber, String appId) {
        DynamicObject func = new HRBaseServiceHelper("hbss_hrbucafunc").queryOriginalOne("id", new QFilter[]{
                new QFilter("entryentity.bizapp", "=", appId), new QFilter("entryentity.entitytype", "=", entityNumber)});
        return func == null ? "0" : func.getString("id");
    }
}
