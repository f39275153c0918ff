package kd.hr.hrcs.formplugin.web.prompt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRCloudServiceHelper;

/**
 * Data of the prompt screens' left cloud, app and entity tree.
 */
public class PromptLeftTreeHelper {

    private PromptLeftTreeHelper() {
    }

    /** The HR clouds in their order, each as a node id "1_split_<cloud id>" and its name. */
    public static List<Map<String, String>> getBizCloud() {
        List<String> cloudIds = HRCloudServiceHelper.getAllHRCommonCloudIdsSort();
        Map<String, String> names = new HashMap<>(16);
        for (DynamicObject cloud : new HRBaseServiceHelper("bos_devportal_bizcloud").query("id,name",
                new QFilter[] {new QFilter("id", "in", cloudIds)})) {
            names.put(cloud.getString("id"), cloud.getString("name"));
        }
        List<Map<String, String>> clouds = new ArrayList<>(cloudIds.size());
        for (String cloudId : cloudIds) {
            Map<String, String> cloud = new HashMap<>(2);
            cloud.put("id", "1_split_" + cloudId);
            cloud.put("name", names.get(cloudId));
            clouds.add(cloud);
        }
        return clouds;
    }
}
