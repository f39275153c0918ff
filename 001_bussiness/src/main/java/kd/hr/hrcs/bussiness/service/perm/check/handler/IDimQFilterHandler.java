package kd.hr.hrcs.bussiness.service.perm.check.handler;

import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.hr.hrcs.common.model.DimValue;
import kd.hr.hrcs.common.model.RoleRuleInfo;

/**
 * Turns the values of one dimension granted on an entity field into a QFilter on that field; null means the
 * dimension does not restrict the field.
 */
public interface IDimQFilterHandler {

    /**
     * Callers must read null as "no restriction", not "no access", and skip it when joining
     * filters.
     */
    QFilter buildDimValueQFilter(String entityNum, String propKey, String propType, List<DimValue> dimValues,
                                 RoleRuleInfo roleRuleInfo, Map<String, Object> customParam);
}
