/*
 * Tests field permission rules and dimension lookups for user 1001 on hrpi_employee. Perm file 11
 * gives org 100 roles R1 and R2. File 12 gives org 200 R3 plus an R1 relation that ended in 2000.
 * File 13 is not enabled and adds nothing. A field is expected to be read-banned only when every
 * role of the org bans reading it, and write-banned when every role bans reading or writing it.
 * Results are cached, so stored changes appear only after HRAppCache.reset.
 */
package kd.hr.hrcs.bussiness.service.perm.check;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.host.Host;
import kd.bos.host.Runner;
import kd.bos.host.Store;
import kd.bos.permission.api.FieldControlRule;
import kd.bos.permission.api.FieldControlRules;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hrcs.bussiness.service.perm.check.cache.HRFieldPermServiceHelperWithCache;
import kd.hr.hrcs.bussiness.service.perm.check.helper.HRPermDimServiceHelper;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class FieldPermAndDimTest {

    /**
     * Runs before each test, so each starts from these rows. Relation 24's validend and file 13's
     * missing permfileenable are what the validity and enable checks act on.
     */
    @BeforeEach
    void load() {
        Runner.load(JSON.parseObject("""
                {"rows": {
                  "bos_devportal_bizapp": [{"id": "A-HR"}, {"id": "A-TM"}],
                  "bos_entityobject": [{"id": "hrpi_employee", "number": "hrpi_employee"}],
                  "hrcs_role": [{"id": "R1"}, {"id": "R2"}, {"id": "R3"}],
                  "hrcs_permfiles": [{"id": 11, "user": 1001, "org": 100, "permfileenable": true},
                    {"id": 12, "user": 1001, "org": 200, "permfileenable": true}, {"id": 13, "user": 1001, "org": 200}],
                  "hrcs_userrolerelat": [{"id": 21, "user": 1001, "role": "R1", "permfile": 11},
                    {"id": 22, "user": 1001, "role": "R2", "permfile": 11}, {"id": 23, "user": 1001, "role": "R3", "permfile": 12},
                    {"id": 24, "user": 1001, "role": "R1", "permfile": 12, "validend": "2000-01-01"},
                    {"id": 25, "user": 1001, "role": "R2", "permfile": 13}],
                  "hrcs_rolefieldperm": [
                    {"id": 31, "role": "R1", "app": "A-HR", "entitytype": "hrpi_employee", "entryentity": [{"propkey": "salary", "banread": true},
                      {"propkey": "phone", "banwrite": true}, {"propkey": "idcard", "banread": true}]},
                    {"id": 32, "role": "R2", "app": "A-HR", "entitytype": "hrpi_employee", "entryentity": [{"propkey": "salary", "banread": true},
                      {"propkey": "phone", "banread": true}]},
                    {"id": 33, "role": "R3", "app": "A-HR", "entitytype": "hrpi_employee", "entryentity": [{"propkey": "idcard", "banread": true},
                      {"propkey": "phone", "banread": true}]}],
                  "hrcs_dimension": [{"id": 41, "number": "adminorg", "enable": "1", "isadminorg": true}, {"id": 42, "number": "bu", "enable": "0"}],
                  "hrcs_roledimension": [{"id": 51, "role": "R1", "dimension": 41, "entry": [{"entitytype": "hrpi_employee", "app": "A-HR",
                    "propkey": "adminorg"}, {"entitytype": "hrpi_employee", "app": "A-TM", "propkey": "org"}]},
                    {"id": 52, "role": "R2", "dimension": 42, "entry": [{"entitytype": "hrpi_employee", "app": "A-HR", "propkey": "bu"}]}]}}
                """));
    }

    /**
     * Checks both field sets of one rule in a single call.
     */
    private static void assertRule(Set<String> banRead, Set<String> banWrite, FieldControlRule rule) {
        assertEquals(banRead, rule.getBanReadFields());
        assertEquals(banWrite, rule.getBanWriteFields());
    }

    @Test
    void fieldRulesBanWhatEveryRoleOfTheOrgBansAndAreCachedForTheDay() {
        FieldControlRules rules = HRFieldPermServiceHelperWithCache.getFieldControlRulesWithCache(1001L, "A-HR", "hrpi_employee");
        assertEquals(Set.of(100L, 200L), rules.getRules().keySet());
        // Org 100 has R1 and R2. Both ban reading salary. R1 bans writing phone and R2 bans
        // reading it, so both ban at least its writing. idcard is free, because R2 allows it.
        assertRule(Set.of("salary"), Set.of("salary", "phone"), rules.getRules().get(100L));
        // Org 200 has R3 and, with the validity check off, R1 through relation 24. idcard is
        // read-banned by both. phone is write-banned by R1 and read-banned by R3.
        assertRule(Set.of("idcard"), Set.of("idcard", "phone"), rules.getRules().get(200L));
        assertRule(Set.of("salary"), Set.of("salary", "phone"),
                HRFieldPermServiceHelperWithCache.getFieldControlRuleWithCache("A-HR", "hrpi_employee", 1001L, 100L));
        // Across R1, R2 and R3 no field is read-banned by each role, but phone is read- or
        // write-banned by each.
        assertRule(Set.of(), Set.of("phone"), HRFieldPermServiceHelperWithCache.getFieldRulesWithoutMainOrgWithCache(1001L, "A-HR", "hrpi_employee"));
        // A-TM has no field-permission rows, so nothing is banned.
        assertRule(Set.of(), Set.of(), HRFieldPermServiceHelperWithCache.getFieldControlRuleWithCache("A-TM", "hrpi_employee", 1001L, 100L));

        // Deleting R2's rule leaves the cached rule for org 100 unchanged. After the reset, R2
        // bans nothing, so no field is banned by every role and both sets are empty.
        Store.delete("hrcs_rolefieldperm", List.of(32L));
        assertRule(Set.of("salary"), Set.of("salary", "phone"),
                HRFieldPermServiceHelperWithCache.getFieldControlRuleWithCache("A-HR", "hrpi_employee", 1001L, 100L));
        HRAppCache.reset();
        assertRule(Set.of(), Set.of(), HRFieldPermServiceHelperWithCache.getFieldControlRuleWithCache("A-HR", "hrpi_employee", 1001L, 100L));
    }

    @Test
    void relationsOutsideTheirValidityAreLeftOutWhenTheCheckIsOn() {
        // With enablevalidatetime on, relation 24, which ended in 2000, is dropped. Org 200 then
        // holds R3 alone, and its read bans on idcard and phone apply to both reading and writing.
        Host.setAppParams("perm", JSON.parseObject("{\"enablevalidatetime\": true}"));
        assertRule(Set.of("idcard", "phone"), Set.of("idcard", "phone"),
                HRFieldPermServiceHelperWithCache.getFieldControlRuleWithCache("A-HR", "hrpi_employee", 1001L, 200L));
    }

    @Test
    void rolesAdminOrgFieldsAndEnabledDimensionTypes() {
        // R2's dimension is no admin org, R1's A-TM field is another app's
        assertEquals(Map.of("R1", Set.of("adminorg")), HRPermDimServiceHelper.getRoleDimAdminOrgProp(Set.of("R1", "R2"), "A-HR", "hrpi_employee"));
        // a disabled dimension type counts as none
        assertEquals(0L, HRPermDimServiceHelper.getDimTypeId("bu"));
    }
}
