// Stand-in for the sibling org module's cooperation relation bean: an org, a relation type and the cooperating team.
package kd.hr.haos.business.service.adminorg.bean;

import kd.bos.dataentity.entity.DynamicObject;

public class TeamCoopRelBO {
    private long orgTeamId;
    private long coopTypeId;
    private long coopTeamId;
    private int index;
    private long boId;
    private DynamicObject oldTeamCoopRelDyn;

    public TeamCoopRelBO(long orgTeamId, long coopTypeId, long coopTeamId, int index) {
        this.orgTeamId = orgTeamId;
        this.coopTypeId = coopTypeId;
        this.coopTeamId = coopTeamId;
        this.index = index;
    }

    public long getOrgTeamId() {
        return orgTeamId;
    }

    public long getCoopTypeId() {
        return coopTypeId;
    }

    public long getCoopTeamId() {
        return coopTeamId;
    }

    public int getIndex() {
        return index;
    }

    public long getBoId() {
        return boId;
    }

    public void setBoId(long boId) {
        this.boId = boId;
    }

    public void setOldTeamCoopRelDyn(DynamicObject oldTeamCoopRelDyn) {
        this.oldTeamCoopRelDyn = oldTeamCoopRelDyn;
    }
}
