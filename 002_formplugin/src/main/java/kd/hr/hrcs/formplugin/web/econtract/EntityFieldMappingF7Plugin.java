/*
 * Runs a two-pane field picker: a tree of the main entity and its related entities, and a grid of
 * the dotted field paths of the entity in focus, built from entity metadata. afterCreateNewData
 * builds the tree and fills the grid, tree clicks rebuild the grid, and the related-entity
 * dialog's close callback rebuilds the tree. A modal filter dialog writes a rule and condition
 * name onto the selected row. The returndata operation sends the row's field, tree node and filter
 * back to the parent view. The handlers share state only through page cache keys such as
 * treeNodeNumber, treeNodeName, focusNode, filtercondition, conditionname, focusnodeid and
 * fieldNumber.
 */
package kd.hr.hrcs.formplugin.web.econtract;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.cache.HRPageCache;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.hrcs.bussiness.service.econtract.EContractServiceHelper;

/**
 * Keeps no instance state apart from the logger. Every value that must survive between events is
 * written to the page cache or read from the form's custom parameters, formNumberList above all.
 */
@Deprecated
public class EntityFieldMappingF7Plugin extends HRDynamicFormBasePlugin implements TreeNodeClickListener, RowClickEventListener {

    private static final Log LOGGER = LogFactory.getLog(EntityFieldMappingF7Plugin.class);

    /**
     * Wires the tree to treeNodeClick, the conditionname cell to click, and grid row clicks to
     * entryRowClick. Without these registrations none of those handlers would run.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView treeView = this.getView().getControl("treeview");
        treeView.addTreeNodeClickListener(this);

        this.addClickListeners("conditionname");
        //增加条目行点击事件监听
        EntryGrid entryGrid = this.getControl("entryentity");
        entryGrid.addRowClickListener(this);
    }

    /**
     * updatePairTreeView both builds the tree and refills the grid for the focused entity, so the
     * grid already holds fields when the form first shows.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        //初始化左侧树形控件
        ArrayList<Map<String, String>> entityMapList = this.getAllEntity();
        this.updatePairTreeView(entityMapList);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        //过滤条件click事件
        if ("conditionname".equals(key)) {
            showFilterCondition();
        }
    }

    /**
     * Selecting a node rebuilds the grid for that entity and caches its id, its text and the whole
     * focus node. Later returndata and updatePairTreeView read these cached values.
     */
    public void treeNodeClick(TreeNodeEvent event) {
        Control source = (Control) event.getSource();
        //切换左侧树形选择事
        if (StringUtils.equals(source.getKey(), "treeview")) {
            //获取被点击的nodeId(菜单编码)
            String nodeId = (String) event.getNodeId();
            // 设置焦点节点
            TreeView pairTree = this.getView().getControl("treeview");
            Map<String, Object> focusNode = pairTree.getTreeState().getFocusNode();
            // showFieldList appends rows by count and fills them by index from 0. Without
            // clearing, the previous entity's rows would stay and be overwritten only partly.
            this.getModel().deleteEntryData("entryentity");
            this.showFieldList(nodeId);
            getPageCache().put("treeNodeNumber", nodeId);
            Map<String, String> formMap = (Map<String, String>) this.getView().getFormShowParameter().getCustomParam("formNumberList");

            String formName = formMap.get(nodeId);
            getPageCache().put("treeNodeName", (String) focusNode.get("text"));
            // The focus node map is stored as JSON because the page cache holds strings.
            // updatePairTreeView parses it back to restore the focus after the tree is rebuilt.
            getPageCache().put("focusNode", SerializationUtils.toJsonString(focusNode));
        }
    }

    /**
     * Handles two operations: returndata sends the chosen field back to the parent, and
     * addcorrelationentity opens the related-entity dialog.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();

        // The result is assembled in the custom parameter map taken from the parent view's show
        // parameter. The same map is then passed to returnDataToParent.
        if (StringUtils.equals("returndata", formOperate.getOperateKey())) {
            //返回数据
            Map<String, Object> customParams = this.getView().getParentView().getFormShowParameter().getCustomParams();
            customParams.put("isChange", Boolean.TRUE);
            //关联实体
            DynamicObject row = this.getModel().getEntryRowEntity("entryentity", this.getCurrentRow());

            // getCurrentRow gives -1 when no row is selected. The null row from that case is
            // caught here, and the operation is cancelled with a tip.
            if (Objects.isNull(row)) {
                //没有选择行
                this.getView().showTipNotification(ResManager.loadKDString("请选择一行数据。",
                        "EntityFieldMappingF7Plugin_5", "hrmp-hrcs-formplugin",
                        new Object[0]));
                args.setCancel(true);
                return;
            }
            //字段
            String entityField = row.getString("number");
            customParams.put("entityfield", entityField);
            //字段名称
            String entityFieldName = row.getString("name");
            customParams.put("entityfieldname", entityFieldName);
            //树形导航菜单
            String treeNodeNumber = this.getPageCache().get("treeNodeNumber");
            String treeNodeNName = this.getPageCache().get("treeNodeName");
            // The tree node number and name are sent only when both are cached. afterCreateNewData
            // and treeNodeClick normally set both.
            if (StringUtils.isNotEmpty(treeNodeNumber) && StringUtils.isNotEmpty(treeNodeNName)) {
                customParams.put("treeNodeNumber", treeNodeNumber);
                customParams.put("treeNodeName", treeNodeNName);
            }
            //过滤规则
            customParams.put("filtercondition", row.get("filtercondition"));
            customParams.put("conditionname", row.get("conditionname"));
            //必录判断
            if (HRStringUtils.isEmpty(row.getString("conditionname"))) {
                //必须录入判断
                boolean mustInput = this.checkMustInput(entityField.split("\\."), treeNodeNumber);
                if (mustInput) {
                    //"请设置过滤条件"
                    this.getView().showTipNotification(ResManager.loadKDString("请设置过滤条件",
                            "EntityFieldMappingF7Plugin_1", "hrmp-hrcs-formplugin",
                            new Object[0]));
                    args.setCancel(true);
                    return;
                }
            }
            //返回数据
            this.getView().returnDataToParent(customParams);
            this.getView().close();

        } else if ("addcorrelationentity".equals(formOperate.getOperateKey())) {
            // Opens hrcs_relateentity modally with a copy of this form's custom parameters. Its
            // close is routed to closedCallBack under the action id addcorrelationentity, which
            // rebuilds the tree.
            FormShowParameter fsp = new FormShowParameter();
            //回调callBack
            Map<String, Object> params = new HashMap<String, Object>(16);
            Map<String, Object> originalCustParams = this.getView().getFormShowParameter().getCustomParams();

            fsp.setCloseCallBack(new CloseCallBack(this, "addcorrelationentity"));
            params.putAll(originalCustParams);
            fsp.setCustomParams(params);
            fsp.setFormId("hrcs_relateentity");
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(fsp);
        }
    }

    /**
     * Enables the conditionname cell only on the clicked row. The grid index is 0-based and seq is
     * 1-based, so index 2 becomes 3 and matches the row with seq 3. With no selection, -1 becomes
     * 0, matches no seq, and every row is disabled.
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        int currentRow = this.getCurrentRow();
        currentRow = currentRow + 1;
        //处理过滤条件只能选中一条，第一个默认可选中
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        for (DynamicObject dynamicObject : entryEntity) {
            long seq = dynamicObject.getLong("seq");
            if (seq == currentRow) {
                this.getView().setEnable(true, ((int) seq) - 1, "conditionname");
            } else {
                this.getView().setEnable(false, ((int) seq) - 1, "conditionname");
            }
        }
    }

    //获取点中的行
    private int getCurrentRow() {
        //获取条目标识
        EntryGrid control = this.getControl("entryentity");
        // Only the first selected index is used. The -1 returned for no selection is passed
        // straight on by callers as a row index.
        int[] selectRows = control.getSelectRows();
        if (selectRows == null || selectRows.length == 0) {
            return -1;
        }
        return selectRows[0];
    }

    /**
     * 过滤实体集合名称 例如：hspm_person 关联字段： e.bsed.company.number 例如映射hspm_person 是否必录判断
     *
     * @param split        属性名称
     * @param entityNumber 集合编码
     */
    private boolean checkMustInput(String[] split, String entityNumber) {

        // Returns true when the dotted field path reaches an entry property. An empty segment
        // array needs no filter.
        if (split.length < 1) {
            return false;
        }

        int index = 0;
        //hspm_person
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        DataEntityPropertyCollection properties = dataEntityType.getProperties();
        IDataEntityProperty iDataEntityProperty = properties.get(split[index]);
        //字段是分录类型 ：直接判断必录
        if (iDataEntityProperty instanceof EntryProp) {
            // For example, "entryentity.name" with entryentity being an entry property returns
            // true at once.
            return true;
        }
        //长度 = 1 直接判断是否是分录类型
        if (split.length - 1 == index) {
            return false;
        }
        index++;
        // For paths with more than one segment, the nested check decides whether a filter
        // condition is required.
        return getEntryProperty(iDataEntityProperty, split, index);
    }

    /**
     * Descends only through base-data properties. Any other type, including a null when a segment
     * matched nothing, gives false. Inside a referenced type, the loop returns true as soon as it
     * meets any entry property, whether or not that property lies on the path.
     */
    private boolean getEntryProperty(IDataEntityProperty iDataEntityProperty, String[] split, int deep) {

        DataEntityPropertyCollection entryPropertys = null;

        if (iDataEntityProperty instanceof BasedataProp) {
            entryPropertys = ((BasedataProp) iDataEntityProperty).getComplexType().getProperties();
        }

        if (entryPropertys == null) {
            return false;
        }

        for (IDataEntityProperty entryProperty : entryPropertys) {
            if (entryProperty instanceof EntryProp) {
                return true;
            }
            String name = entryProperty.getName();
            // A segment that matches a property and is also the last one ends the search with
            // false. For "company.number", matching number inside company's type returns false
            // unless an entry property came earlier in the iteration.
            if (name.equals(split[deep])) {
                if (split.length - 1 == deep) {
                    return false;
                }
                deep++;
                // A longer path is decided by the nested check. When it finds no entry, the loop
                // keeps going over the remaining siblings.
                if (getEntryProperty(entryProperty, split, deep)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 获取主实体
     */
    private String getMainEntityNumber() {
        String focusNumber = "";
        String focusName = "";
        Map<String, String> formMap = (Map<String, String>) this.getView().getFormShowParameter().getCustomParam("formNumberList");
        for (Map.Entry<String, String> entry : formMap.entrySet()) {
            focusNumber = entry.getKey();
            focusName = entry.getValue();
        }
        return focusNumber;
    }

    /**
     * 获取FocusNode
     */
    private String getFocusNodeId() {
        // Uses the id of the tree's focus node when there is one. Otherwise it falls back to the
        // main entity number from formNumberList.
        TreeView pairTree = this.getView().getControl("treeview");
        Map<String, Object> focusNode = pairTree.getTreeState().getFocusNode();
        if (focusNode == null) {
            String entityNumber = this.getMainEntityNumber();
            if (entityNumber == null) {
                return "";
            }
            return entityNumber;
        }
        return (String) focusNode.get("id");
    }


    /**
     * The action ids match the CloseCallBack ids set in beforeDoOperation and showFilterCondition.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if ("addcorrelationentity".equals(actionId)) {
            String returnData = (String) closedCallBackEvent.getReturnData();

            //同步刷新关联实体节点
            ArrayList<Map<String, String>> entityMapList = this.getAllEntity();

            // Rebuilding the tree lets newly related entities show up. updatePairTreeView restores
            // the focus from the cached focusNode JSON when present.
            this.updatePairTreeView(entityMapList);
        } else if ("filtercondition".equals(actionId)) {

            HashMap<String, Object> returnData = (HashMap<String, Object>) closedCallBackEvent.getReturnData();
            // A null or empty result means the filter dialog closed without a choice, so the row
            // and the cache stay as they were.
            if (CollectionUtils.isEmpty(returnData)) {
                return;
            }
            //获取点中的行
            int entryCurrentRowIndex = this.getCurrentRow();
            String number = (String) this.getModel().getValue("number", entryCurrentRowIndex);
            //高级过滤器
            this.getModel().setValue("filtercondition", returnData.get("rule"), entryCurrentRowIndex);
            //关联使用
            this.getModel().setValue("conditionname", returnData.get("conditionname"), entryCurrentRowIndex);

            // Caching the rule, the name, the focus entity and the field number lets showFieldList
            // re-apply them to the same field when the grid is rebuilt after a tree switch.
            getPageCache().put("filtercondition", (String) returnData.get("rule"));
            getPageCache().put("conditionname", (String) returnData.get("conditionname"));
            getPageCache().put("focusnodeid", this.getFocusNodeId());
            getPageCache().put("fieldNumber", number);

        }
    }

    /**
     * 首次初始化树
     *
     * @param childNodeMap
     */
    private void initPairTreeView(Map<String, String> childNodeMap) {
        // Builds the tree under a root with id "1010" from one map of entity number to name. The
        // first entry becomes the focus, and its fields are shown and cached.
        TreeView pairTree = this.getView().getControl("treeview");
        //设置根节点
        TreeNode root = new TreeNode("", "1010", ResManager.loadKDString("全部", "EntityFieldMappingF7Plugin_0",
                "hrmp-hrcs-formplugin",
                new Object[0]));
        int i = 0;
        String focusNumber = "";

        for (Map.Entry<String, String> entry : childNodeMap.entrySet()) {
            String formNumber = entry.getKey();
            String formName = entry.getValue();
            //组装树
            TreeNode childNode = new TreeNode("1010", formNumber, formName);
            root.addChild(childNode);
            // Only the entry at position 0 is shown and cached. Later entries are only added as
            // child nodes.
            if (i == 0) {
                focusNumber = formNumber;
                this.showFieldList(focusNumber);
                this.getPageCache().put("treeNodeNumber", formNumber);
                this.getPageCache().put("treeNodeName", formName);
            }
            i++;
        }
        this.saveRootNode(root);
        pairTree.addNode(root);

        // 设置焦点节点
        pairTree.focusNode(root.getTreeNode(focusNumber));
        // Expanding the root by its id shows all child entities at once.
        pairTree.expand("1010");
    }

    /**
     * 更新左侧树控件
     *
     * @param childNodeList 子实体
     */
    private void updatePairTreeView(ArrayList<Map<String, String>> childNodeList) {
        // Clears and rebuilds the whole tree, so repeated calls never duplicate nodes. Every child
        // map in the list contributes all of its entries under the root.
        TreeView pairTree = this.getView().getControl("treeview");
        pairTree.deleteAllNodes();
        String focusNodeCach = this.getPageCache().get("focusNode");
        Map<String, Object> focusNode = null;
        // Reads the focus node that treeNodeClick cached. It is empty until a node has been
        // clicked.
        if (HRStringUtils.isNotEmpty(focusNodeCach)) {
            focusNode = (Map<String, Object>) SerializationUtils.fromJsonString(focusNodeCach, Map.class);
        }

        //设置根节点
        TreeNode root = new TreeNode("", "1010", ResManager.loadKDString("全部", "EntityFieldMappingF7Plugin_0",
                "hrmp-hrcs-formplugin",
                new Object[0]));
        String focusNumber = "";
        String focusName = "";
        for (Map<String, String> childNodeMap : childNodeList) {
            for (Map.Entry<String, String> entry : childNodeMap.entrySet()) {
                String formNumber = entry.getKey();
                String formName = entry.getValue();
                //组装树
                TreeNode childNode = new TreeNode("1010", formNumber, formName, 1);
                root.addChild(childNode);
            }
        }
        //获取主实体的展示字段
        if (focusNode == null) {
            FormShowParameter showParameter = getView().getFormShowParameter();
            Map<String, String> formMap = (Map<String, String>) showParameter.getCustomParam("formNumberList");
            for (Map.Entry<String, String> entry : formMap.entrySet()) {
                focusNumber = entry.getKey();
                focusName = entry.getValue();
                //分录重新构造
                this.getModel().deleteEntryData("entryentity");
                this.showFieldList(focusNumber);
            }
        } else {
            // The cached node's id and text become the focus, which keeps the user's last
            // selection after the related-entity dialog closes.
            focusNumber = (String) focusNode.get("id");
            focusName = (String) focusNode.get("text");
            //分录重新构造
            this.getModel().deleteEntryData("entryentity");
            this.showFieldList(focusNumber);
        }

        // Caching these lets returndata report the tree node even when the user never clicked the
        // tree.
        this.getPageCache().put("treeNodeNumber", focusNumber);
        this.getPageCache().put("treeNodeName", focusName);

        // The root is stored in the page cache before it is added, then focused and expanded.
        // updateView pushes the rebuilt tree to the client.
        this.saveRootNode(root);
        pairTree.addNode(root);
        // 设置焦点节点
        pairTree.focusNode(root.getTreeNode(focusNumber));
        pairTree.expand("1010");

        this.getView().updateView("treeview");
    }

    /**
     * 缓存node
     *
     * @param root
     */
    private void saveRootNode(TreeNode root) {
        // Stores the TreeNode object itself under the root id through HRPageCache, not as a JSON
        // string.
        HRPageCache pageCache = new HRPageCache(this.getView());
        pageCache.put("1010", root);
    }

    /**
     * 获取left树数据
     */
    private void getTreeNode() {
        // Builds the tree from the caller's formNumberList map alone, without related entities.
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Map<String, String> formMap = (Map<String, String>) showParameter.getCustomParam("formNumberList");
        this.initPairTreeView(formMap);
    }

    /**
     * 点击左树显示右边字段列表
     */
    private void showFieldList(String nodeId) {
        // Fills the grid with one row per field path of the entity. An empty id or the root id
        // "1010" adds nothing, so selecting the root leaves the grid cleared.
        IDataModel model = this.getModel();
        if (StringUtils.isNotEmpty(nodeId) && !"1010".equals(nodeId)) {
            Map<String, String> cloumnMap = this.getAllCloumnByFormNumber(nodeId);
            int i = 0;
            // An entity with no listable fields leaves the grid as the caller left it, normally
            // empty.
            if (cloumnMap.size() == 0) {
                return;
            }
            //就的过滤条件信息
            model.batchCreateNewEntryRow("entryentity", cloumnMap.size());
            for (Map.Entry<String, String> entry : cloumnMap.entrySet()) {
                //columnId
                model.setValue("name", entry.getValue(), i);
                model.setValue("number", entry.getKey(), i);

                String filterCondition = this.getPageCache().get("filtercondition");
                String conditionName = this.getPageCache().get("conditionname");
                String fieldNumber = this.getPageCache().get("fieldNumber");
                String focusNodeId = this.getPageCache().get("focusnodeid");
                // Once a filter has been set in this session, the cached field and focus entity
                // decide which row gets it back. Otherwise the entityfield and entitynumber passed
                // by the caller restore an earlier selection.
                if (HRStringUtils.isNotEmpty(fieldNumber)) {
                    if (entry.getKey().equals(fieldNumber) && this.getFocusNodeId().equals(focusNodeId)) {
                        //过滤条件
                        if (HRStringUtils.isNotEmpty(filterCondition)) {
                            model.setValue("filtercondition", filterCondition, i);
                        }
                        //过滤条件关联使用
                        if (HRStringUtils.isNotEmpty(conditionName)) {
                            model.setValue("conditionname", conditionName, i);
                        }
                    }
                } else {
                    //回显
                    String filterConditionParam = (String) this.getView().getFormShowParameter().getCustomParam("filtercondition");
                    String conditionNameParam = (String) this.getView().getFormShowParameter().getCustomParam("conditionname");
                    String entityField = (String) this.getView().getFormShowParameter().getCustomParam("entityfield");
                    String entityNumber = (String) this.getView().getFormShowParameter().getCustomParam("entitynumber");
                    if (HRStringUtils.isNotEmpty(entityNumber) && HRStringUtils.isNotEmpty(entityField)) {
                        // The field key and the focus entity must both match, so the same field
                        // name in another entity gets no filter.
                        if (entry.getKey().equals(entityField) && this.getFocusNodeId().equals(entityNumber)) {
                            //过滤条件
                            if (HRStringUtils.isNotEmpty(filterConditionParam)) {
                                model.setValue("filtercondition", filterConditionParam, i);
                            }
                            //过滤条件关联使用
                            if (HRStringUtils.isNotEmpty(conditionNameParam)) {
                                model.setValue("conditionname", conditionNameParam, i);
                            }
                        }
                    }
                }

                // Every row's conditionname cell starts disabled. entryRowClick enables it only
                // for the clicked row.
                this.getView().setEnable(false, i, "conditionname");
                i++;
            }
            // Refreshes the grid so the batch of new values reaches the client.
            this.getView().updateView("entryentity");
        }
    }

    /**
     * 根据主实名获取实体下所以的字段名称 例如主实体：hspm_person Map：{number：number}
     *
     * @param formNumber 主实体编码
     */
    private Map<String, String> getAllCloumnByFormNumber(String formNumber) {
        // Maps each dotted field path to a dotted display path, for example "company.number" to
        // "Company.Number". Properties without a display name are skipped. Entries and base data
        // are expanded one level through setBasedataProp, and multi-value base data and properties
        // without an alias are skipped. The HashMap decides the row order, not the metadata order.
        Map<String, String> cloumnMap = Maps.newHashMapWithExpectedSize(16);
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(formNumber);
        DataEntityPropertyCollection properties = dataEntityType.getProperties();
        for (IDataEntityProperty property : properties) {
            String name = property.getName();
            if (Objects.isNull(property.getDisplayName()) || HRStringUtils.isEmpty(property.getDisplayName().getLocaleValue())) {
                continue;
            }
            String localName = property.getDisplayName().getLocaleValue();
            if (property instanceof EntryProp) {
                //entryProperty
                DynamicObjectType entryProp = ((EntryProp) property).getDynamicCollectionItemPropertyType();
                DataEntityPropertyCollection entryPropProperties = entryProp.getProperties();
                //二次处理
                setBasedataProp(cloumnMap, entryPropProperties, name, localName);
            } else if (!(property instanceof MulBasedataProp) && !Objects.isNull(property.getDisplayName())
                    && !HRStringUtils.isEmpty(property.getAlias())) {
                if (property instanceof BasedataProp) {
                    DataEntityPropertyCollection basedatas = ((BasedataProp) property).getComplexType().getProperties();
                    //二次处理
                    setBasedataProp(cloumnMap, basedatas, name, localName);
                } else {
                    //最外层属性
                    cloumnMap.put(name, localName);
                }
            }
        }
        return cloumnMap;
    }

    /**
     * 根据主实名获取实体下所以的字段名称（二级目录） 例如主实体：hspm_person Map：{number：number}
     *
     * @param cloumnMap 所以字段
     * @param basedatas 二次从新赋值的字段
     * @param name      字段
     */
    private void setBasedataProp(Map<String, String> cloumnMap, DataEntityPropertyCollection basedatas, String name,
            String localName) {

        // Second level of the expansion. Entries inside go to setSubBasedataProp in mode "1" and
        // base data in mode "0", while plain properties with an alias are added directly.
        // Properties without a display name and seq are skipped.
        for (IDataEntityProperty property : basedatas) {
            if (Objects.isNull(property.getDisplayName())) {
                continue;
            }
            String propertyLocalName = property.getDisplayName().getLocaleValue();
            if (HRStringUtils.isEmpty(localName)) {
                localName = "";
            }
            // Paths are built before the seq check. For name "company" and property "number" the
            // key is "company.number".
            String basedataName = name + "." + property.getName();
            String basedataLocalName = localName + "." + propertyLocalName;
            if ("seq".equals(property.getName())) {
                continue;
            }

            if (property instanceof EntryProp) {
                //entryProperty
                DynamicObjectType entryProp = ((EntryProp) property).getDynamicCollectionItemPropertyType();
                DataEntityPropertyCollection entryPropProperties = entryProp.getProperties();
                //二次处理
                setSubBasedataProp(cloumnMap, entryPropProperties, basedataName, basedataLocalName, "1");
            } else if (!(property instanceof MulBasedataProp) && !Objects.isNull(property.getDisplayName())
                    && !HRStringUtils.isEmpty(property.getAlias())) {
                if (property instanceof BasedataProp) {
                    DataEntityPropertyCollection basedataPropertys = ((BasedataProp) property).getComplexType().getProperties();
                    //二次处理
                    setSubBasedataProp(cloumnMap, basedataPropertys, basedataName, basedataLocalName, "0");
                } else {
                    cloumnMap.put(basedataName, basedataLocalName);
                }

            }
        }
    }

    /**
     * 根据主实名获取实体下所以的字段名称（二级目录） 例如主实体：hspm_person Map：{number：number}
     *
     * @param cloumnMap 所以字段
     * @param basedatas 二次从新赋值的字段
     * @param name      字段
     */
    private void setSubBasedataProp(Map<String, String> cloumnMap, DataEntityPropertyCollection basedatas, String name,
            String localName, String deep) {
        //do 多次
        for (IDataEntityProperty basedata : basedatas) {
            if (Objects.isNull(basedata.getDisplayName()) || HRStringUtils.isEmpty(basedata.getAlias())) {
                continue;
            }
            if ("seq".equals(basedata.getName())) {
                continue;
            }

            String basedataName = name + "." + basedata.getName();
            String basedataLocalName = localName + "." + basedata.getDisplayName().getLocaleValue();
            if (HRStringUtils.equals("masterid", basedata.getName())) {
                continue;
            }

            // Mode "1" comes only from an entry property, so base data found inside entry rows
            // still gets its own fields listed.
            if ("1".equals(deep)) {
                if (basedata instanceof MulBasedataProp) {
                    continue;
                } else if (basedata instanceof BasedataProp) {
                    DataEntityPropertyCollection sonBaseDataProps = ((BasedataProp) basedata).getComplexType().getProperties();
                    //二次处理
                    setSubBasedataProp(cloumnMap, sonBaseDataProps, basedataName, basedataLocalName, "0");
                } else {
                    cloumnMap.put(basedataName, basedataLocalName);
                }
            } else {
                if (basedata instanceof MulBasedataProp) {
                    continue;
                }
                cloumnMap.put(basedataName, basedataLocalName);
            }


        }
    }

    /**
     * 获取所以实体
     */
    private ArrayList<Map<String, String>> getAllEntity() {
        // Returns one single-entry map per entity, number to display name, with the caller's
        // formNumberList map placed first so the main entity heads the tree.
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Map<String, String> formNumberMap = (Map<String, String>) showParameter.getCustomParam("formNumberList");
        String formNumber = "";
        // formNumber ends as the last key iterated, which is the main entity for a single-entry
        // map.
        for (Map.Entry<String, String> entry : formNumberMap.entrySet()) {
            String key = entry.getKey();
            formNumber = key;
        }
        //子实体
        ArrayList<Map<String, String>> entityList = Lists.newArrayListWithCapacity(16);
        Object nowContempid = showParameter.getCustomParam("nowContempid");
        DynamicObject contempid = EContractServiceHelper.getRelationEntityColl((Long) this.getView().getFormShowParameter().getCustomParam("contempid"), formNumber);
        DynamicObject entityMapList;
        // nowContempid is tried only when it is present, is not the Integer 0, and contempid found
        // no configuration. For example, nowContempid Integer 0 keeps the contempid result, and a
        // null result leaves just the main entity.
        if (nowContempid != null && !(nowContempid instanceof Integer && String.valueOf(nowContempid).equals("0")) && contempid == null) {
            entityMapList = EContractServiceHelper.getRelationEntityColl((Long) this.getView().getFormShowParameter().getCustomParam("nowContempid"), formNumber);
        } else {
            entityMapList = contempid;
        }
        if (entityMapList != null) {
            DynamicObjectCollection entryentity = entityMapList.getDynamicObjectCollection("entryentity");
            for (DynamicObject dynamicObject : entryentity) {
                Map<String, String> entityNumberToName = Maps.newHashMapWithExpectedSize(1);
                // The display name comes from each related entity's metadata, looked up by the
                // number on its entityname reference.
                MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(dynamicObject.getDynamicObject("entityname").getString("number"));
                String name = dataEntityType.getDisplayName().getLocaleValue();
                entityNumberToName.put(dynamicObject.getDynamicObject("entityname").getString("number"), name);
                entityList.add(entityNumberToName);
            }
        }
        Map<String, String> formMap = (Map<String, String>) this.getView().getFormShowParameter().getCustomParam("formNumberList");
        // Inserting at index 0 shifts the related entities down, so the main entity's map is
        // always first.
        entityList.add(0, formMap);

        return entityList;
    }

    /**
     * 显示过滤器
     */
    private void showFilterCondition() {
        // Opens hrcs_filtercondition modally for the focused entity and seeds it with the selected
        // row's current filter and condition name. Its close returns to closedCallBack under the
        // action id filtercondition.
        DynamicObject row = this.getModel().getEntryRowEntity("entryentity", this.getCurrentRow());
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hrcs_filtercondition");
        showParameter.setCustomParam("formnumber", this.getFocusNodeId());
        showParameter.setCustomParam("filtercondition", row.get("filtercondition"));
        showParameter.setCustomParam("conditionname", row.get("conditionname"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, "filtercondition"));
        getView().showForm(showParameter);
    }
}
