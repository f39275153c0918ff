/*
 * Rebuilds the unfiltered prompt tree on the wrapped TreeView. It clears the view, builds the
 * shared root and attaches one node per business cloud, with raw cloud ids rather than the search
 * tree's "1_split_" ids. It then focuses and clicks the root, so the page starts with the root
 * selected.
 */
package kd.hr.hrcs.formplugin.web.prompt.utils;

import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hrcs.formplugin.web.prompt.PromptLeftTreeHelper;

@ExcludeFromJacocoGeneratedReport
public class HRPromptTreeServiceHelper {
    private TreeView treeView;

    public HRPromptTreeServiceHelper(TreeView treeView) {
        this.treeView = treeView;
    }

    public void reBuildWholeTree() {
        // 构造树型数据
        // 1、清空构建树
        treeView.deleteAllNodes();
        // 二、构造根节点
        TreeNode rootNode = HRPromptTreeSearchServiceHelper.buildRootNode();
        // Clouds are attached as children before the root is added, so the whole tree is sent in
        // one addNode call.
        addCloudNode(rootNode);
        treeView.addNode(rootNode);
        //默认树节点点击和聚焦
        treeView.focusNode(rootNode);
        treeView.treeNodeClick("", rootNode.getId());
    }
    private void addCloudNode(TreeNode rootNode) {
        List<Map<String, String>> bizCloudNodeList = PromptLeftTreeHelper.getBizCloud();
        String parentId = rootNode.getId();
        for (Map<String, String> bizCloudNode : bizCloudNodeList) {
            String id = bizCloudNode.get("id");
            String name = bizCloudNode.get("name");
            TreeNode cloudNode = new TreeNode(parentId, id, name, true);
            rootNode.addChild(cloudNode);
        }
    }
}
