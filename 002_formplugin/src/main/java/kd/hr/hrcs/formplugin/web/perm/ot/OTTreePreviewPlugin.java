/*
 * Shows a lazily loaded tree of the structure nodes covered by the entries in the "nodes" show
 * parameter, together with a tip label. On creation it picks one root node: the structure row
 * whose long number is the common long number of all entries when isAll is "1", otherwise the
 * first entry. It also writes the original entries, the root's data and the ancestor long numbers
 * to the page cache. Each expansion runs queryTreeNodeChildren, which classifies the node by its
 * own or inherited otSub/crossOtSub flags, loads children through the identify-specific tree node
 * service and builds PermTreeNode objects in assembleTreeNode. The page cache is the only state
 * kept between requests: NODE_CACHE is read and rewritten on every expansion, and initTips must
 * run before any expansion because it writes FROM_STRUCT_PROJECT_RELY_ON.
 */
package kd.hr.hrcs.formplugin.web.perm.ot;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.hrcs.bussiness.servicehelper.perm.PermCommonTreeHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.PermCommonTreeSupplier;
import kd.hr.hrcs.bussiness.servicehelper.perm.ot.PermOTLazyTreeCommonHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.preview.TreeNodeBean;
import kd.hr.hrcs.bussiness.servicehelper.perm.preview.TreeNodeServiceFactory;
import kd.hr.hrcs.common.constants.HRCSBaseConstants;
import kd.hr.hrcs.common.constants.perm.HRPermCommonUtil;
import kd.hr.hrcs.common.model.PermTreeNode;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.tuple.Pair;

@ExcludeFromJacocoGeneratedReport
public class OTTreePreviewPlugin extends HRDynamicFormBasePlugin implements TreeNodeQueryListener {
    private static final Log LOGGER = LogFactory.getLog(OTTreePreviewPlugin.class);

    /**
     * Keys of each entry in the "nodes" show parameter; nodeId must parse as a long, and otSub and
     * crossOtSub carry "0" or "1" flags that getNodeSubResult combines.
     */
    private static final String ROOT_NODE_ID = "nodeId";
    private static final String ROOT_NODE_NAME = "nodeName";
    private static final String ROOT_NODE_ICON = "nodeIcon";
    private static final String ROOT_NODE_OT_SUB = "otSub";
    private static final String ROOT_NODE_CROSS_OT_SUB = "crossOtSub";
    /**
     * Keys of the per-node data map kept in NODE_CACHE: left holds the node's struct project id,
     * middle its rely-on struct project id (empty when there is none), and right is set to an
     * empty string on every path here.
     */
    private static final String LEFT = "left";
    private static final String MIDDLE = "middle";
    private static final String RIGHT = "right";
    /**
     * Custom show-parameter keys; isAll "1" switches on the common-root lookup and the extra child
     * query that uses the cached ancestor long numbers.
     */
    private static final String IDENTIFY = "identify";
    private static final String NODES = "nodes";
    private static final String IS_ALL = "isAll";
    private static final String FROM_STRUCT_PROJECT = "fromStructProject";
    private static final String FROM_STRUCT_PROJECT_RELY_ON = "fromStructProjectRelyOn";
    /**
     * Page cache keys: nodeCache maps tree node id to its data map, originalNodeCache maps entry
     * id to the passed entry, and parentNodesStructLongNumber holds the ancestor long numbers
     * built by getRootNodeStructLongNumber.
     */
    private static final String NODE_CACHE = "nodeCache";
    private static final String ORIGINAL_NODE_CACHE = "originalNodeCache";
    private static final String PARENT_NODES_STRUCT_LONG_NUMBER = "parentNodesStructLongNumber";

    /**
     * Possible results of getNodeSubResult, one per otSub/crossOtSub combination, plus "other"
     * when either flag is empty or not "0"/"1".
     */
    private static final String NODE_SUB_RESULT_NONE = "none";
    private static final String NODE_SUB_RESULT_CROSS_OT = "crossOt";
    private static final String NODE_SUB_RESULT_OT = "ot";
    private static final String NODE_SUB_RESULT_BOTH = "both";
    private static final String NODE_SUB_RESULT_OTHER = "other";

    /**
     * "!" separates org and team long numbers; "\\." is a regex-escaped dot used for common-tree
     * long numbers and is unescaped before any literal search.
     */
    private static final String SPLIT_STRING_1 = "!";
    private static final String SPLIT_STRING_2 = "\\.";

    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
        TreeView treeview = this.getControl("treeview");
        // Registering here makes the tree call queryTreeNodeChildren when it needs a node's
        // children, so every level below the root is loaded on demand.
        treeview.addTreeNodeQueryListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject event) {
        // initRootNode does not read the rely-on cache entry, so writing it afterwards in initTips
        // is enough; it only has to exist before the first expansion.
        initRootNode();
        initTips();
    }

    private void initTips() {
        String fromStructProject = (String) this.getView().getFormShowParameter().getCustomParam(FROM_STRUCT_PROJECT);
        String tips = (String) this.getView().getFormShowParameter().getCustomParam("tips");
        String tipsText = "";
        if (HRStringUtils.isNotEmpty(tips)) {
            tipsText = tips;
        }
        // Explicit tips take priority; the struct project name is used as the tip text only when
        // no tips were passed.
        if (HRStringUtils.isNotEmpty(fromStructProject)) {
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_structproject");
            // The project is looked up by primary key, so fromStructProject must be a numeric id.
            DynamicObject item = serviceHelper.queryOne("name,relyonstructproject.id", Long.parseLong(fromStructProject));
            if (HRStringUtils.isEmpty(tips)) {
                tipsText = item.getString("name");
            }
            // The relied-on project id is kept in the page cache for isNotRelyOn and for the
            // relyOnStruct argument of child queries. It is set whether or not explicit tips were
            // given.
            this.getPageCache().put(FROM_STRUCT_PROJECT_RELY_ON, item.getString("relyonstructproject.id"));
        }
        // 当前展示数据为即时查询数据，当前分配的%1$s详情如下：
        Label tipsLabel = this.getControl("tips");
        // tipsText stays an empty string when neither tips nor fromStructProject is given, so the
        // label shows the sentence with nothing substituted.
        tipsLabel.setText(String.format(ResManager.loadKDString("当前展示数据为即时查询数据，当前分配的%1$s详情如下：",
                "OTTreePreviewPlugin_1", "hrmp-hrcs-formplugin"), tipsText));
    }

    private void initRootNode() {
        // AtomicReference serves as a mutable holder so the initRootNodeFor* helpers can hand back
        // several values; nodeStructProjectFrom is never set, so right stays empty.
        AtomicReference<String> nodeId = new AtomicReference<>("");
        AtomicReference<String> nodeName = new AtomicReference<>("");
        AtomicReference<String> nodeIcon = new AtomicReference<>("");
        AtomicReference<String> nodeStructProject = new AtomicReference<>("");
        AtomicReference<String> nodeStructProjectRelyOn = new AtomicReference<>("");
        AtomicReference<String> nodeStructProjectFrom = new AtomicReference<>("");
        List<TreeNode> children = new ArrayList<>();

        // Every method here falls back to "orgTeam" when identify is absent, so the default path
        // is the org-team tree.
        String identify = Optional.ofNullable((String) this.getView().getFormShowParameter().getCustomParam(IDENTIFY)).orElse("orgTeam");
        String isAll = (String) this.getView().getFormShowParameter().getCustomParam(IS_ALL);
        String nodes = (String) this.getView().getFormShowParameter().getCustomParam(NODES);
        List<Map<String, String>> nodeList = SerializationUtils.fromJsonStringToList(nodes, Map.class);
        // Duplicate ids keep the first entry; a non-numeric nodeId would throw here.
        Map<Long, Map<String, String>> entryNodeMap = nodeList.stream()
                .collect(Collectors.toMap(it -> Long.parseLong(it.get(ROOT_NODE_ID)), it -> it, (oldValue, newValue) -> oldValue));
        Set<Long> nodeIds = entryNodeMap.keySet();
        // The original entries are cached before the empty check and keyed by string id, so
        // lookups by tree node id work without parsing, and an empty list still leaves an empty
        // map in the cache.
        this.getPageCache().put(ORIGINAL_NODE_CACHE, SerializationUtils.toJsonString(nodeList.stream()
                .collect(Collectors.toMap(it -> it.get(ROOT_NODE_ID), it -> it, (oldValue, newValue) -> oldValue))));
        // With no entries no root is added and NODE_CACHE is not written.
        if (nodeList.isEmpty()) {
            return;
        }
        // With isAll "1" the root is resolved from the structure tables; any other value shows the
        // first entry itself as the root.
        if (HRStringUtils.equals("1", isAll)) {
            //所选项均包含下级
            switch (identify) {
                case "bizOrg":
                    initRootNodeForBizOrg(nodeId, nodeName, nodeIcon, nodeStructProject, nodeIds);
                    break;
                case "funcDim":
                    initRootNodeForFuncDim(nodeId, nodeName, nodeIcon, nodeStructProject, nodeIds);
                    break;
                case "orgTeam":
                    initRootNodeForOrgTeam(nodeId, nodeName, nodeIcon, nodeStructProject, nodeStructProjectRelyOn, nodeList);
                    break;
                case "common":
                    initRootNodeForCommon(nodeId, nodeName, nodeIcon, nodeStructProject, nodeIds);
                    break;
                default:
            }
        } else {
            // For example, entries for ids "5" and "7" with isAll "0" give root "5"; entry "7"
            // still counts through ORIGINAL_NODE_CACHE and the nodes parameter when children are
            // classified.
            Map<String, String> singleNodeMap = nodeList.get(0);
            nodeId.set(singleNodeMap.get(ROOT_NODE_ID));
            nodeName.set(singleNodeMap.get(ROOT_NODE_NAME));
            nodeIcon.set(singleNodeMap.get(ROOT_NODE_ICON));

        }
        // Only the orgTeam path fills middle; the other helpers leave it empty, so their roots are
        // treated as having no rely-on project.
        HashMap<String, String> nodeData = new HashMap<>();
        nodeData.put(LEFT, nodeStructProject.get());
        nodeData.put(MIDDLE, nodeStructProjectRelyOn.get());
        nodeData.put(RIGHT, nodeStructProjectFrom.get());
        doInitRootNode(nodeId.get(), nodeName.get(), nodeIcon.get(), nodeData, children);
    }

    private void initRootNodeForCommon(AtomicReference<String> nodeId, AtomicReference<String> nodeName, AtomicReference<String> nodeIcon, AtomicReference<String> nodeStructProject, Set<Long> nodeIds) {
        // 通用分配树
        this.getView().getFormShowParameter().setCustomParam("filter", new QFilter("id", "in", nodeIds));
        DynamicObject[] items = PermCommonTreeHelper.getInstance().getDataInfo(this.getView(), null);
        // The common long number of the selected items, split on dots, is matched exactly against
        // longnumber to pick the root row.
        String rootStructLongNumber = PermOTLazyTreeCommonHelper.getLongestCommonStructLongNumber(SPLIT_STRING_2, items);
        this.getView().getFormShowParameter().setCustomParam("filter",null);
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper((String) this.getView().getFormShowParameter().getCustomParam("entityNumber"));
        List<QFilter> qFilterList = PermCommonTreeSupplier.getInstance().getFilter(this.getView());
        qFilterList.add(new QFilter("longnumber", "=", rootStructLongNumber));
        // The supplier's filters plus the exact long number match give the single root record from
        // the entity named by entityNumber.
        DynamicObject rootItem = serviceHelper.queryOne("id,number,name,parent.id,longnumber structlongnumber", HRPermCommonUtil.listToQFilters(qFilterList));
        nodeId.set(rootItem.getString("id"));
        nodeName.set(rootItem.getString("name"));
        nodeIcon.set("kdfont kdfont-shitizuzhi");
        nodeStructProject.set((String) this.getView().getFormShowParameter().getCustomParam(FROM_STRUCT_PROJECT));
        // Called for the PARENT_NODES_STRUCT_LONG_NUMBER cache it writes; the returned set is not
        // needed here.
        getRootNodeStructLongNumber(SPLIT_STRING_2, items);
    }

    /**
     * Function-dimension trees resolve their root exactly as business-organisation trees do,
     * through initRootNodeForBizOrg.
     */
    private void initRootNodeForFuncDim(AtomicReference<String> nodeId, AtomicReference<String> nodeName, AtomicReference<String> nodeIcon, AtomicReference<String> nodeStructProject, Set<Long> nodeIds) {
        // 业务组织分配树
        initRootNodeForBizOrg(nodeId, nodeName, nodeIcon, nodeStructProject, nodeIds);
    }

    private void initRootNodeForBizOrg(AtomicReference<String> nodeId, AtomicReference<String> nodeName, AtomicReference<String> nodeIcon, AtomicReference<String> nodeStructProject, Set<Long> nodeIds) {
        // 业务组织分配树
        this.getView().getFormShowParameter().setCustomParam("filter", new QFilter("org.id", "in", nodeIds));
        // The fetched rows are narrowed again to the selected org ids, so only selected
        // organisations take part in the common long number.
        DynamicObject[] items = Arrays.stream(PermCommonTreeHelper.getInstance().getDataInfo(this.getView(), null))
                .filter(it -> nodeIds.contains(it.getLong("org.id"))).toArray(DynamicObject[]::new);
        String rootStructLongNumber = PermOTLazyTreeCommonHelper.getLongestCommonStructLongNumber(SPLIT_STRING_1, items);
        this.getView().getFormShowParameter().setCustomParam("filter", null);
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("bos_org_structure");
        List<QFilter> list = PermCommonTreeSupplier.getInstance().getFilter(this.getView());
        list.add(new QFilter("longnumber", "=", rootStructLongNumber));
        // longnumber is aliased to structlongnumber, the field name that
        // getRootNodeStructLongNumber reads from the items.
        DynamicObject rootItem = serviceHelper.queryOne("org.id,org.number,org.name,longnumber AS structlongnumber,parent.id", HRPermCommonUtil.listToQFilters(list));
        nodeId.set(rootItem.getString("org.id"));
        nodeName.set(rootItem.getString("org.name"));
        nodeIcon.set("kdfont kdfont-shitizuzhi");
        nodeStructProject.set((String) this.getView().getFormShowParameter().getCustomParam(FROM_STRUCT_PROJECT));
        getRootNodeStructLongNumber(SPLIT_STRING_1, items);
    }

    private void initRootNodeForOrgTeam(AtomicReference<String> nodeId, AtomicReference<String> nodeName, AtomicReference<String> nodeIcon, AtomicReference<String> nodeStructProject, AtomicReference<String> nodeStructProjectRelyOn, List<Map<String, String>> nodeList) {
        // 默认人员组织分配树
        boolean isCustomProjectStruct = HRStringUtils.equals("1",
                (String) this.getView().getFormShowParameter().getCustomParam("customStructProject"));
        Map<Long, Map<String, String>> entryNodeMap = nodeList.stream().collect(Collectors.toMap(it -> Long.parseLong(it.get(ROOT_NODE_ID)), it -> it, (oldValue, newValue) -> oldValue));
        Set<Long> nodeIds = entryNodeMap.keySet();
        // Both the struct project and its rely-on project of every entry are collected, with empty
        // values dropped, so rows from either project are found.
        Set<Long> allStructProject = nodeList.stream()
                .map(it -> Arrays.asList(it.get("currentstructproject"), it.get("currentstructprojectrelyon")))
                .flatMap(Collection::stream)
                .filter(HRStringUtils::isNotEmpty)
                .map(Long::parseLong)
                .collect(Collectors.toSet());
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(isCustomProjectStruct
                ? "haos_customotstruct" : "haos_adminorgstructure");
        List<QFilter> qFilterList = PermOTLazyTreeCommonHelper.getBaseQFilterList();
        qFilterList.add(new QFilter("orgteam", "in", nodeIds));
        qFilterList.add(new QFilter("structproject.id", "in", allStructProject));
        DynamicObject[] items = serviceHelper.queryOriginalArray("structlongnumber", HRPermCommonUtil.listToQFilters(qFilterList));
        String rootStructLongNumber = PermOTLazyTreeCommonHelper.getLongestCommonStructLongNumber(SPLIT_STRING_1, items);
        List<QFilter> list = PermOTLazyTreeCommonHelper.getBaseQFilterList();
        list.add(new QFilter("structlongnumber", "=", rootStructLongNumber));
        list.add(new QFilter("structproject.id", "in", allStructProject));
        // The root's icon marks a project-team node when its struct project relies on another
        // project, the same rule assembleTreeNode uses for children.
        DynamicObject rootItem = serviceHelper.queryOne("orgteam.id,orgteam.name,structlongnumber,structproject.id,structproject.relyonstructproject.id", HRPermCommonUtil.listToQFilters(list));
        nodeId.set(rootItem.getString("orgteam.id"));
        nodeName.set(rootItem.getString("orgteam.name"));
        nodeIcon.set(HRStringUtils.isNotEmpty(rootItem.getString("structproject.relyonstructproject.id")) ? "kdfont kdfont-xiangmuxingtuandui" : "kdfont kdfont-shitizuzhi");
        nodeStructProject.set(rootItem.getString("structproject.id"));
        nodeStructProjectRelyOn.set(rootItem.getString("structproject.relyonstructproject.id"));
        getRootNodeStructLongNumber(SPLIT_STRING_1, items);
    }

    /**
     * Builds the set of long numbers at or below the common root that lead to the selected items,
     * caches it as JSON and returns it. Each item's long number is walked upward one segment at a
     * time until it reaches the root, so the set holds every intermediate ancestor.
     * assembleTreeNode later uses it to keep nodes expandable when a selected item lies beneath
     * them.
     */
    private Set<String> getRootNodeStructLongNumber(String splitString, DynamicObject[] items) {
        String rootStructLongNumber = PermOTLazyTreeCommonHelper.getLongestCommonStructLongNumber(splitString, items);
        Set<String> parentStructLongNumbers = Arrays.stream(items).map(it -> it.getString("structlongnumber")).map(it -> {
            List<String> parentStructLongNumber = new ArrayList<>();
            String tempItem = it;
            if (tempItem.equals(rootStructLongNumber)) {
                parentStructLongNumber.add(tempItem);
            }
            // Trace with root "A!B" and item "A!B!C!D": adds "A!B!C!D", trims to "A!B!C", adds it,
            // trims to "A!B", which equals the root, and stops. unescapeJava turns "\\." into a
            // plain dot and leaves "!" unchanged, and the lastIndexOf > 0 test stops at a
            // single-segment value.
            while (!tempItem.equals(rootStructLongNumber) && tempItem.startsWith(rootStructLongNumber) && tempItem.lastIndexOf(StringEscapeUtils.unescapeJava(splitString)) > 0) {
                parentStructLongNumber.add(tempItem);
                tempItem = tempItem.substring(0, tempItem.lastIndexOf(StringEscapeUtils.unescapeJava(splitString)));
            }
            return parentStructLongNumber;
        }).flatMap(Collection::stream).collect(Collectors.toSet());
        // When no item contributes, the root itself is stored, so the cached set is never empty.
        if (parentStructLongNumbers.isEmpty()) {
            parentStructLongNumbers.add(rootStructLongNumber);
        }
        // Read back by queryTreeNodeChildren and assembleTreeNode, and only when isAll is "1".
        this.getPageCache().put(PARENT_NODES_STRUCT_LONG_NUMBER, SerializationUtils.toJsonString(parentStructLongNumbers));
        return parentStructLongNumbers;
    }

    private void doInitRootNode(String nodeId, String nodeName, String nodeIcon, HashMap<String, String> nodeData, List<TreeNode> children) {
        PermTreeNode root = new PermTreeNode(null, nodeId, nodeName);
        root.setData(nodeData);
        root.setIcon(nodeIcon);
        root.setChildren(children);
        TreeView treeview = this.getView().getControl("treeview");
        treeview.addNode(root);
        treeview.expand(nodeId);
        // NODE_CACHE starts with the root's data plus that of any children passed in;
        // queryTreeNodeChildren looks up each expanded node here.
        Map<String, HashMap<String, String>> nodeMap = new HashMap<>();
        nodeMap.put(nodeId, nodeData);
        children.forEach(it -> nodeMap.put(it.getId(), (HashMap<String, String>) it.getData()));
        this.getPageCache().put(NODE_CACHE, SerializationUtils.toJsonString(nodeMap));
    }

    @Override
    public void queryTreeNodeChildren(TreeNodeEvent evt) {
        // Computed before the switch because several branches and the leaf rules depend on whether
        // a rely-on project exists.
        boolean isNotRelyOn = isNotRelyOn();
        boolean showCompanyName = HRStringUtils.equals("1",
                (String) this.getView().getFormShowParameter().getCustomParam("showCompanyName"));
        String fromStructProject = (String) this.getView().getFormShowParameter().getCustomParam(FROM_STRUCT_PROJECT);
        Map<String, HashMap<String, String>> nodeMap = SerializationUtils.fromJsonString(this.getPageCache().get(NODE_CACHE), HashMap.class);
        String nodeId = (String) evt.getNodeId();
        // Only nodes added by doInitRootNode or assembleTreeNode have data in the cache.
        HashMap<String, String> nodeData = nodeMap.get(nodeId);
        String nodeType = nodeData.get(LEFT);
        String nodeStructProjectRelyOn = nodeData.get(MIDDLE);
        // Node id "0" loads no children at all.
        if (HRStringUtils.equals("0", nodeId)) {
            return;
        }
        boolean isCustomProjectStruct = HRStringUtils.equals("1",
                (String) this.getView().getFormShowParameter().getCustomParam("customStructProject"));
        // Both struct ids fall back to -1 when no struct project was passed or no rely-on project
        // was cached.
        Long paramClassifier = Optional.ofNullable(fromStructProject).map(Long::parseLong).orElse(HRCSBaseConstants.LONG_MINUS_ONE);
        Long relyOnStruct = Optional.ofNullable(this.getPageCache().get(FROM_STRUCT_PROJECT_RELY_ON)).map(Long::parseLong).orElse(HRCSBaseConstants.LONG_MINUS_ONE);
        String isAll = (String) this.getView().getFormShowParameter().getCustomParam(IS_ALL);
        String nodeSubResult = getNodeSubResult(nodeId, Collections.singletonList(paramClassifier), relyOnStruct, isCustomProjectStruct);
        LOGGER.error("Got query children params: nodeSubResult:[{}], nodeType:[{}], paramClassifier:[{}], type:[{}].",
                nodeSubResult, nodeType, paramClassifier, isAll);
        switch (nodeSubResult) {
            case NODE_SUB_RESULT_NONE:
                // Children are loaded here only for a node that was itself passed in, whose struct
                // has no rely-on project, while a rely-on project exists; hasChildren false leaves
                // those children without leaf or children settings.
                if (HRStringUtils.isEmpty(nodeStructProjectRelyOn) && !isNotRelyOn) {
                    Map<String, Map<String, String>> originalNodeMap = SerializationUtils.fromJsonString(this.getPageCache().get(ORIGINAL_NODE_CACHE), Map.class);
                    if (originalNodeMap.containsKey(nodeId)) {
                        handleQueryTreeNodeChildren(nodeMap, nodeId, Collections.singletonList(paramClassifier), relyOnStruct, false, isCustomProjectStruct, showCompanyName);
                    }
                }

                break;
            case NODE_SUB_RESULT_CROSS_OT:
                if (HRStringUtils.isEmpty(nodeStructProjectRelyOn)) {
                    // Without a rely-on project the query uses classify 1010 and -1, and
                    // hasProjectTeamAndWorkGroupChildren false makes every child except classify
                    // 1010 a leaf.
                    if (isNotRelyOn) {
                        // paramClassifier is overwritten here, which is why the isAll step below
                        // parses fromStructProject again.
                        paramClassifier = HRCSBaseConstants.LONG_MINUS_ONE;
                        handleQueryTreeNodeChildren(nodeMap, nodeId, Arrays.asList(1010L, paramClassifier), relyOnStruct, true, false, Collections.emptySet(), isCustomProjectStruct, showCompanyName);
                    } else {
                        // The cascade query uses both the rely-on and own struct, with cascade
                        // false here and true in the "both" case.
                        List<TreeNode> treeNodeList = handleTreeNodeForCascade(nodeMap, nodeId, Arrays.asList(relyOnStruct, paramClassifier), relyOnStruct, true, true, isCustomProjectStruct, false, showCompanyName);
                        TreeView treeView = this.getControl("treeview");
                        treeView.addNodes(treeNodeList);
                        treeView.updateNodes(treeNodeList);
                    }
                } else {
                    handleQueryTreeNodeChildren(nodeMap, nodeId, Collections.singletonList(paramClassifier), relyOnStruct, true, isCustomProjectStruct, showCompanyName);
                }
                break;
            case NODE_SUB_RESULT_OT:
                // Nodes that see their own struct only get a plain child query with the passed
                // struct project.
                handleQueryTreeNodeChildren(nodeMap, nodeId, Collections.singletonList(paramClassifier), relyOnStruct, true, isCustomProjectStruct, showCompanyName);
                break;
            case NODE_SUB_RESULT_BOTH:
                // A node outside any rely-on project that sees both kinds gets the cascading
                // query; a node that already has a rely-on project uses the plain query.
                if (HRStringUtils.isEmpty(nodeStructProjectRelyOn)) {
                    List<TreeNode> treeNodeList = handleTreeNodeForCascade(nodeMap, nodeId, Arrays.asList(relyOnStruct, paramClassifier), relyOnStruct, true, true, isCustomProjectStruct, true, showCompanyName);
                    TreeView treeView = this.getControl("treeview");
                    treeView.addNodes(treeNodeList);
                    treeView.updateNodes(treeNodeList);
                } else {
                    handleQueryTreeNodeChildren(nodeMap, nodeId, Collections.singletonList(paramClassifier), relyOnStruct, true, isCustomProjectStruct, showCompanyName);
                }
                break;
            case NODE_SUB_RESULT_OTHER:
                break;
            default:
                LOGGER.info("Ignore query tree children with node-id:[{}] node-type:[{}] node-sub-result:[{}] ",
                        nodeId, nodeType, nodeSubResult);
                break;
        }
        // With isAll "1" a second query loads children along the cached ancestor long numbers so
        // the path down to each selected item stays reachable.
        if (HRStringUtils.equals("1", isAll)) {
            Set<String> parentNodesStructLongNumber = SerializationUtils.fromJsonString(this.getPageCache().get(PARENT_NODES_STRUCT_LONG_NUMBER), Set.class);
            // Parsed again from the parameter because the crossOt branch may have set
            // paramClassifier to -1.
            Long originalParamClassifier = Optional.ofNullable(fromStructProject).map(Long::parseLong).orElse(HRCSBaseConstants.LONG_MINUS_ONE);
            handleQueryTreeNodeChildren(nodeMap, nodeId, Arrays.asList(originalParamClassifier, relyOnStruct), relyOnStruct, parentNodesStructLongNumber, isCustomProjectStruct, showCompanyName);
        }
        // Written back because assembleTreeNode adds each new child's data to nodeMap, and later
        // expansions need it.
        this.getPageCache().put(NODE_CACHE, SerializationUtils.toJsonString(nodeMap));
    }

    /**
     * Finds the passed entry that governs a node by inheritance: the first entry, in sorted order,
     * whose id is among the node's parents from parentMap. Entries are sorted by otSub descending
     * and then, stably, by crossOtSub descending, so crossOtSub is the primary key. For example,
     * flags (1,0), (0,1), (1,1) sort to (1,1), (0,1), (1,0).
     */
    private Map<String, String> getDefaultNodeMap(String nodeId, Map<Long, List<Pair<Long, String>>> parentMap, List<Map<String, String>> nodeMap) {
        List<Pair<Long, String>> parents = parentMap.get(Long.parseLong(nodeId));
        List<Map<String, String>> sortedNodeMap = nodeMap.stream().sorted((item1, item2) -> Integer.parseInt(item2.get(ROOT_NODE_OT_SUB)) - Integer.parseInt(item1.get(ROOT_NODE_OT_SUB)))
                .sorted((item1, item2) -> Integer.parseInt(item2.get(ROOT_NODE_CROSS_OT_SUB)) - Integer.parseInt(item1.get(ROOT_NODE_CROSS_OT_SUB)))
                .collect(Collectors.toList());
        for (Map<String, String> sortedNode : sortedNodeMap) {
            // Comparing the Long key with a long unboxes it, so ids are compared by value.
            if (parents.stream().anyMatch(parent -> parent.getKey() == Long.parseLong(sortedNode.get(ROOT_NODE_ID)))) {
                return sortedNode;
            }
        }
        // With no matching parent the empty map makes callers see missing flags and fall back to
        // empty strings.
        return Collections.emptyMap();
    }


    /**
     * Classifies what the node's children may show: the node's own entry flags are used, and a
     * missing or "0" flag is replaced by the inherited entry's flag. Both flags must then be
     * non-empty; "0"/"0" gives none, "0"/"1" crossOt, "1"/"0" ot, "1"/"1" both, and anything else
     * other.
     */
    private String getNodeSubResult(String nodeId, List<Long> struct, Long relyOnStruct, boolean isCustomProjectStruct) {
        String nodes = (String) this.getView().getFormShowParameter().getCustomParam(NODES);
        List<Map<String, String>> nodeMap = SerializationUtils.fromJsonStringToList(nodes, Map.class);
        Long longNodeId = Long.parseLong(nodeId);
        String identify = Optional.ofNullable((String) this.getView().getFormShowParameter().getCustomParam(IDENTIFY)).orElse("orgTeam");
        Map<Long, List<Pair<Long, String>>> parentMap = TreeNodeServiceFactory.getTreeNodeService(identify)
                .getNodeAllParents(this.getView(), Collections.singletonList(longNodeId), struct, relyOnStruct, isCustomProjectStruct);
        // 当前节点的继承来源
        Map<String, String> singleNodeMap = getDefaultNodeMap(nodeId, parentMap, nodeMap);
        String defaultOtSub = singleNodeMap.getOrDefault(ROOT_NODE_OT_SUB, "");
        String defaultCrossOtSub = singleNodeMap.getOrDefault(ROOT_NODE_CROSS_OT_SUB, "");
        Map<String, Map<String, String>> originalNodeMap = SerializationUtils.fromJsonString(this.getPageCache().get(ORIGINAL_NODE_CACHE), Map.class);
        // For example, own entry otSub "0" and crossOtSub "1" with inherited "1" and "1" yields
        // both, because the own "0" is replaced by the inherited "1".
        Map<String, String> currentNodeMap = originalNodeMap.getOrDefault(nodeId, Collections.emptyMap());
        String otSub = currentNodeMap.getOrDefault(ROOT_NODE_OT_SUB, defaultOtSub);
        String crossOtSub = currentNodeMap.getOrDefault(ROOT_NODE_CROSS_OT_SUB, defaultCrossOtSub);
        if (HRStringUtils.equals("0", otSub)) {
            otSub = defaultOtSub;
        }
        if (HRStringUtils.equals("0", crossOtSub)) {
            crossOtSub = defaultCrossOtSub;
        }
        // 不在所需要的节点层级
        String result = NODE_SUB_RESULT_OTHER;
        boolean subResult = HRStringUtils.isNotEmpty(otSub) && HRStringUtils.isNotEmpty(crossOtSub);
        if (subResult && HRStringUtils.equals("0", otSub) && HRStringUtils.equals("0", crossOtSub)) {
            // 啥也不会看到
            result = NODE_SUB_RESULT_NONE;
        } else if (subResult && HRStringUtils.equals("0", otSub) && HRStringUtils.equals("1", crossOtSub)) {
            result = NODE_SUB_RESULT_CROSS_OT;
        } else if (subResult && HRStringUtils.equals("1", otSub) && HRStringUtils.equals("0", crossOtSub)) {
            result = NODE_SUB_RESULT_OT;
        } else if (subResult && HRStringUtils.equals("1", otSub) && HRStringUtils.equals("1", crossOtSub)) {
            // 都能看到
            result = NODE_SUB_RESULT_BOTH;
        }
        return result;
    }

    /**
     * Plain child query: no long number restriction, and children keep their own leaf flag.
     */
    private void handleQueryTreeNodeChildren(Map<String, HashMap<String, String>> nodeMap, String parentNodeId, List<Long> classifies, Long relyOnStruct, boolean hasChildren, boolean isCustomProjectStruct, boolean showCompanyName) {
        handleQueryTreeNodeChildren(nodeMap, parentNodeId, classifies, relyOnStruct, hasChildren, true, Collections.emptySet(), isCustomProjectStruct, showCompanyName);
    }

    /**
     * Query restricted to the given long numbers, with children always getting leaf and
     * expandability settings.
     */
    private void handleQueryTreeNodeChildren(Map<String, HashMap<String, String>> nodeMap, String parentNodeId, List<Long> classifies, Long relyOnStruct, Set<String> structLongNumbers, boolean isCustomProjectStruct, boolean showCompanyName) {
        handleQueryTreeNodeChildren(nodeMap, parentNodeId, classifies, relyOnStruct, true, true, structLongNumbers, isCustomProjectStruct, showCompanyName);
    }

    /**
     * The tree is touched only when the query returned children.
     */
    private void handleQueryTreeNodeChildren(Map<String, HashMap<String, String>> nodeMap, String parentNodeId, List<Long> classifies, Long relyOnStruct, boolean hasChildren, boolean hasProjectTeamAndWorkGroupChildren, Set<String> structLongNumbers, boolean isCustomProjectStruct, boolean showCompanyName) {
        List<TreeNode> treeNodeList = handleTreeNode(nodeMap, parentNodeId, classifies, relyOnStruct, hasChildren, hasProjectTeamAndWorkGroupChildren, structLongNumbers, isCustomProjectStruct, showCompanyName);
        if (!treeNodeList.isEmpty()) {
            TreeView treeView = this.getControl("treeview");
            treeView.addNodes(treeNodeList);
            treeView.updateNodes(treeNodeList);
        }
    }


    /**
     * Same query with no extra QFilter.
     */
    private List<TreeNode> handleTreeNode(Map<String, HashMap<String, String>> nodeMap, String parentNodeId, List<Long> classifies, Long relyOnStruct, boolean hasChildren, boolean hasProjectTeamAndWorkGroupChildren, Set<String> structLongNumbers, boolean isCustomProjectStruct, boolean showCompanyName) {
        return handleTreeNode(nodeMap, parentNodeId, classifies, relyOnStruct, hasChildren, hasProjectTeamAndWorkGroupChildren, structLongNumbers, isCustomProjectStruct, null, showCompanyName);
    }

    private List<TreeNode> handleTreeNode(Map<String, HashMap<String, String>> nodeMap, String parentNodeId,
                                          List<Long> classifies, Long relyOnStruct, boolean hasChildren, boolean hasProjectTeamAndWorkGroupChildren,
                                          Set<String> structLongNumbers, boolean isCustomProjectStruct, QFilter extendQFilter, boolean showCompanyName) {

        String identify = Optional.ofNullable((String) this.getView().getFormShowParameter().getCustomParam(IDENTIFY))
                .orElse("orgTeam");
        // The service is chosen by identify and returns the children of parentNodeId under the
        // given classifies and struct settings.
        List<TreeNodeBean> treeNodeList = TreeNodeServiceFactory.getTreeNodeService(identify).getHasAdminPermTreeNodeList(this.getView(),
                Long.parseLong(parentNodeId), classifies, relyOnStruct, structLongNumbers, isCustomProjectStruct, extendQFilter, showCompanyName);

        return assembleTreeNode(treeNodeList, nodeMap, parentNodeId, classifies, relyOnStruct, hasChildren, hasProjectTeamAndWorkGroupChildren, isCustomProjectStruct);
    }

    /**
     * Same as handleTreeNode but with no long number restriction and with the cascade flag passed
     * to the service.
     */
    private List<TreeNode> handleTreeNodeForCascade(Map<String, HashMap<String, String>> nodeMap, String parentNodeId, List<Long> classifies, Long relyOnStruct, boolean hasChildren, boolean hasProjectTeamAndWorkGroupChildren, boolean isCustomProjectStruct, boolean cascade, boolean showCompanyName) {

        String identify = Optional.ofNullable((String) this.getView().getFormShowParameter().getCustomParam(IDENTIFY))
                .orElse("orgTeam");
        List<TreeNodeBean> treeNodeList = TreeNodeServiceFactory.getTreeNodeService(identify).getHasAdminPermTreeNodeList(this.getView(),
                Long.parseLong(parentNodeId), classifies, relyOnStruct, Collections.emptySet(), isCustomProjectStruct, cascade, showCompanyName);

        return assembleTreeNode(treeNodeList, nodeMap, parentNodeId, classifies, relyOnStruct, hasChildren, hasProjectTeamAndWorkGroupChildren, isCustomProjectStruct);
    }

    /**
     * Converts service beans into PermTreeNode objects, sets leaf, expandability, disabled state,
     * icon and type, and records each new node's data in nodeMap. Parents of all children are
     * fetched in one getNodeAllParents call so getDefaultNodeMap can find each child's governing
     * entry.
     */
    private List<TreeNode> assembleTreeNode(List<TreeNodeBean> treeNodeList, Map<String, HashMap<String, String>> nodeMap, String parentNodeId, List<Long> struct, Long relyOnStruct, boolean hasChildren, boolean hasProjectTeamAndWorkGroupChildren, boolean isCustomProjectStruct) {
        Set<String> parentNodesStructLongNumber = new HashSet<>();
        String isAll = (String) this.getView().getFormShowParameter().getCustomParam(IS_ALL);
        if (HRStringUtils.equals("1", isAll)) {
            // Ancestor long numbers are used only when isAll is "1"; otherwise the set stays empty
            // and only the entry flag decides expandability.
            parentNodesStructLongNumber.addAll(SerializationUtils.fromJsonString(this.getPageCache().get(PARENT_NODES_STRUCT_LONG_NUMBER), Set.class));
        }
        String nodes = (String) this.getView().getFormShowParameter().getCustomParam(NODES);
        List<Map<String, String>> nodeList = SerializationUtils.fromJsonStringToList(nodes, Map.class);
        String identify = Optional.ofNullable((String) this.getView().getFormShowParameter().getCustomParam(IDENTIFY))
                .orElse("orgTeam");
        List<Long> nodeIds = treeNodeList.stream().map(TreeNodeBean::getId).collect(Collectors.toList());
        Map<Long, List<Pair<Long, String>>> parentMap = TreeNodeServiceFactory.getTreeNodeService(identify)
                .getNodeAllParents(this.getView(), nodeIds, struct, relyOnStruct, isCustomProjectStruct);
        boolean isNotRelyOn = isNotRelyOn();
        List<TreeNode> newTreeNodeList = Lists.newArrayListWithExpectedSize(treeNodeList.size());
        for (TreeNodeBean nodeBean : treeNodeList) {
            // A bean with id 0 is skipped, matching the early return for node "0" in
            // queryTreeNodeChildren.
            if (0L == nodeBean.getId()) {
                continue;
            }
            Map<String, String> nodeData = new HashMap<>();
            nodeData.put(LEFT, String.valueOf(nodeBean.getCurrentStructProject()));
            // A null or zero rely-on id is stored as an empty string so the isEmpty checks in
            // queryTreeNodeChildren treat it as no rely-on project.
            nodeData.put(MIDDLE, null != nodeBean.getCurrentStructProjectRelyOn()
                    && 0L != nodeBean.getCurrentStructProjectRelyOn()
                    ? String.valueOf(nodeBean.getCurrentStructProjectRelyOn()) : "");
            nodeData.put(RIGHT, "");
            PermTreeNode node = new PermTreeNode(parentNodeId, nodeBean.getId().toString(), nodeBean.getName());
            // With hasChildren false no leaf flag or children list is set.
            if (hasChildren) {
                if (hasProjectTeamAndWorkGroupChildren) {
                    node.setLeaf(nodeBean.isLeaf());
                } else {
                    // Classify is compared as a string, so only classify 1010 keeps the service's
                    // leaf flag on this path.
                    if (HRStringUtils.equals("1010", String.valueOf(nodeBean.getCurrentClassify()))) {
                        node.setLeaf(nodeBean.isLeaf());
                    } else {
                        node.setLeaf(true) ;
                    }
                }
                if (isNotRelyOn) {
                    Map<String, String> currentEntryNodeMap = getDefaultNodeMap(node.getId(), parentMap, nodeList);
                    // A child is expandable by inheritance only when its governing entry has otSub
                    // "1"; an empty map gives null and counts as false.
                    boolean entryHasChild = null == currentEntryNodeMap
                            || HRStringUtils.equals("1", currentEntryNodeMap.get(ROOT_NODE_OT_SUB));
                    if (!node.isLeaf() && entryHasChild) {
                        node.setChildren(Lists.newArrayList());
                    } else {
                        // 仍可展开的条件：存在以当前节点为前缀的下级结构长编码
                        boolean hasChild = parentNodesStructLongNumber.stream()
                                .anyMatch(it -> !it.equals(nodeBean.getStructLongNumber()) && it.startsWith(nodeBean.getStructLongNumber()));
                        if (!node.isLeaf() && hasChild) {
                            node.setChildren(Lists.newArrayList());
                        }
                    }
                } else {
                    // When a rely-on project exists every non-leaf child gets an empty children
                    // list without any entry check.
                    if (!node.isLeaf()) {
                        node.setChildren(Collections.emptyList());
                    }
                }
            }
            // Children without permission stay in the tree but are disabled.
            node.setDisabled(!nodeBean.isHasPerm());
            node.setLongNumber(nodeBean.getStructLongNumber());
            node.setIcon(null != nodeBean.getCurrentStructProjectRelyOn()
                    && 0L != nodeBean.getCurrentStructProjectRelyOn() ? "kdfont kdfont-xiangmuxingtuandui" : "kdfont kdfont-shitizuzhi");
            node.setType(String.valueOf(nodeBean.getCurrentClassify()));
            node.setData(nodeData);
            newTreeNodeList.add(node);
            // putIfAbsent keeps the data already cached for an id, such as the root, when the same
            // node comes back from a second query.
            nodeMap.putIfAbsent(node.getId(), (HashMap<String, String>) node.getData());
        }
        return newTreeNodeList;

    }

    /**
     * True for any identify other than orgTeam, and for orgTeam when initTips cached no rely-on
     * project id, for example when fromStructProject was absent.
     */
    private boolean isNotRelyOn() {
        String fromStructProjectRelyOn = this.getPageCache().get(FROM_STRUCT_PROJECT_RELY_ON);
        String identify = Optional.ofNullable((String) this.getView().getFormShowParameter().getCustomParam(IDENTIFY))
                .orElse("orgTeam");
        return !HRStringUtils.equals(identify, "orgTeam") || HRStringUtils.isEmpty(fromStructProjectRelyOn);
    }

}
