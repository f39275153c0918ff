/*
 * Static helpers that decide which HR roles and admin groups a user may see, and open the role
 * picker limited to them. showRoleF7 calls queryViewableRoles. That method loads the user's
 * HR-domain admin groups, then merges role IDs from four sources: open roles, roles assigned to
 * those groups, private roles of those groups, and roles created under the user's top-level group
 * trees. Role IDs are carried as strings throughout. Group hierarchy is read from '.'-separated
 * long numbers, both in the prefix queries and in isTopAdminGroupModify.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm.role;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.commons.collections.CollectionUtils;

@ExcludeFromJacocoGeneratedReport
public class HRRolePermHelper {

    /**
     * Opens a modal, single-select list of hrcs_rolelist under the hrcs_roletreelistf7 form. The
     * list shows only enabled roles whose IDs the current user can view.
     */
    public static void showRoleF7(CloseCallBack closeCallBack, IFormView formView) {
        String entityName = "hrcs_rolelist";
        ListShowParameter fsp = ShowFormHelper.createShowListForm(entityName,
                true, 0, true);
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setMultiSelect(false);
        // 过滤权限范围数据和无效角色；
        Set<String> roleIds = queryViewableRoles(RequestContext.get().getCurrUserId());
        // The role IDs are computed once, before the form opens, and fixed into the list filter.
        // Roles that become viewable later do not appear until the picker is opened again.
        fsp.getListFilterParameter().setFilter(new QFilter("perm_role.enable", "=", "1")
                .and("id", "in", roleIds));
        fsp.setFormId("hrcs_roletreelistf7");
        fsp.setShowTitle(false);
        fsp.setHasRight(true);
        fsp.setCaption(ResManager.loadKDString("请选择角色", "HRUserAssignRolePlugin_7", "hrmp-hrcs-formplugin",
                new Object[0]));
        // The callback is optional; with null, the form opens without a close callback.
        if (null != closeCallBack) {
            fsp.setCloseCallBack(closeCallBack);
        }
        formView.showForm(fsp);
    }

    /**
     * 顶层是否是在可见的管理员内
     * @param longNumber 角色管理员编码
     * @param longNumbers 可见的层级类别型的管理员
     * @return true - 是，false - 否
     */
    public static boolean isTopAdminGroupModify(String longNumber, Set<String> longNumbers) {
        // An empty long number, or one with fewer than two segments, is always allowed.
        if (HRStringUtils.isEmpty(longNumber)) {
            return true;
        }
        // The dot must be escaped because split takes a regex. For example, "10.20.30" gives
        // topNumber "10.20", and the method returns true only if longNumbers contains "10.20".
        String[] numbers = longNumber.split("\\.");
        if (numbers.length < 2) {
            return true;
        }
        String topNumber = numbers[0] + "." + numbers[1];
        return longNumbers.contains(topNumber);
    }

    /**
     * 查询用户所属的角色管理组织组
     * @return 管理组织组
     */
    public static Set<Long> queryUserAdminGroups() {
        return queryUserAdminGroups(RequestContext.get().getCurrUserId());
    }

    /**
     * Reads the group IDs linked to the user, then keeps only those that pass
     * buildHRAdminGroupFilter, newest first by createtime.
     */
    public static Set<Long> queryUserAdminGroups(long userId) {
        HRBaseServiceHelper userAdminGroupServiceHelper = new HRBaseServiceHelper("perm_useradmingroup");
        DynamicObject[] userGroupItems = userAdminGroupServiceHelper.queryOriginalArray("usergroup.id",
                new QFilter[]{
                        new QFilter("user.id", QCP.equals, userId)
                });
        Set<Long> groupIds = Arrays.stream(userGroupItems)
                .map(it -> it.getLong("usergroup.id"))
                .collect(Collectors.toSet());
        HRBaseServiceHelper adminGroupServiceHelper = new HRBaseServiceHelper("perm_admingroup");
        DynamicObjectCollection collection = adminGroupServiceHelper.queryOriginalCollection(
                "id", new QFilter[]{
                        new QFilter("id", QCP.in, groupIds)
                                .and(buildHRAdminGroupFilter())
                },
                "createtime desc");
        // LinkedHashSet keeps the createtime-descending order of the query. An empty collection
        // yields an empty set.
        Set<Long> adminGroupIds = new LinkedHashSet<>(collection.size());
        collection.forEach(it -> adminGroupIds.add(it.getLong("id")));
        return adminGroupIds;
    }

    public static QFilter buildHRAdminGroupFilter() {
        // Matches admin groups flagged as a domain whose domain number is "hr".
        return new QFilter("isdomain", "=", "1").and("domain.number", "=", "hr");
    }

    public static QFilter buildAdminGroupFilter(DynamicObject dataEntity) {
        QFilter filter = buildHRAdminGroupFilter();
        // When the entity has a creating admin group, that group's ID is excluded. With no
        // creating group, the plain HR filter is returned.
        DynamicObject createAdminGrp = dataEntity.getDynamicObject("createadmingrp");
        if (null != createAdminGrp) {
            filter.and(new QFilter("id", QCP.not_equals, createAdminGrp.getLong("id")));
        }
        return filter;
    }

    public static Map<Long, String> queryUserAdminGroupInfos(long userId) {
        HRBaseServiceHelper userAdminGroupServiceHelper = new HRBaseServiceHelper("perm_useradmingroup");
        DynamicObjectCollection collection = userAdminGroupServiceHelper.queryOriginalCollection(
                "usergroup.id,usergroup.longnumber",
                new QFilter[]{new QFilter("user.id", QCP.equals, userId)}
        );
        // Maps each of the user's group IDs to its long number; if a group ID repeats, the first
        // long number is kept.
        return collection.stream()
                .collect(Collectors.toMap(
                        it -> it.getLong("usergroup.id"),
                        it -> it.getString("usergroup.longnumber"),
                        (oldValue, newValue) -> oldValue
                ));
    }

    /**
     * Only groups at level 2 are used as tree roots. Their long numbers become prefixes for
     * finding every group beneath them.
     */
    public static Set<String> queryUserRoles(Set<Long> groupIds) {
        HRBaseServiceHelper adminGroupHelper = new HRBaseServiceHelper("perm_admingroup");
        DynamicObjectCollection userAdminCollection = adminGroupHelper.queryOriginalCollection(
                "longnumber",
                new QFilter[]{new QFilter("id", QCP.in, groupIds)
                        .and("level", "=", 2)}
        );
        List<String> topAdminLongNumbers = userAdminCollection.stream()
                .map(it -> it.getString("longnumber"))
                .collect(Collectors.toList());
        Set<String> roleIds = new HashSet<>(16);
        HRBaseServiceHelper roleServiceHelper = new HRBaseServiceHelper("hrcs_role");
        if (CollectionUtils.isNotEmpty(topAdminLongNumbers)) {
            // 查询用户的顶层管理组之下的所有管理组
            Set<Long> adminGroups = new HashSet<>(16);
            // Each root matches itself exactly or any long number below it. For example, "10.20"
            // matches "10.20" and "10.20.30", but not "10.200".
            QFilter filter = new QFilter("longnumber", QCP.equals, topAdminLongNumbers.get(0))
                    .or(new QFilter("longnumber", QCP.like, topAdminLongNumbers.get(0) + ".%"));
            // Index 0 is already in the filter, so the loop adds the remaining roots as further OR
            // conditions.
            for (int index = 1; index < topAdminLongNumbers.size(); index++) {
                filter.or(new QFilter("longnumber", QCP.equals, topAdminLongNumbers.get(index)));
                filter.or(new QFilter("longnumber", QCP.like, topAdminLongNumbers.get(index) + ".%"));
            }
            DynamicObjectCollection collection = adminGroupHelper.queryOriginalCollection(
                    "id", new QFilter[] {filter});
            Set<Long> adminGroupIds = collection.stream()
                    .map(it -> it.getLong("id")) .collect(Collectors.toSet());
            adminGroups.addAll(adminGroupIds);
            // 这些管理组下所有角色
            DynamicObjectCollection roles = roleServiceHelper.queryOriginalCollection(
                    "id", new QFilter[] {new QFilter("createadmingrp.id", QCP.in, adminGroups)});
            Set<String> subRoleIds = roles.stream()
                    .map(it -> it.getString("id")).collect(Collectors.toSet());
            roleIds.addAll(subRoleIds);
        }
        /* 角色创建组织组为0的，所有人可见 */
        Set<String> noCreateAdminGrpRoles =
        (roleServiceHelper.queryOriginalCollection(
                "id", new QFilter[] {
                        new QFilter("createadmingrp.id", QCP.equals, 0)
                                .or("createadmingrp.id", QCP.in, groupIds)})).stream()
                .map(it -> it.getString("id")).collect(Collectors.toSet());
        roleIds.addAll(noCreateAdminGrpRoles);
        return roleIds;
    }

    /**
     * Unions four independent role-ID queries. A role found by several of them appears once,
     * because the result is a set.
     */
    public static Set<String> queryViewableRoles(long userId) {
        Set<Long> groupIds = queryUserAdminGroups(userId);
        Set<String> roleIds = new HashSet<>(16);
        roleIds.addAll(queryOpenRoles());
        roleIds.addAll(queryAssignRoles(groupIds));
        roleIds.addAll(queryPrivateRoles(groupIds));
        roleIds.addAll(queryUserRoles(groupIds));
        return roleIds;
    }

    /**
     * Roles whose usescope equals "2", with no filter on the user or group.
     */
    private static Set<String> queryOpenRoles() {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_role");
        DynamicObjectCollection collection = serviceHelper.queryOriginalCollection(
                "id", new QFilter[] {
                        new QFilter("usescope", QCP.equals, "2")});
        return collection.stream()
                .map(it -> it.getString("id")).collect(Collectors.toSet());
    }

    /**
     * Role IDs are taken from the assign-scope records of the user's admin groups, not from the
     * role entity itself.
     */
    private static Set<String> queryAssignRoles(Set<Long> groupIds) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_roleassignscope");
        DynamicObjectCollection collection = serviceHelper.queryOriginalCollection(
                "roleid", new QFilter[] {
                        new QFilter("admingroup", QCP.in, groupIds)});
        return collection.stream()
                .map(it -> it.getString("roleid")).collect(Collectors.toSet());
    }

    /**
     * Roles with usescope "0" qualify only when one of the user's admin groups created them.
     */
    private static Set<String> queryPrivateRoles(Set<Long> groupIds) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_role");
        DynamicObjectCollection collection = serviceHelper.queryOriginalCollection(
                "id", new QFilter[] {
                        new QFilter("usescope", QCP.equals, "0")
                                .and(new QFilter("createadmingrp.id", QCP.in, groupIds))});
        return collection.stream()
                .map(it -> it.getString("id")).collect(Collectors.toSet());
    }

    /**
     * Lists the users linked to one admin group. distinct removes repeated user IDs before the
     * array is built.
     */
    public static Long[] queryAdminGrpUsers(long groupId) {
        HRBaseServiceHelper userAdminHelper = new HRBaseServiceHelper("perm_useradmingroup");
        DynamicObjectCollection userGroups = userAdminHelper.queryOriginalCollection(
                "user", new QFilter[] {
                        new QFilter("usergroup", QCP.equals, groupId)});
        return userGroups.stream()
                .map(it -> it.getLong("user"))
                .distinct().toArray(Long[]::new);
    }

}
