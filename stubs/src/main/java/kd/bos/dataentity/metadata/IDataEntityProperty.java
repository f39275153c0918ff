// Stand-in for the host platform: a property of a data entity type.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty extends IMetadata {

    @Override
    String getName();

    IDataEntityType getParent();

    LocaleString getDisplayName();

    Class<?> getPropertyType();

    /** The column that stores the property; empty when it is not stored. */
    String getAlias();

    Object getValue(Object dataEntity);

    void setValue(Object dataEntity, Object value);
}
