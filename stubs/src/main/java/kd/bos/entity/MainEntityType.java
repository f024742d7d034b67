// Stand-in for the platform's main entity type (a form's or a base data's type), made on demand by standin.Types.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends EntityType {
    private static final long serialVersionUID = 1L;

    public MainEntityType() {
    }

    public MainEntityType(String name) {
        super(name);
    }

    /** The app of the entity: the prefix of its name ("homs" for homs_orgbatchchgbill). */
    public String getAppId() {
        String name = getName();
        int at = name == null ? -1 : name.indexOf('_');
        return at < 0 ? name : name.substring(0, at);
    }

    public void registerSimpleProperty(DynamicProperty property) {
        registerProperty(property);
    }

    /** A new type of the same name holding the same properties. */
    @Override
    public MainEntityType clone() throws CloneNotSupportedException {
        MainEntityType copy = new MainEntityType(getName());
        copy.getProperties().addAll(getProperties());
        return copy;
    }

    /** This type under its own name and each entry's row type under the entry name. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>();
        all.put(getName(), this);
        for (IDataEntityProperty p : getProperties()) {
            if (p instanceof EntryProp && ((EntryProp) p).getItemType() instanceof EntityType) {
                all.put(p.getName(), (EntityType) ((EntryProp) p).getItemType());
            }
        }
        return all;
    }
}
