// Stand-in for the sibling org module's batch org team sync: stores the team versions and the team structure versions the changed orgs need.
package kd.hr.haos.business.service.orgteam;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.common.model.orgteam.BatchSynModel;
import kd.hr.hbp.business.application.impl.newhismodel.HisModelController;
import kd.hr.hbp.business.domain.model.newhismodel.BatchVersionChangeRespData;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.domain.model.newhismodel.VersionChangeRespData;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import standin.DataStore;
import standin.Types;

/**
 * The team versions of the model are stored through the history model, each with the structure
 * number its team has in the scene lists (the team queries filter on orgteam.structnumber). Each team in
 * the four scene lists (id, boid, parentid, bsed, bsled, structnumber, enable) gets a structure
 * version (haos_adminorgstructure) over the same range: its parent team, and the long number and
 * level of its org's structure in effect on that start date.
 */
public class OrgTeamBatchSynService {
    private static final String TEAM_STRUCT = "haos_adminorgstructure";
    private BatchSynModel batchSynModel;

    public void setBatchSynModel(BatchSynModel batchSynModel) {
        this.batchSynModel = batchSynModel;
    }

    public HisResponse<BatchVersionChangeRespData> syn() {
        List<VersionChangeRespData> result = new ArrayList<>();
        List<DynamicObject> teams = new ArrayList<>();
        teams.addAll(batchSynModel.getNewList());
        teams.addAll(batchSynModel.getChgParentList());
        teams.addAll(batchSynModel.getChgInfoList());
        teams.addAll(batchSynModel.getStatusChgList());
        for (DynamicObject version : batchSynModel.getSaveList()) {
            // a team version keeps the structure number of its team in the scene lists
            for (DynamicObject team : teams) {
                if (team.getLong("boid") == version.getLong("boid")) {
                    version.set("structnumber", team.get("structnumber"));
                }
            }
        }
        result.add(HisModelController.change("haos_adminorgteam", batchSynModel.getSaveList().toArray(new DynamicObject[0])));
        List<DynamicObject> structs = new ArrayList<>();
        for (DynamicObject team : teams) {
            structs.add(structVersion(team));
        }
        result.add(HisModelController.change(TEAM_STRUCT, structs.toArray(new DynamicObject[0])));
        return new HisResponse<>(new BatchVersionChangeRespData(result));
    }

    private DynamicObject structVersion(DynamicObject team) {
        long bo = team.getLong("boid");
        DynamicObject struct = new DynamicObject(Types.main(TEAM_STRUCT));
        List<DynamicObject> current = DataStore.select(TEAM_STRUCT, new QFilter("orgteam", "=", bo), new QFilter("iscurrentversion", "=", "1"));
        if (!current.isEmpty()) {
            HRDynamicObjectUtils.copy(current.get(0), struct);
        } else {
            Long structBo = batchSynModel.getNewOtBoVsStructBo().get(bo);
            struct.set("id", structBo);
            struct.set("boid", structBo);
            struct.set("orgteam", new DynamicObject(Types.main("haos_adminorgteam"), bo));
            struct.set("enable", "1");
            struct.set("initstatus", "2");
        }
        long parent = team.getLong("parentid");
        struct.set("parentorgteam", parent == 0L ? null : new DynamicObject(Types.main("haos_adminorgteam"), parent));
        struct.set("structnumber", team.get("structnumber"));
        if (team.get("enable") != null && !"".equals(team.get("enable"))) {
            struct.set("enable", team.get("enable"));
        }
        Date bsed = team.getDate("bsed");
        struct.set("bsed", bsed);
        struct.set("bsled", team.getDate("bsled"));
        DynamicObject orgStruct = orgStructAt(bo, bsed);
        if (orgStruct != null) {
            struct.set("structlongnumber", orgStruct.get("structlongnumber"));
            struct.set("level", orgStruct.get("level"));
        }
        return struct;
    }

    /** The org's structure version in effect on the date, else its current structure row. */
    private static DynamicObject orgStructAt(long orgBo, Date date) {
        List<DynamicObject> rows = DataStore.select("haos_adminorgstruct", new QFilter("adminorg", "=", orgBo),
                new QFilter("iscurrentversion", "=", "0"), new QFilter("bsed", "<=", date), new QFilter("bsled", ">=", date));
        if (rows.isEmpty()) {
            rows = DataStore.select("haos_adminorgstruct", new QFilter("adminorg", "=", orgBo), new QFilter("iscurrentversion", "=", "1"));
        }
        return rows.isEmpty() ? null : rows.get(0);
    }
}
