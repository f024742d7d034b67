// Stand-in for the HR base service helper: one entity's data access over the in-memory store.
package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import standin.DataStore;
import standin.Filters;
import standin.Query;
import standin.Types;

public class HRBaseServiceHelper {
    private String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    public DynamicObject queryOriginalOne(String selectFields, QFilter filter) {
        return queryOriginalOne(selectFields, new QFilter[]{filter});
    }

    public DynamicObject queryOriginalOne(String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = Query.query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters) {
        return Query.query(entityName, selectFields, filters, null, -1).toArray(new DynamicObject[0]);
    }

    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters) {
        return Query.query(entityName, selectFields, filters, null, -1);
    }

    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters, String orderBy) {
        return Query.query(entityName, selectFields, filters, orderBy, -1);
    }

    /** Whole stored rows (copies) that pass the filters, ordered; a superset of the selected fields. */
    public DynamicObject[] query(String selectFields, QFilter[] filters, String orderBy) {
        List<DynamicObject> rows = DataStore.select(entityName, filters);
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            Comparator<DynamicObject> cmp = null;
            for (String part : orderBy.split(",")) {
                String[] words = part.trim().split("\\s+");
                String path = words[0];
                Comparator<DynamicObject> c = (a, b) -> Filters.compare(first(a, path), first(b, path));
                if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                    c = c.reversed();
                }
                cmp = cmp == null ? c : cmp.thenComparing(c);
            }
            rows.sort(cmp);
        }
        return rows.toArray(new DynamicObject[0]);
    }

    private static Object first(DynamicObject row, String path) {
        List<Object> values = Filters.values(row, path);
        return values.isEmpty() ? null : values.get(0);
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        return query(selectFields, filters, null);
    }

    public DynamicObject[] query(QFilter[] filters, String orderBy) {
        return query(null, filters, orderBy);
    }

    public DynamicObject[] query(QFilter[] filters) {
        return query(null, filters, null);
    }

    public DynamicObject queryOne(String selectFields, QFilter[] filters, String orderBy) {
        DynamicObject[] rows = query(selectFields, filters, orderBy);
        return rows.length == 0 ? null : rows[0];
    }

    public DynamicObject queryOne(String selectFields, QFilter[] filters) {
        return queryOne(selectFields, filters, null);
    }

    public DynamicObject queryOne(String selectFields, QFilter filter) {
        return queryOne(selectFields, new QFilter[]{filter}, null);
    }

    /** The row with that primary key, or null. */
    public DynamicObject queryOne(Object pk) {
        return DataStore.find(entityName, pk);
    }

    /** The first row that passes the filters, or null. */
    public DynamicObject queryOne(QFilter[] filters) {
        return queryOne(null, filters, null);
    }

    /** The row with that primary key (a superset of the selected fields), or null. */
    public DynamicObject queryOne(String selectFields, Object pk) {
        return DataStore.find(entityName, pk);
    }

    /** The row with that primary key, or null. */
    public DynamicObject loadSingle(Object pk) {
        return DataStore.find(entityName, pk);
    }

    /** How many rows of the named entity pass the filters. */
    public int count(String entityName, QFilter[] filters) {
        return DataStore.select(entityName, filters).size();
    }

    public boolean isExists(Object pk) {
        return DataStore.exists(entityName, pk);
    }

    public boolean isExists(QFilter filter) {
        return isExists(new QFilter[]{filter});
    }

    public boolean isExists(QFilter[] filters) {
        return !DataStore.select(entityName, filters).isEmpty();
    }

    public DynamicObject loadDynamicObject(QFilter filter) {
        return loadDynamicObject(new QFilter[]{filter});
    }

    public DynamicObject loadDynamicObject(QFilter[] filters) {
        List<DynamicObject> rows = DataStore.select(entityName, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter... filters) {
        return DataStore.select(entityName, filters).toArray(new DynamicObject[0]);
    }

    public Object[] save(DynamicObject[] objects) {
        List<Object> pks = new ArrayList<>();
        for (DynamicObject o : objects) {
            DataStore.save(o);
            pks.add(o.getPkValue());
        }
        return pks.toArray();
    }

    public void update(DynamicObject[] objects) {
        save(objects);
    }

    public Object saveOne(DynamicObject object) {
        return save(new DynamicObject[]{object})[0];
    }

    public void updateOne(DynamicObject object) {
        save(new DynamicObject[]{object});
    }

    public void delete(Object[] pks) {
        DataStore.delete(entityName, Arrays.asList(pks));
    }

    public void deleteOne(Object pk) {
        DataStore.delete(entityName, Arrays.asList(pk));
    }

    public void deleteByFilter(QFilter[] filters) {
        List<Object> pks = new ArrayList<>();
        for (DynamicObject row : DataStore.select(entityName, filters)) {
            pks.add(row.getPkValue());
        }
        DataStore.delete(entityName, pks);
    }

    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(Types.main(entityName));
    }

    /** A new row of the named entry of this entity. */
    public DynamicObject generateEmptyEntryDynamicObject(String entryName) {
        return new DynamicObject(Types.entryType(Types.main(entityName), entryName));
    }
}
