/*
 * Dialog plugin that lets a user pick one data-rule scheme and a set of permission items for a
 * business object, then hands both back to the calling page. The permission items come from
 * HRPermDataRuleServiceHelper for the entity and app given in the custom params. getEntityType
 * registers one boolean property per item, and afterCreateNewData draws one checkbox per item.
 * Both use the item key plus the checkbox suffix, so each control binds to its property. The keys
 * of ticked items are kept in the page cache under "permitem" as a JSON set, and the check-all box
 * and the single items drive each other through two page-cache flags.
 */
package kd.hr.hrcs.formplugin.web.perm.role;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.Serializable;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BooleanProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.form.control.Button;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.hrcs.bussiness.servicehelper.perm.HRPermDataRuleServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.RoleMemberAssignServiceHelper;
import kd.hr.hrcs.bussiness.util.PermPageCacheUtil;

@ExcludeFromJacocoGeneratedReport
public class HRDataRuleBatchSetting extends HRDynamicFormBasePlugin implements BeforeF7SelectListener,Serializable {

    private static final long serialVersionUID = 2300617725642000836L;

    /**
     * 权限项控件的后缀
     * 1 权限项作为动态属性，权限项的key为权限项key+此后缀
     * 2 开启权限(全选)也做为动态属性，权限项ap控件的key也是boolean型动态属性key+此后缀
     */
    private static final String CONTROL_KEY_SUFFIX = "permitemcb";
    /*
     * 权限项panel
     */
    private static final String PERMITEM_PANEL = "permitempanel";
    /*
     * 权限项全选见按钮
     */
    private static final String CHECKALL = "checkall";

    /*
     * 权限项取消全选见按钮
     */
    private static final String UNCHECKALL = "uncheckall";

    /*
     * 权限项全选项的key
     */
    private static final String CHECKALL_PERMITEM_CHECKBOX=CHECKALL+CONTROL_KEY_SUFFIX;

    /*
     * 回填权限项数据标识
     */
    private static final String FILL_DATA_MARK = "fillData";


    /**
     * Key of the scheme basedata field; it is also the property name matched in beforeF7Select and
     * a key in the map returned to the parent.
     */
    private static final String DATARULE_SCHEME = "datarulescheme";
    /** 当前权限项  **/
    private static final String CURRENT_PERM_ITEM = "currentPermItem";
    /** 确定 **/
    private static final String BTN_OK = "btnok";

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);

        // The F7 listener narrows which schemes can be picked; the quick-add listener on the same
        // field gets the entity number from the custom params.
        BasedataEdit dataRule = this.getControl(DATARULE_SCHEME);
        dataRule.addBeforeF7SelectListener(this);
        this.addClickListeners(new String[] {BTN_OK});

        BasedataEdit dataruleField = this.getControl(DATARULE_SCHEME);
        dataruleField.addBeforeQuickAddNewListener(new DataRuleBeforeQuickAddListener(getEntityNum()));
    }

    @Override
    public void afterCreateNewData(EventObject evt) {

        String currentHRbuFunc = (String)this.getView().getFormShowParameter().getCustomParam("currentHRbuCaFunc");

        // Uses the same helper call as registDynamicProps, so the checkboxes drawn here line up
        // with the boolean properties registered on the cloned entity type.
        List<Map<String, String>> permItems =  HRPermDataRuleServiceHelper.buildControlItem(this.getView(), this.getEntityNum(), this.getAppId());
        this.createPermItemPanel(permItems);
    }

    private void createPermItemPanel(List<Map<String, String>> permItems) {

        // A null or empty list leaves the panel as loadCustomControlMetas declared it, with no
        // checkboxes.
        if (CollectionUtils.isEmpty(permItems)) {
            return;
        }

        FlexPanelAp flexPanelAp = this.createRowFlexPanelAp(PERMITEM_PANEL, 0);
        flexPanelAp.getItems().clear();

        for (Map<String, String> permItem : permItems) {
            String key = permItem.get("key");
            String name = permItem.get("name");
            createPermItemPanel(flexPanelAp, key, name);
        }

        // Pushes the rebuilt panel, now holding one checkbox per item, to the client.
        getView().updateControlMetadata(PERMITEM_PANEL, flexPanelAp.createControl());
    }
    /**
     * Adds one checkbox whose key is id plus the suffix; for example, id "abc" gives
     * "abcpermitemcb", which is the same name as its boolean property.
     */
    private void createPermItemPanel(FlexPanelAp funcFlexPanelAp, String id, String name) {
        // 权限项
        FieldAp fieldAp = this.createPermItemCheckBox(id + CONTROL_KEY_SUFFIX, name );
        funcFlexPanelAp.getItems().add(fieldAp);
    }

    /**
     * 加载时构造动态属性控件
     * @param evt
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs evt) {
        super.loadCustomControlMetas(evt);

        /*
         * 权限项PANEL
         */
        FlexPanelAp funcFlexPanelAp = this.createRowFlexPanelAp(PERMITEM_PANEL, 0);

        Map<String, Object> funcDataMap = new HashMap<>(3);
        funcDataMap.put("id", PERMITEM_PANEL);
        // The panel is freshly built and this method adds no checkboxes to it, so only the panel
        // id and its current items are declared on load; the checkboxes arrive later through
        // updateControlMetadata in afterCreateNewData.
        funcDataMap.put("items", funcFlexPanelAp.createControl().get("items"));

        evt.getItems().add(funcDataMap);
    }

    /**
     * 重新构造数据模型，将权限项数据动态copy到另一个类型上
     * @param evt
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs evt) {
        MainEntityType oldMainType = evt.getOriginalEntityType();
        MainEntityType newMainType = null;
        try {
            // The dynamic properties are registered on a clone, which then becomes the form's
            // entity type; a failed clone is rethrown as a KDException carrying the original
            // message.
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException exp) {
            throw new KDException(exp, new ErrorCode("HRDataRuleBatchSetting", exp.getMessage()));
        }

        this.registDynamicProps(newMainType);
        evt.setNewEntityType(newMainType);
    }

    /**
     * 动态属性对应的动态控件构造
     * @param evt
     */
    @Override
    public void onGetControl(OnGetControlArgs evt) {
        super.onGetControl(evt);

        String key = evt.getKey();
        // 权限项集合控件加载
        if (key.contains(CONTROL_KEY_SUFFIX)) {
            // The test is contains, not endsWith, so any key holding the suffix, including the
            // check-all key, gets a plain FieldEdit tied to this view to bind the dynamic property
            // to.
            FieldEdit fieldEdit = getFieldEdit(key, this);
            evt.setControl(fieldEdit);
        }


    }

    private FieldEdit getFieldEdit(String key, AbstractFormPlugin plugin) {
        FieldEdit fieldEdit = new FieldEdit();
        fieldEdit.setKey(key);
        fieldEdit.setView(plugin.getView());

        return fieldEdit;
    }

    private void registDynamicProps(MainEntityType newMainType) {

        // 添加权限项
        List<Map<String, String>> permItems =  HRPermDataRuleServiceHelper.buildControlItem(this.getView(), this.getEntityNum(), this.getAppId());
        // One boolean property per item; the list must match the one afterCreateNewData builds
        // checkboxes from, or a checkbox would have no property.
        for (Map<String, String> tempMap : permItems) {
            this.doRegister(newMainType, tempMap);
        }

    }

    /**
     * 注册动态属性
     * @param newMainType
     * @param tempMap
     */
    private void doRegister(MainEntityType newMainType, Map<String, String> tempMap) {
        // The property name is the item key plus the suffix; propertyChanged later strips the
        // suffix to get the key back.
        BooleanProp booleanProp = this.getBooleanProp( tempMap.get("name"), tempMap.get("key") + CONTROL_KEY_SUFFIX);
        newMainType.registerSimpleProperty(booleanProp);

    }

    /**
     * 构造boolean型属性
     * @param displayName
     * @param apKey
     * @return
     */
    private BooleanProp getBooleanProp(String displayName, String apKey) {
        BooleanProp booleanProp = new BooleanProp();
        booleanProp.setName(apKey);
        booleanProp.setDisplayName(new LocaleString(displayName));
        // Flagged dbIgnore so these dynamic flags are left out of database persistence and exist
        // only in the page model.
        booleanProp.setDbIgnore(true);
        return booleanProp;
    }



    @Override
    public void propertyChanged(PropertyChangedArgs evt) {
        IDataEntityProperty property = evt.getProperty();
        String propertyName = property.getName();
        //权限项勾选变化
        if (propertyName.contains(CONTROL_KEY_SUFFIX)) {
            handleCheckBoxChanged(evt, propertyName);
        }
    }

    private void handleCheckBoxChanged(PropertyChangedArgs evt, String propertyName) {

        // Only the first entry of the change set is read, and a null new value is ignored.
        ChangeData changeData = evt.getChangeSet()[0];
        Object newValueObj = changeData.getNewValue();

        if (Objects.isNull(newValueObj)) {
            return;
        }

        Boolean newValue = (Boolean) newValueObj;

        // 全选控件值变化：设置所有权限项相关控件为此值
        if (HRStringUtils.equals(CHECKALL_PERMITEM_CHECKBOX, propertyName) && isUncheckAllByUser()) {
            // This branch runs only when the check-all box changed and isUncheckAllByUser found no
            // UNCHECKALL flag, meaning the user clicked it; the echo caused by unticking a single
            // item goes to the else branch instead.
            this.checkAll(newValue);
        }else {
            // 业务事件触发值变化：权限项集合更新
            Set<String> permItems = getPermItemsCach();
            // Every other change, including each item set by checkAll, adds or removes the item
            // key; for example, property "abcpermitemcb" becomes "abc" once the suffix is
            // replaced.
            if (newValue) {
                // 将前缀中把后缀删掉，即得到了permId
                permItems.add(propertyName.replace(CONTROL_KEY_SUFFIX, ""));

            } else {
                permItems.remove(propertyName.replace(CONTROL_KEY_SUFFIX, ""));
            }

            // getPermItemsCach rebuilds the set from JSON on each call, so the change lasts only
            // if it is re-serialized here.
            this.getPageCache().put("permitem", SerializationUtils.toJsonString(permItems));

            //当前的选择变动项不是通过全选按钮搭便车赋值，而是用户手动选择选项变化
            if(!newValue && !this.checkFillData()){
                // Both flags are set before check-all is cleared: UNCHECKALL makes the echoed
                // change skip checkAll, and FILL_DATA_MARK stops that echo from re-entering this
                // branch; removing UNCHECKALL afterwards clears it when no echo consumed it.
                this.getPageCache().put(UNCHECKALL,"1");
                this.getPageCache().put(FILL_DATA_MARK,"1");
                this.getModel().setValue(CHECKALL_PERMITEM_CHECKBOX, Boolean.FALSE);
                this.getPageCache().remove(UNCHECKALL);
                this.getPageCache().remove(FILL_DATA_MARK);
            }
        }
    }

    private boolean checkFillData(){
        // The mark is "1" only while checkAll or the untick path above is setting values in code.
        return HRStringUtils.equals(this.getPageCache().get(FILL_DATA_MARK),"1");
    }

    /**
     * Returns true unless the UNCHECKALL flag is "1"; a set flag is removed on this first read, so
     * it affects a single event only.
     */
    private boolean isUncheckAllByUser(){
        //单个权限项取消勾选联动全选框时，此标记值为1
        boolean result=HRStringUtils.equals(getPageCache().get(UNCHECKALL),"1");
        if(result){
            getPageCache().remove(UNCHECKALL);
        }
        return false==result;
    }

    private void checkAll(Boolean newValue){
        //将当前行的所有字段的值变成new Value
        this.getPageCache().put(FILL_DATA_MARK,"1");

        // Every item checkbox is set to newValue while FILL_DATA_MARK is "1", so each resulting
        // change updates the cached set without clearing check-all again; the property name is
        // built from each item's key.
        List<Map<String, String>> permItemList = HRPermDataRuleServiceHelper.getPermItemMapInfoList(getView(), this.getEntityNum(), this.getAppId(), Boolean.TRUE);
        Set<String> permItems = getPermItemsCach();

        for (Map<String, String> tempMap : permItemList) {
            this.getModel().setValue(tempMap.get("key") + CONTROL_KEY_SUFFIX, newValue);
            permItems.add(tempMap.get("id"));
        }

        this.getPageCache().remove(FILL_DATA_MARK);
        // Refreshes the panel so the client shows the new checkbox states.
        this.getView().updateView(PERMITEM_PANEL);

    }

    /**
     * 从页面缓存中获取permItems
     * @return
     */
    private Set<String> getPermItemsCach() {
        String permItemStr = this.getPageCache().get("permitem");
        Set<String> permItems;

        // An empty cache gives a new empty set; otherwise a new set is parsed from the JSON, so
        // callers must put their changes back.
        if (HRStringUtils.isEmpty(permItemStr)) {
            permItems = Sets.newHashSetWithExpectedSize(16);
        } else {
            permItems = SerializationUtils.fromJsonString(permItemStr, Set.class);
        }

        return permItems;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Button button = (Button) evt.getSource();
        String key = button.getKey();
        switch (key) {
            case BTN_OK:
                this.returnData();
                break;
            default:
                break;
        }
    }

    private void returnData() {
        // Proceeds only on "3", which checkDataEmpty returns only when the cache holds a non-empty
        // item set and a scheme is chosen, so the parse and getLong below have data.
        String isSuccess = this.checkDataEmpty();
        if (!"3".equals(isSuccess)) {
            return;
        }

        Map<String, Object> returnData = new HashMap<>(16);
        String permItemStr = this.getPageCache().get("permitem");
        Set<String> permItemSet =  (Set<String>)SerializationUtils.fromJsonString(permItemStr, Set.class);

        DynamicObject dataRuleScheme = (DynamicObject) getModel().getValue(DATARULE_SCHEME);

        String entityNum = (String) getView().getFormShowParameter().getCustomParam("entitytype");
        String app = (String) getView().getFormShowParameter().getCustomParam("parentid");

        // The parent receives the entity and app from this form's custom params, the scheme id,
        // and the set of ticked item keys under "permitem.id"; the view closes after the return.
        returnData.put("entitynum", entityNum);
        returnData.put("app", app);
        returnData.put("datarulescheme", dataRuleScheme.getLong("id"));
        returnData.put("permitem.id", permItemSet);


        this.getView().returnDataToParent(returnData);
        this.getView().close();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String entityNum = (String) getView().getFormShowParameter().getCustomParam("entitytype");
        String property = evt.getProperty().getName();

        // Only the scheme field is filtered: selection is single and limited to schemes whose
        // entitynum equals the entitytype custom param.
        if (HRStringUtils.equals(DATARULE_SCHEME, property)) {

            List<QFilter> qList = Lists.newArrayListWithCapacity(16);
            QFilter qFilter = new QFilter("entitynum", "=", entityNum);
            qList.add(qFilter);

            ((ListShowParameter) evt.getFormShowParameter()).setMultiSelect(false);
            evt.setCustomQFilters(qList);
        }
    }

    /**
     * 获取应用下拉数据
     *
     * @return 数据集合
     */
    private List<ComboItem> getAppComboData() {
        // Builds combo items for the apps listed under the current HR BU function in the main
        // page's cache whose assigned entities include the chosen entity's number; if that
        // function has no entry, the list stays empty.
        DynamicObject entity = (DynamicObject) this.getModel().getValue("entitynum");
        String mainPageId = (String) this.getView().getFormShowParameter().getCustomParam("mainPageId");
        String currentHRbuFunc = (String)this.getView().getFormShowParameter().getCustomParam("currentHRbuCaFunc");
        IFormView view = getView().getView(mainPageId);
        PermPageCacheUtil permPageCacheUtil = new PermPageCacheUtil(view, false);

        Map<String, Map<String, Object>> assignedHrBuCaMap = permPageCacheUtil.getAssignedHrBuCaMap();

        List<ComboItem> data = Lists.newArrayListWithCapacity(16);
        Map<String, List<String>> assignedAppEntity = permPageCacheUtil.getAssignedAppEntity();
        Set<String> filterAppId =Sets.newHashSetWithExpectedSize(16);
        Optional.ofNullable(assignedHrBuCaMap.get(currentHRbuFunc)).ifPresent( currentHRbuFuncMap -> {
            Set<String> appIds = (Set<String>) currentHRbuFuncMap.get("appId");

            assignedAppEntity.forEach((assignedApp, assignAppBusiness) -> {
                appIds.forEach(appId -> {
                    if (HRStringUtils.equals(assignedApp, appId) && assignAppBusiness.contains(entity.getString("number"))) {
                        filterAppId.add(appId);
                    }
                });
            });

            DynamicObjectCollection appById = RoleMemberAssignServiceHelper.getAppById(filterAppId);
            appById.forEach(app -> data.add(new ComboItem(new LocaleString(app.getString("name")), app.getString("id"))));

        });
        return data;
    }




    /**
     * Result codes are "0" for no items and no scheme, "1" for a scheme without items, "2" for
     * items without a scheme and "3" for both present; each code except "3" also shows a tip.
     */
    private String checkDataEmpty() {
        String permItemStr = this.getPageCache().get("permitem");
        DynamicObject datarulescheme = (DynamicObject) getModel().getValue(DATARULE_SCHEME);
        Set<String> permItemSet = Sets.newHashSet();

        if (HRStringUtils.isNotEmpty(permItemStr)) {
            permItemSet =  SerializationUtils.fromJsonString(permItemStr, Set.class);
        }

        // && binds tighter than ||, so the outer test reads (item set non-empty) or (scheme
        // chosen), and the inner test then tells which one is missing.
        if (!HRStringUtils.isEmpty(permItemStr) && !CollectionUtils.isEmpty(permItemSet) || !Objects.isNull(datarulescheme)) {
            if (!HRStringUtils.isEmpty(permItemStr) && !CollectionUtils.isEmpty(permItemSet)) {
                if (Objects.isNull(datarulescheme)) {
                    this.getView().showTipNotification(ResManager.loadKDString("方案不能为空", "HRDataRuleBatchSetting_9", "hrmp-hrcs-formplugin", new Object[0]));
                    return "2";
                }
                return "3";
            }
            this.getView().showTipNotification(ResManager.loadKDString("权限项不能为空", "HRDataRuleBatchSetting_8", "hrmp-hrcs-formplugin", new Object[0]));
            return "1";
        }
        this.getView().showTipNotification(ResManager.loadKDString("权限项与方案不能为空", "HRDataRuleBatchSetting_7", "hrmp-hrcs-formplugin", new Object[0]));
        return "0";
    }



    /**
     * Builds a wrapping row panel with 12-point font; grow is passed through unchanged, and both
     * callers pass 0.
     */
    private FlexPanelAp createRowFlexPanelAp(String flexName, Integer grow) {
        FlexPanelAp flexPanelAp = new FlexPanelAp();
        flexPanelAp.setKey(flexName);
        flexPanelAp.setWrap(true);
        flexPanelAp.setFontSize(12);
        flexPanelAp.setGrow(grow);
        return flexPanelAp;
    }

    /**
     * Key and id both equal the dynamic property name so the checkbox binds to it; it starts
     * unchecked, and fireUpdEvt sends each click to propertyChanged at once.
     */
    private FieldAp createPermItemCheckBox(String key, String name) {
        FieldAp fieldAp = new FieldAp();
        fieldAp.setKey(key);
        fieldAp.setId(key);
        fieldAp.setHeight(new LocaleString("20px"));
        fieldAp.setFieldTextAlign("center");

        // field
        CheckBoxField checkBoxField = new CheckBoxField();
        checkBoxField.setKey(key);
        checkBoxField.setId(key);
        checkBoxField.setShowStyle(2);
        checkBoxField.setName(new LocaleString(name));
        checkBoxField.setDefValue(false);
        fieldAp.setField(checkBoxField);

        fieldAp.setLabelDirection(ResManager.loadKDString("水平", "HRDataRuleBatchSetting_1",
                "hrmp-hrcs-business", new Object[0]));
        fieldAp.setName(new LocaleString(name));

        Style style = new Style();
        Margin margin = new Margin();
        margin.setRight("22px");
        margin.setBottom("20px");
        margin.setTop("10px");
        style.setMargin(margin);
        fieldAp.setStyle(style);
        fieldAp.setFireUpdEvt(true);

        return fieldAp;
    }

    private String getEntityNum() {
        // The entity number and app id both come from the custom params ("entitytype", "parentid")
        // and decide which permission items are built.
        return (String) getView().getFormShowParameter().getCustomParam("entitytype");
    }

    private String getAppId() {
        return (String) getView().getFormShowParameter().getCustomParam("parentid");
    }
}
