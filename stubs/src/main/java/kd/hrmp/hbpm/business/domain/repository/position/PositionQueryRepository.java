// Stand-in for the position module's query repository: counts the positions directly under given positions (hbpm_positionhr in the store).
package kd.hrmp.hbpm.business.domain.repository.position;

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
}
