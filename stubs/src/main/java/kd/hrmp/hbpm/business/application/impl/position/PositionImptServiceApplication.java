// Stand-in for the position module's import application: the imported hbpm_positionhr rows are stored by the import itself; this prepares them and keeps work roles and current rows in step.
package kd.hrmp.hbpm.business.application.impl.position;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import standin.DataStore;

public class PositionImptServiceApplication extends PositionServiceApplicationImpl {
    private final DynamicObject[] hisVersions;

    /** The imported version rows (not current rows). */
    public PositionImptServiceApplication(DynamicObject[] hisVersions) {
        this.hisVersions = hisVersions == null ? new DynamicObject[0] : hisVersions;
    }

    /**
     * For new imported positions (one per bill, boid set): each gets its work role; each imported
     * version gets its position (the boid of the position with its number when it has none), an
     * id, and its history fields. Answers the roles by boid and the imported versions.
     */
    @Override
    public Map<String, Object> savePosition(List<DynamicObject> positions, Map<String, DynamicObjectCollection> reportRelations) {
        Map<Long, DynamicObject> roles = new HashMap<>();
        Map<String, Long> boByNumber = new HashMap<>();
        for (DynamicObject position : positions) {
            DynamicObject role = saveWorkRole(position);
            position.set("workrole", role);
            roles.put(boOf(position), role);
            boByNumber.put(position.getString("number"), boOf(position));
            saveRelations(position, reportRelations == null ? null : reportRelations.get(position.getString("number")));
        }
        for (DynamicObject version : hisVersions) {
            if (version.getLong("boid") == 0L && boByNumber.containsKey(version.getString("number"))) {
                version.set("boid", boByNumber.get(version.getString("number")));
            }
            prepareVersion(version);
        }
        Map<String, Object> result = new HashMap<>();
        result.put("workRoleMap", roles);
        result.put("hisVersions", new ArrayList<>(Arrays.asList(hisVersions)));
        return result;
    }

    /**
     * Imported corrections of versions: each keeps its position (from the stored row when the
     * import names none), and the position's current row is rewritten from a version it mirrors
     * or that is in effect today. Answers the versions.
     */
    @Override
    public DynamicObject[] modifyPosition(List<DynamicObject> positions, Map<String, DynamicObjectCollection> reportRelations) {
        Date today = HRDateTimeUtils.truncateDate(new Date());
        for (DynamicObject version : positions) {
            if (version.getLong("boid") == 0L) {
                DynamicObject stored = DataStore.find(POSITION, version.getLong("id"));
                if (stored != null) {
                    version.set("boid", stored.getLong("boid"));
                }
            }
            prepareVersion(version);
            DynamicObject current = DataStore.find(POSITION, version.getLong("boid"));
            Date bsed = version.getDate("bsed");
            Date bsled = version.getDate("bsled");
            boolean inEffect = bsed != null && !HRDateTimeUtils.dayBefore(today, bsed) && (bsled == null || !HRDateTimeUtils.dayBefore(bsled, today));
            if (current != null && (current.getLong("sourcevid") == version.getLong("id") || inEffect)) {
                mirror(POSITION, version);
            }
            if (current != null) {
                version.set("workrole", current.get("workrole"));
                saveWorkRole(version);
            }
        }
        return positions.toArray(new DynamicObject[0]);
    }

    private static void prepareVersion(DynamicObject version) {
        if (version.getLong("id") == 0L) {
            version.set("id", DataStore.nextId());
        }
        if (version.getDate("bsled") == null) {
            openEnded(version);
        }
        if (version.getString("enable").isEmpty()) {
            version.set("enable", "1");
        }
        if (version.getString("initstatus").isEmpty()) {
            version.set("initstatus", "2");
        }
        version.set("iscurrentversion", Boolean.FALSE);
        Date bsled = version.getDate("bsled");
        version.set("datastatus", HRDateTimeUtils.dayBefore(bsled, new Date())
                ? EnumHisDataVersionStatus.INVALIDED.getStatus() : EnumHisDataVersionStatus.EFFECTING.getStatus());
    }
}
