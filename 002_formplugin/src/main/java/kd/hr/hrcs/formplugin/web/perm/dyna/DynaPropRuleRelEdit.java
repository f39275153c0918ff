/*
 * Backs a child form, opened from a parent whose model holds the entry rows under "paramentry" and
 * the selected "entitytype", that adds one property rule. The rule parameter must be chosen first,
 * and its F7 list leaves out parameters that parent rows already use. Clicking the property name
 * then opens a modal field list whose rows depend on the kind of rule parameter. The chosen row's
 * key is split into the property number and name. The OK button is checked in beforeClick for
 * missing values and for duplicates among the parent rows, and only then does click return a map
 * to the parent and close. Changing the rule parameter clears the property name.
 */
package kd.hr.hrcs.formplugin.web.perm.dyna;

import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hrcs.formplugin.common.HrcsFormpluginRes;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;

/**
 * 动态授权过滤条件分录 - 添加属性规则
 */
public class DynaPropRuleRelEdit extends HRDataBaseEdit implements BeforeF7SelectListener {
    /**
     * Entry collection on the parent view's model, read by the OK duplicate check, the field-list
     * filter and the rule-parameter F7 filter.
     */
    private static final String FENTRY_PARAMENTRY = "paramentry";

    /**
     * 确定按钮
     */
    public static final String KEY_BTN_OK = "btnok";
    /**
     * 取消按钮
     */
    public static final String KEY_BTN_CANCEL = "btncancel";
    /**
     * Field keys of this form; the F_PARAM_ keys name columns of the parent entry rows and are
     * also keys of the map returned to the parent.
     */
    private static final String F_PROPNAME = "propname";
    private static final String F_PROPNUMBER = "propnumber";
    private static final String F_RULEPARAM = "ruleparam";
    private static final String F_PARAM_PROPKEY = "param_propkey";
    private static final String F_PARAM_PROPNAME = "param_propname";

    @Override
    public void registerListener(EventObject eventObject) {
        // The click listeners feed both beforeClick and click, and the before-F7 hook on the rule
        // parameter lets beforeF7Select narrow its list.
        super.registerListener(eventObject);
        this.addClickListeners(F_PROPNAME);

        this.addClickListeners(KEY_BTN_OK, KEY_BTN_CANCEL);

        BasedataEdit ruleParamBD = this.getView().getControl(F_RULEPARAM);
        ruleParamBD.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        // The clicked control's key picks the branch; the cancel button has no branch here.
        String operateKey = ((Control) evt.getSource()).getKey();
        if (F_PROPNAME.equalsIgnoreCase(operateKey)) {
            // 属性名业务对象字段
            // 规则参数必须先选 根据规则参数选择的值显示不同类型的属性
            DynamicObject ruleParamDyn = (DynamicObject) this.getModel().getValue(F_RULEPARAM);
            if (ObjectUtils.isEmpty(ruleParamDyn)) {
                // Cancelling keeps the picker closed until a rule parameter exists, because the
                // field list depends on it.
                evt.setCancel(true);
                this.getView().showTipNotification(ResManager
                    .loadKDString("请先选择规则参数", HrcsFormpluginRes.DynaPropRuleRelEdit_0.resId(),
                        "hrmp-hrcs-formplugin", new Object[0]));
                return;
            }

            // 根据规则参数类型显示属性
            showDataRuleBdFieldF7(ruleParamDyn);

        } else if (KEY_BTN_OK.equalsIgnoreCase(operateKey)) {
            // 必填
            // 属性
            // 规则参数
            IDataModel model = this.getModel();
            // errMsg gathers one combined "missing" message plus any duplicate messages;
            // nullValErrMsg holds only the names of missing fields.
            List<String> errMsg = new ArrayList<>(3);
            List<String> nullValErrMsg = new ArrayList<>(8);
            if (ObjectUtils.isEmpty(model.getValue(F_RULEPARAM))) {
                nullValErrMsg.add(ResManager
                    .loadKDString("规则参数", HrcsFormpluginRes.DynaPropRuleRelEdit_1.resId(),
                        "hrmp-hrcs-formplugin", new Object[0]));
            }
            String propName = (String) model.getValue(F_PROPNAME);
            if (ObjectUtils.isEmpty(propName)) {
                nullValErrMsg.add(ResManager
                    .loadKDString("属性", HrcsFormpluginRes.DynaPropRuleRelEdit_2.resId(),
                        "hrmp-hrcs-formplugin", new Object[0]));
            }

            // With both fields empty, the two names are joined with "、" into a single "please
            // select" message.
            if (CollectionUtils.isNotEmpty(nullValErrMsg)) {
                errMsg.add(String.format(Locale.ROOT, ResManager
                        .loadKDString("请选择“%s”", HrcsFormpluginRes.DynaPropRuleRelEdit_3.resId(),
                            "hrmp-hrcs-formplugin", new Object[0]),
                    String.join("、", nullValErrMsg)));
            }

            // 属性不能重复
            DynamicObjectCollection paramEntry =
                this.getView().getParentView().getModel().getEntryEntity(FENTRY_PARAMENTRY);
            // Every parent row is checked, whatever its type.
            if (CollectionUtils.isNotEmpty(paramEntry)) {
                Set<String> propKeyParams =
                    paramEntry.stream().map(item -> item.getString(F_PARAM_PROPKEY))
                        .collect(Collectors.toSet());
                // Property names are localized values, so each one holds a text per language.
                Set<Object> propNameParams =
                    paramEntry.stream().map(item -> item.get(F_PARAM_PROPNAME))
                        .collect(Collectors.toSet());

                // The literal "propnumber" is the same key as F_PROPNUMBER.
                if (propKeyParams.contains((String) model.getValue("propnumber"))) {
                    errMsg.add(ResManager
                        .loadKDString("属性编码已存在", HrcsFormpluginRes.DynaPropRuleRelEdit_4.resId(),
                            "hrmp-hrcs-formplugin", new Object[0]));
                }

                // A match in any language of any existing row counts as a duplicate; the outer
                // break adds the message only once.
                for (Object propNameParam : propNameParams) {
                    OrmLocaleValue ormLocaleValue = (OrmLocaleValue) propNameParam;
                    Set<Map.Entry<String, String>> entries = ormLocaleValue.entrySet();
                    boolean hasSameVal = false;
                    for (Map.Entry<String, String> entry : entries) {
                        if (entry.getValue().equals(propName)) {
                            hasSameVal = true;
                            break;
                        }
                    }
                    if (hasSameVal) {
                        errMsg.add(ResManager
                            .loadKDString("属性名称已存在", HrcsFormpluginRes.DynaPropRuleRelEdit_5.resId(),
                                "hrmp-hrcs-formplugin", new Object[0]));
                        break;
                    }
                }

            }

            // Cancelling the event keeps the click from going ahead, so click returns no data
            // while any error remains; the messages are joined with "；".
            if (CollectionUtils.isNotEmpty(errMsg)) {
                this.getView().showTipNotification(String.format(Locale.ROOT,ResManager
                    .loadKDString("“%s”。", HrcsFormpluginRes.DynaPropRuleRelEdit_6.resId(),
                        "hrmp-hrcs-formplugin", new Object[0]),String.join("；",errMsg)));
                evt.setCancel(true);
            }

        }
    }

    /**
     * 属性类型列表
     */
    private void showDataRuleBdFieldF7(DynamicObject ruleParamDyn) {

        // Builds a single-select modal list of fields for the parent's entity type and chooses its
        // rows by rule parameter. A parameter linked to an entity type lists basedata properties
        // of that type. Number "10010" lists administrative-organization fields. Anything else
        // lists non-basedata fields.
        ListShowParameter fsp = ShowFormHelper
            .createShowListForm("hrcs_field_page", true, 0, true);
        // This action id ties the list's close to the branch in closedCallBack.
        fsp.setCloseCallBack(new CloseCallBack(this, "CallBackId_bdPropKey"));
        fsp.getOpenStyle().setShowType(ShowType.Modal);

        // The entity number from the parent is passed to the list and also used below to load that
        // entity's metadata.
        DynamicObject entitytypeDyn = (DynamicObject) this.getView().getParentView().getModel()
            .getValue("entitytype");
        String curEntityNumber = entitytypeDyn.getString("number");
        fsp.setCustomParam("paramEntityName", curEntityNumber);
        fsp.setCustomParam("ServiceAppId", "hrcs");
        fsp.setMultiSelect(false);
        fsp.setShowTitle(true);
        fsp.setHasRight(true);
        ListFilterParameter listFilterParameter = new ListFilterParameter();

        // 添加属性规则关联属性字段过滤
        DynamicObjectCollection paramEntry =
            this.getView().getParentView().getModel().getEntryEntity(FENTRY_PARAMENTRY);
        // Keys of rows of type "prop" are excluded so that a property already added cannot be
        // picked again. The "10010" branch later calls setFilter on this same object. The last
        // branch passes the object to the list only when bdFieldIds is non-empty.
        if (CollectionUtils.isNotEmpty(paramEntry)) {
            Set<String> propKeys = paramEntry.stream()
                .filter(item -> "prop".equals(item.getString("type")))
                .map(item -> item.getString("param_propkey")).collect(Collectors.toSet());
            if (CollectionUtils.isNotEmpty(propKeys)) {
                listFilterParameter.setFilter(new QFilter("fieldid", "not in", propKeys));
            }
        }
        DynamicObject entityType = ruleParamDyn.getDynamicObject("entitytype");
        // Passes a one-element set holding the linked entity type's number as the target basedata
        // type.
        if (ObjectUtils.isNotEmpty(entityType)) {
            // 业务对象
            fsp.setCustomParam("param_showType", "baseDataProp");
            // baseDataEntityType($BaseDataEntityType) - 基础资料实体标识
            Set<String> targetBdTypes = ImmutableSet.of(entityType.getString("number"));
            fsp.setCustomParam("targetBdTypes", targetBdTypes);
            fsp.setListFilterParameter(listFilterParameter);
        } else if ("10010".equals(ruleParamDyn.get("number"))) {
            // 管理行政组织
            fsp.setCustomParam("param_showType", "baseDataProp");
            // 所选实体下所有行政组织字段
            Set<String> targetBdFieldIds = new HashSet<>(8);
            Map<String, IDataEntityProperty> allFields =
                MetadataServiceHelper.getDataEntityType(curEntityNumber).getAllFields();
            for (IDataEntityProperty property : allFields.values()) {

                // Because of the else-if, an OrgProp is judged only by its org function and never
                // reaches the basedata test.
                if (property instanceof OrgProp) {
                    if ("01".equals(((OrgProp) property).getOrgFunc())) {
                        targetBdFieldIds.add(property.getName());
                    }
                } else if (property instanceof BasedataProp || property instanceof MulBasedataProp) {
                    // 行政组织基础资料
                    if ("haos_adminorghr".equals(((IBasedataField) property).getBaseEntityId())) {
                        targetBdFieldIds.add(property.getName());
                    }
                }

            }
            //数据权限-规则参数（管理行政组织），无匹配字段时不带出来数据
            if (CollectionUtils.isNotEmpty(targetBdFieldIds)) {
                listFilterParameter.setFilter(new QFilter("fieldid", "in", targetBdFieldIds));
            }else{
                // An always-false condition, so the list shows no rows when the entity has no
                // matching field.
                listFilterParameter.setFilter(QFilter.of(" 1 != 1"));
            }
            fsp.setListFilterParameter(listFilterParameter);
        } else {
            // 普通属性
            fsp.setCustomParam("param_showType", "nonBaseDataProp");

            // 所选实体下所有基础资料
            Map<String, IDataEntityProperty> allFields =
                MetadataServiceHelper.getDataEntityType(curEntityNumber).getAllFields();
            // Every single- or multi-valued basedata field is excluded, which leaves only plain
            // fields in the list.
            Set<String> bdFieldIds = allFields.values().stream()
                .filter(property -> property instanceof BasedataProp
                    || property instanceof MulBasedataProp)
                .map(IMetadata::getName).collect(Collectors.toSet());
            if (CollectionUtils.isNotEmpty(bdFieldIds)) {
                listFilterParameter.setFilter(new QFilter("fieldid", "not in", bdFieldIds));
                fsp.setListFilterParameter(listFilterParameter);
            }

        }

        // The form opens asynchronously; this method returns before any choice is made.
        this.getView().showForm(fsp);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String operateKey = ((Control) evt.getSource()).getKey();

        // Only OK is handled; by this point beforeClick has already rejected missing or duplicate
        // values.
        switch (operateKey) {
            case KEY_BTN_OK:
                // 将选择的属性、规则参数 传入返回给主单据
                IDataModel model = this.getModel();
                DynamicObject ruleParamDyn = (DynamicObject) model.getValue(F_RULEPARAM);
                // The keys match the parent entry columns, and "type" = "prop" is the marker that
                // showDataRuleBdFieldF7 filters on when excluding properties already added.
                Map<String, Object> returnData = new HashMap<>(8);
                returnData.put(F_RULEPARAM, ruleParamDyn);
                returnData.put("type", "prop");
                returnData.put(F_PARAM_PROPKEY, model.getValue(F_PROPNUMBER));
                returnData.put(F_PARAM_PROPNAME, model.getValue(F_PROPNAME));
                returnData.put("param_desc", model.getValue("desc"));
                // The data is handed to the parent before the view closes, so the parent's close
                // callback receives it.
                this.getView().returnDataToParent(returnData);
                this.getView().close();
                break;

            default:
                break;
        }

    }

    /**
     * 关闭返回值处理
     *
     * @param closedCallBackEvent - 事件对象
     */
    @Override
    public void closedCallBack(final ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Only the field picker's callback is handled here; other action ids get just the base
        // handling.
        if ("CallBackId_bdPropKey".equals(actionId)) {
            ListSelectedRowCollection listSelectedRows = getListSelectedRows(closedCallBackEvent);
            if (listSelectedRows == null || listSelectedRows.size() == 0) {
                return;
            }
            // The list is single-select, so only the first row is used.
            ListSelectedRow primaryKeyRow = listSelectedRows.get(0);
            String propInfo = (String) primaryKeyRow.getPrimaryKeyValue();
            // The key packs number and name separated by "||"; for example "a||b" sets propnumber
            // to "a" and propname to "b".
            String[] fieldInfos = propInfo.split("\\|\\|");
            this.getModel().setValue(F_PROPNAME, fieldInfos[1]);
            this.getModel().setValue(F_PROPNUMBER, fieldInfos[0]);
        }
    }

    private ListSelectedRowCollection getListSelectedRows(
        ClosedCallBackEvent closedCallBackEvent) {
        ListSelectedRowCollection listSelectedRows =
            (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
        // An empty return, like a missing one, is reported as null, so the caller needs only one
        // null check.
        if (kd.bos.orm.util.CollectionUtils.isEmpty(listSelectedRows)) {
            return null;
        } else {
            return listSelectedRows;
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // 规则参数下拉排除已使用的规则参数
        String propertyName = evt.getProperty().getName();
        // Only the rule-parameter F7 is narrowed.
        if (F_RULEPARAM.equals(propertyName)) {
            DynamicObjectCollection paramEntry =
                getView().getParentView().getModel().getEntryEntity(FENTRY_PARAMENTRY);
            if (CollectionUtils.isNotEmpty(paramEntry)) {
                ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
                // Reads each row's rule-parameter number through the dotted path and excludes
                // those numbers, so a parameter can be used only once per parent entry.
                Collection<Object> usedParams =
                    paramEntry.stream().map(item -> item.get(F_RULEPARAM + ".number")).collect(Collectors.toSet());
                showParameter.getListFilterParameter()
                    .setFilter(new QFilter("number", "not in", usedParams));
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        IFormView view = this.getView();
        String propertyName = args.getProperty().getName();
        // handle rule param change event
        if (!F_RULEPARAM.equals(propertyName)) {
            return;
        }

        ChangeData[] changeSet = args.getChangeSet();

        switch (propertyName) {
            case F_RULEPARAM:
                // clear the property when the rule param changes
                this.setModelNullVal(DynaPropRuleRelEdit.F_PROPNAME);
                break;
            default:
                break;
        }

    }
}
