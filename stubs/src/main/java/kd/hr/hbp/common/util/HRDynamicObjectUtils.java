// Stand-in for the HR dynamic object utilities: copies every value (id included, entries row by row) onto another object.
package kd.hr.hbp.common.util;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import standin.Types;

public class HRDynamicObjectUtils {
    public static void copy(DynamicObject from, DynamicObject to) {
        copy(from, to, Collections.<String>emptySet());
    }

    /** References are shared; entry rows are copied into rows of the target's entry. */
    public static void copy(DynamicObject from, DynamicObject to, Set<String> ignoreKeys) {
        if (from == null || to == null) {
            return;
        }
        for (Map.Entry<String, Object> e : from.values().entrySet()) {
            String name = e.getKey();
            if (ignoreKeys != null && ignoreKeys.contains(name)) {
                continue;
            }
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = new DynamicObjectCollection(Types.entryType(to.getDataEntityType(), name), to);
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    copy(row, rows.addNew(), Collections.<String>emptySet());
                }
                to.set(name, rows);
            } else if (v instanceof LocaleString) {
                to.set(name, LocaleString.fromMap((LocaleString) v));
            } else {
                to.set(name, from.get(name));
            }
        }
    }
}
