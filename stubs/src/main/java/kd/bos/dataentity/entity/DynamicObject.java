// Stand-in for the platform's DynamicObject: values in a map keyed by property name; types learn properties as values are set; multi-language values are held as OrmLocaleValue.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MuliLangTextProp;
import standin.DataStore;
import standin.Ref;
import standin.Types;

public class DynamicObject implements Serializable {
    private static final long serialVersionUID = 1L;
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private transient Object parent;
    private final DataEntityState state = new DataEntityState();

    public DynamicObject(DynamicObjectType type) {
        this.type = type == null ? new DynamicObjectType("") : type;
    }

    public DynamicObject(DynamicObjectType type, Object pk) {
        this(type);
        set("id", pk);
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    /** The raw value map, for the stand-in's store and host. */
    public Map<String, Object> values() {
        return values;
    }

    public Object getPkValue() {
        Object id = values.get("id");
        return id == null ? Long.valueOf(0L) : id;
    }

    public Object get(IDataEntityProperty property) {
        return get(property.getName());
    }

    public void set(IDataEntityProperty property, Object value) {
        set(property.getName(), value);
    }

    /** The value of the type's index-th property (properties in the order the type learned them). */
    public Object get(int index) {
        return get(type.getProperties().get(index).getName());
    }

    public Object get(String name) {
        if (values.containsKey(name)) {
            return read(name);
        }
        IDataEntityProperty p = type.getProperty(name);
        if (p != null) {
            return unset(p);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            String head = name.substring(0, dot);
            String rest = name.substring(dot + 1);
            Object v = get(head);
            if (v instanceof DynamicObject) {
                return ((DynamicObject) v).get(rest);
            }
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) v;
                return rows.isEmpty() ? null : rows.get(0).get(rest);
            }
            return "id".equals(rest) ? v : null;
        }
        if (name.endsWith("_id")) {
            String head = name.substring(0, name.length() - 3);
            if (values.containsKey(head) || type.getProperty(head) != null) {
                return pkOf(get(head));
            }
        }
        return null;
    }

    private Object unset(IDataEntityProperty p) {
        if (p instanceof EntryProp) {
            DynamicObjectCollection rows = new DynamicObjectCollection(((EntryProp) p).getItemType(), this);
            values.put(p.getName(), rows);
            return rows;
        }
        return p instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicProperty
                ? ((kd.bos.dataentity.metadata.dynamicobject.DynamicProperty) p).getDefaultValue() : null;
    }

    private Object read(String name) {
        Object v = values.get(name);
        if (v instanceof Ref) {
            DynamicObject row = ((Ref) v).resolve();
            values.put(name, row);
            return row;
        }
        if (v != null && !(v instanceof DynamicObject) && (v instanceof Number || v instanceof String)) {
            IDataEntityProperty p = type.getProperty(name);
            if (p instanceof BasedataProp && ((BasedataProp) p).getBaseEntityId() != null) {
                return resolveId(((BasedataProp) p).getBaseEntityId(), v, name, true);
            }
        }
        return v;
    }

    private DynamicObject resolveId(String entity, Object id, String name, boolean cache) {
        if (isEmptyId(id)) {
            return null;
        }
        DynamicObject row = DataStore.find(entity, id);
        if (row == null) {
            return new DynamicObject(Types.main(entity), id);
        }
        if (cache) {
            values.put(name, row);
        }
        return row;
    }

    private static boolean isEmptyId(Object id) {
        return id == null || (id instanceof Number && ((Number) id).longValue() == 0L)
                || (id instanceof String && (((String) id).isEmpty() || "0".equals(id)));
    }

    public static Object pkOf(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Ref) {
            return ((Ref) v).getPk();
        }
        return v == null ? Long.valueOf(0L) : v;
    }

    public void set(String name, Object value) {
        if (!values.containsKey(name) && type.getProperty(name) == null) {
            int dot = name.indexOf('.');
            if (dot > 0) {
                Object owner = get(name.substring(0, dot));
                if (owner instanceof DynamicObject) {
                    ((DynamicObject) owner).set(name.substring(dot + 1), value);
                    return;
                }
            } else if (name.endsWith("_id")) {
                String head = name.substring(0, name.length() - 3);
                if (values.containsKey(head) || type.getProperty(head) != null) {
                    set(head, value);
                    return;
                }
            }
        }
        if (value instanceof java.sql.Date) {
            // a date field holds a plain date, as the platform's date fields do
            value = new Date(((Date) value).getTime());
        }
        IDataEntityProperty p = Types.learn(type, name, value);
        if (p instanceof MuliLangTextProp && value instanceof String) {
            value = new OrmLocaleValue((String) value);
        } else if (p instanceof kd.bos.entity.property.BooleanProp && value instanceof String) {
            // a flag field set from text ("1"/"true") holds a flag, as the platform converts it
            value = "1".equals(value) || "true".equalsIgnoreCase((String) value);
        } else if (p instanceof MuliLangTextProp && value instanceof java.util.Map && !(value instanceof OrmLocaleValue)) {
            @SuppressWarnings("unchecked")
            java.util.Map<String, String> perLanguage = (java.util.Map<String, String>) value;
            value = new OrmLocaleValue(perLanguage);
        } else if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) value;
            if (rows.getDynamicObjectType() == null && p instanceof EntryProp) {
                rows.setDynamicObjectType(((EntryProp) p).getItemType());
            }
            rows.setParent(this);
        }
        values.put(name, value);
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null) {
            IDataEntityProperty p = type.getProperty(name);
            // text reads "" when unset; a reference, a date or a number without a value reads null
            return p instanceof BasedataProp || p instanceof DateProp || p instanceof kd.bos.entity.property.IntegerProp
                    || p instanceof kd.bos.entity.property.LongProp || p instanceof kd.bos.entity.property.DecimalProp ? null : "";
        }
        if (v instanceof String) {
            return (String) v;
        }
        if (v instanceof ILocaleString) {
            String s = ((ILocaleString) v).getLocaleValue();
            return s == null ? "" : s;
        }
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        return String.valueOf(v);
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    public static long toLong(Object v) {
        if (v == null) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? 1L : 0L;
        }
        String s = String.valueOf(v).trim();
        return s.isEmpty() ? 0L : Long.parseLong(s);
    }

    public int getInt(String name) {
        return (int) toLong(get(name));
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue() != 0L;
        }
        if (v instanceof String) {
            return "1".equals(v) || "true".equalsIgnoreCase((String) v);
        }
        return false;
    }

    public Date getDate(String name) {
        Object v = get(name);
        return v instanceof Date ? (Date) v : null;
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        if (v == null || v instanceof DynamicObject) {
            return (DynamicObject) v;
        }
        IDataEntityProperty p = type.getProperty(name);
        String entity = p instanceof BasedataProp && ((BasedataProp) p).getBaseEntityId() != null
                ? ((BasedataProp) p).getBaseEntityId() : name;
        return resolveId(entity, v, name, false);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(Types.entryType(type, name), this);
        values.put(name, rows);
        return rows;
    }

    public ILocaleString getLocaleString(String name) {
        Object v = get(name);
        if (name.indexOf('.') < 0 && (v == null || v instanceof ILocaleString && values.get(name) != v)) {
            // an empty field gives the object's own multi-language value, made on first use
            OrmLocaleValue own = new OrmLocaleValue();
            set(name, own);
            return own;
        }
        if (v instanceof ILocaleString) {
            return (ILocaleString) v;
        }
        LocaleString ls = new LocaleString(v == null ? null : String.valueOf(v));
        if (v == null) {
            ls.clear();
        }
        return ls;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
