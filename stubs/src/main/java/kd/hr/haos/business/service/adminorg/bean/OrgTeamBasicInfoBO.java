// Stand-in for the sibling org module's org team basics: the classification given to teams made for admin orgs.
package kd.hr.haos.business.service.adminorg.bean;

public class OrgTeamBasicInfoBO {
    private final Long otClassifyId;

    /**
     * The project passes the classification (1010, admin org) first; the other ids and the two
     * source field names are not used by the stand-in.
     */
    public OrgTeamBasicInfoBO(Long otClassifyId, Long teamTypeId, Long structProjectId, Long coopClassifyId,
                              String orgIdField, String parentField) {
        this.otClassifyId = otClassifyId;
    }

    public Long getOtClassifyId() {
        return otClassifyId;
    }

    /** Admin org teams carry their org's number unprefixed. */
    public String getNumberPrefix() {
        return "";
    }
}
