/*
 * Edit page for a setting that links a dynamic or report form entity to rows of fields (propkey,
 * propname, bdtype). It narrows the entity and basedata type lookups, fills app from the chosen
 * entity, and locks preset rows. Row deletion and saving are checked against the prop keys already
 * used by the hrcs_entityctrl record of the same entity. Saving takes two passes:
 * beforeDoOperation cancels and asks for confirmation, and confirmCallBack sets the hasConfirmed
 * page cache flag and runs save again. On that second pass the flag is used up and the save goes
 * through.
 */
package kd.hr.hrcs.formplugin.web.perm.dimension;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hrcs.bussiness.service.perm.RoleManageService;
import kd.hr.hrcs.bussiness.servicehelper.perm.dimension.EntityCtrlServiceHelper;

/**
 * 动态表单控制维度配置EDIT页
 */
public class DynamicFormCtrlEdit extends HRDataBaseEdit implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject evt) {
        // Both fields send their lookups to this plugin's beforeF7Select, which tells them apart
        // by property name.
        super.registerListener(evt);
        BasedataEdit control = getControl("entitytype");
        control.addBeforeF7SelectListener(this);
        BasedataEdit bdType = getControl("bdtype");
        bdType.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterBindData(EventObject evt) {
        super.afterBindData(evt);
        DynamicObjectCollection entry = getModel().getEntryEntity("entryentity");
        for (int index = 0; index < entry.size(); index++) {
            DynamicObject row = entry.get(index);
            if (row.getBoolean("issyspreset")) {
                // Key, name and basedata type stay read-only on preset rows; deleteentry in
                // beforeDoOperation also refuses these rows.
                getView().setEnable(Boolean.FALSE, index, new String[]{"propkey", "propname", "bdtype"});
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String property = args.getProperty().getName();
        // Only the first entry of the change set is read.
        Object newValue = args.getChangeSet()[0].getNewValue();
        if (HRStringUtils.equals("entitytype", property)) {
            DynamicObject entityType = (DynamicObject) newValue;
            if (null == entityType) {
                // Clearing the entity clears app as well, so app never keeps a value from an
                // entity chosen earlier.
                getModel().setValue("app", "");
            } else {
                // app takes the id of the chosen entity's bizappid reference.
                getModel().setValue("app", entityType.getString("bizappid.id"));
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String property = evt.getProperty().getName();
        ListShowParameter lsp = (ListShowParameter) evt.getFormShowParameter();
        if (HRStringUtils.equals("entitytype", property)) {
            // modeltype in (详细设计/报表清单, 报表分析表)
            QFilter modelTypeFilter = new QFilter("modeltype", "in", Arrays.asList("DynamicFormModel", "ReportFormModel"));
            // 剔除无控制维度实体
            Set<String> noCtrlPermEntitys = RoleManageService.getNoCtrlPermEntitysFromCache();
            QFilter noCtrlPermFilter = new QFilter("number", "not in", noCtrlPermEntitys);
            // 仅保留有权限的实体
            QFilter hasPermEntitys = EntityCtrlServiceHelper.filterNoPermEntity(getView());
            // The model type condition is set as the main filter, and the three other conditions
            // are added to the list's QFilters next to it.
            lsp.getListFilterParameter().setFilter(modelTypeFilter);
            lsp.getListFilterParameter().getQFilters().add(EntityCtrlServiceHelper.buildFilterForF7(false));
            lsp.getListFilterParameter().getQFilters().add(noCtrlPermFilter);
            lsp.getListFilterParameter().getQFilters().add(hasPermEntitys);
        } else if (HRStringUtils.equals("bdtype", property)) {
            QFilter modelTypeFilter = new QFilter("modeltype", "=", "BaseFormModel");
            lsp.getListFilterParameter().setFilter(modelTypeFilter);
        }
        // The lookup opens in the bos_listf7 form for either property.
        lsp.setFormId("bos_listf7");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        DynamicObject dataEntity = getModel().getDataEntity(true);
        String entityId = dataEntity.getString("entitytype.id");
        DynamicObjectCollection collection = dataEntity.getDynamicObjectCollection("entryentity");

        // 实体控制维度（公共配置）
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_entityctrl");
        // Reference keys load before the operate key is checked, so every operation does this
        // query. usedPropKeys gets the propkey of each entry row in the hrcs_entityctrl record for
        // this entity, or stays empty if there is no such record.
        DynamicObject dynamicObject = serviceHelper.queryOne("entryentity.propkey", new QFilter[]{new QFilter("entitytype", "=", entityId)});
        List<String> usedPropKeys = new ArrayList<>(16);
        if (null != dynamicObject) {
            usedPropKeys = dynamicObject.getDynamicObjectCollection("entryentity").stream().map(it -> it.getString("propkey")).collect(Collectors.toList());
        }

        if (HRStringUtils.equals(operateKey, "deleteentry")) {
            // 1、删除分录
            EntryGrid entryGrid = getControl("entryentity");
            int[] selectRows = entryGrid.getSelectRows();
            // With nothing selected, a tip is shown and the operation goes on without being
            // cancelled.
            if (selectRows.length <= 0) {
                getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "DynamicFormCtrlEdit_6", "hrmp-hrcs-formplugin"));
                return;
            }
            // 预置数据无法删除
            for (int selectRow : selectRows) {
                // Any preset row in the selection stops the whole deletion before a single row is
                // removed.
                DynamicObject selectedRow = collection.get(selectRow);
                if (selectedRow.getBoolean("issyspreset")) {
                    getView().showErrorNotification(ResManager.loadKDString("预置数据无法删除", "DynamicFormCtrlEdit_5", "hrmp-hrcs-formplugin"));
                    args.setCancel(true);
                    return;
                }
            }
            List<Integer> toDelRowIndexs = new ArrayList<>(selectRows.length);
            List<String> cannotDelPropKeys = new ArrayList<>(selectRows.length);
            // Selected rows are split into two groups. Example: rows 0 and 2 hold keys a and b,
            // and usedPropKeys is [a]. Row 2 is deleted, a is reported, and the operation is
            // cancelled.
            for (int selectRow : selectRows) {
                DynamicObject row = collection.get(selectRow);
                String propKey = row.getString("propkey");
                if (usedPropKeys.contains(propKey)) {
                    cannotDelPropKeys.add(propKey);
                } else {
                    toDelRowIndexs.add(selectRow);
                }
            }
            if (toDelRowIndexs.size() > 0) {
                // The plugin deletes the allowed rows itself through the model, before any cancel
                // below.
                getModel().deleteEntryRows("entryentity", toDelRowIndexs.stream().mapToInt(Integer::intValue).toArray());
            }
            if (cannotDelPropKeys.size() > 0) {
                String msg = String.join(",", cannotDelPropKeys);
                getView().showErrorNotification(ResManager.loadKDString("%s存在引用不允许删除。", "DynamicFormCtrlEdit_1", "hrmp-hrcs-formplugin", new Object[]{msg}));
                // The operation is cancelled only when some keys were refused, and by then the
                // allowed rows are already gone from the model.
                args.setCancel(true);
            }
        } else if (HRStringUtils.equals(operateKey, "save")) {
            // 保存
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
            // Only rows with both key and name filled count. A row with a key but a blank name
            // counts as removed in the reference check below.
            List<String> newPropKeys = entryEntity.stream().filter(it -> HRStringUtils.isNotEmpty(it.getString("propkey")) && HRStringUtils.isNotEmpty(it.getString("propname"))).map(it -> it.getString("propkey")).collect(Collectors.toList());
            // 新增
            OperationStatus status = getView().getFormShowParameter().getStatus();
            // New records skip every check that follows.
            if (OperationStatus.ADDNEW.equals(status)) {
                return;
            }

            // 编辑
            if (HRStringUtils.equals("1", getPageCache().get("hasConfirmed"))) {
                // This is the second pass after confirmation. The flag goes back to "0" so a later
                // save asks again, and this save goes on unchecked.
                getPageCache().put("hasConfirmed", "0");
                return;
            }

            // Unchanged data saves with no prompt.
            if (!getModel().getDataChanged()) {
                return;
            }

            // 2、可以新增字段，删除或变更已引用的字段时需要提示
            // 新字段不包含全部已引用字段时，说明删除或者变更了引用过的字段
            if (!newPropKeys.containsAll(usedPropKeys)) {
                // 变更了引用过的字段，需要确认后再保存
                getView().showConfirm(ResManager.loadKDString("业务对象维度映射已引用，变更后需要手动调整业务对象维度映射，避免验权失效", "DynamicFormCtrlEdit_2", "hrmp-hrcs-formplugin"),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener("save_confirm", this));
                // This pass stops here; a Yes answer starts the save again through
                // confirmCallBack.
                args.setCancel(true);
            }
        }
    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        if (HRStringUtils.equals("save_confirm", callBackId)
                && MessageBoxResult.Yes.equals(evt.getResult())) {
            getPageCache().put("hasConfirmed", "1");
            // invokeOperation runs beforeDoOperation again, which finds the flag set to "1".
            getView().invokeOperation("save");
        }
    }
}
