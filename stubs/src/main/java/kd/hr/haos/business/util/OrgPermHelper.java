// Stand-in for the sibling org module's permission helper: the current user may use every HR business unit.
package kd.hr.haos.business.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.permission.api.HasPermOrgResult;
import standin.DataStore;

public class OrgPermHelper {
    /** All orgs permitted; the list holds every business unit in the store (bos_org). */
    public static HasPermOrgResult getHRPermOrg() {
        List<Long> orgIds = new ArrayList<>();
        for (DynamicObject org : DataStore.all("bos_org")) {
            orgIds.add(org.getLong("id"));
        }
        return new HasPermOrgResult(true, orgIds);
    }

    /** The same for any user, app, entity and permission item. */
    public static HasPermOrgResult getHRPermOrg(long userId, String appId, String entityNumber, String permItemId) {
        return getHRPermOrg();
    }
}
