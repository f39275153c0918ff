/*
 * Exercises the user-role lookup helper, the dimension service and two parameter utilities on the
 * permission-check fixture. relations maps a user's role relations to their relation ids so
 * assertions compare plain lists. Tests edit the fixture before loading it, by appending SQL,
 * changing row arrays or setting app parameters. The first test loads one session object twice, so
 * its second load still carries the disabled role.
 */
package kd.hr.hrcs.bussiness.service.perm.check;

import static kd.hr.hrcs.bussiness.service.perm.check.PermCheckSession.APP;
import static kd.hr.hrcs.bussiness.service.perm.check.PermCheckSession.ENTITY;
import static kd.hr.hrcs.bussiness.service.perm.check.PermCheckSession.VIEW;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Runner;
import kd.hr.hrcs.bussiness.service.perm.check.helper.UserRoleServiceHelper;
import kd.hr.hrcs.bussiness.util.PermCheckUtil;
import kd.hr.hrcs.common.model.RelatePermInfo;
import kd.hr.hrcs.common.model.UserRoleInfo;
import org.junit.jupiter.api.Test;

class UserRoleAndPermCheckUtilTest {

    private static List<Long> relations(long userId) {
        return UserRoleServiceHelper.queryUserRoleSet(userId, APP, ENTITY, VIEW).stream().map(UserRoleInfo::getRelatId).collect(Collectors.toList());
    }

    @Test
    void validRolesHoldingTheGrant() {
        JSONObject session = PermCheckSession.session();
        // The appended statement takes effect on load, going by the assertions below, so R2 drops
        // out both for user 1001 and for the grant lookup.
        session.getJSONArray("sql").add("update t_perm_role set fenable = '0' where fid = 'R2'");
        Runner.load(session);
        List<UserRoleInfo> roles = UserRoleServiceHelper.queryUserRoleSet(1002L, APP, ENTITY, VIEW);
        assertEquals(1, roles.size());
        assertTrue(roles.get(0).isDataIntersection());
        // R2 is disabled.
        assertEquals(List.of(3001L), relations(1001L));
        assertEquals(Set.of("R1", "R3"), UserRoleServiceHelper.queryRoleIdSetByPermItem(APP, ENTITY, VIEW, Set.of()));
        // Limiting the lookup to R1 on a permission item that is not granted gives an empty set,
        // not null.
        assertEquals(Set.of(), UserRoleServiceHelper.queryRoleIdSetByPermItem(APP, ENTITY, "other", Set.of("R1")));

        // Relations out of their validity window count only when the check is on.
        session.getJSONObject("rows").getJSONArray("hrcs_userrolerelat").getJSONObject(0).put("validend", "2000-01-01");
        session.put("appParams", JSON.parseObject("{\"perm\": {\"enablevalidatetime\": true}}"));
        Runner.load(session);
        // With a past end on the first relation row and the parameter on, user 1001 has no
        // relation left, and R2 stays out because this session still carries the SQL that disables
        // it.
        assertEquals(List.of(), relations(1001L));
    }

    @Test
    void grantsOfSeveralItemsAndDimensionLookups() {
        PermCheckSession.load();
        List<String> grantedRoles = UserRoleServiceHelper.queryRoleIdSetByPermItemSet(Set.of(APP), Set.of(ENTITY), Set.of(VIEW, "other"),
                new ArrayList<>()).stream().map(RelatePermInfo::getRoleId).collect(Collectors.toList());
        // Compared as a list, so the lookup over both items gives each role once, in the order R1,
        // R2, R3.
        assertEquals(List.of("R1", "R2", "R3"), grantedRoles);
        // Only long and string: enum values are text, others take the key type of their entity.
        assertEquals(Map.of(2001L, "long", 2004L, "string"), DimService.calCheckPropType(Set.of(2001L, 2004L, 2999L)));
        assertEquals(2002L, DimService.getDimIdByNumber("hrbu"));
        // An unknown dimension number gives 0, not null.
        assertEquals(0L, DimService.getDimIdByNumber("none"));
        assertEquals("hbss_laborreltype", DimService.getDimEntityTypeById(2003L));
    }

    @Test
    void changeNoticeParameterAndTheCustomParamsKept() {
        Runner.load(JSON.parseObject("{\"appParams\": {\"83bfebc8000037ac\": {\"authoritychangenotice\": \"TRUE\"}}}"));
        // only true or "true" turn the notice on
        assertFalse(PermCheckUtil.getSysParamAuthorityChangeNotice());
        // isLookUp and hr_dataperm_hasall survive with their values and types unchanged, and the
        // key other is dropped.
        assertEquals(Map.of("isLookUp", true, "hr_dataperm_hasall", "true"),
                PermCheckUtil.trimInvalidParam(Map.of("isLookUp", true, "hr_dataperm_hasall", "true", "other", 1)));
    }
}
