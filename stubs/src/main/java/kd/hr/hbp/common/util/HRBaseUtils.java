// Stand-in for the host's HR base layer: common helpers of HR data rows (their system fields).
package kd.hr.hbp.common.util;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;

public final class HRBaseUtils {

    private HRBaseUtils() {
    }

    /** Creator and create time when not yet set, modifier and modify time always (where the entity has them). */
    public static void setSysField(DynamicObject row) {
        Long user = RequestContext.get().getCurrUserId();
        Date now = new Date();
        if (row.containsProperty("creator") && row.get("creator") == null) {
            row.set("creator", user);
        }
        if (row.containsProperty("createtime") && row.get("createtime") == null) {
            row.set("createtime", now);
        }
        if (row.containsProperty("modifier")) {
            row.set("modifier", user);
        }
        if (row.containsProperty("modifytime")) {
            row.set("modifytime", now);
        }
    }

    /** Stamps the row as modified by the current user now. */
    public static void setModifyField(DynamicObject row) {
        row.set("modifier", RequestContext.get().getCurrUserId());
        row.set("modifytime", new Date());
    }
}
