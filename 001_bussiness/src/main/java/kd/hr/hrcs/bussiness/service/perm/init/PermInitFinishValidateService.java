/*
 * Validates a permission-initialization record before it is finished. It loads the record, checks
 * its user-role entries first, then its business-object data-rule, basic-data data-rule and
 * field-permission entries, writes a message into each entry's error field and saves the record.
 * The user-role pass fills a shared map with a "fail" mark per failing user, file organization and
 * role key, and the three later passes reject any entry whose key was marked, so the user-role
 * check must run first. Roles, users, permission files, function types, dimensions and data rules
 * are fetched in bulk through PermInitServiceHelper before the loops, and the per-entry loops only
 * read those maps. The caller gets one error count per sheet.
 */
package kd.hr.hrcs.bussiness.service.perm.init;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.kingdee.bos.qing.util.MapUtils;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.servicehelper.perm.init.PermInitServiceHelper;
import kd.hr.hrcs.common.constants.perm.PermissionConstants;
import kd.hr.hrcs.common.model.perminit.RoleFuncInfo;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;

/**
 * 模型数据初始化-完成前-校验
 */
public class PermInitFinishValidateService {
    /**
     * Logs the final counts and the details of missing dimension values.
     */
    private static final Log LOGGER = LogFactory.getLog(PermInitFinishValidateService.class);

    /**
     * 点击完成-数据校验
     *
     * @param recordId 记录ID
     * @return 返回一个错误数组，每个表对应错误数字，角色、数据规则、基础权限、字段权限
     */
    public int[] clickFinishValidate(Long recordId) {
        // Loads the record by ID and collects the role and data-rule IDs used by the three
        // dependent sheets, so their function and rule data come from one query each. It then runs
        // the four sheet checks in order and saves the error texts they wrote into the entries.
        // The result of loadSingle is read with no null check, so recordId must refer to an
        // existing record.
        HRBaseServiceHelper permInitRecordHelper = new HRBaseServiceHelper("hrcs_perminitrecord");
        DynamicObject recordDyna = permInitRecordHelper.loadSingle(recordId);
        // 1.收集角色数据
        DynamicObjectCollection userDimEntryColl = recordDyna.getDynamicObjectCollection("userdimentry");
        // The data-rule, basic-data and field entries are all read before any check runs, because
        // their role and rule IDs are gathered up front for the bulk queries below.
        DynamicObjectCollection userDataRuleEntryColl = recordDyna.getDynamicObjectCollection("userdataruleentry");
        DynamicObjectCollection userBdEntryColl = recordDyna.getDynamicObjectCollection("userbdentry");
        DynamicObjectCollection userFieldEntryColl = recordDyna.getDynamicObjectCollection("userfieldentry");

        // 2.收集数据规则、基础权限、字段权限中的角色
        Set<String> roleIdsSheetBack3 = collectRole(userDataRuleEntryColl, userBdEntryColl, userFieldEntryColl);
        // 角色功能标识信息
        Map<String, List<RoleFuncInfo>> roleFuncMap = PermInitServiceHelper.queryRoleFuncInfo(roleIdsSheetBack3);
        // 3.数据规则方案信息
        Set<Long> dataRuleIds = collectDataRule(userDataRuleEntryColl, userBdEntryColl);
        // Data-rule IDs from the business-object and basic-data sheets share one lookup map. An ID
        // missing from it is later reported as a nonexistent scheme.
        Map<Long, DynamicObject> dataRuleMap = PermInitServiceHelper.queryDataRuleInfo(dataRuleIds);

        // 4.各种校验需要依赖的数据
        // @key:userId#fileOrgId#roleId value:fail
        Map<String, String> userRoleCheckResultMap = Maps.newHashMapWithExpectedSize(userDimEntryColl.size());

        // 5.配置用户角色范围校验
        int userRoleErrorNum = checkUserRoleSheet(userDimEntryColl, userRoleCheckResultMap);
        //6.配置用户数据规则范围校验
        int dateRuleErrorNum = checkDataRuleSheet(userDataRuleEntryColl, userRoleCheckResultMap, roleFuncMap, dataRuleMap);
        // 7.配置用户基础资料数据规则范围校验
        int bdDataRuleErrorNum = checkBdDataRuleSheet(userBdEntryColl, userRoleCheckResultMap, roleFuncMap, dataRuleMap);
        // 8.配置用户字段权限校验
        int fieldErrorNum = checkFieldSheet(userFieldEntryColl, userRoleCheckResultMap, roleFuncMap);

        // At this point every failing user-role key has been marked in the shared map. The last
        // three counts therefore already include entries that were rejected only because their
        // user-role row failed.
        LOGGER.info("clickFinishValidate result userRoleErrorNum:{},dateRuleErrorNum:{},bdDataRuleErrorNum:{},fieldErrorNum:{}",
                userRoleErrorNum, dateRuleErrorNum, bdDataRuleErrorNum, fieldErrorNum);
        // 记录错误信息到数据库
        permInitRecordHelper.saveOne(recordDyna);
        // Saving after all checks persists the per-entry error fields set during validation. The
        // array holds the four counts in the order user role, data rule, basic-data rule, field.
        return new int[]{userRoleErrorNum, dateRuleErrorNum, bdDataRuleErrorNum, fieldErrorNum};
    }

    /**
     * 校验配置用户角色范围页签，重组角色分布维度值数据
     * <pre>
     *     额外校验逻辑
     * 1、角色不存在
     * 2、角色禁用
     * 3、权限档案不存在
     * 4、功能类型缺失
     * 5、当前功能类型不存在
     * 6、数据范围属性不一致
     * 7、不应配置角色维度
     * 8、只需配置角色维度
     * </pre>
     *
     * @param userDimEntryColl         用户角色实体对象
     * @param userRoleCheckResultMap   key:userId#fileOrgId#roleId，校验失败为fail
     * @return 错误数量
     */
    private int checkUserRoleSheet(DynamicObjectCollection userDimEntryColl, Map<String, String> userRoleCheckResultMap) {
        // Each user-role row goes through staged checks: role, user and permission file; then
        // function types; then data-range mode; then dimension values; then structure-project
        // values; then validity period; and, for custom-range rows, the set of configured
        // dimensions. When one of the early stages finds errors, it writes them to dim_errormsg,
        // marks the row's key "fail", adds one to the count and moves on to the next row.
        int errorNum = 0;

        // Role and user IDs are deduplicated into sets so each bulk query below runs once for the
        // whole sheet.
        Set<String> roleIds = userDimEntryColl.stream().map(dyna -> dyna.getString("dim_role.id")).collect(Collectors.toSet());
        Set<Long> userIds = userDimEntryColl.stream().map(dyna -> dyna.getLong("dim_user.id")).collect(Collectors.toSet());

        // Keyed by role ID. A role absent from this map is reported as nonexistent in the first
        // stage.
        Map<String, DynamicObject> sysRoleMap = PermInitServiceHelper.querySysRoleInfo(roleIds);
        // Every user in the sheet is looked up here. The loop reads the result for each row
        // without a null check, so each row's user must be returned by this query.
        Map<Long, DynamicObject> sysUserMap = PermInitServiceHelper.querySysUserInfo(userIds);
        // 用户的权限档案，key:用户id+管理组织
        Map<String, DynamicObject> permFileMap = PermInitServiceHelper.queryPermFileInfo(userIds);
        // 是否启用时间维度
        boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
        // 角色功能类型 来自 sheet页签
        Map<String, Set<Long>> roleBucaFuncMapFromRecord = collectRoleBucaFromRecord(userDimEntryColl);
        // 角色功能类型 来自 db数据
        Map<String, Set<Long>> roleBucaFuncMapFromDb = PermInitServiceHelper.queryRoleBucaFuncInfo(roleIds);
        //所有的业务通用功能类型 db数据
        Map<Long, String> bucaFuncNameMap = PermInitServiceHelper.queryBucaFuncInfo();

        // Business ranges configured on each role. A role with no entry counts as having no range
        // when its data-range mode is checked.
        Map<String, List<Long>> roleBusMap = PermInitServiceHelper.queryRoleBus(roleIds);
        // HR-side role data. Its "property" flag says whether the role allows a custom data range;
        // it is read only after the role has passed the existence and function-type stages.
        Map<String, DynamicObject> hrRoleDynaMap = PermInitServiceHelper.queryHrRoleInfo(roleIds);
        // 角色维度信息
        Map<String, Set<Long>> roleBucaDimMap = PermInitServiceHelper.queryRoleDimensionInfo(roleIds);
        //维度名称信息
        Map<Long, String> dimNameMap = PermInitServiceHelper.queryDimNameInfo();

        // The separator text comes from the resource bundle, so joined messages follow the
        // locale's punctuation.
        String separator = ResManager.loadKDString(";", "PermInitFinishValidateService_18", "hrmp-hrcs-business");
        // Rows are validated independently. Only the shared result map and the returned count
        // carry state out of the loop.
        for (DynamicObject userRoleEntry : userDimEntryColl) {
            // Clearing the message first means a row that passes every stage is saved with a blank
            // error, replacing text left by an earlier validation of the same record.
            userRoleEntry.set("dim_errormsg", " ");
            Long userId = userRoleEntry.getLong("dim_user.id");
            Long fileOrgId = userRoleEntry.getLong("dim_fileorg.id");
            String roleId = userRoleEntry.getString("dim_role.id");
            // The function type chosen on this row. It must be one of the role's function types in
            // the database, and together with the role it selects which dimensions the role needs.
            Long bucaFuncId = userRoleEntry.getLong("dim_bucafunc.id");

            // The key under which a failure is recorded for the later sheets. It is built from
            // user, file organization and role only, so several rows sharing those three values
            // (for example one per function type) share a single mark.
            String checkResultKey = PermInitServiceHelper.joinToKey(userId, fileOrgId, roleId);
            List<String> errorStrList = Lists.newArrayListWithExpectedSize(10);
            // 1、角色不存在
            DynamicObject sysRoleDyna = sysRoleMap.get(roleId);
            // Role state, user state and permission file are all checked before anything is
            // reported, so a row can collect several of these messages joined by the separator.
            if (sysRoleDyna == null) {
                errorStrList.add(ResManager.loadKDString("该角色不存在，请检查数据", "PermInitFinishValidateService_7", "hrmp-hrcs-business"));
            } else if (!sysRoleDyna.getBoolean("enable")) {
                // 2、角色禁用
                errorStrList.add(ResManager.loadKDString("该角色已禁用，不允许分配用户", "PermInitFinishValidateService_8", "hrmp-hrcs-business"));
            }
            //  校验用户是否禁用
            if (sysUserMap.get(userId).getBoolean("isforbidden")) {
                errorStrList.add(ResManager.loadKDString("该用户已禁用，不允许分配角色", "PermInitFinishValidateService_9", "hrmp-hrcs-business"));
            }
            // The permission file is looked up by user and the row's file organization. A missing
            // file and a disabled file produce different messages.
            DynamicObject fileDyna = permFileMap.get(PermInitServiceHelper.joinToKey(userId, userRoleEntry.getLong("dim_fileorg.id")));
            if (fileDyna == null) {
                // 3、权限档案不存在
                errorStrList.add(ResManager.loadKDString("该用户没有HR管理组织的权限档案", "PermInitFinishValidateService_10", "hrmp-hrcs-business"));
            } else if (!fileDyna.getBoolean("permfileenable")) {
                errorStrList.add(ResManager.loadKDString("该用户所属的组织的权限档案已失效，不允许分配角色", "PermInitFinishValidateService_11", "hrmp-hrcs-business"));
            }
            // 前置校验
            if (CollectionUtils.isNotEmpty(errorStrList)) {
                // First gate. With any error above, the row fails here, so the later stages only
                // see rows whose role, user and permission file passed.
                userRoleEntry.set("dim_errormsg", String.join(separator, errorStrList));
                userRoleCheckResultMap.put(checkResultKey, "fail");
                errorNum++;
                continue;
            }
            // The role's function types as used across all rows of this sheet, compared with those
            // stored in the database. nullGuard turns a missing entry into an empty set so the set
            // difference and contains calls below can run.
            Set<Long> roleBucaFuncListFromRecord = roleBucaFuncMapFromRecord.get(roleId);
            Set<Long> roleBucaFuncListFromDb = roleBucaFuncMapFromDb.get(roleId);
            roleBucaFuncListFromRecord = nullGuard(roleBucaFuncListFromRecord);
            roleBucaFuncListFromDb = nullGuard(roleBucaFuncListFromDb);
            // 当前角色缺少的 通用功能
            Set<Long> roleBucaFuncListNoExist = Sets.difference(roleBucaFuncListFromDb, roleBucaFuncListFromRecord);
            // 4、功能类型缺失
            if (CollectionUtils.isNotEmpty(roleBucaFuncListNoExist)) {
                // Lists types the role has in the database that no row of this sheet pairs with
                // the role. For example, database {1, 2, 3} against sheet {1, 3} reports the name
                // of type 2. Because the sheet side is gathered over all rows, every row of that
                // role reports the same missing types.
                List<String> bucaNames = roleBucaFuncListNoExist.stream().map(bucaId -> bucaFuncNameMap.get(bucaId)).collect(Collectors.toList());
                String roleBucaNameNoExist = String.join(ResManager.loadKDString(";", "PermInitFinishValidateService_18", "hrmp-hrcs-business"), bucaNames);
                errorStrList.add(ResManager.loadKDString("该角色缺少“%s”职能类型，请检查数据", "PermInitFinishValidateService_12", "hrmp-hrcs-business", roleBucaNameNoExist));
            }
            // 5、当前功能类型不存在
            if (!roleBucaFuncListFromDb.contains(bucaFuncId)) {
                // Reported when this row's own function type is not among the role's database
                // types.
                errorStrList.add(ResManager.loadKDString("该角色无”%s”职能类型，请检查数据", "PermInitFinishValidateService_13", "hrmp-hrcs-business", bucaFuncNameMap.get(bucaFuncId)));
            }
            // Second gate. Function-type errors fail the row before the data-range and dimension
            // checks.
            if (CollectionUtils.isNotEmpty(errorStrList)) {
                userRoleEntry.set("dim_errormsg", String.join(separator, errorStrList));
                userRoleCheckResultMap.put(checkResultKey, "fail");
                errorNum++;
                continue;
            }
            // 6、数据范围属性不一致
            DynamicObject hrRoleDyna = hrRoleDynaMap.get(roleId);
            // 角色是否开启自定义模式
            boolean isAllowCustom = hrRoleDyna.getBoolean("property");
            // sheet页是否开启自定义
            boolean isCustom = userRoleEntry.getBoolean("dim_customenable");

            // The sheet chose a custom range but the role does not allow one.
            if (!isAllowCustom && isCustom) {
                errorStrList.add(ResManager.loadKDString("该角色的数据范围属性必须设置为【与角色范围一致】，请调整数据", "PermInitFinishValidateService_14", "hrmp-hrcs-business"));
            }
            // 角色允许数据范围自定义，角色未配置业务范围，且未选择自定义范围
            if (isAllowCustom && CollectionUtils.isEmpty(roleBusMap.get(roleId)) && !isCustom) {
                // The reverse case: the role allows custom ranges but has no configured business
                // range, so the row is required to choose the custom range.
                errorStrList.add(ResManager.loadKDString("该角色的数据范围属性必须设置为【自定义范围】，请调整数据", "PermInitFinishValidateService_19", "hrmp-hrcs-business"));
            }
            // Third gate, for data-range mode errors.
            if (CollectionUtils.isNotEmpty(errorStrList)) {
                userRoleEntry.set("dim_errormsg", String.join(separator, errorStrList));
                userRoleCheckResultMap.put(checkResultKey, "fail");
                errorNum++;
                continue;
            }
            // 校验维度值是否存在
            Pair<Map<Long, List<String>>, Map<String, List<String>>> dimValPair = this.collectDimVals(userRoleEntry);
            // 维度值 map
            Map<Long, List<String>> allDimValMap = dimValPair.getLeft();
            // 结构项目 key value map
            Map<String, List<String>> otDimtMap = dimValPair.getRight();

            // key:维度id，value:结构项目维度值
            Map<Long, List<Triple<Long, String, Long>>> oTDimValueMap = Maps.newHashMapWithExpectedSize(16);

            // 返回各维度的维度值信息
            Map<Long, Map<String, Pair<String, String>>> dimValNameResult = PermInitServiceHelper.structDimInfo(allDimValMap, otDimtMap, oTDimValueMap);

            // Dimensions with at least one sheet value missing from the lookup result. A set is
            // used so each dimension is named only once in the message.
            Set<Long> notExistValDims = Sets.newHashSetWithExpectedSize(16);
            // Dimension IDs parsed from the "dimId#structProjectId" keys built by collectDimVals.
            // These dimensions are skipped in the plain-value loop below, even for their rows
            // without a structure project, and are checked against structure-project data instead.
            List<Long> otDimIds = Lists.newArrayListWithExpectedSize(otDimtMap.size());
            for (String otDimId : otDimtMap.keySet()) {
                otDimIds.add(Long.valueOf(otDimId.split("#")[0]));
            }
            // For each remaining dimension, every value must appear in the lookup result for that
            // dimension. A dimension absent from the result marks all its values missing. Example:
            // result {7: {A: …}} with sheet values 7: [A, B] adds 7, because B has no entry.
            for (Map.Entry<Long, List<String>> entry : allDimValMap.entrySet()) {
                Long dimId = entry.getKey();
                List<String> dimVals = entry.getValue();
                if (otDimIds.contains(dimId)) {
                    continue;
                }
                for (String dimVal : dimVals) {
                    Map<String, Pair<String, String>> dimValInfoMap = dimValNameResult.get(dimId);
                    if (dimValInfoMap == null) {
                        notExistValDims.add(dimId);
                        continue;
                    }
                    if (dimValInfoMap.get(dimVal) == null) {
                        notExistValDims.add(dimId);
                    }
                }
            }
            // 某些角色维度值不存在
            if (CollectionUtils.isNotEmpty(notExistValDims)) {
                // The names are joined into one message that replaces the error text. The row then
                // fails without running the structure-project, period or dimension-set checks.
                Set<String> dimNames = notExistValDims.stream().map(dimId -> dimNameMap.get(dimId)).collect(Collectors.toSet());
                String notExistValDimName = String.join(ResManager.loadKDString(";", "PermInitFinishValidateService_18", "hrmp-hrcs-business"), dimNames);
                String errorMsg = ResManager.loadKDString("【*%s*】的部分值不存在，请检查数据", "PermInitFinishValidateService_20", "hrmp-hrcs-business", notExistValDimName);
                LOGGER.info("notExistValDims:{},notExistValDimName:{}", notExistValDims, notExistValDimName);
                userRoleEntry.set("dim_errormsg", errorMsg);
                userRoleCheckResultMap.put(checkResultKey, "fail");
                errorNum++;
                continue;
            }
            // Values equal to the localized "unlimited" text or to one of several spellings of
            // "all" count as unrestricted and are exempt from the structure-project existence
            // check.
            String unlimited = ResManager.loadKDString("不限", "PermInitImportValidateService_38", "hrmp-hrcs-business");
            Set<String> unlimitedSet = Sets.newHashSet(unlimited, "all", "All", "ALL", "aLL", "alL", "aLl", "AlL");
            // 结构项目去处理
            if (MapUtils.isNotEmpty(otDimtMap)) {
                // Each "dimId#structProjectId" group is checked separately. Triples for a
                // dimension come from oTDimValueMap, which is created empty above and written here
                // only by structDimInfo.
                for (Map.Entry<String, List<String>> entry : otDimtMap.entrySet()) {
                    String dimKey = entry.getKey();
                    Long dimId = Long.valueOf(dimKey.split("#")[0]);
                    Long structProId = Long.valueOf(dimKey.split("#")[1]);
                    List<String> dimVals = entry.getValue();
                    // Unrestricted values are dropped first, so a group made up only of them
                    // passes even when no structure-project data exists.
                    List<String> noLimitedDimVals = dimVals.stream().filter(it -> !unlimitedSet.contains(it)).collect(Collectors.toList());
                    List<Triple<Long, String, Long>> triples = oTDimValueMap.get(dimId);
                    // 部分值不存在
                    if (CollectionUtils.isEmpty(triples)) {
                        // With no structure-project data for the dimension, the row fails only if
                        // it has a restricted value.
                        if (CollectionUtils.isNotEmpty(noLimitedDimVals)) {
                            String dimName = dimNameMap.get(dimId);
                            String errorMsg = ResManager.loadKDString("【*%s*】的部分值不存在，请检查数据", "PermInitFinishValidateService_20", "hrmp-hrcs-business", dimName);
                            LOGGER.info("triples:{},dimKey:{},dimVals:{},noLimitedDimVals:{}", triples, dimKey, dimVals, noLimitedDimVals);
                            userRoleEntry.set("dim_errormsg", errorMsg);
                            userRoleCheckResultMap.put(checkResultKey, "fail");
                            errorNum++;
                        }
                        continue;
                    }
                    // getNotExtDv returns true when a value is found, so removeIf leaves only the
                    // values not found for this structure project. Example: group "7#5" with
                    // values [X, Y], where only Y matches a triple, leaves [X] and fails the row.
                    noLimitedDimVals.removeIf(it -> this.getNotExtDv(triples, it, structProId));
                    // 维度值不存在
                    if (CollectionUtils.isNotEmpty(noLimitedDimVals)) {
                        String dimName = dimNameMap.get(dimId);

                        String errorMsg = ResManager.loadKDString("【*%s*】的部分值不存在，请检查数据", "PermInitFinishValidateService_20", "hrmp-hrcs-business", dimName);
                        LOGGER.info("triples:{},dimKey:{},dimVals:{},noLimitedDimVals:{}", triples, dimKey, dimVals, noLimitedDimVals);
                        userRoleEntry.set("dim_errormsg", errorMsg);
                        userRoleCheckResultMap.put(checkResultKey, "fail");
                        errorNum++;
                    }
                }
            }

            // 校验有效期
            if (enableValidateTime) {
                // With the time dimension enabled, both dates are required. Only their presence is
                // checked.
                Date validStart = userRoleEntry.getDate("dim_validstart");
                Date validEnd = userRoleEntry.getDate("dim_validend");
                if (validStart == null || validEnd == null) {
                    String errorMsg = ResManager.loadKDString("有效期不能为空，请检查数据", "PermInitFinishValidateService_17", "hrmp-hrcs-business");
                    userRoleEntry.set("dim_errormsg", errorMsg);
                    userRoleCheckResultMap.put(checkResultKey, "fail");
                    errorNum++;
                    continue;
                }
            }

            // 是否配置了多余或者缺少的维度
            if (isCustom) {
                // 数据范围
                DynamicObjectCollection dimValSubEntryColl = userRoleEntry.getDynamicObjectCollection("userdimvalueentry");
                // Only custom-range rows must list exactly the dimensions the role needs for this
                // function type. Rows that follow the role's range skip this check.
                Set<Long> dimIdsFromRecord = Sets.newHashSetWithExpectedSize(16);
                // Dimension IDs are taken from every value sub-row, including rows marked as all.
                // collectDimVals, by contrast, skips those rows.
                dimValSubEntryColl.forEach(dimValDyna -> dimIdsFromRecord.add(dimValDyna.getLong("dim_dimension.id")));
                // 角色来自DB维度数据
                Set<Long> dimIdsFromDb = roleBucaDimMap.get(PermInitServiceHelper.joinToKey(roleId, bucaFuncId));
                // The dimensions needed for this role and function-type pair. A missing entry
                // means none are needed.
                dimIdsFromDb = nullGuard(dimIdsFromDb);
                // 当前角色不需要维度，但是设置了维度数据
                if (CollectionUtils.isEmpty(dimIdsFromDb) && CollectionUtils.isNotEmpty(dimIdsFromRecord)) {
                    // The role needs no dimensions, yet the row configured some. The message names
                    // the configured ones.
                    Set<String> dimNamesFromRecord = dimIdsFromRecord.stream().map(id -> dimNameMap.get(id)).collect(Collectors.toSet());
                    String redundantDimName = String.join(ResManager.loadKDString(";", "PermInitFinishValidateService_18", "hrmp-hrcs-business"), dimNamesFromRecord);
                    // 多余维度
                    String errorMsg = ResManager.loadKDString("该角色无需设置【%s】角色维度", "PermInitFinishValidateService_15", "hrmp-hrcs-business", redundantDimName);
                    userRoleEntry.set("dim_errormsg", errorMsg);
                    userRoleCheckResultMap.put(checkResultKey, "fail");
                    errorNum++;
                    continue;
                }
                // 多余或者缺少的维度
                Set<Long> redundantDims = Sets.difference(dimIdsFromRecord, dimIdsFromDb);
                // Both differences are Guava views over the two sets, and either one being
                // non-empty fails the row. Example: needed {1, 2} and configured {2, 3} give
                // redundant {3} and lacking {1}; the message lists the names of the needed
                // dimensions 1 and 2.
                Set<Long> lackDims = Sets.difference(dimIdsFromDb, dimIdsFromRecord);
                if (CollectionUtils.isNotEmpty(redundantDims) || CollectionUtils.isNotEmpty(lackDims)) {
                    Set<String> dimNamesFromDb = dimIdsFromDb.stream().map(id -> dimNameMap.get(id)).collect(Collectors.toSet());
                    String needDimName = String.join(ResManager.loadKDString(";", "PermInitFinishValidateService_18", "hrmp-hrcs-business"), dimNamesFromDb);
                    String errorMsg = ResManager.loadKDString("该角色只需设置“%s”，无需设置其他角色维度", "PermInitFinishValidateService_16", "hrmp-hrcs-business", needDimName);
                    userRoleEntry.set("dim_errormsg", errorMsg);
                    userRoleCheckResultMap.put(checkResultKey, "fail");
                    errorNum++;
                }
            }
        }
        // Each failing gate adds one to the count. A row that fails in several structure-project
        // groups, or in a group and then the period check, adds one for each.
        return errorNum;
    }

    /**
     * 获取/判断 数据表是否存在编码
     *
     * @param triples      数据库数据
     * @param dimVal       要判断的维度值
     * @param structProId  结构项目Id
     * @return 是返回true   否则 false
     */
    private boolean getNotExtDv(List<Triple<Long, String, Long>> triples, String dimVal, Long structProId) {
        // Scans the dimension's triples in order. It compares the left element with the structure
        // project and the right element, as text, with the value; the middle element is not used.
        // It returns true on the first match, which is what removeIf in the structure-project
        // stage uses to drop found values.
        for (Triple<Long, String, Long> triple : triples) {
            if ((structProId.equals(triple.getLeft()) && dimVal.equals(String.valueOf(triple.getRight())))) {
                return true;
            }
            // 结构项目1010下的值对其他结构项目同样匹配
            if (!structProId.equals(PermissionConstants.ADMIN_STRUCT_PROJECT) && triple.getLeft().equals(PermissionConstants.ADMIN_STRUCT_PROJECT) && dimVal.equals(String.valueOf(triple.getRight()))) {
                // Values stored under the admin structure project also count for any other
                // project, but not the other way round. A value stored under project 5 does not
                // satisfy a check for the admin project.
                return true;
            }
        }
        // No triple matched, so the value is treated as missing.
        return false;
    }

    /**
     * 数据权限配置sheet校验，业务模型
     *
     * @param userDataRuleEntryColl   用户业务模型实体
     * @param userRoleCheckResultMap  用户角色校验结果
     * @param roleFuncMap             角色权限项
     * @return 返回错误数字
     */
    private int checkDataRuleSheet(DynamicObjectCollection userDataRuleEntryColl, Map<String, String> userRoleCheckResultMap, Map<String,
            List<RoleFuncInfo>> roleFuncMap, Map<Long, DynamicObject> dataRuleMap) {
        // Checks business-object data-rule rows in stages: the user-role gate; then app, entity
        // and scheme existence collected together; then scheme enablement; then permission items.
        // A failing stage counts one error and skips the stages after it.
        int errorNum = 0;
        String separator = ResManager.loadKDString(";", "PermInitFinishValidateService_18", "hrmp-hrcs-business");
        for (DynamicObject userDataRuleEntry : userDataRuleEntryColl) {
            // Resets the row's message so a row that passes is saved with a blank error.
            userDataRuleEntry.set("dr_errormsg", " ");
            String roleId = userDataRuleEntry.getString("dr_role.id");
            String appId = userDataRuleEntry.getString("dr_app.id");
            String entityNum = userDataRuleEntry.getString("dr_entitytype.number");
            // 判断校验结果
            String userRoleKey = PermInitServiceHelper.joinToKey(userDataRuleEntry.getLong("dr_user.id"), userDataRuleEntry.getLong("dr_fileorg.id"), roleId);
            // Only a row whose key was marked "fail" is rejected here. A key absent from the map,
            // including a combination with no user-role row at all, passes this gate.
            if (this.isUserRoleCheckFail(userRoleCheckResultMap, userRoleKey)) {
                String errorMsg = ResManager.loadKDString("【用户角色】不存在当前用户角色的记录，或者【用户角色】的数据校验失败", "PermInitFinishValidateService_1", "hrmp-hrcs-business");
                userDataRuleEntry.set("dr_errormsg", errorMsg);
                errorNum++;
                continue;
            }
            // 角色功能权限
            List<RoleFuncInfo> roleFuncInfos = roleFuncMap.get(roleId);
            // roleFuncInfos comes from the bulk query over the roles of the three dependent
            // sheets. The helper methods iterate it directly, so every role here must have an
            // entry in roleFuncMap.
            List<String> errorStrList = Lists.newArrayListWithExpectedSize(10);
            // 1.判断有无应用
            if (!this.roleFuncHasApp(roleFuncInfos, appId)) {
                errorStrList.add(ResManager.loadKDString("角色无应用的权限，请检查数据", "PermInitFinishValidateService_2", "hrmp-hrcs-business"));
            }
            // 2.判断有无实体
            if (!this.roleFuncHasEntity(roleFuncInfos, appId, entityNum)) {
                errorStrList.add(ResManager.loadKDString("角色无业务对象权限，请检查数据", "PermInitFinishValidateService_3", "hrmp-hrcs-business"));
            }
            // 3.判断方案是否存在
            DynamicObject dataRuleDyna = dataRuleMap.get(userDataRuleEntry.getLong("dr_datarule.id"));
            // Looks up the scheme in the map built in clickFinishValidate from both data-rule
            // sheets.
            if (dataRuleDyna == null) {
                errorStrList.add(ResManager.loadKDString("数据规则方案不存在，请检查数据", "PermInitFinishValidateService_4", "hrmp-hrcs-business"));
            }
            if (CollectionUtils.isNotEmpty(errorStrList)) {
                userDataRuleEntry.set("dr_errormsg", String.join(separator, errorStrList));
                errorNum++;
                continue;
            }
            // 4.判断方案是否禁用
            if (Objects.nonNull(dataRuleDyna)) {
                // A scheme that exists but is disabled fails the row with its own message.
                boolean dataRuleEnable = dataRuleDyna.getBoolean("enable");
                if (!dataRuleEnable) {
                    String errorMsg = ResManager.loadKDString("数据规则方案已禁用，请检查数据", "PermInitFinishValidateService_5", "hrmp-hrcs-business");
                    userDataRuleEntry.set("dr_errormsg", errorMsg);
                    errorNum++;
                    continue;
                }
            }
            // 判断角色无权限项
            DynamicObjectCollection permItemColl = userDataRuleEntry.getDynamicObjectCollection("dr_permitemmulti");
            // Permission-item IDs are read from the multi-select base-data field. Each one must be
            // granted to the role for this app and entity.
            List<String> permItemList = permItemColl.stream().map(dyna -> dyna.getString("fbasedataid_id")).collect(Collectors.toList());
            // Example: items [a, b] where only a is granted gives [b]. Its display name is then
            // looked up from the same multi-select rows.
            List<String> notPermItemIdList = this.roleNotPermItemList(roleFuncInfos, appId, entityNum, permItemList);
            if (CollectionUtils.isNotEmpty(notPermItemIdList)) {
                List<String> notPermItemNameList = this.getPermItemName(permItemColl, notPermItemIdList);
                String nameStr = String.join(ResManager.loadKDString(";", "PermInitFinishValidateService_18", "hrmp-hrcs-business"), notPermItemNameList);
                // 这些权限项分类的角色没有
                String errorMsg = ResManager.loadKDString("角色无业务对象的“%s“权限项", "PermInitFinishValidateService_6", "hrmp-hrcs-business", nameStr);
                userDataRuleEntry.set("dr_errormsg", errorMsg);
                errorNum++;
            }
        }
        return errorNum;
    }

    /**
     * 数据权限配置sheet校验，基础资料
     *
     * @param userBdEntryColl         用户基础资料实体
     * @param userRoleCheckResultMap  用户角色校验结果
     * @param roleFuncMap             角色权限
     * @return int                    错误数量
     */
    private int checkBdDataRuleSheet(DynamicObjectCollection userBdEntryColl, Map<String, String> userRoleCheckResultMap, Map<String,
            List<RoleFuncInfo>> roleFuncMap, Map<Long, DynamicObject> dataRuleMap) {
        // Runs the same stages as the business-object sheet up to scheme enablement. Basic-data
        // rows have no permission-item check, and the enablement check is the last stage.
        int errorNum = 0;
        String separator = ResManager.loadKDString(";", "PermInitFinishValidateService_18", "hrmp-hrcs-business");
        for (DynamicObject userBdDataRuleEntry : userBdEntryColl) {
            userBdDataRuleEntry.set("bd_errormsg", " ");
            String roleId = userBdDataRuleEntry.getString("bd_role.id");
            String appId = userBdDataRuleEntry.getString("bd_app.id");
            String entityNum = userBdDataRuleEntry.getString("bd_entitytype.number");
            // 判断校验结果
            String userRoleKey = PermInitServiceHelper.joinToKey(userBdDataRuleEntry.getLong("bd_user.id"),
                    userBdDataRuleEntry.getLong("bd_fileorg.id"), roleId);
            // Same gate as the business-object sheet: only an explicit "fail" mark for the user,
            // file organization and role rejects the row.
            if (this.isUserRoleCheckFail(userRoleCheckResultMap, userRoleKey)) {
                String errorMsg = ResManager.loadKDString("【用户角色】不存在当前用户角色的记录，或者【用户角色】的数据校验失败", "PermInitFinishValidateService_1", "hrmp-hrcs-business");
                userBdDataRuleEntry.set("bd_errormsg", errorMsg);
                errorNum++;
                continue;
            }
            // 角色功能权限
            List<RoleFuncInfo> roleFuncInfos = roleFuncMap.get(roleId);
            List<String> errorStrList = Lists.newArrayListWithExpectedSize(10);
            // 1.判断有无应用
            if (!this.roleFuncHasApp(roleFuncInfos, appId)) {
                errorStrList.add(ResManager.loadKDString("角色无应用的权限，请检查数据", "PermInitFinishValidateService_2", "hrmp-hrcs-business"));
            }
            // 2.判断有无实体
            if (!this.roleFuncHasEntity(roleFuncInfos, appId, entityNum)) {
                errorStrList.add(ResManager.loadKDString("角色无业务对象权限，请检查数据", "PermInitFinishValidateService_3", "hrmp-hrcs-business"));
            }
            // 3.判断方案是否存在
            DynamicObject dataRuleDyna = dataRuleMap.get(userBdDataRuleEntry.getLong("bd_datarule.id"));
            // The scheme ID is read from bd_datarule, from the same shared lookup map.
            if (dataRuleDyna == null) {
                errorStrList.add(ResManager.loadKDString("数据规则方案不存在，请检查数据", "PermInitFinishValidateService_4", "hrmp-hrcs-business"));
            }
            if (CollectionUtils.isNotEmpty(errorStrList)) {
                userBdDataRuleEntry.set("bd_errormsg", String.join(separator, errorStrList));
                errorNum++;
                continue;
            }
            // 4.判断方案是否禁用
            if (Objects.nonNull(dataRuleDyna)) {
                boolean dataRuleEnable = dataRuleDyna.getBoolean("enable");
                if (!dataRuleEnable) {
                    String errorMsg = ResManager.loadKDString("数据规则方案已禁用，请检查数据", "PermInitFinishValidateService_5", "hrmp-hrcs-business");
                    userBdDataRuleEntry.set("bd_errormsg", errorMsg);
                    errorNum++;
                }
            }
        }
        return errorNum;
    }

    /**
     * 字段权限sheet校验
     *
     * @param userFieldEntryColl      用户字段分录实体
     * @param userRoleCheckResultMap  用户角色校验结果
     * @param roleFuncMap             角色权限
     * @return int                    错误数量
     */
    private int checkFieldSheet(DynamicObjectCollection userFieldEntryColl, Map<String, String> userRoleCheckResultMap,
                                Map<String, List<RoleFuncInfo>> roleFuncMap) {
        // Field rows need only the user-role gate and the app and entity checks; this sheet has no
        // data-rule scheme.
        int errorNum = 0;
        String separator = ResManager.loadKDString(";", "PermInitFinishValidateService_18", "hrmp-hrcs-business");
        for (DynamicObject userFieldEntry : userFieldEntryColl) {
            userFieldEntry.set("field_errormsg", " ");
            String roleId = userFieldEntry.getString("field_role.id");
            String appId = userFieldEntry.getString("field_app.id");
            String entityNum = userFieldEntry.getString("field_entitytype.number");
            // 判断校验结果
            String userRoleKey = PermInitServiceHelper.joinToKey(userFieldEntry.getLong("field_user.id"),
                    userFieldEntry.getLong("field_fileorg.id"), roleId);
            if (this.isUserRoleCheckFail(userRoleCheckResultMap, userRoleKey)) {
                String errorMsg = ResManager.loadKDString("【用户角色】不存在当前用户角色的记录，或者【用户角色】的数据校验失败", "PermInitFinishValidateService_1", "hrmp-hrcs-business");
                userFieldEntry.set("field_errormsg", errorMsg);
                errorNum++;
                continue;
            }
            // 角色功能权限
            List<RoleFuncInfo> roleFuncInfos = roleFuncMap.get(roleId);
            List<String> errorStrList = Lists.newArrayListWithExpectedSize(10);
            // 1.判断有无应用
            if (!this.roleFuncHasApp(roleFuncInfos, appId)) {
                errorStrList.add(ResManager.loadKDString("角色无应用的权限，请检查数据", "PermInitFinishValidateService_2", "hrmp-hrcs-business"));
            }
            // 2.判断有无实体
            if (!this.roleFuncHasEntity(roleFuncInfos, appId, entityNum)) {
                errorStrList.add(ResManager.loadKDString("角色无业务对象权限，请检查数据", "PermInitFinishValidateService_3", "hrmp-hrcs-business"));
            }
            // App and entity errors are joined into one message and counted once for the row.
            if (CollectionUtils.isNotEmpty(errorStrList)) {
                userFieldEntry.set("field_errormsg", String.join(separator, errorStrList));
                errorNum++;
            }
        }
        return errorNum;
    }

    /**
     * 判断用户角色检查是否失败
     *
     * @param userRoleCheckResultMap  用户角色检查结果
     * @param userRoleKey             用户角色key
     * @return boolean                是否校验失败
     */
    private boolean isUserRoleCheckFail(Map<String, String> userRoleCheckResultMap, String userRoleKey) {
        // Only the exact text "fail" counts. The null test short-circuits before the string
        // comparison.
        String userRoleCheckResult = userRoleCheckResultMap.get(userRoleKey);
        return userRoleCheckResult != null && HRStringUtils.equals(userRoleCheckResult, "fail");
    }

    /**
     * Returns a new empty set for null so callers can use Sets.difference and contains without
     * null checks. A non-null set is returned unchanged.
     */
    private Set<Long> nullGuard(Set<Long> list) {
        if (list == null) {
            return Sets.newHashSetWithExpectedSize(0);
        }
        return list;
    }

    /**
     * 收集角色职能类型信息
     *
     * @param userDimEntryColl  配置用户角色记录实体
     * @return 角色ID为key 职能类型id集合为value的Map
     */
    private Map<String, Set<Long>> collectRoleBucaFromRecord(DynamicObjectCollection userDimEntryColl) {
        // Groups every row's function type under its role across the whole sheet. For example,
        // rows (r1, 10), (r1, 20), (r2, 10) give {r1: {10, 20}, r2: {10}}, and duplicates collapse
        // because the values are sets.
        Map<String, Set<Long>> roleBucaFuncMap = Maps.newHashMapWithExpectedSize(16);
        for (DynamicObject userDimEntry : userDimEntryColl) {
            String roleId = userDimEntry.getString("dim_role.id");
            Set<Long> bucaList = roleBucaFuncMap.get(roleId);
            if (bucaList == null) {
                bucaList = Sets.newHashSetWithExpectedSize(16);
                roleBucaFuncMap.put(roleId, bucaList);
            }
            bucaList.add(userDimEntry.getLong("dim_bucafunc.id"));
        }
        return roleBucaFuncMap;
    }

    /**
     * 获取权限项名称
     *
     * @param permItemColl   权限项实体对象
     * @param permItemIdList 权限项id
     * @return 权限项名
     */
    private List<String> getPermItemName(DynamicObjectCollection permItemColl, List<String> permItemIdList) {
        // For each ID in input order, scans the multi-select rows and takes the name of the first
        // base-data object with that ID. An ID with no matching row adds nothing, so the result
        // can be shorter than the input.
        List<String> notPermItemNameList = Lists.newArrayListWithExpectedSize(16);
        for (String permItemId : permItemIdList) {
            for (DynamicObject dyna : permItemColl) {
                DynamicObject permItemDyna = dyna.getDynamicObject("fbasedataid");
                if (HRStringUtils.equals(permItemDyna.getString("id"), permItemId)) {
                    notPermItemNameList.add(permItemDyna.getString("name"));
                    break;
                }
            }
        }
        return notPermItemNameList;
    }

    /**
     * 判断角色权限是否包含应用
     *
     * @param roleFuncInfos  角色权限列表
     * @param appId          应用id
     * @return  是否包含应用
     */
    private boolean roleFuncHasApp(List<RoleFuncInfo> roleFuncInfos, String appId) {
        // True if any of the role's permission entries belongs to the app. An empty list yields
        // false.
        for (RoleFuncInfo roleFuncInfo : roleFuncInfos) {
            if (HRStringUtils.equals(roleFuncInfo.getAppId(), appId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 判断角色是否包含业务对象
     *
     * @param roleFuncInfos  角色权限
     * @param appId          应用id
     * @param entityNum      业务对象编码
     * @return 是否包含业务对象
     */
    private boolean roleFuncHasEntity(List<RoleFuncInfo> roleFuncInfos, String appId, String entityNum) {
        // App and entity must match on the same entry. An empty list yields false.
        for (RoleFuncInfo roleFuncInfo : roleFuncInfos) {
            if (HRStringUtils.equals(roleFuncInfo.getAppId(), appId) && HRStringUtils.equals(roleFuncInfo.getEntityNum(), entityNum)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 判断角色无权限项list
     *
     * @param roleFuncInfos  角色权限
     * @param appId          应用id
     * @param entityNum      业务对象编码
     * @param permItemIds    权限项id
     * @return  无此权限项的权限项id
     */
    private List<String> roleNotPermItemList(List<RoleFuncInfo> roleFuncInfos, String appId, String entityNum, List<String> permItemIds) {
        // Keeps input order and duplicates. An empty item list gives an empty result, so rows
        // without permission items pass the check.
        List<String> notPermItemList = Lists.newArrayListWithExpectedSize(16);
        for (String permItemId : permItemIds) {
            if (!this.roleFuncHasPermItem(roleFuncInfos, appId, entityNum, permItemId)) {
                notPermItemList.add(permItemId);
            }
        }
        return notPermItemList;
    }

    /**
     * 分辨角色是否包含权限
     *
     * @param roleFuncInfos  角色权限
     * @param appId          应用id
     * @param entityNum      业务对象编码
     * @param permItemId     权限项id
     * @return               是否包含权限项
     */
    private boolean roleFuncHasPermItem(List<RoleFuncInfo> roleFuncInfos, String appId, String entityNum, String permItemId) {
        // App, entity and permission item must all match on one entry.
        for (RoleFuncInfo roleFuncInfo : roleFuncInfos) {
            if (HRStringUtils.equals(roleFuncInfo.getAppId(), appId)
                    && HRStringUtils.equals(roleFuncInfo.getEntityNum(), entityNum)
                    && HRStringUtils.equals(roleFuncInfo.getPermItemId(), permItemId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 收集角色信息
     *
     * @param userDataRuleEntryColl  用户数据规则实体
     * @param userBdEntryColl        用户基础实体
     * @param userFieldEntryColl     用户字段实体
     * @return 返回角色id set
     */
    private Set<String> collectRole(DynamicObjectCollection userDataRuleEntryColl, DynamicObjectCollection userBdEntryColl, DynamicObjectCollection userFieldEntryColl) {
        // Collects role IDs from the three dependent sheets only. Roles of the user-role sheet are
        // queried separately in checkUserRoleSheet.
        Set<String> roleIds = Sets.newHashSetWithExpectedSize(16);
        userDataRuleEntryColl.forEach(dyna -> roleIds.add(dyna.getString("dr_role.id")));
        userBdEntryColl.forEach(dyna -> roleIds.add(dyna.getString("bd_role.id")));
        userFieldEntryColl.forEach(dyna -> roleIds.add(dyna.getString("field_role.id")));
        return roleIds;
    }

    /**
     * 收集数据规则信息
     *
     * @param userDataRuleEntryColl  用户业务实体
     * @param userBdEntryColl        用户基础实体
     * @return 返回规则id set
     */
    private Set<Long> collectDataRule(DynamicObjectCollection userDataRuleEntryColl, DynamicObjectCollection userBdEntryColl) {
        // Collects scheme IDs from both data-rule sheets; the set removes duplicates.
        Set<Long> dataRuleIds = Sets.newHashSetWithExpectedSize(16);
        userDataRuleEntryColl.forEach(dyna -> dataRuleIds.add(dyna.getLong("dr_datarule.id")));
        userBdEntryColl.forEach(dyna -> dataRuleIds.add(dyna.getLong("bd_datarule.id")));
        return dataRuleIds;
    }

    /**
     * 收集维度值
     * @param userRoleEntry  用户角色实体
     * @return 返回维度值
     */
    private Pair<Map<Long, List<String>>, Map<String, List<String>>> collectDimVals(DynamicObject userRoleEntry) {
        //维度值 map
        Map<Long, List<String>> allDimValMap = Maps.newHashMapWithExpectedSize(16);
        //结构项目 维度值 map key:维度id#结构项目id value List 维度值
        Map<String, List<String>> allDimStructProjectMap = Maps.newHashMapWithExpectedSize(16);

        // Collects only rows not marked as all. Every collected value goes into its dimension's
        // list, and a row with a structure project also goes into the list keyed
        // "dimensionId#structureProjectId". Example: dimension 7 with project 3 and value A, plus
        // dimension 8 with no project and value B, give ({7: [A], 8: [B]}, {"7#3": [A]}).
        DynamicObjectCollection dimValSubEntryColl = userRoleEntry.getDynamicObjectCollection("userdimvalueentry");
        for (DynamicObject dimValDyna : dimValSubEntryColl) {
            // 不限就跳过
            if (dimValDyna.getBoolean("dim_isall")) {
                continue;
            }
            Long dimensionId = dimValDyna.getLong("dim_dimension.id");
            Long structProjectId = dimValDyna.getLong("dim_structproject.id");
            String otDimId = "";
            // A null or zero structure project means the row has none. The composite key is then
            // not built, and the value goes only into its dimension's list.
            if (structProjectId != null && structProjectId != 0L) {
                otDimId = dimensionId + "#" + structProjectId;
            }
            List<String> dimValList = allDimValMap.get(dimensionId);
            if (dimValList == null) {
                dimValList = Lists.newArrayListWithExpectedSize(16);
                allDimValMap.put(dimensionId, dimValList);
            }
            //有结构项目的维度
            if (HRStringUtils.isNotEmpty(otDimId)) {
                List<String> otDimValList = allDimStructProjectMap.get(otDimId);
                if (otDimValList == null) {
                    otDimValList = Lists.newArrayListWithExpectedSize(16);
                    allDimStructProjectMap.put(otDimId, otDimValList);
                }
                otDimValList.add(dimValDyna.getString("dim_dimval"));
            }
            dimValList.add(dimValDyna.getString("dim_dimval"));
        }
        // Left holds all values per dimension; right holds the structure-project groups that
        // checkUserRoleSheet checks separately.
        return Pair.of(allDimValMap, allDimStructProjectMap);
    }
}
