// Stand-in for the sibling org module's base data helper: base data is shared with every business unit, so the filters keep all rows.
package kd.hr.haos.business.util;

import java.util.List;

import kd.bos.orm.query.QFilter;

public class BaseDataHelper {
    /** The rows of the base data entity that the business unit may use: all of them. */
    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        return new QFilter("1", "=", 1);
    }

    public static QFilter getBaseDataFilter(String entityName, List<Long> orgIds) {
        return new QFilter("1", "=", 1);
    }

    /** The admin orgs the business units may use: all of them. */
    public static QFilter getAdminOrgBaseDataFilter(String entityName, List<Long> orgIds) {
        return new QFilter("1", "=", 1);
    }
}
