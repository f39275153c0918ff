/*
 * Builds the field-selection tree for an HR query designer and maps selected field aliases back to
 * entity properties. buildBillTreeNodes makes a root node for the main entity with a collapsed
 * header node that holds its base data fields and entries. It then gets flat node lists for the
 * joined query entities from buildFldTreeNodes and nests them by parent id. Both walk entity
 * metadata through the private builders: base data fields recurse into their referenced types with
 * a longer dotted prefix, and buildFldTreeNode turns each property into a node whose id is its
 * dotted path. getFieldProperty works the other way, from a dotted alias to a property.
 */
package kd.hr.hrcs.formplugin.web.query;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.query.QueryEntityTreeBuildParameter;
import kd.bos.designer.query.QueryEntityTreeNode;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.list.JoinEntity;
import kd.bos.entity.mulentities.QuerySelectField;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.metadata.entity.QueryEntity;

public class HRQueryEntityParseHelper {

    private static final String HRCS_FORMPLUGIN = "hrmp-hrcs-formplugin";

    /**
     * 以TreeNode结构返回构建树节点(包含所有实体，名称为实体名称)
     */
    public static TreeNode buildBillTreeNodes(QueryEntityTreeBuildParameter parameter, boolean isShowId, String val, String nodePrex) {
            // 构建实体树节点
            MainEntityType mainType = parameter.getMainType();
            // The root's id is nodePrex followed by val, and its empty parent id marks the top of
            // the tree; for example nodePrex "q" and val "1" give the root id "q1" and the header
            // node id "q1billhead".
            TreeNode billNode = new TreeNode("", nodePrex+val, mainType.getDisplayName().toString());
            // The root starts expanded, while the header, entry and field nodes below it start
            // collapsed.
            billNode.setIsOpened(true);
            // 构建字段树节点
            List<TreeNode> fldNodes = buildFldTreeNodes(parameter, isShowId);
            // 构建树
            Map<String, TreeNode> nodeMap = new HashMap<>(16);
            // nodeMap indexes only the flat joined-entity nodes by id, so the merge below can nest
            // a node only under another node from that same list.
            for (TreeNode node : fldNodes) {
                nodeMap.put(node.getId(), node);
            }
            // 加入单据头节点
            TreeNode entityNode = new TreeNode(nodePrex, nodePrex+ val+"billhead", ResManager.loadKDString("单据头", "HRQueryEntityParseHelper_0", HRCS_FORMPLUGIN));
            entityNode.setIsOpened(false);
            if (isShowId) {
                TreeNode idNode = new TreeNode(nodePrex, nodePrex+".id", "id");
                entityNode.addChild(idNode);
            }
            // billNode is passed as the parent for header base data fields and entries, so their
            // parent ids point at the root even though they are added as children of the header
            // node; nodePrex becomes the first segment of their ids.
            List<TreeNode> entryNodes = buildEntryFldRefPropNodes(mainType, null, null, billNode, nodePrex, parameter.isDynamicText(), isShowId);
            List<TreeNode> refNodes = buildBDFldRefPropNodes(mainType, null, null, billNode, nodePrex, parameter.isDynamicText(), isShowId);
            // Base data field nodes are added before entry nodes, so they come first under the
            // header.
            entityNode.addChildren(refNodes);
            entityNode.addChildren(entryNodes);
            billNode.addChild(entityNode);
            // 合并相关树结构
            for (TreeNode node : fldNodes) {
                // A joined node whose parent id matches another joined node is nested under it;
                // any other, such as a first-level join whose parent alias is not in the map, is
                // re-parented to the root. The map must be complete before this loop runs.
                TreeNode parentNode = nodeMap.get(node.getParentid());
                if (parentNode == null) {
                    node.setParentid(billNode.getId());
                    billNode.addChild(node);
                } else {
                    parentNode.addChild(node);
                }
            }
        return billNode;
    }

    /**
     * 返回查询实体的字段节点集合
     */
    public static List<TreeNode> buildFldTreeNodes(QueryEntityTreeBuildParameter parameter, boolean isShowId) {
        // Collects the nodes of the first element of the query entity list, then recurses on the
        // rest, so the result is flat and holds the nodes of every level in list order.
        List<TreeNode> nodes = new ArrayList<>();
        List<TreeNode> entityFldNodes = new ArrayList<>();
        // 构建实体字段节点树
        if(parameter.getQueryEntityList()!=null) {
            // Each call processes only the head of the list, whose child list gives the joined
            // entities; get(0) requires the list to be non-empty whenever it is not null.
            List<QueryEntityTreeNode> queryChildEntityList = parameter.getQueryEntityList().get(0).getChildList();
            if(queryChildEntityList!=null) {
                for (QueryEntityTreeNode queryEntityTreeNode : queryChildEntityList) {
                    MainEntityType queryentityType= EntityMetadataCache.getDataEntityType(queryEntityTreeNode.getEntityNumber());
                    // The node's parent id is the alias of the owning query entity and its id is
                    // the joined entity's alias, which is what the merge in buildBillTreeNodes
                    // uses to nest it.
                    TreeNode queryentityNode = new TreeNode(parameter.getQueryEntityList().get(0).getEntityAlias(), queryEntityTreeNode.getEntityAlias(), queryentityType.getDisplayName().toString());
                    entityFldNodes.add(queryentityNode);
                    TreeNode entityNode = new TreeNode(queryEntityTreeNode.getEntityAlias(), queryEntityTreeNode.getEntityAlias()+"billhead", ResManager.loadKDString("单据头", "HRQueryEntityParseHelper_0", HRCS_FORMPLUGIN));
                    entityNode.setIsOpened(false);
                    // Passing queryentityNode as the parent gives these nodes the joined alias as
                    // parent id, and the alias is also their id prefix; for example alias "j1" and
                    // field "org" yield the id "j1.org".
                    List<TreeNode> entryNodes = buildEntryFldRefPropNodes(queryentityType, null, null, queryentityNode, queryEntityTreeNode.getEntityAlias(), parameter.isDynamicText(), isShowId);
                    List<TreeNode> refNodes = buildBDFldRefPropNodes(queryentityType, null, null, queryentityNode, queryEntityTreeNode.getEntityAlias(), parameter.isDynamicText(), isShowId);
                    if (isShowId) {
                            // This id node is keyed by the query alias, like the other nodes
                            // here. It is added flat to the list, and the merge in
                            // buildBillTreeNodes attaches it by parent id.
                            TreeNode idNode = new TreeNode(queryEntityTreeNode.getEntityAlias(), queryEntityTreeNode.getEntityAlias() + ".id", "id");
                            entityFldNodes.add(idNode);
                    }
                    if (refNodes.size() > 0) {
                        entityFldNodes.addAll(refNodes);
                    }
                    if (entryNodes.size() > 0) {
                        entityFldNodes.addAll(entryNodes);
                    }
                }
            }
        }
        nodes.addAll(entityFldNodes);
        // The recursion consumes the caller's list: the head is removed before each nested call,
        // so the list is left with only its last element, and a later call on the same parameter
        // sees fewer entities.
        if(parameter.getQueryEntityList()!=null&&parameter.getQueryEntityList().size()>1) {
            parameter.getQueryEntityList().remove(0);
            List<TreeNode> nextNodes = buildFldTreeNodes(parameter, isShowId);
            nodes.addAll(nextNodes);
        }
        return nodes;
    }

    /**
     * 构建关于基础资料的字段属性节点
     */
    private static List<TreeNode> buildBDFldRefPropNodes(MainEntityType bdType, IDataEntityProperty matchProperty, Class<?> matchClassType, TreeNode bdFldNode, String prefix, boolean isDynamicText, boolean isShowId) {
        List<TreeNode> refNodes = new ArrayList<>();
        // Only the entity's fields are walked, and the skip test also leaves out properties that
        // are not field handles, fields with a blank alias and multi-select base data fields.
        for (IDataEntityProperty property : bdType.getFields().values()) {
            if (!(property instanceof IFieldHandle) || ((IFieldHandle) property).isSysField() || StringUtils.isBlank(property.getAlias())
                || property instanceof EntryProp || property instanceof MulBasedataProp) {
                // 判断系统字段或者是分录字段
                continue;
            }
            // Returns null when the property fails the filters in isMatchType.
            TreeNode fldNode = buildFldTreeNode(property, matchProperty, matchClassType, bdFldNode, prefix, isDynamicText);
            if (property instanceof BasedataProp) {
                // A base data field that fails the filters is still built without them, so any
                // matching sub-fields have a parent node to hang from.
                if (fldNode == null) {
                    fldNode = buildFldTreeNode(property, null, null, bdFldNode, prefix, isDynamicText);
                }
                BasedataProp bdProp = (BasedataProp) property;
                MainEntityType bdType2 = (MainEntityType) bdProp.getComplexType();
                // Sub-field ids extend the path: prefix "j1" and field "org" give prefix2
                // "j1.org", so a sub-field "name" gets the id "j1.org.name".
                String prefix2 = prefix + "." + property.getName();
                // The base data node is kept whenever its referenced type is known, even if no
                // sub-field matched; with a null type the field is dropped.
                if (bdType2 != null) {
                    // 递归调用,获取下级
                    List<TreeNode> refNodes2 = buildBDFldRefPropNodes(bdType2, matchProperty, matchClassType, fldNode, prefix2, isDynamicText, isShowId);
                    if (refNodes2.size() > 0) {
                        fldNode.addChildren(refNodes2);
                    }
                    refNodes.add(fldNode);
                }
            } else if (fldNode != null) {
                refNodes.add(fldNode);
            }
        }
        return refNodes;
    }

    /**
     * Builds one collapsed node per entry of the entity, each listing that entry's fields, with
     * base data fields expanded through buildBDFldRefPropNodes. The entity type is fetched again
     * from the metadata cache by name; each entry node takes bdFldNode's id as its parent id and
     * the prefix plus the entry name as its id, which is also the prefix of its field ids.
     */
    private static List<TreeNode> buildEntryFldRefPropNodes(MainEntityType bdType, IDataEntityProperty matchProperty, Class<?> matchClassType, TreeNode bdFldNode, String prefix, boolean isDynamicText, boolean isShowId) {
        List<TreeNode> refNodes = new ArrayList<>();
        IDataEntityType dataEntityType = EntityMetadataCache.getDataEntityType(bdType.getName());
        DataEntityPropertyCollection properties = dataEntityType.getProperties();
        for (IDataEntityProperty property : properties) {
            if (property instanceof EntryProp) {
                EntryProp entryProp = (EntryProp) property;
                if(entryProp.getParent().getName() != dataEntityType.getName()){
                    continue;
                }
                IDataEntityType entryEntitytype = entryProp.getItemType();
                DataEntityPropertyCollection entryProperties = entryEntitytype.getProperties();
                TreeNode entityNode = new TreeNode(bdFldNode.getId(), prefix+"."+property.getName(),  property.getDisplayName().toString());
                entityNode.setIsOpened(false);
                String prefixEntrty=prefix+"."+property.getName();
                for (IDataEntityProperty entryProperty : entryProperties) {
                    String entryPropertyName = entryProperty.getName();
                    // The row id, the sequence and Long columns whose name ends in "_id" are left
                    // out of the entry's field list.
                    if("id".equals(entryPropertyName)||"seq".equals(entryPropertyName) || (entryPropertyName.endsWith("_id")&&(entryProperty instanceof LongProp))){
                        continue;
                    }
                    if (!(entryProperty instanceof IFieldHandle) || ((IFieldHandle) entryProperty).isSysField() || StringUtils.isBlank(entryProperty.getAlias())
                        || entryProperty instanceof EntryProp) {
                        // 判断系统字段或者是分录字段
                        continue;
                    }
                    TreeNode fldNode = buildFldTreeNode(entryProperty, matchProperty, matchClassType, entityNode, prefixEntrty, isDynamicText);
                    // Unlike the header handling, an entry base data field is added only when it
                    // has at least one matching sub-field.
                    if (entryProperty instanceof BasedataProp) {
                        if (fldNode == null) {
                            fldNode = buildFldTreeNode(entryProperty, null, null, entityNode, prefixEntrty, isDynamicText);
                        }
                        BasedataProp bdProp = (BasedataProp) entryProperty;
                        MainEntityType bdType2 = (MainEntityType) bdProp.getComplexType();
                        String prefix2 = prefixEntrty + "." + entryProperty.getName();
                        // 递归调用,获取下级
                        List<TreeNode> refNodes2 = bdType2 == null ? new ArrayList<>() : buildBDFldRefPropNodes(bdType2, matchProperty, matchClassType, fldNode, prefix2, isDynamicText, isShowId);
                        if (refNodes2.size() > 0) {
                            fldNode.addChildren(refNodes2);
                            entityNode.addChild(fldNode);
                        }
                    } else if (fldNode != null) {
                        entityNode.addChild(fldNode);
                    }
                }
                // The entry node is added even when none of its fields passed the filters.
                refNodes.add(entityNode);
            }
        }
        return refNodes;
    }

    /**
     * Returns a collapsed node for a property that passes isMatchType, or null otherwise. The id
     * is the dotted path, prefix plus name, or just the name when the prefix is blank, wrapped in
     * braces when isDynamicText is set, so "j1.org.name" becomes "{j1.org.name}". The text falls
     * back to the property name when there is no display name, and parentNode must not be null
     * because its id becomes the parent id.
     */
    private static TreeNode buildFldTreeNode(IDataEntityProperty fldProperty, IDataEntityProperty matchProperty, Class<?> matchClassType, TreeNode parentNode, String prefix, boolean isDynamicText) {
        TreeNode fldNode = null;
        boolean isMatch = isMatchType(fldProperty, matchProperty, matchClassType);
        DynamicProperty prop = (DynamicProperty) fldProperty;
        if (isMatch && prop != null) {
            String fullPropName = StringUtils.isBlank(prefix) ? prop.getName() : prefix + "." + prop.getName();
            String fldNodeId = fullPropName;
            if (isDynamicText) {
                fldNodeId = "{" + fullPropName + "}";
            }
            String fldNodeName = prop.getDisplayName() == null ? prop.getName() : prop.getDisplayName().toString();
            fldNode = new TreeNode(parentNode.getId(), fldNodeId, fldNodeName);
            fldNode.setIsOpened(false);
        }
        return fldNode;
    }

    private static void buildPKFldTreeNode(EntityType entityType, TreeNode entityNode, List<TreeNode> entityFldNodes, QueryEntityTreeBuildParameter parameter) {
        if (entityType instanceof MainEntityType) {
            TreeNode idNode = buildFldTreeNode(entityType.getPrimaryKey(), parameter.getMatchedProperty(), parameter.getMatchedClassType(), entityNode, "", parameter.isDynamicText());
            if (idNode != null) {
                idNode.setText(String.format(ResManager.loadKDString("%s.内码", "HRQueryEntityParseHelper_1", HRCS_FORMPLUGIN), entityType.getDisplayName().toString()));
                entityFldNodes.add(idNode);
            }
        } else {
            TreeNode idNode = buildFldTreeNode(entityType.getPrimaryKey(), parameter.getMatchedProperty(), parameter.getMatchedClassType(), entityNode, entityType.getName(), parameter.isDynamicText());
            if (idNode != null) {
                idNode.setText(String.format(ResManager.loadKDString("%s.内码", "HRQueryEntityParseHelper_1", HRCS_FORMPLUGIN), entityType.getDisplayName().toString()));
                entityFldNodes.add(idNode);
            }
            IDataEntityProperty seqProp = entityType.getProperty("seq");
            if (seqProp != null) {
                TreeNode seqNode = buildFldTreeNode(seqProp, parameter.getMatchedProperty(), parameter.getMatchedClassType(), entityNode, entityType.getName(), parameter.isDynamicText());
                if (seqNode != null) {
                    seqNode.setText(String.format(ResManager.loadKDString("%s.序号", "HRQueryEntityParseHelper_2", HRCS_FORMPLUGIN), entityType.getDisplayName().toString()));
                    entityFldNodes.add(seqNode);
                }
            }
        }
    }

    /**
     * A null class type and a null matched property each impose no check, so with both null, as
     * every call made from the two public builders passes, any field matches. Otherwise the field
     * must be an instance of matchClassType, and must either satisfy isFromSampleMaster on a base
     * data matched property or be an instance of the matched property's runtime class; a LongProp
     * matcher, for example, rejects a text field.
     */
    private static boolean isMatchType(IDataEntityProperty fldProperty, IDataEntityProperty matchedProperty, Class<?> matchClassType) {
        boolean isMatch = true;
        if (matchClassType != null && !matchClassType.isInstance(fldProperty)) {
            isMatch = false;
        }
        if (matchedProperty != null) {
            if (matchedProperty instanceof BasedataProp) {
                if (!((BasedataProp) matchedProperty).isFromSampleMaster(fldProperty)) {
                    isMatch = false;
                }
            } else if (!matchedProperty.getClass().isInstance(fldProperty)) {
                isMatch = false;
            }
        }
        return isMatch;
    }
    /**
     * Maps a select field's alias to its property: first as a plain entry of properties, then, for
     * a dotted alias, by reading the part before the first dot as a join alias of rootEntiry, an
     * entry name or a base data field name, and looking up the rest on the type that part leads
     * to.
     */
    public static IDataEntityProperty getFieldProperty(QuerySelectField querySelectField, DataEntityPropertyCollection properties, QueryEntity rootEntiry) {
        String fieldName = querySelectField.getAlias();
        IDataEntityProperty selectFieldProp = properties.get(fieldName);
        if (null != selectFieldProp) {
            return selectFieldProp;
        }
        String entityAlias="";
        if(fieldName.indexOf('.')!=-1) {
            entityAlias = fieldName.substring(0, fieldName.indexOf("."));
        }
        boolean hasAlias = false;
        String entityName = null;
        if (entityAlias != null && !"".equals(entityAlias)) {
            List<JoinEntity> joinEntitys = rootEntiry.getJoinEntitys();
            for (JoinEntity joinEntity : joinEntitys) {
                if (entityAlias.equals(joinEntity.getAlias())) {
                    hasAlias = true;
                    entityName = joinEntity.getEntityName();
                    break;
                }
            }
        } else {
            // An alias with no dot that is not found directly resolves to null.
            return null;
        }

        if (hasAlias) {
            // After a join alias only one or two segments are read: "j1.qty" looks up qty on the
            // joined entity, while "j1.org.name" requires org to be base data and looks up name on
            // the entity named by its base entity id; any further segments are not read.
            fieldName= fieldName.substring(querySelectField.getAlias().indexOf(".") + 1);
            String[] fields = fieldName.split("\\.");
            if (fields.length == 1) {
                return EntityMetadataCache.getDataEntityType(entityName).getProperty(fieldName);
            }
            DynamicProperty dynProp = EntityMetadataCache.getDataEntityType(entityName).getProperty(fields[0]);
            if (dynProp instanceof BasedataProp) {
                BasedataProp baseDataProp = (BasedataProp) dynProp;
                String entityId = baseDataProp.getBaseEntityId();
                // 根据基础资料标识获取其实体类型
                return EntityMetadataCache.getDataEntityType(entityId).getProperty(fields[1]);
            }
            return null;
        } else {
            // Without a matching join, the prefix names a property of properties itself; for an
            // entry, "entry.qty" looks up qty among the entry row's properties.
            if(properties.get(entityAlias) instanceof EntryProp){
                EntryProp prop = (EntryProp) properties.get(entityAlias);
                IDataEntityType entyrType = prop.getDynamicCollectionItemPropertyType();
                DataEntityPropertyCollection entryProperties = entyrType.getProperties();
                fieldName = fieldName.substring(querySelectField.getAlias().indexOf(".") + 1);
                return  entryProperties.get(fieldName);
            }
            fieldName = fieldName.substring(querySelectField.getAlias().indexOf(".") + 1);
            // Otherwise the prefix is taken as a base data field and the remainder is looked up on
            // its referenced type, giving null when properties has no property of that name.
            BasedataProp entityProp = (BasedataProp) properties.get(entityAlias);
            return Objects.isNull(entityProp)?null:entityProp.getDynamicComplexPropertyType().getProperty(fieldName);
        }

    }
}
