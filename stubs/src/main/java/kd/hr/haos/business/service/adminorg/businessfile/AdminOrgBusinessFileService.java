// Stand-in for the sibling org module's business file service: the new business file row (haos_orgbusinessfile) of a new org.
package kd.hr.haos.business.service.adminorg.businessfile;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Types;

public class AdminOrgBusinessFileService {
    /** The caller gives it its id and effective range. */
    public static DynamicObject createAddNewBusinessFile(DynamicObject adminOrg) {
        long bo = adminOrg.getLong("boid") != 0L ? adminOrg.getLong("boid") : adminOrg.getLong("id");
        DynamicObject file = new DynamicObject(Types.main("haos_orgbusinessfile"));
        file.set("adminorg", new DynamicObject(Types.main("haos_adminorgdetail"), bo));
        file.set("number", adminOrg.getString("number"));
        file.set("name", adminOrg.get("name"));
        file.set("org", adminOrg.get("org"));
        file.set("enable", "1");
        return file;
    }
}
