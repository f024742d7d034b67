// Stand-in for the sibling org module's org unit sync: mirrors HR admin orgs onto the platform's org units (bos_org, bos_org_structure).
package kd.hr.haos.business.service.adminorg;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.DataStore;
import standin.Types;

/**
 * Each org (a haos_adminorgdetail row) is written to the org unit with id = its bo: number, name,
 * enable; and to that unit's structure row: parent unit and isfreeze ("1" when the org is
 * disabled).
 */
public class AdminOrgUnitSyncService {
    private static final AdminOrgUnitSyncService INSTANCE = new AdminOrgUnitSyncService();

    public static AdminOrgUnitSyncService getInstance() {
        return INSTANCE;
    }

    /** New and disabled orgs. */
    public void syncOrgUnit(DynamicObject[] orgs) {
        sync(orgs);
    }

    /** Orgs whose data or parent changed. */
    public void syncOrgChgUnit(DynamicObject[] orgs) {
        sync(orgs);
    }

    /** Orgs enabled again. */
    public void syncEnableBaseOrg(DynamicObject[] orgs) {
        sync(orgs);
    }

    private static void sync(DynamicObject[] orgs) {
        for (DynamicObject org : orgs) {
            long bo = org.getLong("boid") != 0L ? org.getLong("boid") : org.getLong("id");
            String enable = "0".equals(org.getString("enable")) ? "0" : "1";
            DynamicObject unit = DataStore.find("bos_org", bo);
            if (unit == null) {
                unit = new DynamicObject(Types.main("bos_org"), bo);
            }
            unit.set("number", org.getString("number"));
            unit.set("name", org.get("name"));
            unit.set("enable", enable);
            DataStore.save(unit);

            List<DynamicObject> structs = DataStore.select("bos_org_structure", new QFilter("org", "=", bo));
            DynamicObject struct = structs.isEmpty() ? new DynamicObject(Types.main("bos_org_structure")) : structs.get(0);
            struct.set("org", new DynamicObject(Types.main("bos_org"), bo));
            long parent = org.getLong("parentorg.boid") != 0L ? org.getLong("parentorg.boid") : org.getLong("parentorg.id");
            struct.set("parent", parent == 0L ? null : new DynamicObject(Types.main("bos_org"), parent));
            struct.set("isfreeze", "1".equals(enable) ? "0" : "1");
            DataStore.save(struct);
        }
    }
}
