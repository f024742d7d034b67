// Stand-in for the platform's entity metadata cache: the entity types made on demand by standin.Types.
package kd.bos.entity;

import java.util.Collection;

import standin.Types;

public class EntityMetadataCache {
    /** The entity's type; the stand-in's types hold every property, so the named subset is all there. */
    public static MainEntityType getSubDataEntityType(String entityName, Collection<String> properties) {
        return Types.main(entityName);
    }
}
