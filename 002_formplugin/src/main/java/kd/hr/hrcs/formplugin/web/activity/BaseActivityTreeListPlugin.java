/*
 * Drives a tree-plus-list page in which clicking a node on the left tree narrows the list to
 * activity data belonging to certain applications. initialize binds an ActivityTreeServiceHelper
 * to the "treeview" control and registers this plugin for child-node queries. treeNodeClick
 * resolves the clicked node to a list of application ids and stores an "app in (...)" filter as a
 * serialized string in the page cache under "lefttree_qfilter_json". setFilter reads that string
 * back and adds it to the list query. The root node "1010" clears the filter.
 */
package kd.hr.hrcs.formplugin.web.activity;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.servicehelper.activity.ActivitySchemeServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.activity.ActivityTreeServiceHelper;

public class BaseActivityTreeListPlugin extends StandardTreeListPlugin implements TreeNodeQueryListener {

    /**
     * Stays null when the page has no "treeview" control; then the tree rebuild is skipped and no
     * node listener is registered.
     */
    private ActivityTreeServiceHelper treeHelper;

    @Override
    public void initialize() {
        super.initialize();
        //把一个空的集合放入缓存
        this.getPageCache().put("customfilter", SerializationUtils.toJsonString(new ArrayList<Object>()));
        TreeView treeView = this.getTreeView();
        if (null != treeView) {
            //左侧树 按钮功能不需要
            this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanel_treebtn"});
            treeHelper = new ActivityTreeServiceHelper(treeView);
            treeView.addTreeNodeQueryListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        //重新构造树
        if (null != treeHelper) {
            // Rebuilds the whole left tree from the helper each time new data is created.
            treeHelper.reBuildWholeTree();
        }
    }

    @Override
    public void setFilter(SetFilterEvent evt) {
        super.setFilter(evt);
        //按树节点关联的应用过滤列表数据
        String leftTreeQFilterJson = this.getPageCache().get("lefttree_qfilter_json");
        // When no tree filter is cached (initially, or after clicking "1010"), the list is not
        // restricted by application.
        if (HRStringUtils.isNotEmpty(leftTreeQFilterJson)) {
            evt.getQFilters().add(QFilter.fromSerializedString(leftTreeQFilterJson));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
    }

    @Override
    public void treeNodeClick(TreeNodeEvent treeNodeEvent) {
        // Node ids have the form "prefix_split_id"; for example, "2_split_123" gives prefix "2"
        // and id "123".
        String nodeId = (String) treeNodeEvent.getNodeId();
        String parentNodeId = (String) treeNodeEvent.getParentNodeId();
        TreeView leftTree = (TreeView) treeNodeEvent.getSource();
        String id = String.valueOf(nodeId);
        if (HRStringUtils.equals("1010", id)) {// 点击的全部
            //清空缓存的过滤条件
            this.getPageCache().remove("lefttree_qfilter_json");
            return;
        } else {
            //树id的格式如：xxx_split_卡片数据id，可根据_split_拆分的结果来判断当前选中的具体节点信息
            String[] idArr = id.split("_split_");
            // An id without "_split_" other than "1010" is treated as a root-level node: focus
            // moves to "1010" and the cached filter is left unchanged.
            if (idArr.length < 2) {
                //点击到了根节点，直接聚焦到根节点
                TreeNode rootNode = new TreeNode();
                rootNode.setId("1010");
                leftTree.focusNode(rootNode);
                return;
            }
            String nodeIdPrefix = idArr[0];
            String trueId = idArr[1];
            // With a prefix other than "1" or "2" this list stays empty, so the stored filter is
            // "app in ()" with no ids.
            List<String> appIdList = Lists.newArrayListWithCapacity(16);
            if (HRStringUtils.equals("1", nodeIdPrefix)) {
                //通过功能中心 查询归属的应用
                appIdList = ActivitySchemeServiceHelper.getAppByHbssCloudId(trueId);
                //加载下层数据
                leftTree.queryTreeNodeChildren(parentNodeId, nodeId);

            } else if (HRStringUtils.equals("2", nodeIdPrefix)) {
                //通过应用中心 查询主id与(id=应用id 或者 主id=应用id的)应用
                HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("bos_devportal_bizapp");
                //查主id为当前应用id
                QFilter qFilter = new QFilter("masterid", "=", trueId);
                //  查出当前应用
                DynamicObject dynamicObject = serviceHelper.queryOne(trueId);
                //  查id为主id
                qFilter.or(new QFilter("id", "=", dynamicObject.getString("masterid")));
                //  组织数据
                appIdList = Arrays.stream(serviceHelper.query("id", new QFilter[]{qFilter})).map(it
                        -> it.getString("id")).collect(Collectors.toList());
                // The result holds apps whose masterid is the clicked app's id, the app whose id
                // equals the clicked app's masterid, and the clicked app itself.
                appIdList.add(trueId);

                // 加载下层数据
                leftTree.queryTreeNodeChildren(parentNodeId, nodeId);
            }
            //设置过滤属性
            QFilter qFilter = new QFilter("app", "in", appIdList);
            // Only the cache is updated here; setFilter applies the filter on the next list query.
            this.getPageCache().put("lefttree_qfilter_json", qFilter.toSerializedString());
        }
    }

    @Override
    public void queryTreeNodeChildren(TreeNodeEvent event) {
        if (event.getNodeId() != null) {
            String nodeId = event.getNodeId().toString();
            // Expansion is delegated to the helper, using the clicked node's id.
            treeHelper.handleExpandNodeClick(nodeId);
        }
    }

    private TreeView getTreeView() {
        return this.getView().getControl("treeview");
    }
}
