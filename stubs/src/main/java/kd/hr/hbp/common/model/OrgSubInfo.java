// Stand-in for the HR permission result's org entry: an org, its structure long number, and whether its subordinates are included.
package kd.hr.hbp.common.model;

public class OrgSubInfo {
    private Long orgId;
    private boolean containsSub;
    private String longStructNumber;

    /** For reading the entry back from JSON (the org chart keeps permission results in its page cache). */
    public OrgSubInfo() {
    }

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

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public void setContainsSub(boolean containsSub) {
        this.containsSub = containsSub;
    }

    public void setLongStructNumber(String longStructNumber) {
        this.longStructNumber = longStructNumber;
    }

    public boolean isContainsSub() {
        return containsSub;
    }

    public String getLongStructNumber() {
        return longStructNumber;
    }
}
