// Stand-in for the host's HR base layer: the HR apps are the apps (bos_devportal_bizapp) of
// the HR clouds.
package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Queries;
import kd.bos.orm.query.QFilter;

public class HRAppServiceHelper {

    private HRAppServiceHelper() {
    }

    public static Set<String> getAllHRAppIds() {
        Set<String> ids = new LinkedHashSet<>();
        Queries.query("bos_devportal_bizapp", "id",
                new QFilter[] {new QFilter("bizcloud.id", "in", HRCloudServiceHelper.getAllHRCommonCloudIdsSort())}, "number", -1)
                .forEach(row -> ids.add(row.getString("id")));
        return ids;
    }

    /** The HR apps' ids, ordered by number. */
    public static List<String> getSortedHRAppIds() {
        return new ArrayList<>(getAllHRAppIds());
    }

    /** The apps (id, number, name, bizcloud) of the given clouds, ordered by number. */
    public static List<DynamicObject> getAPPDynByCloudIds(List<String> cloudIds) {
        return new ArrayList<>(Queries.query("bos_devportal_bizapp", "id,number,name,bizcloud",
                new QFilter[] {new QFilter("bizcloud.id", "in", cloudIds)}, "number", -1));
    }
}
