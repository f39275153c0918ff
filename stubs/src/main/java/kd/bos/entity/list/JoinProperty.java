// Stand-in for the host platform: a field of a query entity that refers to a joined entity's row.
package kd.bos.entity.list;

import kd.bos.entity.property.BasedataProp;

public class JoinProperty extends BasedataProp {
    /** The query entity's base-data field the join goes through: the one referring to the same entity. */
    public kd.bos.dataentity.metadata.IDataEntityProperty getFKProperty() {
        for (kd.bos.dataentity.metadata.IDataEntityProperty property : getParent().getProperties()) {
            if (!(property instanceof JoinProperty) && isFromSampleMaster(property)) {
                return property;
            }
        }
        return this;
    }
}
