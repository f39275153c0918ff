package kd.hr.hrcs.bussiness.service.perm.init;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.host.Runner;
import kd.bos.bill.OperationStatus;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.common.model.perminit.ImportUserDimModel;
import kd.hr.hrcs.common.model.perminit.PermInitRecord;
import org.junit.jupiter.api.Test;

/**
 * The user-permission import checks (initExcelData, initParams, feedbackProgress) on rows built as
 * the sheet handler builds them, the save into the record and the "finish" check, on the data of
 * examples/perminit-user.json. The validate service takes its loggers, counts and view in its
 * constructor, so it is driven from here rather than from a session's call step.
 */
class PermInitUserImportTest {

    private static final String SCOPE_CUSTOM = "自定义范围";
    private static final String SCOPE_ROLE = "与角色范围一致";

    private final Map<String, ImportLogger> loggers = new LinkedHashMap<>();

    static void load() {
        try {
            Runner.load(JSON.parseObject(new String(Files.readAllBytes(Paths.get("../examples/perminit-user.json")),
                    StandardCharsets.UTF_8), Feature.OrderedField));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static ImportBillData userRole(int rowNum, String user, String role, String scope, String orgs, String labor) {
        JSONObject row = new JSONObject();
        Map<String, Object> dim = new HashMap<>();
        dim.put("code", "dim_labor");
        dim.put("id", 3001L);
        dim.put("ot", "N");
        row.put("hasDim", "Y");
        row.put("dim", List.of(dim));
        row.put("title", Map.of(0, "usernum"));
        row.putAll(Map.of("usernum", user, "orgnum", "ORG01", "rolenum", role, "datascope", scope, "butype", "人事"));
        if (orgs != null) {
            row.put("buorg", orgs);
        }
        if (labor != null) {
            row.put("dim_labor", labor);
        }
        row.put("rowNum", rowNum);
        row.put("sheetKey", "importUserR");
        return new ImportBillData(row, rowNum, rowNum, null);
    }

    private static ImportBillData other(String sheetKey, int rowNum, String user, Map<String, String> cells) {
        JSONObject row = new JSONObject();
        row.put("hasDim", "N");
        row.putAll(Map.of("usernum", user, "orgnum", "ORG01", "rolenum", "ROLE01", "appnum", "hrpi", "entitynum", "hrpi_employee"));
        row.putAll(cells);
        row.put("rowNum", rowNum);
        row.put("sheetKey", sheetKey);
        return new ImportBillData(row, rowNum, rowNum, null);
    }

    private String messages(String sheetKey) {
        return loggers.get(sheetKey).getLogCache().entrySet().stream()
                .map(e -> e.getKey() + ":" + e.getValue().stream().map(Object::toString).collect(Collectors.joining("|")))
                .collect(Collectors.joining("; "));
    }

    @Test
    void userImportIsCheckedSavedAndCheckedAgainAtFinish() throws Exception {
        load();
        IFormView view = Runner.open("hrcs_dimension", OperationStatus.ADDNEW, null, null);
        List.of("importUserR", "importUserDr", "importUserBD", "importUserFp").forEach(key -> loggers.put(key, new ImportLogger()));
        Map<String, Integer> countMap = Map.of("importUserR", 4, "importUserDr", 2, "importUserBD", 1, "importUserFp", 2);
        List<ImportBillData> rows = new ArrayList<>(List.of(
                userRole(5, "U001", "ROLE01", SCOPE_CUSTOM, "ORG01【总部】", "LR01【正式】"),
                userRole(6, "U002", "ROLE01", SCOPE_CUSTOM, "ORG01", "LR01"),
                userRole(7, "U001", "ROLE02", SCOPE_ROLE, null, null),
                userRole(8, "U001", "ROLE01", SCOPE_CUSTOM, "ORG01", "LR09"),
                other("importUserDr", 3, "U001", Map.of("perm", "查看", "rulenum", "DR01")),
                other("importUserDr", 4, "U001", Map.of("perm", "审核", "rulenum", "DR01")),
                other("importUserBD", 3, "U001", Map.of("basedataprop", "person", "rulenum", "DR02")),
                other("importUserFp", 3, "U001", Map.of("fieldprop", "leavedate", "view", "允许", "edit", "不允许")),
                other("importUserFp", 4, "U002", Map.of("fieldprop", "leavedate", "view", "允许", "edit", "允许"))));

        PermInitImportValidateService service = new PermInitImportValidateService(loggers, countMap, view);
        PermInitRecord record = new PermInitRecord();
        service.initExcelData(record, rows);
        service.initParams(record, rows, 9003L);

        // J32: one user role passes, with its org range and dimension value turned into ids.
        assertEquals(1, record.getUserDimModelList().size());
        ImportUserDimModel dimModel = record.getUserDimModelList().get(0);
        assertEquals(List.of(100L), dimModel.getOrgRangeList());
        assertEquals("801", dimModel.getDimValues().get(0).getValue());
        assertEquals("6:该用户已禁用，不允许分配角色; 7:该角色已禁用，不允许分配用户; 8:【用工关系】的值“LR09”不存在，请检查数据",
                messages("importUserR"));
        // J33: the data rule, base-data rule and field rows of the passed user role.
        assertEquals(List.of("P1"), record.getUserDataRuleModelList().get(0).getPermItemList());
        assertEquals(1, record.getUserDataRuleModelList().size());
        assertEquals("4:角色无业务对象的”审核“权限项", messages("importUserDr"));
        assertEquals("hrpi_person", record.getUserBdDataRuleModelList().get(0).getPropEntNum());
        assertEquals(4002L, record.getUserBdDataRuleModelList().get(0).getDataRuleId());
        assertEquals(1, record.getUserFieldModelList().size());
        assertTrue(messages("importUserFp").startsWith("4:【用户角色】不存在用户角色记录"));

        // J34: the final progress carries the counts per sheet.
        service.feedbackProgress(true, "err", "all");
        JSONObject progress = JSON.parseObject(view.getService(IPageCache.class).get("Cached_Import_Logger"));
        assertEquals(100, progress.getIntValue("progress"));
        assertEquals(1, progress.getIntValue("importUserR"));
        assertEquals(3, progress.getIntValue("importUserRF"));
        assertEquals(1, progress.getIntValue("importUserDrF"));

        // Saved into the record, then checked again at "finish" (J35) against the same data.
        PermInitRecordSaveService.saveImportData(record);
        DynamicObject saved = new HRBaseServiceHelper("hrcs_perminitrecord").loadSingle(9003L);
        assertEquals(1, saved.getDynamicObjectCollection("userdimentry").size());
        assertEquals("801", saved.getDynamicObjectCollection("userdimentry").get(0)
                .getDynamicObjectCollection("userdimvalueentry").get(0).getString("dim_dimval"));
        assertEquals(List.of(0, 0, 0, 0), toList(new PermInitFinishValidateService().clickFinishValidate(9003L)));
    }

    @Test
    void importStopsAtTheTerminatorFlag() throws Exception {
        load();
        IFormView view = Runner.open("hrcs_dimension", OperationStatus.ADDNEW, null, null);
        List.of("importUserR", "importUserDr", "importUserBD", "importUserFp").forEach(key -> loggers.put(key, new ImportLogger()));
        view.getService(IPageCache.class).put("currentStatus", "terminator");
        PermInitImportValidateService service = new PermInitImportValidateService(loggers, Map.of("importUserR", 1), view);
        PermInitRecord record = new PermInitRecord();
        service.initExcelData(record, List.of(userRole(5, "U001", "ROLE01", SCOPE_CUSTOM, "ORG01", "LR01")));
        assertTrue(record.getUserDimModelList().isEmpty());
        assertEquals("", messages("importUserR"));
    }

    @Test
    void finishCheckWritesMessagesOnTheRecord() {
        load();
        assertEquals(List.of(1, 1, 0, 1), toList(new PermInitFinishValidateService().clickFinishValidate(9001L)));
        DynamicObject record = new HRBaseServiceHelper("hrcs_perminitrecord").loadSingle(9001L);
        assertEquals("该用户已禁用，不允许分配角色", record.getDynamicObjectCollection("userdimentry").get(1).getString("dim_errormsg"));
        assertEquals("角色无业务对象权限，请检查数据", record.getDynamicObjectCollection("userfieldentry").get(0).getString("field_errormsg"));
    }

    private static List<Integer> toList(int[] values) {
        List<Integer> list = new ArrayList<>();
        for (int value : values) {
            list.add(value);
        }
        return list;
    }
}
