/*
 * Wraps UserRoleServiceHelper.queryUserRoleSet in HRPermCacheMgr's day cache under the user-role
 * type, keyed by user, app, entity and permission item. The helper runs through the supplier
 * handed to getCacheToday.
 */
package kd.hr.hrcs.bussiness.service.perm.check.cache;

import java.util.List;

import com.fasterxml.jackson.core.type.TypeReference;

import kd.hr.hrcs.bussiness.service.perm.HRPermCacheMgr;
import kd.hr.hrcs.bussiness.service.perm.check.helper.UserRoleServiceHelper;
import kd.hr.hrcs.common.model.UserRoleInfo;

/**
 * The user's valid roles on a function, cached for the day.
 */
public class UserRoleServiceHelperWithCache {

    public static List<UserRoleInfo> queryUserRoleSetWithCache(Long userId, String appId, String entityNumber, String permItemId) {
        // Each argument is part of the key, so one user gets a separate entry per app, entity and
        // permission item; null parts read as "null".
        String cacheKey = "queryUserRoleSetWithCache_" + userId + "_" + appId + "_" + entityNumber + "_" + permItemId;
        return HRPermCacheMgr.getCacheToday(HRPermCacheMgr.getType4UserRole(), cacheKey, new TypeReference<List<UserRoleInfo>>() { },
                () -> UserRoleServiceHelper.queryUserRoleSet(userId, appId, entityNumber, permItemId));
    }
}
