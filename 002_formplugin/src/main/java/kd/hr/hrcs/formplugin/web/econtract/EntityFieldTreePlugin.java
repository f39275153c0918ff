/*
 * Runs a popup that shows a field tree and hands the chosen field back to the form that opened it.
 * afterBindData builds the tree from the "treenodes" JSON custom parameter, or adds a single root
 * node with id "0" when that parameter is blank, and preloads the previous selection. A single
 * click copies the node id and text into the selectfieldvalue and selectfieldname fields. OK or a
 * double click then returns them to the parent as currNodeId and currNodeName through
 * returnDataToParent and closes the view. At OK, a chosen id without a dot counts as a non-field
 * node and is refused.
 */
package kd.hr.hrcs.formplugin.web.econtract;

import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

import org.apache.commons.lang3.StringUtils;

/**
 * 字段选取模板树.
 */
public class EntityFieldTreePlugin extends AbstractFormPlugin
    implements TreeNodeClickListener, TreeNodeCheckListener {
    /**
     * 参数
     */
    public static final String CustParamKey_TreeNodes = "treenodes";
    public static final String SELECT_FIELD_NUMBER = "selectFieldNumber";
    /**
     * 控件
     */
    public static final String Key_btnOK = "btnok";
    public static final String Key_btnCancel = "btncancel";
    public static final String Key_TreeView = "tv_fields";

    private static final String SELECT_FIELD_VALUE = "selectfieldvalue";
    private static final String SELECT_FIELD_NAME = "selectfieldname";

    @Override
    public void initialize() {
        super.initialize();
        // Only the two buttons and tree clicks are wired here; the tree listener goes onto the
        // tv_fields control.
        this.addClickListeners(new String[] {Key_btnOK, Key_btnCancel});

        TreeView tv = (TreeView)this.getView().getControl(Key_TreeView);
        tv.addTreeNodeClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        //获取form参数
        String json = (String)this.getView().getFormShowParameter().
            getCustomParam(CustParamKey_TreeNodes);
        // The caller's previous selection is shown in the two fields, so pressing OK without
        // clicking a node returns it unchanged.
        String oldSelectFieldValue = (String)this.getView().getFormShowParameter().
            getCustomParam(SELECT_FIELD_VALUE);
        String oldSelectFieldName = (String)this.getView().getFormShowParameter().
            getCustomParam(SELECT_FIELD_NAME);
        this.getModel().setValue(SELECT_FIELD_VALUE, oldSelectFieldValue);
        this.getModel().setValue(SELECT_FIELD_NAME, oldSelectFieldName);
        this.getView().updateView(SELECT_FIELD_VALUE);
        this.getView().updateView(SELECT_FIELD_NAME);
        if (StringUtils.isNotBlank(json)) {
            this.fillTreeNodes(json);
        } else {
            addTreeRootNode();
        }
        // The rowindex custom parameter must be present, because the cast unboxes it; for row 0
        // the two selection fields are hidden.
        int rowIndex = (Integer)this.getView().getFormShowParameter().getCustomParam("rowindex");
        if(rowIndex == 0){
          this.getView().setVisible(false, new String[] {SELECT_FIELD_VALUE, SELECT_FIELD_NAME});
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctlSource = (Control)evt.getSource();
        //点击确定
        if (Key_btnOK.equalsIgnoreCase(ctlSource.getKey())) {
            String currNodeId = (String)this.getModel().getValue(SELECT_FIELD_VALUE); //选中字段编码
            String currNodeName = (String)this.getModel().getValue(SELECT_FIELD_NAME); //选中字段名称
            HashMap<String, String> returnMap = Maps.newHashMapWithExpectedSize(2);
            // With nothing selected the parent receives an empty map.
            if (StringUtils.isNotBlank(currNodeId)) {
                boolean contains = currNodeId.contains(".");//没有"."的是选择的树节点根节点
                // The tip keeps the popup open so the user can pick a field node instead.
                if(!contains){
                  this.getView().showTipNotification(ResManager.loadKDString("请选择字段", "TplVariableConfigPlugin_12", "hrmp-hrcs-formplugin", new Object[0]));
                  return;
                }
                returnMap.put("currNodeId", currNodeId);
                returnMap.put("currNodeName", currNodeName);
            }
            this.getView().returnDataToParent(returnMap);
            this.getView().close();
        }else if (Key_btnCancel.equalsIgnoreCase(ctlSource.getKey())) {
            this.getView().close();
        }
    }

    /**
     * 单节点点击.
     */
    public void treeNodeClick(TreeNodeEvent treeNodeEvent) {
        // The node id becomes the stored value, and the text of the tree's focused node becomes
        // the stored name.
        String currNodeValue = (String)treeNodeEvent.getNodeId();
        TreeView treeView = (TreeView)treeNodeEvent.getSource();
        Map<String, Object> focusNode = treeView.getTreeState().getFocusNode();
        this.getModel().setValue(SELECT_FIELD_VALUE, currNodeValue);
        this.getModel().setValue(SELECT_FIELD_NAME, focusNode.get("text"));
    }

    /**
     * 双击处理.
     */
    public void treeNodeDoubleClick(TreeNodeEvent e) {
        String currNodeId = (String)e.getNodeId();
        // The default root id "0" is treated like a blank id, so double-clicking it does nothing.
        if ("0".equals(currNodeId)) {
            currNodeId = "";
        }
        if (StringUtils.isBlank(currNodeId)) {
            return;
        }
        // The name comes from the model, where treeNodeClick stored it, not from the double-click
        // event.
        String currNodeName = (String)this.getModel().getValue(SELECT_FIELD_NAME);
        HashMap<String, String> returnMap = Maps.newHashMapWithExpectedSize(2);
        if (StringUtils.isNotBlank(currNodeId)) {
            returnMap.put("currNodeId", currNodeId);
            returnMap.put("currNodeName", currNodeName);
        }
        this.getView().returnDataToParent(returnMap);
        this.getView().close();
    }

    /**
     * 多选回调.
     */
    public void treeNodeCheck(TreeNodeCheckEvent e) {
        TreeView treeView = (TreeView)e.getSource();
        // The root id "0" is taken out of the checked-id list this handler obtained from the tree
        // state.
        List<String> checkedNodeIds = treeView.getTreeState().getCheckedNodeIds();
        if (checkedNodeIds != null) {
            //不能选根节点
            checkedNodeIds.remove("0");
        }
    }

    /**
     * 初始化树.
     */
    private void fillTreeNodes(String strJson) {
        // The JSON holds one serialized TreeNode, and its child nodes come with it into the tree.
        TreeNode rootNode = SerializationUtils.fromJsonString(strJson, TreeNode.class);
        TreeView tree = (TreeView)this.getView().getControl(Key_TreeView);
        tree.addNode(rootNode);
    }

    /**
     * 添加默认根节点.
     */
    private void addTreeRootNode() {
        // The parent id is blank and the id is "0", which the double-click and check handlers
        // recognise as the root.
        TreeNode root = new TreeNode("", "0",
            ResManager.loadKDString("单据字段列表", "SubEntitySelectFieldList_0", "hrmp-hrcs-formplugin", new Object[0]));
        TreeView tree = (TreeView)this.getView().getControl(Key_TreeView);
        tree.addNode(root);
    }
}
