// Stand-in for the host's HR base layer: common helpers of HR data rows.
package kd.hr.hbp.common.util;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;

public class HRBaseUtils {

    private HRBaseUtils() {
    }

    /** Stamps the row as modified by the current user now. */
    public static void setModifyField(DynamicObject row) {
        row.set("modifier", RequestContext.get().getCurrUserId());
        row.set("modifytime", new Date());
    }
}
