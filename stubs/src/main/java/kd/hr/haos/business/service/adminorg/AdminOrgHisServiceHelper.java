// Stand-in for the sibling org module's history helper: current rows and versions of orgs, version filters and parameters, sort indexes, and an org's cooperation relations on a bill.
package kd.hr.haos.business.service.adminorg;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.service.adminorg.bean.TeamCoopRelBO;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo;
import kd.hr.hbp.common.util.HRDateTimeUtils;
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

    /**
     * Version rows (not current rows) in effect on the day; with effectedOnly, only versions in
     * effect or expired (datastatus 1, 2), leaving temporary ones out.
     */
    public static QFilter queryHisQFilter(Date date, boolean effectedOnly) {
        Date day = HRDateTimeUtils.truncateDate(date == null ? new Date() : date);
        QFilter filter = new QFilter("iscurrentversion", "=", "0")
                .and("bsed", "<=", day)
                .and("bsled", ">=", day);
        if (effectedOnly) {
            filter.and("datastatus", "in", new String[]{"1", "2"});
        }
        return filter;
    }

    /** The org rows (haos_adminorgdetail, versions or current rows) with those ids, by their org (bo id). */
    public static Map<Long, DynamicObject> batchQueryOrgHisData(Collection<Long> ids) {
        Map<Long, DynamicObject> result = new HashMap<>();
        if (ids == null || ids.isEmpty()) {
            return result;
        }
        for (DynamicObject row : DataStore.select(AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey(), new QFilter("id", "in", ids))) {
            // by the org (its bo id, which is also the id of its current row), as the callers read it
            result.put(row.getLong("boid"), row);
        }
        return result;
    }

    /** Per org: one more than the largest sort index of its current child orgs (1 when it has none). */
    public static Map<Long, Integer> batchGetMaxIndexUnderOrg(Collection<Long> orgIds) {
        Map<Long, Integer> result = new HashMap<>();
        if (orgIds == null || orgIds.isEmpty()) {
            return result;
        }
        for (Long orgId : orgIds) {
            result.put(orgId, 1);
        }
        for (DynamicObject child : DataStore.select(AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey(),
                new QFilter("parentorg", "in", orgIds), new QFilter("iscurrentversion", "=", "1"))) {
            long parent = child.getLong("parentorg.id");
            result.merge(parent, child.getInt("index") + 1, Math::max);
        }
        return result;
    }
}
