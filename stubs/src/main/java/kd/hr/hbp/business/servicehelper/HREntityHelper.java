// Stand-in for the host's HR layer: entity helpers.
package kd.hr.hbp.business.servicehelper;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class HREntityHelper {

    private HREntityHelper() {
    }

    /** The entity's table: its metadata alias, t_<number> when it names none. */
    public static String getTableName(String entityNumber) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        String alias = type == null ? null : type.getAlias();
        return alias == null || alias.isEmpty() ? "t_" + entityNumber : alias;
    }
}
