/*
 * Reuses MyDeptsCondParser and marks every returned value as including all subordinates, through
 * both containsSub and the dependent-structure flag.
 */
package kd.hr.hrcs.bussiness.service.perm.check.dyna;

import java.util.List;
import java.util.Map;

import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.service.perm.dyna.condhandler.IDynaCondParser;
import kd.hr.hbp.common.model.FixedDimValue;

/**
 * 获取当前用户所在部门及部门全下级
 * @see MyDeptsCondParser
 */
public class MyDeptsWithSubCondParser implements IDynaCondParser {


    @Override
    public List<FixedDimValue> parseDynaCond(String propType, Long userId, Map<String, Object> customParam) {
        MyDeptsCondParser myDeptsCondParser = new MyDeptsCondParser();
        List<FixedDimValue> dimValues = myDeptsCondParser.parseDynaCond(propType, userId, customParam);
        if(CollectionUtils.isEmpty(dimValues)){
            return dimValues;
        }
        for(FixedDimValue dimValue:dimValues){
            // The "-1" value returned when no department is found gets the flags too; the parser's
            // list is modified and returned as is.
            dimValue.setContainsSub(true);
            dimValue.setDependStructContainsSub(true);
        }
        return dimValues;
    }
}
