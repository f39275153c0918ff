// Stand-in for the host platform: the marker of an entity's field properties (as against entries
// and other properties), with their display names.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;

public interface IFieldHandle {

    LocaleString getDisplayName();

    /** A field the platform keeps for itself (none of the fields read from the metadata files). */
    default boolean isSysField() {
        return false;
    }
}
