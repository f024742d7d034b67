/*
 * Checks whether a batch org-change bill's parent-adjustment and info-change rows can still be
 * carried out, returning one CalibratorBean message per failed rule. check first loads shared
 * lookup data into instance fields: change-type names, other bills' records for the same orgs, org
 * ids repeated within this bill, disabled business ids and each business id's newest org id. It
 * then walks every row of the two entries through checkParentChg and checkInfoChg, which read
 * those fields. The private checks therefore only work after check has filled the fields, and each
 * call to check overwrites them.
 */
package kd.hr.homs.business.service.orgbatch;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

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
 * 批量调整-可行性校验（上级调整、信息变更）
 */
public class OrgBatchChgFeasibleCheckServiceImpl implements IOrgBatchBillCheckService {

    /**
     * Change-type id to name, loaded once per check call from haos_orgchangetype and used only to
     * render names inside messages; an id with no entry yields null in the message arguments.
     */
    private Map<Long, String> changeTypeIdNameMap;
    // 其他单据中涉及本单据组织的记录
    private Set<OrgBatchCheckDto> billOrgSet;
    // 本单据中重复出现的组织
    private Set<Long> ownOrgIdReSet;
    // 当前已停用组织
    private Set<Long> currentDisableOrgIdSet;
    // 当前 Map<boId, 最新组织id>
    private Map<Long, Long> boIdOrgIdMap;

    @Override
    public List<CalibratorBean> check(DynamicObject targetObject, OrgBatchCheckCacheModel cacheModel) {
        List<OrgBatchCheckDto> ownEnableOrgList = cacheModel.getOwnEnableOrgList();
        // Both sets are sized to the enabled-org list, since every DTO adds at most one org id and
        // one business id.
        Set<Long> ownOrgIdSet = Sets.newHashSetWithExpectedSize(ownEnableOrgList.size());
        Set<Long> ownBoIdSet = Sets.newHashSetWithExpectedSize(ownEnableOrgList.size());
        for (OrgBatchCheckDto dto : ownEnableOrgList) {
            ownOrgIdSet.add(dto.getOrgId());
            ownBoIdSet.add(dto.getOrgBoId());
        }

        // The current bill id is unboxed by equals in the filter below, so other bills' records
        // are kept only when their bill id differs from this one.
        Long currentBillId = cacheModel.getCurrentBillId();
        Map<Long, DynamicObject> curBillInfoChgOrgs = OrgBatchBillCheckHelper.queryCurBillInfoChgOrgs(currentBillId);
        Map<Long, DynamicObject> orgOldInfoMap = OrgBatchBillCheckHelper.batchQueryOrgDetailInfoById(ownBoIdSet);
        changeTypeIdNameMap = OrgBatchBillCheckHelper.queryBaseDataInfo("haos_orgchangetype", "id,name");
        // 排除当前单据，保留其他单据中涉及本单据组织的记录
        billOrgSet = cacheModel.getBillOrgList().stream()
                .filter(dto -> !currentBillId.equals(dto.getBillId()))
                .filter(dto -> ownOrgIdSet.contains(dto.getOrgId()))
                .collect(Collectors.toSet());
        ownOrgIdReSet = Sets.newHashSetWithExpectedSize(10);
        // Entries whose org id fails isMissingOrgId are grouped here. Any org id that appears
        // more than once lands in ownOrgIdReSet, which drives the "multiple change operations"
        // errors below.
        Map<Long, List<OrgBatchCheckDto>> ownOrgIdMap =
            ownEnableOrgList.stream().filter(d -> !OrgBatchBillCheckHelper.isMissingOrgId(d.getOrgId()))
            .collect(Collectors.groupingBy(OrgBatchCheckDto::getOrgId));
        // Example: org id 7 listed once in the parent entry and once in the info entry gives a
        // group of size 2, so 7 is added to ownOrgIdReSet and both rows get the
        // multiple-operations error.
        ownOrgIdMap.forEach((k, v) -> {
            if (v.size() > 1) {
                ownOrgIdReSet.add(k);
            }
        });
        // Both lookups are keyed by business id (boid), not org id, because a business id stays
        // fixed while a new org version gets a new org id.
        currentDisableOrgIdSet = OrgBatchBillCheckHelper.queryCurrentDisableOrgIdSet(ownBoIdSet);
        boIdOrgIdMap = OrgBatchBillCheckHelper.queryNewBoIdOrgIdMap(ownBoIdSet);

        List<CalibratorBean> result = new ArrayList<>();
        List<String> entryKeys = EntryEntityEnum.getEntryKeys();
        // Only the parent and info entries are scanned; every row is passed to both checks, but
        // each check returns at once unless the entry key is its own, so each row is checked by
        // exactly one of them.
        for (String entryKey : entryKeys) {
            if (!HRStringUtils.equals(entryKey, EntryEntityEnum.parentEntry.getEntryKey())
                && !HRStringUtils.equals(entryKey, EntryEntityEnum.infoEntry.getEntryKey())) {
                continue;
            }
            DynamicObjectCollection orgColl = targetObject.getDynamicObjectCollection(entryKey);

            for (DynamicObject dynamicObject : orgColl) {
                checkParentChg(entryKey, dynamicObject, result);

                checkInfoChg(entryKey, dynamicObject, orgOldInfoMap, curBillInfoChgOrgs, result);
            }
        }
        return result;
    }

    /**
     * 上级组织分录的校验
     */
    private void checkParentChg(String entryKey, DynamicObject dynamicObject, List<CalibratorBean> result) {
        if (!HRStringUtils.equals(entryKey, EntryEntityEnum.parentEntry.getEntryKey())) {
            return;
        }
        DynamicObject adminorg = dynamicObject.getDynamicObject("adminorg");
        Long orgId = adminorg.getLong("id");
        Long boId = adminorg.getLong("boid");
        String orgName = adminorg.getString("name");

        // The row's own change type, turned into a name for the messages below.
        Long ownChangeTypeId = dynamicObject.getLong("changetype.id");
        String changeTypeName = changeTypeIdNameMap.get(ownChangeTypeId);
        // 当前组织已发生变化（已有更新的组织版本）
        Long newOrgId = boIdOrgIdMap.get(boId);
        // Example: boid 5 whose newest version id is 9 while the row holds id 8 reports that the
        // org has changed; a null lookup means no newer version was found and skips the message.
        if (!Objects.isNull(newOrgId) && !newOrgId.equals(orgId)) {
            result.add(new CalibratorBean("OrgBatchChgFeasibleCheckServiceImpl_10", "[上级调整]页签下[%s]：当前组织已发生变化，请基于最新的信息进行调整",
                new Object[] {orgName}));
        }
        // 根组织不允许 上级调整
        if (boId.longValue() == 100000L) {
            result.add(new CalibratorBean("OrgChgFeasibleCheckServiceImpl_6","根组织不允许上级调整", new Object[0]));
        }
        // 当前是否已停用
        if (currentDisableOrgIdSet.contains(boId) || !HRStringUtils.equals("1", adminorg.getString("enable"))) {
            result.add(new CalibratorBean("OrgBatchChgFeasibleCheckServiceImpl_1",
                "[上级调整]页签下[%s]：组织已停用，不允许上级调整",
                new Object[] {orgName, changeTypeName}));
        }
        // 同一组织在本单据中重复出现
        if (ownOrgIdReSet.contains(orgId)) {
            result.add(new CalibratorBean("OrgBatchChgFeasibleCheckServiceImpl_3",
                "[上级调整]页签下[%s]：已存在%s中，不允许同时对组织进行多种变动操作",
                new Object[] {orgName, changeTypeName}));
        }
        // 其他单据中是否已存在该组织
        for (OrgBatchCheckDto dto : billOrgSet) {
            long billOrgId = dto.getOrgId();
            String billNo = dto.getBillNo();
            long changeTypeId = dto.getChangeTypeId();
            String changeTypeNm = changeTypeIdNameMap.get(changeTypeId);
            // orgId is unboxed for the primitive comparison, so the record matches only on equal
            // org id and the disable change type.
            if(billOrgId==orgId.longValue()&&changeTypeId==(OrgBatchChgBillConstants.CHANGE_TYPE_DISABLE)) {
                // 已存在单据[%2$s]的[%3$s]中，不允许上级调整
                result.add(new CalibratorBean("OrgBatchChgFeasibleCheckServiceImpl_2",
                    "[上级调整]页签下[%1$s]：已存在单据[%2$s]的[%3$s]中，不允许上级调整",
                    new Object[] {orgName, billNo, changeTypeNm}));
            }
            // 已存在单据[%s]的[%s]中，不允许同时对组织进行多种变动操作
            if (billOrgId == orgId.longValue() && (changeTypeId == OrgBatchChgBillConstants.CHANGE_SCENE_PARENT ||
                changeTypeId == OrgBatchChgBillConstants.CHANGE_SCENE_INFO)) {
                result.add(new CalibratorBean("OrgBatchChgFeasibleCheckServiceImpl_4",
                    "[上级调整]页签下[%1$s]：已存在单据[%2$s]的[%3$s]中，不允许同时对组织进行多种变动操作",
                    new Object[] {orgName, billNo, changeTypeNm}));
            }
        }
    }

    /**
     * 信息变更分录的校验
     */
    private void checkInfoChg(String entryKey, DynamicObject dynamicObject, Map<Long, DynamicObject> orgOldInfoMap, Map<Long, DynamicObject> curBillInfoChgOrgs, List<CalibratorBean> result) {
        if (!HRStringUtils.equals(entryKey, EntryEntityEnum.infoEntry.getEntryKey())) {
            return;
        }
        DynamicObject adminorg = dynamicObject.getDynamicObject("adminorg");
        Long boId = adminorg.getLong("boid");
        Long orgId = adminorg.getLong("id");
        String orgName = adminorg.getString("name");

        Long ownChangeTypeId = dynamicObject.getLong("changetype.id");
        String changeTypeName = changeTypeIdNameMap.get(ownChangeTypeId);

        // 包装一下比对对象，优先取本单信息变更后的值，否则取组织原有值
        wrapTargetObject(dynamicObject, orgOldInfoMap.get(boId), curBillInfoChgOrgs.get(boId));
        // 当前组织已发生变化（已有更新的组织版本）
        Long newOrgId = boIdOrgIdMap.get(boId);
        if (!Objects.isNull(newOrgId) && !newOrgId.equals(orgId)) {
            result.add(new CalibratorBean("OrgBatchChgFeasibleCheckServiceImpl_11", "[信息变更]页签下[%s]：当前组织已发生变化，请基于最新的信息进行调整",
                new Object[] {orgName}));
        }

        // The same disabled rule as for parent rows: queried disabled business id or a row enable
        // flag that is not "1".
        if (currentDisableOrgIdSet.contains(boId) || !HRStringUtils.equals("1", adminorg.getString("enable"))) {
            result.add(new CalibratorBean("OrgBatchChgFeasibleCheckServiceImpl_5",
                "[信息变更]页签下[%s]：组织已停用，不允许信息变更",
                new Object[] {orgName}));
        }

        if (ownOrgIdReSet.contains(orgId)) {
            result.add(new CalibratorBean("OrgBatchChgFeasibleCheckServiceImpl_7",
                "[信息变更]页签下[%s]：已存在%s中，不允许同时对组织进行多种变动操作",
                new Object[] {orgName, changeTypeName}));
        }

        // Rows with boid 100000 must keep a standard admin-org type from LEVEL4_COMPANY_GROPU; the
        // message lists the allowed type names from groupCompanyStr.
        if (!Objects.isNull(boId) && boId.longValue() == 100000L) {
            Long orgTypeId = dynamicObject.getLong("adminorgtype.adminorgtypestd.id");
            if (!OrgBatchCheckConstants.LEVEL4_COMPANY_GROPU.contains(orgTypeId)) {
                result.add(new CalibratorBean("OrgChgFeasibleCheckServiceImpl_9","根组织的行政组织类型只能为[%s]",
                    new Object[] {OrgBatchBillCheckHelper.groupCompanyStr()}));
            }
        }

        // 其他单据中是否已存在该组织
        for (OrgBatchCheckDto dto : billOrgSet) {
            long billOrgId = dto.getOrgId();
            String billNo = dto.getBillNo();
            long changeTypeId = dto.getChangeTypeId();
            String changeTypeNm = changeTypeIdNameMap.get(changeTypeId);
            if(billOrgId==orgId.longValue()&&changeTypeId==(OrgBatchChgBillConstants.CHANGE_TYPE_DISABLE)) {
                // 已存在单据[%2$s]的[%3$s]中，不允许信息变更
                result.add(new CalibratorBean("OrgBatchChgFeasibleCheckServiceImpl_6",
                    "[信息变更]页签下[%1$s]：已存在单据[%2$s]的[%3$s]中，不允许信息变更",
                    new Object[] {orgName, billNo, changeTypeNm}));
            }
            // 已存在单据[%s]的[%s]中，不允许同时对组织进行多种变动操作
            if (billOrgId == orgId.longValue() && (changeTypeId == OrgBatchChgBillConstants.CHANGE_SCENE_PARENT ||
                changeTypeId == OrgBatchChgBillConstants.CHANGE_SCENE_INFO)) {
                result.add(new CalibratorBean("OrgBatchChgFeasibleCheckServiceImpl_8",
                    "[信息变更]页签下[%1$s]：已存在单据[%2$s]的[%3$s]中，不允许同时对组织进行多种变动操作",
                    new Object[] {orgName, billNo, changeTypeNm}));
            }
        }
    }

    // 包装一下比对对象
    private void wrapTargetObject(DynamicObject targetObject, DynamicObject targetObjOldInfo,
                                         DynamicObject targetObjNewInfo) {
        // Picks the new-info row when this bill has one for the business id, otherwise the org's
        // stored detail record.
        DynamicObject targetInfoCopyFromDy = (DynamicObject)Optional.ofNullable(targetObjNewInfo).orElse(targetObjOldInfo);
        // 原单中字段不存在，但是比对需要使用的字段
        for (String fieldKey : OrgBatchCheckConstants.BILL_ENTRY_NOTEXIST_FIELD) {
            targetObject.set(fieldKey, targetInfoCopyFromDy.get(fieldKey));
        }
    }
}
