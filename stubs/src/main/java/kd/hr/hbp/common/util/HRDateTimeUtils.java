// Stand-in for the HR date utilities: day arithmetic, truncation, formatting and parsing.
package kd.hr.hbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import kd.bos.login.utils.DateUtils;

public class HRDateTimeUtils {
    public static Date truncateDate(Date date) {
        return date == null ? null : DateUtils.truncate(date, Calendar.DATE);
    }

    public static Date addDay(Date date, long days) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.DAY_OF_MONTH, (int) days);
        return c.getTime();
    }

    public static Date addHour(Date date, int hours) {
        return new Date(date.getTime() + hours * 3600_000L);
    }

    /** True when the first day is before the second, times of day ignored. */
    public static boolean dayBefore(Date a, Date b) {
        return truncateDate(a).before(truncateDate(b));
    }

    public static boolean dayEquals(Date a, Date b) {
        return truncateDate(a).equals(truncateDate(b));
    }

    public static String format(Date date) {
        return format(date, "yyyy-MM-dd");
    }

    public static String format(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    public static Date parseDate(String text) throws ParseException {
        return parseDate(text, text != null && text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd");
    }

    public static Date parseDate(String text, String pattern) throws ParseException {
        return new SimpleDateFormat(pattern).parse(text);
    }
}
