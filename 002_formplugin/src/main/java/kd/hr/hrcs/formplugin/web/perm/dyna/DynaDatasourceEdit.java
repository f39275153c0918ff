/*
 * Drives the edit form of a dynamic permission data source. The user picks a business entity type,
 * lists person attributes in the person entry and maps them to rule parameters in the param entry.
 * Toolbar and button clicks open modal pickers whose results come back through closedCallBack and
 * become entry rows, while propertyChanged keeps row fields consistent and asks before an entity
 * change clears both entries. On save, beforeItemClick validates the entries and, for a new record
 * whose entity type already has an enabled source, cancels the click and asks first;
 * confirmCallBack then disables the older sources and saves directly, otherwise beforeDoOperation
 * disables them during the normal save. hidePersonEntry decides whether the person panels and
 * their checks apply at all.
 */
package kd.hr.hrcs.formplugin.web.perm.dyna;

import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.operatelog.OperateLogService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRQFilterHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hrcs.formplugin.common.HrcsFormpluginRes;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.ObjectUtils;

/**
 * Acts both as the form plugin and as the listener for the two toolbars, the person_propkey
 * button, the person grid cells and its own confirm dialogs and modal pickers, so every callback
 * id it raises is also handled here.
 */
public class DynaDatasourceEdit extends HRDataBaseEdit implements CellClickListener {

    private static final Log LOGGER = LogFactory.getLog(DynaDatasourceEdit.class);

    // FormEntityProp
    private static final String F_ENTITYTYPE = "entitytype";

    // FormEntityProp EntryEntity
    private static final String FENTRY_PERSONENTRY = "personentry";
    /**
     * Entry holding the person-attribute to rule-parameter mappings; save requires at least one
     * row even when the person panels are hidden.
     */
    private static final String FENTRY_PARAMENTRY = "paramentry";

    // FormEntityProp Entry
    private static final String FENTRY_PERSON_CLASS = "personclass";
    /**
     * Attribute key of a person row; for class "2" the cell is disabled and the key is set by code
     * from the person type, otherwise it is picked from a field list.
     */
    private static final String FENTRY_PERSON_PROPKEY = "person_propkey";
    /**
     * Filled from the third segment of a picked field descriptor in initEntry, or set to null when
     * that segment is "true" or "false".
     */
    private static final String FENTRY_PERSON_PROPENTITYTYPE = "person_propentitytype";
    private static final String FENTRY_PERSON_TYPE = "persontype";
    /**
     * Display name of a person row; save rejects blank names and names repeated across rows.
     */
    private static final String FENTRY_PERSON_PROPNAME = "person_propname";

    /**
     * Entity type ids for which the person panels are hidden and the person row checks on save are
     * skipped; hidePersonEntry compares the chosen entity type's id as a string against this set.
     */
    private static final Set<String> HIDEPERSONENTRY_ENTITYS = ImmutableSet.<String> builder()
            .add("hrcs_dynadsinittag").build();

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);

        // F7Edit Button
        this.addClickListeners("person_propkey");

        // Person Button toolbar
        Toolbar personToolBarAp = this.getControl("persontoolbar");
        // Both toolbars report to beforeItemClick, where the item key selects the action.
        personToolBarAp.addItemClickListener(this);
        // Rel Button toolbar
        Toolbar relConToolBarAp = this.getControl("reltoolbar");
        relConToolBarAp.addItemClickListener(this);

        EntryGrid entryGrid = this.getView().getControl(FENTRY_PERSONENTRY);
        // Cell clicks on the person grid are routed to cellClick and cellDoubleClick.
        entryGrid.addCellClickListener(this);
    }

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);

        // 根据业务对象显示或隐藏人员属性面板，并设置各行属性是否可编辑
        if (hidePersonEntry()) {
            // For the entity types in HIDEPERSONENTRY_ENTITYS both person panels are hidden and
            // the per-row enabling below is skipped.
            this.getView().setVisible(Boolean.FALSE, new String[] {"flexpanelap", "flexpanelap2"});
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[] {"flexpanelap", "flexpanelap2"});

            DynamicObjectCollection personEntrys = this.getModel().getEntryEntity(FENTRY_PERSONENTRY);
            if (CollectionUtils.isNotEmpty(personEntrys)) {
                // Enabled state is view state, not row data, so each bound row gets it here,
                // matching what propertyChanged sets when the class is edited later.
                for (int entryRow = 0; entryRow < personEntrys.size(); entryRow++) {
                    DynamicObject personEntry = ((BillModel) this.getModel()).getEntryEntity(FENTRY_PERSONENTRY, entryRow);
                    // 分类为2时属性不可编辑
                    if ("2".equals(personEntry.getString(FENTRY_PERSON_CLASS))) {
                        this.getView().setEnable(Boolean.FALSE, entryRow, FENTRY_PERSON_PROPKEY);
                    } else {
                        this.getView().setEnable(Boolean.TRUE, entryRow, FENTRY_PERSON_PROPKEY);
                    }
                }
            }
        }

        // 根据是否预置设置页面是否可编辑
        boolean issyspreset = this.getModel().getDataEntity().getBoolean("issyspreset");
        // A preset record opens read-only: bill status VIEW, both toolbars hidden so no rows can
        // be added or removed, and the advconap and advconap1 controls disabled.
        if (issyspreset) {
            BillView billView = (BillView) this.getView();
            billView.setBillStatus(BillOperationStatus.VIEW);
            this.getView().setVisible(Boolean.FALSE, new String[] {"persontoolbar", "reltoolbar"});
            this.getView().setEnable(Boolean.FALSE, new String[] {"advconap", "advconap1"});
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String key = evt.getItemKey();
        // Each add action is refused with a tip while no entity type is chosen; the delete items
        // need no extra handling here.
        switch (key) {
            case "personadd":
                // 人员属性字段选择
                if (ObjectUtils.isEmpty(this.getModel().getValue(F_ENTITYTYPE))) {
                    evt.setCancel(true);
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请先选择业务对象", HrcsFormpluginRes.DynaDatasourceEdit_0.resId(), "hrmp-hrcs-formplugin", new Object[0]));
                    return;
                }
                // The field picker reads the chosen entity type's number, so this call relies on
                // the check just above.
                this.showDataRuleBdFieldF7();
                break;
            case "persondelete":
                break;
            case "personruledelete":
                break;
            case "relpropadd":
                if (ObjectUtils.isEmpty(this.getModel().getValue(F_ENTITYTYPE))) {
                    evt.setCancel(true);
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请先选择业务对象", HrcsFormpluginRes.DynaDatasourceEdit_0.resId(), "hrmp-hrcs-formplugin", new Object[0]));
                    return;
                }
                showRelPropAddPage();
                break;
            case "relcustpropadd":
                if (ObjectUtils.isEmpty(this.getModel().getValue(F_ENTITYTYPE))) {
                    evt.setCancel(true);
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请先选择业务对象", HrcsFormpluginRes.DynaDatasourceEdit_0.resId(), "hrmp-hrcs-formplugin", new Object[0]));
                    return;
                }
                showRelPropCustAddPage();
                break;
            // Checks run before the save operation starts; every failure is collected so that one
            // tip lists them all, and the first bad cell of the person grid receives focus.
            case "bar_save":
                List<String> errMsgs = new ArrayList<>(2);
                // firstErrRow stays -1 unless a person row fails, so when only the param entry is
                // empty no cell is focused.
                int firstErrRow = -1;
                String firstErrKey = "";

                // hide 属性关联列表时，不校验关联属性信息
                if (!hidePersonEntry()) {
                    DynamicObjectCollection personEntrys = this.getModel().getEntryEntity(FENTRY_PERSONENTRY);
                    if (CollectionUtils.isEmpty(personEntrys)) {
                        errMsgs.add(ResManager.loadKDString("人员信息不能为空", HrcsFormpluginRes.DynaDatasourceEdit_1.resId(), "hrmp-hrcs-formplugin", new Object[0]));
                    } else {
                        int personEntrySize = personEntrys.size();
                        Set<String> personPropNames = new HashSet<>(personEntrySize);
                        Set<String> repeatNames = new HashSet<>(personEntrySize);
                        Set<String> nullValErrProp = new HashSet<>(personEntrySize);
                        // 校验
                        for (int entryRow = 0; entryRow < personEntrySize; entryRow++) {
                            DynamicObject entryEntity =
                                    ((BillModel) this.getModel()).getEntryEntity(FENTRY_PERSONENTRY, entryRow);
                            // 分类、属性、人员类型、显示名称不能为空
                            if (ObjectUtils.isEmpty(entryEntity.getString(FENTRY_PERSON_CLASS))) {
                                nullValErrProp.add(FENTRY_PERSON_CLASS);
                                if (firstErrRow < 0) {
                                    firstErrRow = entryRow;
                                    firstErrKey = FENTRY_PERSON_CLASS;
                                }
                            }
                            if (ObjectUtils.isEmpty(entryEntity.getString(FENTRY_PERSON_PROPKEY))) {
                                nullValErrProp.add(FENTRY_PERSON_PROPKEY);
                                if (firstErrRow < 0) {
                                    firstErrRow = entryRow;
                                    firstErrKey = FENTRY_PERSON_PROPKEY;
                                }
                            }
                            if (ObjectUtils.isEmpty(entryEntity.getString(FENTRY_PERSON_TYPE))) {
                                nullValErrProp.add(FENTRY_PERSON_TYPE);
                                if (firstErrRow < 0) {
                                    firstErrRow = entryRow;
                                    firstErrKey = FENTRY_PERSON_TYPE;
                                }
                            }
                            String personPropName = entryEntity.getString(FENTRY_PERSON_PROPNAME);
                            if (ObjectUtils.isEmpty(personPropName)) {
                                nullValErrProp.add(FENTRY_PERSON_PROPNAME);
                                if (firstErrRow < 0) {
                                    firstErrRow = entryRow;
                                    firstErrKey = FENTRY_PERSON_PROPNAME;
                                }
                            } else if (!personPropNames.add(personPropName)) {
                                // 不能有重复的显示名称
                                repeatNames.add(personPropName);
                                // A set add that returns false marks a repeat; a name used three
                                // times is still reported once because repeatNames is a set, and
                                // focus goes to the first row that repeats an earlier name unless
                                // an earlier error already claimed it.
                                if (firstErrRow < 0) {
                                    firstErrRow = entryRow;
                                    firstErrKey = FENTRY_PERSON_PROPNAME;
                                }
                            }
                        }
                        // Labels are added in a fixed order (class, attribute, person type,
                        // display name), not in the order the errors were met, and are joined with
                        // the Chinese enumeration comma.
                        List<String> nullValErrPropMsg = new ArrayList<>(4);
                        if (CollectionUtils.isNotEmpty(nullValErrProp)) {
                            if (nullValErrProp.contains(FENTRY_PERSON_CLASS)) {
                                nullValErrPropMsg.add(ResManager.loadKDString("“分类”", HrcsFormpluginRes.DynaDatasourceEdit_8.resId(), "hrmp-hrcs-formplugin", new Object[0]));
                            }
                            if (nullValErrProp.contains(FENTRY_PERSON_PROPKEY)) {
                                nullValErrPropMsg.add(ResManager.loadKDString("“属性”", HrcsFormpluginRes.DynaDatasourceEdit_9.resId(), "hrmp-hrcs-formplugin", new Object[0]));
                            }
                            if (nullValErrProp.contains(FENTRY_PERSON_TYPE)) {
                                nullValErrPropMsg.add(ResManager.loadKDString("“人员类型”", HrcsFormpluginRes.DynaDatasourceEdit_10.resId(), "hrmp-hrcs-formplugin", new Object[0]));
                            }
                            if (nullValErrProp.contains(FENTRY_PERSON_PROPNAME)) {
                                nullValErrPropMsg.add(ResManager.loadKDString("“显示名称”", HrcsFormpluginRes.DynaDatasourceEdit_11.resId(), "hrmp-hrcs-formplugin", new Object[0]));
                            }
                        }
                        if (CollectionUtils.isNotEmpty(nullValErrPropMsg)) {
                            errMsgs.add(String.format(ResManager.loadKDString("请按要求填写%s", HrcsFormpluginRes.DynaDatasourceEdit_12.resId(),
                                    "hrmp-hrcs-formplugin", new Object[0]), String.join("、", nullValErrPropMsg)));
                        }
                        if (CollectionUtils.isNotEmpty(repeatNames)) {
                            errMsgs.add(String.format(
                                    ResManager.loadKDString("以下人员信息存在相同的显示名称：%s", HrcsFormpluginRes.DynaDatasourceEdit_13.resId(), "hrmp-hrcs-formplugin", new Object[0]),
                                    String.join("、", repeatNames)));
                        }
                    }
                }

                // Checked whether or not the person panels are hidden.
                DynamicObjectCollection paramEntry = this.getModel().getEntryEntity(FENTRY_PARAMENTRY);
                if (CollectionUtils.isEmpty(paramEntry)) {
                    errMsgs.add(ResManager.loadKDString("人员属性与规则参数映射关系不能为空", HrcsFormpluginRes.DynaDatasourceEdit_2.resId(),
                            "hrmp-hrcs-formplugin", new Object[0]));
                }

                if (errMsgs.size() > 0) {
                    if (firstErrRow > -1) {
                        // 定位到首个错误行
                        AbstractGrid grid = this.getView().getControl(FENTRY_PERSONENTRY);
                        grid.focusCell(firstErrRow, firstErrKey);
                    }
                    // Messages are joined with a full-width semicolon and passed through the
                    // localized "%s。" pattern; cancelling the event stops the save operation from
                    // running.
                    this.getView().showTipNotification(String.format(Locale.ROOT,
                            ResManager.loadKDString("%s。", HrcsFormpluginRes.DynaDatasourceEdit_14.resId(), "hrmp-hrcs-formplugin", new Object[0]),
                            String.join("；", errMsgs)));
                    evt.setCancel(true);
                    return;
                }

                //新增时若已有相同业务对象的数据源，需用户确认
                boolean isNew = !this.getModel().getDataEntity().getDataEntityState().getFromDatabase();
                if (isNew) {
                    //判断数据库是否已经存在启用的相同的业务对象
                    DynamicObject entitytypeDyn = (DynamicObject) this.getModel().getValue(F_ENTITYTYPE);
                    HRBaseServiceHelper dynaDataSourceServiceHelper = new HRBaseServiceHelper("hrcs_dynadatasource");
                    // Only enabled sources with the same entity type id count as duplicates; if
                    // only disabled ones exist the save goes ahead without asking, and
                    // beforeDoOperation then handles them.
                    boolean exists = dynaDataSourceServiceHelper.isExists(new QFilter[] {
                            HRQFilterHelper.buildEnable(),HRQFilterHelper.buildEql("entitytype.id", entitytypeDyn.get("id"))
                    });
                    if (exists) {
                        String title = ResManager.loadKDString("已有相同的业务对象数据源，保存后自动启用，是否继续？",
                                HrcsFormpluginRes.DynaDatasourceEdit_4.resId(), "hrmp-hrcs-formplugin", new Object[0]);
                        // The save click is cancelled and the callback id routes the answer to
                        // confirmCallBack, which saves the record itself on Yes; on Cancel nothing
                        // is saved.
                        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("callBackId_save_repeatEnableData",this);
                        this.getView().showConfirm(title, MessageBoxOptions.OKCancel,confirmCallBacks);
                        evt.setCancel(true);
                    }
                }
                break;
            default:
                break;
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        // Handles a save operation that got past the bar_save checks.
        String operateKey = ((FormOperate) args.getSource()).getOperateKey();
        if ("save".equalsIgnoreCase(operateKey)) {
            HRBaseServiceHelper service = new HRBaseServiceHelper("hrcs_dynadatasource");
            DynamicObject entitytypeDyn = (DynamicObject) this.getModel().getValue(F_ENTITYTYPE);

            // Without an entity type there is nothing to match, so the save continues untouched.
            if (ObjectUtils.isEmpty(entitytypeDyn)) {
                return;
            }

            //新增数据时，禁用同一业务对象的已有数据源
            boolean isNew = !this.getModel().getDataEntity().getDataEntityState().getFromDatabase();
            if (isNew) {
                // Matches every stored source with this entity type whatever its enable state and
                // writes enable "0" to each before the new record is stored, so none of the older
                // sources stays enabled.
                QFilter[] qFilters = {new QFilter(F_ENTITYTYPE, "=", entitytypeDyn.get("id"))};
                DynamicObject[] dyns = service.loadDynamicObjectArray(qFilters);
                if (ArrayUtils.isNotEmpty(dyns)) {
                    for (DynamicObject dyn : dyns) {
                        dyn.set("enable", "0");
                    }
                    service.update(dyns);
                }
            }
        }
    }

    /**
     * 显示人员对规则参数添加页面
     */
    private void showRelPropAddPage() {
        //打开增加人员对规则参数页面
        FormShowParameter showParameter = new FormShowParameter();
        // The dialog's returned map is copied by closedCallBack into a new param entry row under
        // CallBackId_RelPropAdd.
        showParameter.setFormId("hrcs_dynaproprulerel");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);

        CloseCallBack closeCallBack = new CloseCallBack(this, "CallBackId_RelPropAdd");
        showParameter.setCloseCallBack(closeCallBack);
        getView().showForm(showParameter);
    }

    /**
     * 显示自定义规则参数添加页面
     */
    private void showRelPropCustAddPage() {
        //打开增加自定义规则参数页面
        FormShowParameter showParameter = new FormShowParameter();
        // Same flow as showRelPropAddPage, but the returned map also carries mserviceclass,
        // mservicemethod and mserviceapp, which closedCallBack stores in the new row.
        showParameter.setFormId("hrcs_dynproprulerelcust");
        OpenStyle openStyle = showParameter.getOpenStyle();
        openStyle.setShowType(ShowType.Modal);

        CloseCallBack closeCallBack = new CloseCallBack(this, "CallBackId_RelPropCustAdd");
        showParameter.setCloseCallBack(closeCallBack);
        getView().showForm(showParameter);
    }

    /**
     * Opens the field list limited to the person entity types configured in hrcs_dynadspersontype;
     * it shares the CallBackId_bdPropKey callback with showAllFieldF7, so picks from both lists
     * are handled the same way.
     */
    private void showDataRuleBdFieldF7() {
        // 显示基础信息F7列表
        ListShowParameter fsp = ShowFormHelper.createShowListForm("hrcs_field_page", true, 0, true);
        ListFilterParameter listFilterParameter = new ListFilterParameter();
        fsp.setCloseCallBack(new CloseCallBack(this, "CallBackId_bdPropKey"));
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        // The list page reads these custom params; paramEntityName is the number of the chosen
        // entity type, so an entity type must already be set.
        fsp.setCustomParam("param_showType", "baseDataProp");
        DynamicObject entitytypeDyn = (DynamicObject) this.getModel().getValue(F_ENTITYTYPE);
        fsp.setCustomParam("paramEntityName", entitytypeDyn.getString("number"));
        fsp.setCustomParam("ServiceAppId", "hrcs");
        fsp.setMultiSelect(true);
        fsp.setShowTitle(false);
        fsp.setHasRight(true);

        // 过滤人员类型数据
        HRBaseServiceHelper dynaDsPersonTypeService = new HRBaseServiceHelper("hrcs_dynadspersontype");
        // The 1=1 filter loads every person type record; their entity type ids become
        // targetBdTypes for the list.
        DynamicObject[] dynaDsPersonTypeDyns = dynaDsPersonTypeService.query("entitytype.id", new QFilter[] {QFilter.of("1=1")});
        if (ArrayUtils.isNotEmpty(dynaDsPersonTypeDyns)) {
            Set<String> targetBdTypes = Arrays.stream(dynaDsPersonTypeDyns)
                    .map(item -> item.getString("entitytype.id"))
                    .collect(Collectors.toSet());
            fsp.setCustomParam("targetBdTypes", targetBdTypes);
            DynamicObjectCollection personEntry = this.getModel().getEntryEntity(FENTRY_PERSONENTRY);
            if (CollectionUtils.isNotEmpty(personEntry)) {
                Set<String> propKey = personEntry.stream()
                        .map(item -> item.getString(FENTRY_PERSON_PROPKEY))
                        .collect(Collectors.toSet());
                // Attribute keys already used by a person row are excluded so the same field
                // cannot be picked twice.
                listFilterParameter.setFilter(new QFilter("fieldid", "not in", propKey));
            }
        } else {
            // With no person types configured the list gets a filter that no row satisfies, so it
            // opens empty.
            listFilterParameter.setFilter(QFilter.of(" 1 != 1"));
        }
        fsp.setListFilterParameter(listFilterParameter);
        this.getView().showForm(fsp);
    }

    /**
     * Opened from the person_propkey button through beforeClick; unlike showDataRuleBdFieldF7 it
     * sends allProp and isSorted, shows the title and passes no targetBdTypes, so the list is not
     * narrowed to person types.
     */
    private void showAllFieldF7() {
        // 显示全部属性F7列表
        ListShowParameter fsp = ShowFormHelper.createShowListForm("hrcs_field_page", true, 0, true);
        ListFilterParameter listFilterParameter = new ListFilterParameter();
        fsp.setCloseCallBack(new CloseCallBack(this, "CallBackId_bdPropKey"));
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCustomParam("param_showType", "allProp");
        fsp.setCustomParam("isSorted", true);
        DynamicObject entitytypeDyn = (DynamicObject) this.getModel().getValue(F_ENTITYTYPE);
        fsp.setCustomParam("paramEntityName", entitytypeDyn.getString("number"));
        fsp.setCustomParam("ServiceAppId", "hrcs");
        fsp.setMultiSelect(true);
        fsp.setShowTitle(true);
        fsp.setHasRight(true);

        // Same exclusion of attribute keys already present in the person entry.
        DynamicObjectCollection personEntry = this.getModel().getEntryEntity(FENTRY_PERSONENTRY);
        if (CollectionUtils.isNotEmpty(personEntry)) {
            Set<String> propKey = personEntry.stream()
                    .map(item -> item.getString(FENTRY_PERSON_PROPKEY))
                    .collect(Collectors.toSet());
            listFilterParameter.setFilter(new QFilter("fieldid", "not in", propKey));
        }
        fsp.setListFilterParameter(listFilterParameter);
        this.getView().showForm(fsp);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();

        // Picks from either field list arrive here.
        if ("CallBackId_bdPropKey".equals(actionId)) {
            //选择基础数据属性
            ListSelectedRowCollection listSelectedRows = this.getListSelectedRows(closedCallBackEvent);
            if (listSelectedRows == null || listSelectedRows.size() == 0) {
                return;
            }

            this.getModel().getEntryEntity(FENTRY_PERSONENTRY);
            IDataModel model = this.getModel();
            DynamicObject entitytypeDyn = (DynamicObject) model.getValue(F_ENTITYTYPE);
            String curEntityNumber = entitytypeDyn.getString("number");

            // The first pick fills the current row of the person entry and each further pick gets
            // a new row. Example: picking three fields while row 2 is current fills row 2 and
            // appends two rows.
            int index = this.getModel().getEntryCurrentRowIndex(FENTRY_PERSONENTRY);
            // The primary key of each selected row is a "||"-joined field descriptor, which
            // initEntry splits.
            String propInfo = (String) listSelectedRows.get(0).getPrimaryKeyValue();
            initEntry(model, index, propInfo, curEntityNumber);

            for (int rowIndex = 1; rowIndex < listSelectedRows.size(); rowIndex++) {
                int newEntryRow = model.createNewEntryRow(FENTRY_PERSONENTRY);
                propInfo = (String) listSelectedRows.get(rowIndex).getPrimaryKeyValue();
                initEntry(model, newEntryRow, propInfo, curEntityNumber);
            }

        } else if ("CallBackId_RelPropAdd".equals(actionId)) {
            //人员属性增加其映射关系
            IDataModel model = this.getModel();
            // A null or empty map adds no row.
            Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
            if (MapUtils.isEmpty(returnData)) {
                return;
            }

            // A new row is appended for every returned map; an existing mapping for the same
            // parameter is not merged or replaced.
            int rowIndex = this.getModel().createNewEntryRow(FENTRY_PARAMENTRY);
            model.setValue("ruleparam", returnData.get("ruleparam"), rowIndex);
            model.setValue("type", returnData.get("type"), rowIndex);
            model.setValue("param_propkey", returnData.get("param_propkey"), rowIndex);
            model.setValue("param_propname", returnData.get("param_propname"), rowIndex);
            model.setValue("param_desc", returnData.get("param_desc"), rowIndex);
        } else if ("CallBackId_RelPropCustAdd".equals(actionId)) {
            //增加自定义属性
            IDataModel model = this.getModel();
            Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
            if (MapUtils.isEmpty(returnData)) {
                return;
            }

            int rowIndex = this.getModel().createNewEntryRow(FENTRY_PARAMENTRY);
            model.setValue("ruleparam", returnData.get("ruleparam"), rowIndex);
            model.setValue("type", returnData.get("type"), rowIndex);
            model.setValue("param_propkey", returnData.get("param_propkey"), rowIndex);
            model.setValue("param_propname", returnData.get("param_propname"), rowIndex);
            model.setValue("param_desc", returnData.get("param_desc"), rowIndex);
            model.setValue("mserviceclass", returnData.get("mserviceclass"), rowIndex);
            model.setValue("mservicemethod", returnData.get("mservicemethod"), rowIndex);
            model.setValue("mserviceapp", returnData.get("mserviceapp"), rowIndex);
        }
    }

    /**
     * Example: "a||b||true" sets key a and name b and clears the entity type to null, overwriting
     * any earlier value, while "a||b||c" stores c; a descriptor with fewer than three segments
     * makes the indexing throw ArrayIndexOutOfBoundsException.
     */
    private void initEntry(IDataModel model, int rowIndex, String propInfo, String curEntityNumber) {
        // propInfo 以 "||" 分隔：字段key、字段name、基础资料类型（为 true/false 时不设置）
        String[] fieldInfos = propInfo.split("\\|\\|");
        model.setValue(FENTRY_PERSON_PROPKEY, fieldInfos[0], rowIndex);
        model.setValue(FENTRY_PERSON_PROPNAME, fieldInfos[1], rowIndex);
        String baseDataType = fieldInfos[2];
        if ("false".equals(baseDataType) || "true".equals(baseDataType)) {
            model.setValue(FENTRY_PERSON_PROPENTITYTYPE, null, rowIndex);
        } else {
            model.setValue(FENTRY_PERSON_PROPENTITYTYPE, baseDataType, rowIndex);
        }
    }

    /**
     * 获取返回的选择列表数据
     *
     * @param closedCallBackEvent
     */
    private ListSelectedRowCollection getListSelectedRows(ClosedCallBackEvent closedCallBackEvent) {
        // Returns null for both a null and an empty selection, which the caller tests before
        // reading the first row.
        ListSelectedRowCollection listSelectedRows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
        if (CollectionUtils.isEmpty(listSelectedRows)) {
            return null;
        } else {
            return listSelectedRows;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        ChangeData[] changeSet = args.getChangeSet();
        String propertyName = args.getProperty().getName();
        // Suffix of the confirm callback id; confirmCallBack matches the full id
        // callBackId_changeentity.
        String customVaule = "changeentity";

        switch (propertyName) {
            case F_ENTITYTYPE:
                // 业务实体切换事件
                if (hidePersonEntry()) {
                    this.getView().setVisible(Boolean.FALSE, new String[] {"flexpanelap", "flexpanelap2"});
                } else {
                    this.getView().setVisible(Boolean.TRUE, new String[] {"flexpanelap", "flexpanelap2"});
                }
                // An empty old value means the field was blank before, so there are no rows tied
                // to another entity type and no confirm is shown.
                DynamicObject oldValueDyn = (DynamicObject) changeSet[0].getOldValue();
                if (ObjectUtils.isEmpty(oldValueDyn)) {
                    return;
                }
                // The old id travels as the confirm's custom value so that a Cancel can put it
                // back.
                String oldValue = (String) oldValueDyn.get("id");
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("callBackId_" + customVaule, this);
                this.getView().showConfirm(ResManager.loadKDString("变更业务对象将清空人员属性和人员参数映射关系，是否继续？",
                        HrcsFormpluginRes.DynaDatasourceEdit_3.resId(), "hrmp-hrcs-formplugin", new Object[0]), null, MessageBoxOptions.OKCancel,
                        ConfirmTypes.Default, confirmCallBacks, null, oldValue);
                break;
            case FENTRY_PERSON_CLASS:
                // Clearing attribute, person type and display name makes the user fill them again
                // for the new class.
                int rowIndex = this.getModel().getEntryCurrentRowIndex(FENTRY_PERSONENTRY);
                // 分类变更时，属性值置空
                this.getModel().setValue(FENTRY_PERSON_PROPKEY, null, rowIndex);
                this.getModel().setValue(FENTRY_PERSON_TYPE, null, rowIndex);
                this.getModel().setValue(FENTRY_PERSON_PROPNAME, null, rowIndex);
                String newValue = (String) changeSet[0].getNewValue();
                // Class "2" locks the attribute cell; its value is then derived in the
                // FENTRY_PERSON_TYPE branch.
                if ("2".equals(newValue)) {
                    this.getView().setEnable(Boolean.FALSE, rowIndex, FENTRY_PERSON_PROPKEY);
                } else {
                    this.getView().setEnable(Boolean.TRUE, rowIndex, FENTRY_PERSON_PROPKEY);
                }
                break;
            case FENTRY_PERSON_TYPE:
                // 分类为2时，根据人员类型自动设置属性
                int rowIndex2 = this.getModel().getEntryCurrentRowIndex(FENTRY_PERSONENTRY);
                DynamicObject curRowData = this.getModel().getEntryRowEntity(FENTRY_PERSONENTRY, rowIndex2);
                // Example: in a class "2" row, person type "1" sets TYPE_BOS_USER, type "4" sets
                // TYPE_DEPEMP and any other type clears the attribute; rows of other classes keep
                // the attribute the user picked.
                if ("2".equals(curRowData.getString(FENTRY_PERSON_CLASS))) {
                    newValue = (String) changeSet[0].getNewValue();
                    if ("1".equals(newValue)) {
                        this.getModel().setValue(FENTRY_PERSON_PROPKEY, "TYPE_BOS_USER", rowIndex2);
                    } else if ("4".equals(newValue)) {
                        this.getModel().setValue(FENTRY_PERSON_PROPKEY, "TYPE_DEPEMP", rowIndex2);
                    } else {
                        this.getModel().setValue(FENTRY_PERSON_PROPKEY, null, rowIndex2);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Set true when the entity-change confirm is answered either way and when the save confirm is
     * accepted.
     */
    protected boolean closeConfirmStatus = false;

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {

        // Answer to the entity-type change confirm raised in propertyChanged.
        if (HRStringUtils.equals("callBackId_changeentity",event.getCallBackId())) {
            if (MessageBoxResult.Yes.equals(event.getResult())) {
                // 确定
                closeConfirmStatus = true;

                // 清空分表数据
                deletePersonEntry();
                // Yes clears both entries because their rows were built for the previous entity
                // type.
                deleteParamPersonRelEntry();

            } else {
                closeConfirmStatus = true;
                // 取消.还原业务对象数据
                String customValue = event.getCustomVaule();
                // The old value is restored inside beginInit and endInit so that it is not handled
                // as a new user edit, and updateView then redraws the field.
                this.getModel().beginInit();
                this.setModelVal(F_ENTITYTYPE, customValue);
                this.getModel().endInit();
                this.getView().updateView(F_ENTITYTYPE);
            }
        } else if (HRStringUtils.equals("callBackId_save_repeatEnableData",event.getCallBackId())) {
            if (MessageBoxResult.Yes.equals(event.getResult())) {
                // 确定
                closeConfirmStatus = true;

                // On Yes every stored source with this entity type is disabled, then this record
                // is saved through the service helper, because the original save click was
                // cancelled; a log entry and a success tip follow. On Cancel nothing is saved.
                HRBaseServiceHelper service = new HRBaseServiceHelper("hrcs_dynadatasource");
                DynamicObject dataEntity = this.getModel().getDataEntity(true);
                DynamicObject entitytypeDyn = (DynamicObject) this.getModel().getValue(F_ENTITYTYPE);
                // This filter has no enable condition, so sources that were already disabled are
                // written again with enable "0".
                QFilter[] qFilters = {new QFilter("entitytype", "=", entitytypeDyn.get("id"))};
                DynamicObject[] dyns = service.loadDynamicObjectArray(qFilters);
                if (ArrayUtils.isNotEmpty(dyns)) {
                    for (DynamicObject dyn : dyns) {
                        dyn.set("enable", "0");
                    }
                    service.update(dyns);
                }
                service.saveOne(dataEntity);
                // The log text names the entity type of the saved record.
                OperateLogService.commonWriteLog(ResManager.loadKDString("保存", HrcsFormpluginRes.DynaDatasourceEdit_5.resId(), "hrmp-hrcs-formplugin", new Object[0]),
                        String.format(Locale.ROOT, ResManager.loadKDString("动态权限数据源[%s]保存成功", HrcsFormpluginRes.DynaDatasourceEdit_6.resId(), "hrmp-hrcs-formplugin", new Object[0]),
                                dataEntity.getString("entitytype.name")),
                        this.getView().getEntityId(),
                        "15NPDX/GJFOO");
                this.getView().showSuccessNotification(
                        ResManager.loadKDString("保存成功。", HrcsFormpluginRes.DynaDatasourceEdit_7.resId(), "hrmp-hrcs-formplugin", new Object[0]));

            }
        }
    }

    /**
     * 删除人员属性信息
     */
    private void deletePersonEntry() {
        // Deletes every row in one call by passing the indices 0 to size-1; an empty entry is left
        // as it is.
        DynamicObjectCollection personEntry = this.getModel().getEntryEntity(FENTRY_PERSONENTRY);
        int size = personEntry.size();
        if (size > 0) {
            int[] delRows = new int[size];
            for (int index = 0; index < delRows.length; index++) {
                delRows[index] = index;
            }
            this.getModel().deleteEntryRows(FENTRY_PERSONENTRY, delRows);
        }
    }

    /**
     * 删除属性-规则参数关联关系
     */
    private void deleteParamPersonRelEntry() {
        // Same all-rows deletion as deletePersonEntry, applied to the param entry.
        DynamicObjectCollection paramEntry = this.getModel().getEntryEntity(FENTRY_PARAMENTRY);
        int size = paramEntry.size();
        if (size > 0) {
            int[] delRows = new int[size];
            for (int index = 0; index < delRows.length; index++) {
                delRows[index] = index;
            }
            this.getModel().deleteEntryRows(FENTRY_PARAMENTRY, delRows);
        }
    }

    /**
     * 不需要添加属性的实体
     */
    private boolean hidePersonEntry() {
        // With no entity type the result is false, so the person panels show by default; the
        // result is true only when the id is in HIDEPERSONENTRY_ENTITYS.
        DynamicObject entityType = this.getModel().getDataEntity().getDynamicObject(F_ENTITYTYPE);
        if (ObjectUtils.isEmpty(entityType)) {
            return false;
        }
        return HIDEPERSONENTRY_ENTITYS.contains(entityType.getString("id"));
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        // Only the person_propkey button registered in registerListener is handled; it needs an
        // entity type because showAllFieldF7 reads that type's number.
        String operateKey = ((Control) evt.getSource()).getKey();
        if ("person_propkey".equalsIgnoreCase(operateKey)) {
            if (ObjectUtils.isEmpty(this.getModel().getValue(F_ENTITYTYPE))) {
                evt.setCancel(true);
                this.getView().showTipNotification(
                        ResManager.loadKDString("请先选择业务对象", HrcsFormpluginRes.DynaDatasourceEdit_0.resId(), "hrmp-hrcs-formplugin", new Object[0]));
                return;
            }
            this.showAllFieldF7();
        }
    }

    @Override
    public void cellClick(CellClickEvent evt) {
    }

    @Override
    public void cellDoubleClick(CellClickEvent evt) {
    }

}
