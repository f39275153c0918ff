/*
 * Reads permission files and their admin-org entries to find which users and admin orgs they
 * cover. getOrgListFromPermFiles first checks that the user's permission file is enabled and then
 * reads the user's enabled org entries. Orgs without sub-org coverage are kept as they are. The
 * others are expanded through getSubAdminOrgList into the org and all of its descendants in the
 * current admin-org structure. The remaining methods are single queries by user, permission file
 * or id.
 */
package kd.hr.hrcs.bussiness.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.dao.factory.HRBaseDaoFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

public class PermFilesServiceHelper {
    private static final String USER = "user";

    /**
     * 根据用户ID获取其有权限的组织集合
     * 行政权限传人员取其人员档案
     */
    public static DynamicObject[] getPermAdminorgEntrysByUserId(Long userId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_permorgentry");
        QFilter userFilter = new QFilter(USER, "=", userId);
        // Only entries with status 1 are returned.
        QFilter statusEnabel = new QFilter("status", "=", "1");
        return serviceHelper.query("adminorg, user, status, containssub, id, permfile", new QFilter[]{userFilter, statusEnabel});
    }


    /**
     * 根据用户ID获取其有权限的组织集合
     * 行政权限传人员取其人员档案
     */
    public static DynamicObject[] getPermAdminorgEntrysByPermfileId(Long permfileId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_permorgentry");
        // Same query as getPermAdminorgEntrysByUserId, but keyed by the permission file id instead
        // of the user.
        QFilter userFilter = new QFilter("permfile", "=", permfileId);
        QFilter statusEnabel = new QFilter("status", "=", "1");
        return serviceHelper.query("adminorg, user, status, containssub, id, permfile", new QFilter[]{userFilter, statusEnabel});
    }

    /**
     * 根据用户获取人员档案主表
     */
    public static DynamicObject getPermFileByUserId(Long userId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_permfiles");
        QFilter userFilter = new QFilter(USER, "=", userId);
        // Yields null when the user has no permission file, which getOrgListFromPermFiles checks
        // for.
        return serviceHelper.queryOne("user, enable, org", new QFilter[]{userFilter});
    }

    /**
     * 根据用户获取人员档案主表
     */
    public static DynamicObject getPermFileByUserAndOrgId(Long userId, Long orgId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_permfiles");
        QFilter userFilter = new QFilter(USER, "=", userId);
        return serviceHelper.queryOne("user, enable, org", new QFilter[]{userFilter});
    }

    /**
     * 获取人员档案主表的组织范围(包含下级和不包含下级的)
     */
    public static List<Long> getOrgListFromPermFiles(Long userId, Boolean isEnabled) {
        List<Long> orgIds = new ArrayList<>();
        List<Long> containsSubOrgIds = new ArrayList<>();

        DynamicObject permFiles = getPermFileByUserId(userId);
        // A missing file, or one whose enable is not "1", yields an empty list without reading any
        // org entries.
        if (permFiles == null || !HRStringUtils.equals("1", permFiles.getString("enable"))) {
            return orgIds;
        }
        DynamicObject[] orgEntrys = getPermAdminorgEntrysByUserId(userId);
        for (DynamicObject orgEntry : orgEntrys) {
            boolean containsSub = orgEntry.getBoolean("containssub");
            Long orgId = orgEntry.getLong("adminorg.id");
            if (containsSub) {
                containsSubOrgIds.add(orgId);
            } else {
                orgIds.add(orgId);
            }
        }

        List<Long> containsOrgIds = getSubAdminOrgList(containsSubOrgIds, isEnabled);
        // Orgs listed directly and orgs found through a sub-org entry are appended without
        // removing duplicates. An org can therefore appear twice, e.g. org 200 listed directly and
        // also under a parent org 100 with containssub.
        orgIds.addAll(containsOrgIds);

        return orgIds;
    }

    /**
     * Returns the given org ids plus every descendant in the current version of the admin-org
     * structure. isEnabled must not be null because it is unboxed; when it is true, only enabled
     * orgs are kept.
     */
    private static List<Long> getSubAdminOrgList(List<Long> orgIds, Boolean isEnabled) {

        // 1.获取当前节点和下级节点的结构
        QFilter orgIdFilter = new QFilter("adminorg.id", "in", orgIds);
        QFilter currentFilter = new QFilter("iscurrentversion", "=", "1");

        DynamicObject[] focusNodeDys = HRBaseDaoFactory.getInstance("haos_adminorgstruct").
                query("longnumber", orgIdFilter.and(currentFilter));
        if (focusNodeDys == null) {
            return new ArrayList<>();
        }

        for (DynamicObject focusNodeDy : focusNodeDys) {
            String longNumber = (String) focusNodeDy.get("longnumber");
            // Descendants share the parent's longnumber followed by "!", so a parent with
            // longnumber 100!200 matches 100!200!300 but not 100!2001.
            QFilter filter = new QFilter("longnumber", "like", longNumber + "!%");
            // Each like condition is or-ed onto orgIdFilter, so the final query matches the given
            // orgs or any of their descendants.
            orgIdFilter.or(filter);
        }

        QFilter[] filters;
        // With isEnabled, only enabled orgs of the current version are kept; otherwise the
        // expanded filter is limited to the current version only.
        if (isEnabled) {
            QFilter enableFilter = new QFilter("adminorg.enable", "=", "1");
            filters = new QFilter[]{orgIdFilter, enableFilter, currentFilter};
        } else {
            filters = new QFilter[]{orgIdFilter, currentFilter};
        }
        DynamicObjectCollection dyColl = HRBaseDaoFactory.getInstance("haos_adminorgstruct").
                queryColl("adminorg.id adminorg", filters, (String) null);
        List<Long> ids = new ArrayList<>(dyColl.size());
        for (int i = 0, size = dyColl.size(); i < size; i++) {
            ids.add(dyColl.get(i).getLong("adminorg"));
        }

        return ids;
    }

    /**
     * 获取人员档案主表对应的用户信息 ID
     */
    public static Long getUserIdByPermFile(Long permFileId) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_permfiles");
        QFilter qFilter = new QFilter("id", "=", permFileId);
        DynamicObject dyno = helper.queryOriginalOne("user.id", qFilter);
        // Returns null when no permission file has that id.
        if (dyno != null) {
            return dyno.getLong("user.id");
        }
        return null;
    }


    /**
     * 批量获取人员档案主表对应的用户信息 ID
     */
    public static List<Long> getUserIdListByPermFile(List<Long> permFileIds) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_permfiles");
        QFilter qFilter = new QFilter("id", "in", permFileIds);
        DynamicObject[] dynoArr = helper.queryOriginalArray("user.id", new QFilter[]{qFilter});
        // One user id per permission file found; ids that are not found are simply absent, so the
        // list can be shorter than the input.
        return Arrays.stream(dynoArr).map(dyno -> dyno.getLong("user.id")).collect(Collectors.toList());
    }
}
