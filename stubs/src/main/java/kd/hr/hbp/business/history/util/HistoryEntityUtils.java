// Stand-in for the HR history utilities: whether two field values are the same (references by id, numbers by value, texts by content).
package kd.hr.hbp.business.history.util;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;

public class HistoryEntityUtils {
    public static boolean compareValues(Object newValue, Object oldValue) {
        return Objects.equals(plain(newValue), plain(oldValue));
    }

    private static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString()).stripTrailingZeros().toPlainString();
        }
        if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        return v;
    }
}
