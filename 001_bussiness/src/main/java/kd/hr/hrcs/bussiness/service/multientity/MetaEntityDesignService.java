/*
 * Maps an entity number to its design metadata id through MetadataDao, without creating any
 * instance.
 */
package kd.hr.hrcs.bussiness.service.multientity;

import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;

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
        return MetadataDao.getIdByNumber(number, MetaCategory.Entity);
    }
}
