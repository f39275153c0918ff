/*
 * Creates and edits permission roles. For a new role it sets a default role type, takes a number
 * from the perm_role code rule and locks the number field when one is issued, and preselects the
 * group passed in the groupId custom parameter. Name and number edits are checked for duplicates
 * and the result is shown as a field tip. Group edits copy the group id into the lblgroup field
 * and show or hide the separator label. Every property change marks the model dirty. The group F7
 * list is limited to ids read from hrcs_rolegrp.
 */
package kd.hr.hrcs.formplugin.web.perm.role;

import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.List;
import java.util.Objects;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FieldTip;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hrcs.bussiness.servicehelper.perm.RoleServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.SaveRoleServiceHelper;

/**
 * 权限角色新增修改
 */
public class RoleNewEdit extends HRDataBaseEdit implements BeforeF7SelectListener {

    /**
     * Key of the property combo; afterBindData caches its value in the page cache under
     * ROLE_PROPERTY.
     */
    private static final String CB_PROPERTY = "property";

    private static final String LBL_ROLETYPE = "lblroletype";

    private static final String ROLETYPE = "roletype";

    private static final String GROUP = "group";

    private static final String LBL_SEPARATOR = "lbl_separator";

    public static final String LBL_GROUP = "lblgroup";

    /**
     * Page cache key under which afterBindData stores the property value as a string.
     */
    public static final String ROLE_PROPERTY = "roleProperty";

    /**
     * Default written to the roletype field in afterCreateNewData for every new role.
     */
    public static final String ROLE_TYPE_EMPLOYEE = ",1,";

    /**
     * The role type multi-select options are filled here, before any data is bound to the view.
     */
    @Override
    public void initialize() {
        // 初始化多选下拉框
        RoleServiceHelper.initRoleTypeMulCombo(this.getView());
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        // Only group, name and number have handlers; other fields reach only the dirty flag that
        // follows the switch.
        String fieldKey = args.getProperty().getName();
        switch (fieldKey) {
            case GROUP:
                setGroup();
                break;
            case "name":
                handleNameChanged();
                // The label helper runs after the duplicate check, so it sees the field as
                // handleNameChanged left it, which may be reset to null.
                SaveRoleServiceHelper.setNameLabel(getView(), args);
                break;
            case "number":
                handleNumberChanged();
                SaveRoleServiceHelper.setNumberLabel(getView(), args);
                break;
            default:
                break;
        }
        // 开启保存标记
        getModel().setDataChanged(true);
    }

    /**
     * 处理编码变动
     */
    private void handleNumberChanged() {
        // A null or empty number is stored back as null and no duplicate check or tip is shown.
        String number = (String) getModel().getValue("number");
        if (HRStringUtils.isEmpty(number)) {
            getModel().setValue("number", null);
            return;
        }
        String msg = ResManager.loadKDString("角色编码已存在", "RoleNewEdit_0", "hrmp-hrcs-formplugin");
        // When checkNumberExist reports no match, the tip is built with true and no message.
        // Otherwise it is built with false and the "role number already exists" text.
        FieldTip cantTip =
            !RoleServiceHelper.checkNumberExist(null, number) ? RoleServiceHelper
                .showValidatTip(getView(), true, null, "number")
                : RoleServiceHelper.showValidatTip(getView(), false, msg, "number");
        getView().showFieldTip(cantTip);
    }

    /**
     * 处理角色名称变动
     */
    private void handleNameChanged() {
        // Name is a multilingual value; only the text for the current locale is checked and tested
        // for emptiness.
        OrmLocaleValue loc = (OrmLocaleValue) getModel().getValue("name");
        if (HRStringUtils.isEmpty(loc.getLocaleValue())) {
            getModel().setValue("name", null);
            return;
        }
        String msg = getRoleNameExistMsg();
        FieldTip cantTip =
            !RoleServiceHelper.checkNameExist(null, loc.getLocaleValue()) ? RoleServiceHelper
                .showValidatTip(getView(), true, null, "name")
                : RoleServiceHelper.showValidatTip(getView(), false, msg, "name");
        getView().showFieldTip(cantTip);
    }

    private String getRoleNameExistMsg() {
        return ResManager.loadKDString("角色名称已存在", "RoleNewEdit_1", "hrmp-hrcs-formplugin");
    }

    /**
     * Keeps the separator label and lblgroup in step with group. For example, a chosen group shows
     * the separator and copies its id into lblgroup. A cleared group hides the separator and sets
     * lblgroup to null.
     */
    private void setGroup() {
        DynamicObject roleGrp = getModel().getDataEntity().getDynamicObject(GROUP);
        if (Objects.nonNull(roleGrp)) {
            getView().setVisible(Boolean.TRUE, new String[] {LBL_SEPARATOR});
            getModel().setValue(LBL_GROUP, roleGrp.get("id"));
        } else {
            getView().setVisible(Boolean.FALSE, new String[] {LBL_SEPARATOR});
            getModel().setValue(LBL_GROUP, null);
        }
    }

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        Object roltype = getModel().getValue(ROLETYPE);
        // Hides the role type label when roletype is null or renders as an empty string.
        if (Objects.isNull(roltype) || HRStringUtils.isEmpty(roltype.toString())) {
            getView().setVisible(Boolean.FALSE, new String[] {LBL_ROLETYPE});
        }
        // Calls toString on the property value, so that field must hold a value by the time data
        // is bound.
        getPageCache().put(ROLE_PROPERTY, getModel().getValue(CB_PROPERTY).toString());
    }

    @Override
    public void afterCreateNewData(EventObject evt) {
        // 后台默认员工角色类型业务
        getModel().setValue(ROLETYPE, ROLE_TYPE_EMPLOYEE);
        // 赋编码
        String number = readNumber();
        // When the code rule yields a number, the field is disabled so the issued number stays. An
        // empty result leaves the field editable for manual entry.
        if (HRStringUtils.isNotEmpty(number)) {
            getModel().setValue("number", number);
            getView().setEnable(Boolean.FALSE, new String[] {"number"});
        } else {
            getView().setEnable(Boolean.TRUE, new String[] {"number"});
        }
        // 角色分组处理
        String groupId = (String)getView()
            .getFormShowParameter().getCustomParam("groupId");
        // Both a missing groupId and "0" mean no group. For example, "0" only hides the separator,
        // while any other non-empty id is written to group and then setGroup syncs the labels.
        if (HRStringUtils.isNotEmpty(groupId) && !HRStringUtils.equals("0", groupId)) {
            getModel().setValue(GROUP, groupId);
            setGroup();
        } else {
            getView().setVisible(Boolean.FALSE, new String[] {LBL_SEPARATOR});
        }
        // Starts the new role with an empty name.
        getModel().setValue("name", "");
    }

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // Routes the group field's F7 lookup to beforeF7Select below.
        kd.bos.form.field.BasedataEdit fieldEdit =
            (kd.bos.form.field.BasedataEdit)getView().getControl(GROUP);
        fieldEdit.addBeforeF7SelectListener(this);
    }

    /**
     * 按编码规则生成编码，isGetMode 为 true 时取号，否则只读取
     */
    private String generateNumber(final boolean isGetMode) {
        // An empty perm_role object is enough for the platform to resolve the code rule and
        // produce a number.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("perm_role");
        DynamicObject permRoleDy = serviceHelper.generateEmptyDynamicObject();
        CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule("perm_role", permRoleDy, null);
        // True takes a number through getNumber; false only reads the next number through
        // readNumber.
        if (isGetMode) {
            return CodeRuleServiceHelper.getNumber(codeRule, permRoleDy);
        } else {
            return CodeRuleServiceHelper.readNumber(codeRule, permRoleDy);
        }

    }

    private String readNumber() {
        // Passes true, so each new form takes a number from the code rule through getNumber.
        return generateNumber(true);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String fieldKey = event.getProperty().getName();
        if (HRStringUtils.equals(fieldKey, GROUP)) {
            HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_rolegrp");
            // Loads every role group with a non-null id and turns those ids into an "in" filter
            // that is appended to the F7 list's existing filters.
            QFilter[] filters = new QFilter[] {new QFilter("id", QCP.is_notnull, null)};
            DynamicObject[] roleGrps = helper.query(filters);
            List<String> ids = Lists.newArrayListWithExpectedSize(roleGrps.length);
            for (DynamicObject roleGrp : roleGrps) {
                ids.add(roleGrp.getString("id"));
            }
            QFilter idFilter = new QFilter("id", QCP.in, ids);
            ListShowParameter showParameter = (ListShowParameter)event.getFormShowParameter();
            // 设置过滤条件
            showParameter.getListFilterParameter().getQFilters().add(idFilter);
        }
    }
}
