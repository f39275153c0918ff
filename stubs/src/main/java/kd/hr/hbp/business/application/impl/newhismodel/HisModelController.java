// Stand-in for the host's HR base layer: the history model. An entity whose metadata has a boid
// field keeps versions of one business object and so inherits the history template.
package kd.hr.hbp.business.application.impl.newhismodel;

import kd.bos.entity.EntityMetadataCache;
import kd.hr.hbp.common.constants.newhismodel.EnumEntityTpl;

public class HisModelController {

    private static final HisModelController INSTANCE = new HisModelController();

    private HisModelController() {
    }

    public static HisModelController getInstance() {
        return INSTANCE;
    }

    /** The number of the template the entity inherits (EnumEntityTpl). */
    public String entityInhRelation(String entityNumber) {
        boolean his = EntityMetadataCache.getDataEntityType(entityNumber).getProperty("boid") != null;
        return (his ? EnumEntityTpl.HIS_TPL : EnumEntityTpl.COMMON_TPL).getNumber();
    }
}
