// Stand-in for the position module's application for positions in effect today: stores position versions (hbpm_positionhr) through the history model, with work roles and reporting relations.
package kd.hrmp.hbpm.business.application.impl.position;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.application.impl.newhismodel.HisModelController;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisEffDateCommonService;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hrmp.hbpm.business.application.position.IPositionServiceApplication;
import standin.DataStore;
import standin.Types;

/**
 * <ul>
 * <li>Positions are history-model records of hbpm_positionhr (see HisModelController): a new
 * position or a change opens a version from its bsed; a modification rewrites the named version
 * in place (and the current row when it mirrors that version).</li>
 * <li>Each position has one work role (hbpm_workroles: number, name, adminorg, org, position =
 * the position's boid, rolesourcetype 1010 "position", enable), kept in step with it and set on
 * its rows (workrole).</li>
 * <li>Reporting relations are history-model records of hbpm_reportingrelation (role = the
 * position's work role, reportingtype, parent = the target work role). The bill's rows replace
 * the role's relations from the position's bsed: a row naming an existing relation (boid) or
 * one of the same type gets a new version, others become new relations, and relations left out
 * get a disabled version.</li>
 * </ul>
 */
public class PositionServiceApplicationImpl implements IPositionServiceApplication {
    protected static final String POSITION = "hbpm_positionhr";
    protected static final String WORK_ROLE = "hbpm_workroles";
    protected static final String RELATION = "hbpm_reportingrelation";
    private static final long ROLE_SOURCE_POSITION = 1010L;

    @Override
    public Map<String, Object> savePosition(List<DynamicObject> positions, Map<String, DynamicObjectCollection> reportRelations) {
        Map<Long, DynamicObject> roles = new HashMap<>();
        for (DynamicObject position : positions) {
            openEnded(position);
            DynamicObject role = saveWorkRole(position);
            position.set("workrole", role);
            roles.put(boOf(position), role);
        }
        List<DynamicObject> stored = storeVersions(positions);
        for (DynamicObject position : positions) {
            saveRelations(position, reportRelations == null ? null : reportRelations.get(position.getString("number")));
        }
        Map<String, Object> result = new HashMap<>();
        result.put("workRoleMap", roles);
        result.put("hisVersions", stored);
        return result;
    }

    @Override
    public DynamicObject[] modifyPosition(List<DynamicObject> positions, Map<String, DynamicObjectCollection> reportRelations) {
        List<DynamicObject> stored = new ArrayList<>();
        for (DynamicObject position : positions) {
            DynamicObject version = DataStore.find(POSITION, position.getLong("id"));
            if (version == null) {
                continue;
            }
            HRDynamicObjectUtils.copy(position, version, new HashSet<>(Arrays.asList("id", "boid", "iscurrentversion",
                    "sourcevid", "datastatus", "bsed", "bsled", "workrole")));
            DataStore.save(version);
            refreshCurrentRow(version);
            saveWorkRole(version);
            saveRelations(version, reportRelations == null ? null : reportRelations.get(version.getString("number")));
            stored.add(version);
        }
        return stored.toArray(new DynamicObject[0]);
    }

    @Override
    public DynamicObject[] changePosition(List<DynamicObject> positions, boolean createVersion) {
        if (!createVersion) {
            return modifyPosition(positions, null);
        }
        for (DynamicObject position : positions) {
            openEnded(position);
            position.set("workrole", saveWorkRole(position));
        }
        List<DynamicObject> versions = new ArrayList<>();
        for (DynamicObject row : storeVersions(positions)) {
            if (!row.getBoolean("iscurrentversion")) {
                versions.add(row);
            }
        }
        return versions.toArray(new DynamicObject[0]);
    }

    @Override
    public void changePositionRelation(List<DynamicObject> positions, Map<String, DynamicObjectCollection> reportRelations) {
        changePosition(positions, true);
        for (DynamicObject position : positions) {
            saveRelations(position, reportRelations == null ? null : reportRelations.get(position.getString("number")));
        }
    }

    /** Called after versions of these positions (or relations) were stored through the history model. */
    protected void afterVersionChange(String entity, Collection<Long> boIds) {
    }

    /** The current rows of the records mirror the version in effect today, where there is one. */
    protected static void mirrorToday(String entity, Collection<Long> boIds) {
        Date today = HRDateTimeUtils.truncateDate(new Date());
        for (Long bo : boIds) {
            List<DynamicObject> versions = DataStore.select(entity, new QFilter("boid", "=", bo), new QFilter("iscurrentversion", "=", "0"),
                    new QFilter("bsed", "<=", today), new QFilter("bsled", ">=", today));
            if (!versions.isEmpty()) {
                mirror(entity, versions.get(0));
            }
        }
    }

    /** The record's current row becomes a copy of the version. */
    protected static void mirror(String entity, DynamicObject version) {
        long bo = version.getLong("boid");
        DynamicObject current = new DynamicObject(Types.main(entity));
        HRDynamicObjectUtils.copy(version, current);
        current.set("id", bo);
        current.set("iscurrentversion", Boolean.TRUE);
        current.set("datastatus", EnumHisDataVersionStatus.EFFECTING.getStatus());
        current.set("sourcevid", version.getLong("id"));
        DataStore.save(current);
    }

    /** When the record's current row mirrors the version, it is rewritten from it. */
    protected static void refreshCurrentRow(DynamicObject version) {
        DynamicObject current = DataStore.find(POSITION, version.getLong("boid"));
        if (current != null && current.getLong("sourcevid") == version.getLong("id")) {
            mirror(POSITION, version);
        }
    }

    protected static long boOf(DynamicObject row) {
        return row.getLong("boid") != 0L ? row.getLong("boid") : row.getLong("id");
    }

    /** A version opened from its bsed: open-ended, enabled and initialised unless told otherwise. */
    protected static void openEnded(DynamicObject row) {
        row.set("bsled", HisEffDateCommonService.getInstance().getDate2999(null));
        if (row.getString("enable").isEmpty()) {
            row.set("enable", "1");
        }
        if (row.getString("initstatus").isEmpty()) {
            row.set("initstatus", "2");
        }
    }

    private List<DynamicObject> storeVersions(List<DynamicObject> positions) {
        Set<Long> bos = new LinkedHashSet<>();
        for (DynamicObject position : positions) {
            bos.add(boOf(position));
        }
        List<DynamicObject> stored = new ArrayList<>(Arrays.asList(
                HisModelController.change(POSITION, positions.toArray(new DynamicObject[0])).getNewDynamicObjects()));
        afterVersionChange(POSITION, bos);
        return stored;
    }

    /** The position's work role, created on first use, with the position's number, name and orgs. */
    protected static DynamicObject saveWorkRole(DynamicObject position) {
        long bo = boOf(position);
        DynamicObject role = position.getLong("workrole.id") == 0L ? null : DataStore.find(WORK_ROLE, position.getLong("workrole.id"));
        if (role == null) {
            List<DynamicObject> roles = DataStore.select(WORK_ROLE, new QFilter("position", "=", bo));
            role = roles.isEmpty() ? null : roles.get(0);
        }
        if (role == null) {
            role = new DynamicObject(Types.main(WORK_ROLE));
            long id = DataStore.nextId();
            role.set("id", id);
            role.set("boid", id);
            role.set("position", bo);
            role.set("rolesourcetype", new DynamicObject(Types.main("hbpm_rolesourcetype"), ROLE_SOURCE_POSITION));
        }
        role.set("number", position.getString("number"));
        role.set("name", position.get("name"));
        role.set("adminorg", position.get("adminorg"));
        role.set("org", position.get("org"));
        role.set("enable", "0".equals(position.getString("enable")) ? "0" : "1");
        DataStore.save(role);
        return DataStore.find(WORK_ROLE, role.getPkValue());
    }

    /** Replaces the reporting relations of the position's work role from its bsed; no rows given: unchanged. */
    protected void saveRelations(DynamicObject position, DynamicObjectCollection rows) {
        long roleId = position.getLong("workrole.id");
        if (rows == null || roleId == 0L) {
            return;
        }
        Date bsed = position.getDate("bsed");
        Map<Long, DynamicObject> existing = new HashMap<>();
        for (DynamicObject rel : DataStore.select(RELATION, new QFilter("role", "=", roleId), new QFilter("iscurrentversion", "=", "1"),
                new QFilter("enable", "=", "1"))) {
            existing.put(rel.getLong("id"), rel);
        }
        List<DynamicObject> versions = new ArrayList<>();
        Set<Long> kept = new HashSet<>();
        for (DynamicObject row : rows) {
            long type = row.getLong("reporttype.id");
            long target = row.getLong("targetworkrole.id");
            if (type == 0L || target == 0L) {
                continue;
            }
            long bo = existing.containsKey(row.getLong("boid")) ? row.getLong("boid") : 0L;
            for (DynamicObject rel : existing.values()) {
                if (bo == 0L && rel.getLong("reportingtype.id") == type && !kept.contains(rel.getLong("id"))) {
                    bo = rel.getLong("id");
                }
            }
            DynamicObject version = new DynamicObject(Types.main(RELATION));
            if (bo != 0L) {
                version.set("boid", bo);
                kept.add(bo);
            }
            version.set("role", new DynamicObject(Types.main(WORK_ROLE), roleId));
            version.set("parent", new DynamicObject(Types.main(WORK_ROLE), target));
            version.set("reportingtype", new DynamicObject(Types.main("hbpm_reportcoreltype"), type));
            version.set("bsed", bsed);
            openEnded(version);
            versions.add(version);
        }
        for (DynamicObject rel : existing.values()) {
            if (!kept.contains(rel.getLong("id"))) {
                DynamicObject version = new DynamicObject(Types.main(RELATION));
                HRDynamicObjectUtils.copy(rel, version, new HashSet<>(Arrays.asList("id", "iscurrentversion", "sourcevid", "datastatus")));
                version.set("boid", rel.getLong("id"));
                version.set("bsed", bsed);
                version.set("enable", "0");
                openEnded(version);
                versions.add(version);
            }
        }
        Set<Long> bos = new LinkedHashSet<>();
        for (DynamicObject row : HisModelController.change(RELATION, versions.toArray(new DynamicObject[0])).getNewDynamicObjects()) {
            bos.add(row.getLong("boid"));
        }
        afterVersionChange(RELATION, bos);
    }
}
