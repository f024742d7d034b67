// Stand-in for the platform's business data service: new objects and loads from the in-memory store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.DataStore;
import standin.Filters;
import standin.Query;
import standin.Types;

public class BusinessDataServiceHelper {
    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(Types.main(entityName));
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return DataStore.select(entityName, filters).toArray(new DynamicObject[0]);
    }

    /** The matching rows in orderBy order, at most top of them (top < 0: all). */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy, int top) {
        List<Filters.Context> rows = Query.contexts(entityName, null, filters, orderBy);
        List<DynamicObject> result = new ArrayList<>();
        for (Filters.Context row : rows) {
            if (top >= 0 && result.size() >= top) {
                break;
            }
            result.add(row.main());
        }
        return result.toArray(new DynamicObject[0]);
    }
}
