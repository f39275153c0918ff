/*
 * Builds the filter for tree-shaped basedata dimensions that are not orgs, expanding each value
 * marked "contains subordinates" to all its descendants by longnumber prefix. The basedata entity
 * comes from the role rule. Descendants are found in two queries: one reads the selected nodes'
 * longnumbers, and one fetches every id whose longnumber starts with one of them. String and Long
 * id fields follow the same steps with different id types.
 */
package kd.hr.hrcs.bussiness.service.perm.check.handler;

import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.perm.check.PermCheckService;
import kd.hr.hrcs.bussiness.util.PermRoleUtil;
import kd.hr.hrcs.common.model.DimValue;
import kd.hr.hrcs.common.model.RoleRuleInfo;

/**
 * @description 树形但是不是组织的维度
 */
@ExcludeFromJacocoGeneratedReport
public class CommonTreeDimHandler extends AbstractDimQFilterHandler {
	/**
	 * The basedata column holding each node's dot-separated path, used both to read the selected
	 * nodes and to match their descendants.
	 */
	private String COMMON_LONG_NUMBER_FIELD = "longnumber";

	private static final Log LOGGER = LogFactory.getLog(CommonTreeDimHandler.class);
	@Override
	public QFilter buildDimValueQFilter(String entityNum, String propKey, String propType, List<DimValue> dimValues,
			RoleRuleInfo roleRuleInfo, Map<String, Object> customParam) {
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

		// 根据包含下级标识分割集合
		List<DimValue> noSubList = dimValues.stream().filter(val -> !val.isContainsSub()).collect(Collectors.toList());
		List<DimValue> withSubList = dimValues.stream().filter(val -> val.isContainsSub()).collect(Collectors.toList());

		// 基础资料实体
		String targetEntity = roleRuleInfo.getDimEntityNumber();
		HRBaseServiceHelper helper = new HRBaseServiceHelper(targetEntity);

		Set<String> withSubStrValues = dimValueToStringList(withSubList);
		Set<String> noSubStrValues = dimValueToStringList(noSubList);

		// The case-insensitive type test picks whether ids are kept as strings or converted to
		// Long before being put in the filter.
		if(HRStringUtils.equalsIgnoreCase(propType,"string")){
			DynamicObjectCollection longNumberColl = helper.queryOriginalCollection(COMMON_LONG_NUMBER_FIELD, new QFilter[] {
					new QFilter("id", "in", withSubStrValues) });
			Set<String> longNumbers = longNumberColl.stream().map(dyno -> dyno.getString(COMMON_LONG_NUMBER_FIELD))
					.collect(Collectors.toSet());

			// 根据longnumber获取所有下级ID
			QFilter longNumberQFilter = createLongNumberQFilter(longNumbers);

			DynamicObjectCollection subIdColl = helper.queryOriginalCollection("id", new QFilter[] {
					longNumberQFilter });
			Set<String> subStrIds = subIdColl.stream().map(dyno -> dyno.getString("id"))
					.collect(Collectors.toSet());

			// 所有下级与没有下级的合并后返回
			Set<String> allPermIds = Sets.newHashSetWithExpectedSize(16);
			allPermIds.addAll(subStrIds);
			allPermIds.addAll(withSubStrValues);
			allPermIds.addAll(noSubStrValues);
			return new QFilter(qfilterPropKey, "in", allPermIds);
		}else{
			// The Long branch converts the ids with PermRoleUtil.str2LongSet before querying, so
			// the id column is compared as numbers.
			Set<Long> noSubIds = PermRoleUtil.str2LongSet(noSubStrValues);
			Set<Long> withSubIds = PermRoleUtil.str2LongSet(withSubStrValues);
			DynamicObjectCollection longNumberColl = helper.queryOriginalCollection(COMMON_LONG_NUMBER_FIELD, new QFilter[] {
					new QFilter("id", "in",withSubIds) });
			Set<String> longNumbers = longNumberColl.stream().map(dyno -> dyno.getString(COMMON_LONG_NUMBER_FIELD))
					.collect(Collectors.toSet());

			// 根据longnumber获取所有下级ID
			QFilter longNumberQFilter = createLongNumberQFilter(longNumbers);

			DynamicObjectCollection subIdColl = helper.queryOriginalCollection("id", new QFilter[] {
					longNumberQFilter });
			Set<Long> subIds = subIdColl.stream().map(dyno -> dyno.getLong("id"))
					.collect(Collectors.toSet());

			// 所有下级与没有下级的合并后返回
			Set<Long> allPermIds = Sets.newHashSetWithExpectedSize(16);
			allPermIds.addAll(subIds);
			allPermIds.addAll(noSubIds);
			allPermIds.addAll(withSubIds);
			return new QFilter(qfilterPropKey, "in", allPermIds);
		}
	}

	/**
	 * Builds one OR of prefix matches over the given longnumbers.
	 */
	private QFilter createLongNumberQFilter(Set<String> longNumSet) {
		// Starting from the always-false "1=2" makes an empty set yield a filter that matches no
		// rows, and each OR then adds one subtree.
		QFilter qFilter = QFilter.of("1=2", new Object[0]);
		if(longNumSet.size()>0){
			for (String longNum : longNumSet) {
				// The trailing ".%" matches only longnumbers below the node; for "A.B" it matches
				// "A.B.C" but neither "A.B" nor "A.BC".
				QFilter longNumberFilter = new QFilter(COMMON_LONG_NUMBER_FIELD, "like", longNum + ".%");
				qFilter.or(longNumberFilter);
			}
		}
		return qFilter;
	}
}
