/*
 * A dialog plugin that adds a child business object under a template-variable configuration. The
 * parent entity, main entity, parent alias and parent id arrive as custom parameters of the form.
 * Choosing a child object clears the entry rows and the filter grid, then points the grid at that
 * object's fields. On save it validates the input, serializes the filter condition into "rule" and
 * fills the parent, main entity, parent id, organisation and entry flag. After a successful save
 * it marks the main entity's upgrade flag and returns the child number and new primary key to the
 * parent page. The parent and child field pickers open field trees built from entity metadata. The
 * parent tree is limited to one entry when the parent configuration is an entry variable.
 */
package kd.hr.hrcs.formplugin.web.econtract;

import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.servicehelper.econtract.KeywordMappingServiceHelper;

import org.apache.commons.lang3.ObjectUtils;

public class AddTplVariableConfigPlugin extends TplVariableConfigParentPlugin implements BeforeF7SelectListener {

    private static final Log LOGGER = LogFactory.getLog(AddTplVariableConfigPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        // 注册事件
        super.registerListener(e);
        // 添加适用子业务对象 F7 事件
        BasedataEdit sonEntity = this.getControl("sonentity");
        // Both the child-object field and the filter grid send their F7 events to beforeF7Select
        // below.
        sonEntity.addBeforeF7SelectListener(this);
        // 添加页面按钮点击事件监听
        addClickListeners("parentfieldname", "sonfieldname");
        // 添加过滤器 F7 事件
        FilterGrid filterGrid = this.getView().getControl("filtergridap");
        filterGrid.addBeforeF7SelectListener(this);
    }

    /**
     * 适用子业务对象 F7 事件
     * @param beforeF7SelectEvent
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        String property = beforeF7SelectEvent.getProperty().getName();
        // Only the child-object picker is restricted here. Filter-grid F7 events rely on the
        // superclass handling alone.
        if (HRStringUtils.equals("sonentity", property)) {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            ((ListShowParameter)beforeF7SelectEvent.getFormShowParameter()).setMultiSelect(false);
            // The list is single-select and shows only models whose modeltype is base data or
            // bill.
            String[] types = new String[]{"BaseFormModel", "BillFormModel"};
            // 只显示基础资料与单据类型的业务对象
            showParameter.getListFilterParameter().setFilter(new QFilter("modeltype", "in", types));
        }
    }
    @Override
    public void propertyChanged(PropertyChangedArgs pca) {
        String fieldName = pca.getProperty().getName();
        ChangeData[] changeSet = pca.getChangeSet();

        if ("sonentity".equals(fieldName)) {
            // 清空条目
            this.getModel().deleteEntryData("entryentity");

            // 清空过滤器原始条件
            FilterGrid filterGrid = this.getView().getControl("filtergridap");
            filterGrid.SetValue(new FilterCondition());
            DynamicObject newValue = (DynamicObject) changeSet[0].getNewValue();
            // A null new value means the field was cleared, so processing stops after the reset.
            if (newValue == null) return;
            String number = newValue.getString("number");

            filterGrid.setEntityNumber(number);
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(number);
            // Filter columns come from the child entity's metadata and are passed through
            // getFormHeadField before being set on the grid.
            List<Map<String, Object>> fieldColumns = EntityTypeUtil.getInstance().getFilterColumns(entityType);
            List<Map<String, Object>> filterField = this.getFormHeadField(fieldColumns, number);
            filterGrid.setFilterColumns(filterField);

            // The form metadata id is looked up by the child's number and handed to getMetaData.
            String idByNumber = MetadataDao.getIdByNumber(newValue.getString("number"), MetaCategory.Form);
            this.getMetaData(idByNumber);
            this.getView().updateView("filtergridap");
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 设置父实体的名称
        this.setModelVal("parententityname", this.getParentAlias());
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //标题栏
        LocaleString title = new LocaleString(ResManager.loadKDString("添加子业务对象", "TplVariableConfigPlugin_11", "hrmp-hrcs-formplugin", new Object[0]));
        this.getView().setFormTitle(title);
    }

    /**
     * 保存按钮操作处理
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();

        if ("save".equals(operateKey)) {
            // 保存单据, 必填项判断
            boolean mustInput = this.checkMustInput();
            if (!mustInput) {
                this.getView().showTipNotification(ResManager.loadKDString("父实体与子实体为必录字段。", "TplVariableConfigPlugin_3", "hrmp-hrcs-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            // 保存单据, 检验是否设置实体关联关系
            boolean checkSonEntityRelation = this.checkSonEntityRelation();
            // A false relation check also cancels the save before any model values are written.
            if (!checkSonEntityRelation) {
                this.getView().showTipNotification(ResManager.loadKDString("请设置实体关联关系。", "TplVariableConfigPlugin_4", "hrmp-hrcs-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            // 只保存规则不为空的时候
            FilterGrid filterGrid = this.getControl("filtergridap");
            FilterCondition fc = filterGrid.getFilterGridState().getFilterCondition();
            // "rule" is written only when the grid has at least one filter row. Otherwise the
            // field keeps whatever value it already had.
            if (fc != null && !CollectionUtils.isEmpty(fc.getFilterRow())) {
                String ruleStr = SerializationUtils.toJsonString(fc);
                if (HRStringUtils.isNotEmpty(ruleStr)) {
                    this.setModelVal("rule", ruleStr);
                }
            }
            // 设置父实体
            this.setModelVal("parententity", this.getParentEntity());
            // 设置主实体
            this.setModelVal("mainentity", this.getMainEntity());
            // 设置父id
            this.setModelVal("parentid", this.getParentId());
            // 设置创建组织
            this.setModelVal("createorg", this.getOrgRootId());
            // 设置是否分录变量, 子业务对象不作为分录类型
            this.setModelVal("isentry", "0");
        }

    }

    /**
     * 保存成功后将结果返回父页面
     * @param args
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        if ("save".equals(operateKey) && args.getOperationResult().isSuccess()) {
            OperationResult operationResult = args.getOperationResult();
            List<Object> successPkIds = operationResult.getSuccessPkIds();
            // A save that reports no primary keys returns nothing to the parent page.
            if (CollectionUtils.isEmpty(successPkIds)) return;
            HashMap<String,Object> returnMap = Maps.newHashMapWithExpectedSize(16);
            DynamicObject entity = (DynamicObject) this.getModel().getValue("sonentity");
            // The child object is expected to be set here, because the save was cancelled if it
            // was null.
            returnMap.put("number", entity.getString("number"));
            returnMap.put("id", successPkIds.get(0));
            // 更新主实体的升级标记
            KeywordMappingServiceHelper.updateModelUpgradFlag(this.getMainEntity(), "1");
            this.getView().returnDataToParent(returnMap);
        }
    }

    /**
     * 点击字段配置 F7 触发
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if ("parentfieldname".equals(key)) {
            // 是否为根实体
            if (this.getParentEntity().equals(this.getMainEntity())) {
                this.showFieldForm(this.buildTreeNodesByEntityType(this.getParentEntity(), "", ""), this.getParentEntity(), "parentfieldname");
                return;
            }
            // Otherwise the parent configuration is loaded by parent id to find whether it is an
            // entry variable.
            DynamicObject parent = KeywordMappingServiceHelper.getTplVariableConfig(this.getParentId());
            // 判断父id为分录还是单据头
            if (HRStringUtils.equals("1", parent.getString("isentry"))) {
                // 父id为分录，分录显示
                String entryNumber = parent.getString("entrynumber");
                // The entry number is split on dots, and the second segment restricts the tree.
                // For example, "a.b" passes "b". A value without a dot has no second segment.
                String[] split = entryNumber.split("\\.");
                this.showFieldForm(this.buildTreeNodesByEntityType(this.getParentEntity(), "", split[1]), this.getParentEntity(), "parentfieldname");
            } else {
                // 单据
                this.showFieldForm(this.buildTreeNodesByEntityType(this.getParentEntity(), "", ""), this.getParentEntity(), "parentfieldname");
            }
        } else if ("sonfieldname".equals(key)) {
            DynamicObject entity = (DynamicObject) this.getModel().getValue("sonentity");
            // The child field picker needs a chosen child object, because its tree is built from
            // that object's number.
            if (ObjectUtils.isEmpty(entity)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择子业务对象", "TplVariableConfigPlugin_1", "hrmp-hrcs-formplugin", new Object[0]));
                return;
            }
            String number = entity.getString("number");
            this.showFieldForm(this.buildTreeNodesByEntityType(number, "", ""), number, "sonfieldname");
        }
    }

    /**
     * 检验必填项
     * @return
     */
    private boolean checkMustInput() {
        DynamicObject sonEntity = (DynamicObject) this.getView().getModel().getValue("sonentity");
        if (null == sonEntity ) {
            return false;
        }
        return true;
    }

    /**
     * 父实体
     * @return
     */
    private String getParentEntity() {
        // Callers invoke equals on this value, so the "parententity" parameter must be present.
        return (String) this.getView().getFormShowParameter().getCustomParam("parententity");
    }

    /**
     * 主实体
     * @return
     */
    private String getMainEntity() {
        return (String) this.getView().getFormShowParameter().getCustomParam("mainentity");
    }

    /**
     * 父实体名称
     * @return
     */
    private String getParentAlias() {
        return (String) this.getView().getFormShowParameter().getCustomParam("parentalias");
    }

    /**
     * A parent equal to the main entity uses the main entity's root id. Otherwise the "parentid"
     * custom parameter is parsed. Long.valueOf throws NumberFormatException for non-numeric text.
     */
    private Long getParentId() {
        if (this.getParentEntity().equals(this.getMainEntity())) {
            return Long.valueOf(KeywordMappingServiceHelper.getRootId(this.getMainEntity()));
        } else {
            String focusNode = (String) this.getView().getFormShowParameter().getCustomParam("parentid");
            return Long.valueOf(focusNode);
        }
    }
}
