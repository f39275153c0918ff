/*
 * Serves as the base list plugin for project-based strategies and returns empty entity and
 * change-record page names. Before a list data provider is built, it clears the cached
 * hrcs_bussinesstype entities and installs MyListDataProvider.
 */
package kd.hr.hrcs.formplugin.web.managestrategy.projectteam;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.hr.hrcs.formplugin.web.managestrategy.ManageStrategyQueryPlugin;

/**
 * @Description 项目制管理关系策略
 */
public class ProjManageStrategyListPlugin extends ManageStrategyQueryPlugin {

	@Override
	public String getEntityName() {
		return "";
	}

	@Override
	public String getChangeRecordPageName() {
		return "";
	}

	@Override
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		// 清除缓存
		DataEntityCacheManager dataEntityCacheManager = new DataEntityCacheManager(
				EntityMetadataCache.getDataEntityType("hrcs_bussinesstype"));
		// Runs each time a provider is created, before MyListDataProvider is set on the args.
		dataEntityCacheManager.removeByDt();
		MyListDataProvider listDataProvider = new MyListDataProvider();
		args.setListDataProvider(listDataProvider);
	}

}
