// Stand-in for the host platform: the type of an entity or of one of its entries.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class EntityType extends DynamicObjectType {

    public EntityType(String name) {
        super(name);
    }

    /**
     * Adds a field at run time, kept on the form only: a property of the given property class
     * (e.g. TextProp), or a plain property holding values of the given class; a new row starts
     * with the property class's default value. A field of that name already on the type is kept.
     */
    public DynamicProperty registerProperty(String name, Class<?> propertyClass, Object defaultValue, boolean readOnly) {
        DynamicProperty existing = getProperty(name);
        if (existing != null) {
            return existing;
        }
        DynamicProperty property;
        if (DynamicProperty.class.isAssignableFrom(propertyClass)) {
            try {
                property = (DynamicProperty) propertyClass.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        } else {
            property = new DynamicSimpleProperty(name, propertyClass);
        }
        property.setName(name);
        property.setDbIgnore(true);
        return addProperty(property);
    }
}
