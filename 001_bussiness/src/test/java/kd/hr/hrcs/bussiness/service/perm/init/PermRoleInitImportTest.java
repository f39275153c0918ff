package kd.hr.hrcs.bussiness.service.perm.init;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Sets;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.bussiness.DynaPermSession;
import kd.hr.hrcs.bussiness.service.perm.init.roleinit.PermRoleInitRecordSaveService;
import kd.hr.hrcs.common.model.perminit.DataRangeInitModel;
import kd.hr.hrcs.common.model.perminit.DimAndDataRangeBaseModel;
import kd.hr.hrcs.common.model.perminit.ExcelCellInfo;
import kd.hr.hrcs.common.model.perminit.PermRoleInitRecord;
import kd.hr.hrcs.common.model.perminit.PermRoleInitValidateBO;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The role path of the import as PermInitImportPlugin runs it: rows → record → validate → save. */
class PermRoleInitImportTest {

    private final Map<String, Map<Integer, String>> logMap = new HashMap<>();
    private final Map<Integer, List<Pair<Integer, String>>> colErrorMap = new HashMap<>();
    private final Map<String, Set<String>> roleMap = new HashMap<>();
    private final Map<Integer, String> dimErrorMap = new HashMap<>();
    private final Map<String, List<String>> dimMustMap = new HashMap<>();

    @BeforeEach
    void seed() {
        DynaPermSession.load("perminit-role");
    }

    /** A row as PermRoleImportSheetHandler queues it. */
    private static ImportBillData row(String sheetKey, int rowNum, Map<String, Integer> column, Object... keyValues) {
        JSONObject data = new JSONObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            data.put((String) keyValues[i], keyValues[i + 1]);
        }
        data.put("column", column);
        data.put("rowNum", rowNum);
        data.put("sheetKey", sheetKey);
        return new ImportBillData(data, rowNum, rowNum, null);
    }

    private static ImportBillData role(int rowNum, String number, String name, String adminGroups) {
        return row("importRoleList", rowNum, Map.of(), "roleNumber", number, "roleName_zh_CN", name, "roleRemark_zh_CN", "备注",
                "roleGroupNumber", "RG01", "roleProperty", "允许自定义", "roleCBisIntersection", "自定义范围受角色限制", "useScope", "公开",
                "createAdminGrpNumber", "AG01", "openRangeWithView", adminGroups, "openRangeWithEdit", "");
    }

    private static ImportBillData func(int rowNum, String entity, String item, String r1, String r2) {
        return row("importRoleFunc", rowNum, Map.of("R1", 10, "R2", 11), "cloudNum", "HRCS", "appNum", "hrpi", "entityNum", entity,
                "name", item, "buCaFuncName", "人事管理", "R1", r1, "R2", r2);
    }

    private static ImportBillData dim(int rowNum, String roleNumber, String hrbu, String joblevel) {
        return row("importRoleDim", rowNum, Map.of("hrbu", 3, "joblevel", 4), "roleNumber", roleNumber, "buCaFuncName", "人事管理",
                "dimExcelName", Map.of("hrbu", "业务单元", "joblevel", "职级"), "hrbu", hrbu, "joblevel", joblevel);
    }

    private static ImportBillData dataRange(int rowNum, String roleNumber, String orgRange, String hrbu, String joblevel) {
        List<Map<String, Object>> dims = new ArrayList<>();
        dims.add(new HashMap<>(Map.of("code", "hrbu", "id", 41L, "ot", "N")));
        dims.add(new HashMap<>(Map.of("code", "joblevel", "id", 42L, "ot", "N")));
        return row("importRoleDataRange", rowNum, Map.of(), "hasDim", "Y", "dim", dims, "roleNumber", roleNumber,
                "buCaFuncName", "人事管理", "orgRange", orgRange, "hrbu", hrbu, "joblevel", joblevel);
    }

    private static ImportBillData field(int rowNum, String roleNumber, String fieldNumber, String view) {
        return row("importRoleFp", rowNum, Map.of(), "roleNumber", roleNumber, "appNum", "hrpi", "entityNum", "hrcs_permfiles",
                "fieldNumber", fieldNumber, "view", view, "edit", "不允许");
    }

    private PermRoleInitRecord parse(List<ImportBillData> rows) {
        return new PermRoleDataPckService(Sets.newHashSet("R1", "R2")).getExcelRowData(rows, 9001L, logMap, new HashMap<>(Map.of("R1", 10, "R2", 11)),
                colErrorMap, HashBasedTable.create(), roleMap, dimErrorMap, new ArrayList<ExcelCellInfo>(), dimMustMap);
    }

    @Test
    void validRolesAreParsedValidatedAndSavedIntoTheRecord() {
        PermRoleInitRecord record = parse(List.of(role(5, "R1", "人事专员", "AG01【总部管理员组】；"), role(6, "R2", "薪酬专员", ""),
                func(4, "hrpi_employee", "查看", "√", "√"), func(5, "hrpi_employee", "修改", "√", ""),
                dim(4, "R1", "√", "√"), dim(5, "R2", "√", ""),
                dataRange(5, "R1", "ORG001【总部】；", "ORG002【分部】；", "P1；P2"), dataRange(6, "R2", "ORG001【总部】；", "不限", ""),
                field(3, "R1", "org", "允许")));
        assertEquals(2, record.getRoleInitModelList().size());
        assertEquals(2, record.getFunctionItemInitModelList().size());
        assertEquals(List.of("业务单元"), dimMustMap.get("hrpi_employee"));
        assertEquals(Set.of("R1", "R2"), roleMap.get("importRoleFunc"));

        PermRoleInitValidateBO bo = new PermRoleInitValidateService().validate(record);
        assertEquals(List.of(0, 0, 0, 0, 0), bo.getErrorRoleNumList());
        assertTrue(bo.getRoleErrMsgMap().isEmpty() && bo.getFunctionItemErrMsgMap().isEmpty());

        PermRoleDataPckService options = new PermRoleDataPckService(null);
        record.getRoleInitModelList().forEach(it -> {
            it.setUseScope(options.getUseScope(it.getUseScope()));
            it.setRoleCBisIntersection(options.getRoleBc(it.getRoleCBisIntersection()));
            it.setRoleProperty(options.getRoleProperty(it.getRoleProperty()));
        });
        PermRoleInitRecordSaveService.saveImportData(record);

        DynamicObject saved = new HRBaseServiceHelper("hrcs_perminitrecord").loadDynamicObject(9001L);
        DynamicObject r1 = saved.getDynamicObjectCollection("rolebaseentry").get(0);
        assertEquals("人事专员", r1.getString("rbase_name"));
        assertEquals("2", r1.getString("rbase_usescope"));
        assertEquals("1", r1.getString("rbase_isintersection"));
        assertEquals("RG01", r1.getString("rbase_group.number"));
        assertEquals("AG01", r1.getDynamicObjectCollection("rbase_openscopeview").get(0).getString("fbasedataid.number"));
        assertEquals(Set.of("R1#P-VIEW", "R2#P-VIEW", "R1#P-EDIT"), saved.getDynamicObjectCollection("rolefuncentry").stream()
                .map(it -> it.getString("rfunc_rolenumber") + "#" + it.getString("rfunc_permitem.id")).collect(Collectors.toSet()));
        assertEquals(3, saved.getDynamicObjectCollection("roledimentry").size());
        DynamicObject range = saved.getDynamicObjectCollection("roledataentry").get(0);
        assertEquals("ORG001", range.getDynamicObjectCollection("rdata_orgrange").get(0).getString("fbasedataid.number"));
        assertEquals(List.of("200000", "P1", "P2"), range.getDynamicObjectCollection("roledatavalentry").stream()
                .map(it -> it.getString("rdata_dimval")).sorted().collect(Collectors.toList()));
        assertTrue(saved.getDynamicObjectCollection("roledataentry").get(1).getDynamicObjectCollection("roledatavalentry").get(0)
                .getBoolean("rdata_isall"));
        DynamicObject fieldRow = saved.getDynamicObjectCollection("rolefieldentry").get(0);
        assertTrue(fieldRow.getBoolean("rfield_canread") && !fieldRow.getBoolean("rfield_canwrite"));

        // The record's data ranges read back as the sheet wrote them.
        List<DataRangeInitModel> ranges = new PermRoleInitFinishValidateService().getDataRangeModelList(saved);
        assertEquals("ORG001【总部】；", ranges.get(0).getOrgRange());
        assertEquals("ORG002【分部】；", ranges.get(0).getStructValueMap().get("41"));
        assertEquals("不限", ranges.get(1).getStructValueMap().get("41"));
        assertEquals("人事管理", ranges.get(1).getBuCaFuncName());
    }

    @Test
    void businessErrorsAreKeptPerRowAndCountedPerRole() {
        PermRoleInitRecord record = parse(List.of(role(5, "R1", "人事专员", "AG09【无】；"), role(6, "R2", "已有角色", ""),
                func(4, "hrpi_employee", "查看", "√", "√"), func(5, "hrpi_employee", "删除", "", "√"),
                dim(4, "R1", "", "√"), field(3, "R1", "nofield", "可以")));
        PermRoleInitValidateBO bo = new PermRoleInitValidateService().validate(record);

        assertTrue(bo.getRoleErrMsgMap().get(5).contains("公开范围（查看）的管理员组AG09不存在"));
        assertEquals("角色名称已存在", bo.getRoleErrMsgMap().get(6));
        // R1 fails the role sheet: its column (10) gets the role error in row 4; the unknown item fails row 5.
        assertEquals("【角色基本信息】中不存在当前角色，或导入失败，请检查", bo.getFunctionItemErrMsgMap().get(4).get(10));
        assertEquals("业务对象下不存在该权限项", bo.getFunctionItemErrMsgMap().get(5).get(0));
        assertTrue(bo.getDimErrMsgBO().getErrMsgMap().get(4).startsWith("【角色基本信息】中不存在当前角色"));
        assertTrue(bo.getFieldPermInitValidateBO().getErrMsgMap().get(3).contains("业务对象下不存在该字段；查看、编辑只能填写允许或不允许"));
        assertEquals(List.of(2, 2, 1, 0, 1), bo.getErrorRoleNumList());
        assertTrue(record.getErrorRoleSet().contains("R1"));
    }

    @Test
    void requiredDimensionsAndMissingRowsAreReported() {
        PermRoleInitRecord record = parse(List.of(role(5, "R1", "人事专员", ""), role(6, "R2", "薪酬专员", ""),
                func(4, "hrpi_employee", "查看", "√", "√"), dim(4, "R1", "", "√"),
                dataRange(5, "R2", "ORG009【无】；", "ORG001【总部】；", "")));
        PermRoleInitValidateBO bo = new PermRoleInitValidateService().validate(record);

        assertEquals("维度【业务单元】为必选维度，请勾选", bo.getDimErrMsgBO().getErrMsgMap().get(4));
        DimAndDataRangeBaseModel lack = new DimAndDataRangeBaseModel();
        lack.setRoleNumber("R2");
        lack.setRoleName("薪酬专员");
        lack.setBuCaFuncName("人事管理");
        assertEquals("缺少该角色在此职能类型下的维度，请补充", bo.getDimErrMsgBO().getLackMsgMap().get(lack));
        assertTrue(bo.getDataRangeInitValidateBO().getErrMsgMap().get(5).startsWith("【角色维度】中不存在该角色在此职能类型下的维度"));
        assertTrue(bo.getDataRangeInitValidateBO().getErrMsgMap().get(5).contains("业务组织ORG009不存在"));
        assertEquals(List.of(0, 0, 2, 1, 0), bo.getErrorRoleNumList());

        PermRoleInitRecordSaveService.saveImportData(record);
        DynamicObject saved = new HRBaseServiceHelper("hrcs_perminitrecord").loadDynamicObject(9001L);
        assertEquals("人事管理", saved.getDynamicObjectCollection("roledimrowerrorentry").get(0).getString("rdimrow_bucafunc.name"));
        assertEquals(bo.getDimErrMsgBO().getErrMsgMap().get(4), saved.getDynamicObjectCollection("roledimentry").get(0).getString("rdim_errormsg"));
        assertNull(saved.getDynamicObjectCollection("roledataentry").get(0).getDynamicObjectCollection("rdata_orgrange").stream()
                .findFirst().orElse(null));
    }

    @Test
    void aRejectedFirstFunctionRowLeavesNoPlaceholderNextToAcceptedRows() {
        PermRoleInitRecord record = parse(List.of(role(5, "R1", "人事专员", ""), func(4, "", "查看", "√", ""),
                func(5, "hrpi_employee", "查看", "√", "")));
        assertEquals(List.of(5), record.getFunctionItemInitModelList().stream().map(it -> it.getRowNum()).collect(Collectors.toList()));
        assertEquals("业务对象编码为必填项，不允许为空", logMap.get("importRoleFunc").get(4));
    }

    @Test
    void optionTextsAndSheetNames() {
        PermRoleDataPckService service = new PermRoleDataPckService(null);
        assertEquals(List.of("0", "1", "2"), List.of(service.getUseScope("私有"), service.getUseScope("分配"), service.getUseScope("公开")));
        assertEquals("0", service.getRoleProperty("不允许自定义"));
        assertEquals("3", service.getRoleBc("仅自定义字段权限受角色限制"));
        assertNull(service.getUseScope("其他"));
        assertTrue(new PermRoleInitImportService().containsValue("角色字段"));
        assertEquals(31, new PermRoleInitImportService().dealSheetName("x".repeat(33)).length());
    }
}
