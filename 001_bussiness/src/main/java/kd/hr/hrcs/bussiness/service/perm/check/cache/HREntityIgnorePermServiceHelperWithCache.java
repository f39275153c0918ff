/*
 * Answers whether data rules are ignored for an entity, one boolean per entity under the data-rule
 * cache type. It is true when hrcs_entityignoreperm holds a row for the entity whose enable value
 * is "1"; rows with any other enable value do not count. The answer, true or false, is cached for
 * the day.
 */
package kd.hr.hrcs.bussiness.service.perm.check.cache;

import com.fasterxml.jackson.core.type.TypeReference;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.bussiness.service.perm.HRPermCacheMgr;

/**
 * The entities whose data rules are not applied (enabled rows of hrcs_entityignoreperm), cached for the day.
 */
public class HREntityIgnorePermServiceHelperWithCache {

    public static boolean isIgnoreEntityDataRuleWithCache(String entityNumber) {
        // The boxed Boolean is unboxed on return. The existence check needs both filters to match
        // on the same row.
        return HRPermCacheMgr.getCacheToday(HRPermCacheMgr.getType4DataRule(), "isIgnoreEntityDataRuleWithCache_" + entityNumber,
                new TypeReference<Boolean>() { }, () -> new HRBaseServiceHelper("hrcs_entityignoreperm").isExists(
                        new QFilter[]{new QFilter("entitytype", "=", entityNumber), new QFilter("enable", "=", "1")}));
    }
}
