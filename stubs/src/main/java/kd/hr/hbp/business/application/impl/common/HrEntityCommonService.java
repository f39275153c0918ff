// Stand-in for the host platform: the HR base platform's entity service (the entities a design
// inherits from, read from the design rows t_meta_entitydesign).
package kd.hr.hbp.business.application.impl.common;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DBRoute;
import kd.hr.hbp.common.util.HRDBUtil;

public class HrEntityCommonService {

    private static final HrEntityCommonService INSTANCE = new HrEntityCommonService();

    public static HrEntityCommonService getInstance() {
        return INSTANCE;
    }

    /** The numbers of the designs the entity inherits from, nearest first. */
    public List<String> getParentEntity(String entityNumber) {
        List<String> parents = new ArrayList<>();
        String parentId = HRDBUtil.query(DBRoute.meta, "select fparentid from t_meta_entitydesign where fnumber = ?",
                new Object[] {entityNumber}, rs -> rs.next() ? rs.getString(1) : null);
        while (parentId != null && !parentId.isEmpty() && parents.size() < 20) {
            String id = parentId;
            String number = HRDBUtil.query(DBRoute.meta, "select fnumber from t_meta_entitydesign where fid = ?",
                    new Object[] {id}, rs -> rs.next() ? rs.getString(1) : null);
            if (number == null) {
                break;
            }
            parents.add(number);
            parentId = HRDBUtil.query(DBRoute.meta, "select fparentid from t_meta_entitydesign where fid = ?",
                    new Object[] {id}, rs -> rs.next() ? rs.getString(1) : null);
        }
        return parents;
    }
}
