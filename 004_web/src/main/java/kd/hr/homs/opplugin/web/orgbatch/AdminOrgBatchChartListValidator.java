/*
 * Validates the entries of a chart-list page by rebuilding them as a batch adjustment bill and
 * running the shared batch bill checks on it. The page passes two operation variables: the
 * serialized bill cache and the tab key. The tab key chooses the check type, either disable or
 * parent change. Each message the checks return becomes an error on the row being saved.
 */
package kd.hr.homs.opplugin.web.orgbatch;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.hr.homs.business.service.validcommon.OrgBatchBillCheckContext;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckCacheModel;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckConstants;
import kd.hr.homs.common.enums.EntryEntityEnum;
import kd.hr.homs.common.model.CalibratorBean;

/**
 * 组织批量调整单-图形化上级调整/组织停用列表保存校验：以单据缓存（cacheModel）校验列表中的组织
 */
public class AdminOrgBatchChartListValidator extends HRDataBaseValidator {

    @Override
    public void validate() {
        // 列表页面传入的单据缓存与对应的单据页签
        String entryKey = getOption().getVariableValue("entryKey", EntryEntityEnum.parentEntry.getEntryKey());
        // Only the disable tab key selects the disable check; any other key, including the
        // parent-entry default, runs the parent-change check.
        String checkType = EntryEntityEnum.disableEntry.getEntryKey().equals(entryKey)
                ? OrgBatchCheckConstants.CHECK_BILL_CHART_DISABLE : OrgBatchCheckConstants.CHECK_BILL_CHART_PARENT;
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            // The cache is deserialized again for every row, so the type changes below act on a
            // fresh model each time and never carry over between rows.
            OrgBatchCheckCacheModel cacheModel = SerializationUtils.fromJsonString(getOption().getVariableValue("cacheModel"), OrgBatchCheckCacheModel.class);
            cacheModel.setCheckType(checkType);
            if (OrgBatchCheckConstants.CHECK_BILL_CHART_PARENT.equals(checkType)) {
                // 上级未变化的组织回到单据后转为信息变更，不校验上级是否变化
                cacheModel.setOperateType(3);
            }
            // 列表分录即单据对应页签的分录
            DynamicObject checkObject = new HRBaseServiceHelper("homs_orgbatchchgbill").generateEmptyDynamicObject();
            checkObject.set("id", cacheModel.getCurrentBillId());
            checkObject.set("org", cacheModel.getOrgId());
            checkObject.set("effdt", cacheModel.getEffectDate());
            checkObject.set(entryKey, dataEntity.getDataEntity().getDynamicObjectCollection("entryentity"));
            List<CalibratorBean> beanList = new OrgBatchBillCheckContext(checkObject, cacheModel).handle();
            beanList.forEach(bean -> addErrorMessage(dataEntity, bean.getMessage("odc-homs-business")));
        }
    }
}
