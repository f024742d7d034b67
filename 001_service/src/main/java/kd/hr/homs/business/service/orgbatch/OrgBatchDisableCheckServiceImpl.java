/*
 * Validates the disable-organization rows of a batch organization change bill and returns one
 * CalibratorBean message per failed rule, or an empty list when all rows pass. check first indexes
 * the rows by business id (boid) and version id, then builds lookups: this bill's other entries
 * and other bills' entries from the cache model, plus queried latest effective dates, change-type
 * names, enabled child organizations and already-disabled organizations. It then walks each row
 * and adds messages for an early effective date, an already-disabled organization, a disable in
 * another bill, a conflicting change in this or another bill, and enabled children in the
 * database, in this bill or in other pending bills. queryEnabledChildren supplies the database
 * children, grouped by parent boid.
 */
package kd.hr.homs.business.service.orgbatch;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.login.utils.DateUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.homs.business.service.helper.OrgBatchBillCheckHelper;
import kd.hr.homs.business.service.validcommon.IOrgBatchBillCheckService;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckCacheModel;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckDto;
import kd.hr.homs.common.constants.batchchg.OrgBatchChgBillConstants;
import kd.hr.homs.common.enums.EntryEntityEnum;
import kd.hr.homs.common.model.CalibratorBean;

/**
 * 【组织批量变更】【组织停用】数据校验
 *
 */
public class OrgBatchDisableCheckServiceImpl implements IOrgBatchBillCheckService {

    @Override
    public List<CalibratorBean> check(DynamicObject targetObject, OrgBatchCheckCacheModel cacheModel) {
        // Label shown instead of a date when a child's end time equals
        // OrgBatchBillCheckHelper.lastDate, so the period reads as open-ended.
        String toNow = ResManager.loadKDString("至今", "OrgBatchDisableCheckServiceImpl_9", "odc-homs-business");

        List<CalibratorBean> result = new ArrayList<>();
        // 【组织停用】页签下存在数据
        String disableKey = EntryEntityEnum.disableEntry.getEntryKey();
        DynamicObjectCollection orgColl = targetObject.getDynamicObjectCollection(disableKey);
        // No disable rows means there is nothing to validate, so the empty result is returned.
        if (CollectionUtils.isEmpty(orgColl)){
            return result;
        }
        // The date map and the first set are keyed by boid and the last set by version id
        // (adminorg.id); if two rows share a boid, the later row's bsed wins in the map.
        Map<Long, Date> orgIdBsedMap = Maps.newHashMapWithExpectedSize(orgColl.size());
        Set<Long> ownDisableBoIdSet = Sets.newHashSetWithExpectedSize(orgColl.size());
        Set<Long> ownDisableOrgIdSet = Sets.newHashSetWithExpectedSize(orgColl.size());
        orgColl.stream().forEach(dyn -> {
            orgIdBsedMap.put(dyn.getLong("adminorg.boid"), dyn.getDate("adminorg.bsed"));
            ownDisableBoIdSet.add(dyn.getLong("adminorg.boid"));
            ownDisableOrgIdSet.add(dyn.getLong("adminorg.id"));
        });

        // Result is keyed by boid and supplies the date that each row's effdt is compared against
        // below.
        Map<Long, Date> orgInfoLatestBsedMap = OrgBatchBillCheckHelper.getOrgInfoLatestBsed(orgIdBsedMap);

        List<OrgBatchCheckDto> ownEnableOrgList = cacheModel.getOwnEnableOrgList();
        // ownParentIdSet is a map from parent org id to bracketed child names taken from this
        // bill's other entries; ownOrgIdChangeTypeMap records which change type this bill already
        // applies to each org id.
        Map<Long, Long> ownOrgIdChangeTypeMap = Maps.newHashMapWithExpectedSize(ownEnableOrgList.size());
        Map<Long, List<String>> ownParentIdSet = Maps.newHashMapWithExpectedSize(ownEnableOrgList.size());
        ownEnableOrgList.forEach(dto -> {
            ownOrgIdChangeTypeMap.put(dto.getOrgId(), dto.getChangeTypeId());
            List<String> childOrgNames = ownParentIdSet.getOrDefault(dto.getParentOrgId(), new ArrayList<>());
            childOrgNames.add("[" + dto.getName() + "],");
            ownParentIdSet.put(dto.getParentOrgId(), childOrgNames);
        });
        // 查询变更类型
        Map<Long, String> changeTypeIdNameMap = OrgBatchBillCheckHelper.queryBaseDataInfo("haos_orgchangetype", "id,name");
        List<OrgBatchCheckDto> billOrgList = cacheModel.getBillOrgList();
        // billOrgList根据ORG_ID和PARENT_ORG_ID进行分组
        Map<Long, String> billDisableOrgIdBillNoMap = Maps.newHashMapWithExpectedSize(16);
        // key: PARENT_ORG_ID, value:[key:BILL_NO, value:[NAME]]
        Map<Long, Map<String, List<String>>> billParentOrgIdBillNoMap = Maps.newHashMapWithExpectedSize(16);
        // currentBillId is dereferenced in the loop and the filter below, so the cache model must
        // supply a non-null id.
        Long currentBillId = cacheModel.getCurrentBillId();
        for (OrgBatchCheckDto dto : billOrgList) {
            // Rows of the current bill are skipped; its own entries are covered by the cache
            // model's own-org list.
            if (currentBillId.equals(dto.getBillId())) {
                continue;
            }
            // If several other bills disable the same org, only the bill number of the last one
            // iterated is kept for the message.
            if (OrgBatchChgBillConstants.CHANGE_TYPE_DISABLE.equals(dto.getChangeTypeId())) {
                billDisableOrgIdBillNoMap.put(dto.getOrgId(), dto.getBillNo());
            }
            // Groups other bills' rows whose parent is an org being disabled here as parent id,
            // then bill number, then child names, so one message per bill can be produced.
            if (ownDisableOrgIdSet.contains(dto.getParentOrgId())) {
                Map<String, List<String>> parentIdToBillNoSubOrgs = billParentOrgIdBillNoMap.getOrDefault(dto.getParentOrgId(), new HashMap<>());
                List<String> billNoToSubOrgs = parentIdToBillNoSubOrgs.getOrDefault(dto.getBillNo(), new ArrayList<>());
                billNoToSubOrgs.add(dto.getName());
                parentIdToBillNoSubOrgs.put(dto.getBillNo(), billNoToSubOrgs);
                billParentOrgIdBillNoMap.put(dto.getParentOrgId(), parentIdToBillNoSubOrgs);
            }

        }
        // Keeps rows from other bills that change the parent or the info of an org being disabled
        // here; each match yields its own conflict message.
        List<OrgBatchCheckDto> newBillOrgList = billOrgList.stream().filter(dto -> ownDisableOrgIdSet.contains(dto.getOrgId())).filter(dto -> !currentBillId.equals(dto.getBillId())).filter(dto -> OrgBatchChgBillConstants.CHANGE_TYPE_PARENT.equals(dto.getChangeTypeId()) || OrgBatchChgBillConstants.CHANGE_TYPE_INFO.equals(dto.getChangeTypeId())).collect(Collectors.toList());
        Date effdtDate = targetObject.getDate("effdt");
        // Children are looked up by parent boid, using effdt as the earliest end date that still
        // counts as enabled.
        Map<Long, List<DynamicObject>> parentOrgIdOrgDynamicMap = queryEnabledChildren(orgIdBsedMap.keySet(), effdtDate);
        Map<Long, Set<Long>> parentOrgIdOrgIdSetMap = OrgBatchBillCheckHelper.getParentOrgIdOrgIdSetMap(parentOrgIdOrgDynamicMap);
        Map<Long, OrgBatchBillCheckHelper.EnableSubValidate> parentOrg2SubNames = OrgBatchBillCheckHelper.getParentOrg2SubNames(parentOrgIdOrgDynamicMap);

        // 所有被停用的组织库里组织BOID
        Set<Long> dbOrgBoIdSet = OrgBatchBillCheckHelper.queryDisableOrgBoIdSet(ownDisableBoIdSet, cacheModel.getEffectDate());

        for (DynamicObject dy : orgColl) {
            DynamicObject adminorgDy = dy.getDynamicObject("adminorg");
            Long orgId = adminorgDy.getLong("id");
            Long boId = adminorgDy.getLong("boid");
            Object orgName = adminorgDy.get("name");
            Date lastEffect = orgInfoLatestBsedMap.get(boId);
            // The bill's effective date must not precede the org's latest recorded bsed.
            if (effdtDate.before(lastEffect)) {
                result.add(new CalibratorBean(
                        "OrgBatchDisableCheckServiceImpl_1",
                        "[组织停用]页签下[%s]：组织调整生效日期不能早于组织当前生效日期%s，请修改",
                        orgName, DateUtils.formatDate(lastEffect)));
            }
            // 当前组织已停用
            if ("0".equals(adminorgDy.getString("enable")) || dbOrgBoIdSet.contains(boId)) {
                result.add(new CalibratorBean(
                        "OrgBatchDisableCheckServiceImpl_2",
                        "[组织停用]页签下[%s]：组织已停用，不允许再次停用",
                        orgName));
            }
            // 是否已存在于其它单据的组织停用中
            if (billDisableOrgIdBillNoMap.containsKey(orgId)) {
                result.add(new CalibratorBean(
                        "OrgBatchDisableCheckServiceImpl_3",
                        "[组织停用]页签下[%s]：已存在单据[%s]的[组织停用]中，不允许再次停用",
                        orgName, billDisableOrgIdBillNoMap.get(orgId)));
            }
            // 当前变更的组织是否存在本单
            if (ownOrgIdChangeTypeMap.containsKey(orgId)) {
                Long changeTypeId = ownOrgIdChangeTypeMap.get(orgId);
                result.add(new CalibratorBean(
                        "OrgBatchDisableCheckServiceImpl_5",
                        "[组织停用]页签下[%s]：已存在本单的[%s]中，不允许同时对组织进行多种变动操作",
                        orgName, changeTypeIdNameMap.get(changeTypeId)));
            }
            // 多张单据是否包含相同组织
            for (OrgBatchCheckDto dto : newBillOrgList) {
                if (orgId.equals(dto.getOrgId())) {
                    result.add(new CalibratorBean(
                            "OrgBatchDisableCheckServiceImpl_5",
                            "[组织停用]页签下[%s]：已存在单据[%s]的[%s]中，不允许同时对组织进行多种变动操作",
                            orgName, dto.getBillNo(), changeTypeIdNameMap.get(dto.getChangeTypeId())));
                }
            }
            // 当前行政组织是否存在下级行政组织：这里只针对库里的，本单中的不算，即一个组织同时停用和上级父组织调整属于同时发生，是不需要校验的
            Set<Long> chOrgBoIdSet = parentOrgIdOrgIdSetMap.getOrDefault(boId, new HashSet<>());
            // Children that this bill also moves to a new parent are dropped both from the id set
            // and from the name map, so they neither trigger nor appear in the message.
            chOrgBoIdSet.removeAll(cacheModel.getParentEntryIds());
            cacheModel.getParentEntryIds().forEach(key -> {
                // 相同编号的组织同时在上级组织调整和组织停用
                if (parentOrg2SubNames.get(boId) != null) {
                    parentOrg2SubNames.get(boId).getBoidToNames().remove(key);
                }
            });
            // Fails only when some remaining child is not itself disabled in this bill; e.g.
            // children {5, 6} with 5 also disabled here still fail because of 6, while {5} alone
            // passes.
            if (!CollectionUtils.isEmpty(chOrgBoIdSet) && !ownDisableBoIdSet.containsAll(chOrgBoIdSet)) {
                OrgBatchBillCheckHelper.EnableSubValidate enableSubValidate = parentOrg2SubNames.get(boId);
                result.add(new CalibratorBean(
                        "OrgBatchDisableCheckServiceImpl_8",
                        "[组织停用]页签下[%s]：[%s - %s]存在启用的下级行政组织%s，不允许停用,请修改",
                        orgName, DateUtils.formatDate(effdtDate, "yyyy-MM-dd"), OrgBatchBillCheckHelper.lastDate.equals(enableSubValidate.getEndTime()) ? toNow : DateUtils.formatDate(enableSubValidate.getEndTime(), "yyyy-MM-dd"), String.join(",", enableSubValidate.getBoidToNames().values())));
            }

            // 当前行政组织是否存在下级行政组织：此处只针对于本单中的组织调整生效的下级组织，此处只需校验停用后是否存在本单中非停用组织的下级
            if (ownParentIdSet.containsKey(orgId)) {
                List<String> childNames = ownParentIdSet.get(orgId);
                result.add(new CalibratorBean(
                        "OrgBatchDisableCheckServiceImpl_6",
                        "[组织停用]页签下[%1$s]：在本单中存在启用中的下级行政组织%2$s 不允许停用，请修改",
                        orgName, String.join(",", childNames)));
            }
            // 当前行政组织是否存在于其它在途单据中的下级组织：根据当前组织id和billParentOrgIdBillNoMap匹配，匹配上则逐单据提示
            if (billParentOrgIdBillNoMap.containsKey(orgId)) {
                Map<String, List<String>> stringListMap = billParentOrgIdBillNoMap.get(orgId);
                stringListMap.forEach((key, value) -> result.add(new CalibratorBean(
                        "OrgBatchDisableCheckServiceImpl_4",
                        "[组织停用]页签下[%s]：在途单据[%s]存在其下级组织[%s]，不允许停用",
                        orgName, key, String.join(",", value))));


            }

        }
        return result;
    }

    /**
     * 查询启用的下级
     */
    private Map<Long, List<DynamicObject>> queryEnabledChildren(Set<Long> orgIdSet, Date checkDate) {
        // Returned unchanged when the query finds nothing, so callers always receive a non-null
        // map.
        Map<Long, List<DynamicObject>> parentOrgIdOrgIdSetMap = Maps.newHashMapWithExpectedSize(16);
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        // orgIdSet holds boids, so parentorg is matched against business ids; the following
        // filters keep only rows whose datastatus is "1" or "2", whose enable is "1", whose
        // iscurrentversion is "0" and whose initstatus is "2", and whose bsled is on or after
        // checkDate.
        QFilter orgIdFilter = new QFilter("parentorg", "in", orgIdSet);
        orgIdFilter.and(new QFilter("datastatus", "in", Arrays.asList("1", "2")));
        orgIdFilter.and(new QFilter("enable", "=", "1"));
        orgIdFilter.and(new QFilter("iscurrentversion", "=", "0"));
        orgIdFilter.and(new QFilter("initstatus", "=", "2"));
        orgIdFilter.and(new QFilter("bsled", ">=", checkDate));
        // Orgs in the disable set are excluded, so an org being disabled here is never reported as
        // its own parent's enabled child.
        orgIdFilter.and("boid", "not in", orgIdSet);
        DynamicObjectCollection orgColl = serviceHelper.queryOriginalCollection("boid,name,parentorg,bsed,bsled", new QFilter[]{orgIdFilter});
        if (CollectionUtils.isEmpty(orgColl)) {
            return parentOrgIdOrgIdSetMap;
        }
        // Groups the rows by parentorg, so each parent boid maps to every matching child version
        // row.
        return orgColl.stream().collect(Collectors.groupingBy(dy -> dy.getLong("parentorg")));
    }

    private String generatePersonNameStr(List<String> personNames) {
        StringBuilder stringBuilder = new StringBuilder();
        int size = personNames.size();
        for (int i = 0; i < size; i++) {
            stringBuilder.append('[').append(personNames.get(i)).append("]、");
            if (i == 4) {
                stringBuilder.append('[').append(personNames.get(i)).append("]......");
                break;
            }
        }
        return size > 5 ? stringBuilder.toString() : stringBuilder.substring(0, stringBuilder.length() - 1);
    }
}
