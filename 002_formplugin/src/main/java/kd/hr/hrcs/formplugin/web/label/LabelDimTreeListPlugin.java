/*
 * Shows label dimensions in a tree list whose rows are built in memory rather than queried from a
 * table. The opener passes a JSON list of entity infos ("labelentityinfos") and a "type".
 * getLabelEntityInfo parses these afresh on each call and drops dimensions whose control property
 * class does not fit the type. initializeTree builds one node per entity. The data provider set in
 * beforeCreateListDataProvider turns either the selected node's dimensions or all of them into
 * hrcs_labelobject rows, then applies search-text and id filters and cuts out the requested page.
 * The focused node id is kept in the page cache, and clicking a node resets the grid to its first
 * page.
 */
package kd.hr.hrcs.formplugin.web.label;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.list.QueryResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.formplugin.web.label.info.LabelDimensionInfo;
import kd.hr.hrcs.formplugin.web.label.info.LabelEntityInfo;

public class LabelDimTreeListPlugin extends AbstractTreeListPlugin {
    private final static String ENTITY_NUMBER = "hrcs_labelobject";
    /**
     * helper only creates empty hrcs_labelobject rows to fill. dt is the element type of the
     * collection handed back to the list.
     */
    private static final HRBaseServiceHelper helper = new HRBaseServiceHelper(ENTITY_NUMBER);
    private static final DynamicObjectType dt = EntityMetadataCache.getDataEntityType(ENTITY_NUMBER);

    private static final String RULE_LABEL = "rule";
    private static final String MANUAL_LABEL = "manual";


    /**
     * 加载所有的实体维度
     * 1:当规则引用的时候：过滤出实体控件不需要的维度，比如是实体的：排除所有的非实体的数据
     */
    private List<LabelEntityInfo> getLabelEntityInfo() {
        // Reparsed on every call, so each caller gets its own freshly filtered lists, and removals
        // never touch a shared copy.
        String str = (String) getView().getFormShowParameter().getCustomParam("labelentityinfos");
        List<LabelEntityInfo> labelEntityInfos = SerializationUtils.fromJsonStringToList(str, LabelEntityInfo.class);
        String type = (String) getView().getFormShowParameter().getCustomParam("type");
        // 过滤当前控件支持的实体类型
        for (LabelEntityInfo labelEntityInfo : labelEntityInfos) {
            labelEntityInfo.getDimensions().removeIf(info -> {
                try {
                    String classPath = info.getControlProp();
                    // Each dimension's control property names a class that is loaded and
                    // instantiated by reflection, and any class that fails is removed. Type rule
                    // keeps only basedata, datetime, combo and boolean props. Type manual also
                    // keeps text, decimal and long props.
                    Class<?> aClass = Class.forName(classPath);
                    Object obj = aClass.newInstance();
                    if (RULE_LABEL.equals(type)) {
                        return !((obj instanceof BasedataProp) || (obj instanceof DateTimeProp) || (obj instanceof ComboProp) || (obj instanceof BooleanProp));
                    } else if (MANUAL_LABEL.equals(type)) {
                        return !((obj instanceof BasedataProp) || (obj instanceof DateTimeProp) || (obj instanceof ComboProp) || (obj instanceof BooleanProp)
                                || (obj instanceof TextProp) || (obj instanceof DecimalProp) || (obj instanceof LongProp));
                    }
                } catch (Exception e) {
                    return true;
                }
                // Reached when type is neither rule nor manual, so every loadable dimension is
                // kept.
                return false;
            });
        }
        return labelEntityInfos;
    }

    @Override
    public void initializeTree(EventObject e) {
        List<LabelEntityInfo> labelEntityInfos = getLabelEntityInfo();
        TreeNode root = new TreeNode("", "root", ResManager.loadKDString("业务对象", "TreeNode_0", "bos-entity-metadata", new Object[0]));
        for (int i = 0; i < labelEntityInfos.size(); i++) {
            // Node id and text are both the entity name, so getCurrentNodeId later yields the name
            // used to look up that entity's dimensions.
            TreeNode treeNode = new TreeNode("", labelEntityInfos.get(i).getEntityName(), labelEntityInfos.get(i).getEntityName());
            // Only the first entity node is checkable.
            treeNode.setCheckable(i == 0);
            root.addChild(treeNode);
        }
        root.setIsOpened(true);
        getTreeModel().setRoot(root);
        getTreeModel().setCurrentNodeId(root.getId());
        // focusNodeId falls back to the root when no entity is left, otherwise it is the first
        // entity.
        if (CollectionUtils.isEmpty(root.getChildren())) {
            getPageCache().put("focusNodeId", root.getId());
        } else {
            TreeNode curNode = root.getChildren().get(0);
            getPageCache().put("focusNodeId", curNode.getId());
        }
        getAllData();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        TreeView view = this.getControl("treeview");
        view.setRootVisible(false);
        TreeNode root = getTreeModel().getRoot();
        view.expand(root.getId());
        // 默认节点切换到树第一项
        if (!CollectionUtils.isEmpty(root.getChildren()) && "root".equals(getTreeModel().getCurrentNodeId())) {
            view.focusNode(root.getChildren().get(0));
        }
    }

    /**
     * 获取所有实体的维度
     */
    private List<DynamicObject> getAllData() {
        // 获取全部的列表数据
        List<DynamicObject> rowList = new ArrayList<>(10);
        List<LabelEntityInfo> labelEntityInfos = getLabelEntityInfo();
        for (LabelEntityInfo labelEntityInfo : labelEntityInfos) {
            rowList.addAll(getAllField(labelEntityInfo.getDimensions()));
        }
        return rowList;
    }

    /**
     * 获取某个实体下面有哪些维度
     */
    private List<DynamicObject> getAllField(String entityName) {
        // Returns an empty list when no entity name matches. If names repeat, only the first
        // match's dimensions are used.
        List<DynamicObject> rowList = new ArrayList<>(10);
        List<LabelEntityInfo> labelEntityInfos = getLabelEntityInfo();
        for (LabelEntityInfo labelEntityInfo : labelEntityInfos) {
            if (entityName.equals(labelEntityInfo.getEntityName())) {
                return getAllField(labelEntityInfo.getDimensions());
            }
        }
        return rowList;
    }

    private List<DynamicObject> getAllField(List<LabelDimensionInfo> dimensions) {
        List<DynamicObject> rowList = new ArrayList<>(10);
        for (LabelDimensionInfo labelDimensionInfo : dimensions) {
            rowList.add(labelDimensionInfo2Dy(labelDimensionInfo));
        }
        return rowList;
    }


    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        super.treeNodeClick(e);
        // Resetting the page index keeps the next getData from starting past the end of a shorter
        // list for the newly clicked node.
        getPageCache().put("focusNodeId", e.getNodeId().toString());
        //重置当前的页数
        IClientViewProxy proxy = getView().getService(IClientViewProxy.class);
        AbstractGrid.GridState entryState = proxy.getEntryState("billlistap");
        // Page index 0 means the following getData call receives start 0.
        entryState.setCurrentPageIndex(0);
    }

    /**
     * 维度转为动态对象
     */
    private DynamicObject labelDimensionInfo2Dy(LabelDimensionInfo labelDimensionInfo) {
        // Only id, number, name and type are filled in, and type carries the owning entity name.
        // Filtering reads these same fields.
        DynamicObject dy = helper.generateEmptyDynamicObject();
        dy.set("id", labelDimensionInfo.getId());
        dy.set("number", labelDimensionInfo.getNumber());
        dy.set("name", labelDimensionInfo.getName());
        dy.set("type", labelDimensionInfo.getEntityName());
        return dy;
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // Captured once when the provider is created. It is either an entity name or "root".
        String entityName = (String) getTreeModel().getCurrentNodeId();
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                List<DynamicObject> rowList;
                // 如果是全表数据，就全部返回，前面维度已经限制了
                if (limit == 100000 || "root".equals(entityName)) {
                    rowList = getAllData();
                } else {
                    rowList = getAllField(entityName);
                }
                //过滤器的问题
                rowList = handlerFilter(rowList, this);
                // Pages by slicing the filtered list. For example, 25 rows with start 20 and limit
                // 10 give rows 20 to 24, a data count of 25 and a bill count of 5. A start beyond
                // the list size makes subList throw.
                List<DynamicObject> temp = rowList.subList(start, Math.min(rowList.size(), start + limit));
                DynamicObjectCollection collection = new DynamicObjectCollection(dt, null);
                collection.addAll(temp);
                QueryResult queryResult = this.getQueryResult();
                queryResult.setDataCount(rowList.size());
                queryResult.setBillDataCount(collection.size());
                queryResult.setCollection(collection);
                return collection;
            }
        });
    }

    /**
     * 按搜索条件和ID条件过滤列表数据
     */
    private List<DynamicObject> handlerFilter(List<DynamicObject> temp, ListDataProvider provider) {
        // Every search value must occur in the name or the number. For example, values "dep" and
        // "01" keep only rows that match both.
        List<String> filterValues = getSearchValues(provider.getQFilters());
        if (!CollectionUtils.isEmpty(filterValues)) {
            temp = temp.stream().filter(dy -> {
                boolean flag = true;
                for (String filterValue : filterValues) {
                    // 因为listdataprovider内部和list的查询处理是一样配置的需要满足所有过滤条件都匹配,
                    // 并不是多个过滤器是或的关系，是需要满足才行的，所以流这边可能会写重点
                    flag = flag && (dy.getString("name").contains(filterValue) ||
                            dy.getString("number").contains(filterValue));
                }
                return flag;
            }).collect(Collectors.toList());
        }
        // ID过滤
        temp = handlerIdFilter(temp, provider.getQFilters());
        return temp;
    }

    /**
     * 获取查询条件
     */
    private List<String> getSearchValues(List<QFilter> qFilters) {
        List<String> filterValues = new ArrayList<>(10);
        if (CollectionUtils.isEmpty(qFilters)) {
            return filterValues;
        }
        for (QFilter qFilter : qFilters) {
            if ("ftlike".equals(qFilter.getCP())) {
                String value = (String) qFilter.getValue();
                // Keeps the text after the first '#'. Without a '#', indexOf gives -1 and the
                // whole value is kept.
                value = value.substring(value.indexOf("#") + 1);
                filterValues.add(value);
            }
        }
        return filterValues;
    }

    private List<DynamicObject> handlerIdFilter(List<DynamicObject> temp, List<QFilter> qFilters) {
        if (CollectionUtils.isEmpty(qFilters)) {
            return temp;
        }
        for (QFilter qFilter : qFilters) {
            // An "in" filter expects an Object[] of Long ids and builds a new list holding only
            // the listed rows. An empty array leaves the rows unfiltered.
            if ("id".equals(qFilter.getProperty()) && "in".equalsIgnoreCase(qFilter.getCP())) {
                List<Long> idValues = new ArrayList<>(10);
                Object[] values = (Object[]) qFilter.getValue();

                idValues.addAll(Arrays.stream(values).map(value -> (Long) value).collect(Collectors.toList()));
                if (!CollectionUtils.isEmpty(idValues)) {
                    temp = temp.stream().filter(dy -> idValues.contains(dy.getLong("id"))).collect(Collectors.toList());
                }
            }
            if ("id".equals(qFilter.getProperty()) && "not in".equalsIgnoreCase(qFilter.getCP())) {
                List<Long> idValues = new ArrayList<>(10);
                // A "not in" filter may carry either a List or an Object[] of ids. Both forms
                // remove listed rows from temp in place instead of copying it.
                if (qFilter.getValue() instanceof List) {
                    idValues.addAll((List<Long>) qFilter.getValue());
                    if (!CollectionUtils.isEmpty(idValues)) {
                        temp.removeIf(dy -> idValues.contains(dy.getLong("id")));
                    }
                    continue;
                }
                Object[] values = (Object[]) qFilter.getValue();
                idValues.addAll(Arrays.stream(values).map(value -> (Long) value).collect(Collectors.toList()));
                if (!CollectionUtils.isEmpty(idValues)) {
                    temp.removeIf(dy -> idValues.contains(dy.getLong("id")));
                }
            }
        }
        return temp;
    }

}
