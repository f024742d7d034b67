// Stand-in for the platform's app metadata cache: every app number names an app whose id is that number.
package kd.bos.entity;

public class AppMetadataCache {
    public static AppInfo getAppInfo(String appNumber) {
        return appNumber == null || appNumber.isEmpty() ? null : new AppInfo(appNumber);
    }
}
