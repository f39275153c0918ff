// Stand-in for the host platform: a reference to a row of a base-data entity ("entity") or of
// an entity's entry ("entity.entry"). It holds the row or its id.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Store;
import kd.bos.host.Values;

public class BasedataProp extends DynamicComplexProperty {

    private String baseEntityId;

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    @Override
    public DynamicObjectType getComplexType() {
        if (super.getComplexType() == null) {
            setComplexType(Store.typeOf(baseEntityId));
        }
        return super.getComplexType();
    }

    @Override
    public DynamicObject resolve(Object id) {
        return Store.loadRef(baseEntityId, id);
    }

    @Override
    public Object convert(Object value) {
        if (value == null || value instanceof DynamicObject) {
            return value;
        }
        Object id = Values.pk(getComplexType(), value);
        return Values.isEmptyId(id) ? null : id;
    }

}
