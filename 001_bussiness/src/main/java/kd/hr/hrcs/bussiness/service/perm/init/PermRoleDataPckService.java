/*
 * Turns the rows of a multi-sheet role import workbook into a PermRoleInitRecord, with one model
 * list per sheet, while collecting validation messages for each row. getExcelRowData stores the
 * caller's shared maps in fields, splits the rows by their sheetKey and hands each group to a
 * sheet reader. Each reader builds models, counts distinct roles into roleCountMap, checks
 * required cells and files failures under its own sheet key in logMap. The role list must be read
 * before the function sheet, because the function reader reuses the role list's role set and
 * merges the role-number errors gathered there into colErrorMap at row 4. Public lookups at the
 * end map localized labels to stored codes.
 */
package kd.hr.hrcs.bussiness.service.perm.init;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.inte.api.EnabledLang;
import kd.bos.inte.service.InteServiceImpl;
import kd.bos.lang.Lang;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.common.model.perminit.DataRangeInitModel;
import kd.hr.hrcs.common.model.perminit.DimInitCheckedBO;
import kd.hr.hrcs.common.model.perminit.DimInitModel;
import kd.hr.hrcs.common.model.perminit.ExcelCellInfo;
import kd.hr.hrcs.common.model.perminit.FieldPermInitModel;
import kd.hr.hrcs.common.model.perminit.FunctionItemInitModel;
import kd.hr.hrcs.common.model.perminit.PermRoleInitRecord;
import kd.hr.hrcs.common.model.perminit.RoleInitModel;

import org.apache.commons.lang3.tuple.Pair;

/**
 * @Description 角色数据导入
 */
public class PermRoleDataPckService {

    /**
     * Role numbers whose tick columns are read on each function-permission row. The constructor
     * sets it, and nothing in this class reassigns it afterwards.
     */
    private Set<String> roleSet;

    public PermRoleDataPckService(Set<String> roleSet) {
        this.roleSet = roleSet;
    }

    /**
     * Maps a sheet key to a map of row number to message for required-field failures. The initial
     * empty map is replaced by the caller's map on every getExcelRowData call, and each sheet
     * reader then puts its own fresh row map under its sheet key.
     */
    private Map<String, Map<Integer, String>> logMap = Maps.newHashMapWithExpectedSize(16);

    /**
     * Role numbers of role-dimension rows that failed the required check. Unlike the other maps,
     * it is created with the instance and never reassigned, so it keeps growing across repeated
     * getExcelRowData calls on one instance, and every record gets this same set.
     */
    private Set<String> errorRoleSet = Sets.newHashSetWithExpectedSize(16);

    /**
     * Maps a role number to a column index. It is used only to build the default function row when
     * the function sheet yields no usable rows.
     */
    private Map<String, Integer> funcRoleMap;

    /**
     * Maps a row number to a list of (column index, message) pairs for bad function-sheet cells.
     * Rows present here are dropped from the function model list, and row 4 also receives the
     * role-number errors from the role list.
     */
    private Map<Integer, List<Pair<Integer, String>>> colErrorMap;

    /**
     * Read from the header table in getExcelRowData. When it is true, function-sheet row 4 is
     * skipped, role columns are located through roleFunList, and getFunCol adds one more column.
     */
    private boolean hasErrorLine = false;
    /**
     * sheet页的需导入角色数量map
     */
    private Map<String, Set<String>> roleCountMap;

    /**
     * Maps a row number to one dimension-tick message. A second bad cell in the same row writes
     * the same text again.
     */
    private Map<Integer, String> dimErrorMap;

    /**
     * Header cells of the function sheet. When hasErrorLine is set, a role's column index is found
     * by matching a cell's name against the role number.
     */
    List<ExcelCellInfo> roleFunList;

    /**
     * Maps an entity number to the names of its mandatory dimensions. It is filled from the
     * function sheet's entities after that sheet's rows are read.
     */
    private Map<String, List<String>> dimMustMap;

    /**
     * 组装excel用数据（从exceldata里组装）
     */
    public PermRoleInitRecord getExcelRowData(List<ImportBillData> rowDataList, Long id,
                                              Map<String, Map<Integer, String>> logMap,
                                              Map<String, Integer> funcRoleMap,
                                              Map<Integer, List<Pair<Integer, String>>> colErrorMap,
                                              Table<String, Integer, List<ExcelCellInfo>> headerTb,
                                              Map<String, Set<String>> roleMap,
                                              Map<Integer, String> dimErrorMap,
                                              List<ExcelCellInfo> roleFunList,
                                              Map<String, List<String>> dimMustMap) {
        // The record id is taken straight from the argument.
        PermRoleInitRecord permRoleInitRecord = new PermRoleInitRecord();
        permRoleInitRecord.setId(id);
        // All passed maps and lists are kept by reference, so the readers below write into the
        // caller's objects, and the caller sees every message and count after this method returns.
        this.logMap = logMap;
        this.funcRoleMap = funcRoleMap;
        this.colErrorMap = colErrorMap;
        this.roleCountMap = roleMap;
        this.dimErrorMap = dimErrorMap;
        this.roleFunList = roleFunList;
        this.dimMustMap = dimMustMap;
        // Header cells stored at row key importRoleList, column 2. Index 2 of that list carries
        // the error-row flag, so a non-empty list needs at least three cells.
        List<ExcelCellInfo> excelCellInfos = headerTb.get("importRoleList", 2);
        if (CollectionUtils.isNotEmpty(excelCellInfos)) {
            // When the header list is empty, the flag keeps its previous value, which is false on
            // a fresh instance.
            hasErrorLine = excelCellInfos.get(2).isHasErrorLine();
        }
        // Holds role-list errors keyed by function-sheet column. The role list reader fills it and
        // the end of the function reader consumes it.
        Map<Integer, String> errRoleMap = Maps.newHashMapWithExpectedSize(16);
        // 角色基本信息
        List<ImportBillData> roleList = rowDataList.stream()
                .filter(
                        it -> it.getData().getString("sheetKey").equals("importRoleList"))
                .collect(Collectors.toList());
        // 角色功能权限
        List<ImportBillData> roleFuncPermList = rowDataList.stream()
                .filter(
                        it -> it.getData().getString("sheetKey").equals("importRoleFunc"))
                .collect(Collectors.toList());
        // 角色维度
        List<ImportBillData> roleDimList = rowDataList.stream()
                .filter(
                        it -> it.getData().getString("sheetKey").equals("importRoleDim"))
                .collect(Collectors.toList());
        // 角色自定义业务组织范围
        List<ImportBillData> roleDataRangeList = rowDataList.stream()
                .filter(
                        it -> it.getData().getString("sheetKey").equals("importRoleDataRange"))
                .collect(Collectors.toList());
        // 角色字段权限
        List<ImportBillData> roleFieldList = rowDataList.stream()
                .filter(
                        it -> it.getData().getString("sheetKey").equals("importRoleFp"))
                .collect(Collectors.toList());

        // Order matters here. The role list must run first so that roleCountMap already holds its
        // role set and errRoleMap holds its errors before the function reader copies the set and
        // merges the errors.
        permRoleInitRecord.setRoleInitModelList(getExcelRoleList(roleList, errRoleMap));
        permRoleInitRecord.setFunctionItemInitModelList(getExcelRoleFuncPerm(
                roleFuncPermList, errRoleMap));
        // The dimension, data-range and field readers do not depend on each other; they only need
        // the shared maps set above.
        permRoleInitRecord.setDimInitModelList(getExcelRoleDim(roleDimList));
        permRoleInitRecord.setDataRangeInitModelList(getExcelRoleDataRange(roleDataRangeList));
        permRoleInitRecord.setFieldPermInitModelList(getExcelRoleField(roleFieldList));
        // Only the dimension reader writes errorRoleSet, so it holds the role numbers of dimension
        // rows that are missing a required cell.
        permRoleInitRecord.setErrorRoleSet(errorRoleSet);
        return permRoleInitRecord;
    }

    /**
     * Builds one model per data-range row. Rows missing the role number, function type or org
     * range are reported in logMap and left out of the list.
     */
    private List<DataRangeInitModel> getExcelRoleDataRange(List<ImportBillData> roleDataRangeList) {
        List<DataRangeInitModel> dataRangeInitModelList = Lists.newArrayListWithExpectedSize(16);
        if (CollectionUtils.isEmpty(roleDataRangeList)) {
            return dataRangeInitModelList;
        }
        // This counter gives each row without a role number its own key ("0", "1", ...), so each
        // such row counts as a separate role in roleCountMap. For example, rows R1, blank, R1,
        // blank yield the set {R1, 0, 1}.
        int roleCount = 0;
        Map<Integer, String> checkEmptyRow = Maps.newHashMapWithExpectedSize(16);
        // The message map is registered before the loop, so this sheet has an entry in logMap
        // whenever it has rows, even if no row fails.
        logMap.put("importRoleDataRange", checkEmptyRow);
        for (ImportBillData importBillData : roleDataRangeList) {
            JSONObject data = importBillData.getData();
            // 行号
            int rowNum = data.getInteger("rowNum");
            DataRangeInitModel dataRangeInitModel = new DataRangeInitModel();
            dataRangeInitModel.setRowNum(rowNum);
            // 角色编码
            dataRangeInitModel.setRoleNumber(data.getString("roleNumber"));
            if (HRStringUtils.isNotEmpty(dataRangeInitModel.getRoleNumber())) {
                roleCountMap.computeIfAbsent("importRoleDataRange", key -> Sets.newHashSet())
                        .add(dataRangeInitModel.getRoleNumber());
            } else {
                roleCountMap.computeIfAbsent("importRoleDataRange", key -> Sets.newHashSet())
                        .add(String.valueOf(roleCount++));
            }
            // 角色名称
            dataRangeInitModel.setRoleName(data.getString("roleName"));
            // 业务组织范围
            dataRangeInitModel.setOrgRange(data.getString("orgRange"));
            // 职能类型
            dataRangeInitModel.setBuCaFuncName(data.getString("buCaFuncName"));

            // 维度
            Map<String, String> dimMap = Maps.newHashMapWithExpectedSize(16);
            // Each dim element names an id, a type and the column keys. Elements with ot equal to
            // "Y" are keyed by id + "#" + type and read from their oldCode column; the rest are
            // keyed by id alone and read from their code column. For id 12 and type org, the key
            // is "12#org". A missing dim array leaves the map empty.
            JSONArray dim = data.getJSONArray("dim");
            if (Objects.nonNull(dim)) {
                for (Object obj : dim) {
                    HashMap<String, Object> dimCode = (HashMap<String, Object>) obj;
                    String ot = (String) dimCode.get("ot");
                    if (HRStringUtils.equals("Y", ot)) {
                        String key = dimCode.get("id") + "#" + dimCode.get("type");
                        dimMap.put(key, data.getString((String) dimCode.get("oldCode")));
                    } else {
                        String key = String.valueOf(dimCode.get("id"));
                        dimMap.put(key, data.getString((String) dimCode.get("code")));
                    }
                }
            }
            dataRangeInitModel.setStructValueMap(dimMap);
            // A row that fails the check is left out of the list but has already been counted in
            // roleCountMap above.
            if (checkEmptyDataRangeRow(dataRangeInitModel, checkEmptyRow)) {
                dataRangeInitModelList.add(dataRangeInitModel);
            }
        }
        return dataRangeInitModelList;
    }

    /**
     * Builds one model per dimension row, with a tick state for every dimension code named in the
     * row's dimExcelName object.
     */
    private List<DimInitModel> getExcelRoleDim(List<ImportBillData> roleDimList) {
        List<DimInitModel> dimInitModelList = Lists.newArrayListWithExpectedSize(16);
        if (CollectionUtils.isEmpty(roleDimList)) {
            return dimInitModelList;
        }
        Map<Integer, String> checkEmptyRow = Maps.newHashMapWithExpectedSize(16);
        logMap.put("importRoleDim", checkEmptyRow);
        int roleCount = 0;
        // The map from dimension code to id is fetched once per call. A code absent from it leaves
        // that dimension's id null.
        Map<String, Long> dims = new PermInitImportService().getDims(true);
        for (ImportBillData importBillData : roleDimList) {
            JSONObject data = importBillData.getData();
            // 行号
            int rowNum = data.getInteger("rowNum");
            // Keyed by dimension code. Each entry keeps the sheet name, column and id that later
            // checks use for their messages.
            Map<String, DimInitCheckedBO> dimCheckedMap = Maps.newHashMapWithExpectedSize(16);
            DimInitModel dimInitModel = new DimInitModel();
            dimInitModel.setRowNum(rowNum);
            // 角色编码
            dimInitModel.setRoleNumber(data.getString("roleNumber"));
            if (HRStringUtils.isNotEmpty(dimInitModel.getRoleNumber())) {
                roleCountMap.computeIfAbsent("importRoleDim", key -> Sets.newHashSet())
                        .add(dimInitModel.getRoleNumber());
            } else {
                roleCountMap.computeIfAbsent("importRoleDim", key -> Sets.newHashSet())
                        .add(String.valueOf(roleCount++));
            }
            // 角色名称
            dimInitModel.setRoleName(data.getString("roleName"));
            dimInitModel.setBuCaFuncName(data.getString("buCaFuncName"));
            JSONObject column = data.getJSONObject("column");
            JSONObject dimExcelName = data.getJSONObject("dimExcelName");
            // dimExcelName drives this loop, so a dimension listed there but missing from the
            // column object gets a null column number.
            for (String dimCode : dimExcelName.keySet()) {
                DimInitCheckedBO dimInitCheckedBO = new DimInitCheckedBO();
                dimInitCheckedBO.setDimName(dimExcelName.getString(dimCode));
                dimInitCheckedBO.setColNum(column.getInteger(dimCode));
                dimInitCheckedBO.setDimId(dims.get(dimCode));
                dimCheckedMap.put(dimCode, dimInitCheckedBO);
                //勾选是否为√
                String check = data.getString(dimCode);
                // There are three cases. "√" gives true, an empty cell gives false, and any other
                // text gives false plus a row message in dimErrorMap. For example, "x" in a
                // dimension cell marks that dimension unchecked and records the error for the row.
                if (HRStringUtils.isNotEmpty(check) && !"√".equals(check)) {
                    dimInitCheckedBO.setCheck(false);
                    dimErrorMap.put(
                            rowNum, ResManager.loadKDString(
                                    "存在错误数据，请按要求打√选择维度列",
                                    "PermRoleDataPckService_24", "hrmp-hrcs-business"));
                } else {
                    dimInitCheckedBO
                            .setCheck(HRStringUtils.isNotEmpty(check) && "√".equals(check));
                }
            }
            dimInitModel.setDimCheckedMap(dimCheckedMap);
            // Rows that fail the required check also put their role number into errorRoleSet. Rows
            // with only tick errors are still kept, because their error lives in dimErrorMap.
            if (checkEmptyDimRow(dimInitModel, checkEmptyRow)) {
                dimInitModelList.add(dimInitModel);
            } else {
                errorRoleSet.add(dimInitModel.getRoleNumber());
            }
        }
        return dimInitModelList;
    }

    /**
     * Builds one model per field-permission row. Role number, app, entity, field, view and edit
     * must all be filled for the row to be kept.
     */
    private List<FieldPermInitModel> getExcelRoleField(List<ImportBillData> roleFieldList) {
        List<FieldPermInitModel> fieldPermInitModelList = Lists.newArrayListWithExpectedSize(16);
        if (CollectionUtils.isEmpty(roleFieldList)) {
            return fieldPermInitModelList;
        }
        Map<Integer, String> checkEmptyRow = Maps.newHashMapWithExpectedSize(16);
        logMap.put("importRoleFp", checkEmptyRow);
        int roleCount = 0;
        for (ImportBillData importBillData : roleFieldList) {
            JSONObject data = importBillData.getData();
            // 行号
            int rowNum = data.getInteger("rowNum");
            FieldPermInitModel fieldPermInitModel = new FieldPermInitModel();
            fieldPermInitModel.setRowNum(rowNum);
            // 角色编码
            fieldPermInitModel.setRoleNumber(data.getString("roleNumber"));
            if (HRStringUtils.isNotEmpty(fieldPermInitModel.getRoleNumber())) {
                roleCountMap.computeIfAbsent("importRoleFp", key -> Sets.newHashSet())
                        .add(fieldPermInitModel.getRoleNumber());
            } else {
                roleCountMap.computeIfAbsent("importRoleFp", key -> Sets.newHashSet())
                        .add(String.valueOf(roleCount++));
            }
            // 角色名称
            fieldPermInitModel.setRoleName(data.getString("roleName"));
            // 应用编码
            fieldPermInitModel.setAppNum(data.getString("appNum"));
            // 应用名称
            fieldPermInitModel.setAppName(data.getString("appName"));
            // 实体编码
            fieldPermInitModel.setEntityNum(data.getString("entityNum"));
            // 实体名称
            fieldPermInitModel.setEntityName(data.getString("entityName"));
            // 字段编码
            fieldPermInitModel.setFieldNumber(data.getString("fieldNumber"));
            // 字段名称
            fieldPermInitModel.setFieldName(data.getString("fieldName"));
            // 查看
            fieldPermInitModel.setView(data.getString("view"));
            // 编辑
            fieldPermInitModel.setEdit(data.getString("edit"));
            // View and edit are kept as raw strings; this method checks only that they are
            // present, not what they contain.
            if (checkEmptyFieldRow(fieldPermInitModel, checkEmptyRow)) {
                fieldPermInitModelList.add(fieldPermInitModel);
            }
        }
        return fieldPermInitModelList;
    }

    /**
     * Builds one model per function-permission row, each holding a (column, ticked) pair per role.
     * Afterwards it fills dimMustMap from the entities seen and merges the role-list errors into
     * colErrorMap.
     */
    private List<FunctionItemInitModel> getExcelRoleFuncPerm(List<ImportBillData> roleFuncPermList,
                                                             Map<Integer, String> errRoleMap) {
        List<FunctionItemInitModel> functionItemInitModelList = Lists.newArrayListWithExpectedSize(16);
        // With no rows, a single unchecked default row is returned, and both dimMustMap and
        // errRoleMap are left untouched on this path.
        if (CollectionUtils.isEmpty(roleFuncPermList)) {
            initFuncList(functionItemInitModelList);
            return functionItemInitModelList;
        }
        Set<String> entitySet = Sets.newHashSetWithExpectedSize(16);
        // The function sheet's entry is the role list's own set object, not a count of its own
        // rows. It is null if the role list produced no rows.
        roleCountMap.put("importRoleFunc", roleCountMap.get("importRoleList"));
        Map<Integer, String> checkEmptyRow = Maps.newHashMapWithExpectedSize(16);
        logMap.put("importRoleFunc", checkEmptyRow);
        for (ImportBillData importBillData : roleFuncPermList) {
            FunctionItemInitModel functionItemInitModel = new FunctionItemInitModel();
            JSONObject data = importBillData.getData();
            // 行号
            int rowNum = data.getInteger("rowNum");
            // 有错误行时跳过第4行
            if (hasErrorLine && rowNum == 4) {
                // Skipped rows add no entity to entitySet and create no model.
                continue;
            }
            // Entity numbers are gathered before the row checks, so even rows rejected later
            // decide which entities get mandatory dimensions.
            entitySet.add(data.getString("entityNum"));
            functionItemInitModel.setRowNum(rowNum);
            // 云编码
            functionItemInitModel.setCloudNum(data.getString("cloudNum"));
            // 云名称
            functionItemInitModel.setCloudName(data.getString("cloudName"));
            // 应用编码
            functionItemInitModel.setAppNum(data.getString("appNum"));
            // 应用名称
            functionItemInitModel.setAppName(data.getString("appName"));
            // 业务对象编码
            functionItemInitModel.setEntityNum(data.getString("entityNum"));
            // 业务对象名称
            functionItemInitModel.setEntityName(data.getString("entityName"));
            // 权限项名称
            functionItemInitModel.setName(data.getString("name"));
            functionItemInitModel.setBuCaFuncName(data.getString("buCaFuncName"));

            // <角色编码,<列号,勾选是否为√>>
            Map<String, Pair<Integer, Boolean>> roleCheckedMap = Maps
                    .newHashMapWithExpectedSize(16);
            // String类型的列号
            JSONObject column = data.getJSONObject("column");
            // 角色列是动态加的
            if (hasErrorLine) {
                // 把角色列单独处理
                for (String roleNum : roleSet) {
                    // Each role's column is found through the header cells: the first cell whose
                    // name equals the role number gives the column index, and the row data is read
                    // with that index as a string key. A role with no matching cell gets no entry
                    // in roleCheckedMap.
                    Optional<ExcelCellInfo> any = roleFunList.stream()
                            .filter(it -> HRStringUtils.isNotEmpty(it.getName()) && it.getName()
                                    .equals(roleNum)).findAny();
                    if (any.isPresent()) {
                        int colIndex = any.get().getColIndex();
                        // For example, a role whose header cell is at index 7 is read from key
                        // "7".
                        String check = data.getString(colIndex + "");
                        if (HRStringUtils.isNotEmpty(check) && !"√".equals(check)) {
                            // Messages build up per row, with one pair per bad column. The first
                            // error in a row creates the list.
                            List<Pair<Integer, String>> pairs = colErrorMap.get(rowNum);
                            if (pairs == null) {
                                pairs = Lists.newArrayList(Pair.of(colIndex, ResManager.loadKDString(
                                        "存在错误数据，请按要求打√选择权限项",
                                        "PermRoleDataPckService_23", "hrmp-hrcs-business")));
                            } else {
                                pairs.add(Pair.of(colIndex, ResManager.loadKDString(
                                        "存在错误数据，请按要求打√选择权限项",
                                        "PermRoleDataPckService_23", "hrmp-hrcs-business")));
                            }
                            //非√，不是空
                            colErrorMap.put(rowNum, pairs);
                        } else {
                            // An empty cell is stored as unticked, keeping its column index for
                            // later use.
                            if ("√".equals(check)) {
                                //true
                                roleCheckedMap.put(roleNum, Pair.of(colIndex, true));
                            } else {
                                // false
                                roleCheckedMap.put(roleNum, Pair.of(colIndex, false));
                            }
                        }
                    }
                }
            } else {
                // Without an error line, the row data is keyed by role number, and the column
                // index comes from the row's column object, which gives null for a role absent
                // from it.
                for (String roleNum : roleSet) {
                    //勾选是否为√
                    String check = data.getString(roleNum);
                    Integer integer = column.getInteger(roleNum);
                    if (HRStringUtils.isNotEmpty(check) && !"√".equals(check)) {
                        List<Pair<Integer, String>> pairs = colErrorMap.get(rowNum);
                        if (pairs == null) {
                            pairs = Lists.newArrayList(Pair.of(integer, ResManager.loadKDString(
                                    "存在错误数据，请按要求打√选择权限项",
                                    "PermRoleDataPckService_23", "hrmp-hrcs-business")));
                        } else {
                            pairs.add(Pair.of(integer, ResManager.loadKDString(
                                    "存在错误数据，请按要求打√选择权限项",
                                    "PermRoleDataPckService_23", "hrmp-hrcs-business")));
                        }
                        //非√，不是空
                        colErrorMap.put(rowNum, pairs);
                    } else {
                        if ("√".equals(check)) {
                            //true
                            roleCheckedMap.put(roleNum, Pair.of(integer, true));
                        } else {
                            // false
                            roleCheckedMap.put(roleNum, Pair.of(integer, false));
                        }
                    }
                }
            }
            // Same three-way rule as above: "√" is true, empty is false, and other text records a
            // column error instead of an entry.
            functionItemInitModel.setRoleCheckedMap(roleCheckedMap);
            // A row is kept only if its required cells are filled and colErrorMap has no entry for
            // its row number, which includes entries the caller's map held before this call.
            if (checkEmptyFuncRow(functionItemInitModel, checkEmptyRow) && !colErrorMap
                    .containsKey(rowNum)) {
                functionItemInitModelList.add(functionItemInitModel);
            }
        }
        // The default row is added only when every row was skipped or rejected.
        initFuncList(functionItemInitModelList);
        // putAll overwrites entries for the same entity that the caller's map already held.
        dimMustMap.putAll(initDimMap(entitySet));
        // This must run after the row loop, because it may add to row 4's pair list, which the
        // loop could have created.
        initEmpRoleErr(errRoleMap);
        return functionItemInitModelList;
    }

    /**
     * Asks PermRoleFuncService for each entity's dimension settings and keeps, per entity, the
     * names from entryentity rows marked ismust. Entities without mandatory rows get no key, and a
     * null answer gives an empty map.
     */
    private Map<String, List<String>> initDimMap(Set<String> entitySet) {
        Map<String, List<String>> result = Maps.newHashMapWithExpectedSize(16);
        Map<String, DynamicObject> dimMap = new PermRoleFuncService().getDimMap(entitySet);
        if (dimMap != null) {
            for (Map.Entry<String, DynamicObject> entry : dimMap.entrySet()) {
                DynamicObjectCollection dimEntry = entry.getValue().getDynamicObjectCollection("entryentity");
                for (DynamicObject row : dimEntry) {
                    boolean isMust = row.getBoolean("ismust");
                    String name = row.getString("dimension.name");
                    if (isMust) {
                        List<String> dimList = result.computeIfAbsent(entry.getKey(), key -> Lists.newArrayListWithExpectedSize(16));
                        dimList.add(name);
                    }
                }
            }
            return result;
        } else {
            return Maps.newHashMap();
        }
    }

    /**
     * Merges role-list errors into colErrorMap row 4, keyed by column. If row 4 already has a pair
     * for the column, the new text is appended to its message; otherwise a new pair is added, or
     * row 4's list is created. For example, key 9 with an existing pair (9, "A") becomes (9, "A"
     * followed by the role message).
     */
    private void initEmpRoleErr(Map<Integer, String> errRoleMap) {
        if (errRoleMap != null && errRoleMap.size() > 0) {
            errRoleMap.forEach((key, value) -> {
                List<Pair<Integer, String>> pairs = colErrorMap.get(4);
                if (pairs != null && pairs.size() > 0) {
                    Optional<Pair<Integer, String>> first = pairs.stream()
                            .filter(it -> it.getLeft().equals(key))
                            .findFirst();
                    if (first.isPresent()) {
                        Pair<Integer, String> pair = first.get();
                        String concat = pair.getRight().concat(value);
                        // The existing pair is replaced within the list, so the change is visible
                        // through colErrorMap without putting the list back.
                        pairs.set(pairs.indexOf(pair), Pair.of(pair.getLeft(), concat));
                    } else {
                        pairs.add(Pair.of(key, value));
                    }
                } else {
                    colErrorMap.put(4, Lists.newArrayList(Pair.of(key, value)));
                }
            });
        }
    }

    /**
     * Only when the list is empty, adds one row numbered 4 with every role from funcRoleMap
     * unticked at its mapped column, so the record always holds at least one function row.
     */
    private void initFuncList(List<FunctionItemInitModel> functionItemInitModelList) {
        if (functionItemInitModelList.size() == 0) {
            FunctionItemInitModel funcInitModel = new FunctionItemInitModel();
            Map<String, Pair<Integer, Boolean>> roleCheckedMap = Maps.newHashMapWithExpectedSize(16);
            funcRoleMap.forEach((key, value) -> {
                roleCheckedMap.put(key, Pair.of(value, false));
            });
            funcInitModel.setRoleCheckedMap(roleCheckedMap);
            funcInitModel.setRowNum(4);
            functionItemInitModelList.add(funcInitModel);

        }
    }


    /**
     * Builds one model per role-list row, with names and remarks for every enabled language, and
     * counts roles under importRoleList.
     */
    private List<RoleInitModel> getExcelRoleList(List<ImportBillData> roleList, Map<Integer, String> errRoleMap) {
        List<RoleInitModel> roleInitModelList = Lists.newArrayListWithExpectedSize(16);
        if (CollectionUtils.isEmpty(roleList)) {
            return roleInitModelList;
        }
        // Enabled languages are fetched once per call and applied to every row.
        InteServiceImpl intService = new InteServiceImpl();
        List<EnabledLang> enabledLangList = intService.getEnabledLang();
        // The request language picks which roleName_ and roleRemark_ column supplies each model's
        // main text.
        Lang lang = RequestContext.get().getLang();
        Map<Integer, String> checkEmptyRow = Maps.newHashMapWithExpectedSize(16);
        logMap.put("importRoleList", checkEmptyRow);
        int roleCount = 0;
        for (ImportBillData importBillData : roleList) {
            Map<String, String> mulLangMap = Maps.newHashMapWithExpectedSize(4);
            RoleInitModel roleInitModel = new RoleInitModel();
            JSONObject data = importBillData.getData();
            // 行号
            int rowNum = data.getInteger("rowNum");
            roleInitModel.setRowNum(rowNum);
            // 角色编码
            roleInitModel.setRoleNumber(data.getString("roleNumber"));
            // 角色名称 本地化
            roleInitModel
                    .setRoleName(new LocaleString(data.getString("roleName_" + lang.name())));
            // mulLangMap keys use each enabled language's number, while the main name above uses
            // the enum name of the request language.
            dealExcelMulLangValue(enabledLangList, mulLangMap, data);
            roleInitModel.setRoleRemark(new LocaleString(data.getString("roleRemark_" + lang.name())));
            roleInitModel.setMulLangMap(mulLangMap);
            // 角色组
            roleInitModel.setRoleGroupNumber(data.getString("roleGroupNumber"));
            if (HRStringUtils.isNotEmpty(roleInitModel.getRoleNumber())) {
                roleCountMap.computeIfAbsent("importRoleList", key -> Sets.newHashSet())
                        .add(roleInitModel.getRoleNumber());
            } else {
                roleCountMap.computeIfAbsent("importRoleList", key -> Sets.newHashSet())
                        .add(String.valueOf(roleCount++));
            }
            roleInitModel.setRoleGroupName(data.getString("roleGroupName"));
            // 角色属性范围
            roleInitModel.setRoleProperty(data.getString("roleProperty"));
            roleInitModel.setRoleCBisIntersection(data.getString("roleCBisIntersection"));
            roleInitModel.setUseScope(data.getString("useScope"));
            roleInitModel.setCreateAdminGrpNumber(data.getString("createAdminGrpNumber"));
            roleInitModel.setCreateAdminGrpName(data.getString("createAdminGrpName"));
            roleInitModel.setOpenRangeWithView(data.getString("openRangeWithView"));
            roleInitModel.setOpenRangeWithEdit(data.getString("openRangeWithEdit"));
            // Counting happens before this check, so rejected rows still count toward
            // importRoleList. Rejected rows may also have added an entry to errRoleMap.
            if (checkEmptyRoleListRow(roleInitModel, checkEmptyRow, errRoleMap)
            ) {
                roleInitModelList.add(roleInitModel);
            }
        }
        return roleInitModelList;
    }

    /**
     * 当经营职能有错误行时，从第6列开始，不是第五列
     */
    private int getFunCol(int roleRowNum) {
        // For example, role row 5 maps to column 10 with an error line and to column 9 without
        // one.
        if (hasErrorLine) {
            return roleRowNum + 5;
        } else {
            return roleRowNum + 4;
        }
    }

    /**
     * Checks the required role fields and the length limits, and collects every problem in the row
     * into one message.
     */
    private boolean checkEmptyRoleListRow(
            RoleInitModel roleInitModel, Map<Integer, String> checkEmptyRow,
            Map<Integer, String> errRoleMap) {
        String errMsg = ResManager.loadKDString("【角色基本信息】中不存在当前角色，或导入失败，请检查",
                "PermRoleInitValidateService_21", "hrmp-hrcs-business");
        StringBuilder msg = new StringBuilder();
        // A blank role number is also reported in errRoleMap at the function-sheet column derived
        // from this row, so the error shows on the function sheet as well.
        if (HRStringUtils.isEmpty(roleInitModel.getRoleNumber())) {
            msg.append(ResManager.loadKDString("角色编码、", "PermRoleDataPckService_10",
                    "hrmp-hrcs-business"));
            errRoleMap.put(getFunCol(roleInitModel.getRowNum()), errMsg);
        }
        // Only a null locale value counts as missing here; an empty string passes this check.
        if (Objects.isNull(roleInitModel.getRoleName().getLocaleValue())) {
            msg.append(ResManager.loadKDString("角色名称、", "PermRoleDataPckService_11",
                    "hrmp-hrcs-business"));

        }
        if (HRStringUtils.isEmpty(roleInitModel.getRoleProperty())) {
            msg.append(ResManager.loadKDString("角色成员范围属性、",
                    "PermRoleDataPckService_12", "hrmp-hrcs-business"));

        }
        if (HRStringUtils.isEmpty(roleInitModel.getUseScope())) {
            msg.append(ResManager.loadKDString("公开状态、", "PermRoleDataPckService_14",
                    "hrmp-hrcs-business"));
        }

        boolean result = true;
        // Each missing-field label ends in "、". The last one is removed before the suffix is
        // added, so a missing role number and role property give the two labels joined by one "、",
        // followed by the required-field suffix.
        if (msg.length() > 0) {
            msg.deleteCharAt(msg.length() - 1);
            msg.append(ResManager.loadKDString("为必填项，不允许为空；",
                    "PermRoleDataPckService_15", "hrmp-hrcs-business"));
            result = false;
        }
        // The length limits are checked independently of the missing-field check, so one message
        // can carry both kinds of problem. String.length counts UTF-16 units, not bytes.
        if (HRStringUtils.isNotEmpty(roleInitModel.getRoleNumber())
                && roleInitModel.getRoleNumber().length() > 30) {
            msg.append(ResManager.loadKDString("角色编码超过30个字符，请检查；",
                    "PermRoleDataPckService_21", "hrmp-hrcs-business"));
            result = false;
        }
        if (HRStringUtils.isNotEmpty(roleInitModel.getRoleName().getLocaleValue())
                && roleInitModel.getRoleName().getLocaleValue().length() > 50) {
            msg.append(ResManager.loadKDString("角色名称超过50个字符，请检查；",
                    "PermRoleDataPckService_22", "hrmp-hrcs-business"));
            result = false;
        }

        // Only rows that fail get a logMap message.
        if (!result) {
            checkEmptyRow.put(roleInitModel.getRowNum(), msg.toString());
        }
        return result;
    }

    /**
     * Requires the app number, entity number and permission item name. The role tick cells are
     * checked separately by the caller.
     */
    private boolean checkEmptyFuncRow(FunctionItemInitModel functionItemInitModel,
                                      Map<Integer, String> checkEmptyRow) {
        StringBuilder msg = new StringBuilder();
        if (HRStringUtils.isEmpty(functionItemInitModel.getAppNum())) {
            msg.append(ResManager.loadKDString("应用编码、",
                    "PermRoleDataPckService_16", "hrmp-hrcs-business"));
        }
        if (HRStringUtils.isEmpty(functionItemInitModel.getEntityNum())) {
            msg.append(ResManager.loadKDString("业务对象编码、", "PermRoleDataPckService_17",
                    "hrmp-hrcs-business"));
        }
        if (HRStringUtils.isEmpty(functionItemInitModel.getName())) {
            msg.append(ResManager.loadKDString("权限项、", "PermRoleDataPckService_18",
                    "hrmp-hrcs-business"));
        }
        if (msg.length() > 0) {
            msg.deleteCharAt(msg.length() - 1);
            msg.append(ResManager.loadKDString("为必填项，不允许为空",
                    "PermRoleDataPckService_0", "hrmp-hrcs-business"));
            checkEmptyRow.put(functionItemInitModel.getRowNum(), msg.toString());
            return false;
        }
        return true;
    }

    /**
     * Requires the role number and function type. The dimension tick cells are not checked here.
     */
    private boolean checkEmptyDimRow(DimInitModel dimInitModel,
                                     Map<Integer, String> checkEmptyRow) {
        StringBuilder msg = new StringBuilder();
        if (HRStringUtils.isEmpty(dimInitModel.getRoleNumber())) {
            msg.append(ResManager.loadKDString("角色编码、", "PermRoleDataPckService_10",
                    "hrmp-hrcs-business"));
        }
        if (HRStringUtils.isEmpty(dimInitModel.getBuCaFuncName())) {
            msg.append(ResManager.loadKDString("职能类型、", "PermRoleDataPckService_19",
                    "hrmp-hrcs-business"));
        }
        if (msg.length() > 0) {
            msg.deleteCharAt(msg.length() - 1);
            msg.append(ResManager.loadKDString("为必填项，不允许为空",
                    "PermRoleDataPckService_0", "hrmp-hrcs-business"));
            checkEmptyRow.put(dimInitModel.getRowNum(), msg.toString());
            return false;
        }
        return true;
    }

    /**
     * Requires the role number, function type and org range. The dimension values are not checked
     * here.
     */
    private boolean checkEmptyDataRangeRow(DataRangeInitModel dataRangeInitModel,
                                           Map<Integer, String> checkEmptyRow) {
        StringBuilder msg = new StringBuilder();
        if (HRStringUtils.isEmpty(dataRangeInitModel.getRoleNumber())) {
            msg.append(ResManager.loadKDString("角色编码、", "PermRoleDataPckService_10",
                    "hrmp-hrcs-business"));
        }
        if (HRStringUtils.isEmpty(dataRangeInitModel.getBuCaFuncName())) {
            msg.append(ResManager.loadKDString("职能类型、", "PermRoleDataPckService_19",
                    "hrmp-hrcs-business"));
        }
        if (HRStringUtils.isEmpty(dataRangeInitModel.getOrgRange())) {
            msg.append(ResManager.loadKDString("业务组织范围、", "PermRoleDataPckService_20",
                    "hrmp-hrcs-business"));
        }
        if (msg.length() > 0) {
            msg.deleteCharAt(msg.length() - 1);
            msg.append(ResManager.loadKDString("为必填项，不允许为空",
                    "PermRoleDataPckService_0", "hrmp-hrcs-business"));
            checkEmptyRow.put(dataRangeInitModel.getRowNum(), msg.toString());
            return false;
        }
        return true;
    }

    private boolean checkEmptyFieldRow(FieldPermInitModel fieldPermInitModel,
                                       Map<Integer, String> checkEmptyRow) {
        StringBuilder msg = new StringBuilder();

        if (HRStringUtils.isEmpty(fieldPermInitModel.getRoleNumber())) {
            msg.append(ResManager.loadKDString("角色编码、", "PermRoleDataPckService_10",
                    "hrmp-hrcs-business"));
        }
        if (HRStringUtils.isEmpty(fieldPermInitModel.getAppNum())) {
            msg.append(ResManager.loadKDString("应用编码、",
                    "PermRoleDataPckService_16", "hrmp-hrcs-business"));
        }
        if (HRStringUtils.isEmpty(fieldPermInitModel.getEntityNum())) {
            msg.append(ResManager.loadKDString("业务对象编码、", "PermRoleDataPckService_17",
                    "hrmp-hrcs-business"));
        }
        if (HRStringUtils.isEmpty(fieldPermInitModel.getFieldNumber())) {
            msg.append(ResManager.loadKDString("字段属性、", "PermRoleDataPckService_13",
                    "hrmp-hrcs-business"));
        }
        if (HRStringUtils.isEmpty(fieldPermInitModel.getView())) {
            msg.append(ResManager.loadKDString("查看、",
                    "PermRoleDataPckService_25", "hrmp-hrcs-business"));
        }
        if (HRStringUtils.isEmpty(fieldPermInitModel.getEdit())) {
            msg.append(ResManager.loadKDString("编辑、",
                    "PermRoleDataPckService_26", "hrmp-hrcs-business"));
        }
        if (msg.length() > 0) {
            msg.deleteCharAt(msg.length() - 1);
            msg.append(ResManager.loadKDString("为必填项，不允许为空",
                    "PermRoleDataPckService_0", "hrmp-hrcs-business"));
            checkEmptyRow.put(fieldPermInitModel.getRowNum(), msg.toString());
            return false;
        }
        return true;
    }


    /**
     * 处理角色国际化支持
     */
    private void dealExcelMulLangValue(List<EnabledLang> enabledLangList,
                                       Map<String, String> mulLangMap, JSONObject data) {
        // For each enabled language, both the name key and the remark key are stored even when the
        // cell is absent, in which case the value is null.
        for (EnabledLang enabledLang : enabledLangList) {
            String roleNameKey = "roleName_" + enabledLang.getNumber();
            String remarkKey = "roleRemark_" + enabledLang.getNumber();
            mulLangMap.put(roleNameKey, data.getString(roleNameKey));
            mulLangMap.put(remarkKey, data.getString(remarkKey));
        }
    }

    /**
     * 公开属性
     */
    public String getUseScope(String useScope) {
        // Labels are loaded through ResManager, so the argument must match the label text in the
        // current language. Any other input, including null, returns null; the private label, for
        // example, maps to "0".
        Map<String, String> useScopeMap = Maps.newHashMapWithExpectedSize(4);
        useScopeMap.put(ResManager.loadKDString("私有", "PermRoleDataPckService_1",
                "hrmp-hrcs-business"), "0");
        useScopeMap.put(ResManager.loadKDString("分配", "PermRoleDataPckService_2",
                "hrmp-hrcs-business"), "1");
        useScopeMap.put(ResManager.loadKDString("公开", "PermRoleDataPckService_3",
                "hrmp-hrcs-business"), "2");
        return useScopeMap.get(useScope);
    }

    /**
     * 成员范围属性
     */
    public String getRoleProperty(String pro) {
        // Same lookup pattern: the two localized labels map to "0" and "1", and any other text
        // returns null.
        Map<String, String> resultMap = Maps.newHashMapWithExpectedSize(2);
        resultMap.put(ResManager.loadKDString("不允许自定义", "PermRoleDataPckService_4",
                "hrmp-hrcs-business"), "0");
        resultMap.put(ResManager.loadKDString("允许自定义", "PermRoleDataPckService_5",
                "hrmp-hrcs-business"), "1");
        return resultMap.get(pro);
    }

    /**
     * 自定义业务组织范围属性
     */
    public String getRoleBc(String pro) {
        // The four localized labels map to "0" through "3" in the order listed here, and any other
        // text returns null.
        Map<String, String> resultMap = Maps.newHashMapWithExpectedSize(2);
        resultMap.put(ResManager.loadKDString("自定义范围不受角色限制",
                "PermRoleDataPckService_6", "hrmp-hrcs-business"), "0");
        resultMap.put(ResManager.loadKDString("自定义范围受角色限制",
                "PermRoleDataPckService_7", "hrmp-hrcs-business"), "1");
        resultMap.put(ResManager.loadKDString("仅自定义数据范围受角色限制",
                "PermRoleDataPckService_8", "hrmp-hrcs-business"), "2");
        resultMap.put(ResManager.loadKDString("仅自定义字段权限受角色限制",
                "PermRoleDataPckService_9", "hrmp-hrcs-business"), "3");
        return resultMap.get(pro);
    }

}
