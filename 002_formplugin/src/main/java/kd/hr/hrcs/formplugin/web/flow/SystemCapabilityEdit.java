/*
 * Drives the edit form of a workflow system capability, whose input-parameter and output-parameter
 * entry grids each hold a type column that decides which of the row's business-object and
 * enum-property fields can be edited; that rule is applied on bind, on new rows and on each type
 * change. For enum input rows, clicking the property-name text opens a modal tree picker of the
 * chosen business object's combo properties. The row index travels in the close-callback action
 * id, so the picked key and display name are written back to the same row. When an existing record
 * loads, property display names are rebuilt from entity metadata and the dirty flag is reset. The
 * capability type switches the caption and empty tip of the service-or-plugin name field.
 */
package kd.hr.hrcs.formplugin.web.flow;

import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * 工作流系统能力编辑页面
 */
public class SystemCapabilityEdit extends HRDataBaseEdit {

    private static final String META_NUMBER_TREE_FIELD_F7 = "hbp_treefield_f7";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TextEdit objectPropertyText = this.getView().getControl("inobjectpropertyname");
        // Registering this plugin as click listener is what routes clicks on the per-row
        // property-name text field to click().
        objectPropertyText.addClickListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        BillShowParameter baseShowParameter = (BillShowParameter) this.getView().getFormShowParameter();
        // A non-null primary key means an existing record was opened; new records have no stored
        // property keys to resolve.
        if (baseShowParameter.getPkId() != null) {
            // 修改或查看时，默认显示入参字段显示名字
            DynamicObjectCollection inParams = this.getModel().getEntryEntity("inparam");
            // Only enum rows that have a business object get a name filled in; other rows keep
            // what the model holds.
            for (DynamicObject inParam : inParams) {
                String inParamType = inParam.getString("inparamtype");
                if ("enum".equals(inParamType)) {
                    DynamicObject bizObj = inParam.getDynamicObject("inparambizobject");
                    if (Objects.isNull(bizObj)) {
                        continue;
                    }
                    String metaNumber = bizObj.getString("number");
                    // 默认显示值字段
                    MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(metaNumber);
                    String propertyNumber = inParam.getString("inobjectproperty");
                    DynamicProperty property = mainEntityType.getProperty(propertyNumber);
                    if (Objects.nonNull(property)) {
                        // seq is 1-based while the row index is 0-based, so seq 3 writes to row 2.
                        this.getModel().setValue("inobjectpropertyname", property.getDisplayName().getLocaleValue(), inParam.getInt("seq") - 1);
                    }
                }
            }
            // 完成赋值后，重置数据状态，防止回显后直接退出，弹出未保存提示框
            this.getModel().setDataChanged(false);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (evt.getSource() instanceof TextEdit) {
            TextEdit source = (TextEdit) evt.getSource();
            String entryKey = source.getEntryKey();
            // Forms opened in view status never open the picker, so read-only records stay
            // unchanged.
            if (OperationStatus.VIEW.equals(this.getView().getFormShowParameter().getStatus())) {
                return;
            }
            if ("inparam".equals(entryKey)) {
                EntryGrid inParam = this.getView().getControl("inparam");
                int[] selectRows = inParam.getSelectRows();
                // Only the first selected row is used; with no selection the click is ignored.
                if (selectRows == null || selectRows.length == 0) {
                    return;
                }
                int rowNum = selectRows[0];
                String fieldKey = source.getKey();
                if (HRStringUtils.equals("inobjectpropertyname", fieldKey)) {
                    DynamicObject bizObj = (DynamicObject)this.getModel().getValue("inparambizobject", rowNum);
                    if (Objects.isNull(bizObj)) {
                        // The message shows a 1-based row, so rowNum 0 is reported as row [1].
                        this.getView().showErrorNotification(String.format(
                                ResManager.loadKDString("请先选择输入参数第[%1$s]行业务对象字段",
                                        "SystemCapabilityEdit_4", "hrmp-hrcs-formplugin",
                                        new Object[0]), rowNum + 1));
                        return;
                    }
                    String metaNumber = bizObj.getString("number");
                    // The tree lists only combo properties of the selected business object.
                    TreeNode treeNode = this.getComboControlsBuildTreeNode(metaNumber);
                    String selectField = (String)this.getModel().getValue("inobjectproperty", rowNum);
                    String formTitle = ResManager.loadKDString("业务对象枚举属性选择",
                            "SystemCapabilityEdit_5", "hrmp-hrcs-formplugin", new Object[0]);
                    String selectFieldDisplayName = (String)this.getModel()
                            .getValue("inobjectpropertyname", rowNum);
                    // The current key and display name are passed on so the picker can show the
                    // existing choice; the field key and row form the callback id.
                    this.openSelectFieldF7(rowNum, "inobjectpropertyname", treeNode, formTitle, selectField, selectFieldDisplayName);
                }
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObjectCollection inParams = this.getModel().getEntryEntity("inparam");
        for (DynamicObject param : inParams) {
            // Bind-time editability per input row: enum enables both fields, bizObject only
            // disables the property name, and every other type disables both.
            int seq = param.getInt("seq") - 1;
            if ("enum".equals(param.get("inparamtype"))) {
                this.getView().setEnable(Boolean.TRUE, seq, new String[]{"inparambizobject","inobjectpropertyname"});
            } else if ("bizObject".equals(param.get("inparamtype"))) {
                this.getView().setEnable(Boolean.FALSE, seq, new String[]{"inobjectpropertyname"});
            } else {
                this.getView().setEnable(Boolean.FALSE, seq, new String[]{"inparambizobject","inobjectpropertyname"});
            }
        }
        DynamicObjectCollection outParams = this.getModel().getEntryEntity("outparam");
        for (DynamicObject param : outParams) {
            // Output rows of any type other than bizObject get their business-object field
            // disabled.
            if (!"bizObject".equals(param.get("outparamtype"))) {
                int seq = param.getInt("seq") - 1;
                this.getView().setEnable(Boolean.FALSE, seq, new String[]{"outparambizobject"});
            }
        }
        // Refreshes the caption so it matches the capability type loaded with the record.
        reUpdateServiceOrPluginNameControl();
    }

    /**
     * 重新设置微服务类名/插件全路径名称
     */
    private void reUpdateServiceOrPluginNameControl() {
        // Both the model property's display name and the view control's metadata are updated, so
        // the label agrees in both places.
        DynamicProperty property = this.getModel().getDataEntityType().getProperty("serviceorpluginname");
        Object capabilityType = this.getModel().getValue("capabilitytype");
        Map<String, Object> fieldMap = Maps.newHashMapWithExpectedSize(2);
        Map<String, Object> itemMap = Maps.newHashMapWithExpectedSize(1);
        LocaleString localeName;
        LocaleString emptyTip;
        // Type "1" selects the plugin labels; any other value, including null, selects the
        // service-class labels.
        if ("1".equals(capabilityType)) {
            localeName = ResManager.getLocaleString("插件", "SystemCapabilityEdit_0", "hrmp-hrcs-formplugin");
            emptyTip = ResManager.getLocaleString("插件全路径名，开发提供", "SystemCapabilityEdit_1", "hrmp-hrcs-formplugin");
        } else {
            localeName = ResManager.getLocaleString("服务类", "SystemCapabilityEdit_2", "hrmp-hrcs-formplugin");
            emptyTip = ResManager.getLocaleString("微服务类名，开发提供", "SystemCapabilityEdit_3", "hrmp-hrcs-formplugin");
        }
        fieldMap.put("caption", localeName);
        itemMap.put("emptytip", emptyTip);
        property.setDisplayName(localeName);
        fieldMap.put("item", itemMap);
        // The metadata map carries the caption at top level and the empty tip nested under "item".
        this.getView().updateControlMetadata("serviceorpluginname", fieldMap);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String fieldKey = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        // 开发商云根据业务应用动态加载
        if ("bizapp".equals(fieldKey)) {
            DynamicObject bizApp = (DynamicObject)this.getModel().getValue(fieldKey);
            if (Objects.nonNull(bizApp)) {
                // The cloud follows the chosen app's bizcloud id; clearing the app also clears the
                // cloud.
                this.getModel().setValue("bizcloud", bizApp.get("bizcloud.id"));
            } else {
                this.getModel().setValue("bizcloud", null);
            }
        // 输入参数类型动态加载
        } else if ("inparamtype".equals(fieldKey)) {
            // Only the first change entry is read, and its row index picks the row whose fields
            // are toggled.
            ChangeData inParamTypeChange = changeSet[0];
            int rowIndex = inParamTypeChange.getRowIndex();
            if ("enum".equals(inParamTypeChange.getNewValue())) {
                this.getView().setEnable(Boolean.TRUE, rowIndex, new String[]{"inparambizobject","inobjectpropertyname"});
            } else if ("bizObject".equals(inParamTypeChange.getNewValue())) {
                this.getView().setEnable(Boolean.TRUE, rowIndex, new String[]{"inparambizobject"});
                this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"inobjectpropertyname"});
                // Switching to bizObject keeps the business object but clears the property key and
                // name, since properties only apply to enum rows.
                this.getModel().setValue("inobjectproperty", null, rowIndex);
                this.getModel().setValue("inobjectpropertyname", null, rowIndex);
            } else {
                // Any other type disables and clears all three dependent fields, so no stale
                // object or property stays on the row.
                this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"inparambizobject","inobjectpropertyname"});
                this.getModel().setValue("inparambizobject", null, rowIndex);
                this.getModel().setValue("inobjectproperty", null, rowIndex);
                this.getModel().setValue("inobjectpropertyname", null, rowIndex);
            }
        } else if ("outparamtype".equals(fieldKey)) {
            ChangeData outParamTypeChange = changeSet[0];
            int rowIndex = outParamTypeChange.getRowIndex();
            if ("bizObject".equals(outParamTypeChange.getNewValue())) {
                this.getView().setEnable(Boolean.TRUE, rowIndex, new String[]{"outparambizobject"});
            } else {
                this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"outparambizobject"});
                // Non-bizObject output rows lose their business object as well as the ability to
                // edit it.
                this.getModel().setValue("outparambizobject", null, rowIndex);
            }
        } else if ("inobjectpropertyname".equals(fieldKey)) {
            ChangeData inParamTypeChange = changeSet[0];
            int rowIndex = inParamTypeChange.getRowIndex();
            // Emptying the display name, whether to null or to an empty string, also clears the
            // stored key, so key and name stay in step; the null check runs first so
            // String.valueOf never sees null.
            if (Objects.isNull(inParamTypeChange.getNewValue()) || HRStringUtils.isEmpty(String.valueOf(inParamTypeChange.getNewValue()))) {
                this.getModel().setValue("inobjectproperty", null, rowIndex);
            }
        } else if ("capabilitytype".equals(fieldKey)) {
            // A change of capability type relabels the service-or-plugin name field.
            reUpdateServiceOrPluginNameControl();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // The action id is built as field + "_" + row, so "inobjectpropertyname_4" splits into
        // index 1 "4" and targets row 4.
        if (actionId.contains("inobjectpropertyname")) {
            int selectRowIndex = Integer.parseInt(actionId.split("_")[1]);
            Map returnData = (Map)closedCallBackEvent.getReturnData();
            // A null return means the picker closed without a choice, and the row is left
            // untouched.
            if (returnData != null) {
                this.getModel().setValue("inobjectproperty", returnData.get("selectValue"), selectRowIndex);
                this.getModel().setValue("inobjectpropertyname", returnData.get("selectDisplayName"), selectRowIndex);
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Passing true loads the entry rows so each input row's change state can be inspected.
        DynamicObjectCollection inParams = this.getModel().getDataEntity(true).getDynamicObjectCollection("inparam");
        for (DynamicObject inParam : inParams) {
            DataEntityState dataEntityState = inParam.getDataEntityState();
            for (IDataEntityProperty iDataEntityProperty : dataEntityState.getBizChangedProperties()) {
                String name = iDataEntityProperty.getName();
                if ("inobjectproperty".equals(name)) {
                    // Clearing the business-changed flag on the stored property key before the
                    // base close handling means that field alone is not counted as a change of the
                    // row.
                    dataEntityState.setBizChanged(iDataEntityProperty.getOrdinal(), false);
                }
            }
        }
        super.beforeClosed(e);
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs rowEventArgs) {
        // New rows in either grid start with their type-dependent fields disabled; a later type
        // change to enum or bizObject enables them.
        super.afterAddRow(rowEventArgs);
        String entryName = rowEventArgs.getEntryProp().getName();
        RowDataEntity[] rowDataEntities = rowEventArgs.getRowDataEntities();
        // A null or empty row array adds nothing, so no fields are toggled.
        if (Objects.nonNull(rowDataEntities) && rowDataEntities.length > 0) {
            for (RowDataEntity rowData : rowDataEntities) {
                int rowIndex = rowData.getRowIndex();
                if ("inparam".equals(entryName)) {
                    this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"inparambizobject", "inobjectpropertyname"});
                } else if ("outparam".equals(entryName)) {
                    this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"outparambizobject"});
                }
            }
        }
    }

    /**
     * Builds a two-level tree: a root whose parent id is empty and whose id is the meta number,
     * with one child per ComboProp whose parent id is the meta number; without combo properties
     * the root is returned alone.
     */
    private TreeNode getComboControlsBuildTreeNode(String metaNumber) {
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(metaNumber);
        TreeNode rootNode = new TreeNode("", metaNumber, dataEntityType.getDisplayName().getLocaleValue());
        DataEntityPropertyCollection properties = dataEntityType.getProperties();
        if (Objects.nonNull(properties) && !properties.isEmpty()) {
            List<TreeNode> comboNodes = properties.stream().filter((property) -> {
                return property instanceof ComboProp;
            }).map((property) -> {
                return new TreeNode(metaNumber, property.getName(), property.getDisplayName().getLocaleValue());
            }).collect(Collectors.toList());
            if (!comboNodes.isEmpty()) {
                rootNode.addChildren(comboNodes);
            }
        }
        return rootNode;
    }

    private void openSelectFieldF7(int rowNum, String backField, TreeNode fieldTreeNode, String formTitle,
                                      String selectValue, String selectFieldDisplayName) {
        // The picker receives the serialized tree JSON, the current value, the title and the
        // current display name as custom params, and opens modally with this plugin as callback
        // target.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hbp_treefield_f7");
        String nodesJson = SerializationUtils.toJsonString(fieldTreeNode);
        showParameter.getCustomParams().put("treeNodes", nodesJson);
        showParameter.getCustomParams().put("selectValue", selectValue);
        showParameter.getCustomParams().put("formTitle", formTitle);
        showParameter.getCustomParams().put("selectDisplayName", selectFieldDisplayName);
        showParameter.setCloseCallBack(new CloseCallBack(this, backField + "_" + rowNum));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

}
