// Stand-in for the HR app id helper: the app a permission is checked in (the entry app, else the entity's app prefix).
package kd.hr.hbp.business.servicehelper;

public class AppIdServiceHelper {
    public static String getPermAppId(String entryAppId, String entityNumber) {
        if (entryAppId != null && !entryAppId.isEmpty()) {
            return entryAppId;
        }
        int underscore = entityNumber == null ? -1 : entityNumber.indexOf('_');
        return underscore > 0 ? entityNumber.substring(0, underscore) : entityNumber;
    }
}
