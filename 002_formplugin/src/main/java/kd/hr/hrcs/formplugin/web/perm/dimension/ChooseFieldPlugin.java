/*
 * Supplies the rows of a field-picking list. The list control is bound to the picker form, and a
 * custom data provider builds one row per selectable field of the entity named in the show
 * parameters. Fields come from the dynamic form control record when the entity counts as a dynamic
 * form type; otherwise they come from parsing the entity metadata with the current list filters.
 * Already selected fields are left out, and in the metadata path so is the main org field. The
 * remaining rows are paged in memory by start and limit, while the full count of kept rows is
 * reported to the query result.
 */
package kd.hr.hrcs.formplugin.web.perm.dimension;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.bussiness.service.perm.ChoiceFieldPageCustomQueryService;
import kd.hr.hrcs.bussiness.servicehelper.perm.dimension.EntityCtrlServiceHelper;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 此类用于权限选择数据权限维度页中选择实体字段控件的后台列表插件
 */

public class ChooseFieldPlugin extends AbstractListPlugin {

	// hrcs_choosefield_page
	private static final String BILL_FORM_ID = "hrcs_choosefield_page";

	@Override
	public void initialize() {
		super.initialize();
		BillList bList = getControl("billlistap");
		bList.setBillFormId("hrcs_choosefield_page");
	}

	@Override
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		// Installs the inner provider, so every page of rows for this list comes from its getData.
		args.setListDataProvider(new ChooseFieldProviderImpl());
	}

	class ChooseFieldProviderImpl extends ListDataProvider {
		@Override
		public DynamicObjectCollection getData(int start, int limit) {
			ChoiceFieldPageCustomQueryService customQuery = new ChoiceFieldPageCustomQueryService();
			Map<String, Object> customParams = ChooseFieldPlugin.this.getView().getFormShowParameter().getCustomParams();
			String number = (String) ChooseFieldPlugin.this.getView().getFormShowParameter().getCustomParam("paramEntityName");
			boolean isDynamicFormType;
			// When the caller does not pass isDynamicFormType, the model type is looked up from
			// the entity number. A passed value is cast to Boolean.
			if (ChooseFieldPlugin.this.getView().getFormShowParameter().getCustomParam("isDynamicFormType") == null) {
				isDynamicFormType = EntityCtrlServiceHelper.checkModelType(number);
			} else {
				isDynamicFormType = (Boolean) ChooseFieldPlugin.this.getView().getFormShowParameter().getCustomParam("isDynamicFormType");
			}
			String mainOrgField = (String) ChooseFieldPlugin.this.getView().getFormShowParameter().getCustomParam("mainorgfield");
			JSONArray idSetJSON = (JSONArray) ChooseFieldPlugin.this.getView().getFormShowParameter()
					.getCustomParam("paramAllReadySelectedPropertyNameSet");
			// Holds the keys of fields the caller has already chosen. A missing array leaves the
			// set empty, so no field is skipped.
			Set<String> idSet = Sets.newHashSetWithExpectedSize(16);
			if (idSetJSON != null) {
				for (int idx = 0; idx < idSetJSON.size(); idx++) {
					idSet.add(idSetJSON.getString(idx));
				}
			}
			// 获取单据全部可选字段
			List<QFilter> filters = this.getQFilters();
			// The result is typed as the picker form, and only rows inside the requested page are
			// added to it.
			DynamicObjectCollection col = new DynamicObjectCollection(
					EntityMetadataCache.getDataEntityType(BILL_FORM_ID), null);
			if (isDynamicFormType) { // 处理MD单据
				HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_dynaformctrl");
				DynamicObject entity = serviceHelper.queryOne("entryentity.propkey,entryentity.propname",
						new QFilter[] { new QFilter("entitytype", "=", number) });
				// If there is no control record for this entity, an empty collection is returned
				// and no data count is set.
				if (ObjectUtils.isEmpty(entity)) {
					return col;
				}
				DynamicObjectCollection collection = entity.getDynamicObjectCollection("entryentity");
				// Position counts only the rows that are not skipped, so paging is by shown rows.
				// For example, with start 20 and limit 10, the rows at positions 20 to 29 are
				// added, and the loop keeps counting so the final position is the total.
				int position = 0;
				for (int index = 0; index < collection.size(); index++) {
					DynamicObject row = collection.get(index);
					String propKey = row.getString("propkey");
					// 已经选择了，就不在这里展示了
					if (idSet.contains(propKey)) {
						continue;
					}
					String propName = row.getString("propname");
					DynamicObject dObj = BusinessDataServiceHelper.newDynamicObject(BILL_FORM_ID);
					// The row id packs key, name and a third part joined by ||. In this path the
					// third part is always the text false.
					dObj.set("id", propKey + "||" + propName + "||" + "false");
					dObj.set("fieldid", propKey);
					dObj.set("fieldnumber", propName);
					if (position >= start && position < start + limit) {
						col.add(dObj);
					}
					position++;
				}
				getQueryResult().setDataCount(position);

			} else { // 非MD
				MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(number);
				// Each filter is appended as text to a 1=1 base. Two filters f1 and f2 give "1=1
				// and f1 and f2".
				StringBuilder filterStr = new StringBuilder("1=1");
				if (filters.size() > 0) {
					filters.forEach(it -> filterStr.append(" and ").append(it.toString()));
				}
				// Passed in empty and read after parsing to flag fields, so it must be the same
				// list given to parsePropertySub.
				List<String> noDBProps = new ArrayList<>(10);
				List<Map<String, String>> propertyMapInEntity = customQuery.parsePropertySub(mainEntityType, null,
						customParams, filterStr.toString(), noDBProps);
				if (propertyMapInEntity.size() <= 0) {
					// An empty property list returns a fresh empty collection and leaves the data
					// count unset.
					return new DynamicObjectCollection(EntityMetadataCache.getDataEntityType(BILL_FORM_ID), null);
				} else {
					// The main org field is dropped from the metadata list only, never from the
					// dynamic form path.
					if (mainOrgField != null) {
						propertyMapInEntity = propertyMapInEntity.stream()
								.filter(it -> !it.get("field_id").equals(mainOrgField)).collect(Collectors.toList());
					}
					int index = 0;
					for (Map<String, String> propMap : propertyMapInEntity) {
						String fieldId = propMap.get("field_id");
						String fieldNumber = propMap.get("field_name");
						// 已经选择了，就不在这里展示了
						if (idSet.contains(fieldId)) {
							continue;
						}
						String fieldEntNum = propMap.get("field_entityNum");
						DynamicObject dObj = BusinessDataServiceHelper.newDynamicObject(BILL_FORM_ID);
						String idStr = "";
						// The third id part is the field's entity number when there is one.
						// Otherwise it is true or false, depending on whether noDBProps holds the
						// field.
						if (StringUtils.isNotEmpty(fieldEntNum)) {
							idStr = fieldId + "||" + fieldNumber + "||" + fieldEntNum;
						} else {
							idStr = fieldId + "||" + fieldNumber + "||" + noDBProps.contains(fieldId);
						}
						dObj.set("id", idStr);
						dObj.set("fieldid", fieldId);
						dObj.set("fieldnumber", fieldNumber);
						if (index >= start && index < start + limit) {
							col.add(dObj);
						}
						index++;
					}
					getQueryResult().setDataCount(index);
				}
			}
			// Both paths reach here unless they returned early. The page collection is stored on
			// the query result as well as returned.
			getQueryResult().setCollection(col);
			return col;
		}
	}
}
