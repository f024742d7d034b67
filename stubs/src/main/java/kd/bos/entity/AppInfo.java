// Stand-in for the platform's app metadata: an app's id (the stand-in uses the app number as id).
package kd.bos.entity;

public class AppInfo {
    private final String id;

    public AppInfo(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
