/*
 * Drives a dialog in which the user builds a filter condition over chosen fields of an entity or
 * of one of its entries. The caller supplies nodeInfo, fieldKeyList, wordfield and optionally a
 * JSON "filtercondition" map as custom parameters. beforeBindData points the filter grid at the
 * entity and fields, and afterBindData then restores any earlier condition stored for this node.
 * On "confirm" the grid's condition is serialized into a map keyed by the node's "key" and
 * returned to the parent together with nodeInfo.
 */
package kd.hr.hrcs.formplugin.web.econtract;

import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.Label;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * @description 实体字段过滤条件
 */
public class EntityFieldFilterCondition extends HRDataBaseEdit implements BeforeF7SelectListener, BeforeFilterF7SelectListener {

    private static final Log LOGGER = LogFactory.getLog(EntityFieldFilterCondition.class);

    private static final String SAVE_CLOSE = "saveClose";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers this plugin for F7 selection in the filter grid so lookups there open in
        // lookup mode.
        FilterGrid filterGrid = this.getView().getControl("filtergridap");
        filterGrid.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FilterGrid filterGrid = this.getView().getControl("filtergridap");
        // nodeInfo and fieldKeyList are dereferenced without null checks, so the caller must
        // always pass both.
        Map<String, String> nodeInfo = (Map<String, String>) this.getView().getFormShowParameter().getCustomParam("nodeInfo");
        List<String> fieldKeyList = (List<String>) this.getView().getFormShowParameter().getCustomParam("fieldKeyList");
        String isEntry = nodeInfo.get("isEntry");
        String entityNum = null;
        List<String> fieldKey2List = null;
        // 获取字段列表
        if (HRStringUtils.equals(isEntry, "1")) {
            // 从分录编码中取实体编码
            entityNum = nodeInfo.get("entryNumber").split("\\.")[0];
            // 对于分录，去除过滤字段前的实体前缀，重新设置过滤字段
            fieldKey2List = fieldKeyList.stream().map(field -> field.substring(field.indexOf(".") + 1)).collect(Collectors.toList());
        } else {
            entityNum = nodeInfo.get("entityNum");
            fieldKey2List = fieldKeyList;
        }
        filterGrid.setFilterFieldKeys(fieldKey2List);
        filterGrid.setEntityNumber(entityNum);

        // 设置提示文字
        String wordField = (String) this.getView().getFormShowParameter().getCustomParam("wordfield");
        String msgInfo = ResManager.loadKDString("当根据父子关系找到多条子业务对象数据时，可设置过滤条件（此过滤条件仅作用于变量%s）", "EntityFieldFilterCondition_1", "hrmp-hrcs-formplugin", new Object[0]);
        // Locale.ROOT keeps the formatting independent of the user's locale; the variable name
        // from "wordfield" fills the single %s placeholder.
        String finalMsgInfo = String.format(Locale.ROOT, msgInfo, wordField);
        Label link = this.getView().getControl("labelap");
        link.setText(finalMsgInfo);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        // Only the "confirm" operation returns data; every other operation just runs the base
        // behaviour.
        if (!"confirm".equals(formOperate.getOperateKey())) {
            return;
        }
        FilterGrid filterGrid = this.getControl("filtergridap");
        FilterCondition fc = filterGrid.getFilterGridState().getFilterCondition();
        // With no condition from the grid nothing is returned to the parent.
        if (fc != null) {
            Map<String, String> nodeInfo = (Map<String, String>) this.getView().getFormShowParameter().getCustomParam("nodeInfo");
            Map<String, Object> conditionMap = Maps.newHashMapWithExpectedSize(16);
            // When the condition has no rows, the node key is not added and an empty JSON map is
            // still returned with nodeInfo.
            if (!CollectionUtils.isEmpty(fc.getFilterRow())) {
                conditionMap.put(nodeInfo.get("key"), fc);
            }
            HashMap<String, Object> returnData = Maps.newHashMapWithExpectedSize(16);
            returnData.put("filtercondition", SerializationUtils.toJsonString(conditionMap));
            returnData.put("nodeInfo", nodeInfo);
            this.getView().returnDataToParent(returnData);
        }

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FilterGrid filterGrid = this.getView().getControl("filtergridap");
        Map<String, String> nodeInfo = (Map<String, String>) this.getView().getFormShowParameter().getCustomParam("nodeInfo");
        String filterConditionStr = (String) this.getView().getFormShowParameter().getCustomParam("filtercondition");
        if (StringUtils.isEmpty(filterConditionStr)) {
            return;
        }
        // The stored JSON can hold conditions for several nodes; only the entry under this node's
        // "key" is restored.
        Map<String, Map<String, Object>> conditionsMap = (Map<String, Map<String, Object>>) SerializationUtils.fromJsonString(filterConditionStr, Map.class);
        Map<String, Object> filterCondition = conditionsMap.get(nodeInfo.get("key"));
        if (filterCondition == null || filterCondition.isEmpty()) {
            return;
        }
        // Deserializing yields a plain map, so it is written back to JSON and read again to get a
        // typed FilterCondition.
        FilterCondition fc = SerializationUtils.fromJsonString(SerializationUtils.toJsonString(filterCondition), FilterCondition.class);
        filterGrid.SetValue(fc);
        // The grid is refreshed explicitly so the restored condition is shown after data binding
        // has finished.
        this.getView().updateView("filtergridap");
    }

    @Override
    public void beforeF7Select(BeforeFilterF7SelectEvent beforeFilterF7SelectEvent) {
        beforeFilterF7SelectEvent.getFieldName();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        // Lookup mode makes the opened list act as a selector that returns the chosen value to the
        // filter field.
        showParameter.setLookUp(true);
    }
}
