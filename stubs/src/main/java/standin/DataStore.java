// Stand-in's in-memory data store (the ORM's database): entity name -> rows by primary key; saves and loads copy.
package standin;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.orm.query.QFilter;

public final class DataStore {
    /** Ids handed out by the store count up from here, so runs repeat. */
    public static final long ID_START = 1_000_000_000_001L;
    private static final Map<String, Map<Object, DynamicObject>> TABLES = new ConcurrentHashMap<>();
    private static long nextId = ID_START;
    private static final List<Runnable> ON_RESET = new ArrayList<>();
    /** The open transactions of each thread, innermost last; each keeps the rows its writes replaced. */
    private static final ThreadLocal<Deque<Journal>> TRANSACTIONS = ThreadLocal.withInitial(ArrayDeque::new);

    static {
        Preset.load();
    }

    private DataStore() {
    }

    /** Empties the store, restarts the ids and runs what was registered to reload preset data. */
    public static synchronized void reset() {
        TABLES.clear();
        TRANSACTIONS.get().clear();
        nextId = ID_START;
        Preset.load();
        for (Runnable r : ON_RESET) {
            r.run();
        }
    }

    public static synchronized void onReset(Runnable r) {
        ON_RESET.add(r);
    }

    public static synchronized long nextId() {
        return nextId++;
    }

    private static Map<Object, DynamicObject> table(String entity) {
        return TABLES.computeIfAbsent(tableOf(entity), k -> new LinkedHashMap<>());
    }

    /** The table an entity's rows live in: its metadata's "table" (entities that share one table), else its own name. */
    public static String tableOf(String entity) {
        String table = entity == null ? null : Metadata.get(entity).getString("table");
        return table == null ? entity : table;
    }

    public static Object key(Object pk) {
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        if (pk instanceof String && ((String) pk).matches("-?\\d{1,18}")) {
            return Long.parseLong((String) pk);
        }
        return pk;
    }

    static boolean isEmptyId(Object pk) {
        return pk == null || "".equals(pk) || (pk instanceof Number && ((Number) pk).longValue() == 0L);
    }

    /** Stores a copy of the object under its entity, giving it and its entry rows ids first. */
    public static synchronized void save(DynamicObject obj) {
        String entity = obj.getDataEntityType().getName();
        prepare(obj);
        Object key = key(obj.getPkValue());
        record(tableOf(entity), key, table(entity).put(key, copy(obj, true)));
        obj.getDataEntityState().setFromDatabase(true);
    }

    /** Gives a new object and its entry rows their ids, as a save would. */
    public static synchronized void assignIds(DynamicObject obj) {
        prepare(obj);
    }

    private static void prepare(DynamicObject obj) {
        if (isEmptyId(obj.values().get("id"))) {
            obj.set("id", nextId());
        }
        for (Object v : obj.values().values()) {
            if (v instanceof DynamicObjectCollection) {
                int seq = 1;
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    if (row.getDataEntityType().getProperty("fbasedataid") == null) {
                        prepare(row);
                        row.set("seq", seq++);
                    }
                }
            }
        }
    }

    /** Saves a new row of the entity from name/value pairs, for a run or test to seed its input; returns it. */
    public static DynamicObject insert(String entity, Object... namesAndValues) {
        DynamicObject row = new DynamicObject(Types.main(entity));
        for (int i = 0; i < namesAndValues.length; i += 2) {
            row.set((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        save(row);
        return row;
    }

    public static synchronized DynamicObject find(String entity, Object pk) {
        Map<Object, DynamicObject> t = TABLES.get(tableOf(entity));
        DynamicObject row = t == null || pk == null ? null : t.get(key(pk));
        return row == null ? null : copy(row, false);
    }

    public static synchronized boolean exists(String entity, Object pk) {
        Map<Object, DynamicObject> t = TABLES.get(tableOf(entity));
        return t != null && pk != null && t.containsKey(key(pk));
    }

    /** Copies of all rows of the entity. */
    public static synchronized List<DynamicObject> all(String entity) {
        Map<Object, DynamicObject> t = TABLES.get(tableOf(entity));
        List<DynamicObject> rows = new ArrayList<>();
        if (t != null) {
            for (DynamicObject row : t.values()) {
                rows.add(copy(row, false));
            }
        }
        return rows;
    }

    /** Copies of the rows that every filter accepts (a filter on an entry field accepts a row if any entry row matches). */
    public static List<DynamicObject> select(String entity, QFilter... filters) {
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject row : all(entity)) {
            if (Filters.test(filters, new Filters.Context(row, null, null))) {
                rows.add(row);
            }
        }
        return rows;
    }

    public static synchronized int delete(String entity, Collection<?> pks) {
        Map<Object, DynamicObject> t = TABLES.get(tableOf(entity));
        int n = 0;
        if (t != null) {
            for (Object pk : pks) {
                DynamicObject old = t.remove(key(pk));
                if (old != null) {
                    record(tableOf(entity), key(pk), old);
                    n++;
                }
            }
        }
        return n;
    }

    /** The stored rows of the entity themselves, for the SQL tables to read (never changed through them). */
    static synchronized List<DynamicObject> stored(String entity) {
        Map<Object, DynamicObject> t = TABLES.get(tableOf(entity));
        return t == null ? new ArrayList<>() : new ArrayList<>(t.values());
    }

    /** The rows one transaction's writes replaced (null: the key was absent), kept until it ends. */
    public static final class Journal {
        private final Map<String, Map<Object, DynamicObject>> before = new LinkedHashMap<>();
        private boolean rollback;

        public void markRollback() {
            rollback = true;
        }
    }

    /** The transaction open on this thread, or null. */
    public static Journal currentTransaction() {
        return TRANSACTIONS.get().peekLast();
    }

    /** Opens a transaction on this thread; writes until it ends are recorded in it. */
    public static Journal beginTransaction() {
        Journal journal = new Journal();
        TRANSACTIONS.get().addLast(journal);
        return journal;
    }

    /** Ends the transaction: one marked for rollback puts back every row its writes replaced. */
    public static synchronized void endTransaction(Journal journal) {
        TRANSACTIONS.get().remove(journal);
        if (!journal.rollback) {
            return;
        }
        for (Map.Entry<String, Map<Object, DynamicObject>> table : journal.before.entrySet()) {
            Map<Object, DynamicObject> rows = TABLES.computeIfAbsent(table.getKey(), k -> new LinkedHashMap<>());
            for (Map.Entry<Object, DynamicObject> row : table.getValue().entrySet()) {
                if (row.getValue() == null) {
                    rows.remove(row.getKey());
                } else {
                    rows.put(row.getKey(), row.getValue());
                }
            }
        }
    }

    private static void record(String table, Object key, DynamicObject old) {
        Journal journal = currentTransaction();
        if (journal != null) {
            Map<Object, DynamicObject> rows = journal.before.computeIfAbsent(table, k -> new LinkedHashMap<>());
            if (!rows.containsKey(key)) {
                rows.put(key, old);
            }
        }
    }

    public static DynamicObject copy(DynamicObject src, boolean forStore) {
        return copy(src, forStore, new IdentityHashMap<>());
    }

    private static DynamicObject copy(DynamicObject src, boolean forStore, IdentityHashMap<DynamicObject, DynamicObject> seen) {
        DynamicObject dst = new DynamicObject(src.getDataEntityType());
        seen.put(src, dst);
        for (Map.Entry<String, Object> e : src.values().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) v;
                DynamicObjectCollection c = new DynamicObjectCollection(rows.getDynamicObjectType(), dst);
                for (DynamicObject row : rows) {
                    c.add(copy(row, forStore, seen));
                }
                v = c;
            } else if (v instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) v;
                DynamicObject c = seen.containsKey(ref) ? seen.get(ref) : copy(ref, forStore, seen);
                v = forStore ? new Ref(ref.getDataEntityType().getName(), ref.getPkValue(), c) : c;
            } else if (v instanceof LocaleString) {
                v = new OrmLocaleValue((LocaleString) v);
            } else if (v != null && v.getClass() == Date.class) {
                v = new Date(((Date) v).getTime());
            }
            dst.values().put(e.getKey(), v);
        }
        dst.getDataEntityState().setFromDatabase(src.getDataEntityState().getFromDatabase());
        return dst;
    }
}
