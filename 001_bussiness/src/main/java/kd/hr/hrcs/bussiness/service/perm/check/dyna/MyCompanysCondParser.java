/*
 * Resolves the current user's employing companies into fixed, non-recursive dimension values by
 * chaining the person-id lookup with the company-id lookup from HRPersonInfoService.
 */
package kd.hr.hrcs.bussiness.service.perm.check.dyna;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.service.perm.dyna.condhandler.IDynaCondParser;
import kd.hr.hbp.common.model.FixedDimValue;

/**
 * 获取当前用户对应的雇佣公司
 */
public class MyCompanysCondParser implements IDynaCondParser {


    @Override
    public List<FixedDimValue> parseDynaCond(String propType, Long userId, Map<String, Object> customParam) {
        Long personId =  HRPersonInfoService.getPersonIdByUserId(userId);
        List<Long> myCompanys = HRPersonInfoService.getMyCompanysByPersonId(personId);
        List<FixedDimValue> result = Lists.newArrayListWithExpectedSize(16);
        // When either lookup fails or finds nothing, the result still holds one value, "-1",
        // instead of being empty, so the condition never expands to zero values.
        if(CollectionUtils.isEmpty(myCompanys)){
            FixedDimValue dimValue = new FixedDimValue("-1");
            dimValue.setContainsSub(false);
            dimValue.setDependStructContainsSub(false);
            result.add(dimValue);
            return result;
        }
        // Each company id becomes its string form, with both sub flags false.
        for(Long myCompany :myCompanys){
            FixedDimValue dimValue = new FixedDimValue(String.valueOf(myCompany));
            dimValue.setContainsSub(false);
            dimValue.setDependStructContainsSub(false);
            result.add(dimValue);
        }
        return result;
    }
}
