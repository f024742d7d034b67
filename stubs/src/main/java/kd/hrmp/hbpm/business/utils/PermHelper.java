// Stand-in for the position module's permission helper: every user may use every business unit, so the filters keep all rows.
package kd.hrmp.hbpm.business.utils;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.hr.haos.business.util.BaseDataHelper;
import kd.hr.haos.business.util.OrgPermHelper;

public class PermHelper {
    /** All business units permitted for the entity. */
    public static HasPermOrgResult getHRPermOrg(String entityNumber) {
        return OrgPermHelper.getHRPermOrg();
    }

    /** The base data rows the business units may use. */
    public static QFilter getBaseDataFilter(String entityNumber, List<Long> orgIds) {
        return BaseDataHelper.getBaseDataFilter(entityNumber, orgIds);
    }

    /** The rows whose business unit (orgField) the user may see: all of them. */
    public static QFilter getHrPermFilter(String entityNumber, String orgField) {
        return new QFilter("1", "=", 1);
    }
}
