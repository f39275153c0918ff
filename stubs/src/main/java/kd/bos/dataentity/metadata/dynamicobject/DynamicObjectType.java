// Stand-in for the host platform: the type of a DynamicObject, a named list of properties.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType, Cloneable {

    private String name;
    private LocaleString displayName;
    private DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private ISimpleProperty primaryKey;

    public DynamicObjectType() {
    }

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName == null ? new LocaleString(name) : displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String name) {
        return (DynamicProperty) properties.get(name);
    }

    public DynamicProperty addProperty(DynamicProperty property) {
        property.setParent(this);
        properties.add(property);
        return property;
    }

    public DynamicSimpleProperty registerSimpleProperty(String name, Class<?> type) {
        return registerSimpleProperty(new DynamicSimpleProperty(name, type));
    }

    /** Adds a property; one marked as primary key becomes the type's key. */
    public DynamicSimpleProperty registerSimpleProperty(DynamicSimpleProperty property) {
        addProperty(property);
        if (property.isPrimaryKey()) {
            setPrimaryKey(property);
        }
        return property;
    }

    public DynamicComplexProperty registerComplexProperty(DynamicComplexProperty property) {
        return (DynamicComplexProperty) addProperty(property);
    }

    @Override
    public ISimpleProperty getPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(IDataEntityProperty primaryKey) {
        this.primaryKey = (ISimpleProperty) primaryKey;
    }

    public DynamicObject createInstance() {
        return new DynamicObject(this);
    }

    /** A copy with copies of the properties and of the entries' row types, to change apart from this one. */
    @Override
    public DynamicObjectType clone() throws CloneNotSupportedException {
        DynamicObjectType copy = (DynamicObjectType) super.clone();
        copy.properties = new DataEntityPropertyCollection();
        for (IDataEntityProperty property : properties) {
            DynamicProperty propertyCopy = ((DynamicProperty) property).clone();
            if (propertyCopy instanceof DynamicCollectionProperty) {
                DynamicCollectionProperty entry = (DynamicCollectionProperty) propertyCopy;
                entry.setItemType(entry.getItemType().clone());
            }
            copy.addProperty(propertyCopy);
            if (property == primaryKey) {
                copy.primaryKey = (ISimpleProperty) propertyCopy;
            }
        }
        return copy;
    }

    @Override
    public String toString() {
        return name;
    }

    /** Adds a simple property at run time (the default value and read-only flag are not kept); entity types add fields (EntityType). */
    public DynamicProperty registerProperty(String name, Class<?> type, Object defaultValue, boolean readOnly) {
        DynamicProperty existing = getProperty(name);
        return existing != null ? existing : registerSimpleProperty(name, type);
    }

    /** The type's table alias; the stand-in's store keeps rows by the type's name. */
    public String getAlias() {
        return name;
    }
}
