/*
 * Checks a row's change effective date against two dates and adds one CalibratorBean for each rule
 * it breaks. The date must not fall before the row's own establishment date. When the parent org
 * has a first version start date (parentorg.firstbsed), the date must not fall before that either.
 * Each date is formatted and parsed back into a LocalDate, so only the calendar day is compared.
 */
package kd.hr.homs.business.service.orgbatch;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.login.utils.DateUtils;
import kd.bos.service.KDDateUtils;
import kd.hr.homs.business.service.validcommon.IOrgBatchBillCheckService;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckCacheModel;
import kd.hr.homs.common.model.CalibratorBean;

/************************************************************
 * @description 组织调整生效时间校验
 ************************************************************/
public class OrgEffectDateCheckServiceImpl implements IOrgBatchBillCheckService {
    @Override
    public List<CalibratorBean> check(DynamicObject billData, OrgBatchCheckCacheModel modelCache) {
        List<CalibratorBean> result = new ArrayList<>();

        /**
         * 组织调整变更日期不能早于成立日期：Y
         * （1）组织调整单的生效时间/到期时间日期默认为变更日期，变更日期不能早于当前版本的成立日期/历史版本查询起始时间
         */
        LocalDate localEffectDate = LocalDate.parse(DateUtils.formatDate(modelCache.getEffectDate()));
        Date establishmentdate = billData.getDate("establishmentdate");
        LocalDate LocalEstablishDate = LocalDate.parse(DateUtils.formatDate(establishmentdate));
        // Dates on the same day pass. For example, an effective date of 2024-03-01 against an
        // establishment date of 2024-03-05 adds message _1.
        if (localEffectDate.isBefore(LocalEstablishDate)) {
            result.add(new CalibratorBean("OrgEffectDateCheckServiceImpl_1",
                    "组织调整生效日期不能早于本行政组织的成立日期，请修改"));
        }

        /**
         * （2）组织调整单的所有行政组织的变更日起不能早于上级的成立日期（批量新增时取上级组织调整后所在组织版本的成立日期））
         */
        Date effectDateOfParent = billData.getDate("parentorg.firstbsed");
        // This formatter uses the system time zone and only prints the parent date inside the
        // second message; the comparison itself goes through LocalDate.
        TimeZone timeZone = KDDateUtils.getSysTimeZone();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        dateFormat.setTimeZone(timeZone);
        // When the parent date is null, the second rule is skipped.
        if (effectDateOfParent != null &&
                localEffectDate.isBefore(LocalDate.parse(DateUtils.formatDate(effectDateOfParent))))
            result.add(new CalibratorBean("OrgEffectDateCheckServiceImpl_2"
                    , "组织调整生效日期不能早于上级行政组织的成立日期%s，请修改", dateFormat.format(effectDateOfParent)));

        return result;
    }
}
