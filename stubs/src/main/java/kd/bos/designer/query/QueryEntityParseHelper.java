// Stand-in for the host's designer: builds the field tree of an entity: a root node for the
// entity (id its number) with a node per field (id "<prefix><key>"; the key field when asked for;
// entries left out); a base-data field holds the fields of the entity it refers to
// ("<key>.<field>"), one level deep.
package kd.bos.designer.query;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.tree.TreeNode;

public class QueryEntityParseHelper {

    private QueryEntityParseHelper() {
    }

    public static TreeNode buildBillTreeNodes(QueryEntityTreeBuildParameter parameter, boolean withRefFields, String prefix) {
        MainEntityType type = parameter.getEntityType();
        TreeNode root = new TreeNode("", type.getName(), type.getDisplayName() == null ? type.getName() : type.getDisplayName().getLocaleValue());
        root.setIsOpened(true);
        addFields(root, type, parameter.isIncludePKField(), withRefFields, prefix == null ? "" : prefix);
        return root;
    }

    private static void addFields(TreeNode parent, MainEntityType type, boolean withKey, boolean withRefFields, String prefix) {
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof EntryProp || property instanceof PKFieldProp && !withKey) {
                continue;
            }
            TreeNode node = new TreeNode(parent.getId(), prefix + property.getName(), property.getDisplayName().getLocaleValue());
            if (withRefFields && property instanceof BasedataProp) {
                addFields(node, EntityMetadataCache.getDataEntityType(((BasedataProp) property).getBaseEntityId()), true, false,
                        prefix + property.getName() + ".");
            }
            parent.addChild(node);
        }
    }
}
