/*
 * A popup lets the user pick one or more labor relation statuses and hands them back to the parent
 * form. Its F7 list is narrowed to enabled records with status "C" whose labrelstatusprd is one of
 * the stages configured in hrcs_filesynstagecfg. On OK the picked value is checked for emptiness
 * and then returned through returnDataToParent. Cancel closes the popup without returning data.
 */
package kd.hr.hrcs.formplugin.web.perm.permfile;

import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

/**
 * hrmp
 * 权限档案同步插件：选择用工关系状态
 */
@ExcludeFromJacocoGeneratedReport
public class SyncPermfilePlugin extends HRDynamicFormBasePlugin implements BeforeF7SelectListener {

    private static final Log LOGGER = LogFactory.getLog(SyncPermfilePlugin.class);
    private static final Long LABRELSTATUSPRD_ING = 1010L;
    private static final Long LABRELSTATUSPRD_END = 1020L;
    private static final String FIELD_LABORRELSTATUS = "laborrelstatus";
    /**
     * 确定
     */
    public static final String KEY_BTN_OK = "btnok";
    /**
     * 取消
     */
    public static final String KEY_BTN_CANCEL = "btncancel";

    @Override
    public void initialize() {
        super.initialize();
        this.addClickListeners(KEY_BTN_OK, KEY_BTN_CANCEL);
        // Hooks beforeF7Select so the selection list opened from this field gets the extra
        // filters.
        BasedataEdit mulEdit = this.getControl(FIELD_LABORRELSTATUS);
        mulEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctlSource = (Control) evt.getSource();
        if (KEY_BTN_OK.equalsIgnoreCase(ctlSource.getKey())) {
            IDataModel model = this.getModel();
            Object laborrelstatus = model.getValue(FIELD_LABORRELSTATUS);
            // An unset field is either null or an empty collection, and both block confirmation
            // with a tip.
            if (laborrelstatus == null || (laborrelstatus instanceof DynamicObjectCollection && ((DynamicObjectCollection) laborrelstatus).size() == 0)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择“用工关系状态”。", "SyncPermfilePlugin_0", "hrmp-hrcs-formplugin", new Object[0]));
                return;
            }
            // Returns the field's whole value to the parent, which receives it when this view
            // closes.
            this.getView().returnDataToParent(this.getModel().getValue(FIELD_LABORRELSTATUS));
            this.getView().close();
        } else if (KEY_BTN_CANCEL.equalsIgnoreCase(ctlSource.getKey())) {
            this.getView().close();
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        // Only the labor relation status field gets the filters; other F7 fields open unchanged.
        if (HRStringUtils.equals(fieldKey, FIELD_LABORRELSTATUS)) {
            ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            QFilter enableFilter = new QFilter("enable", "=", "1");
            QFilter statusFilter = new QFilter("status", "=", "C");
            showParameter.getListFilterParameter().getQFilters().add(enableFilter);
            showParameter.getListFilterParameter().getQFilters().add(statusFilter);
            // The three filters are added to the same list, so a record must be enabled, have
            // status "C" and belong to a configured stage.
            showParameter.getListFilterParameter().getQFilters().add(this.getLabrelStatusPrdFilter());
        }
    }

    /**
     * 只能选择业务阶段已开启的用工关系状态
     */
    private QFilter getLabrelStatusPrdFilter() {
        // 查询已开启的业务阶段
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("hrcs_filesynstagecfg", "stage", new QFilter[]{});
        List<Object> stages = Lists.newArrayListWithExpectedSize(dynamicObjects.length);
        for (DynamicObject dynamicObject : dynamicObjects) {
            // Collects the primary key of each configured stage.
            stages.add(dynamicObject.getDynamicObject("stage").getPkValue());
        }
        // Keeps statuses whose labrelstatusprd matches a configured stage; for example, if stages
        // 1010 and 1020 are configured, a status of any other stage is hidden.
        return new QFilter("labrelstatusprd", "in", stages);
    }

    /**
     * 获取已选用工关系状态的id列表
     */
    private List<Long> getLaborrelIdList() {
        DynamicObjectCollection targetUserCollection = (DynamicObjectCollection)this.getModel().getValue(FIELD_LABORRELSTATUS);
        List<Long> laborrelIdList = Lists.newArrayListWithExpectedSize(16);
        Iterator iterator = targetUserCollection.iterator();

        while (iterator.hasNext()) {
            DynamicObject targetUser = (DynamicObject) iterator.next();
            DynamicObject laborrel = targetUser.getDynamicObject("fbasedataid");
            Long laborrelId = laborrel.getLong("id");
            laborrelIdList.add(laborrelId);
        }
        return laborrelIdList;
    }
}
