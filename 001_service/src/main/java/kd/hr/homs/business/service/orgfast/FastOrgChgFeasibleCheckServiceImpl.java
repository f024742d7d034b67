/*
 * Validates a parent-adjustment or info-change row by checking two things: whether the
 * organisation is disabled, and whether other bills in the cached bill list already disable,
 * re-parent or change the info of the same organisation. On every call, check fills a shared map
 * from change type ids to names. checkBillOrgColl reads that map to name the conflicting change,
 * so check must run first. Findings come back as CalibratorBean messages, and an empty list means
 * no conflict was found.
 */
package kd.hr.homs.business.service.orgfast;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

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
 * 组织已停用，或已存在于其他单据的【停用】、【父组织调整】或【组织信息变更】中时，不允许对组织进行变动操作
 */
public class FastOrgChgFeasibleCheckServiceImpl implements IOrgBatchBillCheckService {

	/** 变动类型id和名称的map */
	private Map<Long, String> changeTypeIdNameMap;

	/**
	 * Only parent-adjustment and info-change rows are examined; any other change type returns an
	 * empty list.
	 */
	@Override
	public List<CalibratorBean> check(DynamicObject targetObject, OrgBatchCheckCacheModel cacheModel) {
		// 操作类型id和名称的cache
		changeTypeIdNameMap = OrgBatchBillCheckHelper.queryBaseDataInfo("haos_orgchangetype", "id,name");

		List<CalibratorBean> result = Lists.newArrayListWithCapacity(4);
		// 当前操作的类型
		String changeType = cacheModel.getChangeType();
		// 组织维度的操作才进行更深层次的验证
		if (HRStringUtils.equals(EntryEntityEnum.parentEntry.getChangeType(), changeType)
				|| HRStringUtils.equals(EntryEntityEnum.infoEntry.getChangeType(), changeType)) {
			// 目标组织的key值
			DynamicObject adminorg = targetObject.getDynamicObject("adminorg");
			// Other bills are matched on this id, while the disable lookup below uses the boid.
			Long orgId = adminorg.getLong("id");
			Long boId = adminorg.getLong("boid");
			String orgName = targetObject.getString("name");

			// 当前组织的停用状态
			Set<Long> currentDisableOrgIdSet = OrgBatchBillCheckHelper.queryCurrentDisableOrgIdSet(Sets.newHashSet(boId));
			// 判断当前组织是否被停用
			if (currentDisableOrgIdSet.contains(boId) || !HRStringUtils.equals("1", adminorg.getString("enable"))) {
				// The organisation counts as disabled when its boid is in the currently disabled
				// set or its enable flag is anything other than "1".
				CalibratorBean calibratorBean = new CalibratorBean("FastOrgChgFeasibleCheckServiceImpl_1", "%s已停用，不允许%s",
						new Object[]{orgName, EntryEntityEnum.getEntryNameByChangeType(changeType)});
				result.add(calibratorBean);
			}

			if (HRStringUtils.equals(EntryEntityEnum.infoEntry.getChangeType(), changeType)) {
				OrgBatchBillCheckHelper.batchQueryOrgDetailInfoById(Sets.newHashSet(boId));
			}

			// 验证单据集合中同一组织的其他单据的情况
			this.checkBillOrgColl(orgId, orgName, cacheModel.getBillOrgList(), changeType, result);
		}

		return result;
	}

	/**
	 * Appends messages for each entry of billOrgList whose org id equals currentOrgId and skips
	 * entries for other organisations. Each matching entry is tested against both rules below
	 * separately.
	 */
	private void checkBillOrgColl(Long currentOrgId, String orgName, List<OrgBatchCheckDto> billOrgList, String changeType, List<CalibratorBean> result) {
		for (OrgBatchCheckDto dto : billOrgList) {
			long billOrgId = dto.getOrgId();
			// currentOrgId is unboxed for this comparison, so equal ids held in different Long
			// objects still match.
			if (billOrgId != currentOrgId) {
				continue;
			}
			String billNo = dto.getBillNo();
			long changeTypeId = dto.getChangeTypeId();
			// A pending disable in another bill blocks either kind of change, and the message
			// names the blocked change.
			if (changeTypeId == OrgBatchChgBillConstants.CHANGE_TYPE_DISABLE) {
				CalibratorBean calibratorBean = new CalibratorBean("FastOrgChgFeasibleCheckServiceImpl_3", "[%s]已存在单据[%s] 的[%s]中，不允许%s",
						new Object[]{orgName, billNo, changeTypeIdNameMap.get(changeTypeId), EntryEntityEnum.getEntryNameByChangeType(changeType)});
				result.add(calibratorBean);
			}

			// A pending parent or info change elsewhere blocks a second change of either kind on
			// the same organisation.
			if (changeTypeId == OrgBatchChgBillConstants.CHANGE_SCENE_PARENT || changeTypeId == OrgBatchChgBillConstants.CHANGE_SCENE_INFO) {
				CalibratorBean calibratorBean = new CalibratorBean("FastOrgChgFeasibleCheckServiceImpl_4", "[%s]已存在单据[%s]的[%s]中，不允许同时对组织进行多种变动操作",
						new Object[]{orgName, billNo, changeTypeIdNameMap.get(changeTypeId)});
				result.add(calibratorBean);
			}
		}
	}
}
