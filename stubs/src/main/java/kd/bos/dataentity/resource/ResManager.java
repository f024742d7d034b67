// Stand-in for the platform's resource manager: returns the given text, formatted when arguments are given.
package kd.bos.dataentity.resource;

import java.util.Locale;

public class ResManager {
    /**
     * resourceId is ignored here; the platform looks the text up by it.
     */
    public static String loadKDString(String description, String resourceId, String systemType, Object... args) {
        if (args == null || args.length == 0) {
            return description;
        }
        return String.format(Locale.ROOT, description, args);
    }

    public static String loadResFormat(String description, String resourceId, String systemType, Object... args) {
        return loadKDString(description, resourceId, systemType, args);
    }
}
