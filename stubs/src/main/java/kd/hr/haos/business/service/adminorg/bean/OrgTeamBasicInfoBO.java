// Stand-in for the sibling org module's org team basics: the classification and team type given to teams made for admin orgs.
package kd.hr.haos.business.service.adminorg.bean;

public class OrgTeamBasicInfoBO {
    private final Long otClassifyId;
    private final Long teamTypeId;

    /**
     * The project passes the classification and the team type (1010, admin org) first; the other
     * ids and the two source field names are not used by the stand-in.
     */
    public OrgTeamBasicInfoBO(Long otClassifyId, Long teamTypeId, Long structProjectId, Long coopClassifyId,
                              String orgIdField, String parentField) {
        this.otClassifyId = otClassifyId;
        this.teamTypeId = teamTypeId;
    }

    public Long getOtClassifyId() {
        return otClassifyId;
    }

    public Long getTeamTypeId() {
        return teamTypeId;
    }

    /** Admin org teams carry their org's number unprefixed. */
    public String getNumberPrefix() {
        return "";
    }
}
