/*
 * Always yields a one-element list holding the fixed value "DYNACOND_DIMVAL_NOTNULL_TAG", whatever
 * the property type, user or custom parameters; that tag takes the dynamic value's place during
 * conversion.
 */
package kd.hr.hrcs.bussiness.service.perm.check.dyna;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import kd.hr.hbp.business.service.perm.dyna.condhandler.IDynaCondParser;
import kd.hr.hbp.common.model.FixedDimValue;

/**
 * 非空动态条件
 */
public class NotNullCondParser implements IDynaCondParser {


    @Override
    public List<FixedDimValue> parseDynaCond(String propType, Long userId, Map<String, Object> customParam) {
        List<FixedDimValue> result = Lists.newArrayListWithExpectedSize(1);
        result.add(new FixedDimValue("DYNACOND_DIMVAL_NOTNULL_TAG"));
        return result;
    }
}
