/*
 * Validates the number of one administrative-org entry in a batch change bill and returns every
 * problem found as a CalibratorBean message instead of throwing. check first reports an empty
 * number, then, only for a non-empty number, looks for the same number in three places: effective
 * haos_adminorgdetail rows still valid on a check date, other orgs in the cached in-flight bill
 * list, and unfrozen bos_org_structure rows. The cache model supplies the change type, the bill
 * effect date, the code-rule flag and the bill org list.
 */
package kd.hr.homs.business.service.orgfast;

import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.login.utils.DateUtils;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.helper.OrgBatchBillCheckHelper;
import kd.hr.homs.business.service.validcommon.IOrgBatchBillCheckService;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckCacheModel;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckConstants;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckDto;
import kd.hr.homs.common.enums.EntryEntityEnum;
import kd.hr.homs.common.model.CalibratorBean;

/**
 * @description: 行政组织简单调整-编码变更校验服务实现类
 */
public class FastOrgNumberCheckServiceImpl implements IOrgBatchBillCheckService {

    @Override
    public List<CalibratorBean> check(DynamicObject targetObject, OrgBatchCheckCacheModel cacheModel) {
        // Sized for the four messages check can add.
        List<CalibratorBean> result = Lists.newArrayListWithCapacity(4);
        Long orgId = targetObject.getLong("adminorg.id");
        Long orgBoId = targetObject.getLong("adminorg.boid");
        String number = targetObject.getString("number");
        // 编码不能为空，如果勾选自动生成行政组织编码，必填标识为false
        if (StringUtils.isEmpty(number) && !(
                EntryEntityEnum.addEntry.getChangeType().equals(cacheModel.getChangeType()) && cacheModel.isCodeRuleExistFlag())) {
            // The empty-number message is suppressed only when the entry is an add and a code rule
            // exists; an empty number on a parent or info change entry is always reported.
            result.add(new CalibratorBean("FastOrgNumberCheckServiceImpl_1",
                    "\u884c\u653f\u7ec4\u7ec7\u7f16\u7801\u4e0d\u80fd\u4e3a\u7a7a\uff0c\u8bf7\u586b\u5199", new Object[0]));
        }
        // Every later check needs a number, so an empty number produces at most the first message.
        if (!StringUtils.isEmpty(number)) {
            // The bill-level effect date is the default; add, parent and info entries use their
            // own effdt instead.
            Date checkDate = cacheModel.getEffectDate();
            if (HRStringUtils.equals(EntryEntityEnum.addEntry.getChangeType(), cacheModel.getChangeType())
                    || HRStringUtils.equals(EntryEntityEnum.parentEntry.getChangeType(), cacheModel.getChangeType())
                    || HRStringUtils.equals(EntryEntityEnum.infoEntry.getChangeType(), cacheModel.getChangeType())
            ) {
                checkDate = targetObject.getDate("effdt");
            }

            // Looks for clashes in effective admin-org detail data, excluding this org's own boid.
            boolean isExists = isExistsAdminNumber(checkDate, number, orgBoId);
            if (isExists) {
                // The formatted date fills the first %s of the message and the number fills the
                // second.
                String checkDateStr = DateUtils.formatDate(checkDate);
                result.add(new CalibratorBean("FastOrgNumberCheckServiceImpl_2",
                    "%s\u81f3\u4eca\u884c\u653f\u7ec4\u7ec7\u7f16\u7801[%s]\u5df2\u5b58\u5728\uff0c\u8bf7\u4fee\u6539",
                    new Object[]{checkDateStr, number}));
            }
            // Entries of the same org are filtered out so an org's own in-flight row is not a
            // clash; the merge function keeps the later bill number when two entries share a
            // number, where toMap would otherwise throw IllegalStateException.
            Map<String, String> numberBillNoMap = cacheModel.getBillOrgList().stream()
                    .filter(dto -> !dto.getOrgId().equals(orgId))
                    .collect(Collectors.toMap(OrgBatchCheckDto::getNumber, OrgBatchCheckDto::getBillNo, (v1, v2) -> v2));
            // A hit names the in-flight bill that already uses the number.
            if (numberBillNoMap.containsKey(number)) {
                result.add(new CalibratorBean("FastOrgNumberCheckServiceImpl_3",
                        "\u884c\u653f\u7ec4\u7ec7\u7f16\u7801\u5df2\u5b58\u5728\u5728\u9014\u5355\u636e[%s]\u4e2d\uff0c\u8bf7\u4fee\u6539",
                        new Object[]{numberBillNoMap.get(number)}));
            }
            // Only rows with isfreeze "0" count, and this org's boid is excluded when it is
            // present.
            QFilter bosOrgFilter = new QFilter("isfreeze", "=", "0");
            if (!OrgBatchBillCheckHelper.isMissingOrgId(orgBoId)) {
                bosOrgFilter.and("org.id", "<>", orgBoId);
            }
            bosOrgFilter.and("org.number", "=", number);
            HRBaseServiceHelper bosOrgHelper = new HRBaseServiceHelper("bos_org_structure");
            // A match in the platform org structure is reported without arguments.
            if (bosOrgHelper.isExists(bosOrgFilter)) {
                result.add(new CalibratorBean("FastOrgNumberCheckServiceImpl_4",
                    "\u884c\u653f\u7ec4\u7ec7\u7f16\u7801\u5728\u3010\u7cfb\u7edf\u670d\u52a1\u4e91-\u57fa\u7840\u670d\u52a1-\u7ec4\u7ec7\u7ba1\u7406-\u884c\u653f\u7ec4\u7ec7/\u4e1a\u52a1\u5355\u5143\u3011\u4e2d\u5df2\u5b58\u5728\uff0c\u8bf7\u4fee\u6539",
                    new Object[0]));
            }
        }
        // An empty list means the number passed every check.
        return result;
    }

    /**
     * Builds one combined filter on haos_adminorgdetail and returns true if any row matches the
     * same number, another boid, an effective data status, initstatus "2" and bsled not before
     * checkDate.
     */
    private boolean isExistsAdminNumber(Date checkDate, String number, Long orgBoId) {
        QFilter adminFilter = new QFilter("number", "=", number);
        // The org's own boid is excluded only when isMissingOrgId returns false.
        if (!OrgBatchBillCheckHelper.isMissingOrgId(orgBoId)) {
            adminFilter.and(new QFilter("boid", "<>", orgBoId));
        }
        adminFilter.and(new QFilter("datastatus", "in", OrgBatchCheckConstants.DATASTATUS_EFFECT_SET));
        adminFilter.and(new QFilter("initstatus", "=", "2"));
        // Rows whose bsled falls before checkDate do not clash, so an old number can be reused
        // after that date.
        adminFilter.and(new QFilter("bsled", ">=", checkDate));
        HRBaseServiceHelper adminHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        return adminHelper.isExists(new QFilter[]{adminFilter});
    }



}
