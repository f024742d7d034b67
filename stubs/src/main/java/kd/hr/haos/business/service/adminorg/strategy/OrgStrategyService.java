// Stand-in for the sibling org module's org strategy service: keeps one strategy row per org team (haos_orgstrategy) in step with org changes.
package kd.hr.haos.business.service.adminorg.strategy;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.haos.business.service.adminorg.bean.StrategyChangeBo;
import standin.DataStore;
import standin.Types;

/** A row per org team (id = team id): parentorgteam, orgtypestd, enable. */
public class OrgStrategyService {
    private static final String ENTITY = "haos_orgstrategy";
    private static final OrgStrategyService INSTANCE = new OrgStrategyService();

    public static OrgStrategyService getInstance() {
        return INSTANCE;
    }

    /** New orgs: haos_adminorghr objects carrying the org id and its parent ("parent"). */
    public void addOrgStrategy(List<DynamicObject> orgs) {
        for (DynamicObject org : orgs) {
            DynamicObject row = rowOf(org.getLong("id"));
            row.set("parentorgteam", org.getLong("parent.id"));
            row.set("enable", "1");
            DataStore.save(row);
        }
    }

    public void changeOrgStrategy(List<StrategyChangeBo> changes) {
        for (StrategyChangeBo change : changes) {
            DynamicObject row = rowOf(change.getOrgTeamId());
            if (change.isParentChange()) {
                row.set("parentorgteam", change.getParentOrgTeamId());
            }
            if (change.isOrgTypeChange()) {
                row.set("orgtypestd", change.getOrgTypeId());
            }
            DataStore.save(row);
        }
    }

    public void disableOrgStrategy(List<Long> orgTeamIds) {
        setEnable(orgTeamIds, "0");
    }

    public void enableOrgStrategy(List<Long> orgTeamIds) {
        setEnable(orgTeamIds, "1");
    }

    private static void setEnable(List<Long> orgTeamIds, String enable) {
        for (Long id : orgTeamIds) {
            DynamicObject row = rowOf(id);
            row.set("enable", enable);
            DataStore.save(row);
        }
    }

    private static DynamicObject rowOf(long orgTeamId) {
        DynamicObject row = DataStore.find(ENTITY, orgTeamId);
        return row != null ? row : new DynamicObject(Types.main(ENTITY), orgTeamId);
    }
}
