// Stand-in for the position module's query repository: position rows by id, an org's positions, and the count of positions under given positions (hbpm_positionhr in the store).
package kd.hrmp.hbpm.business.domain.repository.position;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import standin.DataStore;

public class PositionQueryRepository {
    private static final PositionQueryRepository INSTANCE = new PositionQueryRepository();

    public static PositionQueryRepository getInstance() {
        return INSTANCE;
    }

    /**
     * Per given position, the enabled position versions in effect on the date (null: today) whose
     * parent is that position; positions without any are left out.
     */
    public Map<Long, Integer> queryLowPositionCount(List<Long> positionIds, Date date) {
        Date day = HRDateTimeUtils.truncateDate(date == null ? new Date() : date);
        Map<Long, Integer> counts = new HashMap<>();
        for (DynamicObject position : DataStore.select("hbpm_positionhr", new QFilter("parent", "in", positionIds))) {
            Date bsed = position.getDate("bsed");
            Date bsled = position.getDate("bsled");
            boolean inEffect = !position.getBoolean("iscurrentversion")
                    && !"0".equals(position.getString("enable"))
                    && (bsed == null || !HRDateTimeUtils.dayBefore(day, bsed))
                    && (bsled == null || !HRDateTimeUtils.dayBefore(bsled, day));
            if (inEffect) {
                counts.merge(position.getLong("parent"), 1, Integer::sum);
            }
        }
        return counts;
    }

    /** The position rows (current rows or versions) with those ids. */
    public DynamicObject[] queryPositionsById(List<Long> ids) {
        if (ids == null || ids.isEmpty()) {
            return new DynamicObject[0];
        }
        return DataStore.select("hbpm_positionhr", new QFilter("id", "in", ids)).toArray(new DynamicObject[0]);
    }

    /** The position row with that id (its boid among its values), or null. */
    public DynamicObject queryBoIdById(long id) {
        return DataStore.find("hbpm_positionhr", id);
    }

    /** The org's first enabled current position, as a one-element array; empty when it has none. */
    public DynamicObject[] queryOrgFirstPosition(long adminOrgId) {
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject position : DataStore.select("hbpm_positionhr", new QFilter("adminorg", "=", adminOrgId),
                new QFilter("iscurrentversion", "=", "1"), new QFilter("enable", "=", "1"))) {
            rows.add(position);
            break;
        }
        return rows.toArray(new DynamicObject[0]);
    }
}
