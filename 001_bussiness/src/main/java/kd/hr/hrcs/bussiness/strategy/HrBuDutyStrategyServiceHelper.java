package kd.hr.hrcs.bussiness.strategy;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * HR业务单元职能: the controlling org function of a business type.
 */
public class HrBuDutyStrategyServiceHelper {

    /** The id of the business type's controlling HR function (hbss_businesstype.controlfuntype); null if none. */
    public static Long getHrBuCaDyByBusinessTypeId(long businessTypeId) {
        // Only controlfuntype is loaded; with no row of that id the result is null.
        DynamicObject type = new HRBaseServiceHelper("hbss_businesstype").queryOne("controlfuntype", businessTypeId);
        return type == null ? null : type.getLong("controlfuntype.id");
    }
}
