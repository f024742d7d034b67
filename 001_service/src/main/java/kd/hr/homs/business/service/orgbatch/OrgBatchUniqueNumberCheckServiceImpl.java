/*
 * Validates the administrative-organization numbers entered on a batch organization-change bill
 * and returns one CalibratorBean message per problem found, so an empty list means the bill
 * passes. check first gathers org ids, boids and numbers from the cache's own enabled orgs. With
 * these it builds lookups: effective admin-org detail records by number (excluding the bill's own
 * boids), numbers repeated inside the bill, other bills' entries indexed by number, and numbers
 * already held in the base organization service. It then walks every entry tab except the disable
 * tab and tests each row's number against those lookups. isExistsAdminNumber and
 * AdminNumberCheckParam report whether a found record's history interval covers the row's check
 * date, and over which span.
 */
package kd.hr.homs.business.service.orgbatch;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.helper.OrgBatchBillCheckHelper;
import kd.hr.homs.business.service.validcommon.BillEntryHelperEnum;
import kd.hr.homs.business.service.validcommon.IOrgBatchBillCheckService;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckCacheModel;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckConstants;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckDto;
import kd.hr.homs.common.constants.batchchg.OrgBatchChgBillConstants;
import kd.hr.homs.common.enums.EntryEntityEnum;
import kd.hr.homs.common.model.CalibratorBean;

/**
 * 行政编码存在性校验
 */
public class OrgBatchUniqueNumberCheckServiceImpl implements IOrgBatchBillCheckService {

    @Override
    public List<CalibratorBean> check(DynamicObject targetObject, OrgBatchCheckCacheModel cacheModel) {
        // Entry key to tab display name, used as the first placeholder of every message.
        Map<String, String> multiEntryNameMap = OrgBatchBillCheckHelper.assembleMultiEntryName();
        List<OrgBatchCheckDto> ownEnableOrgList = cacheModel.getOwnEnableOrgList();
        int ownEnableOrgSize = ownEnableOrgList.size();
        // 当前单据组织id、boid集合、组织编码集合
        Set<Long> orgIdSet = Sets.newHashSetWithExpectedSize(ownEnableOrgSize);
        // The boids are excluded from the admin-org query, so an org in this bill is not flagged
        // for the number it already owns.
        Set<Long> boIdSet = Sets.newHashSetWithExpectedSize(ownEnableOrgSize);
        Set<String> numberSet = Sets.newHashSetWithExpectedSize(ownEnableOrgSize);
        for (OrgBatchCheckDto dto : ownEnableOrgList) {
            orgIdSet.add(dto.getOrgId());
            boIdSet.add(dto.getOrgBoId());
            numberSet.add(dto.getNumber());
        }
        //根据行政编码查询行政组织
        Map<String, List<DynamicObject>> numberOrgsMap = queryAdminOrgColl(numberSet, boIdSet);
        // Collects numbers used by more than one org in this bill. For example, two dtos both
        // numbered A01 group into a list of size two, so A01 is added; empty numbers are filtered
        // out before grouping.
        Set<String> ownNumberSet = Sets.newHashSetWithExpectedSize(10);
        Map<String, List<OrgBatchCheckDto>> numberObjMap = ownEnableOrgList.stream()
                .filter(dto -> HRStringUtils.isNotEmpty(dto.getNumber()))
                .collect(Collectors.groupingBy(OrgBatchCheckDto::getNumber));
        numberObjMap.forEach((k, v) -> {
            if (v.size() > 1) {
                ownNumberSet.add(k);
            }
        });
        // 其他单据中（排除当前单据的组织）已使用的组织编码
        Map<String, String> billNumberSet = cacheModel.getBillOrgList()
                .stream()
                .filter(dto -> (!cacheModel.getCurrentBillId().equals(dto.getBillId())))
                .filter(dto -> !orgIdSet.contains(dto.getOrgId()))
                .collect(Collectors.toMap(dto -> dto.getNumber(),
                        dto -> dto.getBillNo(), (v1, v2) -> v1));
        // billNumberSet, billChangeType and billChangeMap use identical filters: other bills only,
        // and orgs not in this bill. Each keeps the first dto per number (merge returns v1), so
        // the three maps describe the same entry for a given number.
        Map<String, Long> billChangeType = cacheModel.getBillOrgList()
                .stream()
                .filter(dto -> (!cacheModel.getCurrentBillId().equals(dto.getBillId())))
                .filter(dto -> !orgIdSet.contains(dto.getOrgId()))
                .collect(Collectors.toMap(dto -> dto.getNumber(),
                        dto -> dto.getChangeTypeId(), (v1, v2) -> v1));
        Map<String, OrgBatchCheckDto> billChangeMap = cacheModel.getBillOrgList()
                .stream()
                .filter(dto -> (!cacheModel.getCurrentBillId().equals(dto.getBillId())))
                .filter(dto -> !orgIdSet.contains(dto.getOrgId()))
                .collect(Collectors.toMap(dto -> dto.getNumber(),
                        dto -> dto, (v1, v2) -> v1));
        // 基础服务组织管理中已存在的组织编码
        Set<String> bosOrgNumberSet = OrgBatchBillCheckHelper.queryBosOrgNumberSet(boIdSet, numberSet);
        List<CalibratorBean> result = new ArrayList<>();
        List<String> entryKeys = EntryEntityEnum.getEntryKeys();
        for (String entryKey : entryKeys) {
            // 停用页签不需要校验编码
            if (HRStringUtils.equals(entryKey, EntryEntityEnum.disableEntry.getEntryKey())) {
                continue;
            }
            String entryName = multiEntryNameMap.get(entryKey);
            // Rows of this tab; the checks below run once per row.
            DynamicObjectCollection orgColl = targetObject.getDynamicObjectCollection(entryKey);
            // 当前单据校验，编码规则是否存在
            boolean codeRuleExistFlag = cacheModel.isCodeRuleExistFlag();
            for (DynamicObject dynamicObject : orgColl) {
                // 行政编码唯一性校验
                String orgNumber = dynamicObject.getString("number");
                String originalName = null;
                // The name from the adminorg reference is only read when the reference is set.
                // Rows without it, such as new orgs, fall back to the row's own name in messages.
                if (dynamicObject.get("adminorg") != null) {
                    originalName = dynamicObject.getString("adminorg.name");
                }
                String orgName = dynamicObject.getString("name");
                // Change type id of the row; it decides whether the empty-number rule and the date
                // rule treat the row as an add.
                long changeType = dynamicObject.getLong("changetype.id");
                // 如果编码为空，且不是新增组织，或者新增组织且没有配置编码规则，则提示不能为空
                if ((StringUtils.isEmpty(orgNumber) && (changeType != OrgBatchChgBillConstants.CHANGE_TYPE_ADD || !codeRuleExistFlag))) {
                    // Reported unless the row is an add and a code rule exists. An add row with a
                    // rule and no number passes; an info-change row with no number is always
                    // reported.
                    result.add(new CalibratorBean("OrgBatchUniqueNumberCheckServiceImpl_4",
                            "[%s]页签下[%s]：行政组织编码不能为空，请填写",
                            new Object[]{entryName, originalName != null ? originalName : orgName}));
                }
                // All later lookups are keyed by number, so rows without one stop here.
                if (StringUtils.isEmpty(orgNumber)) {
                    continue;
                }
                // Built up front but only added when the number is duplicated inside this bill.
                CalibratorBean bean = new CalibratorBean("OrgBatchUniqueNumberCheckServiceImpl_1",
                        "[%s]页签下[%s]：行政组织编码已存在，请修改",
                        new Object[]{entryName, originalName != null ? originalName : orgName});


                // An unknown number yields an empty list, which isExistsAdminNumber reports as not
                // existing.
                List<DynamicObject> numberDys = numberOrgsMap.getOrDefault(orgNumber, new ArrayList<>());
                // Non-add rows are checked at the bill's effect date; add rows use their
                // establishment date.
                Date checkDate = cacheModel.getEffectDate();
                if (changeType == OrgBatchChgBillConstants.CHANGE_TYPE_ADD) {
                    // 新增，行政组织编码生效时间，使用成立时间
                    checkDate = dynamicObject.getDate("establishmentdate");
                }
                // 判断当前行政编码是否存在于系统数据中
                AdminNumberCheckParam isExists = isExistsAdminNumber(checkDate, numberDys);
                // The reported span runs from the check date to the end date of the first matching
                // record.
                if (isExists.isExists()) {
                    result.add(new CalibratorBean("OrgBatchUniqueNumberCheckServiceImpl_5",
                            "[%s]页签下[%s]：在[%s]期间，行政组织编码已存在，请修改",
                            new Object[]{entryName, originalName != null ? originalName : orgName,
                                    OrgBatchBillCheckHelper.getTimeSpan(isExists.getStartTime(), isExists.getEndTime())}));
                }

                // Every row carrying a duplicated number gets its own message, so two rows sharing
                // A01 produce two messages.
                if (ownNumberSet.contains(orgNumber)) {
                    result.add(bean);
                }
                // The row's boid is 0 when it has no adminorg. A non-add row whose boid equals the
                // other bill's org boid is reported as a multiple change, naming that bill's tab.
                // Otherwise, any boid mismatch is reported as the number being held by an
                // in-transit bill. An add row with an equal boid gets neither message.
                if (billNumberSet.containsKey(orgNumber)) {
                    Long type = billChangeType.get(orgNumber);
                    // 非新增且与其他单据为同一组织时，提示不允许多种变动
                    if (billChangeMap.get(orgNumber) != null && !Objects.equals(changeType, OrgBatchChgBillConstants.CHANGE_TYPE_ADD) &&
                            Objects.equals(billChangeMap.get(orgNumber).getOrgBoId(),
                                    Long.valueOf(dynamicObject.get("adminorg") != null ? dynamicObject.getLong("adminorg.boid") : 0))) {
                        result.add(new CalibratorBean("OrgBatchUniqueNumberCheckServiceImpl_8",
                                "[%1$s]页签下[%2$s]：已存在单据[%3$s]的[%4$s]中，不允许同时对组织进行多种变动操作",
                                new Object[]{entryName, originalName != null ? originalName : orgName,
                                        billNumberSet.get(orgNumber), BillEntryHelperEnum.getEntryDescriptionByChangeType(type)}));
                    } else if (billChangeMap.get(orgNumber) != null &&
                            !Objects.equals(billChangeMap.get(orgNumber).getOrgBoId(),
                                    Long.valueOf(dynamicObject.get("adminorg") != null ? dynamicObject.getLong("adminorg.boid") : 0))) {
                        result.add(new CalibratorBean("OrgBatchUniqueNumberCheckServiceImpl_2",
                                "[%1$s]页签下[%2$s]：行政组织编码[%3$s]已存在在途单据[%4$s]中，请修改",
                                new Object[]{entryName, originalName != null ? originalName : orgName, orgNumber, billNumberSet.get(orgNumber)}));
                    }
                }

                // Numbers already present in the base organization service are reported whatever
                // the change type.
                if (bosOrgNumberSet.contains(orgNumber)) {
                    result.add(new CalibratorBean("OrgBatchUniqueNumberCheckServiceImpl_3",
                            "[%s]页签下[%s]：行政组织编码在【系统服务云-基础服务-组织管理-行政组织/业务单元】中已存在，请修改",
                            new Object[]{entryName, originalName != null ? originalName : orgName}));
                }
            }
        }
        return result;

    }

    /**
     * 根据行政编码查询行政组织信息
     *
     * @param numberSet 行政编码集合
     * @param boIdSet   需排除的组织boid集合
     * @return 按编码分组的行政组织
     */
    private Map<String, List<DynamicObject>> queryAdminOrgColl(Set<String> numberSet, Set<Long> boIdSet) {
        // Matches the given numbers, excludes the bill's own boids, and keeps records with
        // initstatus 2 and an effective data status. Only number, bsed and bsled are fetched.
        QFilter adminFilter = new QFilter("number", "in", numberSet);
        adminFilter.and(new QFilter("boid", "not in", boIdSet));
        adminFilter.and(new QFilter("initstatus", "=", "2"));
        adminFilter.and(new QFilter("datastatus", "in", OrgBatchCheckConstants.DATASTATUS_EFFECT_SET));
        HRBaseServiceHelper adminHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        DynamicObjectCollection orgColl = adminHelper.queryOriginalCollection("number,bsed,bsled",
                new QFilter[]{adminFilter});
        // Grouping by number keeps every history record of a number, so one number can map to
        // several intervals.
        return orgColl.stream().collect(Collectors.groupingBy(dy -> dy.getString("number")));
    }

    /**
     * Returns the first record whose history interval, as judged by the helper, covers checkDate.
     * The start reported is checkDate itself, not the record's bsed, and the end is the record's
     * bsled.
     */
    private AdminNumberCheckParam isExistsAdminNumber(Date checkDate, List<DynamicObject> numberDys) {
        for (DynamicObject dy : numberDys) {
            boolean isExists = OrgBatchBillCheckHelper.isExistsHisInterval(checkDate, dy);
            if (isExists) {
                // 如果存在行政组织编码，提示时间段为编码使用时间段
                Date bsled = dy.getDate("bsled");
                return new AdminNumberCheckParam(checkDate, bsled, isExists);
            }
        }
        // 如果都不存在，则校验通过
        return new AdminNumberCheckParam(null, null, false);
    }

    /**
     * Holds the outcome of isExistsAdminNumber. When no record matches, both dates are null and
     * isExists is false.
     */
    public static class AdminNumberCheckParam {
        private Date startTime;
        private Date endTime;
        private boolean isExists;

        public AdminNumberCheckParam(Date startTime, Date endTime, boolean isExists) {
            this.startTime = startTime;
            this.endTime = endTime;
            this.isExists = isExists;
        }

        public Date getStartTime() {
            return startTime;
        }

        public void setStartTime(Date startTime) {
            this.startTime = startTime;
        }

        public Date getEndTime() {
            return endTime;
        }

        public void setEndTime(Date endTime) {
            this.endTime = endTime;
        }

        public boolean isExists() {
            return isExists;
        }

        public void setExists(boolean exists) {
            isExists = exists;
        }
    }


}
