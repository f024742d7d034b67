// Stand-in for the platform's metadata service: the entity types made on demand by standin.Types.
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;
import standin.Types;

public class MetadataServiceHelper {
    public static MainEntityType getDataEntityType(String entityName) {
        return Types.main(entityName);
    }
}
