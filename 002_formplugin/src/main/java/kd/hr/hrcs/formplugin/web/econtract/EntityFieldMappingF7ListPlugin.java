/*
 * Shows a tree-list picker for the fields of an entity: the left tree holds the main entity and
 * its related entities and entries, and the right list holds the fields of the focused node.
 * buildTree gets the tree from KeywordMappingServiceHelper and caches every node's info as JSON in
 * the page cache. Node clicks store the focused node id and a click flag there, and
 * beforeCreateListDataProvider reads them to choose which metadata to walk into EContEntityField
 * rows for an EntityFieldMappingProvider. The OK button or a row double click sets a flag, and
 * beforeClosed then returns the selected rows to the parent. The add link opens a config form
 * whose close callback rebuilds the tree.
 */
package kd.hr.hrcs.formplugin.web.econtract;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.list.IListDataProvider;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.list.BillList;
import kd.bos.list.ITreeListView;
import kd.bos.list.events.BillClosedCallBackEvent;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.servicehelper.econtract.KeywordMappingServiceHelper;
import kd.hr.hrcs.common.constants.econtract.TreeMethodEnum;
import kd.hr.hrcs.common.model.econtract.EContEntityField;
import kd.hr.hrcs.common.model.econtract.EContTreeNode;

/**
 * <p>
 * <b>公共属性</b>：实体字段映射表
 * </p>
 * <p>
 * <b>业务范围</b>：字段映射树形表字段配置标准列表插件
 * </p>
 */
public class EntityFieldMappingF7ListPlugin extends StandardTreeListPlugin
        implements TreeNodeClickListener, RowClickEventListener {

    private static final Log LOGGER = LogFactory.getLog(EntityFieldMappingF7ListPlugin.class);
    private static final String ROOT_ID = "1010";
    /**
     * Page cache key for a JSON map from node key to node info (entityNum, key, isEntry, title,
     * entryNumber); buildTree writes it and beforeCreateListDataProvider reads it.
     */
    private static final String TREE_NODE_INFOS = "treeNodeInfos";
    private static final String ENTITY_FIELDS = "entityFields";
    private static final String SHOW_FILTER = "showFilter";
    /**
     * Page cache flag "1", set by the returndata button or a row double click and consumed by
     * beforeClosed to decide whether to return the selection.
     */
    private static final String SAVE_CLOSE = "saveClose";
    /**
     * Page cache flag set by user tree clicks; beforeCreateListDataProvider consumes it to jump
     * back to the first page.
     */
    private static final String CLICK_FLAG = "clickFlag";
    private static final String CHECK_FILTER_ENTITY_KEY = "filterEntityChecked";

    /**
     * The main entity is saved through the helper before the tree is built, so the helper calls
     * inside buildTree run after it.
     */
    @Override
    public void initializeTree(EventObject e) {
        super.initializeTree(e);

        // 保存动态表单主实体
        KeywordMappingServiceHelper.saveMainEntity(this.getMainEntityNumber());

        ITreeModel treeModel = this.getTreeListView().getTreeModel();
        this.buildTree(treeModel, TreeMethodEnum.INIT_TREE.getMethod());

    }

    @Override
    public void initTreeToolbar(EventObject e) {
        super.initTreeToolbar(e);
        // The tree is only a navigator here, so its new, edit and delete buttons are hidden.
        this.getView().setVisible(false, new String[] { "btnnew", "btnedit", "btndel" });

    }

    /**
     * 构建树列表
     *
     * @param treeModel
     */
    private void buildTree(ITreeModel treeModel, String method) {
        // 树列表节点
        String[] entity = getMainEntity();
        String rootId = KeywordMappingServiceHelper.getRootId(this.getMainEntityNumber());
        Map<String, EContTreeNode> treeNodeInfos = Maps.newHashMapWithExpectedSize(16);
        // The root takes its id from the helper's root id for the main entity number, and its text
        // and data from the name and number in formNumberList.
        TreeNode root = new TreeNode(null, rootId, entity[1], entity[0]);
        // 树父子关系
        KeywordMappingServiceHelper.constractEntityTreeForShow(root, rootId, treeNodeInfos);
        // 展开树
        root.setIsOpened(true);

        // 树形控件，每一级节点的数据
        treeModel.setRoot(root);

        // The root's own entry is added after the helper has filled the map with the child nodes,
        // so that lookups by the root id also find node info.
        EContTreeNode eContRoot = new EContTreeNode(root.getId(), root.getText(), entity[0],
                root.getParentid(), null, "0", null);
        // The map is keyed by each node's key, which is the id that tree clicks later store as
        // treeNodeNumber.
        treeNodeInfos.put(eContRoot.getKey(), eContRoot);

        // 保存树形模型节点映射集合
        this.getPageCache().put(TREE_NODE_INFOS, SerializationUtils.toJsonString(treeNodeInfos));
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The tree click, the toadd label and both buttons all report to this plugin, and
        // beforeClick tells them apart by operation key.
        ITreeListView treeListView = this.getTreeListView();
        // 添加树节点点击事件
        treeListView.addTreeNodeClickListener(this);

        Label link = (Label) this.getView().getControl("toadd");
        link.addClickListener(this);
        Button btnClose = (Button) this.getView().getControl("btnclose");
        btnClose.addClickListener(this);

        // 确定
        Button btnOk = (Button) this.getView().getControl("btnok");
        btnOk.addClickListener(this);
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Button button = (Button) evt.getSource();
        // toadd opens the config form and cancels the click; returndata only raises the save-close
        // flag, so the later close returns the selected rows.
        if (HRStringUtils.equals("toadd", button.getOperationKey())) {
            this.toAddSubEntity(evt);

        } else if (HRStringUtils.equals("returndata", button.getOperationKey())) {
            this.getView().getPageCache().put(SAVE_CLOSE, "1");
        }
    }

    /**
     * 打开关键词主实体设置页面
     *
     * @param evt
     */
    private void toAddSubEntity(BeforeClickEvent evt) {
        BillShowParameter fsp = new BillShowParameter();
        Map<String, Object> params = new HashMap<>(16);
        // The caller's custom parameters, including formNumberList and relateentityid, are copied
        // to the config form, so it works on the same main entity.
        Map<String, Object> originalCustParams = this.getView().getFormShowParameter().getCustomParams();
        // The "addentity" action id is what billClosedCallBack checks before rebuilding the tree.
        fsp.setCloseCallBack(new CloseCallBack(this, "addentity"));
        params.putAll(originalCustParams);

        StyleCss css = new StyleCss();
        css.setWidth("1150px");// 宽度
        css.setHeight("650px");
        fsp.getOpenStyle().setInlineStyleCss(css);
        fsp.setCustomParams(params);
        // 页面编号
        fsp.setFormId("hrcs_tplvariableconfig");

        fsp.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(fsp);

        // Cancelling stops the control's default operation after the modal form has been opened.
        evt.setCancel(true);
    }

    /**
     * 树节点点击事件
     *
     * @param treeNodeEvent 树节点点击事件
     */
    @Override
    public void treeNodeClick(TreeNodeEvent treeNodeEvent) {
        // 触发事件控件
        Control source = (Control) treeNodeEvent.getSource();
        // Only clicks from the "treeview" control change the list source.
        if (StringUtils.equals(source.getKey(), "treeview")) {
            String nodeId = (String) treeNodeEvent.getNodeId();
            TreeView pairTree = (TreeView) this.getView().getControl("treeview");
            pairTree.getTreeState().getFocusNode();
            // Active name or number quick filters are cleared, because while either is set
            // beforeCreateListDataProvider lists the fields of all nodes instead of the clicked
            // one.
            if (this.checkFastFilter("name")) {
                this.getControlFilters().getFastFilter("name").clear();
            }
            if (this.checkFastFilter("number")) {
                this.getControlFilters().getFastFilter("number").clear();
            }
            // beforeCreateListDataProvider reads this id to find the node info in the cached map.
            this.getPageCache().put("treeNodeNumber", nodeId);
            // initFlag is present only for the programmatic click from afterCreateNewData; then no
            // click flag is set, so the page index is not reset and the preselected field
            // survives. The flag is removed so that later clicks count as user clicks.
            String initFlag = this.getPageCache().get("initFlag");
            if(HRStringUtils.isEmpty(initFlag)) {
                this.getPageCache().put(CLICK_FLAG, "1");
            }
            this.getPageCache().remove("initFlag");
        }

    }

    @Override
    public void search(SearchEnterEvent evt) {
        super.search(evt);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
    }

    @Override
    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
        super.buildTreeListFilter(e);
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
    }

    @Override
    public void billClosedCallBack(BillClosedCallBackEvent evt) {
        super.billClosedCallBack(evt);
        String actionId = evt.getCloseCallBack().getActionId();
        // Closing the config form opened by toAddSubEntity rebuilds the tree and refreshes the
        // cached node map, so newly added entities show up.
        if ("addentity".equals(actionId)) {
            // 更新树
            this.buildTree(this.getTreeListView().getTreeModel(), TreeMethodEnum.UPDATE_TREE.getMethod());
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String[] entity = getMainEntity();
        // A root node is built with the same id as in buildTree so the tree view can focus it.
        String rootId = KeywordMappingServiceHelper.getRootId(this.getMainEntityNumber());
        TreeNode root = new TreeNode(null, rootId, entity[1], entity[0]);
        // initFlag marks the click below as programmatic, so treeNodeClick stores the root id
        // without raising the click flag.
        this.getPageCache().put("initFlag", "1");
        this.getTreeListView().getTreeView().focusNode(root);
        this.getTreeListView().getTreeView().treeNodeClick(null, rootId);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        // The list row chosen by EntityFieldMappingProvider is selected after binding. For
        // example, a select index string "3" calls selectRows(3), and an empty string selects
        // nothing.
        super.afterBindData(e);
        Object source = e.getSource();
        if (!(source instanceof BillList)) {
            return;
        }
        BillList billList = (BillList) source;
        // 选中
        IListDataProvider provider = billList.getListModel().getProvider();
        // Other providers carry no select index, so nothing is done for them.
        if (!(provider instanceof EntityFieldMappingProvider)) {
            return;
        }
        EntityFieldMappingProvider fieldProvider = (EntityFieldMappingProvider) billList.getListModel().getProvider();
        String selectedRow = fieldProvider.getSelectIndexStr();
        if (StringUtils.isNotEmpty(selectedRow)) {
            billList.selectRows(Integer.parseInt(selectedRow));
        }
    }

    @Override
    public void loadData(LoadDataEventArgs e) {
        super.loadData(e);
    }

    /**
     * 获取树节点信息 构建列表 附带勾选信息
     *
     * @param args
     */
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // The focused node comes from the last tree click. Before any click it falls back to the
        // caller's relateentityid, where "0" means the root id of the main entity.
        String focusNodeId = this.getPageCache().get("treeNodeNumber");
        if (StringUtils.isEmpty(focusNodeId)) {
            focusNodeId = (String) this.getView().getFormShowParameter().getCustomParam("relateentityid");
            if(HRStringUtils.equals("0", focusNodeId)){
                focusNodeId = KeywordMappingServiceHelper.getRootId(this.getMainEntityNumber());
            }
        }
        String cacheNodeInfos = this.getPageCache().get(TREE_NODE_INFOS);
        // Before buildTree has cached any nodes, no provider is set here.
        if (StringUtils.isEmpty(cacheNodeInfos)) {
            return;
        }
        // 树所有节点值集合
        Map<String, Map<String, String>> treeNodeInfos = SerializationUtils.fromJsonString(cacheNodeInfos, Map.class);
        // 当前节点值
        Map<String, String> nodeInfo = treeNodeInfos.get(focusNodeId);
        // With no info for the focused node, the fields come from the main entity with entity id
        // "0", isEntry "0" and an empty title.
        String fieldEntityNum = nodeInfo == null || nodeInfo.isEmpty() ? this.getMainEntityNumber() : nodeInfo.get("entityNum");
        String fieldEntityId = nodeInfo == null || nodeInfo.isEmpty() ? "0" : nodeInfo.get("key");
        String isEntry = nodeInfo == null || nodeInfo.isEmpty() ? "0" : nodeInfo.get("isEntry");
        String nodeText = nodeInfo == null || nodeInfo.isEmpty() ? "" : nodeInfo.get("title");
        boolean isClickNode = false;
        List<EContEntityField> entityFieldList = Lists.newArrayListWithCapacity(16);
        // The variable config map is loaded once and passed down to every field builder for the
        // path lookups.
        HashMap<Long, DynamicObject> allTplVariableConfigMap = KeywordMappingServiceHelper.getAllTplVariableConfigMap();
        // 检验过滤框是否为空
        if (!this.checkFastFilter("name") && !this.checkFastFilter("number")) {
            if ("0".equals(isEntry)) {
                // 主实体
                entityFieldList = getAllColumnByFormNumber(fieldEntityNum, this.toEntityId(fieldEntityId), nodeText, allTplVariableConfigMap);
            } else {
                String fullEntryNum = nodeInfo == null ? "" : nodeInfo.get("entryNumber");
                entityFieldList = getAllCloumnByEntry(fullEntryNum, this.toEntityId(fieldEntityId), nodeText, isEntry, allTplVariableConfigMap);
            }
            // 点击树节点后回到第一页
            if ("1".equals(this.getPageCache().get(CLICK_FLAG))) {
                this.getPageCache().remove(CLICK_FLAG);
                BillList billList = (BillList) args.getSource();
                billList.setPageIndex(0);
                isClickNode = true;
            }
        } else {
            // While a quick filter is set, the fields of every cached node are gathered. Nodes
            // with entityNum are read as entities, nodes with only entryNumber are read as
            // entries, and nodes with neither add nothing.
            for (Map.Entry<String, Map<String, String>> entry : treeNodeInfos.entrySet()) {
                Map<String, String> cacheNodeInfo = entry.getValue();
                String nodeEntity = cacheNodeInfo.get("entityNum");
                if (StringUtils.isNotEmpty(nodeEntity)) {
                    entityFieldList.addAll(getAllColumnByFormNumber(nodeEntity, this.toEntityId(cacheNodeInfo.get("key")),
                            cacheNodeInfo.get("title"), allTplVariableConfigMap));
                    continue;
                } else if (StringUtils.isNotEmpty(cacheNodeInfo.get("entryNumber"))) {
                    entityFieldList.addAll(getAllCloumnByEntry(cacheNodeInfo.get("entryNumber"),
                            this.toEntityId(cacheNodeInfo.get("key")), cacheNodeInfo.get("title"), cacheNodeInfo.get("isEntry"),
                            allTplVariableConfigMap));
                }
            }
        }

        String relateEntityId = (String) this.getView().getFormShowParameter().getCustomParam("relateentityid");
        String entityField = null;
        // The caller's preselected field is passed on only when the focused node is the caller's
        // relateentityid and the list was not reached by a user click.
        if (focusNodeId.equals(relateEntityId)) {
            entityField = isClickNode ? null : (String) this.getView().getFormShowParameter().getCustomParam("entityfield");
        }

        args.setListDataProvider(new EntityFieldMappingProvider(entityFieldList, isClickNode, entityField));
    }

    private boolean checkFastFilter(String type) {
        ControlFilters controlFilters = this.getControlFilters();
        // True only when quick filters exist and the given key has at least one value.
        return controlFilters != null && controlFilters.getFastFilter(type) != null && !controlFilters.getFastFilter(type).isEmpty();
    }

    /**
     * 列表行双击事件
     *
     * @param evt
     */
    public void listRowDoubleClick(ListRowClickEvent evt) {
        // A double click marks the selection for return, and beforeClosed performs it.
        this.getView().getPageCache().put(SAVE_CLOSE, "1");
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        String saveClose = this.getView().getPageCache().get(SAVE_CLOSE);
        // The selection is returned only after OK or a double click. The flag is removed first, so
        // the return happens once per flag.
        if ("1".equals(saveClose)) {
            //选择的第几行
            ListSelectedRowCollection selectedRowCol = this.getSelectedRows();
            this.getView().getPageCache().remove(SAVE_CLOSE);
            Map<String, Object> returnData = new HashMap<>(16);
            returnData.put("selectedRowCol", selectedRowCol);
            this.getView().returnDataToParent(returnData);
        }
    }

    /**
     * Unparseable input yields 0, for example "abc" or null gives 0 and "123" gives 123.
     */
    private long toEntityId(String fieldEntityId) {
        long eid = 0;
        try {
            eid = Long.parseLong(fieldEntityId);
        } catch (Exception ignore) {
        }
        return eid;
    }

    /**
     * 获取表单主实体
     *
     * @return
     */
    private String[] getMainEntity() {
        // The loop keeps the last entry of formNumberList, so with several entries only the last
        // in iteration order is used; an empty map yields two empty strings. Index 0 is the number
        // and index 1 is the name.
        String focusNumber = "";
        String focusName = "";
        @SuppressWarnings("unchecked") Map<String, String> formMap = (Map<String, String>) this.getView().getFormShowParameter()
                .getCustomParam("formNumberList");
        for (Map.Entry<String, String> entry : formMap.entrySet()) {
            focusNumber = entry.getKey();
            focusName = entry.getValue();
        }
        return new String[] { focusNumber, focusName };
    }

    private String getMainEntityNumber() {
        return this.getMainEntity()[0];
    }

    /**
     * Returns the id of the tree's focused node, or the main entity number when nothing is
     * focused.
     */
    private String getFocusNodeId() {
        TreeView pairTree = (TreeView) this.getView().getControl("treeview");
        Map<String, Object> focusNode = pairTree.getTreeState().getFocusNode();
        if (focusNode == null) {
            String focusNodeId = getMainEntityNumber();
            return focusNodeId == null ? "" : focusNodeId;
        } else {
            return (String) focusNode.get("id");
        }
    }

    /**
     * 根据分录获取字段
     *
     * @param fullEntryNum
     */
    private List<EContEntityField> getAllCloumnByEntry(String fullEntryNum, long entityId, String fullEntryName, String entityIsEntry,
                                                       HashMap<Long, DynamicObject> allTplVariableConfigMap) {
        // The path is "entity.entryProperty", for example "a.b" reads property b of entity a.
        // Fewer than two segments throws, and a property that is not an entry yields an empty
        // list.
        String[] entryStr = fullEntryNum.split("\\.");
        List<EContEntityField> entityFieldList = Lists.newArrayListWithExpectedSize(16);
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entryStr[0]);
        DynamicProperty property = dataEntityType.getProperty(entryStr[1]);
        if (!(property instanceof EntryProp)) {
            return entityFieldList;
        }
        DynamicObjectType entryProp = ((EntryProp) property).getDynamicCollectionItemPropertyType();
        DataEntityPropertyCollection propCollection = entryProp.getProperties();
        // 主字段
        this.setSubBasedataProp(entityFieldList, propCollection, property.getName(), null, "1");
        // The config record for this entity id supplies the parent id that setEntityLongName uses
        // to build the display path.
        DynamicObject tplVariableConfig = KeywordMappingServiceHelper.getTplVariableConfig(entityId);
        long parentId = tplVariableConfig.getLong("parentid");
        entityFieldList.forEach(entityField -> {
            entityField.setEntityLocalName(fullEntryName);
            // 分录实体
            entityField.setEntityNumber(entryStr[0]);
            entityField.setEntityId(entityId);
            entityField.setEntityIsEntry(entityIsEntry);
            this.setEntityLongName(entityId, fullEntryName, entityField, parentId, allTplVariableConfigMap);
        });
        return entityFieldList;
    }

    /**
     * 根据表单标识获取所有字段
     *
     * @param formNumber
     * @return
     */
    private List<EContEntityField> getAllColumnByFormNumber(String formNumber, long entityId, String entityNodeText,
                                                            Map<Long, DynamicObject> tplVariableConfigMap) {

        List<EContEntityField> entityFieldList = Lists.newArrayListWithExpectedSize(16);
        // Properties without a display name or alias and multi-basedata properties are skipped.
        // Basedata properties expand into their own fields one level deep, and the rest become one
        // field each, flagged when multi-language.
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(formNumber);
        DataEntityPropertyCollection properties = dataEntityType.getProperties();
        for (IDataEntityProperty property : properties) {
            String name = property.getName();
            if (Objects.isNull(property.getDisplayName()) || HRStringUtils.isEmpty(property.getAlias())) {
                continue;
            }
            if (property instanceof MulBasedataProp) {
                continue;
            }
            String localName = property.getDisplayName().getLocaleValue();
            if (property instanceof BasedataProp) {
                DataEntityPropertyCollection basedatas = ((BasedataProp) property).getComplexType().getProperties();
                // 根据基础资料获取关联字段信息
                setBasedataProp(entityFieldList, basedatas, name, localName);

            } else {
                EContEntityField entityField = new EContEntityField();
                if (property instanceof MuliLangTextProp) {
                    entityField.setIsMuliLang("1");
                }
                entityField.setNumber(name);
                entityField.setLocalName(localName);
                entityFieldList.add(entityField);
            }
        }
        DynamicObject tplVariableConfig = KeywordMappingServiceHelper.getTplVariableConfig(entityId);
        long parentId = tplVariableConfig.getLong("parentid");
        entityFieldList.forEach(entityField -> {
            // An empty node title falls back to the entity's display name for the entity label.
            if (StringUtils.isNotEmpty(entityNodeText)) {
                entityField.setEntityLocalName(entityNodeText);
            } else {
                entityField.setEntityLocalName(dataEntityType.getDisplayName().getLocaleValue());
            }
            entityField.setEntityNumber(formNumber);
            entityField.setEntityId(entityId);
            this.setEntityLongName(entityId, entityNodeText, entityField, parentId, tplVariableConfigMap);
        });
        return entityFieldList;
    }

    /**
     * 设置树节点路径
     *
     * @param entityId
     * @param entityNodeText
     * @param entityField
     * @param parentId
     * @param tplVariableConfigMap
     */
    private void setEntityLongName(long entityId, String entityNodeText, EContEntityField entityField, Long parentId,
                                   Map<Long, DynamicObject> tplVariableConfigMap) {
        // Only the second dot segment of the node text starts the path, for example
        // "Person.Education" gives "Education" and "a.b.c" gives "b". The helper then extends the
        // path from parentId using the config map.
        ArrayList<String> pathList = Lists.newArrayListWithCapacity(16);
        if (entityNodeText.contains(".")) {
            String[] split = entityNodeText.split("\\.");
            pathList.add(split[1]);
        } else {
            pathList.add(entityNodeText);
        }
        String entityPath = KeywordMappingServiceHelper.getdisplayEntityPath(parentId, pathList,
                tplVariableConfigMap);
        entityField.setEntityLongName(entityPath);
    }

    /**
     * At deep "1", basedata children recurse once with deep "0", and at deep "0" they are added as
     * plain fields, so nesting stops at two levels. For example, entry "e", basedata "org" and
     * child "name" give the number "e.org.name". Properties named seq or masterid and
     * multi-basedata properties are skipped.
     */
    private void setSubBasedataProp(List<EContEntityField> entityFieldList, DataEntityPropertyCollection basedatas, String name,
                                    String localName, String deep) {
        for (IDataEntityProperty basedata : basedatas) {
            if (Objects.isNull(basedata.getDisplayName()) || HRStringUtils.isEmpty(basedata.getAlias())) {
                continue;
            }
            if ("seq".equals(basedata.getName())) {
                continue;
            }
            String basedataName = name + "." + basedata.getName();
            // A null local name adds no prefix, so top-level entry fields show bare display names.
            String localPrefix = localName == null ? "" : localName + ".";
            String basedataLocalName = localPrefix + basedata.getDisplayName().getLocaleValue();
            if (HRStringUtils.equals("masterid", basedata.getName())) {
                continue;
            }
            if ("1".equals(deep)) {
                if (basedata instanceof MulBasedataProp) {
                    continue;
                } else if (basedata instanceof BasedataProp) {
                    DataEntityPropertyCollection sonBaseDataProps = ((BasedataProp) basedata).getComplexType().getProperties();
                    // 根据基础资料获取关联字段信息
                    setSubBasedataProp(entityFieldList, sonBaseDataProps, basedataName, basedataLocalName, "0");
                    continue;
                }
                EContEntityField entityField = new EContEntityField();
                if (basedata instanceof MuliLangTextProp) {
                    entityField.setIsMuliLang("1");
                }
                entityField.setNumber(basedataName);
                entityField.setLocalName(basedataLocalName);
                entityFieldList.add(entityField);
            } else {
                if (basedata instanceof MulBasedataProp) {
                    continue;
                }
                EContEntityField entityField = new EContEntityField();
                if (basedata instanceof MuliLangTextProp) {
                    entityField.setIsMuliLang("1");
                }
                entityField.setNumber(basedataName);
                entityField.setLocalName(basedataLocalName);
                entityFieldList.add(entityField);
            }
        }
    }

    /**
     * 根据基础资料获取关联字段信息
     *
     * @param entityFieldList
     * @param basedatas
     * @param name
     * @param localName
     */
    private void setBasedataProp(List<EContEntityField> entityFieldList, DataEntityPropertyCollection basedatas, String name,
                                 String localName) {
        // Expands a basedata property one level. Each child with a display name and alias becomes
        // the field "parent.child", with local name "Parent.Child" built from the display names;
        // masterid is skipped.
        for (IDataEntityProperty basedata : basedatas) {
            if (Objects.isNull(basedata.getDisplayName()) || HRStringUtils.isEmpty(basedata.getAlias())) {
                continue;
            }
            String basedataName = name + "." + basedata.getName();
            if (HRStringUtils.equals("masterid", basedata.getName())) {
                continue;
            }
            String basedataLocalName = localName + "." + basedata.getDisplayName().getLocaleValue();
            EContEntityField entityField = new EContEntityField();
            if (basedata instanceof MuliLangTextProp) {
                entityField.setIsMuliLang("1");
            }
            entityField.setNumber(basedataName);
            entityField.setLocalName(basedataLocalName);
            entityFieldList.add(entityField);
        }
    }

}
