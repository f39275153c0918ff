/*
 * Default handler: filters the field with a plain in-list of the allowed values, typed as strings
 * or Longs by propType. Values are first checked for ALL, an unsupported field and the not-null
 * dynamic condition, each of which short-circuits.
 */
package kd.hr.hrcs.bussiness.service.perm.check.handler;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.perm.check.PermCheckService;
import kd.hr.hrcs.bussiness.util.PermRoleUtil;
import kd.hr.hrcs.common.model.DimValue;
import kd.hr.hrcs.common.model.RoleRuleInfo;

/**
 * <p>
 *     默认维度值转qfilter
 * </p>
 */
public class DefDimHandler extends AbstractDimQFilterHandler{
	private static final Log LOGGER = LogFactory.getLog(DefDimHandler.class);

	@Override
	public QFilter buildDimValueQFilter(String entityNum, String propKey, String propType, List<DimValue> dimValues,
                                        RoleRuleInfo roleRuleInfo, Map<String,Object> customParam) {
		if(isContainAll(dimValues)){
			LOGGER.info("HRDataPermService isContainAll is true,return null.entityNum={},propKey={}",entityNum,propKey);
			return null;
		}
		String qfilterPropKey =this.buildQfilterPropKey(entityNum,propKey,customParam);
		if(isNotSupportFilterProperty(qfilterPropKey)){
			LOGGER.info("HRDataPermService qfilterPropKey isNotSupportFilterProperty,return null.entityNum={},propKey={}",entityNum,propKey);
			return null;
		}
		if(PermCheckService.containDynaCondNotNull(dimValues)){
            return buildNotNullQfilter(qfilterPropKey,propType);
        }
		// Without the ALL short-circuit above, blank values are dropped here and duplicates merge.
		Set<String> strValues = dimValueToStringList(dimValues);
		if(HRStringUtils.equalsIgnoreCase(propType,"string")){
			// In the history model the values are boids and are replaced by the matching row ids;
			// the string variant also requires initstatus "2".
			if(roleRuleInfo.isHisModel()){
				strValues =  convertBoIdToFidsString(roleRuleInfo.getDimEntityNumber(),strValues);
			}
			return new QFilter(qfilterPropKey, "in", strValues);
		}
		// Any non-string type goes through PermRoleUtil.str2LongSet, and the history-model boid
		// mapping applies the same way to the Long ids.
		Set<Long> ids = PermRoleUtil.str2LongSet(strValues);
		if(roleRuleInfo.isHisModel()){
			ids = convertBoIdToFidsLong(roleRuleInfo.getDimEntityNumber(),ids);
		}
		return new QFilter(qfilterPropKey, "in", ids);

	}


}
