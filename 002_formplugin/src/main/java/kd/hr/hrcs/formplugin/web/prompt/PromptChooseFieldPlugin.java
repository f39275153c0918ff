/*
 * Feeds the field-choice list from entity metadata instead of a database query. The list's data
 * provider is replaced by an inner provider that reads the entity number from the
 * "paramEntityName" parameter. PromptChoiceFieldQueryService turns that entity's properties into
 * field maps, minus the ids already selected in the list's filters. Each map becomes an
 * "hrcs_promptfieldchoose" object with a composite id, and paging is done in memory over the full
 * list.
 */
package kd.hr.hrcs.formplugin.web.prompt;

import com.google.common.collect.Lists;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.list.SummaryResult;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.PagerClickEvent;
import kd.bos.form.events.PagerClickListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hrcs.bussiness.service.perm.ChoiceFieldPageCustomQueryService;
import kd.hr.hrcs.bussiness.service.prompt.PromptChoiceFieldQueryService;

public class PromptChooseFieldPlugin extends AbstractListPlugin implements PagerClickListener {


    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // A new provider is installed each time the list creates its data provider.
        args.setListDataProvider(new ChooseFieldProviderImpl());
    }

    @Override
    public void pagerClick(final PagerClickEvent pagerClickEvent) {

    }

    /**
     * The provider is a non-static inner class so it can reach the outer plugin's view and its
     * show parameters.
     */
    @ExcludeFromJacocoGeneratedReport
    class ChooseFieldProviderImpl extends ListDataProvider {

        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            PromptChoiceFieldQueryService customQuery = new PromptChoiceFieldQueryService();
            String number = (String) getView().getFormShowParameter().getCustomParam("paramEntityName");
            Map<String, Object> formViewCustomParam = getView().getFormShowParameter().getCustomParams();
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(number);
            // Ids taken from the list's current "id" filters are passed on as already-selected
            // fields.
            List<String> selectedFieldList = this.listSelectedField(getQFilters());
            List<Map<String, String>> propertyMap = customQuery.parseProperty(mainEntityType, selectedFieldList, formViewCustomParam);
            DynamicObjectCollection col = new DynamicObjectCollection(EntityMetadataCache.getDataEntityType("hrcs_promptfieldchoose"), null);
            int index = 0;
            Iterator propIterator = propertyMap.iterator();
            while (propIterator.hasNext()) {
                Map<String, String> propMap = (Map<String, String>) propIterator.next();
                String fieldId = propMap.get("field_id");
                String fieldNumber = propMap.get("field_name");
                String fieldEntNum = propMap.get("field_entityNum");
                DynamicObject dObj = BusinessDataServiceHelper.newDynamicObject("hrcs_promptfieldchoose");
                // The id joins the values with "||". For example, field id "a", name "b" and
                // entity "c" give "a||b||c", while an empty entity gives "a||b".
                String idStr = StringUtils.isNotEmpty(fieldEntNum) ? fieldId + "||" + fieldNumber + "||" + fieldEntNum : fieldId + "||" + fieldNumber;
                dObj.set("id", idStr);
                dObj.set("fieldid", fieldId);
                dObj.set("fieldnumber", fieldNumber);
                // Every field object is built, but only the page is kept. With start 20 and limit
                // 10, items 20 to 29 are added.
                if (index >= start && index < start + limit) {
                    col.add(dObj);
                }
                index++;
            }
            // The data count is the full number of fields, not the page size.
            this.getQueryResult().setDataCount(propertyMap.size());
            this.getQueryResult().setCollection(col);
            return col;
        }

        @Override
        public int getDataCount() {
            String number = (String) getView().getFormShowParameter().getCustomParam("paramEntityName");
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(number);
            // The count is computed by ChoiceFieldPageCustomQueryService from the entity alone,
            // without the selected fields or custom parameters that getData passes.
            return new ChoiceFieldPageCustomQueryService().parseProperty(mainEntityType).size();
        }

        @Override
        public int getRealCount() {
            return this.getDataCount();
        }

        @Override
        public int getBillDataCount() {
            return this.getDataCount();
        }

        @Override
        public List<SummaryResult> getSummaryResults() {
            return null;
        }

        /**
         * Only filters on property "id" whose value is an Object[] contribute, each element added
         * as its string form. With no filters an empty list is returned.
         */
        private List<String> listSelectedField(final List<QFilter> filterList) {
            List<String> selectedFieldList = Lists.newArrayListWithExpectedSize(filterList.size());
            if (!filterList.isEmpty()) {
                Iterator<QFilter> filterIterator = filterList.iterator();
                while (filterIterator.hasNext()) {
                    QFilter qFilter = filterIterator.next();
                    if (qFilter.getProperty().equals("id") && qFilter.getValue() instanceof Object[]) {
                        Object[] objs = (Object[]) qFilter.getValue();
                        for (int i = 0; i < objs.length; i++) {
                            selectedFieldList.add(objs[i].toString());
                        }
                    }
                }
                return selectedFieldList;
            }
            return selectedFieldList;
        }
    }
}
