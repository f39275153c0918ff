/*
 * Adds a display column to a paged list that shows each row's label values. After the parent loads
 * a page of rows, it collects the label ids of those rows and queries hrcs_labelvalue for all of
 * them in one call. It groups the results by label id, registers a string property labelvalue on
 * the row type, and fills it on every row with that label's values joined by commas.
 */
package kd.hr.hrcs.formplugin.web.label.dataprovider;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class LabelValueProvider extends ListDataProvider {

	private static final Log LOGGER = LogFactory.getLog(LabelValueProvider.class);

	public LabelValueProvider() {
	}

	@Override
	public DynamicObjectCollection getData(int start, int limit) {
		DynamicObjectCollection rows = super.getData(start, limit);
		// Null or empty pages are returned as they are, so the value query and the property
		// registration are skipped.
		if (rows == null || rows.size() == 0) {
			return rows;
		}

		List<Long> labelIdList = rows.stream().map(item -> item.getLong("label.id")).collect(Collectors.toList());
		LOGGER.info(String.format(" label numbers [%s]", labelIdList == null ? 0 : labelIdList.size()));
		HRBaseServiceHelper  valueServiceHelper = new HRBaseServiceHelper("hrcs_labelvalue");
		QFilter[] filters = new QFilter[] {new QFilter("label","in", labelIdList )};
		DynamicObject[] valueList = valueServiceHelper.query("label,value", filters);
		Map<Long, List<DynamicObject>> labelValueMap = Arrays.stream(valueList)
				.collect(Collectors.groupingBy(item -> item.getLong("label.id")));

		// 往树列表中,插入label 的value

		LOGGER.info("program add the field,  labelbalue");

		DynamicObjectType dynamicObjectType = rows.getDynamicObjectType();
		dynamicObjectType.registerProperty("labelvalue", String.class, "", false);
		for ( DynamicObject row  : rows) {
			// A row whose label has no values gets an empty string; a label with values A and B
			// gets "A,B".
			row.set("labelvalue", labelValueMap.getOrDefault(row.getLong("label.id"), Collections.emptyList()).stream().map(r->r.getString("value")).collect(Collectors.joining(",")));
		}

		return rows;
	}
}
