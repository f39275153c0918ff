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

    /** The value of the property in the row, read without checks. */
    default Object getValueFast(Object dataEntity) {
        return getValue(dataEntity);
    }

    /** The property's position in its type. */
    default int getOrdinal() {
        return getParent() == null ? -1 : new java.util.ArrayList<>(getParent().getProperties()).indexOf(this);
    }
}
