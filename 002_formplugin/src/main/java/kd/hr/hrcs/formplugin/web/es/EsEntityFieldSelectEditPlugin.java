/*
 * Lets the user pick one field of a child entity within a query entity. Before binding, it reads
 * the child alias passed in by the opener and the query entity chosen on the parent form. It then
 * fills the entry grid with every select field whose alias starts with that child alias followed
 * by a dot. The OK button returns the first selected row as a one-entry map from field alias to
 * display name, then closes the form.
 */
package kd.hr.hrcs.formplugin.web.es;

import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.mulentities.QuerySelectField;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

public class EsEntityFieldSelectEditPlugin extends HRDataBaseEdit {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btnok");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The opener must set childentityalias, because it is concatenated below without a null
        // check.
        String childNumber = ((String)this.getView().getFormShowParameter().getCustomParam("childentityalias"));
        DynamicObject queryentity = (DynamicObject) this.getView().getParentView().getModel().getValue("queryentity");
        QueryEntityType queryEntityType = (QueryEntityType) EntityMetadataCache.getDataEntityType(queryentity.getString("number"));
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        List<QuerySelectField> selectFields = queryEntityType.getSelectFields();
        selectFields.forEach(item -> {
            // For example, with child alias "entry", the field "entry.name" becomes a row whose
            // field and id are "name". The field "entryx.name" is skipped because the prefix check
            // includes the dot.
            if (item.getAlias().startsWith(childNumber.concat("."))) {
                String alias = item.getAlias().substring(childNumber.length() + 1);
                TableValueSetter vs = new TableValueSetter();
                vs.addField("field", alias);
                vs.addField("id", alias);
                vs.addField("fieldname", item.getDisplayName());
                // One entry row is created for each matching select field, in the query entity's
                // select order.
                model.batchCreateNewEntryRow("entryentity", vs);
            }
        });
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Button btn = (Button)evt.getSource();
        if ("btnok".equals(btn.getKey())) {
            EntryGrid entryGrid = (EntryGrid)this.getView().getControl("entryentity");
            int[] selectRows = entryGrid.getSelectRows();
            Map<String, String> returnData = Maps.newHashMapWithExpectedSize(1);
            // With no selection, an empty map is still returned to the parent. When several rows
            // are selected, only the first one counts.
            if (selectRows.length > 0) {
                DynamicObject row = this.getModel().getEntryRowEntity("entryentity", selectRows[0]);
                returnData.put(row.getString("field"), row.getString("fieldname"));
            }
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        }
    }
}
