/*
 * Limits the base-data picker list to published records: it keeps the filters the parent class
 * builds, then appends publishstatus = 1 to the list's filter parameters.
 */
package kd.hr.hrcs.formplugin.web.label.controller;

import java.util.List;

import kd.bos.base.AbstractBasedataController;
import kd.bos.form.field.events.BaseDataCustomControllerEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * 打标业务对象列表数据控制类
 */
public class LabelObjectController extends AbstractBasedataController {
	private static final long serialVersionUID = 5327682443161237607L;

	@Override
    public void buildBaseDataCoreFilter(BaseDataCustomControllerEvent customControllerEvent) {
		// 只添加已发布的：publishstatus = 1
		super.buildBaseDataCoreFilter(customControllerEvent);
		ListShowParameter listShowParameter = customControllerEvent.getListShowParameter();
		List<QFilter> qFilters = listShowParameter
				.getListFilterParameter().getQFilters();
		// The filter is added to the list the parent call has already filled, so the parent's
		// filters stay in place; publishstatus is compared with the string "1".
		qFilters.add(new QFilter("publishstatus", "=","1"));
	}
}
