// Stand-in for the host platform: a property holding one data entity of another type.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;

public class DynamicComplexProperty extends DynamicProperty implements kd.bos.dataentity.metadata.IComplexProperty {

    private DynamicObjectType complexType;

    public DynamicComplexProperty() {
        setPropertyType(DynamicObject.class);
    }

    public DynamicObjectType getComplexType() {
        return complexType;
    }

    public void setComplexType(DynamicObjectType complexType) {
        this.complexType = complexType;
    }

    public DynamicObjectType getDynamicComplexPropertyType() {
        return getComplexType();
    }

    /** Loads the row that an id held in this property refers to; null when there is none. */
    public DynamicObject resolve(Object id) {
        return null;
    }
}
