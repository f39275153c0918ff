package kd.hr.hrcs.formplugin.web.prompt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRCloudServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * Data of the prompt screens' left cloud, app and entity tree.
 */
public class PromptLeftTreeHelper {

    private PromptLeftTreeHelper() {
    }

    /** The HR clouds in their order, each as a node id "1_split_<cloud id>" and its name. */
    public static List<Map<String, String>> getBizCloud() {
        // The node order follows this id list. The name query only fills a lookup, so the order of
        // its results does not matter.
        List<String> cloudIds = HRCloudServiceHelper.getAllHRCommonCloudIdsSort();
        Map<String, String> names = new HashMap<>(16);
        for (DynamicObject cloud : new HRBaseServiceHelper("bos_devportal_bizcloud").query("id,name",
                new QFilter[] {new QFilter("id", "in", cloudIds)})) {
            names.put(cloud.getString("id"), cloud.getString("name"));
        }
        List<Map<String, String>> clouds = new ArrayList<>(cloudIds.size());
        for (String cloudId : cloudIds) {
            Map<String, String> cloud = new HashMap<>(2);
            // The "1_split_" prefix marks a cloud node, which HRPermChargeTreeServiceHelper checks
            // when the node is opened.
            cloud.put("id", "1_split_" + cloudId);
            // A cloud id that has no bizcloud record gets a null name.
            cloud.put("name", names.get(cloudId));
            clouds.add(cloud);
        }
        return clouds;
    }

    /** The business object (bos_entityobject) of a tree node's entity id, with its "number". */
    public static Map<String, String> getBizObjectById(String entityId) {
        Map<String, String> bizObject = new HashMap<>(2);
        DynamicObject entity = new HRBaseServiceHelper("bos_entityobject").queryOne("id,number",
                new QFilter[] {new QFilter("dentityid", "=", entityId)});
        // When no object matches the entity id, an empty map is returned.
        if (entity != null) {
            bizObject.put("number", entity.getString("number"));
        }
        return bizObject;
    }

    /** The names of the business objects of the tree nodes' entity ids, by entity id. */
    public static Map<String, String> getBizObjectName(Set<String> entityIds) {
        Map<String, String> names = new HashMap<>(16);
        for (DynamicObject entity : new HRBaseServiceHelper("bos_entityobject").query("dentityid,name",
                new QFilter[] {new QFilter("dentityid", "in", entityIds)})) {
            // Entity ids that have no business object are absent from the result.
            names.put(entity.getString("dentityid"), entity.getString("name"));
        }
        return names;
    }

    /**
     * The other apps of an app's family: its original app (the tree shows the deepest extension)
     * and the original's extension apps; the app itself is left out.
     */
    public static List<String> getAllExtAppId(String appId) {
        HRBaseServiceHelper appHelper = new HRBaseServiceHelper("bos_devportal_bizapp");
        DynamicObject app = appHelper.queryOne("id,masterid", new QFilter[] {new QFilter("id", "=", appId)});
        // If the app is not found or has no masterid, it is treated as its own original.
        String masterId = app == null || HRStringUtils.isEmpty(app.getString("masterid")) ? appId : app.getString("masterid");
        List<String> appIds = new ArrayList<>(16);
        appIds.add(masterId);
        for (DynamicObject ext : appHelper.query("id", new QFilter[] {new QFilter("masterid", "=", masterId)})) {
            appIds.add(ext.getString("id"));
        }
        // Say B extends A, and A's extensions are B and C. For B, [A, B, C] becomes [A, C]. For A
        // itself, only A is dropped.
        appIds.remove(appId);
        return appIds;
    }
}
