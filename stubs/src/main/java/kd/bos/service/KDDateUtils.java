// Stand-in for the platform's date utilities: day arithmetic and the system time zone (the JVM's).
package kd.bos.service;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class KDDateUtils {
    public static Date addDays(Date date, int days) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.DATE, days);
        return c.getTime();
    }

    public static TimeZone getSysTimeZone() {
        return TimeZone.getDefault();
    }
}
