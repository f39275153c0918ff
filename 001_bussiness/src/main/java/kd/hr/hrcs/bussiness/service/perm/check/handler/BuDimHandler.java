/*
 * Builds the filter for a business-unit dimension: an in-filter over the allowed org ids, widened
 * with all subordinate orgs for values marked to include subordinates. Before that it checks for
 * ALL, an unsupported field and the not-null dynamic condition, in that order, each of which
 * short-circuits.
 */
package kd.hr.hrcs.bussiness.service.perm.check.handler;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hrcs.bussiness.service.perm.check.PermCheckService;
import kd.hr.hrcs.common.model.DimValue;
import kd.hr.hrcs.common.model.RoleRuleInfo;

/**
 * <p>
 *     业务单元转换为qfilter
 * </p>
 */
@ExcludeFromJacocoGeneratedReport
public class BuDimHandler extends AbstractDimQFilterHandler{

	private static final Log LOGGER = LogFactory.getLog(BuDimHandler.class);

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

		// A not-null dynamic condition replaces every listed id with a single not-empty check.
		if(PermCheckService.containDynaCondNotNull(dimValues)){
			return buildNotNullQfilter(qfilterPropKey,propType);
		}

		// Each value must parse as a Long org id; a non-numeric value throws
		// NumberFormatException.
		Set<Long> allocatedOrgIds = dimValues.stream().map(dimValue -> Long.parseLong(dimValue.getDimVal())).collect(Collectors.toSet());
		List<Long> containsSubIds = dimValues.stream().filter(DimValue::isContainsSub).map(dimValue -> Long.parseLong(dimValue.getDimVal())).collect(Collectors.toList());
		// Without any contains-subordinates value, no org service call is made.
		if (CollectionUtils.isEmpty(containsSubIds)) {
			return new QFilter(qfilterPropKey, "in", allocatedOrgIds);
		}
		String viewId = roleRuleInfo.getOrgFuncId().toString();
		// The subordinate lookup uses the org function view stored on the role rule. For example,
		// values 10 (with subordinates) and 20, where org 10 has children 11 and 12, give in (10,
		// 20, 11, 12).
		List<Long> subList = OrgServiceHelper.getAllSubordinateOrgs(viewId, containsSubIds, true);
		allocatedOrgIds.addAll(subList);
		return new QFilter(qfilterPropKey, "in", allocatedOrgIds);
	}
}
