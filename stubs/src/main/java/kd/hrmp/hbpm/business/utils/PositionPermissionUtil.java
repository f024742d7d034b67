// Stand-in for the position module's permission utility: every user may use every org, so there is no data rule.
package kd.hrmp.hbpm.business.utils;

import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.hr.haos.business.util.OrgPermHelper;

public class PositionPermissionUtil {
    /** All orgs permitted (the business units in the store). */
    public static HasPermOrgResult getPosHasPermOrg() {
        return OrgPermHelper.getHRPermOrg();
    }

    /** The user's data rule on admin orgs: none (null), as every org is permitted. */
    public static QFilter getDataRuleForBdProp(long userId) {
        return null;
    }
}
