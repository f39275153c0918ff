/*
 * Turns an "is empty" dynamic condition into the stored values that count as empty, so a
 * permission filter can match them. String properties get an empty string and a single space, and
 * every other type gets "0". buildNotNullQfilter excludes exactly these values.
 */
package kd.hr.hrcs.bussiness.service.perm.check.dyna;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import kd.hr.hbp.business.service.perm.dyna.condhandler.IDynaCondParser;
import kd.hr.hbp.common.model.FixedDimValue;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * @description 为空
 */
public class NullCondParser implements IDynaCondParser {

	@Override
	public List<FixedDimValue> parseDynaCond(String propType, Long userId, Map<String, Object> customParam) {
		// 为null时候，特殊处理：字符串类型取 "" 和 " "，其他类型取 0
		List<FixedDimValue> result = Lists.newArrayListWithExpectedSize(2);
		if (HRStringUtils.equals(propType, "string")) {
			result.add(new FixedDimValue(""));
			result.add(new FixedDimValue(" "));// 单个空格
		} else {
			result.add(new FixedDimValue("0"));
		}
		return result;
	}
}
