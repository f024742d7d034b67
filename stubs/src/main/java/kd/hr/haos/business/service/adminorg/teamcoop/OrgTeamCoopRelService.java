// Stand-in for the sibling org module's cooperation relation service: builds the relation versions (haos_orgteamcooprel) an org's new relations need.
package kd.hr.haos.business.service.adminorg.teamcoop;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.service.adminorg.bean.TeamCoopRelBO;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisEffDateCommonService;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import standin.DataStore;
import standin.Types;

public class OrgTeamCoopRelService {
    private static final String ENTITY = "haos_orgteamcooprel";
    private static final OrgTeamCoopRelService INSTANCE = new OrgTeamCoopRelService();

    public static OrgTeamCoopRelService getInstance() {
        return INSTANCE;
    }

    /** One open relation row per relation of the new orgs; the caller sets ids and start dates. */
    public HisVersionParamBo buildAddNewHisParam(Map<Long, List<TeamCoopRelBO>> orgRels) {
        List<DynamicObject> rows = new ArrayList<>();
        for (List<TeamCoopRelBO> rels : orgRels.values()) {
            for (TeamCoopRelBO rel : rels) {
                rows.add(newRelation(rel, null));
            }
        }
        return param(rows);
    }

    /**
     * From the effect date: a new relation for each one the org did not have, and a disabled
     * version of each current relation the org no longer has. Unchanged relations are left alone.
     */
    public HisVersionParamBo buildChangeHisParam(Map<Long, List<TeamCoopRelBO>> orgRels, Date effectDate) {
        List<DynamicObject> rows = new ArrayList<>();
        for (Map.Entry<Long, List<TeamCoopRelBO>> e : orgRels.entrySet()) {
            List<TeamCoopRelBO> wanted = new ArrayList<>(e.getValue());
            for (DynamicObject current : DataStore.select(ENTITY, new QFilter("org", "=", e.getKey()),
                    new QFilter("iscurrentversion", "=", "1"), new QFilter("enable", "=", "1"))) {
                TeamCoopRelBO kept = null;
                for (TeamCoopRelBO rel : wanted) {
                    if (rel.getCoopTypeId() == current.getLong("coopreltype") && rel.getCoopTeamId() == current.getLong("cooporgteam")) {
                        kept = rel;
                    }
                }
                if (kept != null) {
                    wanted.remove(kept);
                    continue;
                }
                DynamicObject disabled = new DynamicObject(Types.main(ENTITY));
                HRDynamicObjectUtils.copy(current, disabled);
                disabled.set("enable", "0");
                setRange(disabled, effectDate);
                rows.add(disabled);
            }
            for (TeamCoopRelBO rel : wanted) {
                rows.add(newRelation(rel, effectDate));
            }
        }
        return param(rows);
    }

    private static DynamicObject newRelation(TeamCoopRelBO rel, Date bsed) {
        DynamicObject row = new DynamicObject(Types.main(ENTITY));
        row.set("org", new DynamicObject(Types.main("haos_adminorgteam"), rel.getOrgTeamId()));
        row.set("coopreltype", new DynamicObject(Types.main("haos_teamcoopreltype"), rel.getCoopTypeId()));
        row.set("cooporgteam", new DynamicObject(Types.main("haos_adminorgteam"), rel.getCoopTeamId()));
        row.set("index", rel.getIndex());
        row.set("enable", "1");
        row.set("initstatus", "2");
        setRange(row, bsed);
        return row;
    }

    private static void setRange(DynamicObject row, Date bsed) {
        row.set("bsed", bsed);
        row.set("bsled", HisEffDateCommonService.getInstance().getDate2999(null));
    }

    private static HisVersionParamBo param(List<DynamicObject> rows) {
        HisVersionParamBo param = new HisVersionParamBo();
        param.setEntityNumber(ENTITY);
        param.setHisDyns(rows.toArray(new DynamicObject[0]));
        return param;
    }
}
