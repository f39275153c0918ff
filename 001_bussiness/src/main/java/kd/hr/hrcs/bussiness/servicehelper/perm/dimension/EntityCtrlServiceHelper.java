package kd.hr.hrcs.bussiness.servicehelper.perm.dimension;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRAppServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.common.constants.perm.PermFormCommonUtil;

/**
 * The forbidden apps, entities and permission items (hrcs_entityforbid). By forbidtype a row
 * forbids: 1 an entity, 2 an app, 3 an entity of an app, 4 a permission item of an entity, 5 a
 * permission item of an entity of an app. Entities are given by number, permission items by id.
 */
public class EntityCtrlServiceHelper {

    /** Fills the given collections (any may be null) with the forbidden entities and apps. */
    public static void queryEntityForBidInfo(Set<String> entities, Set<String> apps, Map<String, Set<String>> appEntity) {
        // Each row lands in at most one collection. Types 4 and 5 (permission items) are skipped
        // here, and so is every row whose collection was passed as null.
        for (DynamicObject row : queryForBid()) {
            String type = row.getString("forbidtype");
            String app = row.getString("app.id");
            String entity = row.getString("entitytypeid.id");
            if ("1".equals(type) && entities != null) {
                entities.add(entity);
            } else if ("2".equals(type) && apps != null) {
                apps.add(app);
            } else if ("3".equals(type) && appEntity != null) {
                // Sets keep an app's entities unique, so a repeated forbid row adds nothing.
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
            // A null or empty forbidtype becomes "" because a switch on a null String throws a
            // NullPointerException. Such rows, like any unknown type, fall through to default and
            // are ignored.
            switch (HRStringUtils.isEmpty(row.getString("forbidtype")) ? "" : row.getString("forbidtype")) {
                case "1":
                    // Unlike the Set overload, no argument here may be null once a row of its type
                    // exists. Lists also keep a repeated row twice.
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

    /**
     * Puts the forbidden data already stored into the form's page cache, as JSON: entityNums (type
     * 1 entities), apps (type 2), appEntity (type 3, app to entities), entityPerm (type 4, entity to
     * permission items) and appEntityPerm (type 5, app to entity to permission items).
     */
    public static void queryExistedForBidInfo(IFormView view) {
        // Empty collections are still written, as "[]" or "{}", so all five cache keys are always
        // present after this call.
        List<String> entities = new ArrayList<>(16);
        List<String> apps = new ArrayList<>(16);
        Map<String, List<String>> appEntity = new HashMap<>(16);
        Map<String, List<String>> entityPerm = new HashMap<>(16);
        Map<String, Map<String, List<String>>> appEntityPerm = new HashMap<>(16);
        queryEntityForBidInfo(entities, apps, appEntity, entityPerm, appEntityPerm);
        IPageCache pageCache = view.getPageCache();
        pageCache.put("entityNums", SerializationUtils.toJsonString(entities));
        pageCache.put("apps", SerializationUtils.toJsonString(apps));
        pageCache.put("appEntity", SerializationUtils.toJsonString(appEntity));
        pageCache.put("entityPerm", SerializationUtils.toJsonString(entityPerm));
        pageCache.put("appEntityPerm", SerializationUtils.toJsonString(appEntityPerm));
    }

    /** Whether the entity is a dynamic form or a report (no stored data of its own). */
    public static boolean checkModelType(String entity) {
        // No bos_entityobject row with this number gives null, and then false.
        DynamicObject entityObject = new HRBaseServiceHelper("bos_entityobject").queryOriginalOne("modeltype",
                new QFilter[]{new QFilter("number", "=", entity)});
        return entityObject != null && Arrays.asList("DynamicFormModel", "ReportFormModel").contains(entityObject.getString("modeltype"));
    }

    /** The entity's permission items with a function permission, number to name, in the functions' order. */
    public static Map<String, String> queryEntityPermItems(String entity) {
        // LinkedHashMap keeps the "seq" order. A repeated item number keeps its first position but
        // takes the last name.
        Map<String, String> items = new LinkedHashMap<>(16);
        for (DynamicObject perm : new HRBaseServiceHelper("perm_functionperm").queryOriginalArray("permitem.number,permitem.name",
                new QFilter[]{new QFilter("entitytype", "=", entity)}, "seq")) {
            items.put(perm.getString("permitem.number"), perm.getString("permitem.name"));
        }
        return items;
    }

    /** Entities (bos_entityobject) that have a function permission. */
    public static QFilter filterNoPermEntity(IFormView view) {
        // Collected into a set so each entity number appears once. Every function permission is
        // read on each call.
        Set<String> entities = Arrays.stream(new HRBaseServiceHelper("perm_functionperm").queryOriginalArray("entitytype.id", new QFilter[0]))
                .map(perm -> perm.getString("entitytype.id")).collect(Collectors.toSet());
        return new QFilter("number", "in", entities);
    }

    /**
     * Entities (bos_entityobject) that are not forbidden, alone or by their app; with appEntity
     * also not forbidden within their app.
     */
    public static QFilter buildFilterForF7(boolean appEntity) {
        Set<String> entities = new HashSet<>(16);
        Set<String> apps = new HashSet<>(16);
        Map<String, Set<String>> appEntities = new HashMap<>(16);
        queryEntityForBidInfo(entities, apps, appEntities);
        QFilter filter = new QFilter("number", "not in", entities).and(new QFilter("bizappid", "not in", apps));
        if (appEntity) {
            // One condition per app. An entity of that app passes only if its number is not among
            // the app's forbidden entities. Entities of other apps always pass this condition.
            appEntities.forEach((app, numbers) -> filter.and(new QFilter("bizappid", "!=", app).or(new QFilter("number", "not in", numbers))));
        }
        return filter;
    }

    /** The HR apps' ids; with extApps also the apps that extend them. */
    public static Collection<String> getHRApps(boolean extApps) {
        List<String> apps = new ArrayList<>(HRAppServiceHelper.getAllHRAppIds());
        return extApps ? PermFormCommonUtil.getAllExtAppId(apps) : apps;
    }

    /** The app's entities (by number) to their place in the permission tree (hrcs_entitytreecfg), or null when it has none. */
    public static Map<String, Integer> getPermTreeSeq(String appId) {
        Map<String, Integer> seq = new HashMap<>(16);
        for (DynamicObject cfg : new HRBaseServiceHelper("hrcs_entitytreecfg").queryOriginalArray("number,index",
                new QFilter[]{new QFilter("appid", "=", appId)})) {
            seq.put(cfg.getString("number"), cfg.getInt("index"));
        }
        // Callers get null, not an empty map, when the app has no tree configuration.
        return seq.isEmpty() ? null : seq;
    }

    /**
     * No filter: every forbid row is read on each call.
     */
    private static DynamicObject[] queryForBid() {
        return new HRBaseServiceHelper("hrcs_entityforbid").queryOriginalArray("forbidtype,app.id,entitytypeid.id,permitem.id",
                new QFilter[0]);
    }
}
