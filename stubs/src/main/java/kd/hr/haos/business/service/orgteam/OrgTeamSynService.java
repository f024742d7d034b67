// Stand-in for the sibling org module's org team sync: keeps an admin org's team (haos_adminorgteam) and team structure in step with the org.
package kd.hr.haos.business.service.orgteam;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.haos.business.service.adminorg.bean.OrgTeamBasicInfoBO;
import standin.Types;

public class OrgTeamSynService {
    private static final OrgTeamSynService INSTANCE = new OrgTeamSynService();

    public static OrgTeamSynService getInstance() {
        return INSTANCE;
    }

    public static String getOrgTeamNumberPrefix(String prefix) {
        return prefix == null ? "" : prefix;
    }

    /** The team of a new org: the org's bo, number, name, business unit and dates; the caller sets its id. */
    public DynamicObject createAddNewOrgTeam(DynamicObject adminOrg, OrgTeamBasicInfoBO basicInfo, String numberPrefix) {
        DynamicObject team = new DynamicObject(Types.main("haos_adminorgteam"));
        team.set("boid", adminOrg.get("boid"));
        team.set("otclassify", new DynamicObject(Types.main("haos_otclassify"), basicInfo.getOtClassifyId()));
        team.set("teamtype", new DynamicObject(Types.main("haos_orgteamtype"), basicInfo.getTeamTypeId()));
        team.set("firstbsed", adminOrg.get("firstbsed") != null ? adminOrg.get("firstbsed") : adminOrg.get("establishmentdate"));
        synOrgTeamBizFields(team, adminOrg, numberPrefix);
        return team;
    }

    /** Number, name, business unit, enable state and effective range follow the org. */
    public void synOrgTeamBizFields(DynamicObject orgTeam, DynamicObject adminOrg, String numberPrefix) {
        if (orgTeam == null || adminOrg == null) {
            return;
        }
        orgTeam.set("number", getOrgTeamNumberPrefix(numberPrefix) + adminOrg.getString("number"));
        orgTeam.set("name", adminOrg.get("name"));
        orgTeam.set("org", adminOrg.get("org"));
        orgTeam.set("enable", adminOrg.get("enable"));
        orgTeam.set("bsed", adminOrg.get("bsed"));
        orgTeam.set("bsled", adminOrg.get("bsled"));
    }

    /** Parent, long number, level, enable state and effective range follow the org's structure row. */
    public void synOrgTeamStructBizFields(DynamicObject orgTeamStruct, DynamicObject adminOrgStruct) {
        if (orgTeamStruct == null || adminOrgStruct == null) {
            return;
        }
        long parent = adminOrgStruct.getLong("parentorg.id");
        orgTeamStruct.set("parentorgteam", parent == 0L ? null : new DynamicObject(Types.main("haos_adminorgteam"), parent));
        orgTeamStruct.set("structlongnumber", adminOrgStruct.get("structlongnumber"));
        orgTeamStruct.set("level", adminOrgStruct.get("level"));
        orgTeamStruct.set("enable", adminOrgStruct.get("enable"));
        orgTeamStruct.set("bsed", adminOrgStruct.get("bsed"));
        orgTeamStruct.set("bsled", adminOrgStruct.get("bsled"));
    }
}
