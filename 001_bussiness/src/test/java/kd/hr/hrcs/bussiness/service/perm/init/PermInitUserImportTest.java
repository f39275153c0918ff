/*
 * load reads the fixture with its keys in file order and loads it into the host, and each test
 * calls it first. userRole builds one queued row of the user-role sheet with one labor-relation
 * dimension. messages renders a sheet logger's cache as row, colon and messages joined by bars,
 * with rows joined by semicolons, so an empty log gives the empty string.
 */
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
import kd.hr.hrcs.common.model.perminit.PermInitRecord;
import org.junit.jupiter.api.Test;

/**
 * The user-permission import's stop check and the "finish" check of a record, on the data of
 * examples/perminit-user.json. The import itself is tested from its start form (PermUserImportTest);
 * a stop there races the background import, so the stop flag is checked here on the validate
 * service, which reads it from the view's page cache.
 */
class PermInitUserImportTest {

    /**
     * The validate service is given this map, and messages reads the per-sheet loggers from it
     * afterwards, so a logger must exist for every sheet a test reads.
     */
    private final Map<String, ImportLogger> loggers = new LinkedHashMap<>();

    static void load() {
        try {
            Runner.load(JSON.parseObject(new String(Files.readAllBytes(Paths.get("../examples/perminit-user.json")),
                    StandardCharsets.UTF_8), Feature.OrderedField));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A user-role row as the sheet handler queues it. */
    private static ImportBillData userRole(int rowNum, String user, String role) {
        JSONObject row = new JSONObject();
        Map<String, Object> dim = new HashMap<>();
        // The dimension names the column dim_labor, which the row fills with LR01.
        dim.put("code", "dim_labor");
        dim.put("id", 3001L);
        dim.put("ot", "N");
        row.put("hasDim", "Y");
        row.put("dim", List.of(dim));
        row.put("title", Map.of(0, "usernum"));
        row.putAll(Map.of("usernum", user, "orgnum", "ORG01", "rolenum", role, "datascope", "自定义范围", "butype", "人事",
                "buorg", "ORG01", "dim_labor", "LR01"));
        row.put("rowNum", rowNum);
        row.put("sheetKey", "importUserR");
        return new ImportBillData(row, rowNum, rowNum, null);
    }

    private String messages(String sheetKey) {
        return loggers.get(sheetKey).getLogCache().entrySet().stream()
                .map(e -> e.getKey() + ":" + e.getValue().stream().map(Object::toString).collect(Collectors.joining("|")))
                .collect(Collectors.joining("; "));
    }

    @Test
    void importStopsAtTheTerminatorFlag() throws Exception {
        load();
        IFormView view = Runner.open("hrcs_dimension", OperationStatus.ADDNEW, null, null);
        List.of("importUserR", "importUserDr", "importUserBD", "importUserFp").forEach(key -> loggers.put(key, new ImportLogger()));
        // The flag is in place before initExcelData runs, so the stop shows as no user dimension
        // model and no message on the user-role sheet.
        view.getService(IPageCache.class).put("currentStatus", "terminator");
        PermInitImportValidateService service = new PermInitImportValidateService(loggers, Map.of("importUserR", 1), view);
        PermInitRecord record = new PermInitRecord();
        service.initExcelData(record, List.of(userRole(5, "U001", "ROLE01")));
        assertTrue(record.getUserDimModelList().isEmpty());
        assertEquals("", messages("importUserR"));
    }

    @Test
    void finishCheckWritesMessagesOnTheRecord() {
        load();
        // The int array becomes a list so assertEquals compares its content, not the array
        // reference; only the third element is 0.
        assertEquals(List.of(1, 1, 0, 1), toList(new PermInitFinishValidateService().clickFinishValidate(9001L)));
        // The check writes its messages onto the stored record, so the record is loaded back to
        // read the entry rows.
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
