// Stand-in for the platform's logical archive route: wraps a route key; the real key is the key itself (no archive databases).
package kd.bos.db.archive;

public class LogicArchiveRoute {
    private final String routeKey;

    private LogicArchiveRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static LogicArchiveRoute of(String routeKey) {
        return new LogicArchiveRoute(routeKey);
    }

    public String getRealArchiveKey() {
        return routeKey;
    }
}
