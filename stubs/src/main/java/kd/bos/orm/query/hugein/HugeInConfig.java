// Stand-in for the platform's "huge IN" setting: above this many values callers switch from an IN list to a temp table.
package kd.bos.orm.query.hugein;

public class HugeInConfig {
    /** 1000, or the system property standin.hugein.threshold (so a run can take the temp-table path with few rows). */
    public static int inThreshold() {
        return Integer.getInteger("standin.hugein.threshold", 1000);
    }
}
