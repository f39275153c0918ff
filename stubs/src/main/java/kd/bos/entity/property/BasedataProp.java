// Stand-in for the host platform: a reference to a row of a base-data entity ("entity") or of
// an entity's entry ("entity.entry"). It holds the row or its id.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.host.Store;
import kd.bos.host.Values;

/**
 * Reference property bound to baseEntityId's entity: getComplexType fetches that type from Store
 * once and keeps it, so set the id first; resolve loads a row by id; convert keeps rows and null,
 * mapping other values to a primary key, or null when empty.
 */
public class BasedataProp extends DynamicComplexProperty implements IBasedataField, IFieldHandle {

    private String baseEntityId;
    private String displayProp;
    private String editSearchProp;
    private DynamicSimpleProperty refIdProp;

    @Override
    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    public String getDisplayProp() {
        return displayProp;
    }

    public void setDisplayProp(String displayProp) {
        this.displayProp = displayProp;
    }

    public String getEditSearchProp() {
        return editSearchProp;
    }

    public void setEditSearchProp(String editSearchProp) {
        this.editSearchProp = editSearchProp;
    }

    /** A property for the referenced row's id ("<name>_id"); a row reads it from this reference. */
    public DynamicSimpleProperty createRefIDProp() {
        DynamicSimpleProperty property = new DynamicSimpleProperty(getName() + "_id", Object.class);
        property.setDbIgnore(isDbIgnore());
        return property;
    }

    public DynamicSimpleProperty getRefIdProp() {
        return refIdProp;
    }

    public void setRefIdProp(DynamicSimpleProperty refIdProp) {
        this.refIdProp = refIdProp;
    }

    public String getRefIdPropName() {
        return refIdProp == null ? getName() + "_id" : refIdProp.getName();
    }

    public void setRefIdPropName(String name) {
        if (refIdProp == null) {
            refIdProp = createRefIDProp();
        }
        refIdProp.setName(name);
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

    /** Whether the other property refers to the same base data. */
    public boolean isFromSampleMaster(kd.bos.dataentity.metadata.IDataEntityProperty other) {
        return other instanceof BasedataProp && java.util.Objects.equals(getBaseEntityId(), ((BasedataProp) other).getBaseEntityId());
    }
}
