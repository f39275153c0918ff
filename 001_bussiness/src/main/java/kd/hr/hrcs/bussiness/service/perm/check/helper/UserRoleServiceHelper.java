/*
 * Finds which of a user's roles grant a given app, entity and permission item, and which roles
 * grant sets of such permissions. queryUserRoleSet reads the user's role assignments and passes
 * their role ids to queryRoleIdSetByPermItem. That method runs SQL on the permission route against
 * the role permission tables. queryUserRoleSet then tags each surviving assignment with its role's
 * intersection flag from hrcs_role. queryRoleIdSetByPermItemSet reads role grants for sets of app,
 * entity and item ids and keeps only rows whose role exists in hrcs_role. Every method is static
 * and reads the database on each call.
 */
package kd.hr.hrcs.bussiness.service.perm.check.helper;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.util.PermCheckUtil;
import kd.hr.hrcs.common.constants.perm.HRPermCommonUtil;
import kd.hr.hrcs.common.model.RelatePermInfo;
import kd.hr.hrcs.common.model.UserRoleInfo;

/**
 * 用户角色服务帮助类
 */
public class UserRoleServiceHelper {

    private static Log LOGGER = LogFactory.getLog(UserRoleServiceHelper.class);

    /**
     * 查询用户在功能上的有效角色
     */
    public static List<UserRoleInfo> queryUserRoleSet(Long userId, String appId, String entityNumber, String permItemId) {
        // Date-window filters are added only when validity checking is on; a null start or end
        // counts as open, so an assignment with no end date stays valid.
        boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
        List<QFilter> qFilterList = Lists.newArrayListWithExpectedSize(16);
        if (enableValidateTime) {
            Date today = new Date();
            qFilterList.add(new QFilter("validstart", "<=", today).or(QFilter.of("validstart is null")));
            qFilterList.add(new QFilter("validend", ">=", today).or(QFilter.of("validend is null")));
        }
        // Only this user's assignments whose permission file is enabled are read.
        qFilterList.add(new QFilter("user", "=", userId));
        qFilterList.add(new QFilter("permfile.permfileenable", "=", "1"));
        DynamicObject[] roleDynoArr = new HRBaseServiceHelper("hrcs_userrolerelat")
                .queryOriginalArray("id,role.id,user.id,customenable", HRPermCommonUtil.listToQFilters(qFilterList));
        List<UserRoleInfo> userRoleList = Lists.newArrayListWithExpectedSize(roleDynoArr.length);
        // With no assignments, the empty list is returned before any permission or role query
        // runs.
        if (ObjectUtils.isEmpty(roleDynoArr)) {
            LOGGER.info("HRDataPermService queryUserRoleSet roleDynoArr is empty.");
            return userRoleList;
        }
        // 该用户下所有角色id
        Set<String> userRoleIdSet = Sets.newLinkedHashSetWithExpectedSize(userRoleList.size());
        for (DynamicObject roleDyno : roleDynoArr) {
            userRoleList.add(new UserRoleInfo(roleDyno.getLong("id"), roleDyno.getString("role.id"),
                    roleDyno.getLong("user.id"), roleDyno.getBoolean("customenable")));
            userRoleIdSet.add(roleDyno.getString("role.id"));
        }
        //查询功能上拥有权限的角色id
        Set<String> funcRoleIdSet = queryRoleIdSetByPermItem(appId, entityNumber, permItemId, userRoleIdSet);
        DynamicObject[] hrRoledynoArr = new HRBaseServiceHelper("hrcs_role").queryOriginalArray("id,isintersection",
                new QFilter[]{new QFilter("id", "in", userRoleIdSet)});
        Map<String, DynamicObject> hrRoleMap = dynoArrToMap(hrRoledynoArr);
        List<UserRoleInfo> resultRoleList = Lists.newArrayListWithExpectedSize(roleDynoArr.length);
        // An assignment survives only if its role is in funcRoleIdSet; its intersection flag stays
        // unset when hrcs_role has no row for that role.
        for (UserRoleInfo userRoleInfo : userRoleList) {
            if (!funcRoleIdSet.contains(userRoleInfo.getRoleId())) {
                continue;
            }
            DynamicObject hrRole = hrRoleMap.get(userRoleInfo.getRoleId());
            if (hrRole != null) {
                userRoleInfo.setIntersection(hrRole.getString("isintersection"));
            }
            resultRoleList.add(userRoleInfo);
        }
        LOGGER.info("HRDataPermService queryUserRoleSet result:{}", resultRoleList);
        return resultRoleList;
    }

    /**
     * 获取角色id
     */
    public static Set<String> queryRoleIdSetByPermItem(String appId, String entityId, String permItemId,
                                                       Set<String> userRoleIdSet) {
        String sql;
        // An empty role set drops the role-id restriction, so the query returns every enabled role
        // that grants the app and entity.
        if (CollectionUtils.isEmpty(userRoleIdSet)) {
            sql = "select b.froleid as roleid from t_perm_rolepermdetial a inner join t_perm_roleperm b on a.fid = b.fid "
                    + " inner join t_perm_role c on b.froleid = c.fid " + " where a.fbizappid = ? and a.fentitytypeid = ? "
                    + "and c.fenable='1'";
        } else {
            sql = "select b.froleid as roleid from t_perm_rolepermdetial a inner join t_perm_roleperm b on a.fid = b.fid "
                    + " inner join t_perm_role c on b.froleid = c.fid " + " where c.fid in "
                    + PermCheckUtil.splitId(userRoleIdSet) + " and a.fbizappid = ? and a.fentitytypeid = ? "
                    + "and c.fenable='1'";
        }
        // The parameters come from the role ids, app id and entity id, and their order must match
        // the placeholders in sql.
        Object[] sqlParams = PermCheckUtil.assembleParams(userRoleIdSet, appId, entityId);
        // The item condition is appended at the end of the SQL, so its value must be the last
        // bound parameter; with a null or empty permItemId, grants for any item of the entity
        // count.
        if (HRStringUtils.isNotEmpty(permItemId)) {
            sql += " and a.fpermitemid = ?";
            // 权限项作为最后一个参数绑定
            sqlParams = Arrays.copyOf(sqlParams, sqlParams.length + 1);
            sqlParams[sqlParams.length - 1] = permItemId;
        }
        DataSet roleDataSet = HRDBUtil.queryDataSet("hr.queryRoleIdSetByPermItem", DBRoute.permission, sql,
                sqlParams);
        // A null or empty result gives an empty set rather than null.
        if (Objects.isNull(roleDataSet) || !roleDataSet.hasNext()) {
            return Sets.newHashSetWithExpectedSize(0);
        }

        // Several grants for the same role collapse into one id here.
        Set<String> roleIdSet = Sets.newHashSetWithExpectedSize(16);
        while (roleDataSet.hasNext()) {
            String roleId = roleDataSet.next().getString("roleid");
            roleIdSet.add(roleId);
        }
        roleDataSet.close();
        return roleIdSet;
    }

    /**
     * dy数组转map
     */
    private static Map<String, DynamicObject> dynoArrToMap(DynamicObject[] dynoArr) {
        // Keys are role ids as strings, matching UserRoleInfo.getRoleId(); a repeated id keeps the
        // last row.
        Map<String, DynamicObject> resultMap = Maps.newHashMapWithExpectedSize(dynoArr.length);
        for (DynamicObject dyno : dynoArr) {
            resultMap.put(dyno.getString("id"), dyno);
        }
        return resultMap;
    }

    /**
     * 转Object参数
     */
    public static Object[] assembleParams(List list, Object... otherParams) {
        // Copies the list, then appends each extra value in argument order; collect only forces
        // the sequential stream to run the adds. For example, list [a, b] with extras x, y gives
        // [a, b, x, y].
        ArrayList sqlParams = Lists.newArrayList(list);
        Arrays.stream(otherParams).map(sqlParams::add).collect(Collectors.toSet());
        return sqlParams.toArray();
    }

    /**
     * 通过功能
     */
    public static List<RelatePermInfo> queryRoleIdSetByPermItemSet(Set<String> appIds, Set<String> entityIds,
                                                                   Set<String> permItemIds, List<RelatePermInfo> mainPermInfoList) {
        // Entries missing a permission id, entity number or app id are removed from the caller's
        // list in place.
        mainPermInfoList.removeIf(it -> it.getPermId() == null || it.getmEntityNum() == null || it.getmAppId() == null);
        // Values are added as app ids, then entity ids, then item ids, the same order as the three
        // IN lists in sql, so each value binds into its own list.
        List<String> params = Lists.newArrayListWithExpectedSize(appIds.size() + entityIds.size() + permItemIds.size());
        params.addAll(appIds);
        params.addAll(entityIds);
        params.addAll(permItemIds);
        long start = System.currentTimeMillis();
        String sql = "select froleid roleId,fpermitemid permitem,fentitytypeid entity,fbizappid app from t_perm_rolepermdetial "
                + "  where fbizappid in" + PermCheckUtil.splitId(appIds) + "and fentitytypeid  in"
                + PermCheckUtil.splitId(entityIds) + " and fpermitemid in" + PermCheckUtil.splitId(permItemIds);

        // assembleParams gets no extra values here, so the bound array is just params.
        DataSet roleDataSet = HRDBUtil.queryDataSet("hr.queryRoleIdSetByPermItemSet", DBRoute.permission, sql,
                assembleParams(params));
        if (Objects.isNull(roleDataSet) || !roleDataSet.hasNext()) {
            return Lists.newArrayList();
        }
        // All role ids in hrcs_role are loaded once, before the loop, so that grants whose role
        // has no hrcs_role row can be dropped.
        Set<String> roleSet = getHrRoles();
        List<RelatePermInfo> roleIdSet = Lists.newArrayListWithExpectedSize(16);
        while (roleDataSet.hasNext()) {
            Row next = roleDataSet.next();
            String roleId = next.getString("roleId");
            String entity = next.getString("entity");
            String permItem = next.getString("permitem");
            String bizApp = next.getString("app");
            // A row is kept only when entity, item and app are non-empty and its role is in
            // roleSet; identical rows are not merged.
            if (!HRStringUtils.isEmpty(entity) && !HRStringUtils.isEmpty(permItem) && !HRStringUtils.isEmpty(bizApp) && roleSet.contains(roleId)) {
                RelatePermInfo permInfo = new RelatePermInfo(entity, bizApp, permItem, roleId);
                roleIdSet.add(permInfo);
            }
        }
        roleDataSet.close();
        LOGGER.info("queryRoleIdSetByPermItemSet filter queryResult cost time:{}", System.currentTimeMillis() - start);
        return roleIdSet;

    }

    /**
     * 获取角色
     */
    private static Set<String> getHrRoles() {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_role");
        // Reads the id of every role, with no filter.
        DynamicObjectCollection dys = helper.queryOriginalCollection("id", null);
        return dys.stream().map(it -> it.getString("id")).collect(Collectors.toSet());
    }

}
