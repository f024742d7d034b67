// Stand-in for the platform's app cache: one in-memory map per app id, emptied when the store is reset.
package kd.bos.entity.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;

import standin.DataStore;

public class AppCache implements IAppCache {
    private static final Map<String, AppCache> APPS = new ConcurrentHashMap<>();

    static {
        DataStore.onReset(APPS::clear);
    }

    private final Map<String, Object> values = new ConcurrentHashMap<>();

    public static IAppCache get(String appId) {
        return APPS.computeIfAbsent(String.valueOf(appId), k -> new AppCache());
    }

    /** The value under the key as the given type (converted through JSON when stored as another type); null when absent. */
    @Override
    public <T> T get(String key, Class<T> type) {
        Object v = values.get(key);
        if (v == null || type.isInstance(v)) {
            return type.cast(v);
        }
        return JSON.parseObject(JSON.toJSONString(v), type);
    }

    @Override
    public void put(String key, Object value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    @Override
    public void remove(String key) {
        values.remove(key);
    }
}
