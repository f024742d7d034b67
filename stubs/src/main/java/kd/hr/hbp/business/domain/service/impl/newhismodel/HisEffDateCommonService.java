// Stand-in for the HR history model's date service: the end date (2999-12-31, local midnight) of an open version.
package kd.hr.hbp.business.domain.service.impl.newhismodel;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class HisEffDateCommonService {
    private static final HisEffDateCommonService INSTANCE = new HisEffDateCommonService();

    public static HisEffDateCommonService getInstance() {
        return INSTANCE;
    }

    /** A new Date each call; the time zone is the JVM's when none is given. */
    public Date getDate2999(TimeZone timeZone) {
        Calendar c = timeZone == null ? Calendar.getInstance() : Calendar.getInstance(timeZone);
        c.clear();
        c.set(2999, Calendar.DECEMBER, 31);
        return c.getTime();
    }
}
