/*
 * Drives a dialog that edits the join conditions between a left and a right entity of a
 * history-model relation. The relation arrives as JSON in the "relation" custom parameter. It is
 * kept in the page cache and deserialized fresh on each use. At bind, each condition becomes one
 * entry row whose display names and field types are looked up from entity metadata. Clicking the
 * left or right text field opens a modal field picker for that side's entity and records the side
 * in the page cache. The close callback then writes the picked field into the current row. On
 * "ok", rows are validated, rebuilt into condition objects and returned to the parent as JSON.
 */
package kd.hr.hrcs.formplugin.web.hismodel;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.CloseCheckFormPlugin;
import kd.hr.hrcs.common.constants.hismodel.HisEntityDependentConstants;
import kd.hr.hrcs.common.model.hismodel.HisEDEntityConditionVO;
import kd.hr.hrcs.common.model.hismodel.HisEDEntityRelVO;

@ExcludeFromJacocoGeneratedReport
public class EDEntityRelationConfigPlugin extends CloseCheckFormPlugin implements
    HisEntityDependentConstants {

    private static final String ENTRY = "relationconditions";
    private static final String LEFT = "left";
    private static final String RIGHT = "right";
    private static final String LEFT_PROP = "leftprop";
    private static final String RIGHT_PROP = "rightprop";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Click listeners on both text fields route clicks to click(), which opens the field
        // picker.
        TextEdit entityEdit = (TextEdit) this.getControl(LEFT);
        entityEdit.addClickListener(this);
        TextEdit joinEntityEdit = (TextEdit) this.getControl(RIGHT);
        joinEntityEdit.addClickListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        HisEDEntityRelVO hisEDEntityRelVO = this.getEntityRelation();
        if (hisEDEntityRelVO != null && hisEDEntityRelVO.getConditionList().size() > 0) {
            // 实体关系信息
            List<HisEDEntityConditionVO> conditions = hisEDEntityRelVO.getConditionList();
            // One row fewer than the number of conditions is created, so 3 conditions add 2 rows;
            // writing rows 0..2 relies on the entry already holding one row.
            int createRows = conditions.size() - 1;
            if (createRows > 0) {
                this.getModel().batchCreateNewEntryRow(ENTRY, createRows);
            }
            // i advances only for conditions that get written. With 3 conditions and one skipped,
            // rows 0 and 1 are filled and row 2 stays blank, which validateData then rejects on
            // "ok".
            int i = 0;
            for (HisEDEntityConditionVO conditionVO : conditions) {
                // getProperty gives no property when the field is not on the entity; getFieldName
                // then returns null and the condition is skipped.
                DynamicProperty fieldProp = getFieldProp(hisEDEntityRelVO.getLeftEntityNum(),
                    conditionVO.getLeftProp());
                String leftDisplayName = getFieldName(fieldProp);
                // 字段显示名为空时跳过该条件
                if (HRStringUtils.isEmpty(leftDisplayName)) {
                    continue;
                }
                DynamicProperty rightFieldProp = getFieldProp(hisEDEntityRelVO.getRightEntityNum(),
                    conditionVO.getRightProp());
                String rightDisplayName = getFieldName(rightFieldProp);
                if (HRStringUtils.isEmpty(rightDisplayName)) {
                    continue;
                }
                this.getModel().setValue("id", conditionVO.getConditionId(), i);
                this.getModel().setValue(LEFT, leftDisplayName, i);
                this.getModel().setValue(LEFT_PROP, conditionVO.getLeftProp(), i);
                // The field type is stored per row because click() passes it to the picker for the
                // opposite side.
                this.getModel().setValue("leftfieldtype", fieldProp.getPropertyType().getName(), i);
                this.getModel().setValue("comparetype", conditionVO.getCompareType(), i);
                this.getModel().setValue(RIGHT, rightDisplayName, i);
                this.getModel().setValue(RIGHT_PROP, conditionVO.getRightProp(), i);
                this.getModel()
                    .setValue("rightfieldtype", rightFieldProp.getPropertyType().getName(), i);
                i++;
            }
        }

        Map<String, Object> map = Maps.newHashMapWithExpectedSize(2);
        map.put("columnResizeMode", "preset");
        this.getView().updateControlMetadata(ENTRY, map);
        // Marks the bind-time fill as unchanged so it is not seen as a user edit.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (evt.getSource() instanceof TextEdit) {
            String key = ((TextEdit) evt.getSource()).getKey();
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("hrcs_selectentityfields");
            HisEDEntityRelVO hisEDEntityRelVO = this.getEntityRelation();
            // Both entity numbers are required even when only one side is being picked.
            if (hisEDEntityRelVO == null || HRStringUtils
                .isEmpty(hisEDEntityRelVO.getLeftEntityNum()) || HRStringUtils
                .isEmpty(hisEDEntityRelVO.getRightEntityNum())) {
                this.getView()
                    .showTipNotification(ResManager.loadKDString("请先选择实体。",
                        "EDEntityRelationConfigPlugin_0", "hrmp-hrcs-formplugin"));
                return;
            }
            String entityNum;
            String entityName;
            String fieldType;
            // Any key other than "left" is treated as the right side.
            if (LEFT.equals(key)) {
                entityNum = hisEDEntityRelVO.getLeftEntityNum();
                entityName = hisEDEntityRelVO.getLeftEntityName();
                // The opposite side's field type from the current row is sent to the picker, so
                // the chosen field can be matched against it.
                fieldType = (String) this.getModel().getValue("rightfieldtype");
            } else {
                entityNum = hisEDEntityRelVO.getRightEntityNum();
                entityName = hisEDEntityRelVO.getRightEntityName();
                fieldType = (String) this.getModel().getValue("leftfieldtype");
            }
            parameter.setCustomParam("entityNum", entityNum);
            parameter.setCustomParam("entityName", entityName);
            parameter.setCustomParam("fieldType", fieldType);
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCloseCallBack(new CloseCallBack(this, "selectFields"));
            this.getView().showForm(parameter);
            // The clicked side is recorded so that closedCallBack knows which column group to
            // fill.
            this.getPageCache().put("entryFieldKey", key);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        if (HRStringUtils.equals(operateKey, "ok")) {
            // Cancelling here keeps the dialog open and returns nothing to the parent.
            if (!this.validateData()) {
                args.setCancel(true);
                return;
            }
            HisEDEntityRelVO entityRelation = this.getEntityRelation();
            if (entityRelation == null) {
                entityRelation = new HisEDEntityRelVO();
            }
            List<HisEDEntityConditionVO> conditions = Lists.newArrayListWithCapacity(10);
            DynamicObjectCollection conditionEntry = this.getModel().getEntryEntity(ENTRY);
            for (DynamicObject conditionDy : conditionEntry) {
                HisEDEntityConditionVO row = new HisEDEntityConditionVO();
                row.setLeftProp(conditionDy.getString(LEFT_PROP));
                row.setCompareType(conditionDy.getString("comparetype"));
                row.setRightProp(conditionDy.getString(RIGHT_PROP));
                row.setConditionId(conditionDy.getString("id"));
                conditions.add(row);
            }
            // An empty entry clears both entity numbers and the condition list, which returns a
            // relation with no conditions instead of an empty list.
            if (conditionEntry.isEmpty()) {
                entityRelation.setLeftEntityNum(null);
                entityRelation.setRightEntityNum(null);
                entityRelation.setConditionList(null);
            } else {
                entityRelation.setConditionList(conditions);
            }
            this.getView().returnDataToParent(SerializationUtils.toJsonString(entityRelation));
            // closeConfirmStatus is inherited from CloseCheckFormPlugin and is set only after the
            // data has been returned.
            this.closeConfirmStatus = true;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        if (HRStringUtils.equals(evt.getActionId(), "selectFields")) {
            Object returnData = evt.getReturnData();
            if (returnData != null) {
                @SuppressWarnings("unchecked")
                Map<String, Object> returnDataMap = (Map<String, Object>) returnData;
                // The picked field goes into the entry's current row index.
                int currentRow = this.getModel().getEntryCurrentRowIndex(ENTRY);
                String entryFieldKey = this.getPageCache().get("entryFieldKey");
                // A cached key other than "left", including a missing one, fills the right-hand
                // columns.
                if (HRStringUtils.equals(entryFieldKey, LEFT)) {
                    this.getModel()
                        .setValue(entryFieldKey, returnDataMap.get("displayName"), currentRow);
                    this.getModel()
                        .setValue(LEFT_PROP, returnDataMap.get("number"), currentRow);
                    this.getModel()
                        .setValue("leftfieldtype", returnDataMap.get("fieldType"), currentRow);
                } else {
                    this.getModel()
                        .setValue(RIGHT, returnDataMap.get("displayName"), currentRow);
                    this.getModel()
                        .setValue(RIGHT_PROP, returnDataMap.get("number"), currentRow);
                    this.getModel()
                        .setValue("rightfieldtype", returnDataMap.get("fieldType"), currentRow);
                }
            }
        }
    }

    /**
     * Fails on the first row whose left or right display name is empty; an entry with no rows
     * passes.
     */
    private boolean validateData() {
        boolean isEmpty = false;
        DynamicObjectCollection conditions = this.getModel().getEntryEntity(ENTRY);
        for (DynamicObject row : conditions) {
            String left = row.getString(LEFT);
            String right = row.getString(RIGHT);
            if (HRStringUtils.isEmpty(left) || HRStringUtils.isEmpty(right)) {
                isEmpty = true;
                break;
            }
        }
        if (isEmpty) {
            this.getView().showTipNotification(
                ResManager.loadKDString("请配置关联条件。", "SetEntityRelationPlugin_1",
                    "hrmp-hbp-formplugin"));
            return false;
        }
        return true;
    }

    private HisEDEntityRelVO getEntityRelation() {
        // The page cache is checked first and filled from the show parameter on first use; each
        // call deserializes a new object, so edits to a returned relation are not kept.
        String relationStr = this.getPageCache().get("relation");
        if (HRStringUtils.isEmpty(relationStr)) {
            relationStr = (String) this.getView().getFormShowParameter().getCustomParam("relation");
            this.getPageCache().put("relation", relationStr);
        }
        HisEDEntityRelVO hisEDEntityRelVO = null;
        if (HRStringUtils.isNotEmpty(relationStr)) {
            hisEDEntityRelVO = SerializationUtils
                .fromJsonString(relationStr, HisEDEntityRelVO.class);
        }
        return hisEDEntityRelVO;
    }

    private String getFieldName(DynamicProperty property){
        if (property == null) {
            return null;
        }
        // Returns the display name in the current locale.
        return property.getDisplayName().getLocaleValue();
    }

    private DynamicProperty getFieldProp(String entityNum, String fieldNum) {
        // Resolves the entity's metadata by number; getProperty returns the matching property, or
        // null when the field is missing.
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityNum);
        return dataEntityType.getProperty(fieldNum);
    }

}
