/*
 * Serves three field-permission lookups through a read-through string cache kept under the
 * field-permission cache type. Each method builds a key from its own method-name prefix plus every
 * argument. On an empty cached value it calls the matching HRFieldPermServiceHelper method, stores
 * the result as JSON through putCacheToday and returns it. On a hit it rebuilds the object from
 * the cached JSON instead of calling the helper.
 */
package kd.hr.hrcs.bussiness.service.perm.check.cache;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.permission.api.FieldControlRule;
import kd.bos.permission.api.FieldControlRules;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.perm.HRPermCacheMgr;
import kd.hr.hrcs.bussiness.service.perm.check.helper.HRFieldPermServiceHelper;

/**
 * 带缓存的字段授权服务
 */
public class HRFieldPermServiceHelperWithCache {


    public static FieldControlRules getFieldControlRulesWithCache(long userId, String appId, String entityNum){
        String cacheType = HRPermCacheMgr.getType4FieldPerm();
        // With userId 7, appId "hr" and entityNum "e1" the key is
        // "getFieldControlRulesWithCache_7_hr_e1"; the prefix keeps it apart from the other two
        // methods' keys, which share the same cache type.
        String cacheKey = "getFieldControlRulesWithCache_"+userId+"_"+appId+"_"+entityNum;
        String cacheVal = HRPermCacheMgr.getCache(cacheType, cacheKey);
        if(HRStringUtils.isEmpty(cacheVal)){
            FieldControlRules result = HRFieldPermServiceHelper.getFieldControlRules(userId,appId,entityNum);
            HRPermCacheMgr.putCacheToday(cacheType, cacheKey, SerializationUtils.toJsonString(result));
            return result;
        }
        // A hit returns an object rebuilt from JSON, so only state that survives
        // SerializationUtils round-tripping comes back, unlike the miss path, which returns the
        // helper's own object.
        return SerializationUtils.fromJsonString(cacheVal,FieldControlRules.class);
    }

    public static FieldControlRule getFieldControlRuleWithCache(String appId, String entityNum, Long userId, Long orgId){
        String cacheType = HRPermCacheMgr.getType4FieldPerm();
        // orgId is appended last, so the same user, app and entity looked up for two orgs gives
        // two separate entries; a null userId or orgId is written into the key as "null" by string
        // concatenation.
        String cacheKey = "getFieldControlRuleWithCache_"+userId+"_"+appId+"_"+entityNum+"_"+orgId;
        String cacheVal = HRPermCacheMgr.getCache(cacheType, cacheKey);
        if(HRStringUtils.isEmpty(cacheVal)){
            FieldControlRule result = HRFieldPermServiceHelper.getFieldControlRule(appId,entityNum,userId,orgId);
            HRPermCacheMgr.putCacheToday(cacheType, cacheKey, SerializationUtils.toJsonString(result));
            return result;
        }
        return SerializationUtils.fromJsonString(cacheVal,FieldControlRule.class);
    }

    public static FieldControlRule getFieldRulesWithoutMainOrgWithCache(long userId, String appId, String entityNum){
        String cacheType = HRPermCacheMgr.getType4FieldPerm();
        // Same key shape as getFieldControlRulesWithCache; only the prefix separates the two, and
        // they must stay separate because the cached JSON is read back as different types.
        String cacheKey = "getFieldRulesWithoutMainOrgWithCache_"+userId+"_"+appId+"_"+entityNum;
        String cacheVal = HRPermCacheMgr.getCache(cacheType, cacheKey);
        if(HRStringUtils.isEmpty(cacheVal)){
            FieldControlRule result = HRFieldPermServiceHelper.getFieldRulesWithoutMainOrg(userId,appId,entityNum);
            HRPermCacheMgr.putCacheToday(cacheType, cacheKey, SerializationUtils.toJsonString(result));
            return result;
        }
        return SerializationUtils.fromJsonString(cacheVal,FieldControlRule.class);
    }

}
