package kd.hr.hrcs.bussiness.servicehelper.perm;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 当前用户的管理员组权限
 */
public class HRPermServiceHelper {

    private HRPermServiceHelper() {
    }

    /**
     * 当前用户所在管理员组的最小层级；不在任何组时为 -1。
     */
    public static long getUserGroupMinLevel() {
        return Arrays.stream(new HRBaseServiceHelper("perm_useradmingroup").queryOriginalArray("usergroup.level",
                        new QFilter[]{new QFilter("user", QCP.equals, RequestContext.get().getCurrUserId())}))
                .mapToLong(it -> it.getLong("usergroup.level")).min().orElse(-1L);
    }

    /**
     * 当前用户所在管理员组在这些架构中分配的组织团队。
     */
    public static List<Long> getAdminGroupOrgTeams(List<Long> structProjects) {
        Set<Long> groupIds = Arrays.stream(new HRBaseServiceHelper("perm_useradmingroup").queryOriginalArray("usergroup.id",
                        new QFilter[]{new QFilter("user", QCP.equals, RequestContext.get().getCurrUserId())}))
                .map(it -> it.getLong("usergroup.id")).collect(Collectors.toSet());
        return Arrays.stream(new HRBaseServiceHelper("hrcs_admingrouporg").queryOriginalArray("adminorg.id",
                        new QFilter[]{new QFilter("admingroup", QCP.in, groupIds), new QFilter("struct", QCP.in, structProjects)}))
                .map(it -> it.getLong("adminorg.id")).distinct().collect(Collectors.toList());
    }

    /**
     * 当前用户所在管理员组的业务单元：其可见的权限档案所属组织。
     */
    public static List<Long> getUserPermFile() {
        Set<Long> groupIds = Arrays.stream(new HRBaseServiceHelper("perm_useradmingroup").queryOriginalArray("usergroup.id",
                        new QFilter[]{new QFilter("user", QCP.equals, RequestContext.get().getCurrUserId())}))
                .map(it -> it.getLong("usergroup.id")).collect(Collectors.toSet());
        return Arrays.stream(new HRBaseServiceHelper("hrcs_admingroupfile").queryOriginalArray("org.id",
                        new QFilter[]{new QFilter("admingroup", QCP.in, groupIds)}))
                .map(it -> it.getLong("org.id")).distinct().collect(Collectors.toList());
    }
}
