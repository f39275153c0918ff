/*
 * Drives a field-picker dialog built on a tree control: the caller passes custom parameters for a
 * serialized tree, a multi-select flag, a row index and any earlier selection. In single mode, a
 * click stores the node id and text in two model fields, and OK or a double-click returns them to
 * the parent as a map. In multi mode, OK returns only the selected nodes that are not parents.
 * initialize registers the listeners, beforeBindData sets the selection mode, and afterBindData
 * loads the earlier selection and the tree. Each return path closes the view.
 */
package kd.hr.hrcs.formplugin.web.activity;

import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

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
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;

import org.apache.commons.lang3.StringUtils;

@ExcludeFromJacocoGeneratedReport
public class ActivityFieldTreePlugin  extends AbstractFormPlugin implements TreeNodeClickListener, TreeNodeCheckListener {
    // <editor-fold defaultstate="collapsed" desc=" 成员变量 ">
    /**
     *  字段树节点的JSON串
     */
    public static final String CustParamKey_TreeNodes = "treenodes";
    public static final String SELECT_FIELD_NUMBER = "selectFieldNumber";

    /**
     * 确认按钮
     */
    public static final String Key_btnOK = "btnok";
    /**
     * 取消按钮
     */
    public static final String Key_btnCancel = "btncancel";
    /**
     * 字段树
     */
    public static final String Key_TreeView = "tv_fields";
    /**
     * Used both as the custom parameter key for the earlier selection and as the model field that
     * holds the current node id.
     */
    private static final String SELECT_FIELD_VALUE = "selectfieldvalue";
    private static final String SELECT_FIELD_NAME = "selectfieldname";

    private static final String ACTIVITY_ID = "activityid";

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc=" 重写方法 ">
    @Override
    public void initialize(){
        super.initialize();

        // 确认取消按钮事件
        this.addClickListeners(Key_btnOK, Key_btnCancel);

        // 树点击事件
        TreeView tv = this.getView().getControl(Key_TreeView);
        // Registering as the click listener sends both treeNodeClick and treeNodeDoubleClick to
        // this plugin.
        tv.addTreeNodeClickListener(this);
    }

    @Override
    public void beforeBindData(EventObject e){
        super.beforeBindData(e);
        TreeView tv = this.getView().getControl(Key_TreeView);

        // The cast unboxes to a primitive, so the caller must always pass multiFlag or a
        // NullPointerException is thrown.
        boolean flag = (boolean)this.getView().getFormShowParameter().getCustomParam("multiFlag");
        tv.setMulti(flag);
    }

    @Override
    public void afterBindData(EventObject e){
        super.afterBindData(e);
        // 初始化字段树
        String json = (String)this.getView().getFormShowParameter().getCustomParam(CustParamKey_TreeNodes);
        String oldSelectFieldValue = (String)this.getView().getFormShowParameter().getCustomParam(SELECT_FIELD_VALUE);
        String oldSelectFieldName = (String)this.getView().getFormShowParameter().getCustomParam(SELECT_FIELD_NAME);

        // Copying the earlier selection into the model lets OK return it unchanged when the user
        // clicks no node.
        this.getModel().setValue(SELECT_FIELD_VALUE,oldSelectFieldValue);
        this.getModel().setValue(SELECT_FIELD_NAME,oldSelectFieldName);

        this.getView().updateView(SELECT_FIELD_VALUE);
        this.getView().updateView(SELECT_FIELD_NAME);
        // With no JSON the tree gets only the placeholder root whose id is "0".
        if(StringUtils.isNotBlank(json)){
            this.fillTreeNodes(json);
        } else {
            this.addTreeRootNode();
        }
        // rowindex must also be passed, since unboxing a missing value fails; for row 0 both
        // selection fields are hidden.
        int rowIndex = (int)this.getView().getFormShowParameter().getCustomParam("rowindex");
        if(rowIndex == 0){
            this.getView().setVisible(false,SELECT_FIELD_VALUE,SELECT_FIELD_NAME);
        }
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc=" 控件事件 ">

    @Override
    public void click(EventObject evt){
        super.click(evt);

        Control ctlSource = (Control)evt.getSource();

        if(Key_btnOK.equalsIgnoreCase(ctlSource.getKey())) {
            boolean flag = (boolean)this.getView().getFormShowParameter().getCustomParam("multiFlag");
            if(!flag){
                String currNodeId = (String)this.getModel().getValue(SELECT_FIELD_VALUE);
                String currNodeName = (String)this.getModel().getValue(SELECT_FIELD_NAME);
                // If no node id is set, an empty map is returned, which the parent receives as no
                // selection.
                HashMap<String,String> returnMap = Maps.newHashMapWithExpectedSize(2);
                if(StringUtils.isNotBlank(currNodeId)){
                    returnMap.put("currNodeId",currNodeId);
                    returnMap.put("currNodeName",currNodeName);
                }
                this.getView().returnDataToParent(returnMap);
            } else {
                TreeView tv = (TreeView)this.getView().getControl(ActivityFieldTreePlugin.Key_TreeView);
                tv.getTreeState().getSelectedNodeId();
                List<Map<String,Object>> selectedNodes = tv.getTreeState().getSelectedNodes();
                // Keeps only leaf nodes, so selecting the root plus two fields returns a list of
                // two; every node map must carry isParent, or the cast fails.
                List<Map<String,Object>> filterNodes = selectedNodes.stream().filter(node -> {
                    boolean isparent = (boolean)node.get("isParent");
                    return !isparent;
                }).collect(Collectors.toList());
                this.getView().returnDataToParent(filterNodes);
            }

            this.getView().close();
        } else if(Key_btnCancel.equalsIgnoreCase(ctlSource.getKey())){
            this.getView().close();
        }

    }

    /**
     * 树单击事件
     */
    @Override
    public void treeNodeClick(TreeNodeEvent treeNodeEvent) {
        // The node id goes into the value field and the focused node's text into the name field,
        // so OK returns both.
        String currNodeValue =(String)treeNodeEvent.getNodeId();
        TreeView treeView = (TreeView)treeNodeEvent.getSource();
        Map<String, Object> focusNode = treeView.getTreeState().getFocusNode();
        this.getModel().setValue(SELECT_FIELD_VALUE,currNodeValue);
        this.getModel().setValue(SELECT_FIELD_NAME,focusNode.get("text"));
    }

    /**
     * 树双击事件
     */
    @Override
    public void treeNodeDoubleClick(TreeNodeEvent e){
        String currNodeId =(String)e.getNodeId();
        // The root id "0" is blanked and the method returns, so double-clicking the root leaves
        // the dialog open.
        if("0".equals(currNodeId)){
            // 0表示根目录，不做处理
            currNodeId = "";
        }

        if( StringUtils.isBlank(currNodeId) ){
            return;
        }

        // The name comes from the model, which the click handler sets from the same node just
        // before the double-click.
        String currNodeName = (String)this.getModel().getValue(SELECT_FIELD_NAME);
        HashMap<String,String> returnMap = Maps.newHashMapWithExpectedSize(2);


        if(StringUtils.isNotBlank(currNodeId)){
            returnMap.put("currNodeId",currNodeId);
            returnMap.put("currNodeName",currNodeName);
        }

        this.getView().returnDataToParent(returnMap);
        this.getView().close();
    }

    @Override
    public void treeNodeCheck(TreeNodeCheckEvent e) {
        // 从勾选节点中移除根节点
        TreeView treeView = (TreeView) e.getSource();
        // Removes the root id "0" from the checked ids, so the placeholder root is not counted as
        // a chosen field.
        List<String> checkedNodeIds = treeView.getTreeState().getCheckedNodeIds();
        if (checkedNodeIds != null) {
            checkedNodeIds.remove("0");
        }
    }
    // </editor-fold>


    // <editor-fold defaultstate="collapsed" desc=" 私有辅助方法 ">
    /**
     * 填充树
     */
    private void fillTreeNodes(String strJson){
        // The JSON must describe one root TreeNode, with its children nested inside it.
        TreeNode rootNode = SerializationUtils.fromJsonString(strJson,TreeNode.class);
        TreeView tree = this.getView().getControl(Key_TreeView);
        tree.addNode(rootNode);
    }

    private void addTreeRootNode(){
        // An empty parent id makes this the top node; its id "0" matches the root checks in the
        // double-click and check handlers.
        TreeNode root  = new TreeNode("", "0", ResManager.loadKDString("单据字段列表","SubEntitySelectFieldList_0","hrmp-hrcs-formplugin"));
        TreeView tree = this.getView().getControl(Key_TreeView);
        tree.addNode(root);
    }

    // </editor-fold>
}
