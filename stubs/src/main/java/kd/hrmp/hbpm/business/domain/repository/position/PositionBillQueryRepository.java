// Stand-in for the position module's bill query repository: positions by number, bills by id and workplaces, from the store.
package kd.hrmp.hbpm.business.domain.repository.position;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.DataStore;

public class PositionBillQueryRepository {
    private static final PositionBillQueryRepository INSTANCE = new PositionBillQueryRepository();

    public static PositionBillQueryRepository getInstance() {
        return INSTANCE;
    }

    /** Per number, the positions (boids of current hbpm_positionhr rows) that carry it; unused numbers are left out. */
    public Map<String, Set<Long>> queryPositionByNumbers(List<String> numbers) {
        Map<String, Set<Long>> result = new HashMap<>();
        if (numbers == null || numbers.isEmpty()) {
            return result;
        }
        for (DynamicObject position : DataStore.select("hbpm_positionhr", new QFilter("number", "in", numbers),
                new QFilter("iscurrentversion", "=", "1"))) {
            long bo = position.getLong("boid") != 0L ? position.getLong("boid") : position.getLong("id");
            result.computeIfAbsent(position.getString("number"), k -> new HashSet<>()).add(bo);
        }
        return result;
    }

    /** The position bill (homs_positionbill) with that id, or null. */
    public DynamicObject findById(Long id) {
        return DataStore.find("homs_positionbill", id);
    }

    /** The first enabled workplace (hbss_workplace) of the country and city, or null. */
    public DynamicObject queryWorkPlace(long countryId, long cityId) {
        List<DynamicObject> rows = DataStore.select("hbss_workplace", new QFilter("country", "=", countryId),
                new QFilter("city", "=", cityId), new QFilter("enable", "=", "1"));
        return rows.isEmpty() ? null : rows.get(0);
    }
}
