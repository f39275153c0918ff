package kd.hr.hrcs.bussiness.service.perm.check.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.FieldControlRule;
import kd.bos.permission.api.FieldControlRules;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.common.constants.perm.HRPermCommonUtil;

/**
 * 字段授权服务
 * <p>
 * The fields a user may not read or edit on an app's entity. Each role's restrictions are the
 * entry rows of its hrcs_rolefieldperm (role, app, entitytype; propkey, banread, banwrite); a
 * field kept from being read can't be edited either. The user's roles come from the valid
 * relations of hrcs_userrolerelat with an enabled permission file, whose org is the org of the
 * rule. A field is banned when every role of the user bans it: a role without a restriction on
 * the field grants it.
 */
public class HRFieldPermServiceHelper {

    /** The rule per org of the user's permission files. */
    public static FieldControlRules getFieldControlRules(long userId, String appId, String entityNum) {
        // A LinkedHashMap keeps orgs in first-seen order. Roles held through several files of one
        // org are merged into one set.
        Map<Long, Set<String>> orgRoles = new LinkedHashMap<>(16);
        for (DynamicObject relat : queryUserRoleRelats(userId, null)) {
            orgRoles.computeIfAbsent(relat.getLong("permfile.org.id"), key -> new LinkedHashSet<>()).add(relat.getString("role.id"));
        }
        FieldControlRules rules = new FieldControlRules();
        // Each org gets its own rule, built only from the roles held through that org's files.
        orgRoles.forEach((orgId, roles) -> rules.getRules().put(orgId, buildRule(roles, appId, entityNum)));
        return rules;
    }

    /** The rule of the roles the user holds through permission files of the org. */
    public static FieldControlRule getFieldControlRule(String appId, String entityNum, Long userId, Long orgId) {
        return buildRule(roleIds(queryUserRoleRelats(userId, new QFilter("permfile.org", "=", orgId))), appId, entityNum);
    }

    /** The rule of all the user's roles, whatever the org. */
    public static FieldControlRule getFieldRulesWithoutMainOrg(long userId, String appId, String entityNum) {
        return buildRule(roleIds(queryUserRoleRelats(userId, null)), appId, entityNum);
    }

    private static DynamicObject[] queryUserRoleRelats(Long userId, QFilter orgFilter) {
        List<QFilter> filters = new ArrayList<>(5);
        // The validity window is checked only when time validation is enabled. A null start or end
        // counts as open.
        if (PermCommonUtil.isEnableValidateTime()) {
            Date today = new Date();
            filters.add(new QFilter("validstart", "<=", today).or(QFilter.of("validstart is null")));
            filters.add(new QFilter("validend", ">=", today).or(QFilter.of("validend is null")));
        }
        filters.add(new QFilter("user", "=", userId));
        filters.add(new QFilter("permfile.permfileenable", "=", "1"));
        filters.add(orgFilter);
        return new HRBaseServiceHelper("hrcs_userrolerelat").queryOriginalArray("role.id,permfile.org.id",
                HRPermCommonUtil.listToQFilters(filters));
    }

    private static Set<String> roleIds(DynamicObject[] relats) {
        Set<String> roles = new LinkedHashSet<>(relats.length);
        for (DynamicObject relat : relats) {
            roles.add(relat.getString("role.id"));
        }
        return roles;
    }

    private static FieldControlRule buildRule(Set<String> roles, String appId, String entityNum) {
        FieldControlRule rule = new FieldControlRule();
        // With no roles, the rule is returned without any ban set being assigned.
        if (roles.isEmpty()) {
            return rule;
        }
        Map<String, Set<String>> banRead = new LinkedHashMap<>(roles.size());
        Map<String, Set<String>> banWrite = new LinkedHashMap<>(roles.size());
        DynamicObject[] perms = new HRBaseServiceHelper("hrcs_rolefieldperm").query("role,entryentity", new QFilter[] {
                new QFilter("role", "in", roles), new QFilter("app", "=", appId), new QFilter("entitytype.number", "=", entityNum)});
        for (DynamicObject perm : perms) {
            // A role that has a hrcs_rolefieldperm row but no entries still gets empty sets. That
            // empties the intersection, so the role grants every field.
            Set<String> read = banRead.computeIfAbsent(perm.getString("role.id"), key -> new HashSet<>());
            Set<String> write = banWrite.computeIfAbsent(perm.getString("role.id"), key -> new HashSet<>());
            for (DynamicObject entry : perm.getDynamicObjectCollection("entryentity")) {
                if (entry.getBoolean("banread")) {
                    read.add(entry.getString("propkey"));
                }
                // A field banned from reading is also banned from writing, even without banwrite.
                if (entry.getBoolean("banread") || entry.getBoolean("banwrite")) {
                    write.add(entry.getString("propkey"));
                }
            }
        }
        rule.setBanReadFields(commonFields(roles, banRead));
        rule.setBanWriteFields(commonFields(roles, banWrite));
        return rule;
    }

    /** The fields every role bans. */
    private static Set<String> commonFields(Set<String> roles, Map<String, Set<String>> roleFields) {
        // roles is not empty here, so the loop assigns result and null is never returned. For
        // example, role A bans {x, y} and role B bans {y}, which gives {y}.
        Set<String> result = null;
        for (String role : roles) {
            // A role with no perm row bans nothing, so every field ends up granted.
            Set<String> fields = roleFields.getOrDefault(role, new HashSet<>());
            if (result == null) {
                result = new HashSet<>(fields);
            } else {
                result.retainAll(fields);
            }
        }
        return result;
    }
}
