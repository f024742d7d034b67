// Stand-in for the platform's data set row: one row of a raw SQL result, read by column name (case ignored).
package kd.bos.algo;

import java.util.Date;
import java.util.Map;

public class Row {
    private final Map<String, Object> values;

    /** The values keyed by lower-case column label. */
    public Row(Map<String, Object> values) {
        this.values = values;
    }

    private Object get(String name) {
        return values.get(name.toLowerCase());
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : String.valueOf(v);
    }

    public Long getLong(String name) {
        Object v = get(name);
        if (v == null) {
            return null;
        }
        return v instanceof Number ? Long.valueOf(((Number) v).longValue()) : Long.valueOf(String.valueOf(v).trim());
    }

    public Integer getInteger(String name) {
        Object v = get(name);
        if (v == null) {
            return null;
        }
        return v instanceof Number ? Integer.valueOf(((Number) v).intValue()) : Integer.valueOf(String.valueOf(v).trim());
    }

    /** "1"/"true" or a non-zero number is true; null is false. */
    public Boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue() != 0L;
        }
        return v != null && ("1".equals(String.valueOf(v).trim()) || "true".equalsIgnoreCase(String.valueOf(v).trim()));
    }

    public Date getDate(String name) {
        Object v = get(name);
        return v instanceof Date ? new Date(((Date) v).getTime()) : null;
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
