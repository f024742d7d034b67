// Stand-in for the platform's archive routing: nothing is archived, so a route maps to itself.
package kd.bos.db.archive;

public class ArchiveRoute {
    public static String getMapRoute(String routeKey) {
        return routeKey;
    }
}
