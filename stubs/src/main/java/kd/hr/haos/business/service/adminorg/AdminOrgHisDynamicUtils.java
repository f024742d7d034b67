// Stand-in for the sibling org module's history utilities: a date without its time of day.
package kd.hr.haos.business.service.adminorg;

import java.util.Date;

import kd.hr.hbp.common.util.HRDateTimeUtils;

public class AdminOrgHisDynamicUtils {
    public static Date dateWithoutTime(Date date) {
        return HRDateTimeUtils.truncateDate(date);
    }
}
