// Stand-in for the host platform: the primary-key field of an entity or entry.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.ISimpleProperty;

public interface PKFieldProp extends ISimpleProperty {
}
