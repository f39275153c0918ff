/*
 * Resolves the department ids listed for the current user's person into fixed, non-recursive
 * dimension values by chaining the person-id lookup with the department lookup from
 * HRPersonInfoService.
 */
package kd.hr.hrcs.bussiness.service.perm.check.dyna;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.service.perm.dyna.condhandler.IDynaCondParser;
import kd.hr.hbp.common.model.FixedDimValue;

/**
 * 获取当前用户对应的所有任职履历所在部门
 */
public class MyDeptsCondParser implements IDynaCondParser {


    @Override
    public List<FixedDimValue> parseDynaCond(String propType, Long userId, Map<String, Object> customParam) {
        Long personId =  HRPersonInfoService.getPersonIdByUserId(userId);
        List<Long> myDepts =  HRPersonInfoService.getMyDeptsByPersonId(personId);
        List<FixedDimValue> result = Lists.newArrayListWithExpectedSize(16);
        // When either lookup fails or finds nothing, the result still holds one value, "-1",
        // instead of being empty, so the condition never expands to zero values.
        if(CollectionUtils.isEmpty(myDepts)){
            FixedDimValue dimValue = new FixedDimValue("-1");
            dimValue.setContainsSub(false);
            dimValue.setDependStructContainsSub(false);
            result.add(dimValue);
            return result;
        }
        // Each department id becomes its string form, with both sub flags false.
        for(Long deptId :myDepts){
            FixedDimValue dimValue = new FixedDimValue(String.valueOf(deptId));
            dimValue.setContainsSub(false);
            dimValue.setDependStructContainsSub(false);
            result.add(dimValue);
        }
        return result;
    }
}
