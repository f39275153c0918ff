/*
 * Handles the edit form of a dynamic-authorization scene. The entity-type F7 is limited to entity
 * types of enabled dynamic data sources. When a new scene is saved, the save is refused if any
 * scene already uses the same message publisher. After a new scene is saved successfully, a remote
 * message service is asked to subscribe that publisher. beforeDoOperation records in
 * subscribeOnSave whether the save is of a new scene, and afterDoOperation reads that flag.
 * Changing an already-set entity type asks for confirmation, and if the user cancels, the old
 * value is put back.
 */
package kd.hr.hrcs.formplugin.web.perm.dyna;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRQFilterHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hrcs.bussiness.service.perm.dyna.DynaSceneHelper;
import kd.hr.hrcs.formplugin.common.HrcsFormpluginRes;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 动态数据权限 - 动态授权场景管理
 *
 */
public class DynaSceneEdit extends HRDataBaseEdit implements BeforeF7SelectListener {

    /**
     * Logs the subscription request and its result as JSON.
     */
    private final Log logger = LogFactory.getLog(DynaSceneEdit.class);
    private static final String F_ENTITYTYPE = "entitytype";

    /** Whether the save under way is that of a new scene, whose publisher is then subscribed. */
    private boolean subscribeOnSave;

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // 业务对象字段 添加Beforef7的事件
        BasedataEdit entitytypeBD = (BasedataEdit) this.getView().getControl(F_ENTITYTYPE);
        // Lets beforeF7Select narrow the entity-type list.
        entitytypeBD.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();

        if ("save".equalsIgnoreCase(operateKey)) {
            // New-ness comes from the status the form was opened with, not from the data.
            boolean isAddNew =
                OperationStatus.ADDNEW == this.getView().getFormShowParameter().getStatus();
            // Set on every save, so it always reflects the latest save attempt when
            // afterDoOperation runs.
            subscribeOnSave = isAddNew;
            if (isAddNew) {

                HRBaseServiceHelper service = new HRBaseServiceHelper("hrcs_dynascene");
                DynamicObject msgPublisherDyn = (DynamicObject) this.getModel().getValue("msgpublisher");
                // Counts every stored scene with this publisher, disabled ones included, which
                // enforces one scene per publisher.
                boolean exists =
                    service.isExists(HRQFilterHelper.buildEql("msgpublisher", msgPublisherDyn.getPkValue()));
                if (exists) {
                    // 已存在记录 拒绝保存
                    args.setCancel(true);
                    this.getView().showTipNotification(ResManager
                        .loadKDString("一个订阅事件只能有一个场景（包括禁用状态的）。", HrcsFormpluginRes.DynaSceneEdit_0.resId(),
                            "hrmp-hrcs-formplugin", new Object[0]));
                    return;
                }
            }
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // The publisher of a new scene is subscribed only once the scene is saved.
        if (subscribeOnSave && "save".equalsIgnoreCase(args.getOperateKey()) && args.getOperationResult().isSuccess()) {
            DynamicObject msgPublisherDyn = (DynamicObject) this.getModel().getValue("msgpublisher");
            // 订阅消息
            List<Map<String, Object>> subscriberMapList =
                DynaSceneHelper.buildSubscriberMapListForSubscribe(msgPublisherDyn.getString("number"));
            logger.info("动态权限订阅请求参数：{}", SerializationUtils.toJsonString(subscriberMapList));

            // Remote call to saveMsgSubscriberList of IHRCSMsgService, with the subscriber list as
            // its single argument.
            List msgSubscriberResult = (List) DispatchServiceHelper
                .invokeBizService("hrmp", "hrcs", "IHRCSMsgService",
                    "saveMsgSubscriberList", new Object[] {subscriberMapList});

            logger.info("动态权限订阅请求结果：{}", SerializationUtils.toJsonString(msgSubscriberResult));
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String propertyName = evt.getProperty().getName();
        if (F_ENTITYTYPE.equals(propertyName)) {
            // 查询哪些实体启用了动态授权.获取其中的实体标识，过滤当前业务对象的下拉
            HRBaseServiceHelper dynaDataSourceServiceHelper =
                new HRBaseServiceHelper("hrcs_dynadatasource");
            // Enabled data sources only, leaving out those whose entity type id is
            // "hrcs_dynadsinittag"; only the entity type id is fetched.
            DynamicObject[] dynaDataSourceDyns = dynaDataSourceServiceHelper.query("entitytype.id",
                new QFilter[] {HRQFilterHelper.buildEnable(),
                    new QFilter("entitytype.id", "!=", "hrcs_dynadsinittag")});
            // 无数据 提示
            if (dynaDataSourceDyns == null || dynaDataSourceDyns.length == 0) {
                this.getView().showTipNotification(ResManager
                    .loadKDString("没有启用状态的动态授权数据源，请联系管理员配置。", HrcsFormpluginRes.DynaSceneEdit_1.resId(),
                        "hrmp-hrcs-formplugin", new Object[0]));
                return;
            }
            ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
            // The entity type ids become an "in" filter on id, and the list is shown with the
            // "bos_listf7" form.
            Set<Object> dyns =
                Arrays.stream(dynaDataSourceDyns).map(item -> item.get("entitytype.id"))
                    .collect(Collectors.toSet());
            showParameter.getListFilterParameter()
                .setFilter(HRQFilterHelper.buildIn("id", dyns));
            showParameter.setFormId("bos_listf7");
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        // 获取到被改变的数据包 即改变事件
        ChangeData[] changeSet = args.getChangeSet();
        String propertyName = args.getProperty().getName();
        switch (propertyName) {
            case F_ENTITYTYPE:
                DynamicObject oldValueDyn = (DynamicObject) changeSet[0].getOldValue();
                // An empty old value means this is the first choice, so no confirmation is asked.
                if (ObjectUtils.isEmpty(oldValueDyn)) {
                    return;
                }
                // The old id travels with the confirmation as its custom value, so confirmCallBack
                // can restore it.
                String oldValue = (String)oldValueDyn.get("id");

                // 提示: 是否确认修改
                ConfirmCallBackListener confirmCallBacks =
                    new ConfirmCallBackListener("callBackId_changeentity", this);
                this.getView().showConfirm(ResManager
                        .loadKDString("修改业务对象将影响动态授权时数据的来源，是否修改？", HrcsFormpluginRes.DynaSceneEdit_2.resId(),
                            "hrmp-hbss-formplugin", new Object[0]), null, MessageBoxOptions.OKCancel,
                    ConfirmTypes.Default, confirmCallBacks, null,oldValue);
                break;
            default:
                break;
        }
    }


    protected boolean closeConfirmStatus  = false;

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        if (HRStringUtils.equals("callBackId_changeentity", event.getCallBackId())) {
            if (MessageBoxResult.Yes.equals(event.getResult())) {
                // On Yes, the new entity type simply stays.
                closeConfirmStatus = true;
            } else {
                // 取消修改时恢复原业务对象
                this.closeConfirmStatus = true;
                String customValue = event.getCustomVaule();
                // Setting the value inside beginInit/endInit keeps the restore from raising
                // propertyChanged and prompting again; updateView then refreshes the control.
                this.getModel().beginInit();
                this.setModelVal(F_ENTITYTYPE, customValue);
                this.getModel().endInit();
                this.getView().updateView(F_ENTITYTYPE);
            }
        }
    }

}
