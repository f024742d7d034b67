/*
 * Delegates the check of an org entry's business-unit-bound base data to
 * BaseDataWithBusinessUnitCheck, configured for the homs business system type and the
 * cooprelentryentity entry, with the entry's own org as the business unit. The property
 * description, entity type and resource maps are the static maps of
 * OrgBatchBaseDataWithBuCheckServiceImpl, so both checks describe properties the same way.
 */
package kd.hr.homs.business.service.orgbatch;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.homs.business.service.validcommon.BaseDataWithBusinessUnitCheck;
import kd.hr.homs.business.service.validcommon.IOrgBatchBillCheckService;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckCacheModel;
import kd.hr.homs.common.model.CalibratorBean;

public class OrgSingleBaseDataWithBuCheckServiceImpl implements IOrgBatchBillCheckService {

    @Override
    public List<CalibratorBean> check(DynamicObject targetObject, OrgBatchCheckCacheModel cacheModel) {
        long orgId = targetObject.getLong("org.id");
        String orgName = targetObject.getString("org.name");
        // The cache model is not used here; the result list comes straight from the builder's
        // check.
        return new BaseDataWithBusinessUnitCheck.BaseDataWithBusinessUnitCheckBuilder()
                .orgName(orgName).orgId(orgId)
                // 系统类型
                .systemType("odc-homs-business")
                .entryEntityName("cooprelentryentity")
                // 传入验证对象
                .addCheckDynamicObject(targetObject)
                .metaPropToDescription(OrgBatchBaseDataWithBuCheckServiceImpl.descriptionMap)
                .metaPropToEntityType(OrgBatchBaseDataWithBuCheckServiceImpl.type2EntityType)
                .metaPropToResourceId(OrgBatchBaseDataWithBuCheckServiceImpl.resourceMap)
                .build().check()
                .getResult();
    }

}
