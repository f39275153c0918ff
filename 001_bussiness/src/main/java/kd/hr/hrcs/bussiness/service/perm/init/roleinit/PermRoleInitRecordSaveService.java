/*
 * Writes one role-initialization import into its stored hrcs_perminitrecord record. saveImportData
 * loads the record, empties its role entries, then refills them in turn from the record's role,
 * function, dimension, data range and field models, taking each row's error text from the
 * validation BO by the model's row number. The saveLacks rows for missing dimensions and data
 * ranges go into separate row error entries. Reference ids for apps, entities, admin groups, role
 * groups, orgs and business functions come from ids, which runs one query per call. The whole
 * record is saved once at the end, so the new rows replace the old ones.
 */
package kd.hr.hrcs.bussiness.service.perm.init.roleinit;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.perm.init.PermInitImportService;
import kd.hr.hrcs.bussiness.service.perm.init.PermRoleInitValidateService;
import kd.hr.hrcs.bussiness.service.perm.init.PermTemplateFieldMap;
import kd.hr.hrcs.common.model.perminit.DataRangeInitModel;
import kd.hr.hrcs.common.model.perminit.DimAndDataRangeBaseModel;
import kd.hr.hrcs.common.model.perminit.DimInitModel;
import kd.hr.hrcs.common.model.perminit.FieldPermInitModel;
import kd.hr.hrcs.common.model.perminit.FunctionItemInitModel;
import kd.hr.hrcs.common.model.perminit.PermRoleInitRecord;
import kd.hr.hrcs.common.model.perminit.PermRoleInitValidateBO;
import kd.hr.hrcs.common.model.perminit.RoleInitModel;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 保存角色初始化导入数据：把五个页签的行写进初始化记录（hrcs_perminitrecord）的角色分录，
 * 校验结果的错误写进各分录的错误信息及错误分录。
 */
public class PermRoleInitRecordSaveService {

    /**
     * Every entry in this list is emptied before each save; an entry left off would keep rows from
     * an earlier import beside the new ones.
     */
    private static final String[] ROLE_ENTRIES = {"rolebaseentry", "rolefuncentry", "rolefunccolerrorentry",
        "rolefuncrowerrorentry", "roledimentry", "roledimrowerrorentry", "roledataentry", "roledatarowerrorentry",
        "rolefieldentry"};

    public static void saveImportData(PermRoleInitRecord record) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_perminitrecord");
        DynamicObject recordDyn = helper.loadDynamicObject(record.getId());
        // A record that has not been validated gets a fresh BO instead of null, so its rows are
        // still written.
        PermRoleInitValidateBO validateBO = record.getValidateBO() == null ? new PermRoleInitValidateBO() : record.getValidateBO();
        Arrays.stream(ROLE_ENTRIES).forEach(it -> recordDyn.getDynamicObjectCollection(it).clear());
        // Passing null values loads every hbss_hrbucafunc row as a name → id map, shared by the
        // dimension, data range and lack rows; if two functions share a name, the first id
        // returned wins.
        Map<String, String> funcIds = ids("hbss_hrbucafunc", "name", null);
        saveRoles(recordDyn, orEmpty(record.getRoleInitModelList()), validateBO.getRoleErrMsgMap());
        saveFuncs(recordDyn, orEmpty(record.getFunctionItemInitModelList()), validateBO.getFunctionItemErrMsgMap());
        for (DimInitModel dim : orEmpty(record.getDimInitModelList())) {
            String errMsg = validateBO.getDimErrMsgBO().getErrMsgMap().get(dim.getRowNum());
            // One row is added per checked dimension that has an id, and each of them carries the
            // model's error text; a model with no such dimension adds no row, so its error is not
            // stored.
            dim.getDimCheckedMap().values().stream().filter(it -> it.isCheck() && it.getDimId() != null).forEach(checked -> {
                DynamicObject row = recordDyn.getDynamicObjectCollection("roledimentry").addNew();
                row.set("rdim_rolenumber", dim.getRoleNumber());
                row.set("rdim_bucafunc", funcIds.get(dim.getBuCaFuncName()));
                row.set("rdim_dimension", checked.getDimId());
                row.set("rdim_errormsg", errMsg);
            });
        }
        // Missing-dimension messages are keyed by model rather than by row number, so each one
        // becomes its own row error line.
        saveLacks(recordDyn, "roledimrowerrorentry", "rdimrow_", validateBO.getDimErrMsgBO().getLackMsgMap(), funcIds);
        saveDataRanges(recordDyn, orEmpty(record.getDataRangeInitModelList()),
                validateBO.getDataRangeInitValidateBO().getErrMsgMap(), funcIds);
        saveLacks(recordDyn, "roledatarowerrorentry", "rdatarow_", validateBO.getDataRangeInitValidateBO().getLackMsgMap(), funcIds);
        for (FieldPermInitModel field : orEmpty(record.getFieldPermInitModelList())) {
            DynamicObject row = recordDyn.getDynamicObjectCollection("rolefieldentry").addNew();
            row.set("rfield_rolenumber", field.getRoleNumber());
            // Each field row runs two queries. Because bos_entityobject is looked up by id, the
            // entity number doubles as its id and is kept only when that entity exists; an unknown
            // app or entity leaves the reference null.
            row.set("rfield_app", ids("bos_devportal_bizapp", "number", Collections.singleton(field.getAppNum())).get(field.getAppNum()));
            row.set("rfield_entitytype", ids("bos_entityobject", "id", Collections.singleton(field.getEntityNum())).get(field.getEntityNum()));
            row.set("rfield_propkey", field.getFieldNumber());
            row.set("rfield_canread", PermTemplateFieldMap.getFieldCustomEnable(field.getView()));
            row.set("rfield_canwrite", PermTemplateFieldMap.getFieldCustomEnable(field.getEdit()));
            row.set("rfield_errormsg", validateBO.getFieldPermInitValidateBO().getErrMsgMap().get(field.getRowNum()));
        }
        // Only this single save persists the cleared and refilled entries; nothing is written
        // before this point.
        helper.saveOne(recordDyn);
    }

    private static void saveRoles(DynamicObject recordDyn, List<RoleInitModel> roles, Map<Integer, String> errMsgMap) {
        // Gathers the creating admin group and every code in the view and edit open ranges of all
        // roles, so admin groups are fetched in one query and shared by all three reference
        // fields.
        Set<String> adminGroupNumbers = roles.stream().flatMap(it -> Stream.concat(Stream.of(it.getCreateAdminGrpNumber()),
                Stream.concat(codes(it.getOpenRangeWithView()).stream(), codes(it.getOpenRangeWithEdit()).stream())))
                .collect(Collectors.toSet());
        Map<String, String> adminGroups = ids("perm_admingroup", "number", adminGroupNumbers);
        Map<String, String> groups = ids("hrcs_rolegrp", "number", roles.stream().map(RoleInitModel::getRoleGroupNumber).collect(Collectors.toSet()));
        for (RoleInitModel role : roles) {
            DynamicObject row = recordDyn.getDynamicObjectCollection("rolebaseentry").addNew();
            row.set("rbase_number", role.getRoleNumber());
            // Name and remark take each language given in the sheet, falling back to the model's
            // current-language value.
            row.set("rbase_name", localeString(role, "roleName_", role.getRoleName()));
            row.set("rbase_remark", localeString(role, "roleRemark_", role.getRoleRemark()));
            row.set("rbase_group", groups.get(role.getRoleGroupNumber()));
            row.set("rbase_property", role.getRoleProperty());
            row.set("rbase_isintersection", role.getRoleCBisIntersection());
            row.set("rbase_usescope", role.getUseScope());
            row.set("rbase_createadmingrp", adminGroups.get(role.getCreateAdminGrpNumber()));
            // Codes with no matching admin group are dropped without an error, and codes that
            // resolve to the same group are added once.
            addRefs(row.getDynamicObjectCollection("rbase_openscopeview"), codes(role.getOpenRangeWithView()), adminGroups);
            addRefs(row.getDynamicObjectCollection("rbase_openscopeedit"), codes(role.getOpenRangeWithEdit()), adminGroups);
            row.set("rbase_errormsg", errMsgMap.get(role.getRowNum()));
        }
    }

    /**
     * One function row per checked role; a row error goes to the row error entry, a role column error
     * (row 4 of the sheet, keyed by column) to the column error entry of that role.
     */
    private static void saveFuncs(DynamicObject recordDyn, List<FunctionItemInitModel> funcs, Map<Integer, Map<Integer, String>> errMsgMap) {
        // Only rows with an app number feed the app and entity lookups. The loop below still walks
        // every row, so rows without one still record role column errors, but they add no function
        // rows and no row errors.
        List<FunctionItemInitModel> rows = funcs.stream().filter(it -> HRStringUtils.isNotEmpty(it.getAppNum())).collect(Collectors.toList());
        Map<String, String> apps = ids("bos_devportal_bizapp", "number", rows.stream().map(FunctionItemInitModel::getAppNum).collect(Collectors.toSet()));
        Set<String> entityNums = rows.stream().map(FunctionItemInitModel::getEntityNum).collect(Collectors.toSet());
        Map<String, String> items = Arrays.stream(new HRBaseServiceHelper("perm_functionperm").query("entitytype.id,permitem.id,permitem.name",
                new QFilter[] {new QFilter("entitytype", "in", entityNums)})).collect(Collectors.toMap(
                it -> it.getString("entitytype.id") + "#" + it.getString("permitem.name"), it -> it.getString("permitem.id"), (a, b) -> a));
        Map<String, String> entities = ids("bos_entityobject", "id", entityNums);
        Map<Integer, String> colErrors = errMsgMap.getOrDefault(4, Collections.emptyMap());
        Map<String, String> roleColErrors = Maps.newLinkedHashMap();
        for (FunctionItemInitModel func : funcs) {
            String appId = apps.get(func.getAppNum());
            String permItemId = items.get(func.getEntityNum() + "#" + func.getName());
            // The entity counts as found only when the app resolved and the entity number matched
            // a bos_entityobject id.
            boolean entityExists = appId != null && entities.containsKey(func.getEntityNum());
            for (Map.Entry<String, Pair<Integer, Boolean>> role : func.getRoleCheckedMap().entrySet()) {
                String colError = colErrors.get(role.getValue().getLeft());
                if (colError != null) {
                    // If several function rows report a column error for the same role, the last
                    // message wins. The linked map keeps roles in the order they were first seen.
                    roleColErrors.put(role.getKey(), colError);
                }
                // A checked cell whose entity or permission item did not resolve adds nothing
                // here; such a row shows up only through its row error.
                if (Boolean.TRUE.equals(role.getValue().getRight()) && entityExists && permItemId != null) {
                    DynamicObject row = recordDyn.getDynamicObjectCollection("rolefuncentry").addNew();
                    row.set("rfunc_rolenumber", role.getKey());
                    row.set("rfunc_app", appId);
                    row.set("rfunc_entitytype", func.getEntityNum());
                    row.set("rfunc_permitem", permItemId);
                }
            }
            // A row-level error is stored under column 0 of that row's inner map.
            String rowError = errMsgMap.getOrDefault(func.getRowNum(), Collections.emptyMap()).get(0);
            if (rowError != null && HRStringUtils.isNotEmpty(func.getAppNum())) {
                DynamicObject row = recordDyn.getDynamicObjectCollection("rolefuncrowerrorentry").addNew();
                row.set("rfuncrow_app", appId);
                // The entity is kept only when it resolved, so the error row never points at an
                // unknown entity.
                row.set("rfuncrow_entitytype", entityExists ? func.getEntityNum() : null);
                row.set("rfuncrow_permitem", permItemId);
                row.set("rfuncrow_errormsg", rowError);
            }
        }
        roleColErrors.forEach((roleNumber, msg) -> {
            DynamicObject row = recordDyn.getDynamicObjectCollection("rolefunccolerrorentry").addNew();
            row.set("rfunccol_rolenumber", roleNumber);
            row.set("rfunccol_errormsg", msg);
        });
    }

    private static void saveDataRanges(DynamicObject recordDyn, List<DataRangeInitModel> ranges, Map<Integer, String> errMsgMap,
                                       Map<String, String> funcIds) {
        // A code found among these tips stands for all values of the dimension; it is stored with
        // isall true and no dimension value.
        Collection<String> allTips = new PermInitImportService().getAllDimValTip();
        Map<String, Map<String, String>> dimValues = PermRoleInitValidateService.resolveDimValues(ranges);
        // Org codes from all ranges are resolved in one query; unknown codes are dropped by
        // addRefs.
        Set<String> orgNumbers = ranges.stream().flatMap(it -> codes(it.getOrgRange()).stream()).collect(Collectors.toSet());
        Map<String, String> orgs = ids("bos_org", "number", orgNumbers);
        for (DataRangeInitModel range : ranges) {
            DynamicObject row = recordDyn.getDynamicObjectCollection("roledataentry").addNew();
            row.set("rdata_rolenumber", range.getRoleNumber());
            row.set("rdata_bucafunc", funcIds.get(range.getBuCaFuncName()));
            addRefs(row.getDynamicObjectCollection("rdata_orgrange"), codes(range.getOrgRange()), orgs);
            row.set("rdata_errormsg", errMsgMap.get(range.getRowNum()));
            // Keys are "dimensionId" or "dimensionId#structProjectId". For example, "1001#2002"
            // stores dimension 1001 and structure project 2002, while "1001" leaves the project
            // null. A non-numeric part makes Long.valueOf throw.
            range.getStructValueMap().forEach((key, cell) -> {
                String[] split = key.split("#");
                Map<String, String> found = dimValues.getOrDefault(key, Collections.emptyMap());
                for (String code : codes(cell)) {
                    boolean isAll = allTips.contains(code);
                    // A code that is neither an all-values tip nor resolved by resolveDimValues is
                    // skipped without a row or a message.
                    if (!isAll && !found.containsKey(code)) {
                        continue;
                    }
                    DynamicObject value = row.getDynamicObjectCollection("roledatavalentry").addNew();
                    value.set("rdata_dimension", Long.valueOf(split[0]));
                    value.set("rdata_dimval", isAll ? null : found.get(code));
                    value.set("rdata_isall", isAll);
                    value.set("rdata_structproject", split.length > 1 ? Long.valueOf(split[1]) : null);
                }
            });
        }
    }

    private static void saveLacks(DynamicObject recordDyn, String entry, String prefix, Map<DimAndDataRangeBaseModel, String> lackMsgMap,
                                  Map<String, String> funcIds) {
        // Field names are the prefix plus a suffix, for example "rdimrow_" gives
        // rdimrow_rolenumber. A role or function name that is not found leaves that reference
        // null.
        lackMsgMap.forEach((lack, msg) -> {
            DynamicObject row = recordDyn.getDynamicObjectCollection(entry).addNew();
            row.set(prefix + "rolenumber", lack.getRoleNumber());
            row.set(prefix + "bucafunc", funcIds.get(lack.getBuCaFuncName()));
            row.set(prefix + "errormsg", msg);
        });
    }

    /** The name or remark in every enabled language given in the sheet, else the current one. */
    private static LocaleString localeString(RoleInitModel role, String prefix, LocaleString current) {
        LocaleString result = new LocaleString();
        if (role.getMulLangMap() != null) {
            role.getMulLangMap().forEach((key, value) -> {
                // Keys look like prefix plus language code: with the prefix "roleName_", the key
                // "roleName_zh_CN" stores its text under "zh_CN". Empty texts are skipped.
                if (key.startsWith(prefix) && HRStringUtils.isNotEmpty(value)) {
                    result.put(key.substring(prefix.length()), value);
                }
            });
        }
        // The current value is used only when the sheet gave no language at all.
        if (result.isEmpty() && current != null && current.getLocaleValue() != null) {
            result.setLocaleValue(current.getLocaleValue());
        }
        return result;
    }

    private static void addRefs(DynamicObjectCollection refs, List<String> codes, Map<String, String> ids) {
        // distinct runs after the lookup, so two codes that resolve to the same id add one
        // reference.
        codes.stream().map(ids::get).filter(it -> it != null).distinct()
                .forEach(id -> refs.addNew().set("fbasedataid", id));
    }

    /** field value → id of the rows of an entity with those values (all rows when values is null). */
    private static Map<String, String> ids(String entity, String field, Set<String> values) {
        // Only null means no filter; an empty set is still sent as an "in" filter. When several
        // rows share a field value, the first id returned is kept.
        QFilter[] filters = values == null ? new QFilter[0] : new QFilter[] {new QFilter(field, "in", values)};
        return Arrays.stream(new HRBaseServiceHelper(entity).query("id," + field, filters))
                .collect(Collectors.toMap(it -> it.getString(field), it -> it.getString("id"), (a, b) -> a));
    }

    private static List<String> codes(String cell) {
        return PermRoleInitValidateService.codes(cell);
    }

    private static <T> List<T> orEmpty(List<T> list) {
        // Lets callers loop over a missing model list as an empty one.
        return list == null ? Collections.emptyList() : list;
    }
}
