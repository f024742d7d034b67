// Stand-in for the platform's permission service: every user has every permission, on all orgs.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import standin.DataStore;

public class PermissionServiceHelper {
    /**
     * Grants regardless of arguments, unlike the platform, which checks the user's permissions.
     */
    public static boolean hasSpecificPerm(long userId, String appId, String entityNumber, String permItemId) {
        return true;
    }

    public static boolean hasSpecificPerm(long userId, String orgViewType, String appId, String entityNumber, String permItemId) {
        return true;
    }

    public static boolean checkPermission(long userId, String appId, String entityNumber, String permItemId) {
        return true;
    }

    /** All orgs: the root org and every platform admin org in the store. */
    public static HasPermOrgResult getAllPermOrgs(long userId, String orgViewType, String appId, String entityNumber,
            String permItemId, boolean includeDisabled) {
        List<Long> ids = new ArrayList<>();
        ids.add(OrgUnitServiceHelper.getRootOrgId());
        for (DynamicObject org : DataStore.all("bos_adminorg")) {
            long id = org.getLong("id");
            if (!ids.contains(id)) {
                ids.add(id);
            }
        }
        return new HasPermOrgResult(true, ids);
    }
}
