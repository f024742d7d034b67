/*
 * Validates the code number of one batch-bill org entry. The number must be present unless the
 * entry adds an org while a code rule exists. A present number is then compared with effective
 * admin org records at the check date, other entries of the current bill and entries of in-flight
 * bills held in the cache model, and unfrozen org structure records. Each clash adds its own
 * message, so several can be returned together.
 */
package kd.hr.homs.business.service.orgbatch;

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
 * 人事批量字段校验-行政组织编码重复
 */
public class OrgUniqueNumberCheckServiceImpl implements IOrgBatchBillCheckService {
    @Override
    public List<CalibratorBean> check(DynamicObject targetObject, OrgBatchCheckCacheModel cacheModel) {
        List<CalibratorBean> result = new ArrayList<>();
        // 当前分录
        long entryId = targetObject.getLong("id");
        String number = targetObject.getString("number");
        long changeType = targetObject.getLong("changetype.id");

        boolean codeRuleExistFlag = cacheModel.isCodeRuleExistFlag();
        // For an add entry with a code rule, an empty number passes here and none of the checks
        // below run, since all of them need a number.
        if (StringUtils.isEmpty(number) && !(changeType == OrgBatchChgBillConstants.CHANGE_TYPE_ADD && codeRuleExistFlag)) {
            result.add(new CalibratorBean("OrgUniqueNumberCheckServiceImpl_4", "行政组织编码不能为空，请填写"));
        }

        if (!StringUtils.isEmpty(number)) {
            // 当前组织自身编码不校验
            Long boid = targetObject.getLong("adminorg.boid");

            // 判断行政组织中是否存在重复编码
            OrgBatchUniqueNumberCheckServiceImpl.AdminNumberCheckParam isExists = isExistsAdminNumber(targetObject, cacheModel, number, boid);
            // 组织在表单内的编码不能重复
            Set<String> currentNumberSet = cacheModel.getCurrentOrgColl().stream().filter(dy -> dy.getLong("id") != entryId)
                    .map(dy -> dy.getString("number")).collect(Collectors.toSet());


            // Add entries and changes to an existing org get different wording, and both cite the
            // span from the check date to the clashing record's bsled.
            if (isExists.isExists()) {
                if(changeType == OrgBatchChgBillConstants.CHANGE_TYPE_ADD) {
                    // 在[%s]期间，有相同行政组织编码存在，请修改
                    result.add(new CalibratorBean("OrgUniqueNumberCheckServiceImpl_5", "在[%s]期间，有相同行政组织编码存在，请修改",
                            OrgBatchBillCheckHelper.getTimeSpan(isExists.getStartTime(), isExists.getEndTime())));
                }else {
                    result.add(new CalibratorBean("OrgUniqueNumberCheckServiceImpl_7", "在[%s]期间，行政组织编码已存在，请修改",
                            OrgBatchBillCheckHelper.getTimeSpan(isExists.getStartTime(), isExists.getEndTime())));
                }
            }
            // 组织编码不可重复
            if (currentNumberSet.contains(number)) {
                // 行政组织编码已存在，请修改
                result.add(new CalibratorBean("OrgUniqueNumberCheckServiceImpl_1", "行政组织编码已存在，请修改"));
            }
            // 在途单据
            Long orgId = targetObject.getLong("adminorg.id");
            // All three maps filter the same way and keep the first DTO for a repeated number, so
            // they agree on one entry; for example, if in-flight entries in bills X and Y both use
            // A01, every lookup for A01 refers to bill X.
            Map<String, String> billNumberSet = cacheModel.getBillOrgList().stream().filter(dto -> dto.getEntryId() != entryId)
                    .filter(dto -> !dto.getOrgId().equals(orgId))
                    .collect(Collectors.toMap(OrgBatchCheckDto::getNumber, OrgBatchCheckDto::getBillNo, (v1, v2) -> v1));
            Map<String, Long> billChangeType = cacheModel.getBillOrgList().stream().filter(dto -> dto.getEntryId() != entryId)
                    .filter(dto -> !dto.getOrgId().equals(orgId))
                    .collect(Collectors.toMap(OrgBatchCheckDto::getNumber, OrgBatchCheckDto::getChangeTypeId, (v1, v2) -> v1));
            Map<String, OrgBatchCheckDto> billNumMap = cacheModel.getBillOrgList().stream().filter(dto -> dto.getEntryId() != entryId)
                    .filter(dto -> !dto.getOrgId().equals(orgId))
                    .collect(Collectors.toMap(OrgBatchCheckDto::getNumber, dto -> dto, (v1, v2) -> v1));
            // 在途单据组织编码不可重复
            if (!StringUtils.isEmpty(number) && billNumberSet.containsKey(number)) {
                Long type = billChangeType.get(number);
                // A match on the same org (same boid) for a non-add entry means the org is already
                // being changed in another bill, while a match on a different org means the number
                // itself clashes; a same-org match on an add entry raises nothing.
                if (billNumMap.get(number) != null && !Objects.equals(changeType, OrgBatchChgBillConstants.CHANGE_TYPE_ADD) && Objects.equals(billNumMap.get(number).getOrgBoId(), boid)) {
                    // [%1$s]已存在在途单据[%2$s]的[%3$s]中，不允许同时对组织进行多种变动操作
                    result.add(new CalibratorBean("OrgUniqueNumberCheckServiceImpl_6", "[%1$s]已存在在途单据[%2$s]的[%3$s]中，不允许同时对组织进行多种变动操作",
                            targetObject.getString("name"), billNumberSet.get(number), BillEntryHelperEnum.getEntryDescriptionByChangeType(type)));
                } else if (billNumMap.get(number) != null && !Objects.equals(billNumMap.get(number).getOrgBoId(), boid)) {
                    //行政组织编码[%1$s]已存在在途单据[%2$s]中，请修改
                    result.add(new CalibratorBean("OrgUniqueNumberCheckServiceImpl_2", "行政组织编码[%1$s]已存在在途单据[%2$s]中，请修改",
                            number, billNumberSet.get(number)));
                }
            }

            // 组织管理中存在相同编码
            QFilter bosOrgFilter = new QFilter("isfreeze", "=", "0");
            // Rows with isfreeze other than 0 are ignored.
            bosOrgFilter.and("org.number", "=", number);
            // 非新建
            if(boid != 0) {
                // When boid is 0, this exclusion is skipped, so any unfrozen org with this number
                // counts.
                bosOrgFilter.and("org.id", "<>", boid);
            }
            HRBaseServiceHelper bosOrgHelper = new HRBaseServiceHelper("bos_org_structure");
            // Only existence is needed, so no rows are loaded.
            if (bosOrgHelper.isExists(bosOrgFilter)) {
                result.add(new CalibratorBean("OrgUniqueNumberCheckServiceImpl_3", "行政组织编码在【系统服务云-基础服务-组织管理-行政组织/业务单元】中已存在，请修改"));
            }
        }

        return result;
    }

    /**
     * 判断行政组织中是否存在重复编码
     */
    private OrgBatchUniqueNumberCheckServiceImpl.AdminNumberCheckParam isExistsAdminNumber(DynamicObject targetObject, OrgBatchCheckCacheModel cacheModel, String number, Long boid) {
        // The same date rule as the name check: the bill's effective date, or the new org's
        // establishment date for an add change type.
        Date checkDate = cacheModel.getEffectDate();
        if (HRStringUtils.equals(EntryEntityEnum.addEntry.getChangeType(), cacheModel.getChangeType())) {
            checkDate = targetObject.getDate("establishmentdate");
        }
        QFilter adminFilter = new QFilter("number", "=", number);
        adminFilter.and(new QFilter("boid", "<>", boid));
        // 启用状态
        adminFilter.and(new QFilter("enable", "=", "1"));
        // 数据状态
        adminFilter.and(new QFilter("datastatus", "in", OrgBatchCheckConstants.DATASTATUS_EFFECT_SET));
        //初始化状态 2 已初始化
        adminFilter.and(new QFilter("initstatus", "=", "2"));
        HRBaseServiceHelper adminHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        // Only number, bsed and bsled are read, which is enough for isExistsHisInterval and for
        // the reported end date.
        DynamicObjectCollection orgColl = adminHelper.queryOriginalCollection("number,bsed,bsled", new QFilter[]{adminFilter});

        for (DynamicObject dy : orgColl) {
            boolean isExists = OrgBatchBillCheckHelper.isExistsHisInterval(checkDate, dy);
            // Returns on the first record whose interval covers checkDate, so later matches are
            // not reported.
            if (isExists) {
                return new OrgBatchUniqueNumberCheckServiceImpl.AdminNumberCheckParam(checkDate, dy.getDate("bsled"), true);
            }
        }
        // No overlap yields a false flag with null dates, which check never formats because it
        // tests the flag first.
        return new OrgBatchUniqueNumberCheckServiceImpl.AdminNumberCheckParam(null, null, false);
    }

}
