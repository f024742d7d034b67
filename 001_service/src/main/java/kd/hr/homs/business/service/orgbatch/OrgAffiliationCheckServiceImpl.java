/*
 * Checks one added or re-parented administrative organization row for a parent choice that would
 * close a cycle. check builds a candidate relation from the row and tests it with
 * OrgBatchBillCheckHelper.containsCycle against three relation sets in turn: existing
 * administrative organizations at the effective date, the rows of the current bill, and rows of
 * bills still in progress. Each set is grouped by organization id before the test. Each set that
 * yields a cycle adds its own message, so one row can collect up to three results.
 */
package kd.hr.homs.business.service.orgbatch;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.helper.OrgBatchBillCheckHelper;
import kd.hr.homs.business.service.validcommon.CycleOrgBean;
import kd.hr.homs.business.service.validcommon.IOrgBatchBillCheckService;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckCacheModel;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckDto;
import kd.hr.homs.common.enums.EntryEntityEnum;
import kd.hr.homs.common.model.CalibratorBean;

/**
 * 校验组织隶属关系服务实现
 */
public class OrgAffiliationCheckServiceImpl implements IOrgBatchBillCheckService {

    private static final Log LOGGER = LogFactory.getLog(OrgAffiliationCheckServiceImpl.class);

    /**
     * 构建新增、调整分支时，判断上级时是否出现层级关系错误
     */
    @Override
    public List<CalibratorBean> check(DynamicObject targetObject, OrgBatchCheckCacheModel cacheModel) {
        List<CalibratorBean> result = new ArrayList<>();
        String changeType = cacheModel.getChangeType();
        Long orgBoId = targetObject.getLong("adminorg.boid");
        // Change types other than adding or changing the parent do not alter the hierarchy, so
        // they return an empty list at once.
        if (!HRStringUtils.equals(changeType, EntryEntityEnum.addEntry.getChangeType()) && !HRStringUtils.equals(changeType, EntryEntityEnum.parentEntry.getChangeType())) {
            return result;

            // 新增的dto，判断上级时是否出现循环成环问题（行政组织、业务单据中调整的上级、业务单据中新增的）
        } else if (100000L == orgBoId || 0L == orgBoId) {
            // 顶级组织不用校验
            return result;
        } else {
            Date effectDate = cacheModel.getEffectDate();

            // 获取上级的父节点
            Long parentOrgBoId = targetObject.getLong("parentorg.boid");
            // The check against existing data keys on boid values, while the two bill-level checks
            // below key on the row's adminorg.id and parentorg.id.
            CycleOrgBean cycleOrg = assembleCurrentCycleOrg(orgBoId, parentOrgBoId, effectDate);

            // 获取行政组织数据
            List<CycleOrgBean> adminOrgList = OrgBatchBillCheckHelper.queryAdminOrgColl(cacheModel.getEffectDate());
            // 以 org为key
            Map<Long, List<CycleOrgBean>> adminCyCleMap = adminOrgList.stream().collect(Collectors.groupingBy(CycleOrgBean::getOrgId, Collectors.toList()));
            // 行政组织中的成环关系
            Deque<CycleOrgBean> adminCycleOrgs = OrgBatchBillCheckHelper.containsCycle(cycleOrg, adminCyCleMap, true);
            if (!CollectionUtils.isEmpty(adminCycleOrgs)) {
                result.add(new CalibratorBean("OrgAffiliationCheckServiceImpl_1", "不能选择自己或自己的下级行政组织为上级行政组织，请修改", new Object[0]));
            }

            // 获取当前行政组织信息
            Long orgId = targetObject.getLong("adminorg.id");
            Long parentOrgId = targetObject.getLong("parentorg.id");
            CycleOrgBean currentCycleOrg = assembleCurrentCycleOrg(orgId, parentOrgId, effectDate);
            // 本单除去本行行政组织的其他行政组织信息
            DynamicObjectCollection currentOrgColl = cacheModel.getCurrentOrgColl();
            List<CycleOrgBean> ownOrgList = Lists.newArrayListWithCapacity(currentOrgColl.size());
            // Rows of the current bill carry only the organization and parent ids, with no dates
            // or bill number.
            currentOrgColl.forEach(dy -> ownOrgList.add(new CycleOrgBean(dy.getLong("adminorg"), dy.getLong("parentorg"))));
            // 以 org为key
            Map<Long, List<CycleOrgBean>> ownCyCleMap = ownOrgList.stream().collect(Collectors.groupingBy(CycleOrgBean::getOrgId, Collectors.toList()));
            // 本单中的成环关系
            Deque<CycleOrgBean> ownCycleOrgs = OrgBatchBillCheckHelper.containsCycle(currentCycleOrg, ownCyCleMap, false);
            if (!CollectionUtils.isEmpty(ownCycleOrgs)) {
                result.add(new CalibratorBean("OrgAffiliationCheckServiceImpl_2", "不能选择本单中自己的下级行政组织为上级行政组织，请修改", new Object[0]));
                LOGGER.info("OrgAffiliationCheckServiceImpl own bill org contain cycle:{}", JSONObject.toJSON(ownCycleOrgs));
            }

            // 在途业务单据中的
            List<OrgBatchCheckDto> billOrgList = cacheModel.getBillOrgList();
            List<CycleOrgBean> billCycleOrgList = Lists.newArrayListWithCapacity(billOrgList.size());
            // Each in-progress relation keeps its bill number so the message below can name the
            // bill that closes the cycle.
            billOrgList.forEach(dto -> billCycleOrgList.add(new CycleOrgBean(dto.getOrgId(), dto.getBillNo(), dto.getParentOrgId())));
            // 以 org为key
            Map<Long, List<CycleOrgBean>> billCyCleMap = billCycleOrgList.stream().collect(Collectors.groupingBy(CycleOrgBean::getOrgId, Collectors.toList()));
            // 在途业务单据中的成环关系
            Deque<CycleOrgBean> billCycleOrgs = OrgBatchBillCheckHelper.containsCycle(currentCycleOrg, billCyCleMap, false);
            if (!CollectionUtils.isEmpty(billCycleOrgs)) {
                // Only the first element of the returned deque supplies the bill number shown to
                // the user.
                result.add(new CalibratorBean("OrgAffiliationCheckServiceImpl_3", "不能选择在途单据[%s]中自己的下级行政组织为上级行政组织，请修改", new Object[]{billCycleOrgs.getFirst().getBillNo()}));
                LOGGER.info("OrgAffiliationCheckServiceImpl on bill org contain cycle:{}", JSONObject.toJSON(billCycleOrgs));
            }
        }
        // An empty list means no cycle was found in any of the three sets.
        return result;
    }

    /**
     * Builds the candidate relation valid from effectDate up to the fixed end date 2999-12-31,
     * storing the parent id in coopOrgId. If parsing that date fails, the error is logged and
     * bsled keeps the current time instead.
     */
    private CycleOrgBean assembleCurrentCycleOrg(Long orgId, Long parentOrgId, Date effectDate) {
        CycleOrgBean cycleOrg = new CycleOrgBean();
        cycleOrg.setOrgId(orgId);
        cycleOrg.setCoopOrgId(parentOrgId);
        cycleOrg.setBsed(effectDate);
        Date bsled = new Date();
        try {
            bsled = HRDateTimeUtils.parseDate("2999-12-31", "yyyy-MM-dd");
        } catch (ParseException e) {
            LOGGER.error("parseDate error:", e);
        }
        cycleOrg.setBsled(bsled);
        return cycleOrg;
    }

}
