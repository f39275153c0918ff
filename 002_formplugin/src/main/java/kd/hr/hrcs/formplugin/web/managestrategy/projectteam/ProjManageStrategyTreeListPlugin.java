/*
 * Builds the project list's org tree from the org-team structure and main entities, and focuses it
 * on the project org-team class. Clicking a node filters the list by orgteam, and list permission
 * is checked on that same property. The node filter holds every id from getAllOrgBoIdList plus the
 * structure ids from the tree view, because the root node yields a virtual org id with no data
 * under it.
 */
package kd.hr.hrcs.formplugin.web.managestrategy.projectteam;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.constants.org.OrgTreeDynEnum;
import kd.hr.hbp.common.constants.org.TreeTemplateConstants;
import kd.hr.hbp.common.util.org.model.OrgTreeModel;
import kd.hr.hbp.formplugin.web.org.template.OrgTeamTreeListTemplate;

/**
 * 项目列表界面
 */
public class ProjManageStrategyTreeListPlugin extends OrgTeamTreeListTemplate {

	private static final String BTN_INCLUDE_CHILD = "chkincludechild";

	public ProjManageStrategyTreeListPlugin() {
		super(new OrgTreeModel(OrgTreeDynEnum.ORG_TEAM_STRUCT.getDynEntity(),
				OrgTreeDynEnum.ORG_TEAM_MAIN.getDynEntity(), Boolean.FALSE, Boolean.TRUE, Boolean.FALSE));
	}

	@Override
	protected QFilter buildNodeClickFilter(BuildTreeListFilterEvent buildTreeListFilterEvent) {
		// An empty id list skips the tree-view lookup and gives an "in" filter with no ids.
		List<Long> allOrgBoIdList = getAllOrgBoIdList();
		/**
		 * 根节点返回的是虚拟组织的id，其下的数据查不到，
		 * 此处补充取树视图中的结构id。
		 */
		if (allOrgBoIdList.size() > 0) {
			// Only the first id keys the tree-view lookup, and the ids found are appended to the
			// same list, so the filter covers both.
			DynamicObjectCollection dataEntities = getTreeViewCollection(getEntityName(), allOrgBoIdList.get(0).toString());
			if (null != dataEntities) {
				allOrgBoIdList.addAll(dataEntities.stream().map(dy -> dy.getLong("id")).collect(Collectors.toList()));
			}
		}
		return new QFilter("orgteam", "in", allOrgBoIdList);
	}

	/**
	 * @Description 获取是否包含下级
	 * @return true-包含，false-不包含
	 */
	public boolean isInCludeChild() {
		boolean isIncludeGrand = true;
		Object includeChild = getModel().getValue(BTN_INCLUDE_CHILD);
		// Without a value the default stays true. A value counts as true only if its text is
		// "true" in any case, so "false" or "1" both give false.
		if (includeChild != null) {
			isIncludeGrand = Boolean.parseBoolean(includeChild.toString());
		}
		return isIncludeGrand;
	}

	@Override
	protected boolean isShowDisable() {
		return true;
	}

	@Override
	public List<Long> getOTTreeFocus() {
		// 返回项目
		return Collections.singletonList(TreeTemplateConstants.OT_CLASS_PRO);
	}

	/**
	 * List data permission is applied through the orgteam property.
	 */
	@Override
	protected String getListPermProKey() {
		return "orgteam";
	}

}
