/*
 * Builds data-rule filters per user-role relation, either for the entity's own rows or for the
 * base data behind one field. Both public entry points gather role-level and relation-level rule
 * condition strings, then share assemble, which asks getSingleUserRoleDataRuleQFilter for each
 * relation and keeps only non-null results. The condition strings of one owner become filters ORed
 * together in rulesQFilter. The relation's custom settings decide whether the role filter, the
 * relation's own filter or their AND applies. Base-data rules are read straight from the rule
 * headers and their field entries, while entity rules come through the cached data-range service.
 */
package kd.hr.hrcs.bussiness.service.perm.check.helper;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.perm.check.cache.DataRangeServiceHelperWithCache;
import kd.hr.hrcs.bussiness.service.perm.check.cache.UserRoleServiceHelperWithCache;
import kd.hr.hrcs.common.constants.perm.HRPermCommonUtil;
import kd.hr.hrcs.common.model.UserRoleInfo;

/**
 * The data-rule filters of a user, per user-role relation (keyed by relation id). A rule is a filter condition
 * (hrcs_datarule.rule); the rules of one owner are ORed. A relation without an entry has no data rule.
 */
public class HRDataPermServiceHelper {

    private HRDataPermServiceHelper() {
    }

    /** The rules on the entity's rows (hrcs_roledatarule and hrcs_userdatarule headers). */
    public static Map<Long, QFilter> assembleUserEntryDataRuleQFilter(Long userId, String appId, String entityNumber, String permItemId,
                                                                      List<UserRoleInfo> userRoleInfoList) {
        Set<String> roleIds = userRoleInfoList.stream().map(UserRoleInfo::getRoleId).collect(Collectors.toSet());
        Set<Long> relatIds = userRoleInfoList.stream().map(UserRoleInfo::getRelatId).collect(Collectors.toSet());
        // Role rules come keyed by role id and relation rules by relation id, which is how
        // getSingleUserRoleDataRuleQFilter looks them up.
        Map<String, List<String>> roleRules = DataRangeServiceHelperWithCache.queryRoleDataRuleWithCache(roleIds, appId, entityNumber, permItemId);
        Map<Long, List<String>> userRules = DataRangeServiceHelperWithCache.queryUserDataRuleWithCache(relatIds, appId, entityNumber, permItemId);
        return assemble(entityNumber, userRoleInfoList, roleRules, userRules);
    }

    /** The rules on the base data a field of the entity offers (the hrcs_rolebdruleentry / bddataruleentry rows of the field). */
    public static Map<Long, QFilter> assembleUserBaseDataDataRuleQFilter(Long userId, String appId, String parentEntityNumber,
                                                                         String propEntityNumber, String propKey, String permItemId) {
        // Relations are looked up against the parent entity, because the base-data rules are
        // stored under the parent's entity type.
        List<UserRoleInfo> userRoleInfoList = UserRoleServiceHelperWithCache.queryUserRoleSetWithCache(userId, appId, parentEntityNumber, permItemId);
        Set<String> roleIds = userRoleInfoList.stream().map(UserRoleInfo::getRoleId).collect(Collectors.toSet());
        Set<Long> relatIds = userRoleInfoList.stream().map(UserRoleInfo::getRelatId).collect(Collectors.toSet());
        // One query serves both owner kinds: roles through the role field and
        // hrcs_rolebdruleentry, relations through userrolerelate and bddataruleentry.
        Map<String, List<String>> roleRules = queryBdRules("hrcs_roledatarule", "role", "hrcs_rolebdruleentry", roleIds,
                appId, parentEntityNumber, permItemId, propKey);
        Map<Long, List<String>> userRules = queryBdRules("hrcs_userdatarule", "userrolerelate", "bddataruleentry", relatIds,
                appId, parentEntityNumber, permItemId, propKey);
        // The filters are built against the field's base-data entity, so the condition strings are
        // parsed in that entity's terms.
        return assemble(propEntityNumber, userRoleInfoList, roleRules, userRules);
    }

    /**
     * The rule filter of one relation: the user's own rules inside the role's (custom and intersection), the user's
     * own rules (custom) or the role's rules; null when there is no rule.
     */
    public static QFilter getSingleUserRoleDataRuleQFilter(String entityNumber, UserRoleInfo userRoleInfo,
                                                           Map<String, List<String>> roleRules, Map<Long, List<String>> userRules) {
        // A null map or a missing entry gives a null role filter, meaning the role has no rule.
        QFilter roleFilter = rulesQFilter(entityNumber, roleRules == null ? null : roleRules.get(userRoleInfo.getRoleId()));
        // Without custom enable, the relation's own rules are not read at all.
        if (!userRoleInfo.getCustomenable()) {
            return roleFilter;
        }
        QFilter userFilter = rulesQFilter(entityNumber, userRules == null ? null : userRules.get(userRoleInfo.getRelatId()));
        // With intersection both rule sets must hold, e.g. a role rule on department and a
        // relation rule on level are ANDed; without it the relation's filter replaces the role's,
        // so a null one means this relation has no rule.
        return userRoleInfo.isDataIntersection() ? HRPermCommonUtil.qFilterAnd(roleFilter, userFilter) : userFilter;
    }

    private static Map<Long, QFilter> assemble(String entityNumber, List<UserRoleInfo> userRoleInfoList,
                                               Map<String, List<String>> roleRules, Map<Long, List<String>> userRules) {
        Map<Long, QFilter> result = Maps.newHashMapWithExpectedSize(userRoleInfoList.size());
        for (UserRoleInfo userRoleInfo : userRoleInfoList) {
            QFilter filter = getSingleUserRoleDataRuleQFilter(entityNumber, userRoleInfo, roleRules, userRules);
            if (filter != null) {
                result.put(userRoleInfo.getRelatId(), filter);
            }
        }
        return result;
    }

    private static QFilter rulesQFilter(String entityNumber, List<String> rules) {
        // Accumulates from left to right: rules r1, r2, r3 give (r1 OR r2) OR r3; a null or empty
        // list leaves the result null.
        QFilter result = null;
        if (!CollectionUtils.isEmpty(rules)) {
            for (String rule : rules) {
                result = HRPermCommonUtil.qFilterOr(result, HRPermCommonUtil.getQFilterFromFilterCondition(entityNumber, rule));
            }
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private static <K> Map<K, List<String>> queryBdRules(String ruleEntity, String owner, String entry, Set<K> ownerIds, String appId,
                                                         String entityNumber, String permItemId, String propKey) {
        // Owner, app, entity type and field key must all match; the field key is checked through
        // the entry, so a header matches when one of its entries names the field.
        QFilter filter = new QFilter(owner, "in", ownerIds).and("bizapp", "=", appId).and("entitytype", "=", entityNumber)
                .and(entry + ".propkey", "=", propKey);
        // With a permission item given, rules bound to that item and rules bound to no item (empty
        // or null) both apply; with none given, no item condition is added.
        if (HRStringUtils.isNotEmpty(permItemId)) {
            filter.and(new QFilter("permitem", "=", permItemId).or("permitem", "=", "").or(QFilter.of("permitem is null")));
        }
        Map<K, List<String>> result = Maps.newHashMap();
        // Each row pairs an owner id with one entry's rule text, so an owner can contribute
        // several conditions.
        for (DynamicObject rule : new HRBaseServiceHelper(ruleEntity).queryOriginalCollection(
                owner + ".id as owner," + entry + ".datarule.rule as rule", new QFilter[]{filter})) {
            String condition = rule.getString("rule");
            // Empty conditions are dropped so they never reach the filter parser.
            if (HRStringUtils.isNotEmpty(condition)) {
                // The cast relies on the owner id column having the caller's key type: String role
                // ids or Long relation ids, matching the lookups in
                // getSingleUserRoleDataRuleQFilter.
                result.computeIfAbsent((K) rule.get("owner"), key -> Lists.newArrayList()).add(condition);
            }
        }
        return result;
    }
}
