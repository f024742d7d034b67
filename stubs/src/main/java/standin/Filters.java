// Stand-in's evaluator of QFilter over rows in memory: dotted paths, entries (any row), and/or nesting.
package standin;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.orm.query.QFilter;

/**
 * Evaluates QFilter conditions against in-memory DynamicObject rows. An array of filters passes
 * only if every non-null filter passes; within one filter, its own comparison is combined left to
 * right with each nested filter by that nest's "and" or "or" tag, with no precedence between them.
 * Paths are resolved through Context, which sends paths under the expanded entry to that entry
 * row. A dotted path walks references and yields one value per row of any collection it crosses,
 * so a comparison holds if any reached value matches, and "not in" holds if any value is outside
 * the list. Before comparing, references become their ids, booleans become 1 or 0, dates become
 * milliseconds, and numeric strings are compared as BigDecimal; null counts as equal to an empty
 * string, a single space or zero.
 */
public final class Filters {
    private Filters() {
    }

    /** A row under test: a main object and, when an entry is expanded, the entry row that paths under it reach. */
    public static final class Context {
        final DynamicObject main;
        final String entry;
        final DynamicObject entryRow;

        public Context(DynamicObject main, String entry, DynamicObject entryRow) {
            this.main = main;
            this.entry = entry;
            this.entryRow = entryRow;
        }

        /** The main row. */
        public DynamicObject main() {
            return main;
        }

        public List<Object> values(String path) {
            if (entry != null && path.startsWith(entry + ".")) {
                return Filters.values(entryRow, path.substring(entry.length() + 1));
            }
            return Filters.values(main, path);
        }

        public Object value(String path) {
            List<Object> vs = values(path);
            return vs.isEmpty() ? null : vs.get(0);
        }
    }

    public static boolean test(QFilter[] filters, Context ctx) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !test(f, ctx)) {
                    return false;
                }
            }
        }
        return true;
    }

    public static boolean test(QFilter f, Context ctx) {
        boolean r = leaf(f, ctx);
        for (Object[] nest : f.getNests()) {
            boolean n = test((QFilter) nest[1], ctx);
            r = "and".equals(nest[0]) ? r && n : r || n;
        }
        return r;
    }

    /** Every value the path reaches: one per entry row where it crosses an entry. */
    public static List<Object> values(DynamicObject obj, String path) {
        if (obj == null) {
            return Collections.singletonList(null);
        }
        int dot = path.indexOf('.');
        if (dot < 0 || obj.values().containsKey(path)) {
            Object raw = obj.values().get(path);
            if (raw instanceof Ref) {
                return Collections.singletonList(((Ref) raw).getPk());
            }
            return Collections.singletonList(plain(obj.get(path)));
        }
        String head = path.substring(0, dot);
        String rest = path.substring(dot + 1);
        Object raw = obj.values().get(head);
        if ("id".equals(rest) && raw instanceof Ref) {
            return Collections.singletonList(((Ref) raw).getPk());
        }
        Object v = obj.get(head);
        if (v instanceof DynamicObjectCollection) {
            List<Object> all = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) v) {
                all.addAll(values(row, rest));
            }
            return all;
        }
        if (v instanceof DynamicObject) {
            return values((DynamicObject) v, rest);
        }
        return Collections.singletonList("id".equals(rest) ? v : null);
    }

    /** The comparable form of a value: references as their ids, multi-language texts as their current text. */
    public static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof Ref) {
            return ((Ref) v).getPk();
        }
        return v;
    }

    private static boolean leaf(QFilter f, Context ctx) {
        String prop = f.getProperty();
        String cp = f.getCP();
        Object value = f.getValue();
        List<Object> lefts;
        if (prop != null && prop.matches("-?\\d+")) {
            lefts = Collections.singletonList(Long.parseLong(prop));
        } else {
            lefts = ctx.values(prop);
        }
        if (f.isField() && value instanceof String) {
            value = ctx.value((String) value);
        }
        if ("not in".equals(cp)) {
            for (Object left : lefts) {
                if (!in(left, value)) {
                    return true;
                }
            }
            return false;
        }
        for (Object left : lefts) {
            if (match(left, cp, value)) {
                return true;
            }
        }
        return false;
    }

    private static boolean match(Object left, String cp, Object value) {
        switch (cp) {
            case "=":
                return eq(left, value);
            case "!=":
            case "<>":
                return !eq(left, value);
            case "in":
                return in(left, value);
            case ">":
                return compare(left, value) > 0;
            case ">=":
                return compare(left, value) >= 0;
            case "<":
                return compare(left, value) < 0 && left != null;
            case "<=":
                return compare(left, value) <= 0 && left != null;
            case "like":
                return left != null && like(String.valueOf(left), String.valueOf(value));
            case "ftlike":
                return left != null && ftlike(String.valueOf(left), String.valueOf(value));
            case "is null":
                return left == null || "".equals(left) || (left instanceof Number && ((Number) left).longValue() == 0L);
            case "is not null":
                return !(left == null || "".equals(left));
            default:
                throw new IllegalArgumentException("comparison " + cp + " not known to the stand-in");
        }
    }

    private static boolean in(Object left, Object value) {
        for (Object v : items(value)) {
            if (eq(left, v)) {
                return true;
            }
        }
        return false;
    }

    static List<Object> items(Object value) {
        List<Object> list = new ArrayList<>();
        if (value instanceof Collection) {
            list.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
        } else if (value instanceof String && ((String) value).contains(",")) {
            for (String s : ((String) value).split(",")) {
                list.add(s.trim());
            }
        } else {
            list.add(value);
        }
        return list;
    }

    private static Object norm(Object v) {
        v = plain(v);
        if (v instanceof Boolean) {
            return ((Boolean) v) ? 1L : 0L;
        }
        if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        return v;
    }

    private static BigDecimal number(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof String && ((String) v).trim().matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal(((String) v).trim());
        }
        return null;
    }

    public static boolean eq(Object a, Object b) {
        a = norm(a);
        b = norm(b);
        if (a == null || b == null) {
            Object other = a == null ? b : a;
            return other == null || "".equals(other) || " ".equals(other)
                    || (other instanceof Number && ((Number) other).longValue() == 0L);
        }
        BigDecimal na = number(a);
        BigDecimal nb = number(b);
        if (na != null && nb != null) {
            return na.compareTo(nb) == 0;
        }
        return String.valueOf(a).equals(String.valueOf(b));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int compare(Object a, Object b) {
        a = norm(a);
        b = norm(b);
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        BigDecimal na = number(a);
        BigDecimal nb = number(b);
        if (na != null && nb != null) {
            return na.compareTo(nb);
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    private static boolean like(String s, String pattern) {
        StringBuilder re = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            if (c == '%') {
                re.append(".*");
            } else if (c == '_') {
                re.append('.');
            } else {
                re.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(re.toString(), Pattern.DOTALL).matcher(s).matches();
    }

    private static boolean ftlike(String s, String value) {
        for (String token : value.split(",")) {
            if (!token.isEmpty() && s.contains(token.trim())) {
                return true;
            }
        }
        return false;
    }
}
