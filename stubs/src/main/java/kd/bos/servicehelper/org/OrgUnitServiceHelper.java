// Stand-in for the platform's org unit service: the root org is 100000.
package kd.bos.servicehelper.org;

public class OrgUnitServiceHelper {
    public static long getRootOrgId() {
        return 100000L;
    }
}
