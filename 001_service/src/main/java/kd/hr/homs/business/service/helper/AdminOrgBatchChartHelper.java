/*
 * Validates the organizations picked for one kind of row on a batch org-change bill, returning the
 * first localized conflict message or null when none applies. checkDisableOrg loads names and a
 * root flag from haos_adminorgdetail, then flags ids that also appear in this bill's new,
 * parent-adjust or info-change entries. checkParentOrg and checkInfoOrg instead take names from
 * the bill's own entries via assembleOrgIdNameMap. They then scan the entries that queryBillOrg
 * loads from other bills with audit status B or D, using checkBillOrg. The root test looks for a
 * boid of 100000 in haos_adminorgdetail.
 */
package kd.hr.homs.business.service.helper;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.common.constants.batchchg.OrgBatchChgBillConstants;

/**
 * 组织批量调整单校验逻辑帮助类
 */
public class AdminOrgBatchChartHelper {

	/**
	 * 校验是否是新设组织、本单上级调整组织、本单信息变更组织、根组织
	 * 
	 * @param orgIdSet 组织主键集合
	 * @param dataEntity 当前单据
	 * @return 提示信息
	 */
	public static String checkDisableOrg(Set<Long> orgIdSet, DynamicObject dataEntity) {
		// The flag is filled as a side output of the same query that loads the names, so this
		// method needs no second root query, unlike checkParentOrg.
		AtomicBoolean isRootId = new AtomicBoolean(false);
		Map<Long, String> orgIdNameMap = queryAdminOrgByOrgIdSet(orgIdSet, isRootId);

		// 新设
		DynamicObjectCollection addColl = dataEntity.getDynamicObjectCollection("entryentity_add");
		// Each entry table is reduced to a set of org ids so that each membership test in the loop
		// below is a hash lookup.
		Set<Long> addOrgIdSet = addColl.stream().map(dy -> dy.getLong("add_adminorg")).collect(Collectors.toSet());

		// 上级调整
		DynamicObjectCollection parentColl = dataEntity.getDynamicObjectCollection("entryentity_parent");
		Set<Long> parentOrgIdSet = parentColl.stream().map(dy -> dy.getLong("parent_adminorg.id"))
				.collect(Collectors.toSet());

		// 信息变更
		DynamicObjectCollection infoColl = dataEntity.getDynamicObjectCollection("entryentity_info");
		Set<Long> infoOrgIdSet = infoColl.stream().map(dy -> dy.getLong("info_adminorg.id"))
				.collect(Collectors.toSet());

		StringBuilder newMessage = new StringBuilder();
		StringBuilder parentMessage = new StringBuilder();
		StringBuilder infoMessage = new StringBuilder();

		// One org can be added to several builders, and each name is followed by a comma that is
		// trimmed before formatting.
		for (Long orgId : orgIdSet) {
			String orgName = orgIdNameMap.get(orgId);
			if (addOrgIdSet.contains(orgId)) {
				newMessage.append(orgName).append(',');
			}
			if (parentOrgIdSet.contains(orgId)) {
				parentMessage.append(orgName).append(',');
			}
			if (infoOrgIdSet.contains(orgId)) {
				infoMessage.append(orgName).append(',');
			}
		}

		// Categories are checked in a fixed order (new, then parent, then info) and only the first
		// non-empty one is returned. For example, an org listed in both the add and info entries
		// yields only the new-org message.
		if (newMessage.length() > 0) {
			newMessage.deleteCharAt(newMessage.length() - 1);
			return String.format(Locale.ROOT,
					ResManager.loadResFormat("%s存在本单组织新设中，不可组织停用",
							"AdminOrgBatchChartHelper_1", "odc-homs-business"),
					newMessage.toString());
		}

		if (parentMessage.length() > 0) {
			parentMessage.deleteCharAt(parentMessage.length() - 1);
			return String.format(Locale.ROOT,
					ResManager.loadResFormat("%s存在本单上级调整中，不可组织停用",
							"AdminOrgBatchChartHelper_2", "odc-homs-business"),
					parentMessage.toString());
		}

		if (infoMessage.length() > 0) {
			infoMessage.deleteCharAt(infoMessage.length() - 1);
			return String.format(Locale.ROOT,
					ResManager.loadResFormat("%s存在本单信息变更中，不可组织停用",
							"AdminOrgBatchChartHelper_3", "odc-homs-business"),
					infoMessage.toString());
		}
		
		// The root check runs only after every entry check passes, so a root org that is also
		// listed in an entry gets the entry message instead.
		if (isRootId.get()) {
			return ResManager.loadResFormat("根组织不可操作组织停用", "AdminOrgBatchChartHelper_8",
					"odc-homs-business");
		}
		return null;
	}

	/**
	 * 校验是否是本单停用组织、审批中的组织任务的组织、根组织
	 * 
	 * @param orgIdSet 组织主键集合
	 * @param dataEntity 当前单据
	 * @return 提示信息
	 */
	public static String checkParentOrg(Set<Long> orgIdSet, DynamicObject dataEntity) {
		// Names come only from this bill's entries, so an org without a row here maps to null;
		// checkBillOrg then falls back to the name on the pending entry.
		Map<Long, String> orgIdNameMap = AdminOrgBatchChartHelper.assembleOrgIdNameMap(dataEntity);

		// 本单停用
		DynamicObjectCollection disableColl = dataEntity.getDynamicObjectCollection("entryentity_disable");
		Set<Long> disOrgIdSet = disableColl.stream().map(dy -> dy.getLong("disable_adminorg.id"))
				.collect(Collectors.toSet());

		// 查询审批中单据里的组织分录
		DynamicObject[] billOrgArr = queryBillOrg(orgIdSet);
		// The loop stops at the first org with a conflict, so when several orgs conflict, the
		// set's iteration order decides which one is reported.
		for (Long orgId : orgIdSet) {
			// 存在本单停用
			if (disOrgIdSet.contains(orgId)) {
				return String.format(Locale.ROOT,
						ResManager.loadResFormat("%s存在本单组织停用中，不可上级调整", "AdminOrgBatchChartHelper_5",
								"odc-homs-business"),
						orgIdNameMap.get(orgId));
			}
			// 存在审批中的组织变更记录
			String message = checkBillOrg(OrgBatchChgBillConstants.CHANGE_TYPE_PARENT, orgId,
					orgIdNameMap.get(orgId), billOrgArr);
			if (HRStringUtils.isNotEmpty(message)) {
				return message;
			}
		}
		// This root check costs a separate query because the name map here was built from the bill
		// rather than from the database.
		boolean isRootId = queryRootOrgByOrgIdSet(orgIdSet);
		if (isRootId) {
			return ResManager.loadResFormat("根组织不可操作上级调整", "AdminOrgBatchChartHelper_9",
					"odc-homs-business");
		}
		return null;
	}

	/**
	 * 校验是否是审批中的组织任务的组织
	 * 
	 * @param orgIdSet 组织主键集合
	 * @param dataEntity 当前单据
	 * @return 提示信息
	 */
	public static String checkInfoOrg(Set<Long> orgIdSet, DynamicObject dataEntity) {
		Map<Long, String> orgIdNameMap = AdminOrgBatchChartHelper.assembleOrgIdNameMap(dataEntity);

		// 查询审批中单据里的组织分录
		DynamicObject[] billOrgArr = queryBillOrg(orgIdSet);
		for (Long orgId : orgIdSet) {
			// 存在审批中的组织变更记录
			String message = checkBillOrg(OrgBatchChgBillConstants.CHANGE_TYPE_INFO, orgId,
					orgIdNameMap.get(orgId), billOrgArr);
			if (HRStringUtils.isNotEmpty(message)) {
				return message;
			}
		}
		return null;
	}

	/**
	 * Uses the first pending entry whose adminorg.id equals orgId and then breaks. The wording
	 * depends on changeType, and if changeType equals neither constant, the result stays null even
	 * when a match is found. The change-type name shown in the message comes from the pending
	 * entry, not from the argument.
	 */
	private static String checkBillOrg(Long changeType, Long orgId, String orgName, DynamicObject[] billOrgArr) {
		String result = null;
		for (DynamicObject dy : billOrgArr) {
			if (!orgId.equals(dy.getLong("adminorg.id"))) {
				continue;
			}
			String changeTypeName = dy.getString("changetype.name");
			// Fallback for orgs that have no row on the current bill.
			if (HRStringUtils.isEmpty(orgName)) {
				orgName = dy.getString("adminorg.name");
			}
			if (OrgBatchChgBillConstants.CHANGE_TYPE_PARENT.equals(changeType)) {
				result = String.format(Locale.ROOT,
						ResManager.loadResFormat("%1$s存在审批中的%2$s记录，不可上级调整",
								"AdminOrgBatchChartHelper_6", "odc-homs-business"),
						orgName, changeTypeName);
			} else if (OrgBatchChgBillConstants.CHANGE_TYPE_INFO.equals(changeType)) {
				result = String.format(Locale.ROOT,
						ResManager.loadResFormat("%1$s存在审批中的%2$s记录，不可信息变更",
								"AdminOrgBatchChartHelper_7", "odc-homs-business"),
						orgName, changeTypeName);
			}
			break;
		}
		return result;
	}

	/**
	 * 组装组织主键和名称的map
	 * 
	 * @param dataEntity 当前单据
	 * @return 组织主键和名称的map
	 */
	public static Map<Long, String> assembleOrgIdNameMap(DynamicObject dataEntity) {
		// Entry tables are read in a fixed order and put overwrites existing keys, so for a shared
		// id the disable name beats the info name, which beats the parent name, which beats the
		// add name.
		Map<Long, String> orgIdNameMap = Maps.newHashMapWithExpectedSize(16);

		// 新设
		DynamicObjectCollection addColl = dataEntity.getDynamicObjectCollection("entryentity_add");
		addColl.forEach(dy -> orgIdNameMap.put(dy.getLong("add_adminorg"), dy.getString("add_name")));

		// 上级调整
		DynamicObjectCollection parentColl = dataEntity.getDynamicObjectCollection("entryentity_parent");
		parentColl.forEach(
				dy -> orgIdNameMap.put(dy.getLong("parent_adminorg.id"), dy.getString("parent_name")));

		// 信息变更
		DynamicObjectCollection infoColl = dataEntity.getDynamicObjectCollection("entryentity_info");
		infoColl.forEach(dy -> orgIdNameMap.put(dy.getLong("info_adminorg.id"), dy.getString("info_name")));

		// 本单停用
		DynamicObjectCollection disableColl = dataEntity.getDynamicObjectCollection("entryentity_disable");
		// Unlike the other tables, the disable rows take the name from the referenced org rather
		// than from a name field on the row.
		disableColl.forEach(dy -> orgIdNameMap.put(dy.getLong("disable_adminorg.id"),
				dy.getString("disable_adminorg.name")));

		return orgIdNameMap;
	}

	/**
	 * Maps each found id to its name; ids missing from haos_adminorgdetail are simply absent. The
	 * flag is only ever set to true, so the caller must pass one that starts as false.
	 */
	public static Map<Long, String> queryAdminOrgByOrgIdSet(Set<Long> orgIdSet, AtomicBoolean isRootId) {
		QFilter adminFilter = new QFilter("id", "in", orgIdSet);
		HRBaseServiceHelper adminHelper = new HRBaseServiceHelper("haos_adminorgdetail");
		DynamicObjectCollection orgColl = adminHelper.queryOriginalCollection("id,boid,name",
				new QFilter[] { adminFilter });
		Map<Long, String> result = Maps.newHashMapWithExpectedSize(1);
		for (DynamicObject dy : orgColl) {
			result.put(dy.getLong("id"), dy.getString("name"));
			if (100000L == dy.getLong("boid")) {
				isRootId.set(true);
			}
		}
		return result;
	}

	/**
	 * Returns true as soon as any matching row has boid 100000, and false for an empty result.
	 */
	public static boolean queryRootOrgByOrgIdSet(Set<Long> orgIdSet) {
		QFilter adminFilter = new QFilter("id", "in", orgIdSet);
		HRBaseServiceHelper adminHelper = new HRBaseServiceHelper("haos_adminorgdetail");
		DynamicObjectCollection orgColl = adminHelper.queryOriginalCollection("boid", new QFilter[] { adminFilter });
		for (DynamicObject dy : orgColl) {
			if (100000L == dy.getLong("boid")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 查询审核状态为B、D的组织批量调整单中包含这些组织且编码为空的分录
	 * 
	 * @param orgIdSet 组织主键集合
	 * @return 分录数组
	 */
	public static DynamicObject[] queryBillOrg(Set<Long> orgIdSet) {
		// 查询审核状态为B、D的组织批量调整单id
		HRBaseServiceHelper baseServiceHelper = new HRBaseServiceHelper(BILL_NUMBER);
		// Two steps: first the ids of bills with audit status B or D, then the entries of those
		// bills that reference any of the given orgs.
		QFilter auditFilter = new QFilter("auditstatus", "in", Arrays.asList("B", "D"));
		DynamicObjectCollection billColl = baseServiceHelper.queryOriginalCollection("id", new QFilter[] { auditFilter });
		List<Long> billIdList = billColl.stream().map(dy -> dy.getLong("id")).collect(Collectors.toList());

		HRBaseServiceHelper entryHelper = new HRBaseServiceHelper(ENTRY_NUMBER);
		QFilter entryFilter = new QFilter("billid", "in", billIdList);
		entryFilter.and(new QFilter("adminorg", "in", orgIdSet));
		// Entries with a non-empty number are dropped in memory after loading.
		return Arrays.stream(entryHelper.loadDynamicObjectArray(new QFilter[] { entryFilter }))
				.filter(entry -> HRStringUtils.isEmpty(entry.getString("number")))
				.collect(Collectors.toList())
				.toArray(new DynamicObject[0]);
	}

	/**
	 * Form keys of the bill and of its org entry, used by queryBillOrg.
	 */
	private static final String BILL_NUMBER = "homs_orgbatchchgbill";
	private static final String ENTRY_NUMBER = "homs_batchorgentity";
}
