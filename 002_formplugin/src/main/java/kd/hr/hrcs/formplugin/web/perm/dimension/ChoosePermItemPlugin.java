/*
 * Supplies the rows of a permission-item picker list. The list control is bound to the picker
 * form, and a custom provider builds one row per permission item of the entity named in the show
 * parameters. Before rows are built, three kinds of item are removed from the item map: those
 * listed in forbidPermNums, those recorded as main permission items for this entity and app, and
 * the current main permission item when the entity and app match the main ones. Every remaining
 * item is returned in one collection, without using start and limit.
 */
package kd.hr.hrcs.formplugin.web.perm.dimension;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.PagerClickEvent;
import kd.bos.form.events.PagerClickListener;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.dimension.EntityCtrlServiceHelper;

/**
 * 此类用于权限选择数据权限维度操作页中选择权限项控件的后台列表插件
 */

public class ChoosePermItemPlugin extends AbstractListPlugin implements PagerClickListener {
	/**
	 * 表单的编号
	 */
	private final static String BILL_FORM_ID = "hrcs_choose_permitem";

	public void pagerClick(PagerClickEvent pagerClickEvent) {

	}

	@Override
	public void initialize() {
		super.initialize();
		// 默认加载模板
		BillList bList = getControl("billlistap");
		bList.setBillFormId(BILL_FORM_ID);
	}

	@Override
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		args.setListDataProvider(new ChoosePermItemProviderImpl());

	}

	/**
	 * 执行实际的查询操作
	 */
	class ChoosePermItemProviderImpl extends ListDataProvider {
		@Override
		public DynamicObjectCollection getData(int start, int limit) {
			Map<String, Object> customParams = ChoosePermItemPlugin.this.getView().getFormShowParameter().getCustomParams();
			String dentityId = (String) customParams.get("paramEntityName");
			String mainEntityId = (String) customParams.get("mainentityid");
			String mainAppId = (String) customParams.get("mainAppId");
			String appId = (String) customParams.get("appId");
			// The forbidden numbers arrive as a JSON string. Each entry is removed from the item
			// map, which is keyed by permission item number and holds its name.
			List<String> forbidPermNums = SerializationUtils
					.fromJsonString((String) customParams.get("forbidPermNums"), List.class);
			Map<String, String> permItems = EntityCtrlServiceHelper.queryEntityPermItems(dentityId);
			forbidPermNums.forEach(permItems::remove);
			HRBaseServiceHelper permRelateHelper = new HRBaseServiceHelper("hrcs_permrelat");

			// Relation records that match both the entity and the app give the main permission
			// items to drop, so those items cannot be picked again here.
			QFilter filter = new QFilter("entitytype", "=", dentityId);
			filter = filter.and("bizapp", "=", appId);
			DynamicObject[] dys = permRelateHelper.query("mainpermitem", new QFilter[]{filter});

			Set<String> mainPermItems =
					Arrays.stream(dys).map(dy -> dy.getString("mainpermitem")).collect(Collectors.toSet());

			for (String key : mainPermItems) {
				permItems.remove(key);
			}

			// 移除主实体当前主权限
			if (dentityId.equals(mainEntityId) && mainAppId.equals(appId)) {
				String mainPermItem = (String) ChoosePermItemPlugin.this.getView().getFormShowParameter().getCustomParam("mainpermitem");
				permItems.remove(mainPermItem);
			}

			DynamicObjectCollection res = new DynamicObjectCollection(
					EntityMetadataCache.getDataEntityType(BILL_FORM_ID), null);

			for (Map.Entry<String, String> entry : permItems.entrySet()) {
				DynamicObject dObj = BusinessDataServiceHelper.newDynamicObject(BILL_FORM_ID);
				// The row id is the item key and name joined by ||. For example, key A and name B
				// give A||B.
				dObj.set("id", entry.getKey() + "||" + entry.getValue());
				dObj.set("permid", entry.getKey());
				dObj.set("permname", entry.getValue());
				res.add(dObj);
			}

			// The data count equals the number of rows built, because no paging slice is taken.
			getQueryResult().setDataCount(res.size());
			getQueryResult().setCollection(res);
			return res;
		}
	}

}
