// Stand-in for the HR org tree utilities: structure long numbers ("A!B!C") and ordering of query rows.
package kd.hr.hbp.business.servicehelper.org.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hr.haos.common.util.tree.TreeAssistUtils;
import standin.Filters;

public class OrgTreeUtils {
    /** The deepest long number shared by all given ones ("A!B!X", "A!B!Y" give "A!B"). */
    public static String getCommonPrefixStructLongNumber(List<String> structLongNumbers) {
        return TreeAssistUtils.getCommonPrefixStructLongNumber(structLongNumbers);
    }

    /** Sorts the rows in place by the fields ("a, b desc"). */
    public static void sortDynColsOrderBys(DynamicObjectCollection rows, String orderBys) {
        if (rows == null || orderBys == null || orderBys.trim().isEmpty()) {
            return;
        }
        Comparator<DynamicObject> cmp = null;
        for (String part : orderBys.split(",")) {
            String[] words = part.trim().split("\\s+");
            String field = words[0];
            Comparator<DynamicObject> c = (a, b) -> Filters.compare(a.get(field), b.get(field));
            if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                c = c.reversed();
            }
            cmp = cmp == null ? c : cmp.thenComparing(c);
        }
        List<DynamicObject> sorted = new ArrayList<>(rows);
        sorted.sort(cmp);
        rows.clear();
        rows.addAll(sorted);
    }

    /**
     * The structure numbers (segments) of every org on the paths from the root to the given long
     * numbers, the root's own number included when asked; long numbers outside the root's subtree
     * are left out.
     */
    public static List<String> getAllSubStructNumbers(String rootLongNumber, List<String> structLongNumbers, boolean includeRoot) {
        Set<String> numbers = new LinkedHashSet<>();
        String root = rootLongNumber == null ? "" : rootLongNumber;
        int rootDepth = root.isEmpty() ? 0 : root.split("!").length;
        for (String longNumber : structLongNumbers) {
            if (longNumber == null || !(root.isEmpty() || longNumber.equals(root) || longNumber.startsWith(root + "!"))) {
                continue;
            }
            String[] segments = longNumber.split("!");
            for (int i = Math.max(rootDepth - 1, 0); i < segments.length; i++) {
                if (i == rootDepth - 1 && !includeRoot) {
                    continue;
                }
                numbers.add(segments[i]);
            }
        }
        return new ArrayList<>(numbers);
    }
}
