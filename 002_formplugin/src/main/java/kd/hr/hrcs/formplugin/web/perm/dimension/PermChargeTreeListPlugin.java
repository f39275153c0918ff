/*
 * Drives a form where the user picks an application node in a lazily loaded left-hand tree, then
 * views, reorders, saves and resyncs the ordered list of business entities stored for that
 * application in the hrcs_entitytreecfg table. initialize builds the tree and its helper,
 * registerListener wires toolbar, tree and search events, and afterCreateNewData draws the tree
 * and caches the set of entity object ids. Clicking an application node fills the entry grid
 * through createEntries, which also caches the shown entity numbers. Save writes each row's
 * sequence back as index, exit compares that cache with the grid to warn about unsaved order
 * changes, and refresh aligns the table with the entities the application now allows. Node ids are
 * split on "_split_": prefix "2" marks an application node whose second part is the app id.
 */
package kd.hr.hrcs.formplugin.web.perm.dimension;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Search;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.SetEntryBottom;
import kd.bos.form.operate.SetEntryTop;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.hrcs.bussiness.servicehelper.perm.dimension.PermRelateServiceHelper;
import kd.hr.hrcs.bussiness.util.QueryEntitiesUtil;
import kd.hr.hrcs.formplugin.web.utils.HRPermChargeTreeSearchServiceHelper;
import kd.hr.hrcs.formplugin.web.utils.HRPermChargeTreeServiceHelper;

/**
 * @Description 分配时人员职责树配置。"勾选分配时某个列表是否能承载某维度的某实体的权限范围"的配置。
 */
public class PermChargeTreeListPlugin extends HRDynamicFormBasePlugin
    implements TreeNodeQueryListener, TreeNodeClickListener, SearchEnterListener {

  /** 模型的实体字段 * */
  private static final String KEY_ENTRY_ENTITY = "bizentities";
  /** 退出按钮 * */
  private static final String BAR_EXIT = "exit";
  /** 置顶按钮 * */
  private static final String BAR_SET_TOP = "btnsettop";
  /** 置底按钮 * */
  private static final String BAR_SET_BOTTOM = "btnsetbottom";

  private static final String KEY_SEARCH_AP = "searchap";
  private static final String KEY_SEARCH_ENTITY = "searchentity";
  /** 实体字段 * */
  private static final String KEY_BIZ_ENTITY = "bizentity";
  /** 应用ID字段 * */
  private static final String KEY_APP_ID = "appid";
  /** 存储单据级树控件 * */
  private TreeView treeView;
  /** 左侧树helper处理类 * */
  private HRPermChargeTreeServiceHelper treeHelper;

  /**
   * Every read and write of configuration rows goes through this helper; queryEntity uses its own
   * helper bound to bos_entityobject.
   */
  private final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_entitytreecfg");

  @Override
  public void initialize() {
    super.initialize();
    // The tree must be fetched before the helper is built because the helper wraps it, and
    // registerListener relies on treeView being set here.
    this.treeView = getTreeView();
    this.treeHelper = new HRPermChargeTreeServiceHelper(this.treeView);
  }

  @Override
  public void registerListener(EventObject e) {
    super.registerListener(e);
    Toolbar control = getView().getControl("toolbarap");
    // 每个itemClick都必须要注册这个监听器，否则不能触发。
    control.addItemClickListener(this);
    // 请求加载根节点和未加载子节点时的事件
    treeView.addTreeNodeQueryListener(this);
    // 点击节点时的事件
    treeView.addTreeNodeClickListener(this);
    // 搜索框的事件
    Search search = getControl(KEY_SEARCH_AP);
    search.addEnterListener(this);
    // Clicks from advcontoolbarap are routed to itemClick as well.
    this.addItemClickListeners(new String[] {"advcontoolbarap"});
  }

  @Override
  public void afterCreateNewData(EventObject e) {
    this.treeHelper.reBuildWholeTree();
    // The grid panel stays hidden until an application node is clicked; treeNodeClick toggles it.
    getView().setVisible(Boolean.FALSE, "flexpanelap5");
    Set<String> entityIds = queryEntity();
    // createEntries reads this cached set back on every fill, so it has to be stored before any
    // application node can be clicked.
    getPageCache().put("entityIds", SerializationUtils.toJsonString(entityIds));
  }

  @Override
  public void itemClick(ItemClickEvent evt) {
    super.itemClick(evt);
    String itemKey = evt.getItemKey();
    if (itemKey.equals(BAR_SET_TOP)) {
      setTop();
    } else if (itemKey.equals(BAR_SET_BOTTOM)) {
      setBottom();
    } else if (itemKey.equals(BAR_EXIT)) {
      // The cache holds the List.toString of the numbers createEntries loaded, e.g. "[a, b]".
      // Rebuilding the same string from the current grid order detects a reorder such as "[b, a]".
      // When the cache is null (nothing loaded, or just saved) the form closes without asking.
      String entityNumbers = getPageCache().get("entityNumbers");
      DynamicObjectCollection entities = this.getModel().getEntryEntity(KEY_ENTRY_ENTITY);
      String entityNumbersNow = entities.stream()
          .map(dy -> dy.getString(KEY_BIZ_ENTITY + "." + "number"))
          .collect(Collectors.toList()).toString();
      if (entityNumbers != null && !entityNumbers.equals(entityNumbersNow)) {
        getView().showConfirm(ResManager.loadKDString("当前修改未保存，是否退出?",
            "PermChargeTreeListPlugin_01", "hrmp-hrcs-formplugin", new Object[0]),
            MessageBoxOptions.YesNo, new ConfirmCallBackListener("exitCallBack"));
      } else {
        this.getView().close();
      }
    } else if (itemKey.equals("save")) {
      String focusNodeId = this.getTreeView().getTreeState().getFocusNodeId();
      // Only application nodes can be saved: a null focus, node "1010" or any prefix other than
      // "2" is rejected.
      if (focusNodeId == null || focusNodeId.equals("1010")
          || !focusNodeId.split("_split_")[0].equals("2")) {
        this.getView()
            .showTipNotification(
                ResManager.loadKDString("请选择应用节点。", "PermChargeTreeListPlugin_03",
                    "hrmp-hrcs-formplugin", new Object[0]),
                2000);
        return;
      }
      long currUserId = RequestContext.get().getCurrUserId();
      // 转存最新改动到数据库
      DynamicObjectCollection dys = this.getModel().getEntryEntity(KEY_ENTRY_ENTITY);
      String app = focusNodeId.split("_split_")[1];
      DynamicObject[] cfgs = queryEntitiesFormCFG(app);
      for (DynamicObject dy : dys) {
        for (DynamicObject cfg : cfgs) {
          // Grid rows carry the config record id set by createEntries, so matching on id maps each
          // row to its record. If rows with ids 7 and 3 are moved to the order 7, 3, record 7 gets
          // the first row's seq and record 3 the second.
          if (dy.getLong("id") == cfg.getLong("id")) {
            cfg.set("index", dy.getInt("seq"));
            cfg.set("modifier", currUserId);
          }
        }
      }
      // All records for the app are written back, including any that matched no grid row and so
      // keep their old values.
      this.serviceHelper.updateDatas(cfgs);
      // Dropping the baseline makes a later exit close without a prompt until createEntries caches
      // a new one.
      this.getPageCache().remove("entityNumbers");
      this.getView()
          .showSuccessNotification(ResManager.loadKDString("保存成功",
              "PermChargeTreeListPlugin_02", "hrmp-hrcs-formplugin", new Object[0]), 1000);
    } else if (itemKey.equals("refresh")) {
      // 刷新的时候，更新待分配的实体信息（配置表）
      String nodeId = this.getTreeView().getTreeState().getFocusNodeId();
      // A null focus gives a null prefix, which falls through to the tip below instead of failing
      // on split.
      String nodeIdPrefix = nodeId == null ? null : nodeId.split("_split_")[0];
      if (HRStringUtils.equals("2", nodeIdPrefix)) {
        String appId = nodeId.split("_split_")[1];
        // 配置表中的实体信息
        DynamicObject[] entitiesFromCFG = queryEntitiesFormCFG(appId);
        // 应用注册的实体中，允许设置权限的实体信息
        QueryEntitiesUtil queryEntitiesUtil = new QueryEntitiesUtil();
        DynamicObject[] entitiesFromObj = queryEntitiesUtil.getAllowedEntities(appId);
        // 配置表中没有实体信息，则毫无差异，直接用entitiesFromObj生成 配置表 数据
        if (entitiesFromCFG.length == 0) {
          ArrayList<DynamicObject> dynamicObjects = new ArrayList<>(entitiesFromObj.length);
          // New rows are numbered from 1 in the order the allowed entities were returned.
          int index = 1;
          for (DynamicObject dy : entitiesFromObj) {
            DynamicObject tmp = this.serviceHelper.generateEmptyDynamicObject();
            tmp.set(KEY_APP_ID, appId);
            tmp.set("number", dy.getString("number"));
            tmp.set("index", index++);
            dynamicObjects.add(tmp);
          }
          DynamicObject[] dys = new DynamicObject[dynamicObjects.size()];
          dys = dynamicObjects.toArray(dys);
          this.serviceHelper.save(dys);
          // The grid is rebuilt from the rows just saved, and the method returns so the diff logic
          // below does not run.
          this.createEntries(appId);
          return;
        }
        // 配置表中有实体信息，则需先比较差异
        // 有改动，则对比后刷新到数据库配置表
        String[] cfgs =
            Arrays.stream(entitiesFromCFG).map(dy -> dy.getString("number")).sorted()
                .toArray(String[]::new);
        String[] objs =
            Arrays.stream(entitiesFromObj).map(dy -> dy.getString("number")).sorted()
                .toArray(String[]::new);
        // Both arrays are sorted, so this compares membership only; a mere reorder in the table
        // does not count as a change and the grid is not rebuilt.
        boolean equals = Arrays.equals(cfgs, objs);
        if (!equals) {
          Set<String> entitiesFromCFGSet = Arrays.stream(cfgs).collect(Collectors.toSet());
          Set<String> entitiesFromObjSet = Arrays.stream(objs).collect(Collectors.toSet());
          // 首先删掉应用注册实体内已经没有、而统计表内仍然存在的记录
          Set<String> entitiesFromCFGSetCopy = new HashSet<>(entitiesFromCFGSet);
          Set<String> toDelRows = new HashSet<>(16);
          for (String number : entitiesFromCFGSetCopy) {
            if (!entitiesFromObjSet.contains(number)) {
              entitiesFromCFGSet.remove(number);
              toDelRows.add(number);
            }
          }
          // 删除
          this.serviceHelper.deleteByFilter(new QFilter[] {new QFilter("number", "in", toDelRows), new QFilter(KEY_APP_ID, "=", appId)});
          // New rows are placed after the highest index still left for this app.
          DynamicObject last =
              this.serviceHelper.queryOne("index", new QFilter[] {new QFilter(KEY_APP_ID, "=", appId)},
                  "index desc");
          // 配置表记录可能已被全部删除
          int index = last == null ? 1 : last.getInt("index") + 1;
          long currUserId = RequestContext.get().getCurrUserId();
          // 获取权限关联配置，用于判断实体在当前应用下是否有可分配的权限
          String allPermConfigStr = this.getPageCache().get("allPermConfig");
          Map<String, Set<String>> permRelateConfig;
          if (HRStringUtils.isEmpty(allPermConfigStr)) {
            permRelateConfig = PermRelateServiceHelper.queryAllPermRelateConfig();
            this.getPageCache().put("allPermConfig", SerializationUtils.toJsonString(permRelateConfig));
          } else {
            // Deserialized as a raw Map, so each value is later copied into a new HashSet before
            // use.
            permRelateConfig = SerializationUtils.fromJsonString(allPermConfigStr, Map.class);
          }
          // 然后再添加 之前应用注册实体表内没有 但是 现在有的 实体，并刷新顺序
          for (String number : entitiesFromObjSet) {
            // An entity is added only if it is new and has assignable permission for this app, or
            // an empty set when the app has no entry. Skipped entities still make the sets differ,
            // so each later refresh checks them again.
            if (!entitiesFromCFGSet.contains(number) && PermRelateServiceHelper.hasAssignablePerm(number, appId,
                Sets.newHashSet(permRelateConfig.getOrDefault(appId, Sets.newHashSetWithExpectedSize(0))),
                new HashSet<>(0))) {
              DynamicObject dy = this.serviceHelper.generateEmptyDynamicObject();
              dy.set("number", number);
              dy.set(KEY_APP_ID, appId);
              dy.set("index", index++);
              dy.set("creator", currUserId);
              dy.set("modifier", currUserId);
              this.serviceHelper.saveOne(dy);
            }
          }
          // Rebuilding also replaces the grid, discarding any unsaved reordering.
          this.createEntries(appId);
        }
      } else {
        this.getView()
            .showTipNotification(
                ResManager.loadKDString("请选择应用节点。", "PermChargeTreeListPlugin_03",
                    "hrmp-hrcs-formplugin", new Object[0]),
                2000);
      }
    }
  }

  @Override
  public void confirmCallBack(MessageBoxClosedEvent evt) {
    super.confirmCallBack(evt);
    // Only a Yes on the exit prompt closes the form; any other answer leaves it open.
    if (HRStringUtils.equals("exitCallBack", evt.getCallBackId())
        && evt.getResult() == MessageBoxResult.Yes) {
      getView().close();
    }
  }

  @Override
  public void search(SearchEnterEvent evt) {
    Search source = (Search) evt.getSource();
    String key = source.getKey();
    String searchText = evt.getText();
    // Only the tree search box rebuilds the tree.
    if (HRStringUtils.equals(key, KEY_SEARCH_AP)) {
      this.buildTreeBySearchText(searchText);
    }
  }

  @Override
  public void treeNodeClick(TreeNodeEvent treeNodeEvent) {
    String nodeId = (String) treeNodeEvent.getNodeId();
    // The node id is split without a null check, unlike refresh.
    String nodeIdPrefix = nodeId.split("_split_")[0];
    if (HRStringUtils.equals("2", nodeIdPrefix)) {
      getView().setVisible(Boolean.TRUE, "flexpanelap5");
      getView().setVisible(Boolean.FALSE, "flexpanelap6");
      String appId = nodeId.split("_split_")[1];
      this.createEntries(appId);
    } else {
      getView().setVisible(Boolean.FALSE, "flexpanelap5");
      getView().setVisible(Boolean.TRUE, "flexpanelap6");
      // Non-application nodes show the other panel and empty the grid, so a following save or
      // refresh is rejected by its own node check.
      this.getModel().deleteEntryData(KEY_ENTRY_ENTITY);
    }
  }

  /**
   * 懒加载模式下调用，用于展开节点时，加载数据。
   */
  @Override
  public void queryTreeNodeChildren(TreeNodeEvent event) {
    // A null node id is ignored instead of being passed to the helper.
    if (event.getNodeId() != null) {
      String nodeId = event.getNodeId().toString();
      this.treeHelper.handleExpandNodeClick(nodeId);
    }
  }

  /**
   * 通过搜索词重新构建树结构。
   *
   * @param searchText 搜索词
   */
  private void buildTreeBySearchText(final String searchText) {
    // Empty text restores the full tree; the lefttree_search_mode cache flag records which mode
    // the tree is in.
    if (HRStringUtils.isEmpty(searchText)) {
      this.treeHelper.reBuildWholeTree();
      this.getPageCache().put("lefttree_search_mode", "false");
    } else {
      HRPermChargeTreeSearchServiceHelper.reBuildTreeBySearchKey(this.treeView, searchText);
      this.getPageCache().put("lefttree_search_mode",
          "true");
    }
    // The tree is redrawn in both modes after its nodes were replaced.
    this.getView().updateView("treeview");
  }

  /**
   * 获取对象字段值并填入单据各个字段中
   */
  private void createEntries(String appId) {
    Set<String> entityIds =
        SerializationUtils.fromJsonString(getPageCache().get("entityIds"), Set.class);
    DynamicObject[] entitiesFromCFG = this.queryEntitiesFormCFG(appId);
    List<DynamicObject> dys = Arrays.stream(entitiesFromCFG).collect(Collectors.toList());
    // beginInit and endInit wrap the bulk row creation, and updateView then pushes the finished
    // grid to the client once.
    this.getModel().beginInit();
    this.getModel().deleteEntryData(KEY_ENTRY_ENTITY);
    Set<String> numbers = new HashSet<>(dys.size());
    List<String> entityNumbers = new ArrayList<>(dys.size());
    int index = 0;
    for (DynamicObject dy : dys) {
      String number = dy.getString("number");
      // Duplicate numbers keep only their first, lowest-index record, and numbers missing from the
      // cached set are not shown.
      if (numbers.contains(number) || !entityIds.contains(number)) {
        // 跳过重复的实体，以及在bos_entityobject内不存在、无法分配的实体
        continue;
      }
      this.getModel().createNewEntryRow(KEY_ENTRY_ENTITY);
      this.getModel().setValue(KEY_BIZ_ENTITY, number, index);
      // index grows only when a row is added, so skipped records leave no gaps in row positions.
      this.getModel().setValue("id", dy.get("id"), index++);
      numbers.add(number);
      entityNumbers.add(number);
    }
    // This string is the baseline the exit button compares against.
    getPageCache().put("entityNumbers", entityNumbers.toString());
    this.getModel().endInit();
    this.getView().updateView(KEY_ENTRY_ENTITY);
  }

  private Set<String> queryEntity() {
    HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("bos_entityobject");
    // An empty filter array queries every entity object; only its id is kept.
    DynamicObject[] formDesigns = serviceHelper.query("id,number", new QFilter[] {});
    return Arrays.stream(formDesigns).map(it -> it.getString("id")).collect(Collectors.toSet());
  }

  /**
   * 从配置表中查询实体信息
   *
   * @param appId 应用ID
   * @return 实体信息
   */
  private DynamicObject[] queryEntitiesFormCFG(String appId) {
    QFilter qFilter = new QFilter(KEY_APP_ID, "=", appId);
    // Sorting by index ascending gives the order shown in the grid and matched by save.
    return this.serviceHelper.query("id,appid,number,index,modifier", new QFilter[] {qFilter},"index asc");
  }

  private TreeView getTreeView() {
    return getView().getControl("treeview");
  }

  /**
   * 置顶
   */
  private void setTop() {
    // Moving rows only changes the grid; the new order reaches the table only when save is
    // clicked.
    SetEntryTop setEntryTop = new SetEntryTop(KEY_ENTRY_ENTITY, getView());
    setEntryTop.invokeOperation();
  }

  /**
   * 置底
   */
  private void setBottom() {
    // As with setTop, the order is persisted only by save, and exit warns while it differs from
    // the cached baseline.
    SetEntryBottom setEntryBottom = new SetEntryBottom(KEY_ENTRY_ENTITY, getView());
    setEntryBottom.invokeOperation();
  }
}
