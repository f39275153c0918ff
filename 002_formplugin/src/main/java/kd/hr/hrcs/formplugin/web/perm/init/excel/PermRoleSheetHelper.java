/*
 * Builds the in-memory content of a role export workbook for the given role IDs, one part per
 * sheet: role list with open scopes, function items, dimensions, data ranges and field
 * permissions. getRole is the only public entry point; it calls the private helpers in a fixed
 * order and packs their results into a RoleExcel. Each helper runs its own HRBaseServiceHelper
 * queries filtered by the same role ID array, joining rows through in-memory maps keyed by IDs or
 * "#"-joined numbers. Progress is pushed through the caller's consumer twice: once at 20 from the
 * data range step and then at 90 from the field permission step.
 */
package kd.hr.hrcs.formplugin.web.perm.init.excel;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.servicehelper.perm.HRBuCaServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.RoleServiceHelper;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;

/**
 * Stateless holder of static helpers; the only shared state is the logger, used to mark the end of
 * each sheet.
 */
public class PermRoleSheetHelper {
    private static final Log LOGGER = LogFactory.getLog(PermRoleSheetHelper.class);

    /**
     *
     * @param feedbackProgress 进度反馈函数
     * @param roleIds 角色ID，按角色导出权限相关规则。
     *                角色导出清单：
     *                1.角色
     *                1.1.角色（角色清单、开放范围）
     *                1.2.功能项权限（角色-业务单元-功能权限）
     *                1.3.维度（角色-维度）
     *                1.4.数据范围（角色-数据范围）
     *                1.5.字段权限（角色-字段权限）
     */
    public static RoleExcel getRole(Consumer<Triple<String, Long, Long>> feedbackProgress,String[] roleIds) {

        // 角色
        HRBaseServiceHelper roleServiceHelper = new HRBaseServiceHelper("hrcs_role");
        // Role rows from hrcs_role keyed by ID; if the query returned the same ID twice, the first
        // row is kept.
        Map<String, DynamicObject> hmpRoleMap = Arrays.stream(roleServiceHelper.query("id,property,rolegrp,isintersection,usescope,createadmingrp",
                        new QFilter[]{new QFilter("id", "in", roleIds)}))
                .collect(Collectors.toMap(it->it.getString("id"),it->it,(oldValue,newValue)->oldValue));

        // 系统角色
        DynamicObject[] sysRoles=getSysRole(roleIds);

        // 角色对应的权限范围
        Map<String, List<Triple<String, String, String>>> roleScopeMap =getRoleScope(roleIds);

        // sheet1:整合成角色清单
        List<RoleExcel.RoleSheet> roleSet = Arrays.stream(sysRoles)
                .filter(sysRole -> hmpRoleMap.containsKey(sysRole.getString("id")))
                .map(sysRole -> {
                    // The filter above already guarantees a hit here, so hmpRole is the matching
                    // hrcs_role row for this perm_role row.
                    DynamicObject hmpRole = hmpRoleMap.get(sysRole.getString("id"));
                    if (null==hmpRole){return null;}

                    String roleId = hmpRole.getString("id");

                    // 开放范围
                    List<Triple<String, String, String>> roleScope = roleScopeMap.getOrDefault(roleId, Collections.emptyList());
                    // Each scope Triple is (admin group number, name, "1"/"0"); "1" entries go to
                    // the edit column and all others to the view column.
                    List<String> viewScopeItems = new ArrayList<>(10);
                    List<String> editScopeItems = new ArrayList<>(10);
                    roleScope.forEach(item -> {
                        // The localized template joins number and name, so admin group number A01
                        // with name HR becomes "A01【HR】".
                        String scopeItem = String.format(ResManager.loadKDString("%1$s【%2$s】", "PermRoleSheetHelper_0", "hrmp-hrcs-formplugin"), item.getLeft(), item.getMiddle());
                        // Open-scope entries from getRoleScope always carry "1", so they land in
                        // the edit column alongside modifiable assign scopes.
                        if (HRStringUtils.equals("1",item.getRight())) {
                            editScopeItems.add(scopeItem);
                        } else {
                            viewScopeItems.add(scopeItem);
                        }
                    });

                    // Number, name and remark come from perm_role; group, property, intersection
                    // flag, use scope and creating admin group come from hrcs_role.
                    RoleExcel.RoleSheet roleSheet = new RoleExcel.RoleSheet();
                    roleSheet.setRoleId(sysRole.getString("id"));
                    roleSheet.setRoleNumber(sysRole.getString("number"));
                    roleSheet.setRoleName(sysRole.getLocaleString("name"));
                    roleSheet.setRoleRemark(sysRole.getLocaleString("remark"));
                    roleSheet.setRoleGroupNumber(hmpRole.getString("rolegrp.number"));
                    roleSheet.setRoleGroupName(hmpRole.getString("rolegrp.name"));
                    roleSheet.setRoleProperty(hmpRole.getString("property"));
                    roleSheet.setRoleCBisIntersection(hmpRole.getString("isintersection"));
                    roleSheet.setUseScope(hmpRole.getString("usescope"));
                    roleSheet.setCreateAdminGrpNumber(hmpRole.getString("createadmingrp.number"));
                    roleSheet.setCreateAdminGrpName(hmpRole.getString("createadmingrp.name"));

                    // Several scope items are joined with ";" plus a newline, e.g.
                    // "A01【HR】;\nB02【Sales】", so each sits on its own line within the cell.
                    roleSheet.setOpenRangeWithView(StringUtils.join(viewScopeItems, ";\n"));
                    roleSheet.setOpenRangeWithEdit(StringUtils.join(editScopeItems, ";\n"));

                    // Rows keep the order of sysRoles, i.e. most recently modified first, because
                    // only filter, map and distinct follow.
                    return roleSheet;
                })
                .filter(Objects::nonNull)
                .distinct() // 只导出一份
                .collect(Collectors.toList());
        // From here each sheet is built by its own helper; the data range step must run before
        // field permissions so progress moves from 20 to 90.
        LOGGER.info("Complete role sheet.");

        // sheet2: 功能项

        Set<RoleExcel.FunctionItemSheet> functionItemSet=getRolePerm(roleIds);

        LOGGER.info("Complete role perm sheet.");

        // sheet3: 维度
        RoleExcel.DimSheet dim= getRoleDim(roleIds);

        LOGGER.info("Complete role dim sheet.");

        // sheet4: 数据范围
        Set<RoleExcel.DataRangeSheet> dataRangeSet=getRoleDataRange(feedbackProgress,roleIds);

        LOGGER.info("Complete role data range sheet.");

        // sheet5 : 字段权限
        Set<RoleExcel.FieldPermSheet> fieldPermSet= getRoleFieldPerm(feedbackProgress,roleIds);

        LOGGER.info("Complete role field perm sheet.");

        // The returned object holds every sheet; none of the helpers write to it directly.
        RoleExcel roleExcel =new RoleExcel();
        roleExcel.setRoleSet(roleSet);
        roleExcel.setFunctionItemSet(functionItemSet);
        roleExcel.setDim(dim);
        roleExcel.setDataRangeSet(dataRangeSet);
        roleExcel.setFieldPermSet(fieldPermSet);
        return roleExcel;
    }

    /**
     * 系统角色：角色的基础信息
     *
     * @param roleIds 角色ID
     * @return 按修改时间倒序的系统角色
     */
    private static DynamicObject[] getSysRole(String[] roleIds) {
        // Only perm_role rows whose ID is in roleIds are returned, so roles missing there are
        // absent from the role sheet.
        HRBaseServiceHelper sysRoleServiceHelper = new HRBaseServiceHelper("perm_role");
        return sysRoleServiceHelper.query(
                "id,number,name,remark,modifytime",
                new QFilter[]{
                        new QFilter("id", "in", roleIds)
                },
                "modifytime desc");
    }

    /**
     * 获取指定角色的权限范围
     * <p>
     * key: role Id, value:   List<admingroup number, admingroup name,ismodifiable>
     * ismodifiable 0-只读  1-可修改
     *
     * @param roleIds 角色ID
     * @return 角色ID到权限范围的映射
     */
    private static Map<String, List<Triple<String, String, String>>> getRoleScope(String[] roleIds) {
        // Two scope sources per role: assign scope rows carry a modifiable flag, open scope rows
        // carry none.
        HRBaseServiceHelper roleAssignScopeServiceHelper = new HRBaseServiceHelper("hrcs_roleassignscope");
        HRBaseServiceHelper roleOpenScopeServiceHelper = new HRBaseServiceHelper("hrcs_roleopenscope");

        // Both queries filter by the referenced role's ID, so roles with no scope rows get no map
        // entry and the caller falls back to an empty list.
        DynamicObject[] assignItems = roleAssignScopeServiceHelper.query("roleid,admingroup,ismodifiable", new QFilter[]{
                new QFilter("roleid.id", "in", roleIds)
        });
        DynamicObject[] openItems = roleOpenScopeServiceHelper.query("roleid,admingroup", new QFilter[]{
                new QFilter("roleid.id", "in", roleIds)
        });

        // Assign entries are added before open entries, so within one role's list the assign
        // scopes come first.
        Map<String, List<Triple<String, String, String>>> map = new HashMap<>(16);
        Arrays.stream(assignItems).forEach(item -> {
            // ismodifiable true is encoded as "1", false as "0", matching the caller's edit/view
            // split.
            map.computeIfAbsent(item.getString("roleid.id"), key -> new ArrayList<>(10))
                    .add(Triple.of(item.getString("admingroup.number"), item.getString("admingroup.name"), item.getBoolean("ismodifiable") ? "1" : "0"));
        });
        Arrays.stream(openItems).forEach(item -> {
            map.computeIfAbsent(item.getString("roleid.id"), key -> new ArrayList<>(10))
                    .add(Triple.of(item.getString("admingroup.number"), item.getString("admingroup.name"), "1"));
        });
        return map;
    }

    /**
     * 功能权限
     *
     * @param roleIds 角色ID
     * @return 功能项sheet数据
     */
    private static Set<RoleExcel.FunctionItemSheet> getRolePerm(String[] roleIds) {
        // Each perm_role permission row holds a "roleperm" entry collection; every entry names an
        // app, an entity and a permission item.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("perm_roleperm");
        DynamicObject[] rolePerms = serviceHelper.query("roleid.id,roleid.number,roleid.name,roleperm.entity,roleperm.permitem,roleperm.bizapp", new QFilter[]{
                new QFilter("roleid.id", "in", roleIds)
        });

        // 业务单元-功能权限
        Map<String, String> roleBuCaMap = new HashMap<>(16);
        // Maps app ID to the entity numbers granted under it across all roles; merging
        // concatenates lists, so the same entity can appear more than once.
        Map<String, List<String>> entityMap = Arrays.stream(rolePerms)
                .flatMap(rolePermObj -> rolePermObj.getDynamicObjectCollection("roleperm").stream())
                .collect(Collectors.toMap(it -> it.getString("bizapp.id"), it ->
                                Lists.newArrayList(it.getString("entity.number")),
                        (oldValue, newValue) -> Lists.newArrayList(Iterables.concat(oldValue, newValue))
                ));
        HRBuCaServiceHelper.getBuCaFuncFromSpec(entityMap).entrySet().forEach(roleEntry -> {
            roleEntry.getValue().entrySet().forEach(item -> {
                roleBuCaMap.put(roleEntry.getKey() + "#" + item.getKey(), item.getValue().getString("name"));
            });
        });

        // 维度
        Set<String> entities = entityMap.values().stream().flatMap(Collection::stream).collect(Collectors.toSet());
        HRBaseServiceHelper dimServiceHelper = new HRBaseServiceHelper("hrcs_entityctrl");
        // Per entity, a list of (isMust, dimension name) pairs; merged rows concatenate lists,
        // which is why duplicates are removed later with distinct.
        Map<String, List<Pair<Boolean, String>>> dimMap = Arrays.stream(dimServiceHelper.query("entitytype.id,entryentity.dimension,entryentity.ismust", new QFilter[]{
                        new QFilter("entitytype.id", "in", entities)
                }))
                .collect(Collectors.toMap(it -> it.getString("entitytype.id"), it ->
                                it.getDynamicObjectCollection("entryentity").stream().
                                        map(entry -> Pair.of(entry.getBoolean("ismust"), entry.getString("dimension.name"))).
                                        collect(Collectors.toList()),
                        (oldValue, newValue) -> Lists.newArrayList(Iterables.concat(oldValue, newValue))
                ));

        // 应用
        Set<String> appIds = entityMap.keySet();
        HRBaseServiceHelper appServiceHelper = new HRBaseServiceHelper("bos_devportal_bizapp");
        Map<String, Pair<String, String>> appMap = Arrays.stream(appServiceHelper.query("id,bizcloud", new QFilter[]{
                        new QFilter("id", "in", appIds)
                }))
                .collect(Collectors.toMap(it -> it.getString("id"), it ->
                                Pair.of(it.getString("bizcloud.number"), it.getString("bizcloud.name")),
                        (oldValue, newValue) -> oldValue
                ));

        // 权限项关联及按角色分配配置
        HRBaseServiceHelper permRelateServiceHelper = new HRBaseServiceHelper("hrcs_permrelat");
        // The empty filter array loads every permission-relation row; each comma-separated
        // permitemid yields its own "app#entity#permItem" key, so "p1,p2" gives two keys.
        Set<String> permRelateSet = Arrays.stream(permRelateServiceHelper.query("entryentity.entitytypeid,entryentity.app,entryentity.permitemid", new QFilter[]{
                }))
                .flatMap(it -> it.getDynamicObjectCollection("entryentity").stream())
                .flatMap(it -> Arrays.stream(it.getString("permitemid").split(",")).map(permItem -> it.getString("app.number") + "#" + it.getString("entitytypeid.number") + "#" + permItem))
                .collect(Collectors.toSet());
        HRBaseServiceHelper permRelateConfigServiceHelper = new HRBaseServiceHelper("hrcs_permrelatcfg");
        // Keys in the same "app#entity#permItem" form, but only for configurations whose isassign
        // is "1".
        Set<String> permRelateConfigSet = Arrays.stream(permRelateConfigServiceHelper.query("app.number,entitytype.number,permitem.number", new QFilter[]{
                        new QFilter("isassign", "=", "1")
                }))
                .map(it -> it.getString("app.number") + "#" + it.getString("entitytype.number") + "#" + it.getString("permitem.number"))
                .collect(Collectors.toSet());


        // 构造返回值
        Map<String, RoleExcel.FunctionItemSheet> result = new HashMap<>();
        // One pass over every role's permission entries builds the rows and merges them into
        // result.
        for (DynamicObject rolePerm : rolePerms) {
            for (DynamicObject entry : rolePerm.getDynamicObjectCollection("roleperm")) {
                Pair<String, String> appItem = appMap.getOrDefault(entry.getString("bizapp.id"), Pair.of("", ""));
                // distinct drops repeated (isMust, name) pairs produced by the merge in dimMap.
                List<Pair<Boolean, String>> dims = dimMap.getOrDefault(entry.getString("entity.number"), Collections.emptyList()).stream().distinct().collect(Collectors.toList());
                // 跳过有关联但未配置分配的权限项，以及无名称的权限项
                String permRelateKey = entry.getString("bizapp.number") + "#" + entry.getString("entity.number") + "#" + entry.getString("permitem.number");
                // && binds tighter than ||, so an entry is skipped when it is related but not
                // configured for assignment, or when its permission item has no name.
                if (permRelateSet.contains(permRelateKey) && ! permRelateConfigSet.contains(permRelateKey) ||
                        HRStringUtils.isEmpty(entry.getString("permitem.name"))) {
                    continue;
                }

                // All text fields fall back to "" on null so the sheet never receives null cells.
                RoleExcel.FunctionItemSheet functionItem = new RoleExcel.FunctionItemSheet();
                functionItem.setId(entry.getString("permitem.id"));
                functionItem.setName(Optional.ofNullable(entry.getString("permitem.name")).orElse(""));
                functionItem.setAppNumber(Optional.ofNullable(entry.getString("bizapp.number")).orElse(""));
                functionItem.setAppName(Optional.ofNullable(entry.getString("bizapp.name")).orElse(""));
                functionItem.setCloudNumber(Optional.ofNullable(appItem.getKey()).orElse(""));
                functionItem.setCloudName(Optional.ofNullable(appItem.getValue()).orElse(""));
                functionItem.setEntityNumber(Optional.ofNullable(entry.getString("entity.number")).orElse(""));
                functionItem.setEntityName(Optional.ofNullable(entry.getString("entity.name")).orElse(""));
                functionItem.setBuCaFuncName(roleBuCaMap.getOrDefault(entry.getString("bizapp.id") + "#" + entry.getString("entity.number"), ""));
                functionItem.setRoleSet(Sets.newHashSet(Pair.of(rolePerm.getString("roleid.number"), rolePerm.getString("roleid.name"))));
                List<String> must = new ArrayList<>();
                List<String> common = new ArrayList<>();
                // Required dimensions are placed before optional ones; with must [Org] and common
                // [Project] the cell reads "Org;Project" and only Org is flagged red.
                for (Pair<Boolean, String> dim : dims) {
                    if (dim.getKey()) {
                        must.add(dim.getValue());
                    } else {
                        common.add(dim.getValue());
                    }
                }
                List<String> allDimNames = Lists.newArrayList(Iterables.concat(must, common));
                functionItem.setDimName(String.join(";", allDimNames));
                functionItem.setRedDimName(must);

                // 同一功能项合并角色
                String key = functionItem.getCloudNumber() + "#" + functionItem.getAppNumber() + "#" + functionItem.getEntityNumber() + "#" + functionItem.getId();
                RoleExcel.FunctionItemSheet tempFunctionItem = result.get(key);
                if (null != tempFunctionItem) {
                    // The first row kept for a key accumulates the role pairs of later duplicates
                    // instead of adding a new row.
                    tempFunctionItem.getRoleSet().addAll(functionItem.getRoleSet());
                } else {
                    result.put(key, functionItem);
                }
            }
        }

        // Only the merged values are returned; the composite keys are discarded.
        return new HashSet<>(result.values());
    }

    /**
     * 维度权限
     *
     * @param roleIds 角色ID
     */
    private static RoleExcel.DimSheet getRoleDim(String[] roleIds) {
        // Each hrcs_roledimension row links one role to one dimension and one BU-CA function.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_roledimension");
        HRBaseServiceHelper funcServiceHelper = new HRBaseServiceHelper("hbss_hrbucafunc");
        DynamicObject[] roleDimensions = serviceHelper.query("role,dimension,bucafunc", new QFilter[]{
                new QFilter("role.id", "in", roleIds)
        });
        // Function IDs are collected into a set so each function name is fetched once.
        Set<Long> funcIds = Arrays.stream(roleDimensions).map(it -> it.getLong("bucafunc.id")).collect(Collectors.toSet());
        Map<String, String> funcMap = Arrays.stream(funcServiceHelper.query("id,name", new QFilter[]{
                        new QFilter("id", "in", funcIds)
                }))
                .collect(Collectors.toMap(it -> it.getString("id"), it -> it.getString("name"), (oldValue, newValue) -> oldValue));

        // Each item is ((dimension number, name), (role number, role name, function name)); a
        // function ID missing from funcMap yields "-".
        List<Pair<Pair<String, String>, Triple<String, String, String>>> list = Arrays.stream(roleDimensions)
                .map(roleDimension -> Pair.of(
                        Pair.of(roleDimension.getString("dimension.number"), roleDimension.getString("dimension.name")),
                        Triple.of(roleDimension.getString("role.number"), roleDimension.getString("role.name"),
                                funcMap.getOrDefault(roleDimension.getString("bucafunc.id"), "-"))
                ))
                .sorted(Comparator.comparing(it -> it.getValue().getLeft() + it.getValue().getRight()))
                .collect(Collectors.toList());

        RoleExcel.DimSheet dim = new RoleExcel.DimSheet();
        dim.setList(list);
        return dim;
    }

    /**
     * 字段权限
     *
     * @param feedbackProgress 进度反馈函数
     * @param roleIds 角色ID
     * @return 字段权限sheet数据
     */
    private static Set<RoleExcel.FieldPermSheet> getRoleFieldPerm(
            Consumer<Triple<String, Long, Long>> feedbackProgress,
            String[] roleIds) {
        // Reports the shared "parsing" message with 100 and 90, after the data range step reported
        // 20.
        feedbackProgress.accept(Triple.of(
                ResManager.loadKDString("解析中", "PermSheetHelper_62", "hrmp-hrcs-formplugin"), 100L, 90L));

        HRBaseServiceHelper roleFieldHelper = new HRBaseServiceHelper("hrcs_rolefield");
        // One row per role, app and entity; its fieldpermentry collection lists the fields with
        // read/write bans.
        DynamicObject[] items = roleFieldHelper.query("id,app,entitytype,role,fieldpermentry.fieldname,fieldpermentry.isbanread,fieldpermentry.isbanwrite", new QFilter[]{
                new QFilter("role.id", "in", roleIds)
        });

        // 系统角色
        HRBaseServiceHelper sysRoleServiceHelper = new HRBaseServiceHelper("perm_role");
        // Role ID to (number, name) from perm_role; unknown roles later fall back to empty
        // strings.
        Map<String, Pair<String, String>> sysRoleMap = Arrays.stream(sysRoleServiceHelper.query("id,number,name", new QFilter[]{
                        new QFilter("id", "in", roleIds)
                }))
                .collect(Collectors.toMap(it -> it.getString("id"), it ->
                                Pair.of(it.getString("number"), it.getString("name")),
                        (oldValue, newValue) -> oldValue
                ));

        // 应用
        Set<String> appIds = Arrays.stream(items).map(it -> it.getString("app")).collect(Collectors.toSet());
        HRBaseServiceHelper appServiceHelper = new HRBaseServiceHelper("bos_devportal_bizapp");
        Map<String, Pair<String, String>> appMap = Arrays.stream(appServiceHelper.query("number,name", new QFilter[]{
                        new QFilter("id", "in", appIds)
                }))
                .collect(Collectors.toMap(it -> it.getString("id"), it ->
                                Pair.of(it.getString("number"), it.getString("name")),
                        (oldValue, newValue) -> oldValue
                ));

        // 字段编码-字段名称，key: 角色编码#应用#实体编码
        Map<String, Map<String, String>> fieldPermMap = Arrays.stream(items)
                .collect(Collectors.toMap(it -> it.getString("role.number") + "#" + it.getString("app") + "#" + it.getString("entitytype.number"),
                        it -> RoleServiceHelper.getEntityFieldMap(it.getString("entitytype.number")),
                        (oldValue, newValue) -> {
                            // Duplicate keys get a fresh map combining both, with the later row's
                            // names winning on the same field number.
                            Map<String, String> map = new HashMap<>(oldValue);
                            map.putAll(newValue);
                            return map;
                        }
                ));

        // Every field entry of every row becomes one sheet row, so a row with three entries
        // produces three FieldPermSheet objects.
        return Arrays.stream(items).flatMap(item -> {
            Pair<String, String> appItem = appMap.getOrDefault(item.getString("app"), Pair.of("", ""));
            Map<String, String> fieldPermItem = fieldPermMap.getOrDefault(item.getString("role.number") + "#" + item.getString("app") + "#" + item.getString("entitytype.number"), new HashMap<>());
            return item.getDynamicObjectCollection("fieldpermentry").stream().map(it -> {
                // The role lookup uses role.id while the field map key uses role.number.
                Pair<String, String> sysRole = sysRoleMap.getOrDefault(item.getString("role.id"), Pair.of("", ""));
                RoleExcel.FieldPermSheet permSheet = new RoleExcel.FieldPermSheet();
                permSheet.setRoleNumber(sysRole.getKey());
                permSheet.setRoleName(sysRole.getValue());
                permSheet.setAppNumber(appItem.getKey());
                permSheet.setAppName(appItem.getValue());
                permSheet.setEntityNumber(item.getString("entitytype.number"));
                permSheet.setEntityName(item.getString("entitytype.name"));
                permSheet.setFieldNumber(it.getString("fieldname"));
                permSheet.setFieldName(fieldPermItem.getOrDefault(it.getString("fieldname"), ""));
                // isbanread and isbanwrite map directly to the no-view and no-edit columns.
                permSheet.setNoView(it.getBoolean("isbanread"));
                permSheet.setNoEdit(it.getBoolean("isbanwrite"));
                return permSheet;
            });
        }).collect(Collectors.toSet());
    }

    /**
     * 数据权限
     *
     * @param feedbackProgress 进度反馈函数
     * @param roleIds 角色ID
     * @return 数据范围sheet数据
     */
    private static Set<RoleExcel.DataRangeSheet> getRoleDataRange(
            Consumer<Triple<String, Long, Long>> feedbackProgress,
            String[] roleIds) {
        // Collects one MemberRoleSheet per enabled requested role, the input PermHelper.getRole
        // needs.
        List<MemberRoleSheet> memberRoleSheetList = new ArrayList<>(10);

        HRBaseServiceHelper hrHelper = new HRBaseServiceHelper("hrcs_role");
        // The first argument is the DataSet's algorithm key string passed to queryDataSet; only
        // the requested roles are loaded from hrcs_role.
        DataSet hrRole = hrHelper.queryDataSet(
                "kd.hr.hrcs.formplugin.web.perm.init.excel.PermSheetHelper.getTemplateExcelWriter.hrcs_role",
                "id,property",
                new QFilter[]{
                        new QFilter("id", "in", roleIds)
                }
        );
        HRBaseServiceHelper sysHelper = new HRBaseServiceHelper("perm_role");
        // perm_role is read without a filter; the left join below narrows it to the requested IDs.
        DataSet sysRole = sysHelper.queryDataSet(
                "kd.hr.hrcs.formplugin.web.perm.init.excel.PermSheetHelper.getTemplateExcelWriter.perm_role",
                "id,name,number,enable");
        // After the left join, the enable = '1' filter also drops requested roles with no
        // perm_role match, since their enable is empty; rows are ordered by role number.
        DataSet result = hrRole.leftJoin(sysRole)
                .on("id", "id")
                .select(new String[]{"id", "property", "number", "name", "enable"})
                .finish()
                .where("enable = '1'")
                .orderBy(new String[]{"number"});
        try {
            // The result DataSet is read once, row by row, into the list.
            while (result.hasNext()) {
                Row row = result.next();
                MemberRoleSheet memberRoleSheet = new MemberRoleSheet();
                memberRoleSheet.setRoleId(row.getString("id"));
                memberRoleSheet.setRoleNumber(row.getString("number"));
                memberRoleSheet.setRoleName(row.getString("name"));
                memberRoleSheet.setRoleProperty(row.getString("property"));
                memberRoleSheetList.add(memberRoleSheet);
            }
        } finally {
            // All three DataSets are closed in finally so the query resources are released even if
            // row mapping throws.
            result.close();
            sysRole.close();
            hrRole.close();
        }
        // Reports 20 before the data range computation, the first progress step of the export.
        feedbackProgress.accept(Triple.of(
                ResManager.loadKDString("解析中", "PermSheetHelper_62", "hrmp-hrcs-formplugin"), 100L, 20L));

        // 根据memberRoleSheetList，获取数据范围
        return PermHelper.getRole(feedbackProgress, memberRoleSheetList, true, false).stream().map(it -> {
            RoleExcel.DataRangeSheet dataRange = new RoleExcel.DataRangeSheet();
            dataRange.setRoleId(it.getRoleNumber());
            dataRange.setRoleNumber(it.getRoleNumber());
            dataRange.setRoleName(it.getRoleName());
            dataRange.setFuns(it.getFuns());
            return dataRange;
        }).collect(Collectors.toSet());
    }


}
