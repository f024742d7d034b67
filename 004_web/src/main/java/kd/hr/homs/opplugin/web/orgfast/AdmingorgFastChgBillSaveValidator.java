/*
 * Runs the batch-org bill checks for a fast change on each bill and turns every returned
 * calibration bean into an error on that bill. The change type and the check type "orgFastChg"
 * travel in one cache model that all bills in a validate call share.
 */
package kd.hr.homs.opplugin.web.orgfast;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.opplugin.validator.HRCoreBaseBillValidator;
import kd.hr.homs.business.service.validcommon.OrgBatchBillCheckContext;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckCacheModel;
import kd.hr.homs.common.model.CalibratorBean;

public class AdmingorgFastChgBillSaveValidator extends HRCoreBaseBillValidator {
    /**
     * Set only by the one-argument constructor. With the no-argument constructor it stays null
     * when passed to the check context.
     */
    private OrgBatchCheckCacheModel cacheModel;

    public AdmingorgFastChgBillSaveValidator() {
        super();
    }

    public AdmingorgFastChgBillSaveValidator(String changeType) {
        cacheModel = new OrgBatchCheckCacheModel();
        cacheModel.setChangeType(changeType);
        cacheModel.setCheckType("orgFastChg");
    }

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject checkObject = dataEntity.getDataEntity();

            // A new context is created for each bill, while the same cache model is shared across
            // all of them.
            OrgBatchBillCheckContext context = new OrgBatchBillCheckContext(checkObject,cacheModel);
            List<CalibratorBean> beanList = context.handle();
            if (!CollectionUtils.isEmpty(beanList)) {
                // Each bean's message is looked up with the resource project "odc-homs-business"
                // and added as an error on this bill.
                beanList.forEach(bean -> this.addErrorMessage(dataEntity, bean.getMessage("odc-homs-business")));
            }
        }
    }

}
