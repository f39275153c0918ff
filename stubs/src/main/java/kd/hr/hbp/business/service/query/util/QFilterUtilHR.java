// Stand-in for the host's HR base layer: filter helpers of query entities.
package kd.hr.hbp.business.service.query.util;

import kd.bos.entity.list.JoinEntity;
import kd.bos.metadata.entity.QueryEntity;

public class QFilterUtilHR {

    private QFilterUtilHR() {
    }

    /** The joined entity a field path of the query entity belongs to ("entity.field"); null for the main entity's. */
    public static String getSubEntityName(String fieldName, QueryEntity queryEntity) {
        for (JoinEntity join : queryEntity.getJoinEntitys()) {
            if (fieldName.startsWith(join.getEntityName() + ".")) {
                return join.getEntityName();
            }
        }
        return null;
    }
}
