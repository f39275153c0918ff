/*
 * Edits a data role's configuration: a business object chosen from HR apps, plus an entry grid of
 * named conditions. The addsort toolbar item and the entryname hyperlink both go through openSort,
 * which opens the modal hrcs_addsort form with the business object's number, the serialized grid
 * rows and, for an edit, the row index. When that form closes, closedCallBack writes the returned
 * name, description and condition into a new row or into the indexed row, then refreshes the view.
 * The business object F7 only lists entities whose app id is in HRAppServiceHelper.getAllHRAppIds.
 */
package kd.hr.hrcs.formplugin.web.privacy;

import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hrcs.bussiness.servicehelper.HRAppServiceHelper;

/**
 *
 * 数据角色信息编辑
 * 
 */
@ExcludeFromJacocoGeneratedReport
public class DataRoleConfigEditPlugin extends HRDataBaseEdit implements HyperLinkClickListener, BeforeF7SelectListener {

    /**
     * 新增排序按钮标识
     */
    private static final String ADD_SORT = "addsort";

    /**
     * Field key of the business object; openSort refuses to open the sort form while this field is
     * empty.
     */
    private static final String BUSINESS_OBJECT = "businessobject";

    private static final String DESCRIPTION = "description";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Wires the toolbar, the entry grid's hyperlinks and the business object F7 to this
        // plugin.
        Toolbar toolbar = this.getControl("advcontoolbarap");
        toolbar.addItemClickListener(this);
        EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity");
        entryGrid.addHyperClickListener(this);
        BasedataEdit app = getView().getControl(BUSINESS_OBJECT);
        app.addBeforeF7SelectListener(this);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if (ADD_SORT.equals(evt.getItemKey())) {
            // Row index 0 is a placeholder here; openSort only sends an index when isAdd is false.
            this.openSort(true, 0, getView().getFormShowParameter().getStatus());
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String key = closedCallBackEvent.getActionId();
        // The action id matches the CloseCallBack registered in openSort.
        if ("entryentity".equals(key)) {
            Map<String, Object> returnDataMap = (Map<String, Object>)closedCallBackEvent.getReturnData();
            // A form closed without return data, for example when cancelled, leaves the grid
            // untouched.
            if (CollectionUtils.isEmpty(returnDataMap)) {
                return;
            }
            DynamicObjectCollection entry = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
            // The index comes back as a string. Empty means append a row; otherwise it is parsed.
            // For example, "2" updates the third row, and a non-numeric value would make parseInt
            // throw.
            String index = (String)returnDataMap.get("index");
            DynamicObject row;
            if (HRStringUtils.isEmpty(index)) {
                row = entry.addNew();
                row.set("entryname", returnDataMap.get("name"));
                row.set("entrydescription", returnDataMap.get("description"));
                row.set("condition", returnDataMap.get("condition"));
            } else {
                row = entry.get(Integer.parseInt(index));
                row.set("entryname", returnDataMap.get("name"));
                row.set("entrydescription", returnDataMap.get("description"));
                row.set("condition", returnDataMap.get("condition"));
            }
            // Refreshes the view so the changed or added row appears in the grid.
            this.getView().updateView();
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        // Only clicks on the entryname column open the form, and they do so for the clicked row.
        if ("entryname".equals(hyperLinkClickEvent.getFieldName())) {
            this.openSort(false, hyperLinkClickEvent.getRowIndex(), getView().getFormShowParameter().getStatus());
        }
    }

    private void openSort(boolean isAdd, int rowIndex, OperationStatus status) {
        // The chosen business object's number is passed to the sort form as entityNum.
        DynamicObject value = (DynamicObject) this.getModel().getValue(BUSINESS_OBJECT);
        if (value == null) {
            getView().showErrorNotification(
                ResManager.loadKDString("请先选择所属业务实体！", "DataRoleConfigEditPlugin_0", "hrmp-hrcs-formplugin"));
            return;
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setCustomParam("entityNum", value.getString("number"));
        formShowParameter.setFormId("hrcs_addsort");
        // The whole entry collection is loaded so the form receives every existing row.
        DynamicObjectCollection entry = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        if (isAdd) {
            formShowParameter.setStatus(OperationStatus.ADDNEW);
        } else {
            formShowParameter.setStatus(OperationStatus.EDIT);
            // The index is sent as a string and returns unchanged in the callback data, where
            // closedCallBack parses it.
            formShowParameter.setCustomParam("index", String.valueOf(rowIndex));
        }
        // Rows are serialized together with their entry type so the opened form can rebuild them.
        formShowParameter.setCustomParam("entryentity",
            DynamicObjectSerializeUtil.serialize(entry.toArray(), entry.getDynamicObjectType()));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "entryentity"));
        formShowParameter.setStatus(status);
        this.getView().showForm(formShowParameter);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        FieldEdit fieldEdit = (FieldEdit)beforeF7SelectEvent.getSource();
        // Only the business object field is filtered. setFilter replaces the list's main filter
        // with an "in" filter on bizapp.id.
        if (BUSINESS_OBJECT.equals(fieldEdit.getFieldKey())) {
            ListShowParameter formShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            formShowParameter.getListFilterParameter()
                .setFilter(new QFilter("bizapp.id", "in", HRAppServiceHelper.getAllHRAppIds()));
        }
    }
}
