// Stand-in for the sibling org module's history helper: current rows by org, version parameters, and an org's cooperation relations on a bill.
package kd.hr.haos.business.service.adminorg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.service.adminorg.bean.TeamCoopRelBO;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo;
import standin.DataStore;

public class AdminOrgHisServiceHelper {
    /** The current rows of the entity whose org field is one of the ids, keyed by that field's id. */
    public static Map<Long, DynamicObject> getEntityInfoByOrgId(List<Long> orgIds, String entityNumber, String orgField) {
        Map<Long, DynamicObject> result = new HashMap<>();
        for (DynamicObject row : DataStore.select(entityNumber, new QFilter(orgField, "in", orgIds),
                new QFilter("iscurrentversion", "=", "1"))) {
            result.put(row.getLong(orgField), row);
        }
        return result;
    }

    public static HisVersionParamBo getHisVersionParam(DynamicObject[] hisDyns, String entityNumber, boolean needProcessAttachment) {
        HisVersionParamBo param = new HisVersionParamBo();
        param.setEntityNumber(entityNumber);
        param.setHisDyns(hisDyns);
        param.setNeedProcessAttachment(needProcessAttachment);
        return param;
    }

    /**
     * The cooperation relations each org carries on the bill (entry cooprelentryentity: coopreltyp,
     * cooporgteam), keyed by the org's boid; an org without relations maps to an empty list.
     */
    public static Map<Long, List<TeamCoopRelBO>> getCurBatchOrgCoopRelBOMap(DynamicObject[] adminOrgs) {
        Map<Long, List<TeamCoopRelBO>> result = new HashMap<>();
        for (DynamicObject org : adminOrgs) {
            long bo = org.getLong("boid") != 0L ? org.getLong("boid") : org.getLong("id");
            List<TeamCoopRelBO> rels = result.computeIfAbsent(bo, k -> new ArrayList<>());
            DynamicObjectCollection entries = org.getDynamicObjectCollection("cooprelentryentity");
            for (int i = 0; i < entries.size(); i++) {
                DynamicObject entry = entries.get(i);
                rels.add(new TeamCoopRelBO(bo, entry.getLong("coopreltyp"), entry.getLong("cooporgteam"), i + 1));
            }
        }
        return result;
    }
}
