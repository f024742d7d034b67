// Stand-in for the platform's property contract.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty extends IMetadata {
    Class<?> getPropertyType();

    LocaleString getDisplayName();

    IDataEntityType getParent();

    /** The property's position in its type's property list. */
    int getOrdinal();

    Object getValue(Object dataEntity);

    void setValue(Object dataEntity, Object value);
}
