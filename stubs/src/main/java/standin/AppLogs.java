// Stand-in's operation log: the log service records every entry here, for a run or test to read.
package standin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;

public final class AppLogs implements ILogService {
    private static final List<AppLogInfo> LOGS = new ArrayList<>();

    static {
        DataStore.onReset(AppLogs::clear);
    }

    @Override
    public void addLog(AppLogInfo info) {
        synchronized (LOGS) {
            LOGS.add(info);
        }
    }

    /** The entries recorded so far. */
    public static List<AppLogInfo> all() {
        synchronized (LOGS) {
            return new ArrayList<>(LOGS);
        }
    }

    public static void clear() {
        synchronized (LOGS) {
            LOGS.clear();
        }
    }
}
