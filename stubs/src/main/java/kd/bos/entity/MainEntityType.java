// Stand-in for the host platform: the type of a form or entity, read from its metadata file.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.PKFieldProp;

public class MainEntityType extends EntityType {

    private String alias = "";

    public MainEntityType(String name) {
        super(name);
    }

    /** The table that stores the entity; empty for a form that stores nothing. */
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    /** Finds a property of the header or of any entry by its name. */
    public IDataEntityProperty findProperty(String name) {
        IDataEntityProperty property = getProperty(name);
        if (property != null) {
            return property;
        }
        for (IDataEntityProperty p : getProperties()) {
            if (p instanceof EntryProp) {
                IDataEntityProperty found = ((EntryProp) p).getItemType().getProperty(name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The entity and its entries' row types, by name. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> entities = new LinkedHashMap<>();
        entities.put(getName(), this);
        for (IDataEntityProperty p : getProperties()) {
            if (p instanceof EntryProp && ((EntryProp) p).getItemType() instanceof EntityType) {
                entities.put(p.getName(), (EntityType) ((EntryProp) p).getItemType());
            }
        }
        return entities;
    }

    /** The fields of the header and of every entry by name; keys and entries themselves are left out. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        addFields(this, fields);
        return fields;
    }

    private static void addFields(DynamicObjectType type, Map<String, IDataEntityProperty> fields) {
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof EntryProp) {
                addFields(((EntryProp) property).getItemType(), fields);
            } else if (!(property instanceof PKFieldProp)) {
                fields.putIfAbsent(property.getName(), property);
            }
        }
    }

    /** A type built at run time; its name is set after. */
    public MainEntityType() {
        this(null);
    }

    /** A type kept only in memory, never stored (the store keeps only entities with metadata). */
    public void setDbIgnore(boolean dbIgnore) {
    }

    private String mainOrg;

    /** The field holding the entity's main org, or null. */
    public String getMainOrg() {
        return mainOrg;
    }

    public void setMainOrg(String mainOrg) {
        this.mainOrg = mainOrg;
    }

    /** The entity's number as extended (an extension keeps its original's number here). */
    public String getExtendName() {
        return getName();
    }

    /** The header's fields by name (entries and plain properties left out). */
    public java.util.Map<String, kd.bos.dataentity.metadata.IDataEntityProperty> getFields() {
        java.util.Map<String, kd.bos.dataentity.metadata.IDataEntityProperty> fields = new java.util.LinkedHashMap<>();
        for (kd.bos.dataentity.metadata.IDataEntityProperty property : getProperties()) {
            if (property instanceof kd.bos.entity.property.IFieldHandle && !(property instanceof kd.bos.entity.property.EntryProp)) {
                fields.put(property.getName(), property);
            }
        }
        return fields;
    }
}
