// Stand-in for the platform's import log writer: keeps each import's final log (info JSON, total, failed) by log id; emptied when the store is reset.
package kd.bos.data;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONObject;

import standin.DataStore;

public class ImportLogHelper {
    private static final Map<String, JSONObject> LOGS = new ConcurrentHashMap<>();

    static {
        DataStore.onReset(LOGS::clear);
    }

    public static void logAll(String logId, String info, int total, int failed) {
        JSONObject log = new JSONObject();
        log.put("info", info);
        log.put("total", total);
        log.put("failed", failed);
        LOGS.put(logId, log);
    }

    /** The log written under the id ({"info", "total", "failed"}), or null; for the import host, runs and tests. */
    public static JSONObject getLog(String logId) {
        return LOGS.get(logId);
    }
}
