// Stand-in's entity types made on demand: one MainEntityType per entity name, properties learned from values.
package standin;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;

public final class Types {
    private static final Map<String, MainEntityType> MAIN = new ConcurrentHashMap<>();

    private Types() {
    }

    /** The type of an entity, seeded with the references and entries its metadata names. */
    public static MainEntityType main(String name) {
        MainEntityType t = MAIN.get(name);
        if (t == null) {
            t = new MainEntityType(name);
            t.registerProperty(new LongProp("id"));
            MainEntityType old = MAIN.putIfAbsent(name, t);
            if (old != null) {
                return old;
            }
            String table = Metadata.get(name).getString("table");
            if (table != null && !table.equals(name)) {
                seed(t, Metadata.get(table));
            }
            seed(t, Metadata.get(name));
        }
        return t;
    }

    /**
     * Seeds references ("fields"), entries with their field keys ("entries"), multi-language texts
     * ("multilang": keys) and typed fields ("props": {key or entry.key: text[:maxlength] | largetext |
     * multilang | combo | long | int | int? (no default) | decimal | date | boolean}).
     */
    private static void seed(DynamicObjectType t, JSONObject meta) {
        seedEntriesAndRefs(t, meta);
        JSONObject props = meta.getJSONObject("props");
        if (props != null) {
            for (Map.Entry<String, Object> e : props.entrySet()) {
                String key = e.getKey();
                int dot = key.indexOf('.');
                DynamicObjectType owner = dot > 0 ? entryType(t, key.substring(0, dot)) : t;
                owner.registerProperty(typed(dot > 0 ? key.substring(dot + 1) : key, String.valueOf(e.getValue())));
            }
        }
    }

    private static DynamicProperty typed(String name, String type) {
        String[] parts = type.split(":");
        switch (parts[0]) {
            case "text":
                TextProp text = new TextProp(name);
                if (parts.length > 1) {
                    text.setMaxLenth(Integer.parseInt(parts[1]));
                }
                return text;
            case "largetext":
                return new kd.bos.entity.property.LargeTextProp(name);
            case "multilang":
                return new MuliLangTextProp(name);
            case "combo":
                return new kd.bos.entity.property.ComboProp(name);
            case "long":
                return new LongProp(name);
            case "int":
                return new IntegerProp(name);
            case "int?":
                // an integer that reads null until set (no default value)
                return new IntegerProp(name) {
                    private static final long serialVersionUID = 1L;

                    @Override
                    public Object getDefaultValue() {
                        return null;
                    }
                };
            case "decimal":
                return new DecimalProp(name);
            case "date":
                return new DateTimeProp(name);
            case "boolean":
                return new BooleanProp(name);
            default:
                throw new IllegalArgumentException("property type " + type + " of " + name + " not known to the stand-in");
        }
    }

    private static void seedEntriesAndRefs(DynamicObjectType t, JSONObject meta) {
        JSONObject fields = meta.getJSONObject("fields");
        JSONObject entries = meta.getJSONObject("entries");
        JSONArray multilang = meta.getJSONArray("multilang");
        if (multilang != null) {
            for (Object key : multilang) {
                if (!inEntry(entries, key)) {
                    t.registerProperty(new MuliLangTextProp(String.valueOf(key)));
                }
            }
        }
        if (fields != null) {
            for (Map.Entry<String, Object> e : fields.entrySet()) {
                if (!inEntry(entries, e.getKey())) {
                    t.registerProperty(new BasedataProp(e.getKey(), String.valueOf(e.getValue())));
                }
            }
        }
        if (entries != null) {
            for (Map.Entry<String, Object> e : entries.entrySet()) {
                EntryType item = entryType(t, e.getKey());
                for (Object key : (JSONArray) e.getValue()) {
                    String k = String.valueOf(key);
                    if (fields != null && fields.containsKey(k)) {
                        item.registerProperty(new BasedataProp(k, fields.getString(k)));
                    } else if (multilang != null && multilang.contains(k)) {
                        item.registerProperty(new MuliLangTextProp(k));
                    } else if (item.getProperty(k) == null) {
                        item.registerProperty(new DynamicProperty(k, null));
                    }
                }
            }
        }
    }

    private static boolean inEntry(JSONObject entries, Object key) {
        if (entries != null) {
            for (Object keys : entries.values()) {
                if (((JSONArray) keys).contains(key)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The row type of an entry of the given type, registering the entry property. */
    public static EntryType entryType(DynamicObjectType owner, String entryName) {
        IDataEntityProperty p = owner.getProperty(entryName);
        if (p instanceof EntryProp) {
            return (EntryType) ((EntryProp) p).getItemType();
        }
        EntryType item = new EntryType(entryName);
        item.setParent(owner);
        item.registerProperty(new LongProp("id"));
        owner.registerProperty(new EntryProp(entryName, item));
        return item;
    }

    /** The property of that name, made from the value when unknown or still untyped. */
    public static IDataEntityProperty learn(DynamicObjectType type, String name, Object value) {
        IDataEntityProperty p = type.getProperty(name);
        if (p != null) {
            boolean untyped = p.getClass() == DynamicProperty.class;
            boolean becomesRef = value instanceof DynamicObject && !(p instanceof BasedataProp) && !(p instanceof EntryProp);
            if (value == null || !(untyped || becomesRef)) {
                return p;
            }
        }
        DynamicProperty np = propFor(name, value);
        if (np instanceof EntryProp && value instanceof kd.bos.dataentity.entity.DynamicObjectCollection) {
            DynamicObjectType item = ((kd.bos.dataentity.entity.DynamicObjectCollection) value).getDynamicObjectType();
            if (item != null) {
                item.setParent(type);
                np = new EntryProp(name, item);
            } else {
                return entryProp(type, name);
            }
        }
        type.registerProperty(np);
        return np;
    }

    private static IDataEntityProperty entryProp(DynamicObjectType type, String name) {
        entryType(type, name);
        return type.getProperty(name);
    }

    static DynamicProperty propFor(String name, Object value) {
        if (value instanceof DynamicObject) {
            return new BasedataProp(name, ((DynamicObject) value).getDataEntityType().getName());
        } else if (value instanceof Collection) {
            return new EntryProp(name, null);
        } else if (value instanceof Date) {
            return new DateTimeProp(name);
        } else if (value instanceof Boolean) {
            return new BooleanProp(name);
        } else if (value instanceof BigDecimal) {
            return new DecimalProp(name);
        } else if (value instanceof ILocaleString) {
            return new MuliLangTextProp(name);
        } else if (value instanceof String) {
            return new TextProp(name);
        } else if (value instanceof Integer || value instanceof Short) {
            return new IntegerProp(name);
        } else if (value instanceof Number) {
            return new LongProp(name);
        }
        return new DynamicProperty(name, null);
    }
}
