/*
 * Reuses MyCompanysCondParser and marks every returned value as including all subordinates,
 * through both containsSub and the dependent-structure flag.
 */
package kd.hr.hrcs.bussiness.service.perm.check.dyna;

import java.util.List;
import java.util.Map;

import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.service.perm.dyna.condhandler.IDynaCondParser;
import kd.hr.hbp.common.model.FixedDimValue;

/**
 * 获取当前用户所在公司及公司全下级
 * @see MyCompanysCondParser
 */
public class MyCompanysWithSubCondParser implements IDynaCondParser {


    @Override
    public List<FixedDimValue> parseDynaCond(String propType, Long userId, Map<String, Object> customParam) {
        MyCompanysCondParser myCompanysCondParser = new MyCompanysCondParser();
        List<FixedDimValue> dimValues = myCompanysCondParser.parseDynaCond(propType, userId, customParam);
        if(CollectionUtils.isEmpty(dimValues)){
            return dimValues;
        }
        for(FixedDimValue dimValue:dimValues){
            // The "-1" value returned when no company is found gets the flags too; the parser's
            // list is modified and returned as is.
            dimValue.setContainsSub(true);
            dimValue.setDependStructContainsSub(true);
        }
        return dimValues;

    }
}
