// Stand-in for the host's query-entity designer: opens the design of the query entity named by
// the param queryEntityNumber (t_meta_entitydesign, see MetadataDao) into the form (number, name,
// main entity and alias, the extended design, the joined entities) and keeps its join conditions
// in the page cache "QueryDynSourcePlugInCache" ("parentAlias:childAlias" -> rows of id,
// parentField, conditionField, childField); a click on a relation row lists its conditions;
// barsave writes the design back with the joined entities and conditions of the form; barextend
// opens the extension wizard bos_devp_extappextpage, whose return comes back under that action id.
package kd.bos.designer.query;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.Store;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.hr.hbp.common.util.HRDBUtil;

public class QueryDynSourcePlugIn extends AbstractFormPlugin implements RowClickEventListener, kd.bos.form.control.events.TabSelectListener {

    private static final String CACHE = "QueryDynSourcePlugInCache";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("toolbarap");
        addClickListeners("relachildentityprop", "relaparententityprop", "relachilddisplayname", "relaparentdisplayname");
        EntryGrid grid = getControl("queryrelationenrtry");
        grid.addRowClickListener(this);
        kd.bos.form.container.Tab tab = getControl("tabap");
        tab.addTabSelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        String number = getView().getFormShowParameter().getCustomParam("queryEntityNumber");
        String id = number == null ? null : MetadataDao.getIdByNumber(number, MetaCategory.Form);
        if (id == null) {
            getModel().setValue("number", number);
            return;
        }
        JSONObject design = design(id);
        getModel().setValue("id", id);
        getModel().setValue("number", design.getString("key"));
        getModel().setValue("name", design.getString("name"));
        getModel().setValue("mainentityname", design.getString("entityName"));
        getModel().setValue("mainentityalias", design.getString("entityAlias") == null ? design.getString("entityName") : design.getString("entityAlias"));
        getModel().setValue("inheritpath", HRDBUtil.query(kd.bos.db.DBRoute.meta, "select fparentid from t_meta_entitydesign where fid = ?",
                new Object[] {id}, rs -> rs.next() ? rs.getString(1) : null));
        for (Object item : design.getJSONArray("joinEntitys") == null ? new JSONArray() : design.getJSONArray("joinEntitys")) {
            JSONObject join = (JSONObject) item;
            int row = getModel().createNewEntryRow("queryentityentry");
            String entity = join.getString("entityName");
            getModel().setValue("entityname", EntityMetadataCache.getDataEntityType(entity).getDisplayName().getLocaleValue(), row);
            getModel().setValue("entitynumber", entity, row);
            getModel().setValue("entityalias", join.getString("alias") == null ? entity : join.getString("alias"), row);
        }
        Map<String, List<Map<String, String>>> conditions = new LinkedHashMap<>();
        for (Object item : design.getJSONArray("joinRelations") == null ? new JSONArray() : design.getJSONArray("joinRelations")) {
            JSONObject relation = (JSONObject) item;
            List<Map<String, String>> rows = new ArrayList<>();
            JSONArray condition = relation.getJSONArray("condition");
            for (int i = 0; condition != null && i < condition.size(); i++) {
                Map<String, String> row = new LinkedHashMap<>();
                row.put("id", relation.getString("id") + "." + i);
                row.put("parentField", condition.getJSONObject(i).getString("left"));
                row.put("conditionField", condition.getJSONObject(i).getString("compareOp"));
                row.put("childField", condition.getJSONObject(i).getString("right"));
                rows.add(row);
            }
            conditions.put(relation.getString("entityNumber") + ":" + relation.getString("relEntityNumber"), rows);
        }
        getPageCache().put(CACHE, JSON.toJSONString(conditions));
    }

    private static JSONObject design(String id) {
        String data = HRDBUtil.query(kd.bos.db.DBRoute.meta, "select fdata from t_meta_entitydesign where fid = ?", new Object[] {id},
                rs -> rs.next() ? rs.getString(1) : null);
        return data == null ? new JSONObject() : JSON.parseObject(data);
    }

    /** A relation row clicked: its conditions, from the page cache, become the condition rows. */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        int relationRow = evt.getRow();
        DynamicObjectCollection relations = getModel().getEntryEntity("queryrelationenrtry");
        getModel().deleteEntryData("queryrelaconditionentry");
        if (relationRow < 0 || relationRow >= relations.size() || getPageCache().get(CACHE) == null) {
            return;
        }
        DynamicObject relation = relations.get(relationRow);
        JSONArray rows = JSON.parseObject(getPageCache().get(CACHE))
                .getJSONArray(relation.getString("parententityalias") + ":" + relation.getString("childentityalias"));
        for (int i = 0; rows != null && i < rows.size(); i++) {
            JSONObject condition = rows.getJSONObject(i);
            int row = getModel().createNewEntryRow("queryrelaconditionentry");
            getModel().setValue("qsconditionrowid", condition.getString("id"), row);
            getModel().setValue("relaparententityprop", condition.getString("parentField"), row);
            getModel().setValue("relaparentdisplayname", condition.getString("parentField"), row);
            getModel().setValue("relaconditiontype", condition.getString("conditionField"), row);
            getModel().setValue("relachildentityprop", condition.getString("childField"), row);
            getModel().setValue("relachilddisplayname", condition.getString("childField"), row);
        }
        getModel().setEntryCurrentRowIndex("queryrelaconditionentry", rows == null || rows.isEmpty() ? -1 : 0);
    }

    /** barsave: the design is written with the form's number, name, main entity, joined entities and conditions. */
    @Override
    public void itemClick(ItemClickEvent evt) {
        if ("barextend".equals(evt.getItemKey())) {
            FormShowParameter wizard = new FormShowParameter();
            wizard.setFormId("bos_devp_extappextpage");
            wizard.getOpenStyle().setShowType(ShowType.Modal);
            wizard.setCloseCallBack(new CloseCallBack(this, "bos_devp_extappextpage"));
            getView().showForm(wizard);
        }
        if (!"barsave".equals(evt.getItemKey())) {
            return;
        }
        String id = (String) getModel().getValue("id");
        if (id == null || id.isEmpty()) {
            id = String.valueOf(Store.nextId());
            getModel().setValue("id", id);
        }
        JSONObject design = design(id);
        String number = (String) getModel().getValue("number");
        design.put("key", number);
        Object name = getModel().getValue("name");
        design.put("name", name == null ? null : name.toString());
        DynamicObject mainEntity = (DynamicObject) getModel().getValue("mainentityname");
        design.put("entityName", mainEntity == null ? null : mainEntity.getString("number"));
        design.put("entityAlias", getModel().getValue("mainentityalias"));
        JSONArray oldJoins = design.getJSONArray("joinEntitys") == null ? new JSONArray() : design.getJSONArray("joinEntitys");
        JSONArray joins = new JSONArray();
        for (DynamicObject row : getModel().getEntryEntity("queryentityentry")) {
            JSONObject join = oldJoins.stream().map(JSONObject.class::cast)
                    .filter(o -> row.getString("entityalias").equals(o.getString("alias"))).findFirst().orElse(new JSONObject());
            join.put("entityName", row.getString("entitynumber"));
            join.put("alias", row.getString("entityalias"));
            joins.add(join);
        }
        design.put("joinEntitys", joins);
        JSONArray oldRelations = design.getJSONArray("joinRelations") == null ? new JSONArray() : design.getJSONArray("joinRelations");
        JSONArray relations = new JSONArray();
        JSONObject cache = getPageCache().get(CACHE) == null ? new JSONObject() : JSON.parseObject(getPageCache().get(CACHE));
        for (String key : cache.keySet()) {
            String[] aliases = key.split(":", -1);
            JSONObject relation = oldRelations.stream().map(JSONObject.class::cast)
                    .filter(o -> aliases[0].equals(o.getString("entityNumber")) && aliases[1].equals(o.getString("relEntityNumber")))
                    .findFirst().orElseGet(() -> new JSONObject().fluentPut("id", String.valueOf(Store.nextId())).fluentPut("joinType", "left"));
            relation.put("entityNumber", aliases[0]);
            relation.put("relEntityNumber", aliases[1]);
            JSONArray condition = new JSONArray();
            for (Object item : cache.getJSONArray(key)) {
                JSONObject row = (JSONObject) item;
                condition.add(new JSONObject().fluentPut("left", row.getString("parentField"))
                        .fluentPut("compareOp", row.getString("conditionField")).fluentPut("right", row.getString("childField")));
            }
            relation.put("condition", condition);
            relations.add(relation);
        }
        design.put("joinRelations", relations);
        MetadataDao.saveQueryEntityDesign(id, number, design.toJSONString());
        getView().showSuccessNotification("保存成功");
    }
}
