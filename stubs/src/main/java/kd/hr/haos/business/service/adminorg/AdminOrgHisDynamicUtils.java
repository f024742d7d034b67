// Stand-in for the sibling org module's history utilities: a date without its time of day, and the effective date of the running bill operation.
package kd.hr.haos.business.service.adminorg;

import java.util.Date;

import kd.hr.hbp.common.util.HRDateTimeUtils;

public class AdminOrgHisDynamicUtils {
    /** The effective date of the bill being made effective on this thread (set by the operation). */
    public static final ThreadLocal<Date> EFFECT_DATE = new ThreadLocal<>();

    public static Date dateWithoutTime(Date date) {
        return HRDateTimeUtils.truncateDate(date);
    }
}
