/*
 * Expands the data rule object tree one level per click, reading the level prefix of the node id:
 * a cloud node gets its apps, an app node its entities, and any other node nothing.
 */
package kd.hr.hrcs.bussiness.servicehelper.datarule;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.hr.hbp.business.servicehelper.HRAppServiceHelper;
import kd.hr.hrcs.formplugin.web.prompt.utils.HRPromptTreeServiceHelper;

/**
 * 数据规则的业务对象树：提示树的根与 HR 云节点（HRPromptTreeServiceHelper），展开云时加其应用
 * （"2_split_应用id"），展开应用时加其实体（叶子 "3_split_实体id"）。
 * 它继承表单插件模块中的提示树，所以与调用它的树列表插件同在 002_formplugin。
 */
public class HRDataRuleTreeServiceHelper extends HRPromptTreeServiceHelper {

    /**
     * Held so that expansion adds nodes to the same tree the parent was built with.
     */
    private final TreeView treeView;

    public HRDataRuleTreeServiceHelper(TreeView treeView) {
        super(treeView);
        this.treeView = treeView;
    }

    public void handleExpandNodeClick(String nodeId) {
        // For example, "1_split_C" splits into 1 and C, loading C's apps as expandable nodes under
        // the clicked id; an id without the separator has one part and is ignored.
        String[] split = nodeId.split("_split_");
        if (split.length < 2) {
            return;
        }
        List<TreeNode> children;
        if ("1".equals(split[0])) {
            children = HRAppServiceHelper.getAPPDynByCloudIds(Collections.singletonList(split[1])).stream()
                .map(app -> new TreeNode(nodeId, "2_split_" + app.getString("id"), app.getString("name"), true))
                .collect(Collectors.toList());
        } else if ("2".equals(split[0])) {
            children = HRDataRuleServiceHelper.getEntitiesByAppId(split[1]).stream()
                .map(entity -> new TreeNode(nodeId, "3_split_" + entity.getString("id"), entity.getString("name"), false))
                .collect(Collectors.toList());
        } else {
            return;
        }
        treeView.addNodes(children);
    }
}
