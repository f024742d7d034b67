/*
 * Validates the parent administrative organization of every row in a batch organization-change
 * bill and returns one CalibratorBean per problem found. check first gathers from the cache model
 * which organizations are disabled or flagged to be disabled, both in this bill and in other
 * in-flight bills. It then queries, once for the whole bill, which parents of newly added
 * organizations are disabled as of the effective date. Next it walks each entry except the info
 * and disable entries, testing each row's parent against those sets. Rows on the parent-adjust
 * entry get their own message codes, because there the parent is a move target rather than the
 * home of a new organization. check stores the cache model in a field before calling
 * checkParentOrgOfParentChg, which reads it, so that order must be kept.
 */
package kd.hr.homs.business.service.orgbatch;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.service.adminorg.bean.Pair;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.helper.OrgBatchBillCheckHelper;
import kd.hr.homs.business.service.validcommon.IOrgBatchBillCheckService;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckCacheModel;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckDto;
import kd.hr.homs.common.constants.batchchg.OrgBatchChgBillConstants;
import kd.hr.homs.common.enums.EntryEntityEnum;
import kd.hr.homs.common.model.CalibratorBean;

/**
 * 批量单上级行政组织校验
 */
public class ParentOrgBatchCheckServiceImpl implements IOrgBatchBillCheckService {

    /**
     * Set at the start of each check call and read by checkParentOrgOfParentChg for the operate
     * type.
     */
    private OrgBatchCheckCacheModel cacheModel;

    /**
     * Starts empty; check replaces it with the helper's query result only when the bill has
     * parents of new organizations, otherwise it keeps its current contents.
     */
    private Set<Long> dbParentBoIdSet = Sets.newHashSetWithExpectedSize(10);

    @Override
    public List<CalibratorBean> check(DynamicObject targetObject, OrgBatchCheckCacheModel cacheModel) {
        // Maps each entry key to its display name, which becomes the first %s argument of every
        // message.
        Map<String, String> multiEntryNameMap = OrgBatchBillCheckHelper.assembleMultiEntryName();
        // Must happen before the row loop, because checkParentOrgOfParentChg dereferences this
        // field.
        this.cacheModel = cacheModel;
        // 本单停用的组织
        Map<Long, String> disableOrgIdMap = cacheModel.getOwnDisableOrgIdSet();
        //本单设置为待停用的组织
        Map<Long, String> ownTobeDisableOrgIMap = cacheModel.getOwnTobeDisableOrgIMap();
        // 其他单据的停用组织
        Map<Long, String> billDisableOrgIdSet = cacheModel.getBillOrgList().stream()
                .filter(dto -> OrgBatchChgBillConstants.CHANGE_TYPE_DISABLE.equals(dto.getChangeTypeId()))
                .collect(Collectors.toMap(OrgBatchCheckDto::getOrgId, OrgBatchCheckDto::getBillNo, (k1, k2) -> k1));
        //其他单据设置为待停用的组织
        Map<Long, Pair<String, String>> billTobeDisableOrgIdSet = cacheModel.getBillOrgList().stream()
                .filter(OrgBatchCheckDto::isTobeDisableFlag)
                .collect(Collectors.toMap(OrgBatchCheckDto::getOrgId,
                        k -> new Pair<>(k.getBillNo(), k.getName()), (k1, k2) -> k1));
        // 批量单下需要新增的所有组织boid
        Set<Long> ownOrgBoIdSet = Sets.newHashSetWithExpectedSize(10);
        // 批量单下需要新增的组织对应的上级boid
        Set<Long> ownParentBoIdSet = Sets.newHashSetWithExpectedSize(10);
        // Only the parent boids gathered here feed the disabled-parent query below.
        cacheModel.getOwnEnableOrgList().forEach(dto -> {
            ownOrgBoIdSet.add(dto.getOrgBoId());
            ownParentBoIdSet.add(dto.getParentOrgBoId());
        });

        // 所有需要新增的组织的上级是否有已停用的
        if (!CollectionUtils.isEmpty(ownParentBoIdSet)) {
            // A single batched query for all parents, instead of one per row; each row's parent
            // boid is then tested against the result.
            dbParentBoIdSet =
                    OrgBatchBillCheckHelper.queryDisableOrgBoIdSet(ownParentBoIdSet, cacheModel.getEffectDate());
        }
        List<CalibratorBean> result = new ArrayList<>();

        // 跳过调整信息和停用页签
        List<String> entryKeys = EntryEntityEnum.getEntryKeys();
        for (String entryKey : entryKeys) {
            // Only the info and disable entries are excluded; every other entry key from the enum
            // is scanned row by row.
            if (HRStringUtils.equals(entryKey, EntryEntityEnum.infoEntry.getEntryKey()) || HRStringUtils.equals(entryKey, EntryEntityEnum.disableEntry.getEntryKey())) {
                continue;
            }
            DynamicObjectCollection orgColl = targetObject.getDynamicObjectCollection(entryKey);
            String entryName = multiEntryNameMap.get(entryKey);
            for (DynamicObject dynamicObject : orgColl) {
                //在上级调整页签下上级行政组织不能和原上级调整行政组织一样
                checkParentOrgOfParentChg(entryKey, dynamicObject, result);
                //上级组织不能停用，不能是停用组织
                DynamicObject parentOrg = dynamicObject.getDynamicObject("parentorg");
                // The boid is matched against the effective-date query result, while the id is
                // matched against the disable maps, which are keyed by organization id.
                Long parentBoId = parentOrg.getLong("boid");//上级boId
                Long parentOrgId = parentOrg.getLong("id");
                // Name of the row's organization, used as the second message argument in every
                // check below.
                String orgName = dynamicObject.getString("name"); //新增、变更页签下组织名称
                //新增、变更组织验证上级组织是否停用,待停用,停用待生效
                CalibratorBean bean = new CalibratorBean(
                        "ParentOrgBatchCheckServiceImpl_1", "[%s]\u9875\u7b7e\u4e0b[%s]\uff1a\u4e0a\u7ea7\u884c\u653f\u7ec4\u7ec7\u5df2\u505c\u7528\uff0c\u8bf7\u4fee\u6539",
                        new Object[]{entryName, orgName});
                // Any value other than the string "1", including null, is treated as not enabled
                // and reports message _1.
                if (!HRStringUtils.equals("1", parentOrg.getString("enable"))) {
                    result.add(bean);
                }
                // Reuses the same message _1, so a parent found disabled by the date query is
                // reported like one disabled in master data.
                if (dbParentBoIdSet.contains(parentBoId)) {
                    result.add(bean);
                }

                // The parent's own to-be-disabled flag: parent-adjust rows report _10 (cannot move
                // under it), other entries report _11 (cannot create under it).
                if (parentOrg.getBoolean("tobedisableflag")) {
                    if (HRStringUtils.equals(entryKey, EntryEntityEnum.parentEntry.getEntryKey())) {
                        result.add(new CalibratorBean("ParentOrgBatchCheckServiceImpl_10",
                                "[%s]\u9875\u7b7e\u4e0b[%s] \uff1a[%s]\u4e3a\u5f85\u505c\u7528\u7ec4\u7ec7\uff0c\u4e0d\u80fd\u8c03\u6574\u5230\u8be5\u7ec4\u7ec7\u4e0b!", new Object[]{entryName, orgName, parentOrg.getString("name")}));
                    } else {
                        result.add(new CalibratorBean("ParentOrgBatchCheckServiceImpl_11",
                                "[%s]\u9875\u7b7e\u4e0b[%s]\uff1a\u4e0a\u7ea7\u884c\u653f\u7ec4\u7ec7[%s]\u4e3a\u5f85\u505c\u7528\u7ec4\u7ec7\uff0c\u4e0d\u80fd\u5728\u8be5\u7ec4\u7ec7\u4e0b\u65b0\u8bbe\u7ec4\u7ec7!",
                                new Object[]{entryName, orgName, parentOrg.getString("name")}));
                    }
                }

                // 上级组织是本单已经停用的 组织的下级
                if (!CollectionUtils.isEmpty(disableOrgIdMap.keySet())) {
                    // Message _2 names the parent using the name stored in the map for that id.
                    if (disableOrgIdMap.containsKey(parentOrgId)) {
                        result.add(new CalibratorBean("ParentOrgBatchCheckServiceImpl_2",
                                "[%s]\u9875\u7b7e\u4e0b[%s]\uff1a\u4e0a\u7ea7\u884c\u653f\u7ec4\u7ec7[%s]\u5728\u672c\u5355\u4e2d\u5df2\u505c\u7528\uff0c\u8bf7\u4fee\u6539",
                                new Object[]{entryName, orgName, disableOrgIdMap.get(parentOrgId)}));
                    }
                }
                // 上级组织是本单已经设置为待停用的 组织的下级
                if (!CollectionUtils.isEmpty(ownTobeDisableOrgIMap.keySet())) {
                    // Parent-adjust rows report _8 and other entries report _9; both use the
                    // organization name held in the map.
                    if (ownTobeDisableOrgIMap.containsKey(parentOrgId)) {
                        if (HRStringUtils.equals(entryKey, EntryEntityEnum.parentEntry.getEntryKey())) {
                            result.add(new CalibratorBean("ParentOrgBatchCheckServiceImpl_8",
                                    "[%s][%s]\uff1a\u4e0a\u7ea7\u884c\u653f\u7ec4\u7ec7[%s]\u5728\u672c\u5355\u4e2d\u5df2\u8bbe\u7f6e\u4e3a\u5f85\u505c\u7528\u7ec4\u7ec7\uff0c\u4e0d\u80fd\u8c03\u6574\u5230\u8be5\u7ec4\u7ec7\u4e0b!",
                                    new Object[]{entryName, orgName, ownTobeDisableOrgIMap.get(parentOrgId)}));
                        } else {
                            result.add(new CalibratorBean("ParentOrgBatchCheckServiceImpl_9",
                                    "[%s]\u9875\u7b7e\u4e0b[%s]\uff1a\u4e0a\u7ea7\u884c\u653f\u7ec4\u7ec7[%s]\u5728\u672c\u5355\u4e2d\u5df2\u8bbe\u7f6e\u4e3a\u5f85\u505c\u7528\u7ec4\u7ec7\uff0c\u4e0d\u80fd\u5728\u8be5\u7ec4\u7ec7\u4e0b\u65b0\u8bbe\u7ec4\u7ec7!",
                                    new Object[]{entryName, orgName, ownTobeDisableOrgIMap.get(parentOrgId)}));
                        }
                    }
                }
                // 上级组织是其他单据已经设置为待停用的 组织的下级
                if (billTobeDisableOrgIdSet.containsKey(parentOrgId)) {
                    // The Pair holds the bill number as key and the organization name as value, so
                    // the message gets the name first and the bill number second.
                    if (HRStringUtils.equals(entryKey, EntryEntityEnum.parentEntry.getEntryKey())) {
                        result.add(new CalibratorBean("ParentOrgBatchCheckServiceImpl_5",
                                "[%s]\u9875\u7b7e\u4e0b[%s]\uff1a\u4e0a\u7ea7\u884c\u653f\u7ec4\u7ec7[%s]\u5728\u5728\u9014\u5355\u636e[%s]\u4e2d\u5df2\u8bbe\u7f6e\u4e3a\u5f85\u505c\u7528\u7ec4\u7ec7\uff0c\u4e0d\u80fd\u8c03\u6574\u5230\u8be5\u7ec4\u7ec7\u4e0b!",
                                new Object[]{entryName, orgName, billTobeDisableOrgIdSet.get(parentOrgId).getValue()
                                        , billTobeDisableOrgIdSet.get(parentOrgId).getKey()}));
                    } else {
                        result.add(new CalibratorBean("ParentOrgBatchCheckServiceImpl_7",
                                "[%s]\u9875\u7b7e\u4e0b[%s]\uff1a\u4e0a\u7ea7\u884c\u653f\u7ec4\u7ec7[%s]\u5728\u5728\u9014\u5355\u636e[%s]\u4e2d\u5df2\u8bbe\u7f6e\u4e3a\u5f85\u505c\u7528\u7ec4\u7ec7\uff0c\u4e0d\u80fd\u5728\u8be5\u7ec4\u7ec7\u4e0b\u65b0\u8bbe\u7ec4\u7ec7!",
                                new Object[]{entryName, orgName, billTobeDisableOrgIdSet.get(parentOrgId).getValue()
                                        , billTobeDisableOrgIdSet.get(parentOrgId).getKey()}));
                    }
                }
                // 上级组织是其他单据已经停用的 组织的下级
                if (!CollectionUtils.isEmpty(billDisableOrgIdSet)) {
                    // The maps built above use a merge function that keeps the first entry, so if
                    // two other bills disable org 42, with bill numbers A then B, only A is shown.
                    if (billDisableOrgIdSet.containsKey(parentOrgId)) {
                        if (HRStringUtils.equals(entryKey, EntryEntityEnum.parentEntry.getEntryKey())) {
                            result.add(new CalibratorBean("ParentOrgBatchCheckServiceImpl_3",
                                    "[%s]\u9875\u7b7e\u4e0b[%s]\uff1a\u4e0a\u7ea7\u884c\u653f\u7ec4\u7ec7\u5728\u5728\u9014\u5355\u636e[%s]\u4e2d\u505a\u4e86\u505c\u7528\u64cd\u4f5c\uff0c\u4e0d\u80fd\u8c03\u6574\u5230\u8be5\u7ec4\u7ec7\u4e0b\uff0c\u8bf7\u4fee\u6539",
                                    new Object[]{entryName, orgName, billDisableOrgIdSet.get(parentOrgId)}));
                            // Moves on to the next row so a parent-adjust row gets only _3 and not
                            // also _6; this is the row's last check, so nothing else is skipped.
                            continue;
                        }
                        result.add(new CalibratorBean("ParentOrgBatchCheckServiceImpl_6",
                                "[%s]\u9875\u7b7e\u4e0b[%s]\uff1a\u4e0a\u7ea7\u884c\u653f\u7ec4\u7ec7\u5728\u5728\u9014\u5355\u636e[%s]\u4e2d\u505a\u4e86\u505c\u7528\u64cd\u4f5c\uff0c\u4e0d\u80fd\u5728\u8be5\u7ec4\u7ec7\u4e0b\u65b0\u8bbe\u7ec4\u7ec7\uff0c\u8bf7\u4fee\u6539",
                                new Object[]{entryName, orgName, billDisableOrgIdSet.get(parentOrgId)}));
                    }
                }
            }
        }
        // An empty list means no row failed a parent check.
        return result;
    }

    /**
     * 上级调整页签变更上级行政组织
     *
     * @param entryKey 页签标识
     * @param dynamicObject 当前行
     * @param result 错误提示集合
     */
    private void checkParentOrgOfParentChg(String entryKey, DynamicObject dynamicObject, List<CalibratorBean> result) {
        //上级调整页签修改上级行政组织与原一致
        if (HRStringUtils.equals(entryKey, EntryEntityEnum.parentEntry.getEntryKey())) {
            // For operate type 3 the unchanged-parent comparison is not run; the other parent
            // checks in check still apply.
            if (cacheModel.getOperateType() == 3) {
                return;
            }
            String orgName = dynamicObject.getString("name");
            DynamicObject adminorg = dynamicObject.getDynamicObject("adminorg");//变更后的页签组织信息
            // The organization's current parent id, read through the adminorg reference, is
            // compared with the row's chosen parent boid; equality yields message _4.
            long oriParentorgId = adminorg.getLong("parentorg.id");//上级调整页签组织的原来的上级id
            Long parentBoId = dynamicObject.getLong("parentorg.boid");//变更后的变更行政组织上级boId
            if (oriParentorgId == parentBoId) {
                result.add(new CalibratorBean(
                        "ParentOrgBatchCheckServiceImpl_4", "[\u4e0a\u7ea7\u8c03\u6574]\u9875\u7b7e\u4e0b[%s]\uff1a\u8c03\u6574\u540e\u4e0a\u7ea7\u884c\u653f\u7ec4\u7ec7\u672a\u53d1\u751f\u53d8\u5316\uff0c\u8bf7\u4fee\u6539",
                        new Object[]{orgName}));
            }

        }
    }
}
