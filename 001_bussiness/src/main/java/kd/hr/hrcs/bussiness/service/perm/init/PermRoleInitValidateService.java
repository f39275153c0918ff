/*
 * Checks the five sheets of a role-init import in a fixed order and fills the validation object
 * with per-row messages and, per sheet, the number of distinct roles in error. The order matters
 * because the checks share state. The role sheet fills validRoles. The function sheet records, per
 * valid role, the app and entity of its permission items; from these the dimension sheet derives
 * required dimensions and records the dimensions checked on its valid rows. The data-range sheet
 * then needs those checked dimensions. Nothing clears these maps, so each validate call adds to
 * what earlier calls on the same instance left.
 */
package kd.hr.hrcs.bussiness.service.perm.init;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.servicehelper.perm.HRBuCaServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.RoleServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.init.PermInitServiceHelper;
import kd.hr.hrcs.common.model.perminit.DataRangeInitModel;
import kd.hr.hrcs.common.model.perminit.DimAndDataRangeBaseModel;
import kd.hr.hrcs.common.model.perminit.DimInitCheckedBO;
import kd.hr.hrcs.common.model.perminit.DimInitModel;
import kd.hr.hrcs.common.model.perminit.FieldPermInitModel;
import kd.hr.hrcs.common.model.perminit.FunctionItemInitModel;
import kd.hr.hrcs.common.model.perminit.PermRoleInitRecord;
import kd.hr.hrcs.common.model.perminit.PermRoleInitValidateBO;
import kd.hr.hrcs.common.model.perminit.RoleInitModel;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;

/**
 * 角色初始化导入的业务校验：角色基本信息、功能权限、维度、数据范围、字段权限。
 * Messages are kept per sheet row; the five counts are the roles in error per sheet.
 */
public class PermRoleInitValidateService {

    /**
     * Resource component under which the message texts of this service are loaded.
     */
    private static final String COMPONENT = "hrmp-hrcs-business";

    /** Roles of the role sheet that passed, by number. */
    private final Map<String, RoleInitModel> validRoles = Maps.newLinkedHashMap();

    /** Role number → (app id, entity number) of the permission items checked for it on valid rows. */
    private final Map<String, Set<Pair<String, String>>> roleEntities = Maps.newHashMap();

    /** "roleNumber#function name" → ids of the dimensions checked on a valid dimension row. */
    private final Map<String, Set<Long>> validDims = Maps.newHashMap();

    /** 职能类型名称 → id. */
    private Map<String, Long> funcNameMap;

    /**
     * Runs the five sheet checks in an order that must not change, because each later check reads
     * maps that the earlier ones fill. A null sheet list is checked as empty.
     */
    public PermRoleInitValidateBO validate(PermRoleInitRecord record) {
        PermRoleInitValidateBO validateBO = new PermRoleInitValidateBO();
        record.setValidateBO(validateBO);
        // The record's error role set is created if absent. Only the dimension check adds to it.
        if (record.getErrorRoleSet() == null) {
            record.setErrorRoleSet(Sets.newHashSet());
        }
        // Loaded before any sheet is checked, because checkRoleAndFunc reads it for the dimension
        // and data-range rows.
        funcNameMap = queryFuncNames();
        List<Integer> counts = validateBO.getErrorRoleNumList();
        // The counts list is reused from the validation object and cleared. Its positions 0 to 4
        // then hold the role, function, dimension, data-range and field sheets, in the order of
        // the adds below.
        counts.clear();
        counts.add(validateRoles(orEmpty(record.getRoleInitModelList()), validateBO.getRoleErrMsgMap()));
        counts.add(validateFuncs(orEmpty(record.getFunctionItemInitModelList()), validateBO.getFunctionItemErrMsgMap()));
        counts.add(validateDims(orEmpty(record.getDimInitModelList()), validateBO, record.getErrorRoleSet()));
        counts.add(validateDataRanges(orEmpty(record.getDataRangeInitModelList()), validateBO));
        counts.add(validateFieldPerms(orEmpty(record.getFieldPermInitModelList()), validateBO.getFieldPermInitValidateBO().getErrMsgMap()));
        return validateBO;
    }

    /**
     * Checks every role row against existing roles, groups and admin groups, each with one "in"
     * query over the whole sheet. Only a row with no message enters validRoles, which every later
     * sheet check consults.
     */
    private int validateRoles(List<RoleInitModel> roles, Map<Integer, String> errMsgMap) {
        Set<String> numbers = roles.stream().map(RoleInitModel::getRoleNumber).collect(Collectors.toSet());
        // Names are compared by the value of the current locale.
        Set<String> names = roles.stream().map(it -> it.getRoleName().getLocaleValue()).collect(Collectors.toSet());
        Set<String> existNumbers = existing("perm_role", "number", numbers);
        Set<String> existNames = existing("perm_role", "name", names);
        Set<String> groups = existing("hrcs_rolegrp", "number",
                roles.stream().map(RoleInitModel::getRoleGroupNumber).collect(Collectors.toSet()));
        Set<String> adminGroupNumbers = Sets.newHashSet();
        // The creating admin group and the codes of both open-range cells are gathered, so that
        // one query settles all of them.
        roles.forEach(it -> {
            adminGroupNumbers.add(it.getCreateAdminGrpNumber());
            adminGroupNumbers.addAll(codes(it.getOpenRangeWithView()));
            adminGroupNumbers.addAll(codes(it.getOpenRangeWithEdit()));
        });
        Set<String> adminGroups = existing("perm_admingroup", "number", adminGroupNumbers);
        Map<String, Long> numberCount = roles.stream().collect(Collectors.groupingBy(RoleInitModel::getRoleNumber, Collectors.counting()));
        // Used only to map option texts. The checks below treat a null result as a text that
        // matches no option.
        PermRoleDataPckService options = new PermRoleDataPckService(null);
        Set<String> errorRoles = Sets.newHashSet();
        for (RoleInitModel role : roles) {
            List<String> msgs = Lists.newArrayList();
            if (existNumbers.contains(role.getRoleNumber())) {
                msgs.add(ResManager.loadKDString("角色编码已存在", "PermRoleInitValidateService_0", COMPONENT));
            }
            // Every row of a repeated number gets this message. For example, two rows numbered R1
            // both count 2, so neither becomes a valid role. The lookup is never null, since each
            // row's number is a key.
            if (numberCount.get(role.getRoleNumber()) > 1) {
                msgs.add(ResManager.loadKDString("角色编码重复", "PermRoleInitValidateService_1", COMPONENT));
            }
            if (existNames.contains(role.getRoleName().getLocaleValue())) {
                msgs.add(ResManager.loadKDString("角色名称已存在", "PermRoleInitValidateService_2", COMPONENT));
            }
            if (HRStringUtils.isNotEmpty(role.getRoleGroupNumber()) && !groups.contains(role.getRoleGroupNumber())) {
                msgs.add(ResManager.loadKDString("角色分组不存在", "PermRoleInitValidateService_3", COMPONENT));
            }
            if (HRStringUtils.isNotEmpty(role.getCreateAdminGrpNumber()) && !adminGroups.contains(role.getCreateAdminGrpNumber())) {
                msgs.add(ResManager.loadKDString("创建管理员组不存在", "PermRoleInitValidateService_4", COMPONENT));
            }
            codes(role.getOpenRangeWithView()).stream().filter(it -> !adminGroups.contains(it)).forEach(it -> msgs.add(String.format(
                    ResManager.loadKDString("公开范围（查看）的管理员组%s不存在", "PermRoleInitValidateService_5", COMPONENT), it)));
            codes(role.getOpenRangeWithEdit()).stream().filter(it -> !adminGroups.contains(it)).forEach(it -> msgs.add(String.format(
                    ResManager.loadKDString("公开范围（编辑）的管理员组%s不存在", "PermRoleInitValidateService_6", COMPONENT), it)));
            if (options.getUseScope(role.getUseScope()) == null) {
                msgs.add(ResManager.loadKDString("公开状态填写错误", "PermRoleInitValidateService_7", COMPONENT));
            }
            if (options.getRoleProperty(role.getRoleProperty()) == null) {
                msgs.add(ResManager.loadKDString("角色成员范围属性填写错误", "PermRoleInitValidateService_8", COMPONENT));
            }
            // The custom range property is checked only when filled. Use scope and role property
            // are checked on every row.
            if (HRStringUtils.isNotEmpty(role.getRoleCBisIntersection()) && options.getRoleBc(role.getRoleCBisIntersection()) == null) {
                msgs.add(ResManager.loadKDString("自定义范围属性填写错误", "PermRoleInitValidateService_9", COMPONENT));
            }
            if (msgs.isEmpty()) {
                validRoles.put(role.getRoleNumber(), role);
            } else {
                addMsg(errMsgMap, role.getRowNum(), msgs);
                errorRoles.add(role.getRoleNumber());
            }
        }
        // Counts distinct role numbers, so a role on several failing rows counts once.
        return errorRoles.size();
    }

    private int validateFuncs(List<FunctionItemInitModel> funcs, Map<Integer, Map<Integer, String>> errMsgMap) {
        // The placeholder row (no app) that the parser adds when no function row was accepted is skipped.
        List<FunctionItemInitModel> rows = funcs.stream().filter(it -> HRStringUtils.isNotEmpty(it.getAppNum()))
                .collect(Collectors.toList());
        // A number without a matching app gets no key, which the containsKey check below reports.
        Map<String, String> appIds = idByNumber("bos_devportal_bizapp",
                rows.stream().map(FunctionItemInitModel::getAppNum).collect(Collectors.toSet()));
        Set<String> entityNums = rows.stream().map(FunctionItemInitModel::getEntityNum).collect(Collectors.toSet());
        // Entity rows are matched on id by entity number, giving each entity's app number.
        // String.valueOf turns a missing app number into text, so the equality check below never
        // meets a null.
        Map<String, String> entityApps = Arrays.stream(new HRBaseServiceHelper("bos_entityobject").query("id,bizapp.number",
                new QFilter[] {new QFilter("id", "in", entityNums)})).collect(Collectors.toMap(it -> it.getString("id"),
                it -> String.valueOf(it.getString("bizapp.number")), (a, b) -> a));
        // Each permission item of the sheet's entities becomes "entity#item name", so one set
        // lookup checks an item per row.
        Set<String> entityItems = Arrays.stream(new HRBaseServiceHelper("perm_functionperm").query("entitytype.id,permitem.name",
                new QFilter[] {new QFilter("entitytype", "in", entityNums)}))
                .map(it -> it.getString("entitytype.id") + "#" + it.getString("permitem.name")).collect(Collectors.toSet());
        String noRoleMsg = ResManager.loadKDString("【角色基本信息】中不存在当前角色，或导入失败，请检查",
                "PermRoleInitValidateService_21", COMPONENT);
        Set<String> errorRoles = Sets.newHashSet();
        for (FunctionItemInitModel func : rows) {
            List<String> msgs = Lists.newArrayList();
            if (!appIds.containsKey(func.getAppNum())) {
                msgs.add(ResManager.loadKDString("应用编码不存在", "PermRoleInitValidateService_10", COMPONENT));
            }
            String entityApp = entityApps.get(func.getEntityNum());
            // These checks are chained. The permission item is looked up only when the entity
            // exists and belongs to the row's app.
            if (entityApp == null) {
                msgs.add(ResManager.loadKDString("业务对象编码不存在", "PermRoleInitValidateService_11", COMPONENT));
            } else if (!entityApp.equals(func.getAppNum())) {
                msgs.add(ResManager.loadKDString("业务对象不属于该应用", "PermRoleInitValidateService_12", COMPONENT));
            } else if (!entityItems.contains(func.getEntityNum() + "#" + func.getName())) {
                msgs.add(ResManager.loadKDString("业务对象下不存在该权限项", "PermRoleInitValidateService_13", COMPONENT));
            }
            // Only role columns flagged TRUE count. The left of each pair is the role's column
            // index, used to place a message.
            Map<String, Pair<Integer, Boolean>> checked = func.getRoleCheckedMap() == null ? Collections.emptyMap()
                    : func.getRoleCheckedMap().entrySet().stream().filter(it -> Boolean.TRUE.equals(it.getValue().getRight()))
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
            for (Map.Entry<String, Pair<Integer, Boolean>> entry : checked.entrySet()) {
                if (!validRoles.containsKey(entry.getKey())) {
                    // A role column error shows once on the role's column, in row 4.
                    errMsgMap.computeIfAbsent(4, key -> Maps.newHashMap()).put(entry.getValue().getLeft(), noRoleMsg);
                    // A checked role that is not valid counts in error even when the row itself
                    // passes.
                    errorRoles.add(entry.getKey());
                }
            }
            if (!msgs.isEmpty()) {
                // Row messages go under column 0 of the row. All roles checked on a failing row
                // count in error, and none of them receives the row's entity.
                errMsgMap.computeIfAbsent(func.getRowNum(), key -> Maps.newHashMap()).put(0, String.join("；", msgs));
                errorRoles.addAll(checked.keySet());
                continue;
            }
            // Only rows with no message add (app id, entity number) pairs, and only for valid
            // roles. getMustDims builds required dimensions from these pairs.
            checked.keySet().stream().filter(validRoles::containsKey).forEach(role -> roleEntities
                    .computeIfAbsent(role, key -> Sets.newLinkedHashSet()).add(Pair.of(appIds.get(func.getAppNum()), func.getEntityNum())));
        }
        return errorRoles.size();
    }

    /**
     * Checks the dimension rows, one per role and function type. It must run after validateFuncs,
     * because the required dimensions come from the entities recorded there.
     */
    private int validateDims(List<DimInitModel> dims, PermRoleInitValidateBO validateBO, Set<String> errorRoleSet) {
        Map<Integer, String> errMsgMap = validateBO.getDimErrMsgBO().getErrMsgMap();
        Map<String, Set<String>> mustDims = getMustDims();
        Set<String> errorRoles = Sets.newHashSet();
        Set<String> seen = Sets.newHashSet();
        for (DimInitModel dim : dims) {
            // For example, role R1 with function "HR" gives "R1#HR". This key format is shared
            // with getMustDims, validDims and the data-range check.
            String key = dim.getRoleNumber() + "#" + dim.getBuCaFuncName();
            List<String> msgs = checkRoleAndFunc(dim);
            // Only the second and later rows of a key get the duplicate message, so the first row
            // can still pass.
            if (!seen.add(key)) {
                msgs.add(ResManager.loadKDString("角色的职能类型重复", "PermRoleInitValidateService_14", COMPONENT));
            }
            Map<String, DimInitCheckedBO> dimCheckedMap = dim.getDimCheckedMap() == null ? Collections.emptyMap() : dim.getDimCheckedMap();
            // Required dimensions are compared by name against the names of the dimensions checked
            // on this row.
            Set<String> checkedNames = dimCheckedMap.values().stream().filter(DimInitCheckedBO::isCheck)
                    .map(DimInitCheckedBO::getDimName).collect(Collectors.toSet());
            mustDims.getOrDefault(key, Collections.emptySet()).stream().filter(it -> !checkedNames.contains(it))
                    .forEach(it -> msgs.add(String.format(ResManager.loadKDString("维度【%s】为必选维度，请勾选",
                            "PermRoleInitValidateService_15", COMPONENT), it)));
            if (msgs.isEmpty()) {
                // A valid row records the ids of its checked dimensions. The set may be empty when
                // nothing is checked, and the data-range check then asks for no range.
                validDims.put(key, dimCheckedMap.values().stream().filter(DimInitCheckedBO::isCheck)
                        .map(DimInitCheckedBO::getDimId).collect(Collectors.toSet()));
            } else {
                addMsg(errMsgMap, dim.getRowNum(), msgs);
                errorRoles.add(dim.getRoleNumber());
            }
        }
        // A role whose permission items need dimensions under a function type must have a row for it.
        String lackMsg = ResManager.loadKDString("缺少该角色在此职能类型下的维度，请补充", "PermRoleInitValidateService_16", COMPONENT);
        mustDims.keySet().stream().filter(it -> !seen.contains(it)).forEach(it -> {
            validateBO.getDimErrMsgBO().getLackMsgMap().put(lackModel(it), lackMsg);
            // lackModel can read the role name because every key here comes from roleEntities,
            // which holds valid roles only. The role number is the text before the first '#'.
            errorRoles.add(it.substring(0, it.indexOf('#')));
        });
        // Only this check adds its error roles to the record's error role set.
        errorRoleSet.addAll(errorRoles);
        return errorRoles.size();
    }

    /**
     * Checks the data-range rows against the dimensions checked on valid dimension rows, the org
     * numbers and the dimension value codes. Each cell code must exist or be one of the texts
     * meaning all values.
     */
    private int validateDataRanges(List<DataRangeInitModel> ranges, PermRoleInitValidateBO validateBO) {
        Map<Integer, String> errMsgMap = validateBO.getDataRangeInitValidateBO().getErrMsgMap();
        PermInitImportService importService = new PermInitImportService();
        // These texts are accepted in place of org codes and of dimension value codes.
        Collection<String> allTips = importService.getAllDimValTip();
        Set<String> orgNumbers = Sets.newHashSet();
        ranges.forEach(it -> orgNumbers.addAll(codes(it.getOrgRange())));
        Set<String> orgs = existing("bos_org", "number", orgNumbers);
        Map<Long, String> dimNames = Arrays.stream(new HRBaseServiceHelper("hrcs_dimension").query("id,name", new QFilter[0]))
                .collect(Collectors.toMap(it -> it.getLong("id"), it -> it.getString("name")));
        // Resolves the value codes of every row in one pass. Codes missing from the result are
        // reported per cell below.
        Map<String, Map<String, String>> dimValues = resolveDimValues(ranges);
        Set<String> errorRoles = Sets.newHashSet();
        Set<String> seen = Sets.newHashSet();
        for (DataRangeInitModel range : ranges) {
            String key = range.getRoleNumber() + "#" + range.getBuCaFuncName();
            List<String> msgs = checkRoleAndFunc(range);
            if (!seen.add(key)) {
                msgs.add(ResManager.loadKDString("角色的职能类型重复", "PermRoleInitValidateService_14", COMPONENT));
            }
            Set<Long> checkedDims = validDims.get(key);
            // A null here means the role and function have no valid dimension row. It is reported
            // only when the row has no role or function error already.
            if (msgs.isEmpty() && checkedDims == null) {
                msgs.add(ResManager.loadKDString("【角色维度】中不存在该角色在此职能类型下的维度，或导入失败，请检查",
                        "PermRoleInitValidateService_17", COMPONENT));
            }
            codes(range.getOrgRange()).stream().filter(it -> !orgs.contains(it) && !allTips.contains(it)).forEach(it -> msgs.add(String.format(
                    ResManager.loadKDString("业务组织%s不存在", "PermRoleInitValidateService_18", COMPONENT), it)));
            Map<String, String> values = range.getStructValueMap() == null ? Collections.emptyMap() : range.getStructValueMap();
            for (Map.Entry<String, String> value : values.entrySet()) {
                // For example, key "12#7" gives dimension 12. A key without "#" is the dimension
                // id itself.
                Long dimId = Long.valueOf(value.getKey().split("#")[0]);
                boolean filled = HRStringUtils.isNotEmpty(value.getValue());
                // A filled cell for a dimension not checked on the dimension sheet is reported
                // only when a valid dimension row exists for the key.
                if (filled && checkedDims != null && !checkedDims.contains(dimId)) {
                    msgs.add(String.format(ResManager.loadKDString("维度【%s】未在【角色维度】中勾选", "PermRoleInitValidateService_19",
                            COMPONENT), dimNames.get(dimId)));
                }
                Map<String, String> found = dimValues.getOrDefault(value.getKey(), Collections.emptyMap());
                // Each code must be an all-values text or be found under the same key. Codes of
                // one org-team project are not looked up under another.
                codes(value.getValue()).stream().filter(it -> !allTips.contains(it) && !found.containsKey(it)).forEach(it -> msgs.add(
                        String.format(ResManager.loadKDString("维度【%1$s】的值%2$s不存在", "PermRoleInitValidateService_20", COMPONENT),
                                dimNames.get(dimId), it)));
            }
            if (checkedDims != null) {
                // Each checked dimension needs at least one filled cell among the keys of that
                // dimension. For example, a checked dimension 12 is satisfied by a filled "12#7"
                // even when "12" is empty.
                checkedDims.stream().filter(dimId -> values.entrySet().stream().noneMatch(it -> it.getKey().split("#")[0]
                        .equals(String.valueOf(dimId)) && HRStringUtils.isNotEmpty(it.getValue()))).forEach(dimId -> msgs.add(String.format(
                        ResManager.loadKDString("维度【%s】的数据范围不能为空", "PermRoleInitValidateService_22", COMPONENT), dimNames.get(dimId))));
            }
            if (!msgs.isEmpty()) {
                addMsg(errMsgMap, range.getRowNum(), msgs);
                errorRoles.add(range.getRoleNumber());
            }
        }
        // Every role function with checked dimensions needs its data range.
        String lackMsg = ResManager.loadKDString("缺少该角色在此职能类型下的数据范围，请补充", "PermRoleInitValidateService_23", COMPONENT);
        // Keys with an empty set of checked dimensions need no range and are skipped.
        validDims.entrySet().stream().filter(it -> !it.getValue().isEmpty() && !seen.contains(it.getKey())).forEach(it -> {
            validateBO.getDataRangeInitValidateBO().getLackMsgMap().put(lackModel(it.getKey()), lackMsg);
            errorRoles.add(it.getKey().substring(0, it.getKey().indexOf('#')));
        });
        return errorRoles.size();
    }

    /**
     * Checks the field-permission rows: role, app, entity and field must exist, view and edit must
     * be one of two texts, and each role, entity and field may appear once.
     */
    private int validateFieldPerms(List<FieldPermInitModel> fields, Map<Integer, String> errMsgMap) {
        Set<String> apps = existing("bos_devportal_bizapp", "number",
                fields.stream().map(FieldPermInitModel::getAppNum).collect(Collectors.toSet()));
        Map<String, String> entityApps = Arrays.stream(new HRBaseServiceHelper("bos_entityobject").query("id,bizapp.number",
                new QFilter[] {new QFilter("id", "in", fields.stream().map(FieldPermInitModel::getEntityNum).collect(Collectors.toSet()))}))
                .collect(Collectors.toMap(it -> it.getString("id"), it -> String.valueOf(it.getString("bizapp.number")), (a, b) -> a));
        Map<String, Map<String, String>> entityFields = Maps.newHashMap();
        Set<String> allowTexts = Sets.newHashSet(ResManager.loadKDString("允许", "PermSheetHelper_57", "hrmp-hrcs-formplugin"),
                ResManager.loadKDString("不允许", "PermSheetHelper_58", "hrmp-hrcs-formplugin"));
        Set<String> errorRoles = Sets.newHashSet();
        Set<String> seen = Sets.newHashSet();
        for (FieldPermInitModel field : fields) {
            List<String> msgs = Lists.newArrayList();
            if (!validRoles.containsKey(field.getRoleNumber())) {
                msgs.add(ResManager.loadKDString("【角色基本信息】中不存在当前角色，或导入失败，请检查", "PermRoleInitValidateService_21", COMPONENT));
            }
            if (!apps.contains(field.getAppNum())) {
                msgs.add(ResManager.loadKDString("应用编码不存在", "PermRoleInitValidateService_10", COMPONENT));
            }
            String entityApp = entityApps.get(field.getEntityNum());
            if (entityApp == null) {
                msgs.add(ResManager.loadKDString("业务对象编码不存在", "PermRoleInitValidateService_11", COMPONENT));
            } else if (!entityApp.equals(field.getAppNum())) {
                msgs.add(ResManager.loadKDString("业务对象不属于该应用", "PermRoleInitValidateService_12", COMPONENT));
            } else if (!entityFields.computeIfAbsent(field.getEntityNum(), RoleServiceHelper::getEntityFieldMap)
                    .containsKey(field.getFieldNumber())) {
                msgs.add(ResManager.loadKDString("业务对象下不存在该字段", "PermRoleInitValidateService_24", COMPONENT));
            }
            // View and edit must each equal one of the two texts loaded from the form-plugin
            // resources, in the current language.
            if (!allowTexts.contains(field.getView()) || !allowTexts.contains(field.getEdit())) {
                msgs.add(ResManager.loadKDString("查看、编辑只能填写允许或不允许", "PermRoleInitValidateService_25", COMPONENT));
            }
            // Only the later rows of a repeated role, entity and field get the message.
            if (!seen.add(field.getRoleNumber() + "#" + field.getEntityNum() + "#" + field.getFieldNumber())) {
                msgs.add(ResManager.loadKDString("角色的字段权限重复", "PermRoleInitValidateService_26", COMPONENT));
            }
            if (!msgs.isEmpty()) {
                addMsg(errMsgMap, field.getRowNum(), msgs);
                errorRoles.add(field.getRoleNumber());
            }
        }
        return errorRoles.size();
    }

    /**
     * "roleNumber#function name" → names of the required dimensions (hrcs_entityctrl ismust) of the
     * entities whose permission items the role holds under that function type.
     */
    private Map<String, Set<String>> getMustDims() {
        Map<String, List<String>> appEntities = Maps.newHashMap();
        roleEntities.values().forEach(pairs -> pairs.forEach(pair ->
                appEntities.computeIfAbsent(pair.getLeft(), key -> Lists.newArrayList()).add(pair.getRight())));
        Map<String, Map<String, DynamicObject>> funcs = HRBuCaServiceHelper.getBuCaFuncFromSpec(appEntities);
        Set<String> entities = appEntities.values().stream().flatMap(List::stream).collect(Collectors.toSet());
        Map<String, DynamicObject> dimMap = new PermRoleFuncService().getDimMap(entities);
        Map<String, Set<String>> result = Maps.newLinkedHashMap();
        roleEntities.forEach((role, pairs) -> pairs.forEach(pair -> {
            DynamicObject func = funcs.getOrDefault(pair.getLeft(), Collections.emptyMap()).get(pair.getRight());
            DynamicObject ctrl = dimMap.get(pair.getRight());
            // An entity with no function or no control data adds no required dimension.
            if (func == null || ctrl == null) {
                return;
            }
            Set<String> must = ctrl.getDynamicObjectCollection("entryentity").stream().filter(it -> it.getBoolean("ismust"))
                    .map(it -> it.getString("dimension.name")).collect(Collectors.toSet());
            if (!must.isEmpty()) {
                // For example, a role R1 holding items of an entity whose control marks one
                // dimension ismust, under function "HR", adds that dimension name to "R1#HR".
                // Several entities under one function merge into one set.
                result.computeIfAbsent(role + "#" + func.getString("name"), key -> Sets.newLinkedHashSet()).addAll(must);
            }
        }));
        return result;
    }

    /**
     * Returns a mutable list, so callers can append their own messages to it.
     */
    private List<String> checkRoleAndFunc(DimAndDataRangeBaseModel row) {
        List<String> msgs = Lists.newArrayList();
        if (!validRoles.containsKey(row.getRoleNumber())) {
            msgs.add(ResManager.loadKDString("【角色基本信息】中不存在当前角色，或导入失败，请检查", "PermRoleInitValidateService_21", COMPONENT));
        }
        if (!funcNameMap.containsKey(row.getBuCaFuncName())) {
            msgs.add(ResManager.loadKDString("职能类型不存在", "PermRoleInitValidateService_27", COMPONENT));
        }
        return msgs;
    }

    private DimAndDataRangeBaseModel lackModel(String roleFuncKey) {
        // The key is split at its first '#': role number before it, function name after it.
        String roleNumber = roleFuncKey.substring(0, roleFuncKey.indexOf('#'));
        DimAndDataRangeBaseModel model = new DimAndDataRangeBaseModel();
        model.setRoleNumber(roleNumber);
        model.setRoleName(validRoles.get(roleNumber).getRoleName().getLocaleValue());
        model.setBuCaFuncName(roleFuncKey.substring(roleFuncKey.indexOf('#') + 1));
        return model;
    }

    /**
     * The values named in the data-range cells: struct value key ("dimId", or "dimId#structProjectId"
     * for org teams) → code → value id.
     */
    public static Map<String, Map<String, String>> resolveDimValues(Collection<DataRangeInitModel> ranges) {
        Map<String, List<String>> keyCodes = Maps.newHashMap();
        ranges.forEach(range -> range.getStructValueMap().forEach((key, cell) ->
                keyCodes.computeIfAbsent(key, k -> Lists.newArrayList()).addAll(codes(cell))));
        Map<Long, List<Triple<Long, String, Long>>> outOt = Maps.newHashMap();
        Map<String, Map<String, String>> result = PermInitServiceHelper.structDimInfoByNumber(keyCodes, outOt);
        // Only keys holding "#" are org-team keys.
        keyCodes.keySet().stream().filter(it -> it.contains("#")).forEach(key -> {
            String[] split = key.split("#");
            Map<String, String> found = result.computeIfAbsent(key, k -> Maps.newHashMap());
            outOt.getOrDefault(Long.valueOf(split[0]), Collections.emptyList()).stream()
                    .filter(it -> keyCodes.get(key).contains(it.getMiddle()))
                    .forEach(it -> found.putIfAbsent(it.getMiddle(), String.valueOf(it.getRight())));
        });
        return result;
    }

    /**
     * Function type name to id. If two types share a name, the later row wins.
     */
    private static Map<String, Long> queryFuncNames() {
        Map<String, Long> result = Maps.newHashMap();
        for (DynamicObject func : new HRBaseServiceHelper("hbss_hrbucafunc").query("id,name", new QFilter[0])) {
            result.put(func.getString("name"), func.getLong("id"));
        }
        return result;
    }

    /** The given values of a field that rows of the entity hold. */
    private static Set<String> existing(String entity, String field, Set<String> values) {
        // Removes null from the caller's set itself. An empty set returns an empty result without
        // a query.
        values.remove(null);
        if (values.isEmpty()) {
            return Collections.emptySet();
        }
        return Arrays.stream(new HRBaseServiceHelper(entity).query(field, new QFilter[] {new QFilter(field, "in", values)}))
                .map(it -> it.getString(field)).collect(Collectors.toSet());
    }

    private static Map<String, String> idByNumber(String entity, Set<String> numbers) {
        // If numbers repeat, the first id is kept, so the collector does not throw.
        return Arrays.stream(new HRBaseServiceHelper(entity).query("id,number", new QFilter[] {new QFilter("number", "in", numbers)}))
                .collect(Collectors.toMap(it -> it.getString("number"), it -> it.getString("id"), (a, b) -> a));
    }

    /** The codes of a cell listing "code【name】；code【name】；" (a plain code is taken as it is). */
    public static List<String> codes(String cell) {
        if (HRStringUtils.isEmpty(cell)) {
            return Collections.emptyList();
        }
        return Arrays.stream(cell.split("[；;\n]")).map(it -> it.contains("【") ? it.substring(0, it.indexOf('【')) : it)
                .map(String::trim).filter(HRStringUtils::isNotEmpty).collect(Collectors.toList());
    }

    private static void addMsg(Map<Integer, String> errMsgMap, int rowNum, List<String> msgs) {
        // A row that already has messages gets the new ones appended after "；" rather than
        // replaced.
        errMsgMap.merge(rowNum, String.join("；", msgs), (a, b) -> a + "；" + b);
    }

    private static <T> List<T> orEmpty(List<T> list) {
        // The empty list is immutable; callers only iterate it.
        return list == null ? Collections.emptyList() : list;
    }
}
