// Stand-in for the HR dynamic object utilities: copies the values (id included, entries row by row) that the target's entity has, or into a plain map.
package kd.hr.hbp.common.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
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
            // the target takes only the properties its entity has, as the platform's typed objects do
            if (to.getDataEntityType() != from.getDataEntityType() && to.getDataEntityType().getProperty(name) == null) {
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

    /** The object's values by name: references as maps holding their id, multi-language texts as the current text, entries left out. */
    public static Map<String, Object> convertDynamicObjectToMap(DynamicObject obj) {
        Map<String, Object> map = new HashMap<>();
        if (obj == null) {
            return map;
        }
        for (String name : obj.values().keySet()) {
            Object v = obj.get(name);
            if (v instanceof DynamicObjectCollection) {
                continue;
            }
            if (v instanceof DynamicObject) {
                Map<String, Object> ref = new HashMap<>();
                ref.put("id", ((DynamicObject) v).getPkValue());
                v = ref;
            } else if (v instanceof ILocaleString) {
                v = ((ILocaleString) v).getLocaleValue();
            }
            map.put(name, v);
        }
        return map;
    }
}
