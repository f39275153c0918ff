package kd.hr.hrcs.bussiness.servicehelper.econtract;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * Template variables: the value-object tree of a main entity (`hrcs_tplvariableconfig`, a root
 * per main entity and child entities or entries below it), the common variables read through it
 * (`hrcs_commonvariable`) and the keyword mappings of contract templates (`hrcs_keywordmapping`).
 */
public class KeywordMappingServiceHelper {

    private static final HRBaseServiceHelper TPL_CONFIG = new HRBaseServiceHelper("hrcs_tplvariableconfig");
    private static final HRBaseServiceHelper COMMON_VARIABLE = new HRBaseServiceHelper("hrcs_commonvariable");
    private static final HRBaseServiceHelper KEYWORD_MAPPING = new HRBaseServiceHelper("hrcs_keywordmapping");

    private KeywordMappingServiceHelper() {
    }

    /** The template variable config of the id (a number or its text); null when there is none. */
    public static DynamicObject getTplVariableConfig(Object id) {
        if (id == null || HRStringUtils.isEmpty(id.toString())) {
            return null;
        }
        // The id must be numeric text; any other text makes Long.valueOf throw
        // NumberFormatException.
        return TPL_CONFIG.loadDynamicObject(Long.valueOf(id.toString()));
    }

    /** Every template variable config by id. */
    public static HashMap<Long, DynamicObject> getAllTplVariableConfigMap() {
        HashMap<Long, DynamicObject> configs = new HashMap<>(16);
        for (DynamicObject config : TPL_CONFIG.loadDynamicObjectArray(new QFilter[0])) {
            configs.put(config.getLong("id"), config);
        }
        return configs;
    }

    /** The common variable of the id. */
    public static DynamicObject getCommonVariable(Object id) {
        return COMMON_VARIABLE.loadDynamicObject(id);
    }

    /** The root config of the main entity (its id as text), "0" when the tree has none yet. */
    public static String getRootId(String mainEntity) {
        // The root of a main entity's tree is its config whose parentid is 0.
        DynamicObject root = TPL_CONFIG.queryOne("id", new QFilter[]{new QFilter("mainentity", "=", mainEntity),
                new QFilter("parentid", "=", 0L)});
        // "0" is the marker for "no tree yet"; saveMainEntity, initEntityTree and
        // constractEntityTreeForShow all test for it.
        return root == null ? "0" : root.getString("id");
    }

    /** Makes the root config of the main entity unless it has one. */
    public static void saveMainEntity(String mainEntity) {
        // An empty entity, or one that already has a root, is left alone, so calling this again is
        // harmless.
        if (HRStringUtils.isEmpty(mainEntity) || !"0".equals(getRootId(mainEntity))) {
            return;
        }
        DynamicObject root = TPL_CONFIG.generateEmptyDynamicObject();
        // The main entity must be a known entity type, because its display name is read here.
        MainEntityType type = EntityMetadataCache.getDataEntityType(mainEntity);
        root.set("number", mainEntity);
        // A type without a display name falls back to its entity number.
        root.set("name", type.getDisplayName() == null ? mainEntity : type.getDisplayName().toString());
        root.set("parententity", mainEntity);
        root.set("sonentity", mainEntity);
        root.set("mainentity", mainEntity);
        root.set("parentid", 0L);
        root.set("isentry", "0");
        root.set("issyspreset", Boolean.TRUE);
        TPL_CONFIG.saveOne(root);
    }

    /** The configs right below the config. */
    public static DynamicObject[] findEntityByParentId(Object parentId) {
        // parentId is passed as text or a number and converted with Long.valueOf, so it must be
        // numeric and non-null.
        return TPL_CONFIG.loadDynamicObjectArray(new QFilter[]{new QFilter("parentid", "=", Long.valueOf(parentId.toString()))});
    }

    /** Marks the main entity's variables as changed ("1" the tree, "2" a common variable). */
    public static void updateModelUpgradFlag(String mainEntity, String flag) {
        // Only the root configs carry the flag; the child configs below them are not touched.
        DynamicObject[] roots = TPL_CONFIG.loadDynamicObjectArray(new QFilter[]{new QFilter("mainentity", "=", mainEntity),
                new QFilter("parentid", "=", 0L)});
        for (DynamicObject root : roots) {
            root.set("modelupgradflag", flag);
        }
        TPL_CONFIG.update(roots);
    }

    /**
     * The display names along a field path ("org.name") of an entity or an entry ("entity.entry"),
     * first segment first; a base data field leads on into its entity.
     */
    public static void getPrePathList(String entityNumber, String[] split, List<String> pathList) {
        DynamicObjectType type = entityType(entityNumber);
        for (String segment : split) {
            // Once a segment can't be resolved, type is cleared, so that segment and every segment
            // after it are added as raw text.
            IDataEntityProperty property = type == null ? null : type.getProperty(segment);
            if (property == null) {
                pathList.add(segment);
                type = null;
                continue;
            }
            pathList.add(property.getDisplayName() == null ? segment : property.getDisplayName().toString());
            // For example, in "org.name" the field org is base data, so name is looked up in org's
            // base entity. After a field that isn't base data, the next segments are kept as raw
            // text.
            type = property instanceof BasedataProp ? entityType(((BasedataProp) property).getBaseEntityId()) : null;
        }
    }

    /**
     * The long name of a variable: the names of the config and its parents up to the root, then
     * the path (given last segment first), joined by ".".
     */
    public static String getdisplayEntityPath(Long configId, List<String> pathList, Map<Long, DynamicObject> configs) {
        // The names are collected leaf-first and joined in reverse. With pathList ["name", "org"],
        // a config "Entry" and its root "Employee", the list becomes [name, org, Entry, Employee]
        // and the result is "Employee.Entry.org.name".
        List<String> names = new ArrayList<>(pathList);
        DynamicObject config = configs.get(configId);
        while (config != null) {
            names.add(configName(config));
            long parentId = config.getLong("parentid");
            // A parentid of 0 ends the walk at the root. A parent missing from the map also ends
            // it there.
            config = parentId == 0L ? null : configs.get(parentId);
        }
        StringBuilder path = new StringBuilder();
        for (int i = names.size() - 1; i >= 0; i--) {
            path.append(names.get(i)).append(i == 0 ? "" : ".");
        }
        return path.toString();
    }

    /** The text of the message with the filter stored under the key ({key: condition}) described after it. */
    public static String buildFilterDesc(String msg, String entityNumber, String ruleStr, String key) {
        if (HRStringUtils.isEmpty(ruleStr)) {
            return msg;
        }
        // ruleStr is a JSON object whose value under key is a FilterCondition. An empty string, a
        // missing key or a condition with no rows all return msg unchanged.
        Map<?, ?> rules = SerializationUtils.fromJsonString(ruleStr, Map.class);
        Object rule = rules.get(key);
        if (rule == null) {
            return msg;
        }
        FilterCondition condition = SerializationUtils.fromJsonString(SerializationUtils.toJsonString(rule), FilterCondition.class);
        if (condition.getFilterRow() == null || condition.getFilterRow().isEmpty()) {
            return msg;
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        StringBuilder desc = new StringBuilder(msg).append("；过滤条件：");
        List<SimpleFilterRow> rows = condition.getFilterRow();
        for (int i = 0; i < rows.size(); i++) {
            SimpleFilterRow row = rows.get(i);
            String field = row.getFieldName();
            // Only the first segment of a dotted field name is looked up. A field the entity
            // doesn't have is shown by its raw name.
            IDataEntityProperty property = type.findProperty(field.split("\\.")[0]);
            desc.append(row.getLeftBracket() == null ? "" : row.getLeftBracket())
                    .append(property == null || property.getDisplayName() == null ? field : property.getDisplayName().toString())
                    .append(' ').append(row.getCompareType()).append(' ');
            List<String> values = new ArrayList<>();
            for (FilterValue value : row.getValue() == null ? new ArrayList<FilterValue>() : row.getValue()) {
                values.add(String.valueOf(value.getValue()));
            }
            desc.append(String.join(",", values)).append(row.getRightBracket() == null ? "" : row.getRightBracket());
            if (i < rows.size() - 1) {
                // Each row's logic joins it to the next row: "1" is OR, anything else is AND. The
                // last row's logic is never written.
                desc.append("1".equals(row.getLogic()) ? " 或 " : " 且 ");
            }
        }
        return desc.toString();
    }

    /** The stored keyword mapping of the form and contract template; null when there is none. */
    public static DynamicObject loadKeywordMapping(String formNumber, Object contempId) {
        if (contempId == null || HRStringUtils.isEmpty(contempId.toString())) {
            return null;
        }
        // The mapping is unique per form number and template id; contempId must be numeric text.
        return KEYWORD_MAPPING.loadDynamicObject(new QFilter[]{new QFilter("formnumber", "=", formNumber),
                new QFilter("contempid", "=", Long.valueOf(contempId.toString()))});
    }

    /**
     * The document's keywords as mapping rows: a keyword saved before keeps its saved row, a new
     * one gets a row of its own; with keepRemoved the saved rows of keywords no longer in the
     * document follow.
     */
    public static DynamicObjectCollection compareKeyword(Set<String> keywords, DynamicObjectCollection saved, boolean keepRemoved) {
        DynamicObjectCollection rows = new DynamicObjectCollection(saved.getDynamicObjectType(), null);
        Map<String, DynamicObject> savedByWord = new HashMap<>(16);
        for (DynamicObject row : saved) {
            // When two saved rows share a keyword, the later one replaces the earlier in this map,
            // and only that later row can be kept.
            savedByWord.put(row.getString("wordfield"), row);
        }
        for (String keyword : keywords) {
            // remove() hands each saved row out at most once. Whatever stays in the map afterwards
            // belongs to keywords that are no longer in the document.
            DynamicObject row = savedByWord.remove(keyword);
            if (row == null) {
                // A new row gets the saved rows' type, so it fits the same collection.
                row = saved.getDynamicObjectType().createInstance();
                row.set("wordfield", keyword);
            }
            rows.add(row);
        }
        if (keepRemoved) {
            rows.addAll(savedByWord.values());
        }
        return rows;
    }

    /**
     * The filter columns of the config: with entryFlag "1" those of its entry (entrynumber
     * "entity.entry"), or of the entity's head when the config is no entry.
     */
    public static List<Map<String, Object>> getFilterField(List<Map<String, Object>> fieldColumns, DynamicObject config, String entryFlag) {
        if (!"1".equals(entryFlag)) {
            return null;
        }
        String[] split = config.getString("entrynumber") == null ? new String[0] : config.getString("entrynumber").split("\\.");
        // An "a.b" entrynumber selects entry "b". Without a dot, the owner is the number of the
        // parent entity.
        String owner = split.length > 1 ? split[1] : config.getDynamicObject("parententity").getString("number");
        List<Map<String, Object>> columns = new ArrayList<>();
        for (Map<String, Object> column : fieldColumns) {
            if (owner.equals(column.get("entryEntity"))) {
                columns.add(column);
            }
        }
        return columns;
    }

    private static String configName(DynamicObject config) {
        if ("1".equals(config.getString("isentry"))) {
            return config.getString("entryname");
        }
        return config.getString("name");
    }

    private static DynamicObjectType entityType(String number) {
        if (HRStringUtils.isEmpty(number)) {
            return null;
        }
        String[] parts = number.split("\\.");
        MainEntityType type = EntityMetadataCache.getDataEntityType(parts[0]);
        // "entity.entry" resolves to the entry's row type. If the second part isn't an entry, the
        // main entity's type is used and that part is ignored.
        if (parts.length > 1 && type != null && type.getProperty(parts[1]) instanceof EntryProp) {
            return ((EntryProp) type.getProperty(parts[1])).getItemType();
        }
        return type;
    }

    /**
     * Lays out the value-object tree of the main entity in the view's tree `treeviewap`: the root
     * config (rootId, named after the main entity) and every config below it (entries by their
     * entry name, child entities by their alias), the focus on the given node; the nodes' names,
     * ids and parent ids are kept in the page cache (`treeNodeInfos`) for the search box. The
     * click flag is the caller's (the page cache's `treeNodeClick`); the tree is laid out alike.
     */
    public static void initEntityTree(kd.bos.entity.tree.TreeNode focusNode, kd.bos.form.IFormView view, String rootId,
            String mainEntityName, String treeNodeClick) {
        kd.bos.form.control.TreeView tree = view.getControl("treeviewap");
        // The root's own parent id is "0". Each nodeInfos entry is [name, id, parentId], and this
        // is the list the search box reads back from the page cache.
        kd.bos.entity.tree.TreeNode root = new kd.bos.entity.tree.TreeNode("0", rootId, mainEntityName);
        List<String[]> nodeInfos = new ArrayList<>();
        nodeInfos.add(new String[]{mainEntityName, rootId, "0"});
        addChildNodes(root, nodeInfos);
        // The old nodes are cleared first, so laying the tree out again doesn't add the nodes
        // twice.
        tree.deleteAllNodes();
        tree.addNode(root);
        tree.expand(rootId);
        // The focus is only set for a node with an id; otherwise the tree keeps its default focus.
        if (focusNode != null && focusNode.getId() != null) {
            tree.focusNode(focusNode);
        }
        view.getPageCache().put("treeNodeInfos", SerializationUtils.toJsonString(nodeInfos));
    }

    private static void addChildNodes(kd.bos.entity.tree.TreeNode parent, List<String[]> nodeInfos) {
        // A root id of "0" means the tree has no root yet, so there is nothing to load below it.
        if ("0".equals(parent.getId())) {
            return;
        }
        // One query per node, going depth-first. Children are listed in the order the query
        // returns them.
        for (DynamicObject config : findEntityByParentId(parent.getId())) {
            String name = "1".equals(config.getString("isentry")) ? config.getString("entryname") : showName(config);
            kd.bos.entity.tree.TreeNode node = new kd.bos.entity.tree.TreeNode(parent.getId(), config.getString("id"), name);
            parent.addChild(node);
            nodeInfos.add(new String[]{name, node.getId(), parent.getId()});
            addChildNodes(node, nodeInfos);
        }
    }

    /** A child entity's name in the tree: its alias, else the child entity's name, else its number. */
    private static String showName(DynamicObject config) {
        // An alias counts only when its text in the current locale is non-empty. Otherwise the
        // name of the sonentity base data is tried, and then its number.
        if (config.getLocaleString("sonentityalias") != null && HRStringUtils.isNotEmpty(config.getLocaleString("sonentityalias").getLocaleValue())) {
            return config.getLocaleString("sonentityalias").getLocaleValue();
        }
        DynamicObject son = config.getDynamicObject("sonentity");
        if (son == null) {
            return config.getString("name");
        }
        return HRStringUtils.isEmpty(son.getString("name")) ? son.getString("number") : son.getString("name");
    }

    /** The filter of a stored filter condition (FilterCondition JSON) over the entity. */
    public static QFilter convertJsonToQFilter(String entityNumber, String filterJson) {
        FilterCondition condition = SerializationUtils.fromJsonString(filterJson, FilterCondition.class);
        kd.bos.entity.filter.FilterBuilder builder = new kd.bos.entity.filter.FilterBuilder(
                EntityMetadataCache.getDataEntityType(entityNumber), condition);
        builder.buildFilter();
        QFilter filter = builder.getQFilter();
        // A condition that yields no filter becomes the always-true "1 = 1", so callers can and()
        // it without a null check.
        return filter == null ? new QFilter("1", "=", "1") : filter;
    }

    /**
     * Adds the configs below the root to the tree (entries by their entry name, child entities by
     * their alias) and notes each node under its id: title, entity (none for an entry), parent,
     * entry number and entry flag.
     */
    public static void constractEntityTreeForShow(kd.bos.entity.tree.TreeNode root, String rootId,
            Map<String, kd.hr.hrcs.common.model.econtract.EContTreeNode> treeNodeInfos) {
        if (HRStringUtils.isEmpty(rootId) || "0".equals(rootId)) {
            return;
        }
        for (DynamicObject config : findEntityByParentId(rootId)) {
            boolean entry = "1".equals(config.getString("isentry"));
            String name = entry ? config.getString("entryname") : showName(config);
            String id = config.getString("id");
            kd.bos.entity.tree.TreeNode node = new kd.bos.entity.tree.TreeNode(rootId, id, name);
            root.addChild(node);
            DynamicObject son = config.getDynamicObject("sonentity");
            // Entries get no entity number. The parent recorded is rootId, which at each level of
            // the recursion is the id of the enclosing node.
            treeNodeInfos.put(id, new kd.hr.hrcs.common.model.econtract.EContTreeNode(id, name,
                    entry || son == null ? null : son.getString("number"), rootId, config.getString("entrynumber"),
                    entry ? "1" : "0", config.getString("entryname")));
            constractEntityTreeForShow(node, id, treeNodeInfos);
        }
    }
}
