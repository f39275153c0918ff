// Stand-in for the host's HR layer: entity types read once per use (the metadata of the stand-in is
// cached already).
package kd.hr.hbp.business.service.complexobj.util;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class MainEntityTypeUtil {

    public MainEntityType getMainEntityType(String entityNumber) {
        return EntityMetadataCache.getDataEntityType(entityNumber);
    }
}
