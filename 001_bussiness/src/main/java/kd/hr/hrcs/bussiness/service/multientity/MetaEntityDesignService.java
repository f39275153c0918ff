package kd.hr.hrcs.bussiness.service.multientity;

import kd.bos.db.DBRoute;
import kd.hr.hbp.common.util.HRDBUtil;

/**
 * 实体设计信息（t_meta_entitydesign）
 */
public class MetaEntityDesignService {

    private MetaEntityDesignService() {
    }

    /**
     * 实体设计id，无则为 null
     */
    public static String getEntityIdByEntityName(String number) {
        return HRDBUtil.query(DBRoute.meta, "select fid from t_meta_entitydesign where fnumber = ?", new Object[]{number},
                resultSet -> resultSet.next() ? resultSet.getString("fid") : null);
    }
}
