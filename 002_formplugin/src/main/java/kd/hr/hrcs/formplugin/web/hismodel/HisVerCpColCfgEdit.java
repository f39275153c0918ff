/*
 * Keeps the "entryentity" grid of version-control columns in step with the chosen "entitytype".
 * Each rebuild deletes every row and refills one row per column from
 * HisVerCpColCfgServiceHelper.getEntityVerCpCol. It then selects rows again, either from the
 * grid's current selection or from stored rows whose colflag the entity still has. Before an
 * operation, buildSaveEntry shrinks the entry to just the selected columns with their colseq.
 * After the operation, the full list is rebuilt with those columns selected and entitytype is
 * locked. The entity F7 offers only entities that no "hrcs_vercpcolcfg" record uses yet.
 */
package kd.hr.hrcs.formplugin.web.hismodel;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hrcs.bussiness.service.hismodel.model.constant.HisSystemConstants;
import kd.hr.hrcs.bussiness.servicehelper.hismodel.HisVerCpColCfgServiceHelper;

/**
 * @Description 实体历史版本控制列配置 - 编辑页
 */
public class HisVerCpColCfgEdit extends HRDataBaseEdit implements BeforeF7SelectListener, RowClickEventListener, HisSystemConstants {

    /**
     * Tell rebuildEntry which event called it; of these, only PROPERTY_CHANGED is compared there,
     * to decide whether default rows may be selected.
     */
    private static final String ENTRY_ROW_CLICK = "A",
                                AFTER_BIND_DATA = "B",
                                PROPERTY_CHANGED = "C",
                                AFTER_DO_OPERATION = "D";

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // 实体
        BasedataEdit entityEdit = this.getView().getControl("entitytype");
        // The entity picker's list is narrowed in beforeF7Select.
        entityEdit.addBeforeF7SelectListener(this);
        // 版本控制列
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        // Row clicks trigger entryRowClick, which rebuilds the grid while keeping the clicked
        // selection.
        entryGrid.addClickListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // After loading, the entry holds only the columns saved earlier; rebuilding with
        // isSelectRow false selects again those the entity still has, among its full column list.
        this.rebuildEntry(false, AFTER_BIND_DATA);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String chgProp = args.getProperty().getName();
        if (StringUtils.equals("entitytype", chgProp)) {
            // Rows of the previous entity are removed before the new entity's columns are loaded.
            this.clearAllEntryInfo();
            this.rebuildEntry(true, PROPERTY_CHANGED);
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        RowClickEventListener.super.entryRowClick(evt);
        // Passing true makes the current selection, with each row's colseq, survive the
        // delete-and-refill done in showEntryInfo.
        this.rebuildEntry(true, ENTRY_ROW_CLICK);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // No operation key is checked, so the entry is reduced to the selected rows before any
        // operation run on this page.
        this.buildSaveEntry();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // The operation left only the selected rows in the entry; rebuilding restores the full
        // column list with those rows selected, and the entity can no longer be changed.
        this.rebuildEntry(false, AFTER_DO_OPERATION);
        this.getView().setEnable(false, "entitytype");
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String fieldKey = evt.getProperty().getName();
        if (HRStringUtils.equals(fieldKey, "entitytype")) {
            // The helper's filter value is treated as the list of candidate dentityid values;
            // every dentityid already used by a saved configuration is removed from it. For
            // example, candidates [A, B, C] with B already configured give the filter dentityid in
            // [A, C].
            QFilter hisF7QFilter = HisVerCpColCfgServiceHelper.buildHisF7Filter();
            HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_vercpcolcfg");
            DynamicObject[] verCpDEntityIds = helper.queryOriginalArray("entitytype.dentityid",
                    new QFilter[]{new QFilter("entitytype", "is not null", null)});
            List<Object> hisF7DEntityIds = (List<Object>) hisF7QFilter.getValue();
            for (int i = 0; i < verCpDEntityIds.length; i++) {
                hisF7DEntityIds.remove(verCpDEntityIds[i].get("entitytype.dentityid"));
            }
            ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(new QFilter("dentityid", "in", hisF7DEntityIds));
        }
    }

    /**
     * Does nothing until an entity is chosen. The selection is read before showEntryInfo runs,
     * because showEntryInfo deletes the rows that hold each column's colflag and colseq.
     */
    public void rebuildEntry(boolean isSelectRow, String actionFlag) {
        DynamicObject entityType = (DynamicObject) this.getModel().getValue("entitytype");
        if (Objects.isNull(entityType)) {
            return;
        }
        String entityNumber = entityType.getString("number");
        // Maps each colflag to that column's attributes ("colname", "coltype").
        Map<String, Map<String, Object>> entityCols = HisVerCpColCfgServiceHelper.getEntityVerCpCol(entityNumber);
        Map<String, Integer> selectColFlag = this.buildSelectColFlag(isSelectRow, entityCols);

        this.showEntryInfo(entityCols);

        EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity");
        // With nothing to select, defaults are chosen only when a new record's entity has just
        // changed; otherwise the grid is left with no selection.
        if (CollectionUtils.isEmpty(selectColFlag)) {
            OperationStatus status = this.getView().getFormShowParameter().getStatus();
            if (PROPERTY_CHANGED.equals(actionFlag) && OperationStatus.ADDNEW.equals(status)) {
                entryGrid.selectRows(this.initSelectRows(entityNumber), 0);
            }
        } else {
            // Turns the remembered colflags into row indices of the refilled grid and writes each
            // colseq back.
            int[] selectRowIdx = this.buildSelectRowIdx(selectColFlag);
            entryGrid.selectRows(selectRowIdx, 0);
        }
    }

    /**
     * 构建保存实体
     */
    private void buildSaveEntry() {
        // 复制勾选数据
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl("entryentity");
        // The selection is keyed by colflag, so repeated colflags collapse into one entry. Rows
        // are rebuilt in HashMap order, not grid order, with colseq kept. Example: selected rows 0
        // (x, seq 1) and 2 (z, seq 3) become an entry of two rows holding x/1 and z/3.
        int[] selectRows = entryGrid.getSelectRows();
        Map<String, Integer> selectCol = new HashMap<>(selectRows.length);
        DynamicObjectCollection entityVerCpEntry = this.getModel().getEntryEntity("entryentity");
        for (int i = 0; i < selectRows.length; i++) {
            DynamicObject entry = entityVerCpEntry.get(selectRows[i]);
            selectCol.put(entry.getString("colflag"), entry.getInt("colseq"));
        }

        // 清空旧数据
        if (!CollectionUtils.isEmpty(selectCol)) {
            IDataModel model = this.getModel();
            int newEntryRowCount = selectCol.size();
            int oldEntryRowCount = model.getEntryRowCount("entryentity");
            model.deleteEntryRows("entryentity", this.getIntArray(oldEntryRowCount));
            // The deletion is marked as not a user change, so it does not count as unsaved data.
            model.setDataChanged(false);
            this.getView().updateView("entryentity");

            model.batchCreateNewEntryRow("entryentity", newEntryRowCount);
            int idx = 0;
            // The new rows are written inside beginInit/endInit, so these setValue calls are made
            // as initialisation.
            model.beginInit();
            for (Map.Entry<String, Integer> entry : selectCol.entrySet()) {
                model.setValue("colflag", entry.getKey(), idx);
                model.setValue("colseq", entry.getValue(), idx);
                idx++;
            }
            model.endInit();
            this.getView().updateView("entryentity");
        } else {
            // With no row selected, the entry is emptied entirely.
            this.clearAllEntryInfo();
        }
    }

    /**
     * 清空所有版本控制列分录中的信息
     */
    private void clearAllEntryInfo() {
        // Deletes every row (indices 0 to count-1), then clears the changed flag and refreshes the
        // grid.
        IDataModel model = this.getModel();
        int oldEntryRowCount = model.getEntryRowCount("entryentity");
        model.deleteEntryRows("entryentity", this.getIntArray(oldEntryRowCount));
        model.setDataChanged(false);
        this.getView().updateView("entryentity");
    }

    /**
     * Returns colflag to colseq. With isSelectRow true, it reads the grid's selected rows. With
     * false, it takes every current row whose colflag is among the entity's columns, dropping
     * columns the entity no longer has.
     */
    private Map<String, Integer> buildSelectColFlag(boolean isSelectRow, Map<String, Map<String, Object>> entityCols) {
        Map<String, Integer> selectColFlag = new HashMap<>(16);
        DynamicObjectCollection entityVerCpEntry = this.getModel().getEntryEntity("entryentity");
        if (isSelectRow) {
            EntryGrid entryGrid = (EntryGrid) this.getView().getControl("entryentity");
            int[] selectRows = entryGrid.getSelectRows();
            for (int i = 0; i < selectRows.length; i++) {
                DynamicObject currRow = entityVerCpEntry.get(selectRows[i]);
                selectColFlag.put(currRow.getString("colflag"), currRow.getInt("colseq"));
            }
        } else {
            for (int i = 0; i < entityVerCpEntry.size(); i++) {
                DynamicObject entityVerCp = entityVerCpEntry.get(i);
                if (entityCols.containsKey(entityVerCp.getString("colflag"))) {
                    selectColFlag.put(entityVerCp.getString("colflag"), entityVerCp.getInt("colseq"));
                }
            }
        }
        return selectColFlag;
    }

    /**
     * For each remembered colflag, finds the first row with that colflag and records its index.
     * The loop also sets that row's colseq, since showEntryInfo leaves colseq empty.
     */
    private int[] buildSelectRowIdx(Map<String, Integer> selectColFlag) {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        int[] selectRowIdx = new int[selectColFlag.size()];
        int i = 0;
        IDataModel model = this.getModel();
        for (Map.Entry<String, Integer> entry : selectColFlag.entrySet()) {
            for (int rowIdx = 0; rowIdx < entryEntity.size(); rowIdx++) {
                if (StringUtils.equals(entry.getKey(), entryEntity.get(rowIdx).getString("colflag"))) {
                    selectRowIdx[i] = rowIdx;
                    model.setValue("colseq", selectColFlag.get(entry.getKey()), rowIdx);
                    break;
                }
            }
            i++;
        }
        // Restoring colseq is not a user edit, so the changed flag is reset.
        model.setDataChanged(false);
        this.getView().updateView("entryentity");
        return selectRowIdx;
    }

    /**
     * 展示分录信息
     *
     * @param entityCols 实体的版本控制列
     */
    private void showEntryInfo(Map<String, Map<String, Object>> entityCols) {
        // Replaces all rows with one row per entity column, filling colflag, colname and coltype.
        // Columns for which isShowCol holds get isdefault "1".
        IDataModel model = this.getModel();
        int newEntryRowCount = entityCols.size();
        int oldEntryRowCount = model.getEntryRowCount("entryentity");
        model.deleteEntryRows("entryentity", this.getIntArray(oldEntryRowCount));
        model.setDataChanged(false);
        this.getView().updateView("entryentity");

        model.batchCreateNewEntryRow("entryentity", newEntryRowCount);
        int idx = 0;
        DynamicObject entityType = (DynamicObject) this.getModel().getValue("entitytype");
        // entitytype is non-null here because rebuildEntry returns early without it.
        boolean entityIsCtrl = HisVerCpColCfgServiceHelper.chkEntityIsCtrl(entityType.getString("number"));
        for (Map.Entry<String, Map<String, Object>> entry : entityCols.entrySet()) {
            model.setValue("colflag", entry.getKey(), idx);
            model.setValue("colname", entry.getValue().get("colname"), idx);
            model.setValue("coltype", entry.getValue().get("coltype"), idx);
            String colType = (String) entry.getValue().get("coltype");
            if (HisVerCpColCfgServiceHelper.isShowCol(entry.getKey(), entityIsCtrl, colType)) {
                model.setValue("isdefault", "1", idx);
            }
            idx++;
        }
        model.setDataChanged(false);
        this.getView().updateView("entryentity");
    }

    /**
     * Builds the row indices 0 to rowCount-1, e.g. 3 gives {0, 1, 2}, used to delete every row; 0
     * gives an empty array.
     */
    private int[] getIntArray(int rowCount) {
        int[] intArray = new int[rowCount];
        for (int rowI = 0; rowI < intArray.length; rowI++) {
            intArray[rowI] = rowI;
        }
        return intArray;
    }

    /**
     * Default selection: gathers the colflags for which isShowCol holds, then maps each to the
     * index of the first row with that colflag. An empty entry yields no selection.
     */
    private int[] initSelectRows(String entityNumber) {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        if (CollectionUtils.isEmpty(entryEntity)) {
            return new int[0];
        }
        boolean entityIsCtrl = HisVerCpColCfgServiceHelper.chkEntityIsCtrl(entityNumber);
        List<String> defaultCols = new ArrayList<>();
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject entry = entryEntity.get(i);
            String colFlag = entry.getString("colflag");
            String colType = entry.getString("coltype");
            if (HisVerCpColCfgServiceHelper.isShowCol(colFlag, entityIsCtrl, colType)) {
                defaultCols.add(colFlag);
            }
        }

        int[] selectRows = new int[defaultCols.size()];
        for (int selectRowIdx = 0; selectRowIdx < defaultCols.size(); selectRowIdx++) {
            for (int rowIdx = 0; rowIdx < entryEntity.size(); rowIdx++) {
                String colFlag = entryEntity.get(rowIdx).getString("colflag");
                if (StringUtils.equals(colFlag, defaultCols.get(selectRowIdx))) {
                    selectRows[selectRowIdx] = rowIdx;
                    break;
                }
            }
        }
        return selectRows;
    }
}
