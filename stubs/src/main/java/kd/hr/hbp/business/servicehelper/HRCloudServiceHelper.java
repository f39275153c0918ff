// Stand-in for the host's HR base layer: the HR clouds are the clouds (bos_devportal_bizcloud)
// whose number starts with "HR".
package kd.hr.hbp.business.servicehelper;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.host.Queries;
import kd.bos.orm.query.QFilter;

public class HRCloudServiceHelper {

    private HRCloudServiceHelper() {
    }

    /** The ids of the HR clouds, ordered by number. */
    public static List<String> getAllHRCommonCloudIdsSort() {
        return Queries.query("bos_devportal_bizcloud", "id", new QFilter[] {new QFilter("number", "like", "HR%")}, "number", -1)
                .stream().map(row -> row.getString("id")).collect(Collectors.toList());
    }

    public static Set<String> getAllHRCloudId() {
        return new LinkedHashSet<>(getAllHRCommonCloudIdsSort());
    }

    /** The ids of the HR clouds whose permissions are assigned, ordered by number. */
    public static List<String> getAllHRPermCloudOrderByAsc() {
        return getAllHRCommonCloudIdsSort();
    }


    public static Set<String> getAllHRCommonCloudIds() {
        return new LinkedHashSet<>(getAllHRCommonCloudIdsSort());
    }
}
