// Stand-in's app parameters: values by app id, org id and key, for the parameter service to read and a run or test to set.
package standin;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AppParams {
    private static final Map<String, Map<String, Object>> VALUES = new ConcurrentHashMap<>();

    static {
        DataStore.onReset(VALUES::clear);
    }

    private AppParams() {
    }

    private static String key(String appId, Long orgId) {
        return appId + "#" + orgId;
    }

    public static void set(String appId, Long orgId, String name, Object value) {
        VALUES.computeIfAbsent(key(appId, orgId), k -> new ConcurrentHashMap<>()).put(name, value);
    }

    /** A copy of the parameters of the app at the org (empty when none were set). */
    public static Map<String, Object> of(String appId, Long orgId) {
        Map<String, Object> values = VALUES.get(key(appId, orgId));
        return values == null ? new HashMap<>() : new HashMap<>(values);
    }
}
