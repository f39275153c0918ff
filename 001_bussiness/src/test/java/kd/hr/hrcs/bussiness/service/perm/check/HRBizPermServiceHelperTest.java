/*
 * Tests HRBizPermServiceHelper against the shared data that PermCheckSession loads, with APP,
 * ENTITY and VIEW as the app, entity and permission item. The cases cover admin-org lookups, the
 * base-data range a user may pick for a field, and the filter built from entry data rules. They
 * also cover a user's dimension values, with and without subordinates. One case edits the session
 * rows and reloads them to show how the data rules of several relations combine.
 */
package kd.hr.hrcs.bussiness.service.perm.check;

import static kd.hr.hrcs.bussiness.service.perm.check.PermCheckSession.APP;
import static kd.hr.hrcs.bussiness.service.perm.check.PermCheckSession.ENTITY;
import static kd.hr.hrcs.bussiness.service.perm.check.PermCheckSession.VIEW;
import static kd.hr.hrcs.bussiness.service.perm.check.PermCheckSession.ids;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Runner;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.model.DimValueResult;
import kd.hr.hbp.common.model.DimValueSubInfo;
import kd.hr.hrcs.bussiness.service.perm.check.cache.UserRoleServiceHelperWithCache;
import kd.hr.hrcs.bussiness.service.perm.check.helper.HRBizPermServiceHelper;
import kd.hr.hrcs.common.model.DimValue;
import org.junit.jupiter.api.Test;

class HRBizPermServiceHelperTest {

    @Test
    void adminOrgs() {
        PermCheckSession.load();
        assertEquals(List.of(501L, 502L, 503L), HRBizPermServiceHelper.getAllAdminOrgs(true));
        // The number filter like B% narrows the admin orgs to 503 and 504.
        assertEquals(List.of(503L, 504L), HRBizPermServiceHelper.getAdminOrgsByQFilter(new QFilter("number", "like", "B%"), false));
    }

    @Test
    void authorizedF7Range() {
        PermCheckSession.load();
        // User 1001's roles are expected to allow all four admin orgs for the adminorg field.
        assertEquals(List.of(501L, 502L, 503L, 504L), HRBizPermServiceHelper.getAuthorizedF7Range(1001L, APP, ENTITY, VIEW, "adminorg"));
        // No role, no limit.
        assertEquals(4, HRBizPermServiceHelper.getAuthorizedF7Range(9999L, APP, ENTITY, VIEW, "adminorg").size());
        // A field that is not base data offers nothing.
        assertEquals(List.of(), HRBizPermServiceHelper.getAuthorizedF7Range(1001L, APP, ENTITY, VIEW, "number"));
    }

    @Test
    void entryDataRuleIsNullWhenOneRelationHasNoRule() {
        PermCheckSession.load();
        // Null means no entry data rule limits the user. One of 1001's relations has no rule, so
        // the others cannot narrow the result.
        assertNull(HRBizPermServiceHelper.assembleUserEntryDataRuleQFilter(1001L, APP, ENTITY, VIEW));
        // With R1 ruled too (numbers like Q%), the rules are ORed.
        JSONObject session = PermCheckSession.session();
        JSONObject rows = session.getJSONObject("rows");
        // The rule is a filterRow JSON kept as a string, so its quotes are escaped twice: once
        // inside the rule text and once for Java.
        rows.getJSONArray("hrcs_datarule").add(JSON.parseObject("{\"id\": 6003, \"entitytype\": \"hbpm_positionhr\", "
                + "\"rule\": \"{\\\"filterRow\\\":[{\\\"fieldName\\\":\\\"number\\\",\\\"compareType\\\":\\\"like\\\",\\\"value\\\":[{\\\"value\\\":\\\"Q%\\\"}]}]}\"}"));
        rows.getJSONArray("hrcs_roledatarule").add(JSON.parseObject(
                "{\"id\": 6102, \"role\": \"R1\", \"bizapp\": \"1HBPM\", \"entitytype\": \"hbpm_positionhr\", \"permitem\": \"other\", \"datarule\": 6003}"));
        Runner.load(session);
        // The new relation's permission item, other, is not VIEW, so it is not applied and the
        // result stays null.
        assertNull(HRBizPermServiceHelper.assembleUserEntryDataRuleQFilter(1001L, APP, ENTITY, VIEW));
        // Index 1 is the relation just added, now keyed to VIEW. With every relation ruled, the
        // ORed filter is expected to select records 701, 703 and 704.
        rows.getJSONArray("hrcs_roledatarule").getJSONObject(1).put("permitem", VIEW);
        Runner.load(session);
        assertEquals(Set.of(701L, 703L, 704L), ids(ENTITY, HRBizPermServiceHelper.assembleUserEntryDataRuleQFilter(1001L, APP, ENTITY, VIEW)));
    }

    @Test
    void dimensionValuesOfAUser() {
        PermCheckSession.load();
        // 2001 is the dimension asked for. User 1003 holds R1 only, whose single value is 501.
        DimValueResult adminOrgs = HRBizPermServiceHelper.getEntityDimValue(1003L, APP, ENTITY, VIEW, 2001L);
        assertFalse(adminOrgs.isAll());
        assertEquals(Set.of("501"), adminOrgs.getDimValues());
        DimValueSubInfo withSub = HRBizPermServiceHelper.getEntityDimValueWithSub(1003L, APP, ENTITY, VIEW, 2001L).getDimValues().iterator().next();
        // The with-sub variant returns the same value and marks it as including subordinates.
        assertTrue(withSub.isContainSub());
        // R2 limits no dimension, so a user holding it beside R1 gets every value.
        assertTrue(HRBizPermServiceHelper.getEntityDimValue(1001L, APP, ENTITY, VIEW, 2001L).isAll());
        assertTrue(HRBizPermServiceHelper.getEntityDimValue(9999L, APP, ENTITY, VIEW, 2001L).isAll());
        // The role's labor types (801 with its subordinates) and the user's own (802) have no value in common.
        assertEquals(Set.of(), HRBizPermServiceHelper.getEntityDimValueWithSub(1002L, APP, ENTITY, VIEW, 2003L).getDimValues());
        // Values are grouped by user-role relation. Relation 3001 is expected to carry one value
        // and 3002 an empty list.
        Map<Long, List<DimValue>> byRelation = HRBizPermServiceHelper.getEntityDimValueByRelation(1001L,
                UserRoleServiceHelperWithCache.queryUserRoleSetWithCache(1001L, APP, ENTITY, VIEW), null, APP, ENTITY, 2001L);
        assertEquals(1, byRelation.get(3001L).size());
        assertEquals(List.of(), byRelation.get(3002L));
    }
}
