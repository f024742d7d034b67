/*
 * Validates the parent org chosen on an add or parent-change entry of a quick adjustment bill;
 * every other change type yields an empty list. check rejects a parent that is disabled, either on
 * the entry snapshot or currently, or one flagged to be disabled in current data. It then builds
 * lookup maps from the cached in-flight bill list for orgs being disabled or flagged to be
 * disabled. orgAddCheck and parentChgCheck use those maps to reject the parent. Finally it hands
 * the coop and affiliation data for the entry's effdt to FastCoopOrgInfoCheckServiceImpl. All
 * checks append to one shared result list.
 */
package kd.hr.homs.business.service.orgfast;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.haos.business.service.adminorg.bean.Pair;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.helper.AdminOrgFastChgHelper;
import kd.hr.homs.business.service.helper.OrgBatchBillCheckHelper;
import kd.hr.homs.business.service.validcommon.CycleOrgBean;
import kd.hr.homs.business.service.validcommon.IOrgBatchBillCheckService;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckCacheModel;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckDto;
import kd.hr.homs.common.constants.batchchg.OrgBatchChgBillConstants;
import kd.hr.homs.common.enums.EntryEntityEnum;
import kd.hr.homs.common.model.CalibratorBean;

/**
 * @description: 行政组织简单调整-上级行政组织变更校验服务实现类
 */

public class FastParentOrgCheckServiceImpl implements IOrgBatchBillCheckService {
    @Override
    public List<CalibratorBean> check(DynamicObject targetObject, OrgBatchCheckCacheModel cacheModel) {
        // The initial capacity is only a hint; more than three messages can be added.
        List<CalibratorBean> result = Lists.newArrayListWithCapacity(3);
        String changeType = cacheModel.getChangeType();
        // Only add and parent-change entries are checked.
        if (HRStringUtils.equals(changeType, EntryEntityEnum.addEntry.getChangeType())
            || HRStringUtils.equals(changeType, EntryEntityEnum.parentEntry.getChangeType())) {
            // A parent is required here; parentOrg is dereferenced directly.
            DynamicObject parentOrg = targetObject.getDynamicObject("parentorg");
            Long parentBoId = parentOrg.getLong("boid");
            // The live lookup of currently disabled orgs is run for just this one boid.
            Set<Long> boIdSet = OrgBatchBillCheckHelper.queryCurrentDisableOrgIdSet(Sets.newHashSet(parentBoId));
            DynamicObject currentParentOrg = AdminOrgFastChgHelper.getOrgDyById(parentBoId);
            // Either the entry's enable value is not "1" or the live query lists the parent; both
            // cases produce the same single message.
            if (!"1".equals(parentOrg.get("enable")) || boIdSet.contains(parentBoId)) {
                result.add(new CalibratorBean("ParentOrgCheckServiceImpl_1",
                    "\u4e0a\u7ea7\u884c\u653f\u7ec4\u7ec7\u5df2\u505c\u7528\uff0c\u8bf7\u4fee\u6539", new Object[0]));
            }

            // Uses current master data rather than the entry snapshot; key _6 is used for an add
            // and _5 for a parent change, and both show the parent's current name.
            if (currentParentOrg != null && currentParentOrg.getBoolean("tobedisableflag")) {
                if (HRStringUtils.equals(changeType, EntryEntityEnum.addEntry.getChangeType())) {
                    result.add(new CalibratorBean("ParentOrgCheckServiceImpl_6",
                        "[%s] \u4e3a\u5f85\u505c\u7528\u7ec4\u7ec7\uff0c\u4e0d\u80fd\u5728\u8be5\u7ec4\u7ec7\u4e0b\u65b0\u8bbe\u7ec4\u7ec7\uff01",
                        new Object[]{currentParentOrg.getString("name")}));
                } else {
                    result.add(new CalibratorBean("ParentOrgCheckServiceImpl_5",
                        "[%s] \u4e3a\u5f85\u505c\u7528\u7ec4\u7ec7\uff0c\u4e0d\u80fd\u8c03\u6574\u5230\u8be5\u7ec4\u7ec7\u4e0b\uff01",
                        new Object[]{currentParentOrg.getString("name")}));
                }
            }

            // Both maps hold in-flight disable entries and map to the bill number, keyed by org id
            // here and by admin-org boid below. On duplicate keys the later bill number wins.
            Map<Long, String> orgIdBillNoMap = cacheModel.getBillOrgList().stream()
                    .filter(dto -> OrgBatchChgBillConstants.CHANGE_TYPE_DISABLE.equals(dto.getChangeTypeId()))
                    .collect(Collectors.toMap(OrgBatchCheckDto::getOrgId, OrgBatchCheckDto::getBillNo, (v1, v2) -> v2));
            Map<Long, String> orgBoidBillNoMap = cacheModel.getBillOrgList().stream()
                    .filter(dto -> OrgBatchChgBillConstants.CHANGE_TYPE_DISABLE.equals(dto.getChangeTypeId()))
                    .collect(Collectors.toMap(OrgBatchCheckDto::getAdminOrgBoid, OrgBatchCheckDto::getBillNo, (v1, v2) -> v2));

            // 查询在途单中待停用的
            Map<Long, Pair<String, String>> billTobeDisableOrgIdSet = cacheModel.getBillOrgList().stream()
                .filter(dto -> !OrgBatchChgBillConstants.CHANGE_TYPE_DISABLE.equals(dto.getChangeTypeId()))
                .filter(OrgBatchCheckDto::isTobeDisableFlag)
                .collect(Collectors.toMap(dto -> dto.getOrgId(), dto -> new Pair(dto.getBillNo(), dto.getName()),
                    (v1, v2) -> v2));
            // The value Pair holds the bill number first and the name second; the checks below
            // read the bill number through getKey. Entries that are themselves disable operations
            // are left out, because the disable maps above cover them.
            Map<Long, Pair<String, String>> billTobeDisableOrgBoIdSet = cacheModel.getBillOrgList().stream()
                .filter(dto -> !OrgBatchChgBillConstants.CHANGE_TYPE_DISABLE.equals(dto.getChangeTypeId()))
                .filter(OrgBatchCheckDto::isTobeDisableFlag)
                .collect(Collectors.toMap(dto -> dto.getAdminOrgBoid(),
                    dto -> new Pair(dto.getBillNo(), dto.getName()), (v1, v2) -> v2));


            // The add check looks up the parent by id, while the parent-change check looks it up
            // by boid.
            orgAddCheck(changeType, parentOrg.getLong("id"), orgIdBillNoMap, result, billTobeDisableOrgIdSet);
            parentChgCheck(changeType, targetObject, orgBoidBillNoMap, result, billTobeDisableOrgBoIdSet);
            // 隶属存在且非停用时，变更后的上级行政组织与隶属不在一个所属行政组织下
            List<CycleOrgBean> adminAffiliationList = Lists.newArrayListWithExpectedSize(10);
            // Coop type id 1010 sends a record to the affiliation list; every other type goes to
            // adminCoopList.
            List<CycleOrgBean> adminCoopList = Lists.newArrayListWithExpectedSize(10);
            // Coop data is read as of the entry's own effdt.
            List<CycleOrgBean> adminCycleOrgList = FastCoopOrgInfoCheckServiceImpl.queryAdminCoopOrgColl(targetObject.getDate("effdt"));
            adminCycleOrgList.forEach(coop -> {
                if (1010L == coop.getCoopTypeId().longValue()) {
                    adminAffiliationList.add(coop);
                } else {
                    adminCoopList.add(coop);
                }
            });
            // 在途单单据，临时隶属是否在当前处理的所属行政组织下
            List<CycleOrgBean> billAffiliationList = Lists.newArrayListWithExpectedSize(10);
            // billAffiliationList starts empty and is passed to queryBillOrgCoopList before
            // affiliationCheck reads it.
            FastCoopOrgInfoCheckServiceImpl.queryBillOrgCoopList(billAffiliationList);
            // affiliationCheck appends its messages to the same result list.
            FastCoopOrgInfoCheckServiceImpl.affiliationCheck(targetObject, adminAffiliationList, billAffiliationList, result);

        }
        // Other change types return the empty list.
        return result;
    }

    /**
     * Runs only for add entries; both messages can be raised together when the parent is both
     * disabled and flagged in in-flight bills.
     */
    private void orgAddCheck(String changeType, Long parentOrgId, Map<Long, String> orgIdBillNoMap,
        List<CalibratorBean> result, Map<Long, Pair<String, String>> billTobeDisableOrgIdSet) {
        if (HRStringUtils.equals(changeType, EntryEntityEnum.addEntry.getChangeType())) {
            if (orgIdBillNoMap.containsKey(parentOrgId)) {
                result.add(new CalibratorBean("FastParentOrgCheckServiceImpl_1",
                    "\u4e0a\u7ea7\u884c\u653f\u7ec4\u7ec7\u5728\u5728\u9014\u5355\u636e[%s]\u4e2d\u505a\u4e86\u505c\u7528\u64cd\u4f5c\uff0c\u4e0d\u80fd\u5728\u8be5\u7ec4\u7ec7\u4e0b\u65b0\u8bbe\u7ec4\u7ec7\uff0c\u8bf7\u4fee\u6539!",
                    new Object[]{orgIdBillNoMap.get(parentOrgId)}));
            }
            if (billTobeDisableOrgIdSet.containsKey(parentOrgId)) {
                result.add(new CalibratorBean("FastParentOrgCheckServiceImpl_4",
                    "\u4e0a\u7ea7\u884c\u653f\u7ec4\u7ec7\u5728\u5728\u9014\u5355\u636e[%s]\u4e2d\u505a\u4e86\u5f85\u505c\u7528\u64cd\u4f5c\uff0c\u4e0d\u80fd\u5728\u8be5\u7ec4\u7ec7\u4e0b\u65b0\u8bbe\u7ec4\u7ec7\uff0c\u8bf7\u4fee\u6539!",
                    new Object[]{billTobeDisableOrgIdSet.get(parentOrgId).getKey()}));
            }
        }
    }

    /**
     * Runs only for parent-change entries; this method adds up to three independent messages.
     */
    private void parentChgCheck(String changeType, DynamicObject targetObject, Map<Long, String> orgIdBillNoMap,
                                List<CalibratorBean> result, Map<Long, Pair<String, String>> billTobeDisableOrgBoIdSet) {
        if (HRStringUtils.equals(changeType, EntryEntityEnum.parentEntry.getChangeType())) {
            DynamicObject adminorg = targetObject.getDynamicObject("adminorg");
            // The original parent comes from the adjusted org's current parentorg.id.
            long oriParentorgId = adminorg.getLong("parentorg.id");
            long parentBoId = targetObject.getLong("parentorg.boid");
            // Looked up in the map keyed by admin-org boid.
            if (orgIdBillNoMap.containsKey(parentBoId)) {
                result.add(new CalibratorBean("FastParentOrgCheckServiceImpl_2",
                    "\u4e0a\u7ea7\u884c\u653f\u7ec4\u7ec7\u5728\u5728\u9014\u5355\u636e[%s]\u4e2d\u505a\u4e86\u505c\u7528\u64cd\u4f5c\uff0c\u4e0d\u80fd\u8c03\u6574\u5230\u8be5\u7ec4\u7ec7\u4e0b\uff0c\u8bf7\u4fee\u6539",
                        new Object[]{orgIdBillNoMap.get(parentBoId)}));
            }
            // For example, an original parent id of 100 and a new parent boid of 100 give message
            // _3, because the parent is unchanged.
            if (oriParentorgId == parentBoId) {
                result.add(new CalibratorBean("FastParentOrgCheckServiceImpl_3",
                    "\u8c03\u6574\u540e\u4e0a\u7ea7\u884c\u653f\u7ec4\u7ec7\u672a\u53d1\u751f\u53d8\u5316\uff0c\u8bf7\u4fee\u6539", new Object[0]));
            }
            // A parent flagged to be disabled in another in-flight bill is reported with that
            // bill's number.
            if (billTobeDisableOrgBoIdSet.containsKey(parentBoId)) {
                result.add(new CalibratorBean("FastParentOrgCheckServiceImpl_5",
                    "\u4e0a\u7ea7\u884c\u653f\u7ec4\u7ec7\u5728\u5728\u9014\u5355\u636e[%s]\u4e2d\u505a\u4e86\u5f85\u505c\u7528\u64cd\u4f5c\uff0c\u4e0d\u80fd\u8c03\u6574\u5230\u8be5\u7ec4\u7ec7\u4e0b\uff0c\u8bf7\u4fee\u6539",
                        new Object[]{billTobeDisableOrgBoIdSet.get(parentBoId).getKey()}));
            }
        }
    }

}
