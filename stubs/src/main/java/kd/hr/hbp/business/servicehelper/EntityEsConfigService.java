// Stand-in for the host's HR base layer: the search storage's deployment of query entities
// (hbp_entityesconfig: query entity, ES version, status).
package kd.hr.hbp.business.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class EntityEsConfigService {

    private EntityEsConfigService() {
    }

    public static DynamicObject getEntityReleaseInfoByName(String queryEntityName) {
        List<DynamicObject> rows = Store.query("hbp_entityesconfig", new QFilter("queryentityname", "=", queryEntityName));
        return rows.isEmpty() ? null : rows.get(0);
    }
}
