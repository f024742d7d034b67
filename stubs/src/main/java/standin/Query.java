// Stand-in's query engine: flat rows of the selected names (aliases honoured) over the store, filtered, ordered, topped.
package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;

public final class Query {
    private Query() {
    }

    /** One selected field: the path read and the name it is kept under. */
    public static final class Field {
        public final String path;
        public final String alias;

        Field(String path, String alias) {
            this.path = path;
            this.alias = alias;
        }
    }

    public static List<Field> fields(String selectFields) {
        List<Field> fields = new ArrayList<>();
        if (selectFields == null) {
            return fields;
        }
        for (String part : selectFields.split(",")) {
            String s = part.trim();
            if (s.isEmpty()) {
                continue;
            }
            String[] words = s.split("\\s+");
            if (words.length >= 3 && "as".equalsIgnoreCase(words[words.length - 2])) {
                fields.add(new Field(words[0], words[words.length - 1]));
            } else if (words.length == 2) {
                fields.add(new Field(words[0], words[1]));
            } else {
                fields.add(new Field(words[0], words[0]));
            }
        }
        return fields;
    }

    /** The rows (as contexts) of the entity that pass the filters; an entry named by a selected field is expanded. */
    public static List<Filters.Context> contexts(String entity, String selectFields, QFilter[] filters, String orderBy) {
        String entry = null;
        DynamicObjectType type = Types.main(entity);
        for (Field f : fields(selectFields)) {
            int dot = f.path.indexOf('.');
            if (dot > 0 && type.getProperty(f.path.substring(0, dot)) instanceof EntryProp) {
                entry = f.path.substring(0, dot);
                break;
            }
        }
        List<Filters.Context> result = new ArrayList<>();
        for (DynamicObject row : DataStore.all(entity)) {
            if (entry == null) {
                add(result, new Filters.Context(row, null, null), filters);
            } else {
                for (DynamicObject entryRow : row.getDynamicObjectCollection(entry)) {
                    add(result, new Filters.Context(row, entry, entryRow), filters);
                }
            }
        }
        sort(result, orderBy);
        return result;
    }

    private static void add(List<Filters.Context> result, Filters.Context ctx, QFilter[] filters) {
        if (Filters.test(filters, ctx)) {
            result.add(ctx);
        }
    }

    public static void sort(List<Filters.Context> rows, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<Filters.Context> cmp = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            String path = words[0];
            boolean desc = words.length > 1 && "desc".equalsIgnoreCase(words[1]);
            Comparator<Filters.Context> c = (a, b) -> Filters.compare(a.value(path), b.value(path));
            if (desc) {
                c = c.reversed();
            }
            cmp = cmp == null ? c : cmp.thenComparing(c);
        }
        rows.sort(cmp);
    }

    /** Whether the path ends at a reference (or a reference's id), walking the known types. */
    static boolean isReference(DynamicObjectType type, String path) {
        String[] parts = path.split("\\.");
        DynamicObjectType t = type;
        for (int i = 0; i < parts.length; i++) {
            kd.bos.dataentity.metadata.IDataEntityProperty p = t == null ? null : t.getProperty(parts[i]);
            boolean last = i == parts.length - 1;
            if (p instanceof kd.bos.entity.property.BasedataProp) {
                String base = ((kd.bos.entity.property.BasedataProp) p).getBaseEntityId();
                if (last || (i == parts.length - 2 && "id".equals(parts[i + 1]))) {
                    return true;
                }
                t = base == null ? null : Types.main(base);
            } else if (p instanceof EntryProp) {
                t = ((EntryProp) p).getItemType();
            } else {
                return false;
            }
        }
        return false;
    }

    /** Flat rows of the selected fields. */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        List<Field> fields = fields(selectFields);
        DynamicObjectType rowType = new DynamicObjectType(entity);
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
        for (Filters.Context ctx : contexts(entity, selectFields, filters, orderBy)) {
            if (top >= 0 && rows.size() >= top) {
                break;
            }
            DynamicObject row = new DynamicObject(rowType);
            for (Field f : fields) {
                Object v = ctx.value(f.path);
                if (v == null && isReference(Types.main(entity), f.path)) {
                    // an empty reference reads as id 0, as the platform's flat query gives its empty foreign key
                    v = 0L;
                }
                Types.learn(rowType, f.alias, v);
                row.values().put(f.alias, v);
            }
            rows.add(row);
        }
        return rows;
    }
}
