// Stand-in for the platform's network mutex: one holder per entity, object and operation, kept in memory.
package kd.bos.form.operate;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MutexHelper {
    private static final Map<String, Boolean> LOCKS = new ConcurrentHashMap<>();

    static {
        // a new run of the store starts with no page holding a lock
        standin.DataStore.onReset(LOCKS::clear);
    }

    public static boolean require(String entityId, Object objectId, String operationKey, boolean isStrict, StringBuilder errMsg) {
        boolean got = LOCKS.putIfAbsent(entityId + "/" + objectId + "/" + operationKey, Boolean.TRUE) == null;
        if (!got && errMsg != null) {
            errMsg.append("locked");
        }
        return got;
    }

    public static void release(String entityId, String operationKey, Object objectId) {
        LOCKS.remove(entityId + "/" + objectId + "/" + operationKey);
    }
}
