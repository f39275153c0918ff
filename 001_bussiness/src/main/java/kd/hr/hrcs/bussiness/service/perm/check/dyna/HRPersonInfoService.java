/*
 * Fetches a user's person id and that person's department and company ids from the hrpi person
 * service through HRMServiceHelper.invokeHRMPService, logging each call's elapsed milliseconds,
 * argument and raw return. The dynamic-condition parsers call getPersonIdByUserId first and pass
 * its result, possibly null, to one of the two list methods, which check for that before calling
 * out.
 */
package kd.hr.hrcs.bussiness.service.perm.check.dyna;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;

public class HRPersonInfoService {

    private static final Log LOGGER = LogFactory.getLog(HRPersonInfoService.class);

    public static Long getPersonIdByUserId(Long userId){
        long start = System.currentTimeMillis();
        Map<String, Object> userInfoMap = (Map<String, Object>)HRMServiceHelper.invokeHRMPService("hrpi","IHRPIPersonService","getPersonModelIdByUserId",new Object[]{userId});
        LOGGER.info("HRDataPermService HRPersonInfoService.getPersonIdByUserId result,cost_mills:{},param:userId={},return:{}",System.currentTimeMillis()-start,userId,userInfoMap);
        // A null reply, or one whose "success" is not Boolean.TRUE (an absent key counts as
        // false), gives null; otherwise the id is read from the "person" key of the "data" map.
        if(userInfoMap == null){
            LOGGER.error("HRDataPermService HRPersonInfoService.getPersonIdByUserId return null.userId:{} ",userId);
            return null;
        } else if(!Objects.equals(Boolean.TRUE, userInfoMap.getOrDefault("success",Boolean.FALSE))){
            LOGGER.error("HRDataPermService HRPersonInfoService.getPersonIdByUserId return success is false.userId:{} ",userId);
            return null;
        } else {
            Map<String, Object> userInfoData = (Map<String, Object>)userInfoMap.get("data");
            return (Long)userInfoData.get("person");
        }
    }

    public static List<Long> getMyDeptsByPersonId(Long personId){
        // A null or 0 person id returns null without any remote call, which is how a failed person
        // lookup reaches the parsers' empty-list branch.
        if(personId==null || Objects.equals(personId, 0L)){
            LOGGER.error("HRDataPermService HRPersonInfoService.getMyDeptsByPersonId personId is null or 0L");
            return null;
        }
        long start = System.currentTimeMillis();
        List<Long> depts = (List<Long>)HRMServiceHelper.invokeHRMPService("hrpi","IHRPIPersonService","listPersonOrgIds",new Object[]{personId});
        LOGGER.info("HRDataPermService HRPersonInfoService.getMyDeptsByPersonId result,cost_mills:{},param:personId={},return:{}",System.currentTimeMillis()-start,personId,depts);
        // The remote list is returned as received, null included.
        return depts;

    }


    public static List<Long> getMyCompanysByPersonId(Long personId){
        if(personId==null || Objects.equals(personId, 0L)){
            LOGGER.error("HRDataPermService HRPersonInfoService.getMyCompanysByPersonId personId is null or 0L");
            return null;
        }
        long start = System.currentTimeMillis();
        List<Map<String, Object>> posInfoList = (List<Map<String, Object>>)HRMServiceHelper.invokeHRMPService("hrpi","IHRPIPersonService","listEmpposorgrels",new Object[]{personId});
        LOGGER.info("HRDataPermService HRPersonInfoService.getMyCompanysByPersonId result,cost_mills:{},param:personId={},return:{}",System.currentTimeMillis()-start,personId,posInfoList);
        // A null or empty position list returns null, not an empty list.
        if(CollectionUtils.isEmpty(posInfoList)){
            LOGGER.error("HRDataPermService HRPersonInfoService.getMyCompanysByPersonId invoke return null");
            return null;
        }
        // The set removes repeats: positions in companies 10, 10 and 12 give the two ids 10 and
        // 12, in HashSet order rather than position order.
        Set<Long> companySet = Sets.newHashSetWithExpectedSize(16);
        for(Map<String, Object> posInfoMap:posInfoList){
            // A position map without a "company_id" key adds null to the set.
            companySet.add((Long)posInfoMap.get("company_id"));
        }
        return Lists.newArrayList(companySet);
    }

}
