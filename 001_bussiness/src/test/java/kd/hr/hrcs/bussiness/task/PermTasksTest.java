/*
 * Runs two permission tasks over an inline session: the sync that copies user names into
 * permission files, and the task that plans retained-due persons for a data role from the
 * retention configs. retained() reads back only rows still in status A, so the one pre-stored row
 * in status B is left out of those comparisons.
 */
package kd.hr.hrcs.bussiness.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.TreeMap;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.host.Host;
import kd.bos.host.Runner;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class PermTasksTest {

    private static final String RETAINED = "kd.hr.hrcs.bussiness.task.RetainedDuePersonTask";

    /**
     * Data role DR01 has entry 301 without a condition and entry 302 limited to person number P2;
     * configs 400 and 410 are enabled with periods of 24 and 12 months and of 6 months, 420 is
     * disabled, and subject 501 already has a row for A-TM.
     */
    private static final String SESSION = """
            {"appParams": {"15NPDX/GJFOO": {"privacydataswitch": true}},
             "rows": {
              "bos_user": [{"id": 1001, "name": "张三"}, {"id": 1002, "name": "李四"}, {"id": 1003, "name": ""}],
              "hrcs_userpermfile": [{"id": 71, "user": 1001, "username": "旧名字"}, {"id": 72, "user": 1002, "username": "李四"},
                                    {"id": 73, "user": 1003, "username": "王五"}],
              "bos_devportal_bizapp": [{"id": "A-HR"}, {"id": "A-TM"}],
              "bos_entityobject": [{"id": "hrpi_employee", "number": "hrpi_employee"}],
              "hrpi_person": [{"id": 501, "number": "P1"}, {"id": 502, "number": "P2"}, {"id": 503, "number": "P3"}],
              "hrpi_employee": [{"id": 601, "person": 501, "iscurrentversion": true, "leavedate": "2020-01-10"},
                                {"id": 602, "person": 502, "iscurrentversion": true, "leavedate": "2020-06-01"},
                                {"id": 603, "person": 503, "iscurrentversion": false, "leavedate": "2019-01-01"}],
              "hrcs_dataroleconfig": [{"id": 300, "number": "DR01", "businessobject": "hrpi_employee", "startdatefield": "leavedate",
                "beforedays": 5, "entryentity": [{"id": 301}, {"id": 302, "condition":
                "{\\"filterRow\\":[{\\"fieldName\\":\\"person.number\\",\\"compareType\\":\\"=\\",\\"value\\":[{\\"value\\":\\"P2\\"}]}]}"}]}],
              "hrcs_retentionconfig": [
                {"id": 400, "role": 300, "enable": "1", "bizappid": ["A-HR", "A-TM"],
                 "entryentity": [{"rolesort": 301, "retentionperiod": 24}, {"rolesort": 301, "retentionperiod": 12}]},
                {"id": 410, "role": 300, "enable": "1", "bizappid": ["A-HR"], "entryentity": [{"rolesort": 302, "retentionperiod": 6}]},
                {"id": 420, "role": 300, "enable": "0", "bizappid": ["A-HR"], "entryentity": [{"rolesort": 301, "retentionperiod": 1}]}],
              "hrcs_retaineddueperson": [{"id": 700, "datasubjectid": "501", "bizappid": "A-TM", "execstatus": "B"}]}}
            """;

    @BeforeEach
    void load() {
        Runner.load(JSON.parseObject(SESSION));
    }

    @Test
    void syncCopiesChangedUserNamesIntoPermissionFiles() {
        // User 1003's name is empty, so file 73 keeps its stored name instead of being blanked.
        Runner.runTask("kd.hr.hrcs.bussiness.task.SyncPermFileUserInfoTask", null);
        assertEquals("张三", Store.load("hrcs_userpermfile", 71L).getString("username"));
        assertEquals("李四", Store.load("hrcs_userpermfile", 72L).getString("username"));
        assertEquals("王五", Store.load("hrcs_userpermfile", 73L).getString("username"));
    }

    /** key "app_subject" → "rolesort/plan date" of the retained-due persons still to be handled. */
    private static Map<String, String> retained() {
        Map<String, String> rows = new TreeMap<>();
        for (DynamicObject row : Store.query("hrcs_retaineddueperson", new QFilter("execstatus", "=", "A"))) {
            // Keys join app and subject id; values show the role entry and the plan date, which
            // %tF formats as year-month-day.
            rows.put(row.getString("bizappid") + "_" + row.getString("datasubjectid"),
                    row.getLong("rolesortid") + "/" + String.format("%tF", row.getDate("planexecdate")));
        }
        return rows;
    }

    @Test
    void retainedDuePersonsKeepTheShortestEnabledPeriodAndSkipStoredKeys() {
        // Employee 601 gets entry 301 with 12 months, the shorter of 400's two periods, and
        // disabled 420 is ignored. For 602 in A-HR both entries apply and 302's 6 months wins, but
        // A-TM only has 400, so 301 and 12 months. A-TM_501 is skipped because its key is stored,
        // and 603 is no current version.
        Runner.runTask(RETAINED, Map.of("dataRoleNumber", "DR01"));
        assertEquals(new TreeMap<>(Map.of("A-HR_501", "301/2021-01-10", "A-HR_502", "302/2020-12-01",
                "A-TM_502", "301/2021-06-01")), retained());
        // Index 1 is the first row the task wrote, after the pre-stored one.
        DynamicObject row = Store.query("hrcs_retaineddueperson").get(1);
        assertEquals("personid", row.getString("datasubjecttype"));
        assertEquals(300L, row.getLong("roleid"));
        assertEquals("A", row.getString("execstatus"));

        // A second run finds every key stored and adds nothing: one old row plus three new ones.
        Runner.runTask(RETAINED, Map.of("dataRoleNumber", "DR01"));
        assertEquals(4, Store.query("hrcs_retaineddueperson").size());
    }

    @Test
    void retainedDuePersonsNeedTheSwitchAndAKnownDataRole() {
        // A missing or unknown data role number fails with a business exception; with the switch
        // parameter off, the task returns without writing anything.
        assertThrows(KDBizException.class, () -> Runner.runTask(RETAINED, Map.of()));
        assertThrows(KDBizException.class, () -> Runner.runTask(RETAINED, Map.of("dataRoleNumber", "DR99")));
        Host.setAppParams("15NPDX/GJFOO", JSON.parseObject("{\"privacydataswitch\": false}"));
        Runner.runTask(RETAINED, Map.of("dataRoleNumber", "DR01"));
        assertEquals(1, Store.query("hrcs_retaineddueperson").size());
        assertTrue(Store.changes().isEmpty());
    }
}
