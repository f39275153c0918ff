// Stand-in for the host platform: the entity cache of an entity type. The stand-in's store keeps no
// cache (every load reads the stored rows), so there is nothing to drop.
package kd.bos.orm.datamanager;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DataEntityCacheManager {

    private final DynamicObjectType type;

    public DataEntityCacheManager(DynamicObjectType type) {
        this.type = type;
    }

    /** Drops the cached rows of the type: none are cached here. */
    public void removeByDt() {
        kd.bos.logging.LogFactory.getLog(DataEntityCacheManager.class).info("removeByDt() {}", type.getName());
    }
}
