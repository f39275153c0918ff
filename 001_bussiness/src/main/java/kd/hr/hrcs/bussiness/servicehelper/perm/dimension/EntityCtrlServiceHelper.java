package kd.hr.hrcs.bussiness.servicehelper.perm.dimension;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * The forbidden apps, entities and permission items (hrcs_entityforbid). By forbidtype a row
 * forbids: 1 an entity, 2 an app, 3 an entity of an app, 4 a permission item of an entity, 5 a
 * permission item of an entity of an app. Entities are given by number, permission items by id.
 */
public class EntityCtrlServiceHelper {

    /** Fills the given collections (any may be null) with the forbidden entities and apps. */
    public static void queryEntityForBidInfo(Set<String> entities, Set<String> apps, Map<String, Set<String>> appEntity) {
        for (DynamicObject row : queryForBid()) {
            String type = row.getString("forbidtype");
            String app = row.getString("app.id");
            String entity = row.getString("entitytypeid.id");
            if ("1".equals(type) && entities != null) {
                entities.add(entity);
            } else if ("2".equals(type) && apps != null) {
                apps.add(app);
            } else if ("3".equals(type) && appEntity != null) {
                appEntity.computeIfAbsent(app, key -> new HashSet<>(4)).add(entity);
            }
        }
    }

    /** Fills the given lists and maps with every kind of forbidden data. */
    public static void queryEntityForBidInfo(List<String> entities, List<String> apps, Map<String, List<String>> appEntity,
            Map<String, List<String>> entityPerm, Map<String, Map<String, List<String>>> appEntityPerm) {
        for (DynamicObject row : queryForBid()) {
            String app = row.getString("app.id");
            String entity = row.getString("entitytypeid.id");
            String permItem = row.getString("permitem.id");
            switch (HRStringUtils.isEmpty(row.getString("forbidtype")) ? "" : row.getString("forbidtype")) {
                case "1":
                    entities.add(entity);
                    break;
                case "2":
                    apps.add(app);
                    break;
                case "3":
                    appEntity.computeIfAbsent(app, key -> new ArrayList<>(4)).add(entity);
                    break;
                case "4":
                    entityPerm.computeIfAbsent(entity, key -> new ArrayList<>(4)).add(permItem);
                    break;
                case "5":
                    appEntityPerm.computeIfAbsent(app, key -> new HashMap<>(4))
                            .computeIfAbsent(entity, key -> new ArrayList<>(4)).add(permItem);
                    break;
                default:
                    break;
            }
        }
    }

    private static DynamicObject[] queryForBid() {
        return new HRBaseServiceHelper("hrcs_entityforbid").queryOriginalArray("forbidtype,app.id,entitytypeid.id,permitem.id",
                new QFilter[0]);
    }
}
