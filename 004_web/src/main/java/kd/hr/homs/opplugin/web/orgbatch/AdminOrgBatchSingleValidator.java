/*
 * Validates one org row of a batch adjustment bill from the new-org, parent-change or info-change
 * page. The bill id and effective date come from operation variables, and the change type and org
 * come from the row. Together they fill a check model for the shared batch bill checks, whose
 * messages become errors on the row. Import runs skip this validator.
 */
package kd.hr.homs.opplugin.web.orgbatch;

import java.text.ParseException;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.hr.homs.business.service.validcommon.BillEntryHelperEnum;
import kd.hr.homs.business.service.validcommon.OrgBatchBillCheckContext;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckCacheModel;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckConstants;
import kd.hr.homs.common.model.CalibratorBean;

/**
 * 组织批量调整单-组织新设/上级调整/信息变更页面保存校验：以页面传入的单据id与生效日期校验单个组织
 */
public class AdminOrgBatchSingleValidator extends HRDataBaseValidator {

    @Override
    public void validate() {
        // 导入的数据由导入校验
        if (Boolean.parseBoolean(getOption().getVariableValue("isImport", "false"))) {
            return;
        }
        // A missing billId variable gives 0. A non-numeric value makes Long.valueOf throw
        // NumberFormatException.
        Long billId = Long.valueOf(getOption().getVariableValue("billId", "0"));
        Date effectDate = parseEffectDate(getOption().getVariableValue("effdt", ""));
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject entity = dataEntity.getDataEntity();
            // Each row gets a new model, so one row's org and change type never reach the next
            // row's check.
            OrgBatchCheckCacheModel cacheModel = new OrgBatchCheckCacheModel();
            cacheModel.setCheckType(OrgBatchCheckConstants.CHECK_BILL_SINGLE);
            cacheModel.setChangeType(BillEntryHelperEnum.getPrefixByChangeTypeId(entity.getLong("changetype.id")));
            cacheModel.setCurrentBillId(billId);
            cacheModel.setEffectDate(effectDate);
            cacheModel.setOrgId(entity.getLong("org.id"));
            List<CalibratorBean> beanList = new OrgBatchBillCheckContext(entity, cacheModel).handle();
            beanList.forEach(bean -> addErrorMessage(dataEntity, bean.getMessage("odc-homs-business")));
        }
    }

    /**
     * An empty or unparsable effdt falls back to the current time, so the checks run as of now
     * instead of failing on a bad date.
     */
    private static Date parseEffectDate(String effdt) {
        if (HRStringUtils.isEmpty(effdt)) {
            return new Date();
        }
        try {
            return HRDateTimeUtils.parseDate(effdt);
        } catch (ParseException e) {
            return new Date();
        }
    }
}
