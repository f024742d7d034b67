// Stand-in for the platform's file-service string utilities.
package kd.bos.fs.util;

public class StringUtils {
    public static boolean isNotEmpty(String s) {
        return s != null && !s.isEmpty();
    }
}
