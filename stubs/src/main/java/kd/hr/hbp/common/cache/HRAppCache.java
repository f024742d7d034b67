// Stand-in for the HR app-level cache: values kept in memory per app, shared by all users, emptied when the store resets.
package kd.hr.hbp.common.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import standin.DataStore;

public class HRAppCache {
    private static final Map<String, HRAppCache> CACHES = new ConcurrentHashMap<>();

    static {
        DataStore.onReset(CACHES::clear);
    }

    private final Map<String, Object> values = new ConcurrentHashMap<>();

    public static HRAppCache get(String appId) {
        return CACHES.computeIfAbsent(appId, k -> new HRAppCache());
    }

    /** The value under the key, or null. */
    public <T> T get(String key, Class<T> type) {
        return type.cast(values.get(key));
    }

    public void put(String key, Object value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }
}
