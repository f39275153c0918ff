package kd.hr.hrcs.formplugin.web.utils;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.hr.hbp.business.servicehelper.HRAppServiceHelper;
import kd.hr.hrcs.formplugin.web.prompt.utils.HRPromptTreeServiceHelper;

/**
 * The cloud and app tree of the permission charge configuration: the prompt tree's root and HR
 * cloud nodes, and a cloud's apps loaded as leaves ("2_split_<app id>") when the cloud is opened.
 */
public class HRPermChargeTreeServiceHelper extends HRPromptTreeServiceHelper {

    private final TreeView treeView;

    public HRPermChargeTreeServiceHelper(TreeView treeView) {
        super(treeView);
        this.treeView = treeView;
    }

    /** Opening a cloud node "1_split_<cloud id>" adds its apps; other nodes have nothing to load. */
    public void handleExpandNodeClick(String nodeId) {
        // "1_split_HRCLOUD" splits into ["1", "HRCLOUD"]. App nodes and ids without the separator
        // load nothing.
        String[] split = nodeId.split("_split_");
        if (split.length < 2 || !"1".equals(split[0])) {
            return;
        }
        // Each app becomes a leaf "2_split_<app id>" under the opened cloud node.
        List<TreeNode> apps = HRAppServiceHelper.getAPPDynByCloudIds(Collections.singletonList(split[1])).stream()
                .map(app -> new TreeNode(nodeId, "2_split_" + app.getString("id"), app.getString("name")))
                .collect(Collectors.toList());
        treeView.addNodes(apps);
    }
}
