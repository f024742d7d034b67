/*
 * Checks whether one bill entry row for a parent adjustment or an info change can go ahead, and
 * returns CalibratorBean messages; any other change type returns an empty list. check stores the
 * cache model, the change-type names and the row's disabled-org set in fields, which
 * checkParentChg and checkInfoChg then read, so those helpers depend on check having filled them
 * first. check flags a row built on a stale org version and the same org appearing on another row
 * of the current bill. It then runs whichever type-specific check matches the change type. Each of
 * those rejects disabled orgs and orgs already in disable, parent or info entries of other bills,
 * and applies a rule for the org with boid 100000.
 */
package kd.hr.homs.business.service.orgbatch;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.helper.OrgBatchBillCheckHelper;
import kd.hr.homs.business.service.validcommon.IOrgBatchBillCheckService;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckCacheModel;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckConstants;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckDto;
import kd.hr.homs.common.constants.batchchg.OrgBatchChgBillConstants;
import kd.hr.homs.common.enums.EntryEntityEnum;
import kd.hr.homs.common.model.CalibratorBean;

/**
 * 上级调整、信息变更的可行性校验
 */
public class OrgChgFeasibleCheckServiceImpl implements IOrgBatchBillCheckService {

    /**
     * Overwritten on every check call, like the two fields below, so the instance carries the
     * state of its last call.
     */
    private OrgBatchCheckCacheModel cacheModel;

    /**
     * Change-type id to name, used to name the conflicting change in messages.
     */
    private Map<Long, String> changeTypeIdNameMap;

    /**
     * Boids of orgs currently disabled, queried only for the row's boid.
     */
    private Set<Long> currentDisableOrgIdSet;

    @Override
    public List<CalibratorBean> check(DynamicObject targetObject, OrgBatchCheckCacheModel cacheModel) {
        this.cacheModel = cacheModel;
        // Queried on every call, even when the change type is neither parent nor info.
        changeTypeIdNameMap = OrgBatchBillCheckHelper.queryBaseDataInfo("haos_orgchangetype", "id,name");
        List<CalibratorBean> result = new ArrayList<>();
        String changeType = cacheModel.getChangeType();
        if (HRStringUtils.equals(EntryEntityEnum.parentEntry.getChangeType(), changeType) ||
                HRStringUtils.equals(EntryEntityEnum.infoEntry.getChangeType(), changeType)) {
            String orgName = targetObject.getString("name");
            // The row must reference an admin org; its boid and id drive every check below.
            DynamicObject adminorg = targetObject.getDynamicObject("adminorg");
            Long boId = adminorg.getLong("boid");
            Long orgId = adminorg.getLong("id");
            Long entryId = targetObject.getLong("id");
            currentDisableOrgIdSet = OrgBatchBillCheckHelper.queryCurrentDisableOrgIdSet(Sets.newHashSet(boId));
            Map<Long, Long> boIdOrgIdMap = OrgBatchBillCheckHelper.queryNewBoIdOrgIdMap(Sets.newHashSet(boId));
            Long newOrgId = boIdOrgIdMap.get(boId);
            // When the boid's latest org id differs from the row's, the row was built on an older
            // version. For example, row org id 10 with latest 12 is reported; a null latest id is
            // not.
            if (!Objects.isNull(newOrgId)
                    && !newOrgId.equals(orgId)) {
                result.add(new CalibratorBean("OrgChgFeasibleCheckServiceImpl_1",
                        "当前组织已发生变化，请基于最新的信息进行调整",
                        new Object[0]));
            }

            DynamicObjectCollection currentOrgColl = cacheModel.getCurrentOrgColl();
            // Maps the admin-org id of every other row in the current bill to its change type. The
            // row's own entry id is skipped, and later rows overwrite earlier ones for the same
            // org.
            Map<Long, Long> idChangetypeMap = Maps.newHashMapWithExpectedSize(currentOrgColl.size());
            for (DynamicObject dy : currentOrgColl) {
                if (!entryId.equals(dy.getLong("id"))) {
                    idChangetypeMap.put(dy.getLong("adminorg"), dy.getLong("changetype"));
                }
            }
            if (idChangetypeMap.containsKey(orgId)) {
                // The message names the change type of the other row holding the same org.
                result.add(new CalibratorBean("OrgChgFeasibleCheckServiceImpl_4",
                        "[%s]已存在[%s]中，不允许同时对组织进行多种变动操作",
                        new Object[]{orgName, changeTypeIdNameMap.get(idChangetypeMap.get(orgId))}));
            }

            // Both helpers are called, but each returns at once unless the change type matches its
            // own, so only one does any work.
            checkParentChg(changeType, boId, orgId, targetObject, result);
            checkInfoChg(changeType, boId, orgId, targetObject, result);
        }
        return result;
    }

    private void checkParentChg(String changeType, Long boId, Long currentOrgId,
                                DynamicObject dynamicObject, List<CalibratorBean> result) {
        if (HRStringUtils.equals(EntryEntityEnum.parentEntry.getChangeType(), changeType)) {
            DynamicObject adminOrg = dynamicObject.getDynamicObject("adminorg");
            String orgName = adminOrg.getString("name");
            // Counts as disabled if the boid is in the disabled set or the row's adminorg enable
            // flag is not "1".
            if (currentDisableOrgIdSet.contains(boId)
                    || !HRStringUtils.equals("1", adminOrg.getString("enable"))) {
                result.add(new CalibratorBean("OrgChgFeasibleCheckServiceImpl_2",
                        "%s已停用，不允许上级调整",
                        new Object[]{orgName}));
            }
            // 根组织无上级，不允许上级调整
            if (!Objects.isNull(boId) && boId == 100000L) {
                result.add(new CalibratorBean("OrgChgFeasibleCheckServiceImpl_6",
                        "根组织不允许上级调整",
                        new Object[0]));
            }
            // 校验其他单据中的数据
            for (OrgBatchCheckDto dto : cacheModel.getBillOrgList()) {
                // Only entries of other bills are compared here.
                if (cacheModel.getCurrentBillId().equals(dto.getBillId())) {
                    // 排除当前单据
                    continue;
                }
                long billOrgId = dto.getOrgId();
                String billNo = dto.getBillNo();
                long changeTypeId = dto.getChangeTypeId();
                // currentOrgId is a Long, so it is unboxed and compared by value with the long
                // billOrgId.
                if (billOrgId == currentOrgId && changeTypeId == OrgBatchChgBillConstants.CHANGE_TYPE_DISABLE) {
                    result.add(new CalibratorBean("OrgChgFeasibleCheckServiceImpl_3",
                            "[%s]已存在单据[%s] 的[%s]中，不允许上级调整",
                            new Object[]{orgName, billNo, changeTypeIdNameMap.get(changeTypeId)}));
                }

                // Both conditions are checked for each dto, and every matching entry adds its own
                // message, so several other bills yield several messages.
                if (billOrgId == currentOrgId && (changeTypeId == OrgBatchChgBillConstants.CHANGE_SCENE_PARENT ||
                        changeTypeId == OrgBatchChgBillConstants.CHANGE_SCENE_INFO)) {
                    result.add(new CalibratorBean("OrgChgFeasibleCheckServiceImpl_5",
                            "[%s]已存在单据[%s]的[%s]中，不允许同时对组织进行多种变动操作",
                            new Object[]{orgName, billNo, changeTypeIdNameMap.get(changeTypeId)}));
                }

            }


        }
    }

    /**
     * Mirrors checkParentChg with info-change message keys. In place of the root-org parent rule,
     * it checks the standard org type of the boid-100000 org.
     */
    private void checkInfoChg(String changeType, Long boId, Long currentOrgId,
                              DynamicObject dynamicObject, List<CalibratorBean> result) {
        if (HRStringUtils.equals(EntryEntityEnum.infoEntry.getChangeType(), changeType)) {
            DynamicObject adminorg = dynamicObject.getDynamicObject("adminorg");
            String orgName = adminorg.getString("name");
            // Same disabled test as in checkParentChg, reported with an info-change message.
            if (currentDisableOrgIdSet.contains(boId)
                    || !HRStringUtils.equals("1", adminorg.getString("enable"))) {
                result.add(new CalibratorBean("OrgChgFeasibleCheckServiceImpl_8",
                        "%s已停用，不允许信息变更",
                        new Object[]{orgName}));
            }

            OrgBatchBillCheckHelper.batchQueryOrgDetailInfoById(Sets.newHashSet(adminorg.getLong("boid")));
            // 校验其他单据中的数据
            for (OrgBatchCheckDto dto : cacheModel.getBillOrgList()) {
                // 排除当前单据
                if (cacheModel.getCurrentBillId().equals(dto.getBillId())) {
                    continue;
                }
                long billOrgId = dto.getOrgId();
                String billNo = dto.getBillNo();
                long changeTypeId = dto.getChangeTypeId();
                // Same comparison as in checkParentChg: value comparison after unboxing
                // currentOrgId.
                if (billOrgId == currentOrgId && changeTypeId == OrgBatchChgBillConstants.CHANGE_TYPE_DISABLE) {
                    result.add(new CalibratorBean("OrgChgFeasibleCheckServiceImpl_10",
                            "[%s]已存在单据[%s] 的[%s]中，不允许信息变更",
                            new Object[]{orgName, billNo, changeTypeIdNameMap.get(changeTypeId)}));
                }

                if (billOrgId == currentOrgId && (changeTypeId == OrgBatchChgBillConstants.CHANGE_SCENE_PARENT ||
                        changeTypeId == OrgBatchChgBillConstants.CHANGE_SCENE_INFO)) {
                    result.add(new CalibratorBean("OrgChgFeasibleCheckServiceImpl_5",
                            "[%s]已存在单据[%s]的[%s]中，不允许同时对组织进行多种变动操作",
                            new Object[]{orgName, billNo, changeTypeIdNameMap.get(changeTypeId)}));
                }

            }

            // 根组织的行政组织类型校验
            if (!Objects.isNull(boId) && 100000 == boId) {
                // Standard org type id read from the row's chosen admin-org type.
                Long orgTypeId = dynamicObject.getLong("adminorgtype.adminorgtypestd.id");
                if (!OrgBatchCheckConstants.LEVEL4_COMPANY_GROPU.contains(orgTypeId)) {
                    // The message lists the allowed type names as returned by groupCompanyStr.
                    result.add(new CalibratorBean("OrgChgFeasibleCheckServiceImpl_9",
                            "根组织的行政组织类型只能为[%s]",
                            new Object[]{OrgBatchBillCheckHelper.groupCompanyStr()}));
                }
            }
        }
    }

}
