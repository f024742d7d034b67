// Stand-in for the HR permission result's org entry: an org, its structure long number, and whether its subordinates are included.
package kd.hr.hbp.common.model;

public class OrgSubInfo {
    private final Long orgId;
    private final boolean containsSub;
    private final String longStructNumber;

    public OrgSubInfo(Long orgId, boolean containsSub, String longStructNumber) {
        this.orgId = orgId;
        this.containsSub = containsSub;
        this.longStructNumber = longStructNumber;
    }

    /** The org's own structure number is given too; nothing reads it back. */
    public OrgSubInfo(Long orgId, boolean containsSub, String structNumber, String longStructNumber) {
        this(orgId, containsSub, longStructNumber);
    }

    public Long getOrgId() {
        return orgId;
    }

    public boolean isContainsSub() {
        return containsSub;
    }

    public String getLongStructNumber() {
        return longStructNumber;
    }
}
