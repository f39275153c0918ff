// Stand-in for the host platform: a multi-select reference; each item row holds the referenced
// row in "fbasedataid" (its id also reads as "fbasedataid_id").
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Store;

public class MulBasedataProp extends DynamicCollectionProperty implements IBasedataField {

    private String baseEntityId;

    public MulBasedataProp() {
    }

    public MulBasedataProp(String name, DynamicObjectType itemType) {
        setName(name);
        setItemType(itemType);
    }

    @Override
    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    /** The type of the referenced entity. */
    public DynamicObjectType getComplexType() {
        return Store.typeOf(baseEntityId);
    }

    /** The reference each item row holds (its "fbasedataid"). */
    public BasedataProp getRefBaseProp() {
        return (BasedataProp) getItemType().getProperty("fbasedataid");
    }
}
