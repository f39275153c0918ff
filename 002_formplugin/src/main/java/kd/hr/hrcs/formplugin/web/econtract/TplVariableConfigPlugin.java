/*
 * Edits template-variable configuration records (entity hrcs_tplvariableconfig) through an entity
 * tree: each tree node is one record, and clicking a node loads that record's relation rows and
 * filter rule into the form. The page cache carries the shared state. focusNodeId/parentNodeId
 * hold the current node; modifyNodeId/dataId mark edit mode; nextNode/nextParentNode hold a node
 * waiting to be switched to; confirmFlag, deleteFlag and treeNodeClick steer the next event.
 * Operations add, modify, save, delete and cancel move between view mode and edit mode. Leaving an
 * edit with unsaved changes raises a "switchForm" confirm, and its Yes answer re-clicks the
 * waiting node. Adding a child opens a modal form, and its close callback creates one entry record
 * per entry of the chosen entity.
 */
package kd.hr.hrcs.formplugin.web.econtract;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.MetadataReader;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.application.impl.common.HrEntityCommonService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRCloudServiceHelper;
import kd.hr.hbp.common.constants.HRBaseConstants;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.util.HRBaseDataUtils;
import kd.hr.hrcs.bussiness.servicehelper.econtract.KeywordMappingServiceHelper;
import kd.hr.hrcs.common.util.EntityFieldTreeUtil;

import org.apache.commons.lang3.ObjectUtils;

/**
 * hrcs_tplvariableconfig，电子合同参数配置插件类
 */
public class TplVariableConfigPlugin
        extends TplVariableConfigParentPlugin
        implements BeforeF7SelectListener, TreeNodeClickListener {

    /**
     * Written to only by preOpenForm, to log the form id whose caption may be changed.
     */
    private static final Log LOGGER = LogFactory.getLog(TplVariableConfigPlugin.class);

    /**
     * Bound to hrcs_tplvariableconfig and kept for the whole plugin instance; updateEntryName
     * writes through it and compareFilterControls reads the stored rule through it.
     */
    private HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_tplvariableconfig");


    /**
     * Wires every interactive control to this plugin: node clicks on treeviewap, F7 lookups on the
     * child-entity field and on the filter grid, clicks on the two field-name cells, and Enter in
     * the search box. The search listener keeps its state in the page cache, so pressing Enter
     * again with the same text steps to the next match instead of searching again.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView fieldPermTreeView = this.getControl("treeviewap");
        fieldPermTreeView.addTreeNodeClickListener(this);
        BasedataEdit sonEntity = this.getControl("sonentity");
        sonEntity.addBeforeF7SelectListener(this);
        addClickListeners("parentfieldname", "sonfieldname");
        FilterGrid filterGrid = (FilterGrid)this.getView().getControl("filtergridap");
        filterGrid.addBeforeF7SelectListener(this);
        Search search = this.getControl("searchap");
        search.addEnterListener(new SearchEnterListener() {
            @Override
            public void search(SearchEnterEvent see) {
                // Search state lives in the page cache under lastSearchText, searchResult (JSON
                // list of matches) and searchIndex (index of the next match to show).
                IPageCache pageCache = getView().getPageCache();
                TreeView tv = (TreeView)getView().getControl("treeviewap");
                String searchText = see.getText();
                // An empty search text does nothing; the previous result list and index stay in
                // the cache.
                if (StringUtils.isNotEmpty(searchText)){
                    String lastSearchText = pageCache.get("lastSearchText");
                    // lastSearchText is stored only after a search that found matches, so a
                    // repeated text means stepping through an existing result list.
                    if (searchText.equals(lastSearchText)) {
                        String searchResultStr = pageCache.get("searchResult");
                        if (StringUtils.isNotEmpty(searchResultStr)) {
                            List<String[]> searchResult = SerializationUtils.fromJsonStringToList(
                                    searchResultStr, String[].class);
                            // searchIndex is the position of the match to show now. Once it
                            // reaches the list size it wraps to 0: with 3 matches, the stored
                            // index 3 becomes 0, the first match is shown again and 1 is stored.
                            int searchIndex = Integer.parseInt(pageCache.get("searchIndex"));
                            if (searchIndex == searchResult.size()) {
                                searchIndex = 0;
                            }
                            // Each match is a String[] of node text, node id and parent id, in
                            // that order, the same layout as the treeNodeInfos cache entry it was
                            // filtered from.
                            String[] searchInfo = searchResult.get(searchIndex);
                            TreeNode treeNode = new TreeNode();
                            treeNode.setId(searchInfo[1]);
                            treeNode.setParentid(searchInfo[2]);
                            pageCache.put("searchIndex", (searchIndex + 1) + "");
                            // Focusing alone only moves the highlight; treeNodeClick then fires
                            // this plugin's treeNodeClick handler, which loads the record for that
                            // node.
                            tv.focusNode(treeNode);
                            tv.treeNodeClick(treeNode.getParentid(), treeNode.getId());
                        } else {
                            getView().showTipNotification(ResManager.loadKDString("搜索不到符合条件的数据。",
                                    "TplVariableConfigPlugin_9", "hrmp-hrcs-formplugin"));
                        }
                    } else {
                        // A new text rebuilds the match list from every cached node whose text
                        // contains the search text (String.contains, so case-sensitive and
                        // position-independent).
                        List<String[]> treeNodeInfos = SerializationUtils.
                                fromJsonStringToList(pageCache.get("treeNodeInfos"), String[].class);
                        List<String[]> searchResult = new ArrayList<>(treeNodeInfos.size());
                        for (String[] treeNodeInfo : treeNodeInfos) {
                            if (treeNodeInfo[0].contains(searchText)) {
                                searchResult.add(treeNodeInfo);
                            }
                        }
                        if (CollectionUtils.isEmpty(searchResult)) {
                            getView().showTipNotification(ResManager.
                                    loadKDString("搜索不到符合条件的数据。", "TplVariableConfigPlugin_9",
                                            "hrmp-hrcs-formplugin"));
                        } else {
                            // Result list and text are cached only when at least one node matched,
                            // so a failed search leaves the previous search's state in place.
                            pageCache.put("searchResult", SerializationUtils.toJsonString(searchResult));
                            pageCache.put("lastSearchText", searchText);
                            String[] searchInfo = searchResult.get(0);
                            TreeNode treeNode = new TreeNode();
                            treeNode.setId(searchInfo[1]);
                            treeNode.setParentid(searchInfo[2]);
                            // The first match is shown now, so the index of the next match to show
                            // is 1.
                            pageCache.put("searchIndex", "1");
                            tv.focusNode(treeNode);
                            tv.treeNodeClick(treeNode.getParentid(), treeNode.getId());
                        }
                    }
                }
            }
        });
    }

    /**
     * Only the child-entity lookup is narrowed here; the inherited handling runs first for every
     * field, including the filter grid's lookups. The child entity must be one business object, so
     * single selection is forced and the list is limited to base-data and bill models.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        super.beforeF7Select(evt);
        String property = evt.getProperty().getName();
        if (HRStringUtils.equals("sonentity", property)) {
            ListShowParameter showParameter = (ListShowParameter)evt.getFormShowParameter();
            ((ListShowParameter)evt.getFormShowParameter()).setMultiSelect(false);
            String[] types = { "BaseFormModel", "BillFormModel"};
            showParameter.getListFilterParameter().setFilter(new QFilter("modeltype", "in", types));
        }
    }

    /**
     * 处理客户端树节点点击的自定义事件
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        // The client tree control fieldmptreeap reports clicks as a custom event whose JSON
        // arguments carry the clicked node id under "key" and its parent under "parentId". In edit
        // mode the click is not applied at once. It is saved as the waiting node, the tree is
        // redrawn still focused on the node being edited, and then the click is replayed.
        // treeNodeClick can then either switch or raise the unsaved-changes confirm.
        String key = e.getKey();
        e.getEventName();
        if (!"fieldmptreeap".equals(key)) {
            return;
        }
        String msg = e.getEventArgs();
        Map<String, String> clickData = (Map<String, String>)SerializationUtils.fromJsonString(msg, Map.class);
        String nodeId = clickData.get("key");
        String modifyNode = this.getPageCache().get("modifyNodeId");
        if (HRStringUtils.isNotEmpty(modifyNode)) {
            this.getPageCache().put("nextNode", nodeId);
            this.getPageCache().put("nextParentNode", clickData.get("parentId"));
            String focusNodeId = this.getPageCache().get("focusNodeId");
            String parentNodeId = this.getPageCache().get("parentNodeId");
            // The root passed to initEntityTree is the node currently being edited, so the redrawn
            // tree keeps that node selected until the switch is allowed.
            TreeNode root = new TreeNode(parentNodeId, focusNodeId, this.getMainEntityName());
            KeywordMappingServiceHelper.
                    initEntityTree(root, this.getView(),KeywordMappingServiceHelper.getRootId(this.getMainEntity()),
                            getMainEntityName(),"0");
            TreeView tv = (TreeView)this.getView().getControl("treeviewap");
            tv.addTreeNodeClickListener(this);
            tv.focusNode(root);
            this.getView().updateView("treeviewap");
            tv.treeNodeClick(clickData.get("parentId"), nodeId);
        } else {
            // Outside edit mode the clicked node becomes the current node straight away, before
            // the click is replayed.
            this.getPageCache().put("focusNodeId", nodeId);
            this.getPageCache().put("parentNodeId", clickData.get("parentId"));
            TreeView tv = (TreeView)this.getView().getControl("treeviewap");
            // The listener is added again each time before replaying the click, as in the other
            // places that call treeNodeClick from code.
            tv.addTreeNodeClickListener(this);
            tv.treeNodeClick(clickData.get("parentId"), nodeId);
        }
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        FormShowParameter showParameter = e.getFormShowParameter();
        if (HRBaseDataUtils.skipControlPageLabel(showParameter)) {
            return;
        }

        String formId = showParameter.getFormId();

        MetadataReader metadataReader = new MetadataReader();
        // A form number with no entity metadata id stops here, so the log line and caption change
        // are skipped.
        String formIdStr = metadataReader.loadIdByNumber(formId, MetaCategory.Entity);
        if (HRStringUtils.isEmpty(formIdStr)) {
            return;
        }

        LOGGER.info("HRBaseDataTplEdit handleUE formId:" + formId);
        if (HRStringUtils.isNotEmpty(formId) && showParameter instanceof BillShowParameter) {
            List<String> parentEntity = HrEntityCommonService.getInstance().getParentEntity(formId);

            List<String> templateDlgList = Arrays.stream(HRBaseConstants.templateDlg).collect(Collectors.toList());
            for (String templateDlgStr : templateDlgList) {
                // One parent entity in the template-dialog list is enough to leave the caption
                // unchanged.
                if (parentEntity.contains(templateDlgStr)) {
                    return;
                }
            }
            String tittle = ResManager.loadKDString("取值对象配置", "TplVariableConfigPlugin_10",
                    "hrmp-hrcs-formplugin");
            showParameter.setCaption(tittle);

        }


    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        KeywordMappingServiceHelper.saveMainEntity(getMainEntity());
        Map<String, String> formMap = (Map<String, String>) this.getView().
                getFormShowParameter().getCustomParam("mappingEntity");
        if (null == formMap) {
            return;
        }
        controlsVisible();
        String focusNodeId = "";
        String parentNodeId = "";
        // In edit mode the tree is centred on the waiting node (nextNode), not on the node being
        // edited, because a bind follows a switch the user already chose.
        String modifyNode = this.getPageCache().get("modifyNodeId");
        if (HRStringUtils.isNotEmpty(modifyNode)) {
            focusNodeId = this.getPageCache().get("nextNode");
            parentNodeId = this.getPageCache().get("nextParentNode");
        } else {
            focusNodeId = this.getPageCache().get("focusNodeId");
            parentNodeId = this.getPageCache().get("parentNodeId");
        }
        TreeNode root;
        // Both ids must be present; otherwise the tree falls back to the main-entity root, for
        // example on first open when the cache is still empty.
        if (!HRStringUtils.isEmpty(focusNodeId) && !HRStringUtils.isEmpty(parentNodeId)) {
            root = new TreeNode(parentNodeId, focusNodeId, "");
        } else {
            root = this.getRootNode();
        }
        // The treeNodeClick flag ("1" after a plain click, "2" after clicks in edit mode, saves,
        // deletes and adds) is passed through unchanged; it is null before the first click.
        String treeNodeClick = this.getView().getPageCache().get("treeNodeClick");
        KeywordMappingServiceHelper.
                        initEntityTree(root, this.getView(),KeywordMappingServiceHelper.getRootId(this.getMainEntity()),
                                getMainEntityName(),treeNodeClick);
    }

    /* (non-Javadoc)
     * @see kd.bos.form.FormPlugin#afterBindData(java.util.EventObject)
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    /**
     * 根据业务规则显示或者隐藏页面控件
     */
    private void controlsVisible() {
        // Picks one of three layouts. On the main-entity root, or when no entity can be found,
        // only the picture panel and Add are shown. On the node being edited (dataId equals the
        // focus node), the editing panels and Save/Cancel are shown. On any other node, the
        // read-only panels with Modify/Delete/Add are shown. hiddenControls runs first, so each
        // layout starts from every edit button hidden and the editors disabled.
        hiddenControls();
        String dataId = this.getPageCache().get("dataId");
        String focusEntity = getFocusEntity();
        // getFocusEntity returns null only when there is no focus node; equals(null) is then
        // false, so the isEmpty test is what catches that case.
        if (getMainEntity().equals(focusEntity) || HRStringUtils.isEmpty(focusEntity)) {
            this.getView()
                    .setVisible(Boolean.FALSE,"fs_baseinfo","advconap","advconap1","modifyentity","deleteentity");
            this.getView().setVisible(Boolean.TRUE,"pictureflex","addentity");
        } else {
            //如果选中节点在当前编辑中，显示编辑相关界面
            if (HRStringUtils.equals(dataId,getFocusNode())) {
                this.getView().setVisible(Boolean.TRUE,"fs_baseinfo","advconap","advconap1","save","cancel");
                this.getView().setVisible(Boolean.FALSE, "modifyentity","pictureflex","deleteentity","addentity");
                showControls();
                hiddenEntryControls();
            } else {
                this.getView().setVisible(Boolean.TRUE,"fs_baseinfo","advconap","advconap1","modifyentity",
                        "deleteentity","addentity");
                // "1" is getFocusEntity's value for entry nodes, which have no base-info section
                // to show.
                if (HRStringUtils.equals("1",focusEntity)) {
                    this.getView().setVisible(Boolean.FALSE,"fs_baseinfo");
                }
                this.getView().setVisible(Boolean.FALSE,"pictureflex");
            }
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // Removing dataId means any click leaves the editing layout until Modify is pressed again.
        this.getPageCache().remove("dataId");
        String lastTreeNodeId = this.getPageCache().get("focusNodeId");
        String lastTreeNodeParentId = this.getPageCache().get("parentNodeId");
        String confirmFlag = this.getPageCache().get("confirmFlag");
        String modifyNode = this.getPageCache().get("modifyNodeId");
        // Records whether this click happened during an edit ("2") or not ("1"); beforeBindData
        // later passes the flag to the tree builder.
        if (HRStringUtils.isNotEmpty(modifyNode)) {
            this.getView().getPageCache().put("treeNodeClick","2");
        } else {
            this.getView().getPageCache().put("treeNodeClick","1");
        }
        // confirmFlag is "1" only while confirmCallBack replays a click the user already agreed
        // to. The change check is skipped then, or the same confirm would appear again.
        if (!HRStringUtils.equals("1",confirmFlag)) {
            // When there are unsaved changes, checkDataChange has already shown the switchForm
            // confirm. Cancelling the click leaves the form on the edited node until the user
            // answers.
            boolean dataChange = this.checkDataChange();
            if (dataChange) {
                evt.setCancel(true);
                return;
            } else {
                //相等时不显示确定是否修改弹框
                if (HRStringUtils.isNotEmpty(modifyNode)) {
                    // With no changes in edit mode, the waiting node saved by customEvent becomes
                    // the current node, so getFocusNode below returns the clicked node and not the
                    // one that was being edited.
                    lastTreeNodeId = this.getPageCache().get("nextNode");
                    lastTreeNodeParentId = this.getPageCache().get("nextParentNode");
                    this.getPageCache().put("focusNodeId",lastTreeNodeId);
                    this.getPageCache().put("parentNodeId",lastTreeNodeParentId);
                }
                this.getPageCache().remove("modifyNodeId");
            }
        }

        //控制页面的可见性
        if (HRStringUtils.isEmpty(lastTreeNodeParentId)) {
            this.getView().setVisible(Boolean.FALSE,"fs_baseinfo");
        } else {
            this.getView().setVisible(Boolean.TRUE,"fs_baseinfo");
        }
        String focusNode = getFocusNode();
        // Relation rows are cleared before any branch runs, so a root or main-entity node shows no
        // rows from the previously selected record.
        this.getModel().deleteEntryData("entryentity");
        // "0" is the parent id that getRootNode gives the root, so neither an empty id nor "0" has
        // a record to load.
        if (HRStringUtils.isEmpty(focusNode) || "0".equals(focusNode)) {
            controlsVisible();
            this.getView().updateView();
            return;
        }

        //处理实体树被点中的情况，不在进行后续查询的动作
        if (getMainEntity().equals(getFocusEntity()) || HRStringUtils.isEmpty(getFocusEntity())) {
            this.getView().updateView();
            return;
        }
        // Every other node maps one-to-one to a configuration record whose id is the node id.
        DynamicObject tplVariableConfig = KeywordMappingServiceHelper.getTplVariableConfig(focusNode);
        fillFormData(tplVariableConfig);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate)args.getSource();
        String operateKey = op.getOperateKey();
        // Opens the add-child form modally. It copies every custom parameter of this form and adds
        // the parent entity, parent alias, main entity and parent id. Its result comes back in
        // closedCallBack under the action id "addentity".
        if ("addentity".equals(operateKey)) {
            BillShowParameter fsp = new BillShowParameter();
            Map<String, Object> params = new HashMap<>(16);
            Map<String, Object> originalSonCustParams = this.getView().getFormShowParameter().getCustomParams();
            fsp.setCloseCallBack(new CloseCallBack(this, "addentity"));
            params.putAll(originalSonCustParams);
            String focusEntity = this.getFocusEntity();
            DynamicObject tplVariableConfig = null;
            String parentAlias = "";
            // The focus node id must be numeric, since it is parsed with Long.valueOf; the record
            // it names supplies the alias and the parent entity.
            tplVariableConfig = KeywordMappingServiceHelper.getTplVariableConfig(Long.valueOf(this.getFocusNode()));
            parentAlias = tplVariableConfig.getLocaleString("sonentityalias").getLocaleValue();
            // For an entry node the new child hangs off the entry's own parent entity, with the
            // entry's display name as alias. For other nodes the parent is the node's child
            // entity, aliased by its alias or, when that is empty, by the entity's name.
            if (HRStringUtils.equals("1",focusEntity)) {
                params.put("parententity",tplVariableConfig.getDynamicObject("parententity").getString("number"));
                params.put("parentalias",tplVariableConfig.getString("entryname"));
            } else {
                params.put("parententity",focusEntity);
                params.put("parentalias", HRStringUtils.isEmpty(parentAlias)?tplVariableConfig.
                        getDynamicObject("sonentity").getLocaleString("name").getLocaleValue():parentAlias);
            }
            params.put("mainentity", this.getMainEntity());
            params.put("parentid",getFocusNode());
            fsp.setCustomParams(params);
            fsp.setFormId("hrcs_addtplvariableconfig");
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(fsp);
        } else if ("modifyentity".equals(operateKey)) {
            // Modify only changes state: dataId and modifyNodeId both become the focus node, which
            // is what controlsVisible and judgeDataChange test to recognise edit mode.
            this.getView().setVisible(Boolean.FALSE, "modifyentity", "addentity", "deleteentity");
            this.getPageCache().put("dataId", getFocusNode());
            this.getPageCache().put("modifyNodeId", getFocusNode());
            showControls();
            hiddenEntryControls();
        } else if ("save".equals(operateKey)) {
            // Entry nodes are exempt from the parent/child requirement, because checkMustInput
            // passes whenever the focus entity is "1".
            boolean mustInput = checkMustInput();
            if (!mustInput) {
                this.getView().showTipNotification(ResManager.
                        loadKDString("父实体与子实体为必录字段。", "TplVariableConfigPlugin_3",
                                "hrmp-hrcs-formplugin"));
                args.setCancel(true);
                return;
            }
            boolean checkSonEntityRelation = this.checkSonEntityRelation();
            if (!checkSonEntityRelation) {
                this.getView().showTipNotification(ResManager.
                        loadKDString("请设置实体关联关系。", "TplVariableConfigPlugin_4",
                                "hrmp-hrcs-formplugin"));
                args.setCancel(true);
                return;
            }
            FilterGrid filterGrid = (FilterGrid)this.getControl("filtergridap");
            FilterCondition fc = filterGrid.getFilterGridState().getFilterCondition();
            // An empty filter clears the rule; the return leaves args uncancelled, so the save
            // still runs.
            if (fc == null || CollectionUtils.isEmpty(fc.getFilterRow())) {
                setModelVal("rule","");
                return;
            } else {
                // The filter grid's current condition is serialized to JSON into the rule field
                // before the platform saves the model.
                String ruleStr = SerializationUtils.toJsonString(fc);
                if (HRStringUtils.isNotEmpty(ruleStr)) {
                    setModelVal("rule",ruleStr);
                }
            }
        } else if ("deleteentity".equals(operateKey)) {
            // Preset records are blocked before any confirm is shown.
            boolean issyspreset = (boolean)getModelVal("issyspreset");
            if (issyspreset) {
                this.getView().showTipNotification(ResManager.
                        loadKDString("不可删除系统预置数据", "TplVariableConfigPlugin_17",
                                "hrmp-hrcs-formplugin"));
                args.setCancel(true);
                return;
            }
            // The form number custom parameter is handed to the delete operation as the option
            // variable deleteParam.
            String formNumber = (String)this.getView().getFormShowParameter().getCustomParam("formnumber");
            ((AbstractOperate)args.getSource()).getOption().
                    setVariableValue("deleteParam", formNumber);
            // Delete runs in two passes. The first pass (deleteFlag not "1") only shows a confirm
            // and cancels. On Yes, confirmCallBack sets deleteFlag to "1" and invokes the
            // operation again; this time neither branch matches, so the delete goes ahead.
            // afterDoOperation removes the flag whatever the outcome.
            String deleteFlag = this.getPageCache().get("deleteFlag");
            // checkDelete is false when the record has child records, and the warning then says
            // the children will be deleted too; without children the plain irreversible-delete
            // warning is shown.
            if (!checkDelete() && !"1".equals(deleteFlag)) {
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("confirmdelete", this);
                String strs = ResManager.
                        loadKDString("删除该业务对象将会同时删除它的子业务对象，确定删除吗？",
                                "TplVariableConfigPlugin_7",
                                "hrmp-hrcs-formplugin");
                this.getView()
                        .showConfirm(strs, MessageBoxOptions.OKCancel, confirmCallBacks);
                args.setCancel(true);
                return;
            } else if (checkDelete() && !"1".equals(deleteFlag)) {
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("confirmdelete", this);
                String strs = ResManager.
                        loadKDString("删除该业务对象后将无法恢复，确定删除吗？",
                                "TplVariableConfigPlugin_16",
                                "hrmp-hrcs-formplugin");
                this.getView()
                        .showConfirm(strs, MessageBoxOptions.OKCancel, confirmCallBacks);
                args.setCancel(true);
            }
        } else if ("cancel".equals(operateKey)) {
            // The waiting node is set to the current node, so if the user picks "exit directly" in
            // the confirm, confirmCallBack reloads this same node and the edits are dropped.
            this.getPageCache().put("nextNode",this.getPageCache().get("focusNodeId"));
            this.getPageCache().put("nextParentNode",this.getPageCache().get("parentNodeId"));
            // The confirm raised here shares the switchForm callback id with node switching, and
            // the Cancel operation is stopped until the user answers.
            boolean dataChange = checkCancelDataChange();
            if (dataChange) {
                args.setCancel(true);
            } else {
                // With nothing changed, leaving edit mode only needs the two edit-mode keys
                // removed and the view refreshed.
                this.getPageCache().remove("dataId");
                this.getPageCache().remove("modifyNodeId");
                this.getView().updateView();
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        super.afterDoOperation(afterDoOperationEventArgs);
        if (HRStringUtils.equals(afterDoOperationEventArgs.getOperateKey(),
                "deleteentity")) {
            if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                // The deleted node no longer exists, so the root is focused and clicked and the
                // cache is pointed at it. createNewData(null) then replaces the deleted record in
                // the model.
                TreeNode root = this.getRootNode();
                TreeView tv = (TreeView)this.getView().getControl("treeviewap");
                tv.focusNode(root);
                tv.treeNodeClick(root.getParentid(),root.getId());
                this.getPageCache().put("focusNodeId",root.getId());
                this.getPageCache().put("parentNodeId",root.getParentid());
                this.getPageCache().remove("deleteFlag");
                this.getModel().createNewData(null);
                this.getView().getPageCache().put("treeNodeClick","2");
                this.getView().updateView();
            } else {
                this.getPageCache().remove("deleteFlag");
            }
        } else if (HRStringUtils.equals(afterDoOperationEventArgs.getOperateKey(),
                "save")) {
            if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                // The rule field is refilled from the filter grid after the save, so the model
                // matches what the grid shows.
                setModelVal("rule", getFilterCondition());
                this.getView().setVisible(Boolean.TRUE, "modifyentity", "addentity", "deleteentity");
                this.getPageCache().remove("dataId");
                this.getPageCache().remove("modifyNodeId");
                hiddenControls();
                // Runs after the view is reset, using the saved record's id from the operation
                // result.
                updateEntryName(afterDoOperationEventArgs);
                this.getView().getPageCache().put("treeNodeClick","2");
                KeywordMappingServiceHelper.updateModelUpgradFlag(getMainEntity(), "1");
                this.getView().updateView();
            }
        }
    }

    /**
     * 将保存完后返回的id，通过id找到当前entity下的子集合
     * 找到子集合后用实体的展示名称重新组成entryname，并更新数据库
     *
     * @param afterDoOperationEventArgs
     */
    private void updateEntryName(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // When a non-entry record is saved, its entry children take the new display name. Children
        // whose isentry is "1" get the entryname display name + "." + the second dot-separated
        // segment of the old name: with alias "Staff", "Employee.Education" becomes
        // "Staff.Education". A name with more segments keeps only the second one. The children are
        // found by the first saved primary key.
        DynamicObject[] entityByParentId = KeywordMappingServiceHelper.
                findEntityByParentId((Long)afterDoOperationEventArgs.getOperationResult().
                        getSuccessPkIds().get(0));
        DynamicObject tplVariableConfig = KeywordMappingServiceHelper.
                getTplVariableConfig((Long)afterDoOperationEventArgs.getOperationResult().
                        getSuccessPkIds().get(0));
        String parentIsEntry = tplVariableConfig.getString("isentry");
        // An entry record's own children keep their names unchanged.
        if ("1".equals(parentIsEntry)) {
            return;
        }
        String name = getShowName(tplVariableConfig);
        for (DynamicObject dynamicObject : entityByParentId) {
            String isEntry = dynamicObject.getString("isentry");
            if ("1".equals(isEntry)) {
                String entryName = dynamicObject.getString("entryname");
                String[] split = entryName.split("\\.");
                String newEntryName = name + "." + split[1];
                dynamicObject.set("entryname", newEntryName);
                // Each renamed child is written back separately through the class-level service
                // helper.
                this.serviceHelper.updateOne(dynamicObject);
            }
        }

    }

    /**
     * 获取实体的展示名称
     *
     * @param tplVariableConfig
     */
    private String getShowName(DynamicObject tplVariableConfig) {
        // Gives the name used as the prefix of child entry names, falling back from the alias to
        // the child entity's name to its number. An alias counts only when it has at least one
        // language value and the current-language value is non-empty; the child entity's name is
        // tested the same way. Only the number needs no such test, but the record must have a
        // child entity.
        ILocaleString localeString = tplVariableConfig.getLocaleString("sonentityalias");
        String name;
        //判断别名是否为空，空取子实体名称，名称也为空取子实体编码
        if (null != localeString && 0 != localeString.size()
                && !HRStringUtils.isEmpty(localeString.getLocaleValue())) {
            name = localeString.getLocaleValue();
        } else {
            ILocaleString sonLocal = tplVariableConfig.getDynamicObject("sonentity").getLocaleString("name");
            if (sonLocal != null && 0 != sonLocal.size()
                    && !HRStringUtils.isEmpty(sonLocal.getLocaleValue())) {
                name = sonLocal.getLocaleValue();
            } else {
                name = tplVariableConfig.getDynamicObject("sonentity").getString("number");
            }
        }
        return name;
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control)evt.getSource();
        String key = source.getKey();
        if ("parentfieldname".equals(key)) {
            String focusNode = getFocusNode();
            DynamicObject tplVariableConfig = KeywordMappingServiceHelper.getTplVariableConfig(focusNode);
            // A parentid of 0 means the record hangs directly under the main entity, so the
            // parent-side fields come from the main entity.
            long aLong = tplVariableConfig.getLong("parentid");
            if (aLong == 0) {
                this.showFieldForm(buildTreeNodesByEntityType(this.getMainEntity(), "", ""),getMainEntity(),
                        "parentfieldname");
            } else {
                DynamicObject parent = KeywordMappingServiceHelper.getTplVariableConfig(tplVariableConfig.get("parentid"));
                // Under an entry parent, the entrynumber "entity.entry" is split. The picker then
                // shows that entity's fields with the entry given as the third argument of
                // buildTreeNodesByEntityType.
                if (HRStringUtils.equals("1", parent.getString("isentry"))) {
                    String entryNumber = parent.getString("entrynumber");
                    String[] split = entryNumber.split("\\.");
                    this.showFieldForm(buildTreeNodesByEntityType(split[0], "", split[1]), split[0], "parentfieldname");
                } else {
                    String number = tplVariableConfig.getDynamicObject("parententity").getString("number");
                    this.showFieldForm(buildTreeNodesByEntityType(number, "", ""), number, "parentfieldname");
                }
            }
        } else if ("sonfieldname".equals(key)) {
            DynamicObject entity = (DynamicObject)this.getModel().getValue("sonentity");
            // Entry records store an entrynumber, and their child-side field is always "id" (see
            // fillFormData), so no picker is opened for them.
            String entryNumber = (String)this.getModel().getValue("entrynumber");
            if (!HRStringUtils.isEmpty(entryNumber)) {
                return;
            }
            if (ObjectUtils.isEmpty(entity) && HRStringUtils.isEmpty(entryNumber)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择子业务对象",
                        "TplVariableConfigPlugin_1", "hrmp-hrcs-formplugin"));
                return;
            }
            String number = entity.getString("number");
            this.showFieldForm(buildTreeNodesByEntityType(number, "", ""), number, "sonfieldname");
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();

        if (actionId.contains("addentity")) {
            HashMap<String, Object> returnData = (HashMap<String, Object>)closedCallBackEvent.getReturnData();
            // An empty map means the modal closed without adding anything, so the tree is left
            // unchanged.
            if (Objects.isNull(returnData) || returnData.size() == 0) {
                return;
            }
            String number = (String)returnData.get("number");
            Object id = returnData.get("id");
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(number);
            DataEntityPropertyCollection properties = dataEntityType.getProperties();
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_tplvariableconfig");
            DynamicObject parentDy = serviceHelper.queryOne(id);
            for (IDataEntityProperty property : properties) {
                if (property instanceof EntryProp) {
                    // An entry is skipped when it has no display name, its item type has an empty
                    // alias, or the entity has no display name.
                    String alias = ((EntryProp)property).getDynamicCollectionItemPropertyType().getAlias();
                    if (Objects.isNull(property.getDisplayName())
                            || HRStringUtils.isEmpty(alias)
                            || Objects.isNull(dataEntityType.getDisplayName())) {
                        continue;
                    }
                    DynamicObject dynamicObject = serviceHelper.generateEmptyDynamicObject();
                    // Status, creator, enable flag and control strategy are copied from the record
                    // just created, so the generated entry records match it.
                    dynamicObject.set("status", parentDy.get("status"));
                    dynamicObject.set("creator", parentDy.get("creator"));
                    dynamicObject.set("enable", parentDy.get("enable"));
                    dynamicObject.set("ctrlstrategy", parentDy.get("ctrlstrategy"));
                    dynamicObject.set("parententity", number);
                    dynamicObject.set("mainentity", getMainEntity());
                    dynamicObject.set("parentid", id);
                    dynamicObject.set("createorg", getOrgRootId());
                    //实体名称，为空时取实体编码
                    String entityName = dataEntityType.getDisplayName().getLocaleValue();
                    String entityDisName = HRStringUtils.isEmpty(entityName)
                            ? dataEntityType.getName() : entityName;
                    //分录名称，为空时取分录编码
                    String entryName = property.getDisplayName().getLocaleValue();
                    String entryDisName = HRStringUtils.isEmpty(entryName)
                            ? property.getName() : entryName;
                    // When the new record's alias has any language values, it becomes the prefix.
                    // For entity "Employee" with entry "Education", the alias "Staff" gives
                    // "Staff.Education"; with no alias values, "Employee.Education" is used.
                    ILocaleString localeString = parentDy.getLocaleString("sonentityalias");
                    //有父级别名时用别名拼接，否则用实体名称拼接
                    String entryText = (localeString != null && 0 != localeString.size())
                            ? localeString.getLocaleValue() + "." + entryDisName : entityDisName + "." + entryDisName;
                    dynamicObject.set("entryname", entryText);
                    // entrynumber always uses entity and entry numbers ("entity.entry"), whatever
                    // the display text; click and getFilterField split it at the dot.
                    dynamicObject.set("entrynumber", dataEntityType.getName() + "." + property.getName());
                    dynamicObject.set("isentry", "1");
                    DynamicObjectCollection dynamicObjectCollection = dynamicObject
                            .getDynamicObjectCollection("entryentity");
                    // Each entry record gets exactly one relation row joining id to id with the
                    // condition "equals", which is why hiddenEntryControls locks the rows of entry
                    // nodes.
                    DynamicObject entryDy = serviceHelper.generateEmptyEntryDynamicObject("entryentity");
                    entryDy.set("parentfield", "id");
                    entryDy.set("parentfieldname", "id");
                    entryDy.set("sonfieldname", "id");
                    entryDy.set("sonfield", "id");
                    entryDy.set("seq", 1);
                    entryDy.set("fieldcondition", ResManager.loadKDString("等于",
                            "TplVariableConfigPlugin_2", "hrmp-hrcs-formplugin"));
                    dynamicObjectCollection.add(entryDy);
                    dynamicObject.set("entryentity", dynamicObjectCollection);
                    serviceHelper.saveOne(dynamicObject);
                }
            }
            TreeView tv = (TreeView)this.getView().getControl("treeviewap");
            // The new node sits under the node that was current when Add was pressed, with the new
            // record's id and its alias as text.
            TreeNode focusNode = new TreeNode(this.getFocusNode(), id.toString(),
                    parentDy.getLocaleString("sonentityalias").getLocaleValue());

            //刷新树
            this.getPageCache().put("nextNode",focusNode.getId());
            this.getPageCache().put("nextParentNode",focusNode.getParentid());
            this.getPageCache().put("focusNodeId", focusNode.getId());
            this.getPageCache().put("parentNodeId", focusNode.getParentid());
            this.getView().getPageCache().put("treeNodeClick","2");
            KeywordMappingServiceHelper.initEntityTree(focusNode,this.getView(),
                    KeywordMappingServiceHelper.getRootId(this.getMainEntity()),this.getMainEntityName(),
                    this.getView().getPageCache().get("treeNodeClick"));
            tv.addTreeNodeClickListener(this);
            // Replaying the click runs treeNodeClick, which loads the new record into the form.
            tv.treeNodeClick(focusNode.getParentid(), focusNode.getId());

            hiddenControls();
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        if ("switchForm".equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(evt.getResult())) {
                String modifyNode = this.getPageCache().get("modifyNodeId");
                String lastTreeNodeId = "";
                String lastTreeNodeParentId = "";
                if (HRStringUtils.isNotEmpty(modifyNode)) {
                    lastTreeNodeId = this.getPageCache().get("nextNode");
                    lastTreeNodeParentId = this.getPageCache().get("nextParentNode");
                } else {
                    lastTreeNodeId = this.getPageCache().get("focusNodeId");
                    lastTreeNodeParentId = this.getPageCache().get("parentNodeId");
                }
                this.getPageCache().put("focusNodeId",lastTreeNodeId);
                this.getPageCache().put("parentNodeId",lastTreeNodeParentId);
                TreeView treeView = (TreeView)this.getView().getControl("treeviewap");
                treeView.addTreeNodeClickListener(this);
                TreeNode focusNode = new TreeNode(lastTreeNodeParentId, lastTreeNodeId, null);
                treeView.focusNode(focusNode);
                // confirmFlag is set only around this one click call, so treeNodeClick skips the
                // change check that raised this confirm; both keys are removed right after the
                // click call returns.
                this.getPageCache().put("confirmFlag","1");
                treeView.treeNodeClick(lastTreeNodeParentId,lastTreeNodeId);
                this.getPageCache().remove("confirmFlag");
                this.getPageCache().remove("modifyNodeId");
            }
        } else if ("confirmdelete".equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(evt.getResult())) {
                // Marks the second delete pass, so beforeDoOperation lets the operation through
                // instead of asking again.
                this.getPageCache().put("deleteFlag", "1");
                this.getView().invokeOperation("deleteentity");
            }
        }
    }

    /**
     * 获取根节点
     */
    private TreeNode getRootNode() {
        // The root's parent id "0" is the value treeNodeClick treats as having no record to load.
        String rootId = KeywordMappingServiceHelper.getRootId(this.getMainEntity());
        return new TreeNode("0", rootId, this.getMainEntityName());
    }

    /**
     * 隐藏某些控件
     */
    private void hiddenControls() {
        // Returns the form to read-only: row-editing buttons and Save/Cancel hidden, and the
        // filter grid, rows and base info disabled.
        this.getView().setVisible(Boolean.FALSE, "addentry", "deleteentry", "up", "down", "save","cancel");
        this.getView().setEnable(Boolean.FALSE, "filtergridap","entryentity","fs_baseinfo");
    }

    private void showControls() {
        // Preset records can still have their filter and base info edited, but their relation rows
        // are locked and their row buttons hidden; other records are fully editable.
        boolean issyspreset = (boolean)this.getModelVal("issyspreset");
        if (issyspreset) {
            this.getView().setVisible(Boolean.FALSE, "addentry", "deleteentry", "up", "down");
            this.getView().setVisible(Boolean.TRUE, "save","cancel");
            this.getView().setEnable(Boolean.FALSE, "entryentity");
            this.getView().setEnable(Boolean.TRUE, "filtergridap","fs_baseinfo");
        } else {
            this.getView().setVisible(Boolean.TRUE, "addentry", "deleteentry", "up", "down", "save","cancel");
            this.getView().setEnable(Boolean.TRUE, "filtergridap","entryentity","fs_baseinfo");
        }
    }

    private void hiddenEntryControls() {
        // Applied after showControls in edit mode, so on entry nodes it overrides the row
        // settings: base info hidden and the single id-to-id row locked.
        if (HRStringUtils.equals("1", getFocusEntity())) {
            this.getView().setVisible(Boolean.FALSE,"fs_baseinfo");
            this.getView().setVisible(Boolean.FALSE, "addentry", "deleteentry", "up", "down");
            this.getView().setEnable(Boolean.FALSE, "entryentity");
        }
    }

    /**
     * 获取树的当前焦点节点
     */
    private String getFocusNode() {
        // Falls back to the main entity's root id, so callers get a record id even before any node
        // has been clicked.
        String focusNodeId = this.getPageCache().get("focusNodeId");
        if (HRStringUtils.isEmpty(focusNodeId)) {
            focusNodeId = KeywordMappingServiceHelper.getRootId(this.getMainEntity());
        }
        return focusNodeId;
    }

    /**
     * 获取主实体编码
     */
    private String getMainEntity() {
        // The mappingEntity custom parameter maps main-entity number to display name. The key of
        // the last entry iterated is returned, so a one-entry map such as {"a_entity": "A"} gives
        // "a_entity"; without the parameter, "" is returned.
        Map<String, String> formMap = (Map<String, String>)this.getView()
                .getFormShowParameter().getCustomParam("mappingEntity");
        if (null == formMap) {
            return "";
        }
        String mainNumber = "";
        for (Map.Entry<String, String> entry : formMap.entrySet()) {
            mainNumber = entry.getKey();
        }
        return mainNumber;
    }

    /**
     * 获取主实体名称
     */
    private String getMainEntityName() {
        // Same walk as getMainEntity, returning the value of the last entry; with a one-entry map
        // this is the name matching getMainEntity's number.
        Map<String, String> formMap = (Map<String, String>)this.getView()
                .getFormShowParameter().getCustomParam("mappingEntity");
        if (null == formMap) {
            return "";
        }
        String value = "";
        for (Map.Entry<String, String> entry : formMap.entrySet()) {
            value = entry.getValue();
        }
        return value;

    }

    /**
     * 获取当前树的节点实体number，分录节点返回"1"
     */
    private String getFocusEntity() {
        // Returns "1" for records with no child entity, the marker the rest of the class uses for
        // entry nodes, and the child entity's number otherwise. Null is returned only for an empty
        // focus node id.
        String focusNode = getFocusNode();
        if (HRStringUtils.isEmpty(focusNode)) {
            return null;
        } else {
            DynamicObject tplVariableConfig = KeywordMappingServiceHelper.
                    getTplVariableConfig(focusNode);
            DynamicObject dynamicObject = tplVariableConfig.getDynamicObject("sonentity");
            return dynamicObject == null ? "1" : tplVariableConfig.
                    getDynamicObject("sonentity").getString("number");
        }
    }

    /**
     * 填充页面中的各种数据，在节点被点中的时候
     *
     * @param tplVariableConfig
     */
    private void fillFormData(DynamicObject tplVariableConfig) {
        // Loads a record into the form after building display names for its relation rows. A row's
        // stored field is prefixed with its entity number, parent "a_bill" with field "empid"
        // giving "a_bill.empid", and that path is resolved to a display name. The rows are filled
        // before createNewData so the model shows them; records with no parent entity skip the
        // naming.
        DynamicObjectCollection entryentity = tplVariableConfig.getDynamicObjectCollection("entryentity");
        if (tplVariableConfig.getDynamicObject("parententity") != null) {
            String parentNumber = tplVariableConfig.getDynamicObject("parententity").getString("number");
            String isEntry = tplVariableConfig.getString("isentry");
            String sonNumber = "";
            // Entry records use their entity.entry number for the child side, but their child-side
            // name is forced to "id" in the loop below.
            if (HRStringUtils.equals("1", isEntry)) {
                sonNumber = tplVariableConfig.getString("entrynumber");
            } else {
                sonNumber = tplVariableConfig.getDynamicObject("sonentity").getString("number");
            }
            for (DynamicObject dynamicObject : entryentity) {
                String parentField = dynamicObject.getString("parentfield");
                String sonField = dynamicObject.getString("sonfield");
                String parentFieldLang = parentNumber + "." + parentField;
                String sonFieldLang = sonNumber + "." + sonField;
                dynamicObject.set("parentfieldname",
                        EntityFieldTreeUtil.getDisplayNameContainsEntry(parentFieldLang, Boolean.FALSE));
                if (HRStringUtils.equals("1", isEntry)) {
                    dynamicObject.set("sonfieldname", "id");
                } else {
                    dynamicObject.set("sonfieldname",
                            EntityFieldTreeUtil.getDisplayNameContainsEntry(sonFieldLang, Boolean.FALSE));
                }
                dynamicObject.set("fieldcondition", ResManager.loadKDString("等于",
                        "TplVariableConfigPlugin_2", "hrmp-hrcs-formplugin"));
            }
        }
        this.getModel().createNewData(tplVariableConfig);
        // The filter grid is set up after the model is loaded, and the view is refreshed once both
        // are in place.
        initFilterGrid(tplVariableConfig);
        this.getView().updateView();
    }

    /**
     * 初始化高级条件
     *
     * @param tplVariableConfig
     */
    private void initFilterGrid(DynamicObject tplVariableConfig) {
        // Sets the filter grid's entity, columns and value for a record. Entry records, which have
        // no child entity, filter on the parent entity, limited to columns of that entry. Other
        // records filter on the child entity's header fields. A record with neither entity returns
        // before any grid value is set.
        DynamicObject sonentity = tplVariableConfig.getDynamicObject("sonentity");
        String rule = tplVariableConfig.getString("rule");
        FilterGrid filterGrid = (FilterGrid)this.getView().getControl("filtergridap");

        DynamicObject parententity = tplVariableConfig.getDynamicObject("parententity");
        if (null == sonentity) {
            if (null == parententity) {
                return;
            }
            filterGrid.setEntityNumber(parententity.getString("number"));
            String idByNumber = MetadataDao.getIdByNumber(parententity.getString("number"), MetaCategory.Form);
            getMetaData(idByNumber);
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(parententity.getString("number"));
            List<Map<String, Object>> fieldColumns = EntityTypeUtil.getInstance().getFilterColumns(entityType);
            List<Map<String, Object>> filterField = getFilterField(fieldColumns, tplVariableConfig, "1");
            filterGrid.setFilterColumns(filterField);
        } else {
            filterGrid.setEntityNumber(sonentity.getString("number"));
            String idByNumber = MetadataDao.getIdByNumber(sonentity.getString("number"), MetaCategory.Form);
            getMetaData(idByNumber);
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(sonentity.getString("number"));
            List<Map<String, Object>> fieldColumns = EntityTypeUtil.getInstance().getFilterColumns(entityType);
            List<Map<String, Object>> filterField = getFormHeadField(fieldColumns, sonentity.getString("number"));
            filterGrid.setFilterColumns(filterField);
        }
        // A stored rule is parsed back into the grid; otherwise an empty condition replaces any
        // condition left from the previous node.
        if (HRStringUtils.isNotEmpty(rule)) {
            FilterCondition fc = SerializationUtils.fromJsonString(rule, FilterCondition.class);
            filterGrid.SetValue(fc);
        } else {
            filterGrid.SetValue(new FilterCondition());
        }
    }

    /**
     * 过滤出当前需要的取值字段
     *
     * @param fieldColumns
     * @param tplVariableConfig
     * @param entryFlag
     * @return
     */
    private List<Map<String, Object>> getFilterField(List<Map<String, Object>> fieldColumns,
                                                     DynamicObject tplVariableConfig, String entryFlag) {
        // Only the "1" (entry) mode is handled; any other flag returns null. Columns are kept when
        // their entryEntity equals the entry part of entrynumber and removeNotHrEntity accepts
        // them against the set of HR cloud ids. For entrynumber "a_bill.entry1", only columns of
        // "entry1" can pass.
        if ("1".equals(entryFlag)) {
            String entryNumber = tplVariableConfig.getString("entrynumber");
            String[] split = entryNumber.split("\\.");
            Set<String> allHRCloudId = HRCloudServiceHelper.getAllHRCloudId();
            List<Map<String, Object>> fieldList = fieldColumns.stream().filter(
                    fieldMap -> {
                        String entryEntity = (String)fieldMap.get("entryEntity");
                        if (HRStringUtils.equals(entryEntity, split[1])) {
                            return removeNotHrEntity(fieldMap, allHRCloudId);
                        }
                        return false;
                    }
            ).collect(Collectors.toList());
            return fieldList;
        }
        return null;
    }

    /**
     * 切换节点时检测页面是否发生变化
     */
    private boolean checkDataChange() {
        // Used when switching nodes. If judgeDataChange finds unsaved changes, it shows a confirm
        // with "back to save" on Cancel and "switch directly" on Yes under callback id switchForm.
        // The result tells treeNodeClick to cancel the click.
        boolean isChange = judgeDataChange();
        // 如果有修改的话需要弹出选择操作
        if (isChange) {
            Map<Integer, String> btnNameMaps = new HashMap<>(16);
            btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("返回保存",
                    "TplVariableConfigPlugin_13", "hrmp-hrcs-formplugin"));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("直接切换",
                    "TplVariableConfigPlugin_14", "hrmp-hrcs-formplugin"));
            String msg = ResManager.
                    loadKDString("检测到您有更改内容，是否不保存直接切换业务对象？若不保存，将丢失这些更改。",
                            "TplVariableConfigPlugin_15", "hrmp-hrcs-formplugin");
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("switchForm", this);
            final MessageBoxOptions options =
                    MessageBoxOptions.OKCancel;
            this.getView().showConfirm(msg, "", options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
        }
        return isChange;
    }

    /**
     * 取消编辑时检测页面是否发生变化
     */
    private boolean checkCancelDataChange() {
        // Same as checkDataChange but worded for leaving edit mode; it shares the switchForm
        // callback id, so Yes reloads the waiting node that the cancel branch set to the current
        // node.
        boolean isChange = judgeDataChange();
        // 如果有修改的话需要弹出选择操作
        if (isChange) {
            Map<Integer, String> btnNameMaps = new HashMap<>(16);
            btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("返回编辑",
                    "DisplaySchemePlugin_14", "hrmp-hrcs-formplugin"));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("直接退出",
                    "DisplaySchemePlugin_15", "hrmp-hrcs-formplugin"));
            String msg = ResManager.
                    loadKDString("检测到您有更改内容，是否不保存直接退出？若不保存，将丢失这些更改。",
                            "DisplaySchemePlugin_16", "hrmp-hrcs-formplugin");
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("switchForm", this);
            final MessageBoxOptions options =
                    MessageBoxOptions.OKCancel;
            this.getView().showConfirm(msg, "", options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
        }
        return isChange;
    }

    private boolean judgeDataChange() {
        // Both tests need modifyNodeId, so outside edit mode nothing counts as changed and
        // switching never prompts.
        String modifyNode = this.getPageCache().get("modifyNodeId");
        //仅在编辑状态下判断数据或高级条件是否发生变化
        boolean isChange = this.getModel().getDataChanged() && HRStringUtils.isNotEmpty(modifyNode);
        boolean filterChange = compareFilterControls(modifyNode)
                && HRStringUtils.isNotEmpty(modifyNode);
        return isChange || filterChange;
    }

    /**
     * 比较页面中的高级动态条件是否发生改变
     */
    private boolean compareFilterControls(String modifyNode) {
        // Compares the stored rule of the record being edited with the grid's current condition.
        // Both are turned into QFilters on the same entity and their serialized strings are
        // compared. JSON that differs only in layout but gives the same filter therefore counts as
        // unchanged. An empty rule on either side becomes the filter 1 = 1, so two empty sides
        // compare equal.
        if (HRStringUtils.isEmpty(modifyNode)) {
            return false;
        }
        DynamicObject dynamicObject = this.serviceHelper.queryOne(modifyNode);
        String rule = dynamicObject.getString("rule");
        String filterCondition = getFilterCondition();
        DynamicObject sonEntity = dynamicObject.getDynamicObject("sonentity");
        String entity = "";
        // For entry records the filter entity is the entity part of entrynumber, matching the
        // parent entity initFilterGrid uses for them.
        if (null == sonEntity) {
            String entryNumber = dynamicObject.getString("entrynumber");
            String[] split = entryNumber.split("\\.");
            entity = split[0];
        } else {
            entity = sonEntity.getString("number");
        }
        QFilter newQFilter;
        if (HRStringUtils.isEmpty(filterCondition)) {
            newQFilter = new QFilter("1", "=", "1");
        } else {
            newQFilter = KeywordMappingServiceHelper.convertJsonToQFilter(entity, filterCondition);
        }

        QFilter oldQFilter;
        if (HRStringUtils.isEmpty(rule)) {
            oldQFilter = new QFilter("1", "=", "1");
        } else {
            oldQFilter = KeywordMappingServiceHelper.convertJsonToQFilter(entity, rule);
        }
        String newQFilterStr = newQFilter.toSerializedString();
        String oldQFilterStr = oldQFilter.toSerializedString();
        boolean equals = oldQFilterStr.equals(newQFilterStr);
        if (!equals) {
            return true;
        }
        return false;
    }

    /**
     * Returns the grid's condition as JSON, or "" when there is no condition or it has no rows, so
     * an empty grid and a cleared rule look the same.
     */
    private String getFilterCondition() {
        FilterGrid filterGrid = (FilterGrid)this.getView().getControl("filtergridap");
        FilterCondition fc = filterGrid.getFilterGridState().getFilterCondition();
        if (fc == null || CollectionUtils.isEmpty(fc.getFilterRow())) {
            return "";
        } else {
            String ruleStr = SerializationUtils.toJsonString(fc);
            if (HRStringUtils.isNotEmpty(ruleStr)) {
                return ruleStr;
            }
        }
        return "";
    }

    /**
     * Parent and child entity are both required, except on entry nodes, whose child side is fixed.
     */
    private boolean checkMustInput() {
        DynamicObject parentEntity = (DynamicObject)this.getView().getModel().getValue("parententity");
        DynamicObject sonEntity = (DynamicObject)this.getView().getModel().getValue("sonentity");
        if (!HRStringUtils.equals("1", getFocusEntity())) {
            if (null == parentEntity || null == sonEntity) {
                return false;
            }
        }
        return true;
    }

    /**
     * 判断当前数据是否没有子节点
     *
     * @return
     */
    private boolean checkDelete() {
        // True when no configuration record has the current model's primary key as parent (null or
        // empty result); beforeDoOperation picks the delete warning from this.
        Long pkValue = (Long)this.getModel().getDataEntity().getPkValue();
        DynamicObject[] entityByParentId = KeywordMappingServiceHelper.findEntityByParentId(pkValue);
        if (null != entityByParentId && entityByParentId.length > 0) {
            return false;
        }
        return true;
    }


}
