// Stand-in for the host platform: the type of a form or entity, read from its metadata file.
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends EntityType {

    public MainEntityType(String name) {
        super(name);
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
}
