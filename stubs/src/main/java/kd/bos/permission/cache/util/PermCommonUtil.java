// Stand-in for the platform's permission utility: an app number is its own app id in the stand-in.
package kd.bos.permission.cache.util;

import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;

public class PermCommonUtil {
    public static String getAppIdFromSuspectedAppNum(String appNumOrId) {
        AppInfo app = AppMetadataCache.getAppInfo(appNumOrId);
        return app == null ? appNumOrId : app.getId();
    }
}
