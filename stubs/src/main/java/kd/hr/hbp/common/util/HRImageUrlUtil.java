// Stand-in for the HR image URL utility: the stand-in has no file server, so a stored path is its own URL.
package kd.hr.hbp.common.util;

public class HRImageUrlUtil {
    public static String getImageFullUrl(String path) {
        return path == null ? "" : path;
    }
}
