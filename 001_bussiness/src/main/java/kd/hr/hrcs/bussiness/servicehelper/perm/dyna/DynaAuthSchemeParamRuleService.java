/*
 * Builds, for each rule parameter type, the list of enabled comparison operators stored in the
 * hrcs_dynaruleoperator entity. The one static method runs four near-identical queries, one per
 * suittype tag (bd, enum, boolean, org), each ordered by the index field. Each result row becomes
 * a small map with name, value (taken from number) and selecttype. The four lists are then keyed
 * by ParamTypeEnum values. The only state is the shared static query helper.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm.dyna;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.hr.ruleengine.enums.ParamTypeEnum;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 动态授权方案-查询规则引擎操作集合 service
 *
 */
public class DynaAuthSchemeParamRuleService {

	/**
	 * Bound to the operator entity and reused by all four queries below.
	 */
	private static HRBaseServiceHelper DYN_RULE_HELPER = new HRBaseServiceHelper("hrcs_dynaruleoperator");

	/**
	 * query 动态的规则引擎的四类操作符集合，返回map<类型，操作符名称的列表>
	 */
	public static Map<String, List<Map<String, String>>> getComparisonOperatorsMap() {
		/*
		 * 1.查询基础资料类型参数规则操作符=的集合，转化为map
		 */
		QFilter bdQFilter = new QFilter("suittype", "like", "%,bd,%");
		// The pattern "%,bd,%" matches only when suittype holds the tag between commas, e.g.
		// ",bd,enum," matches but "bd,enum" does not, because it lacks the leading comma; only
		// enabled operators are kept.
		bdQFilter.and(new QFilter("enable", "=", "1"));
		// Sorting by index makes the list order follow the configured operator order; with no
		// matching rows the list is empty.
		DynamicObject[] bdOptDys = DYN_RULE_HELPER.queryOriginalArray("name,number,selecttype", new QFilter[] {bdQFilter}, "index");
		List<Map<String, String>> bdOptMap = Arrays.stream(bdOptDys).map(dyn -> {
			HashMap<String, String> optionMap = Maps.newHashMapWithExpectedSize(16);
			optionMap.put("name", dyn.getString("name"));
			// The operator number is exposed under the key "value", not "number".
			optionMap.put("value", dyn.getString("number"));
			optionMap.put("selecttype", dyn.getString("selecttype"));
			return optionMap;
		}).collect(Collectors.toList());

		/*
		 * 2.查询枚举类型参数规则操作=的范围选择,转化为map
		 */
		QFilter enumQFilter = new QFilter("suittype", "like", "%,enum,%");
		enumQFilter.and(new QFilter("enable", "=", "1"));
		DynamicObject[] enumOptDys = DYN_RULE_HELPER.queryOriginalArray("name,number,selecttype", new QFilter[] {enumQFilter}, "index");
		List<Map<String, String>> enumOptMap = Arrays.stream(enumOptDys).map(dyn -> {
			HashMap<String, String> optionMap = Maps.newHashMapWithExpectedSize(16);
			optionMap.put("name", dyn.getString("name"));
			optionMap.put("value", dyn.getString("number"));
			optionMap.put("selecttype", dyn.getString("selecttype"));
			return optionMap;
		}).collect(Collectors.toList());

		/*
		 * 3.查询布尔类型参数规则操作符=的范围选择,转化为map
		 */
		QFilter booleanQFilter = new QFilter("suittype", "like", "%,boolean,%");
		booleanQFilter.and(new QFilter("enable", "=", "1"));
		DynamicObject[] booleanOptDys = DYN_RULE_HELPER.queryOriginalArray("name,number,selecttype", new QFilter[] {booleanQFilter}, "index");
		List<Map<String, String>> booleanOptMap = Arrays.stream(booleanOptDys).map(dyn -> {
			HashMap<String, String> optionMap = Maps.newHashMapWithExpectedSize(16);
			optionMap.put("name", dyn.getString("name"));
			optionMap.put("value", dyn.getString("number"));
			optionMap.put("selecttype", dyn.getString("selecttype"));
			return optionMap;
		}).collect(Collectors.toList());
		
		/**
		 * 4.查询组织类型参数规则操作符=的范围选择,转化为map
		 */
		QFilter orgQFilter = new QFilter("suittype", "like","%,org,%");
		orgQFilter.and(new QFilter("enable","=","1"));
		DynamicObject[] orgOptDys = DYN_RULE_HELPER.queryOriginalArray("name,number,selecttype", new QFilter[] {orgQFilter},"index");
		List<Map<String,String>> orgOptMap = Arrays.stream(orgOptDys).map(dyn -> {
			HashMap<String,String> optionMap = Maps.newHashMapWithExpectedSize(16);
			optionMap.put("name", dyn.getString("name"));
			optionMap.put("value", dyn.getString("number"));
			optionMap.put("selecttype", dyn.getString("selecttype"));
			return optionMap;
		}).collect(Collectors.toList());

		// Each suittype tag goes under a ParamTypeEnum key: bd under DYNAMICOBJECT, org under
		// ADMINORG and enum under MUL_ENUM.
		Map<String, List<Map<String, String>>> comparisonOperatorsMap = Maps.newHashMapWithExpectedSize(16);
		// 放入布尔
		comparisonOperatorsMap.put(ParamTypeEnum.BOOLEAN.getValue(), booleanOptMap);
		// 放入基础资料
		comparisonOperatorsMap.put(ParamTypeEnum.DYNAMICOBJECT.getValue(), bdOptMap);
		// 放入组织类型
		comparisonOperatorsMap.put(ParamTypeEnum.ADMINORG.getValue(), orgOptMap);
		// 放入枚举
		comparisonOperatorsMap.put(ParamTypeEnum.MUL_ENUM.getValue(), enumOptMap);
		// All four keys are present even when their operator list is empty.
		return comparisonOperatorsMap;
	}
}
