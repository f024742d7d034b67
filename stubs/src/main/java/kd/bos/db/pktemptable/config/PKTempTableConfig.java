// Stand-in for the platform's temp-table switch: the versioned (new) temp tables are used unless the system property standin.pktemptable.old is true.
package kd.bos.db.pktemptable.config;

public class PKTempTableConfig {
    public static boolean isNewVersion() {
        return !Boolean.getBoolean("standin.pktemptable.old");
    }
}
