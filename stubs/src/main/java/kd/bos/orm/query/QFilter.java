// Stand-in for the platform's query filter: kept as a tree and evaluated in memory by standin.Filters.
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String property;
    private final String cp;
    private final Object value;
    private final boolean isField;
    /** Nested filters in the order they were joined, each with "and" or "or". */
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this(property, cp, value, false);
    }

    /** With isField the value is the name of another field of the same row. */
    public QFilter(String property, String cp, Object value, boolean isField) {
        this.property = property == null ? null : property.trim();
        this.cp = cp == null ? null : cp.trim().toLowerCase();
        this.value = value;
        this.isField = isField;
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[]{"and", filter});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[]{"or", filter});
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public boolean isField() {
        return isField;
    }

    public List<Object[]> getNests() {
        return nests;
    }

    /** Any of the fields contains any of the values. */
    public static QFilter ftlike(boolean or, String[] values, String[] fields) {
        QFilter result = null;
        for (String field : fields) {
            for (String v : values) {
                QFilter f = new QFilter(field, "ftlike", v);
                if (result == null) {
                    result = f;
                } else if (or) {
                    result.or(f);
                } else {
                    result.and(f);
                }
            }
        }
        return result == null ? new QFilter("1", "=", 1) : result;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("(").append(property).append(' ').append(cp).append(' ').append(value);
        for (Object[] nest : nests) {
            sb.append(' ').append(nest[0]).append(' ').append(nest[1]);
        }
        return sb.append(')').toString();
    }
}
