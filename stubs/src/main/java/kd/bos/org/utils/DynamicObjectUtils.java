// Stand-in for the platform's object copy utility: copies the source's values onto the target, except the ignored keys.
package kd.bos.org.utils;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

public class DynamicObjectUtils {
    public static void copy(DynamicObject source, DynamicObject target, Set<String> ignoreKeys) {
        for (Map.Entry<String, Object> e : new ArrayList<>(source.values().entrySet())) {
            if (ignoreKeys == null || !ignoreKeys.contains(e.getKey())) {
                target.set(e.getKey(), source.get(e.getKey()));
            }
        }
    }
}
