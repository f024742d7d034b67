// Stand-in for the position module's utilities: today's date, date parsing, the history filter of a date, and small collection helpers.
package kd.hrmp.hbpm.business.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRDateTimeUtils;

public class PositionUtils {
    /** Today at midnight. */
    public static Date getCurrentDate() {
        return HRDateTimeUtils.truncateDate(new Date());
    }

    /** The rows keyed by the long value of the field; a later row with the same key wins. */
    public static Map<Long, DynamicObject> listToMap(List<DynamicObject> rows, String keyField) {
        Map<Long, DynamicObject> map = new HashMap<>();
        for (DynamicObject row : rows) {
            map.put(row.getLong(keyField), row);
        }
        return map;
    }

    /**
     * The day of a text: "yyyy-MM-dd", "yyyy-MM-dd HH:mm:ss" or the form of Date.toString();
     * null for empty or unreadable text.
     */
    public static Date formatDate(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        String s = text.trim();
        String[] patterns = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "EEE MMM dd HH:mm:ss zzz yyyy"};
        for (String pattern : patterns) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setLenient(false);
            try {
                return HRDateTimeUtils.truncateDate(format.parse(s));
            } catch (ParseException e) {
                // try the next form
            }
        }
        return null;
    }

    /** Position versions (not current rows) in effect or expired that cover the day; null for no day. */
    public static QFilter getHisFilter(Date date) {
        if (date == null) {
            return null;
        }
        Date day = HRDateTimeUtils.truncateDate(date);
        return new QFilter("iscurrentversion", "=", "0")
                .and("datastatus", "in", new String[]{"1", "2"})
                .and("bsed", "<=", day)
                .and("bsled", ">=", day);
    }

    public static boolean isArrayEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    /**
     * For a field among the given keys (",parent,job,"), the pick list is titled with the field's
     * display name on the entity's form.
     */
    public static void reNameF7Capture(String entityNumber, String fieldKeys, BeforeF7SelectEvent event) {
        IDataEntityProperty property = event.getProperty();
        FormShowParameter parameter = event.getFormShowParameter();
        if (property == null || parameter == null || fieldKeys == null || !fieldKeys.contains("," + property.getName() + ",")) {
            return;
        }
        String caption = property.getDisplayName() == null ? null : property.getDisplayName().getLocaleValue();
        parameter.setCaption(caption == null || caption.isEmpty() ? property.getName() : caption);
    }
}
