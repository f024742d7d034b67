// Stand-in for the sibling org module's batch bill helper: an org's long name (names from the root down, joined by "_") on a date.
package kd.hr.haos.business.servicehelper;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import standin.DataStore;

public class OrgBatchBillHelper {
    private static final String ORG = "haos_adminorgdetail";

    /** The org given by its bo or one of its version ids; "" when unknown. */
    public static String getOrgLongName(Long orgId, Date date) {
        if (orgId == null || orgId == 0L) {
            return "";
        }
        DynamicObject row = DataStore.find(ORG, orgId);
        long bo = row != null && row.getLong("boid") != 0L ? row.getLong("boid") : orgId;
        Date day = HRDateTimeUtils.truncateDate(date == null ? new Date() : date);
        List<String> names = new LinkedList<>();
        for (int depth = 0; bo != 0L && depth < 100; depth++) {
            DynamicObject version = versionAt(bo, day);
            if (version == null) {
                break;
            }
            names.add(0, version.getString("name"));
            bo = version.getLong("parentorg.boid") != 0L ? version.getLong("parentorg.boid") : version.getLong("parentorg.id");
        }
        return String.join("_", names);
    }

    /** Long names keyed by the ids given. */
    public static Map<Long, String> getOrgLongNameByFid(Collection<Long> orgIds, Date date) {
        Map<Long, String> names = new HashMap<>();
        for (Long id : orgIds) {
            names.put(id, getOrgLongName(id, date));
        }
        return names;
    }

    /** The version in effect on the day, else the current row. */
    private static DynamicObject versionAt(long bo, Date day) {
        List<DynamicObject> rows = DataStore.select(ORG, new QFilter("boid", "=", bo), new QFilter("iscurrentversion", "=", "0"),
                new QFilter("datastatus", "in", new String[]{"1", "2"}), new QFilter("bsed", "<=", day), new QFilter("bsled", ">=", day));
        return rows.isEmpty() ? DataStore.find(ORG, bo) : rows.get(0);
    }
}
