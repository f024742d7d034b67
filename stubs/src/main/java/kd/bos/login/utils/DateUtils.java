// Stand-in for the platform's date utilities: format, parse and truncate dates.
package kd.bos.login.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {
    /** In the pattern given (first argument), else "yyyy-MM-dd"; null for null. */
    public static String formatDate(Date date, Object... pattern) {
        String p = pattern.length == 0 || pattern[0] == null ? "yyyy-MM-dd" : String.valueOf(pattern[0]);
        return date == null ? null : new SimpleDateFormat(p).format(date);
    }

    public static Date parseDateTime(String text, String pattern) {
        try {
            return text == null ? null : new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + text, e);
        }
    }

    /** The date cut to the start of the day (the callers pass Calendar.DATE). */
    public static Date truncate(Date date, int field) {
        if (field != Calendar.DATE) {
            throw new IllegalArgumentException("truncate to field " + field + " not known to the stand-in");
        }
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }
}
