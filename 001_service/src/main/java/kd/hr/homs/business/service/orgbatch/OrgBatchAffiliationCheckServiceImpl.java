/*
 * Checks every row of the batch bill's entries, except basic-info and disable entries, for a
 * parent choice that would form a cycle, stopping at the first row that fails. check stores the
 * cache model in the instance, then initParam builds two relation maps keyed by organization id:
 * existing administrative organizations plus the bill's own enabled organizations, and relations
 * from bills still in progress. checkOrgAffiliation then tests each row against both maps through
 * OrgBatchBillCheckHelper.containsCycle. initParam must run before any row is checked, since the
 * maps and the effective date used by assembleCycleOrg come from it.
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

public class OrgBatchAffiliationCheckServiceImpl implements IOrgBatchBillCheckService {

    private static final Log LOGGER = LogFactory.getLog(OrgBatchAffiliationCheckServiceImpl.class);

    /**
     * Assigned at the start of each check call; assembleCycleOrg reads its effective date, so it
     * must be set before initParam runs.
     */
    private OrgBatchCheckCacheModel cacheModel;

    /**
     * Maps entry keys to the tab names shown in messages; filled by initParam.
     */
    private Map<String, String> multiEntryNameMap;

    /**
     * 原数据带本单的行政组织数据的上级隶属关系映射
     */
    private Map<Long, List<CycleOrgBean>> adminCyCleMap;

    /**
     * 在途单据的行政组织的上级隶属关系
     */
    private Map<Long, List<CycleOrgBean>> billCyCleMap;

    @Override
    public List<CalibratorBean> check(DynamicObject targetObject, OrgBatchCheckCacheModel cacheModel) {
        long startTime = System.currentTimeMillis();
        this.cacheModel = cacheModel;

        initParam();
        long initTime = System.currentTimeMillis();
        LOGGER.info(String.format("OrgBatchAffiliationCheckServiceImpl init time:%s", initTime - startTime));

        List<CalibratorBean> result = new ArrayList<>();
        // 校验数据，发现第一处错误即返回
        List<String> entryKeys = EntryEntityEnum.getEntryKeys();
        // Entries are visited in the order getEntryKeys returns, so the reported error comes from
        // the earliest failing entry and row.
        for (String entryKey : entryKeys) {
            // 基本信息修改、停用分支的不处理
            if (HRStringUtils.equals(entryKey, EntryEntityEnum.infoEntry.getEntryKey()) ||
                    HRStringUtils.equals(entryKey, EntryEntityEnum.disableEntry.getEntryKey())) {
                continue;
            }

            DynamicObjectCollection orgColl = targetObject.getDynamicObjectCollection(entryKey);
            String entryName = multiEntryNameMap.get(entryKey);

            for (DynamicObject dynamicObject : orgColl) {
                checkOrgAffiliation(entryName, dynamicObject, result);
                // checkOrgAffiliation adds at most one result per row, so a non-empty list means
                // this row failed and the scan ends here.
                if (!CollectionUtils.isEmpty(result)) {
                    return result;
                }
            }
        }
        // Timing is logged only when every row passed, since the failing path returns above.
        LOGGER.info(String.format("OrgBatchAffiliationCheckServiceImpl check time:%s", System.currentTimeMillis() - initTime));
        return result;
    }

    private void checkOrgAffiliation(String entryName, DynamicObject dynamicObject, List<CalibratorBean> result) {
        String orgName = dynamicObject.getString("name");
        Long orgId = dynamicObject.getLong("adminorg.id");
        Long boid = dynamicObject.getLong("adminorg.boid");

        // 变动类型为1010且操作类型为2时，行政组织id与boid均取行政组织字段的值
        long changeTypeId = dynamicObject.getLong("changescene.orgchangetype.id");
        // For this change type and operation type the row's own adminorg value is used as both id
        // and boid instead of the referenced fields.
        if (changeTypeId == 1010L && cacheModel.getOperateType() == 2) {
            orgId = dynamicObject.getLong("adminorg");
            boid = orgId;
        }

        // 获取上级的父节点
        Long parentOrgBoId = dynamicObject.getLong("parentorg.boid");
        // The existing-data check works on boid values; the candidate is tagged own, like the
        // bill's enabled organizations.
        CycleOrgBean cycleOrg = assembleCycleOrg(boid, parentOrgBoId);

        // 行政组织中的成环关系
        Deque<CycleOrgBean> adminCycleOrgs = OrgBatchBillCheckHelper.containsCycle(cycleOrg, adminCyCleMap, true);
        if (!CollectionUtils.isEmpty(adminCycleOrgs)) {
            LOGGER.info("OrgBatchAffiliationCheckServiceImpl org contain cycle:{}",JSONObject.toJSON(adminCycleOrgs));
            // The message is chosen by the first bean in the returned cycle whose source is admin
            // or own. If none matches, nothing is added here and the in-progress bill check below
            // still runs.
            for (CycleOrgBean bean : adminCycleOrgs) {
                if (HRStringUtils.equals("admin", bean.getDataSource())) {
                    result.add(new CalibratorBean("OrgBatchAffiliationCheckServiceImpl_1", "[%s]页签下[%s]：不能选择自己的下级行政组织为上级行政组织，请修改", new Object[]{entryName, orgName}));
                    return;
                } else if (HRStringUtils.equals("own", bean.getDataSource())) {
                    result.add(new CalibratorBean("OrgBatchAffiliationCheckServiceImpl_3", "[%s]页签下[%s]：不能选择本单中自己的下级行政组织为上级行政组织，请修改", new Object[]{entryName, orgName}));
                    return;
                }
            }
        }

        // 获取当前行政组织信息
        Long parentOrgId = dynamicObject.getLong("parentorg.id");
        // The in-progress bill check uses ids rather than boids, matching how billCyCleMap is
        // keyed.
        CycleOrgBean currentCycleOrg = assembleCycleOrg(orgId, parentOrgId);

        // 在途业务单据中的成环关系
        Deque<CycleOrgBean> billCycleOrgs = OrgBatchBillCheckHelper.containsCycle(currentCycleOrg, billCyCleMap, false);
        if (!CollectionUtils.isEmpty(billCycleOrgs)) {
            // The bill number in the message comes from the first element of the returned cycle.
            result.add(new CalibratorBean("OrgBatchAffiliationCheckServiceImpl_2", "[%1$s]页签下[%2$s]：不能选择在途单据[%3$s]中自己的下级行政组织为上级行政组织，请修改", new Object[]{entryName, orgName, billCycleOrgs.getFirst().getBillNo()}));
            LOGGER.info("OrgBatchAffiliationCheckServiceImpl own bill org contain cycle:{}",JSONObject.toJSON(billCycleOrgs));
        }
    }

    /**
     * 初始化行政组织隶属关系校验需用数据
     */
    private void initParam() {
        multiEntryNameMap = OrgBatchBillCheckHelper.assembleMultiEntryName();

        // 获取行政组织数据
        List<CycleOrgBean> adminOrgList = OrgBatchBillCheckHelper.queryAdminOrgColl(cacheModel.getEffectDate());
        // 本单中已启用的行政组织信息
        cacheModel.getOwnEnableOrgList().forEach(dto -> adminOrgList.add(assembleCycleOrg(dto.getOrgBoId(), dto.getParentOrgBoId())));
        // 以 org为key
        adminCyCleMap = adminOrgList.stream().collect(Collectors.groupingBy(CycleOrgBean::getOrgId, Collectors.toList()));

        // 在途单据中的数据
        List<OrgBatchCheckDto> billOrgList = cacheModel.getBillOrgList();
        List<CycleOrgBean> billCycleOrgList = Lists.newArrayListWithCapacity(billOrgList.size());
        // Each in-progress relation is tagged bill and keeps its bill number for the message.
        billOrgList.forEach(dto -> billCycleOrgList.add(new CycleOrgBean(dto.getOrgId(), dto.getParentOrgId(), "bill", dto.getBillNo())));
        billCyCleMap = billCycleOrgList.stream().collect(Collectors.groupingBy(CycleOrgBean::getOrgId, Collectors.toList()));
    }

    /**
     * Valid from the cached effective date to the fixed end date 2999-12-31, falling back to the
     * current time if that date fails to parse, and always tagged own.
     */
    private CycleOrgBean assembleCycleOrg(Long orgId, Long parentOrgId) {
        CycleOrgBean cycleOrg = new CycleOrgBean();
        cycleOrg.setOrgId(orgId);
        cycleOrg.setCoopOrgId(parentOrgId);
        cycleOrg.setBsed(cacheModel.getEffectDate());
        Date bsled = new Date();
        try {
            bsled = HRDateTimeUtils.parseDate("2999-12-31", "yyyy-MM-dd");
        } catch (ParseException e) {
            LOGGER.error("parseDate error:", e);
        }
        cycleOrg.setBsled(bsled);
        cycleOrg.setDataSource("own");
        return cycleOrg;
    }
}
