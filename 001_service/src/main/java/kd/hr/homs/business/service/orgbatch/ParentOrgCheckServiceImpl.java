/*
 * Validates the parent administrative organization of one change row and returns a list of
 * CalibratorBean problems, empty when none are found. It acts only when the cache model's change
 * type is add or parent-adjust, and skips the organization with boid 100000. Parent-adjust rows
 * first get the unchanged-parent comparison. Then the parent is tested for being not enabled,
 * disabled as of the effective date, disabled elsewhere in this bill, or disabled by another
 * in-flight bill. The class keeps no fields, so every lookup set is rebuilt on each call.
 */
package kd.hr.homs.business.service.orgbatch;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.helper.OrgBatchBillCheckHelper;
import kd.hr.homs.business.service.validcommon.IOrgBatchBillCheckService;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckCacheModel;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckDto;
import kd.hr.homs.common.constants.batchchg.OrgBatchChgBillConstants;
import kd.hr.homs.common.enums.EntryEntityEnum;
import kd.hr.homs.common.model.CalibratorBean;

/**
 * 上级行政组织校验
 */
public class ParentOrgCheckServiceImpl implements IOrgBatchBillCheckService {

	@Override
	public List<CalibratorBean> check(DynamicObject targetObject, OrgBatchCheckCacheModel cacheModel) {
		// Any change type other than add or parent-adjust falls through and returns this list
		// empty.
		List<CalibratorBean> result = new ArrayList<>();
		String changeType = cacheModel.getChangeType();
		//当前组织boId
		Long currentOrgId = targetObject.getLong("adminorg.boid");
		//变更类型为新增或者上级调整，判断上级行政组织，而不是判断当前变更组织
		if (HRStringUtils.equals(changeType, EntryEntityEnum.addEntry.getChangeType()) || HRStringUtils
			.equals(changeType, EntryEntityEnum.parentEntry.getChangeType())) {

			if(100000L== currentOrgId){//根组织不校验
				return result;
			}
			//在上级调整页签下上级行政组织不能和原上级调整行政组织一样
			checkParentOrgOfParentChg(changeType,targetObject, result);
			//上级组织不能停用
			DynamicObject parentOrg = targetObject.getDynamicObject("parentorg");
			// The id is used against the in-bill and other-bill disable sets, and the boid against
			// the date-based query.
			Long parentOrgId = parentOrg.getLong("id");
			Long parentBoId = parentOrg.getLong("boid");
			//组织停用生效日期小于等于变更生效日期，组织不能新增下级
			Set<Long> boIdSet = OrgBatchBillCheckHelper
					.queryDisableOrgBoIdSet(Sets.newHashSet(parentBoId), cacheModel.getEffectDate());
			// One bean serves both disabled checks, so either failing condition reports message
			// _1.
			CalibratorBean bean = new CalibratorBean("ParentOrgCheckServiceImpl_1",
				"\u4e0a\u7ea7\u884c\u653f\u7ec4\u7ec7\u5df2\u505c\u7528\uff0c\u8bf7\u4fee\u6539", new Object[0]);
			// Uses get rather than getString, so any value not equal to the String "1", including
			// null, counts as not enabled.
			if (!"1".equals(parentOrg.get("enable"))) {
				result.add(bean);
			}
			if (boIdSet.contains(parentBoId)) {
				result.add(bean);
			}
			// 上级组织是本单中已经停用 组织的下级
			Set<Long> currentOrgIdSet = cacheModel.getCurrentOrgColl().stream()
					.filter(dy -> OrgBatchChgBillConstants.CHANGE_TYPE_DISABLE.equals(dy.getLong("changetype")))
					.map(dy -> dy.getLong("adminorg")).collect(Collectors.toSet());
			// The set holds adminorg ids of this bill's rows whose changetype equals the disable
			// constant; a match yields message _2.
			if (currentOrgIdSet.contains(parentOrgId)) {
				result.add(new CalibratorBean("ParentOrgCheckServiceImpl_2",
					"\u4e0a\u7ea7\u884c\u653f\u7ec4\u7ec7\u5728\u672c\u5355\u4e2d\u5df2\u505c\u7528\uff0c\u8bf7\u4fee\u6539", new Object[0]));
			}
			// 上级组织是其他单据已经停用的 组织的下级
			Set<Long> billOrgIdSet = cacheModel.getBillOrgList().stream()
					.filter(dto -> OrgBatchChgBillConstants.CHANGE_TYPE_DISABLE.equals(dto.getChangeTypeId()))
					.map(OrgBatchCheckDto::getOrgId).collect(Collectors.toSet());
			// The ids come from other bills' entries whose change type id equals the disable
			// constant; a match yields message _3.
			if (billOrgIdSet.contains(parentOrgId)) {
				result.add(new CalibratorBean("ParentOrgCheckServiceImpl_3",
					"\u4e0a\u7ea7\u884c\u653f\u7ec4\u7ec7\u5b58\u5728\u5728\u9014\u5355\u505c\u7528\u4e1a\u52a1\uff0c\u8bf7\u4fee\u6539", new Object[0]));
			}

		}
		return result;
	}

	/**上级调整页签下上级行政组织不能和原上级调整行政组织一样
	 *
	 * @param changeType  变更类型
	 * @param targetObject    当前对象
	 * @param result  错误提示集合
	 */
	private void checkParentOrgOfParentChg(String changeType, DynamicObject targetObject, List<CalibratorBean> result) {
		//上级调整页签下上级行政组织不能和原上级调整行政组织一样
		if (HRStringUtils.equals(changeType, EntryEntityEnum.parentEntry.getChangeType())) {

			DynamicObject adminorg = targetObject.getDynamicObject("adminorg");//变更后的页签组织信息
			long oriParentorgId = adminorg.getLong("parentorg.id");//上级调整页签组织的原来的上级id
			// The parent-adjust row's chosen parent boid; if it equals the current parent id read
			// from adminorg, message _4 is added.
			long parentBoId = targetObject.getLong("parentorg.boid");//变更后的变更行政组织上级boId

			if (oriParentorgId == parentBoId) {
				result.add(new CalibratorBean(
					"ParentOrgCheckServiceImpl_4", "\u8c03\u6574\u540e\u4e0a\u7ea7\u884c\u653f\u7ec4\u7ec7\u672a\u53d1\u751f\u53d8\u5316\uff0c\u8bf7\u4fee\u6539", new Object[0]));
			}

		}
	}
}
