/*
 * A tree-list page plugin in which the left tree decides which rows the list shows and whether a
 * new bill may be added. Node ids have the form prefix + "_split_" + real id, where prefix "1" is
 * a cloud node, "2" an app node and "3" a business-object node. Clicking a node resolves it to a
 * list of entity numbers, builds an "entitynum in" QFilter and stores it serialized in the page
 * cache under lefttree_qfilter_json. setFilter reads that entry back when the list queries. A
 * search-mode flag, also kept in the page cache, tells node clicks whether to load children on
 * demand. New bills are allowed only from an entity node, and beforeShowBill passes that node's
 * app and entity number to the opened form.
 */
package kd.hr.hrcs.formplugin.web.datarule;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.servicehelper.datarule.HRDataRuleServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.datarule.HRDataRuleTreeSearchServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.datarule.HRDataRuleTreeServiceHelper;

/**
 * 业务对象树列表插件
 *
 */
public class HREntityTreeListPlugin extends StandardTreeListPlugin implements TreeNodeQueryListener {

	/**
	 * 左树服务助手
	 */
	private HRDataRuleTreeServiceHelper treeHelper;

	/**
	 * 初始化
	 */
	@Override
	public void initialize() {
		super.initialize();
		TreeView treeView = getTreeView();
		// 初始化服务助手，并监听左树节点展开
		this.treeHelper = new HRDataRuleTreeServiceHelper(treeView);
		// Registering this plugin as the query listener routes expand requests to
		// queryTreeNodeChildren, which uses treeHelper, so the helper must be created first.
		treeView.addTreeNodeQueryListener(this);
	}

	/**
	 * 页面初始化，初始化左树
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		// Builds the complete tree whenever the page's data is created.
		this.treeHelper.reBuildWholeTree();
	}

	/**
	 * 左树搜索功能
	 */
	@Override
	public void search(SearchEnterEvent evt) {
		// 搜索内容
		String searchText = evt.getText();
		// 清空搜索条件
		if (HRStringUtils.isEmpty(searchText)) {
			// Empty search text restores the full tree and sets the flag to "false". treeNodeClick
			// treats only the exact string "true" as search mode.
			this.treeHelper.reBuildWholeTree();
			getPageCache().put("lefttree_search_mode", "false");
		} else {
			// 重新构建左树
			TreeView treeView = getTreeView();
			// The tree is replaced by the search result, and the flag becomes "true". Node clicks
			// then skip loading children, because the search tree is already built.
			HRDataRuleTreeSearchServiceHelper.reBuildTreeBySearchKey(treeView, searchText);
			getPageCache().put("lefttree_search_mode", "true");
		}
		getView().updateView("treeview");
	}

	/**
	 * 设置过滤，根据左树聚焦实体过滤
	 */
	@Override
	public void setFilter(SetFilterEvent evt) {
		super.setFilter(evt);
		// The cached value is the filter stored by the last node click. It is removed after the
		// root node "1010" is clicked, which leaves the list unfiltered.
		String leftTreeQFilterJson = getPageCache().get("lefttree_qfilter_json");
		if(HRStringUtils.isNotEmpty(leftTreeQFilterJson)) {
			evt.getQFilters().add(QFilter.fromSerializedString(leftTreeQFilterJson));
		}
	}

	/**
	 * 点击新增按钮，检查业务对象是否选择
	 */
	@Override
	public void beforeItemClick(BeforeItemClickEvent itemClick) {
		super.beforeItemClick(itemClick);
		String itemKey = itemClick.getItemKey();
		//判断当前是否为新增操作
		if (HRStringUtils.equals("tblnew", itemKey) && !isSelectEntityNode()) {
			getView().showTipNotification(ResManager.loadKDString("请选择业务对象", "HREntityTreeListPlugin_1", "hrmp-hrcs-formplugin", new Object[0]));
			itemClick.setCancel(true);
			return;
		}
	}

	/**
	 * 打开表单之前，将应用与业务对象传入
	 */
	@Override
	public void beforeShowBill(BeforeShowBillFormEvent evt) {
		super.beforeShowBill(evt);
		TreeView tv = (TreeView) this.getControl("treeview");
		Map<String,Object> map = tv.getTreeState().getFocusNode();

		BillShowParameter bsp = evt.getParameter();
		//判断当前是否为新增操作
		if (bsp.getStatus().equals(OperationStatus.ADDNEW) && isSelectEntityNode()) {
			// For example, a focus id of "3_split_100" gives entityId "100". The app id is cut
			// from the parent node's id in the same way.
			String entityId = String.valueOf(map.get("id")).split("_split_")[1];
			String appId = String.valueOf(map.get("parentid")).split("_split_")[1];
			// Ensures the custom parameter map is not null before the two values are added.
			if (bsp.getCustomParams() == null) {
				bsp.setCustomParams(Collections.emptyMap());
			}
			// The entity number, not the id, is what the form receives.
			Map<String, String> entityInfoMap = HRDataRuleServiceHelper.getBizObjectById(entityId);
			bsp.setCustomParam("fsp_custom_param_appId", appId);
			bsp.setCustomParam("fsp_custom_param_entitynum", entityInfoMap.get("number"));
		}
	}

	/**
	 * 树节点点击事件
	 */
	@Override
	public void treeNodeClick(TreeNodeEvent treeNodeEvent) {
		// 节点id
		String nodeId = (String) treeNodeEvent.getNodeId();
		String parentNodeId = (String) treeNodeEvent.getParentNodeId();
		// 当前组件
		TreeView leftTree = (TreeView) treeNodeEvent.getSource();

		String id = String.valueOf(nodeId);
		// Clicking the root node "1010" drops the stored filter so the list shows all rows.
		if (HRStringUtils.equals("1010", id)) {
			getPageCache().remove("lefttree_qfilter_json");
			return;
		}
		boolean isSearchMode = HRStringUtils.equals(getPageCache().get("lefttree_search_mode"), "true");

		String[] idArr = id.split("_split_");
		// An id without "_split_" is treated as the root. Focus moves to node "1010" and the
		// cached filter is left unchanged.
		if (idArr.length < 2) {// 为了防止读取到了根节点
			TreeNode rootNode = new TreeNode();
			rootNode.setId("1010");
			leftTree.focusNode(rootNode);
			return;
		}

		String nodeIdPrefix = idArr[0];
		String trueId = idArr[1];
		// An unrecognised prefix leaves this list empty, and that empty list is still cached as
		// the filter.
		List<String> formIdList = Lists.newArrayListWithCapacity(16);
		// 如果节点来自云
		if (HRStringUtils.equals("1", nodeIdPrefix)) {
			// 根据云节点查找所有实体
			formIdList = HRDataRuleServiceHelper.getEntityNumByCloudId(trueId);
			// 判断是否为搜索模式
			if (!isSearchMode) {
				// 点击该节点，为其增加子节点
				leftTree.queryTreeNodeChildren(parentNodeId, nodeId);
			}
		// 如果节点来自应用
		} else if (HRStringUtils.equals("2", nodeIdPrefix)) {
			// 根据应用节点查找所有实体
			formIdList = HRDataRuleServiceHelper.getEntityNumByAppId(trueId);
			// 判断是否为搜索模式
			if (!isSearchMode) {
				// 点击该节点，为其增加子节点
				leftTree.queryTreeNodeChildren(parentNodeId, nodeId);
			}
		// 如果节点来自实体，则只过滤该实体
		} else if (HRStringUtils.equals("3", nodeIdPrefix)) {
			// 根据id查询业务对象
			Map<String, String> map = HRDataRuleServiceHelper.getBizObjectById(trueId);
			// An entity node filters by its own number only.
			formIdList = Lists.newArrayList(map.get("number"));
		}
		QFilter qFilter = new QFilter("entitynum", "in", formIdList);
		// The filter is serialized because the page cache holds strings. setFilter rebuilds it
		// with fromSerializedString.
		getPageCache().put("lefttree_qfilter_json", qFilter.toSerializedString());
	}

	/**
	 * 树形结构点击节点查询
	 */
	public void queryTreeNodeChildren(TreeNodeEvent event) {
		// 如果当前节点不为空
		if (event.getNodeId() != null) {
			// 当前节点id
			String nodeId = event.getNodeId().toString();

			// Expansion is delegated to the helper by node id. Events with a null node id are
			// ignored.
			this.treeHelper.handleExpandNodeClick(nodeId);
		}
	}

	private TreeView getTreeView() {
		return (TreeView) getView().getControl("treeview");
	}

	/**
	 * 检查当前聚焦节点是否为实体节点
	 */
	private boolean isSelectEntityNode() {
		Map<String, Object> map = getTreeView().getTreeState().getFocusNode();
		// 若未选择左树默认不选中节点
		if (map == null) {
			return false;
		}
		//若选择的树节点不是业务对象，不允许新增
		if ((map.get("id") != null && !"3".equals(String.valueOf(map.get("id")).split("_split_")[0]))) {
			return false;
		}
		return true;
	}
}
