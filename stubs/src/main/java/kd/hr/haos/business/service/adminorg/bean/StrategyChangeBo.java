// Stand-in for the sibling org module's strategy change bean: an org team whose parent and/or org type changed.
package kd.hr.haos.business.service.adminorg.bean;

public class StrategyChangeBo {
    private long orgTeamId;
    private boolean parentChange;
    private boolean orgTypeChange;
    private long parentOrgTeamId;
    private long oldOrgTypeId;
    private long orgTypeId;

    public long getOrgTeamId() {
        return orgTeamId;
    }

    public void setOrgTeamId(long orgTeamId) {
        this.orgTeamId = orgTeamId;
    }

    public boolean isParentChange() {
        return parentChange;
    }

    public void setParentChange(boolean parentChange) {
        this.parentChange = parentChange;
    }

    public boolean isOrgTypeChange() {
        return orgTypeChange;
    }

    public void setOrgTypeChange(boolean orgTypeChange) {
        this.orgTypeChange = orgTypeChange;
    }

    public long getParentOrgTeamId() {
        return parentOrgTeamId;
    }

    public void setParentOrgTeamId(long parentOrgTeamId) {
        this.parentOrgTeamId = parentOrgTeamId;
    }

    public void setOldOrgTypeId(long oldOrgTypeId) {
        this.oldOrgTypeId = oldOrgTypeId;
    }

    public long getOrgTypeId() {
        return orgTypeId;
    }

    public void setOrgTypeId(long orgTypeId) {
        this.orgTypeId = orgTypeId;
    }
}
