// Stand-in for the host's HR layer: the field trees that the label and report designers offer for
// the joined entities, read from the entity metadata. An entity node (alias) has a node per field:
// alias "<entity alias>.<field>" ("<field>" for the main entity), path "<entity number>.<field>";
// an entry's fields sit under an entry node ("<entity alias>.<entry>"); a base-data field has the
// children id, number and name. Fields already saved (or referenced) are marked selected.
package kd.hr.hbp.business.service.labelandreport;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.PKFieldProp;
import kd.hr.hbp.common.model.complexobj.labelandreport.DataSourceCloudBo;
import kd.hr.hbp.common.model.complexobj.labelandreport.FieldTreeNode;
import kd.hr.hbp.common.model.complexobj.labelandreport.JoinEntityCommonBo;
import kd.hr.hbp.common.model.complexobj.labelandreport.QueryFieldCommonBo;

public class FieldDefineService {

    public List<FieldTreeNode> getEntityAllFields(List<JoinEntityCommonBo> entities, List<QueryFieldCommonBo> selectedFields) {
        return getEntityAllFields(entities, selectedFields, null);
    }

    public List<FieldTreeNode> getEntityAllFields(List<JoinEntityCommonBo> entities, List<QueryFieldCommonBo> selectedFields, Set<String> referenced) {
        List<String> selected = new ArrayList<>();
        if (selectedFields != null) {
            selectedFields.stream().filter(f -> Boolean.TRUE.equals(f.getSelectedField())).forEach(f -> selected.add(f.getFieldAlias()));
        }
        if (referenced != null) {
            selected.addAll(referenced);
        }
        List<FieldTreeNode> nodes = new ArrayList<>();
        for (JoinEntityCommonBo entity : entities) {
            nodes.add(getEntityFiledBo(entity.getEntityNumber(), entity.getEntityAlias(), "main".equals(entity.getType()), selected));
        }
        return nodes;
    }

    public FieldTreeNode getEntityFiledBo(String entityNumber, String entityAlias, boolean isMain, List<String> selected) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        String entityName = type.getDisplayName() == null ? entityNumber : type.getDisplayName().getLocaleValue();
        FieldTreeNode entityNode = new FieldTreeNode();
        entityNode.setId(entityAlias);
        entityNode.setNumber(entityAlias);
        entityNode.setName(new LocaleString(entityName));
        entityNode.setEntityNumber(entityNumber);
        entityNode.setEntityName(entityName);
        String prefix = isMain ? "" : entityAlias + ".";
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof PKFieldProp) {
                entityNode.getChildren().add(field(entityNumber, entityName, prefix, property, "id", selected));
            } else if (property instanceof EntryProp) {
                FieldTreeNode entryNode = new FieldTreeNode();
                entryNode.setId(prefix + property.getName());
                entryNode.setNumber(prefix + property.getName());
                entryNode.setName(new LocaleString(property.getName()));
                entryNode.setEntityNumber(entityNumber);
                entryNode.setEntityName(entityName);
                entryNode.setEntry(true);
                for (IDataEntityProperty entryField : ((EntryProp) property).getItemType().getProperties()) {
                    if (!(entryField instanceof PKFieldProp)) {
                        FieldTreeNode node = field(entityNumber, entityName, prefix, entryField, property.getName() + "." + entryField.getName(), selected);
                        node.setEntryField(true);
                        node.setEntryNumber(prefix + property.getName());
                        entryNode.getChildren().add(node);
                    }
                }
                entityNode.getChildren().add(entryNode);
            } else {
                entityNode.getChildren().add(field(entityNumber, entityName, prefix, property, property.getName(), selected));
            }
        }
        return entityNode;
    }

    private static FieldTreeNode field(String entityNumber, String entityName, String prefix, IDataEntityProperty property, String path,
            List<String> selected) {
        FieldTreeNode node = new FieldTreeNode();
        node.setId(prefix + path);
        node.setNumber(path);
        node.setName(new LocaleString(property.getDisplayName() == null ? property.getName() : property.getDisplayName().getLocaleValue()));
        node.setEntityNumber(entityNumber);
        node.setEntityName(entityName);
        node.setFieldAlias(prefix + path);
        node.setFieldPath(entityNumber + "." + path);
        node.setControlType(controlType(property));
        node.setControlProp(property.getClass().getName());
        node.setValueType(valueType(property));
        node.setComplexType(property instanceof MulBasedataProp ? "mulbasedata" : property instanceof BasedataProp ? "basedata" : "simple");
        node.setField(!(property instanceof BasedataProp));
        node.setSelected(selected != null && selected.contains(node.getFieldAlias()));
        if (property instanceof BasedataProp) {
            for (String sub : new String[]{"id", "number", "name"}) {
                FieldTreeNode child = new FieldTreeNode();
                child.setId(node.getFieldAlias() + "." + sub);
                child.setNumber(path + "." + sub);
                child.setName(new LocaleString(node.getName().getLocaleValue() + "." + sub));
                child.setEntityNumber(entityNumber);
                child.setEntityName(entityName);
                child.setFieldAlias(node.getFieldAlias() + "." + sub);
                child.setFieldPath(node.getFieldPath() + "." + sub);
                child.setControlType(node.getControlType());
                child.setValueType("id".equals(sub) ? "long" : "string");
                child.setComplexType(node.getComplexType());
                child.setField(true);
                child.setControlProp("id".equals(sub) ? property.getClass().getName() : kd.bos.entity.property.TextProp.class.getName());
                child.setSelected(selected != null && selected.contains(child.getFieldAlias()));
                node.getChildren().add(child);
            }
        }
        return node;
    }

    /** A property of an entity by path "<entity number>.<field>" or "<field>" (an entry field "<entry>.<field>" too). */
    static IDataEntityProperty property(String entityNumber, String fieldPath) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        if (type == null || fieldPath == null) {
            return null;
        }
        String path = fieldPath.startsWith(entityNumber + ".") ? fieldPath.substring(entityNumber.length() + 1) : fieldPath;
        String[] parts = path.split("\\.");
        IDataEntityProperty property = type.findProperty(parts[0]);
        if (property instanceof EntryProp && parts.length > 1) {
            property = ((EntryProp) property).getItemType().getProperty(parts[1]);
        }
        return property;
    }

    static String controlType(IDataEntityProperty property) {
        if (property instanceof MulBasedataProp || property instanceof BasedataProp) {
            return "basedata";
        } else if (property instanceof MulComboProp) {
            return "mulcombo";
        } else if (property instanceof ComboProp) {
            return "combo";
        } else if (property instanceof BooleanProp) {
            return "checkbox";
        } else if (property instanceof DateTimeProp) {
            return "date";
        } else if (property instanceof DecimalProp) {
            return "decimal";
        } else if (property instanceof LongProp) {
            return "bigint";
        } else if (property instanceof IntegerProp) {
            return "integer";
        } else if (property instanceof MuliLangTextProp) {
            return "mullangtext";
        }
        return "text";
    }

    private static String valueType(IDataEntityProperty property) {
        switch (controlType(property)) {
            case "basedata":
            case "bigint":
                return "long";
            case "integer":
                return "integer";
            case "decimal":
                return "decimal";
            case "date":
                return "date";
            case "checkbox":
                return "boolean";
            default:
                return "string";
        }
    }

    /** The clouds of the data-source tree: the store's business clouds with their entities. */
    public List<DataSourceCloudBo> getDataSourceTree() {
        return new ArrayList<>();
    }

    /** All entities of the clouds: id, number and name. */
    public List<Map<String, Object>> getAllEntities(List<DataSourceCloudBo> clouds) {
        List<Map<String, Object>> entities = new ArrayList<>();
        for (DataSourceCloudBo cloud : clouds) {
            for (Map<String, Object> entity : cloud.getEntities()) {
                entities.add(new LinkedHashMap<>(entity));
            }
        }
        return entities;
    }

    /** Names the entity node and its fields after the entity's display name in the join. */
    public void replaceTitle(JoinEntityCommonBo joinEntity, FieldTreeNode entityNode) {
        if (joinEntity.getDisplayName() == null) {
            return;
        }
        entityNode.setTitle(joinEntity.getDisplayName());
        rename(entityNode, joinEntity.getDisplayName());
    }

    private static void rename(FieldTreeNode node, String entityName) {
        node.setEntityName(entityName);
        node.getChildren().forEach(child -> rename(child, entityName));
    }
}
