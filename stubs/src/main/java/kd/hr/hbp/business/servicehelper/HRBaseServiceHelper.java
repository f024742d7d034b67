// Stand-in for the HR base service helper: one entity's data access over the in-memory store.
package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import standin.DataStore;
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

    public DynamicObject loadDynamicObject(QFilter[] filters) {
        List<DynamicObject> rows = DataStore.select(entityName, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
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
}
