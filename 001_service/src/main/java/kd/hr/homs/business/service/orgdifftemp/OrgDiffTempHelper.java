/*
 * Static helpers for the organization change form (homs_orgdifftemp) and for checks over saved
 * batches of those records. The form-side methods default the organization type and display order.
 * They also show or hide the group, company and department sections and anchor items by type, lock
 * or unlock the pending-disable date, filter the city picker, and cascade area, city and workplace
 * values. The validation-side methods take ExtendedDataEntity arrays and run batched queries
 * against homs_orgdifftemp, haos_adminorgdetail, haos_adminorgtype and the batch change bill
 * tables. They return maps keyed by entity id or parent org id, for parent-type, cycle and
 * duplicate-name checks. No state is kept between calls: data moves only through the view, its
 * model, the page cache or query results.
 */
package kd.hr.homs.business.service.orgdifftemp;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AnchorItems;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.form.control.AnchorControl;
import kd.bos.form.IFormView;
import kd.bos.form.TipsSupport;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.validcommon.CycleOrgBean;
import kd.hr.homs.common.constants.orgdifftemp.OrgDiffTempConstants;

/**
 * Implements OrgDiffTempConstants so that its constants, such as the ADMINORG_TYPE_* values, can
 * be used unqualified. Every member is static and the class holds no instance state.
 */
public class OrgDiffTempHelper implements OrgDiffTempConstants {
    /**
     * Page cache key under which setAdminorgType stores the string "true" when it had to fill in
     * an empty type, and "false" when a type was already present.
     */
    private static final String PAGE_CACHE_KEY_ISNEWORG = "orgTypeOld";
    /**
     * Value of the ischange field that marks a record in change mode. setIndexBefore leaves the
     * index untouched when the field holds this value.
     */
    private static final String STR_IS_CHANGE_TRUE = "1";

	/**
	 * 组织类型为空时默认设置为集团, 并在页面缓存中记录是否为新设置的类型
	 *
	 * @param iFormView 表单
	 */
	public static void setAdminorgType(IFormView iFormView) {
		// A type id of 0 is treated as no type selected, and only that case gets the group
		// default.
		long adminorgtypeId = iFormView.getModel().getDataEntity().getLong("adminorgtype.id");
		if (adminorgtypeId == 0) {
			// The cache flag is written before setValue, so the flag is already stored by the time
			// the defaulted type lands in the model.
			iFormView.getPageCache().put(PAGE_CACHE_KEY_ISNEWORG, "true");
			iFormView.getModel().setValue("adminorgtype", ADMINORG_TYPE_GROUP);
		} else {
			iFormView.getPageCache().put(PAGE_CACHE_KEY_ISNEWORG, "false");
		}
	}

	/**
	 * 根据组织标准类型id隐藏多余组织信息字段
	 *
	 * @param adminOrgTypeStd 组织标准类型id
	 * @param iFormView       表单
	 */
	public static void setOrgInfoViewByType(Long adminOrgTypeStd, IFormView iFormView) {
		// The id must not be null, because equals is called on it below. It is also kept in the
		// page cache as a string under orgTypeStd.
		iFormView.getPageCache().put("orgTypeStd", String.valueOf(adminOrgTypeStd));
		// All three sections are made visible first, then at most one branch hides the ones that
		// do not apply. Switching the type therefore brings back sections that a previous call
		// hid, and an id that matches none of the four constants leaves all three visible.
		iFormView.setVisible(Boolean.TRUE, "group_flex", "company_flex", "dept_flex");
		if (adminOrgTypeStd.equals(ADMINORG_TYPE_GROUP)) {
			// 隐藏部门
			iFormView.setVisible(false, "dept_flex");
		} else if (adminOrgTypeStd.equals(ADMINORG_TYPE_CONPANEY)) {
			// 隐藏部门和集团
			iFormView.setVisible(false, "dept_flex", "group_flex");
		} else if (adminOrgTypeStd.equals(ADMINORG_TYPE_AREA)) {
			// 隐藏部门，集团和公司
			iFormView.setVisible(false, "dept_flex", "group_flex", "company_flex");
		} else if (adminOrgTypeStd.equals(ADMINORG_TYPE_DEPARTMENT)) {
			// 隐藏公司和集团
			iFormView.setVisible(false, "group_flex", "company_flex");
		}
	}

	/**
	 * 根据组织标准类型动态联动锚点卡片
	 */
	public static void anchorCtlByType(int orgTypeId, IFormView iFormView) {
		// Takes the type as an int and switches on literal case values instead of the constants.
		// Here sections are only hidden, never shown again, and the list handed to addItems is
		// built fresh on every call.
		AnchorControl anchorCtl = iFormView.getControl("anchorcontrolap");
		List<AnchorItems> anchorItems = new ArrayList<>(3);
		String baseCaption = ResManager.loadKDString("基本信息", "orgBatch_anchor_12", "odc-homs-business");
		AnchorItems baseItem = new AnchorItems("info_flex", baseCaption, null);
		anchorItems.add(baseItem);
		String companyCaption = ResManager.loadKDString("公司信息", "orgBatch_anchor_2", "odc-homs-business");
		AnchorItems companyItem = new AnchorItems("company_flex", companyCaption, null);
		// The resulting anchor order is basic info, then the type-specific items, then duty and
		// confidentiality. For 1010 that gives info, company, group, duty, safe. For 1030 or an
		// unmatched id it gives only info, duty, safe.
		switch (orgTypeId) {
			//集团
			case 1010:
				String groupCaption = ResManager.loadKDString("集团信息", "orgBatch_anchor_3", "odc-homs-business");
				AnchorItems groupItem = new AnchorItems("group_flex", groupCaption, null);
				anchorItems.add(companyItem);
				anchorItems.add(groupItem);
				// Hides the same set of sections that setOrgInfoViewByType hides for
				// ADMINORG_TYPE_GROUP.
				iFormView.setVisible(false, "dept_flex");
				break;
			//公司
			case 1020:
				anchorItems.add(companyItem);
				iFormView.setVisible(false, "dept_flex", "group_flex");
				break;
			//地区
			case 1030:
				iFormView.setVisible(false, "dept_flex", "group_flex", "company_flex");
				break;
			//部门
			case 1040:
				String deptCaption = ResManager.loadKDString("部门信息", "orgBatch_anchor_4", "odc-homs-business");
				AnchorItems deptItem = new AnchorItems("dept_flex", deptCaption, null);
				anchorItems.add(deptItem);
				iFormView.setVisible(false, "group_flex", "company_flex");
				break;
			default:
				break;
		}
		String orgDutyCaption = ResManager.loadKDString("组织职责", "orgBatch_anchor_5", "odc-homs-business");
		AnchorItems orgDutyItem = new AnchorItems("duty_flex", orgDutyCaption, null);
		String safeCaption = ResManager.loadKDString("保密信息", "orgBatch_anchor_7", "odc-homs-business");
		AnchorItems safeItem = new AnchorItems("safe_flex", safeCaption, null);
		anchorItems.add(orgDutyItem);
		anchorItems.add(safeItem);
		// The duty and confidentiality items are appended after the switch, so they always come
		// last whatever the type.
		anchorCtl.addItems(anchorItems);
		anchorCtl.setHighlight(true);
	}

	/**
	 * 非变更状态且有上级组织时, 取同级组织 (变更中 + 当前版本) 顺序值的最大值加1 作为默认值
	 */
	public static void setIndexBefore(IFormView iFormView) {
		IDataModel model = iFormView.getModel();
		DynamicObject dataEntity = model.getDataEntity();
		String isChangeStr = dataEntity.getString("ischange");
		//同级组织变更 + 变更后顺序的最大值
		int maxIndex = 0;
		DynamicObject parentOrgDyn = dataEntity.getDynamicObject("parentorg");
		// Returns before any query when there is no parent or the record is in change mode. The
		// index then keeps whatever value the model already holds.
		if (Objects.isNull(parentOrgDyn) || STR_IS_CHANGE_TRUE.equals(isChangeStr)) {
			return;
		}
		String parentOrgStauts = parentOrgDyn.getString("status");
		String parentOrgEnable = parentOrgDyn.getString("enable");
		long parentOrgId = parentOrgDyn.getLong("id");
		HRBaseServiceHelper orgDiffTempHelper = new HRBaseServiceHelper("homs_orgdifftemp");
		QFilter parentIdFilter = new QFilter("parentorg", "=", parentOrgId);
		// Pending rows under the same parent are always scanned, whatever the parent's status.
		DynamicObject[] orgDiffTempDyns = orgDiffTempHelper.query("id, index", new QFilter[]{parentIdFilter});
		for (DynamicObject orgDiffTempDyn : orgDiffTempDyns) {
			int index = orgDiffTempDyn.getInt("index");
			maxIndex = Math.max(maxIndex, index);
		}
		// Current-version children from haos_adminorgdetail are added only when the parent's
		// status is "E" or its enable field is "1". Both queries feed the same running maximum.
		if ("E".equals(parentOrgStauts) || parentOrgEnable.equals("1")) {
			HRBaseServiceHelper adminOrgDetailHelper = new HRBaseServiceHelper("haos_adminorgdetail");
			QFilter isCurrentVersionFilter = new QFilter("iscurrentversion", "=", "1");
			DynamicObject[] adminOrgDyns = adminOrgDetailHelper.query("id, index", new QFilter[]{parentIdFilter, isCurrentVersionFilter});
			for (DynamicObject adminOrgDyn : adminOrgDyns) {
				int index = adminOrgDyn.getInt("index");
				maxIndex = Math.max(maxIndex, index);
			}
		}
		// Example: sibling indexes 3, 7 and 12 give 13. With no siblings, maxIndex stays 0 and the
		// index becomes 1. A maximum of 99999 or more stays at 99999 instead of growing past it.
		if (maxIndex >= 99999) {
			iFormView.getModel().setValue("index", 99999);
		} else {
			iFormView.getModel().setValue("index", maxIndex + 1);
		}
	}

	/**
	 * Sets whether tobedisabledate can be edited from the saved flag, without touching the date
	 * itself. propChgForToBeDiableFlag, by contrast, also clears the date when the flag turns off.
	 */
	public static void setToBeDisableDateEnable(IFormView iFormView) {
		IDataModel model = iFormView.getModel();
		DynamicObject dataEntity = model.getDataEntity();
		boolean toBeDisableFlag = dataEntity.getBoolean("tobedisableflag");
		if (toBeDisableFlag) {
			iFormView.setEnable(Boolean.TRUE, "tobedisabledate");
		} else {
			iFormView.setEnable(Boolean.FALSE, "tobedisabledate");
		}
	}

	/**
	 * 城市过滤
	 *
	 * @param model 页面模型
	 */
	public static void setCityF7Filter(BeforeF7SelectEvent beforeF7SelectEvent, IDataModel model) {
		// The picker caption is replaced every time. A country filter is added only when
		// companyarea holds a record with a nonzero id; otherwise the city picker is not narrowed.
		beforeF7SelectEvent.getFormShowParameter().setCaption(ResManager.loadKDString("所在城市",
				"AdminorgFastChgPlugin_10", "odc-homs-formplugin"));
		DynamicObject compantArea = model.getDataEntity().getDynamicObject("companyarea");
		if (compantArea != null && compantArea.getLong("id") != 0L) {
			QFilter countryFilter = new QFilter("country", "=", compantArea.getLong("id"));
			beforeF7SelectEvent.getCustomQFilters().add(countryFilter);
		}
	}

	/**
	 * 所属地区变更事件
	 */
	public static void propChgForCountryArea(PropertyChangedArgs e, IDataModel model) {
		// 公司所属地区发生变化时, 所在城市清空
		if (Objects.nonNull(e.getChangeSet()[0].getOldValue())) {
			// The city is cleared only when an area was set before, so choosing an area for the
			// first time keeps any city already present.
			model.setValue("city", null);
		}
		// Only the first entry of the change set is read. The new area may be null, and in that
		// case no workplace lookup runs.
		DynamicObject compantarea = (DynamicObject) e.getChangeSet()[0].getNewValue();
		DynamicObject workplace = model.getDataEntity().getDynamicObject("workplace");
		// 工作地为空且公司所属地区不为空时, 如果配表查询出的工作地只有1个,则带出值
		if (Objects.isNull(workplace) && Objects.nonNull(compantarea)) {
			// Passes null city ids, so setWorkplace filters by country alone.
			setWorkplace(model, compantarea.getLong("id"), null);
		}
	}

	/**
	 * 所在城市变更事件
	 */
	public static void propChgForCity(PropertyChangedArgs e, IDataModel model) {
		// 公司所在城市发生变化时, 同步国家为对应所属地区
		DynamicObject city = (DynamicObject) e.getChangeSet()[0].getNewValue();
		// Clearing the city leaves the area and workplace as they are.
		if (Objects.isNull(city)) {
			// 清空城市, 不变其他
			return;
		}
		// Sets companyarea to the city's country id, which keeps area and city consistent when a
		// city is picked directly.
		model.setValue("companyarea", city.getLong("country.id"));
		DynamicObject workplace = model.getDataEntity().getDynamicObject("workplace");
		// 工作地为空时, 按城市及其下级城市过滤工作地
		if (Objects.isNull(workplace)) {
			DynamicObject countryObj = city.getDynamicObject("country");
			// The city list includes enabled divisions below the chosen city, so a workplace
			// assigned to a child city still matches.
			List<Long> curCityAndChildCityIds = queryCityIdList(city.getLong("id"));
			setWorkplace(model, countryObj.getLong("id"), curCityAndChildCityIds);
		}

	}

	/**
	 * Reads the city's longnumber, then collects the ids of enabled admin divisions matched
	 * against it with the ftlike operator. If nothing matches, it returns a one-element list
	 * holding the given id, so the workplace filter still has a city to use.
	 */
	private static List<Long> queryCityIdList(Long id) {
		HRBaseServiceHelper adminDivisionHelper = new HRBaseServiceHelper("bd_admindivision");
		QFilter idFilter = new QFilter("id", "=", id);
		DynamicObject longnumberObj = adminDivisionHelper.queryOriginalOne("longnumber", idFilter);
		QFilter qFilter = new QFilter("longnumber", "ftlike", longnumberObj.getString("longnumber")).and(new QFilter("enable", "=", "1"));
		DynamicObjectCollection collection = adminDivisionHelper.queryOriginalCollection("id", new QFilter[]{qFilter});
		if (!CollectionUtils.isEmpty(collection)) {
			return collection.stream().map(dy -> dy.getLong("id")).collect(Collectors.toList());
		}
		return Lists.newArrayList(id);
	}

	/**
	 * 设置工作地, 如果查询出来数据为1个, 则自动显示
	 */
	private static void setWorkplace(IDataModel model, long countryId, List<Long> cityIds) {
		// A workplace candidate must have status "C", be enabled and belong to the given country.
		QFilter statusFilter = new QFilter("status", "=", "C");
		QFilter enableFilter = new QFilter("enable", "=", "1");
		QFilter countryFilter = new QFilter("country", "=", countryId);
		List<QFilter> list = new ArrayList<>();
		list.add(statusFilter);
		list.add(enableFilter);
		list.add(countryFilter);

		// A null or empty city list adds no city condition, so the search covers the whole
		// country.
		if (!CollectionUtils.isEmpty(cityIds)) {
			list.add(new QFilter("city", "in", cityIds));
		}
		HRBaseServiceHelper helper = new HRBaseServiceHelper("hbss_workplace");
		DynamicObjectCollection cityColl = helper.queryOriginalCollection("id", list.toArray(new QFilter[list.size()]));
		// Only a single match is applied. Zero matches, or two or more, leave workplace unset for
		// the user to choose.
		if (!CollectionUtils.isEmpty(cityColl) && cityColl.size() == 1) {
			model.setValue("workplace", cityColl.get(0).get("id"));
		}
	}

	/**
	 * 待停用标识变更时, 控制待停用日期是否可编辑
	 */
	public static void propChgForToBeDiableFlag(PropertyChangedArgs e, IFormView view) {
		Boolean toBeDiableFlag = (Boolean) e.getChangeSet()[0].getNewValue();
		// Turning the flag off clears tobedisabledate before locking it, so a record no longer
		// pending disable keeps no date.
		if (toBeDiableFlag) {
			view.setEnable(Boolean.TRUE, "tobedisabledate");
		} else {
			view.getModel().setValue("tobedisabledate", null);
			view.setEnable(Boolean.FALSE, "tobedisabledate");
		}
	}

	/**
	 * 根据上级组织变化设置 组织顺序
	 */
	public static void propChgForParentOrg(PropertyChangedArgs e, IFormView view) {
		// Repeats the index calculation of setIndexBefore without the ischange check. When the
		// parent is cleared, the index is reset to 1 instead.
		DynamicObject parentOrgNewValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
		//  0 上级组织变为空值时, 组织顺序为默认值
		if (Objects.isNull(parentOrgNewValue)) {
			view.getModel().setValue("index", 1);
			return;
		}
		int maxIndex = 0;
		//  1 查询上级组织状态, 获取下级组织变更明细
		String parentOrgStauts = parentOrgNewValue.getString("status");
		String parentOrgEnable = parentOrgNewValue.getString("enable");
		long parentOrgId = parentOrgNewValue.getLong("id");
		HRBaseServiceHelper orgDiffTempHelper = new HRBaseServiceHelper("homs_orgdifftemp");
		QFilter parentIdFilter = new QFilter("parentorg", "=", parentOrgId);
		DynamicObject[] orgDiffTempDyns = orgDiffTempHelper.query("id, index", new QFilter[]{parentIdFilter});
		for (DynamicObject orgDiffTempDyn : orgDiffTempDyns) {
			int index = orgDiffTempDyn.getInt("index");
			maxIndex = Math.max(maxIndex, index);
		}
		//  2 查询上级组织当前版本的下级组织
		if ("E".equals(parentOrgStauts) || parentOrgEnable.equals("1")) {
			HRBaseServiceHelper adminOrgDetailHelper = new HRBaseServiceHelper("haos_adminorgdetail");
			QFilter isCurrentVersionFilter = new QFilter("iscurrentversion", "=", "1");
			DynamicObject[] adminOrgDyns = adminOrgDetailHelper.query("id, index", new QFilter[]{parentIdFilter, isCurrentVersionFilter});
			for (DynamicObject adminOrgDyn : adminOrgDyns) {
				int index = adminOrgDyn.getInt("index");
				maxIndex = Math.max(maxIndex, index);
			}
		}
		//  3 设置顺序
		if (maxIndex >= 99999) {
			view.getModel().setValue("index", 99999);
		} else {
			view.getModel().setValue("index", maxIndex + 1);
		}
	}

	/**
	 * Works in two steps. First it maps each entity id to its parent's adminorgtype id, leaving
	 * out entities with no parent or no parent type. Then one query over haos_adminorgtype turns
	 * type ids into standard type ids. Collectors.toMap throws IllegalStateException if two
	 * entities share an id.
	 */
	public static Map<Long, Long> getId4ParentOrgTypeStdIdMap(ExtendedDataEntity[] extendedDataEntities) {
		// 获取 key 为分录 id, value 为 上级组织类型 id 的 map
		Map<Long, Long> id4ParentOrgTypeMap = Arrays.stream(extendedDataEntities)
				.filter(ex -> Objects.nonNull(ex.getDataEntity().getDynamicObject("parentorg")))
				.filter(ex -> Objects.nonNull(ex.getDataEntity().getDynamicObject("parentorg.adminorgtype")))
				.collect(Collectors.toMap(ex -> ex.getDataEntity().getLong("id"),
						ex -> ex.getDataEntity().getLong("parentorg.adminorgtype.id")));
		// The values may repeat when several entities share a parent type; the in filter only
		// needs each one once.
		Collection<Long> orgTypeId = id4ParentOrgTypeMap.values();
		//获取组织类型标准类型id
		HRBaseServiceHelper adminOrgTypeHelper = new HRBaseServiceHelper("haos_adminorgtype");
		QFilter orgTypeFilter = new QFilter("id", "in", orgTypeId);
		DynamicObject[] adminOrgTypeDyn = adminOrgTypeHelper.query("id, adminorgtypestd", new QFilter[]{orgTypeFilter});
		// key => 组织类型id  value => 组织标准类型id
		Map<Long, Long> orgType4StdIdMap = Arrays.stream(adminOrgTypeDyn).collect(Collectors.toMap(dyn -> dyn.getLong("id"), dyn -> dyn.getLong("adminorgtypestd.id")));
		// 遍历组织 id 为 key 的 map, 获取组织类型, 组织标准类型
		Map<Long, Long> id4ParentOrgTypeStdIdMap = Maps.newHashMapWithExpectedSize(extendedDataEntities.length);
		for (Map.Entry<Long, Long> id4ParentOrgTypeEntry : id4ParentOrgTypeMap.entrySet()) {
			Long parentOrgTypeStdId = id4ParentOrgTypeEntry.getValue();
			Long id = id4ParentOrgTypeEntry.getKey();
			// A type id that has no row in the haos_adminorgtype result leaves a null value for
			// that entity id.
			Long adminOrgTypeStdId = orgType4StdIdMap.get(parentOrgTypeStdId);
			id4ParentOrgTypeStdIdMap.put(id, adminOrgTypeStdId);
		}
		return id4ParentOrgTypeStdIdMap;
	}

	/**
	 * Keys of the result are parent org ids, not entity ids, so callers look up each entity's
	 * parentorg.id. Unlike getId4ParentOrgTypeStdIdFromMasterMap, entities without a parent are
	 * not filtered out before their ids are collected.
	 */
	public static Map<Long, Long> getId4AdminOrgTypeStdIdMap(ExtendedDataEntity[] extendedDataEntities) {
		Set<Long> parentOrgIdSet = Arrays.stream(extendedDataEntities).map(ex -> ex.getDataEntity().getLong("parentorg.id")).collect(Collectors.toSet());
		HRBaseServiceHelper adminOrgHelper = new HRBaseServiceHelper("haos_adminorgdetail");
		QFilter idFilter = new QFilter("id", "in", parentOrgIdSet);
		DynamicObject[] adminOrgDyn = adminOrgHelper.query("id, adminorgtype", new QFilter[]{idFilter});
		//组织id => 组织标准类型id
		Map<Long, Long> id4AdminOrgTypeStdIdMap = Arrays.stream(adminOrgDyn)
				.collect(Collectors.toMap(dyn -> dyn.getLong("id"), dyn -> dyn.getLong("adminorgtype.adminorgtypestd.id")));
		return id4AdminOrgTypeStdIdMap;
	}

	/**
	 * 根据正式表组织查询上级组织组织标准类型
	 *
	 * @param extendedDataEntities 保存的组织扩展数据对象
	 */
	public static Map<Long, Long> getId4ParentOrgTypeStdIdFromMasterMap(ExtendedDataEntity[] extendedDataEntities) {
		// Only entities with a parent contribute ids. Parents not found in haos_adminorgdetail get
		// no key, so a lookup for them returns null.
		Set<Long> parentOrgIdSet = Arrays.stream(extendedDataEntities)
				.filter(dyn -> Objects.nonNull(dyn.getDataEntity().getDynamicObject("parentorg")))
				.map(ex -> ex.getDataEntity().getLong("parentorg.id")).collect(Collectors.toSet());
		HRBaseServiceHelper adminOrgDetailHelper = new HRBaseServiceHelper("haos_adminorgdetail");
		QFilter idFilter = new QFilter("id", "in", parentOrgIdSet);
		DynamicObject[] adminOrgDyns = adminOrgDetailHelper.query("id, adminorgtype", new QFilter[]{idFilter});
		Map<Long, Long> id4adminOrgStdIdFromMasterMap = Arrays.stream(adminOrgDyns)
				.collect(Collectors.toMap(dyn -> dyn.getLong("id"), dyn -> dyn.getLong("adminorgtype.adminorgtypestd.id")));
		return id4adminOrgStdIdFromMasterMap;
	}

	/**
	 * 查询全部组织及其上级组织, 封装成 CycleOrgBean 用于判断是否有环
	 *
	 * @return key:  orgId  value: orgId = key 对应的 以 coopOrgIds 为单位的 CycleOrgBean 集合
	 */
	public static Map<Long, List<CycleOrgBean>> getOrgId4NodesMap(ExtendedDataEntity[] extendedDataEntities) {
		//查询全部组织及其上级组织
		HRBaseServiceHelper orgDiffTempHelper = new HRBaseServiceHelper("homs_orgdifftemp");
		// The "1 = 1" filter matches every homs_orgdifftemp row, not only the saved entities, so a
		// cycle check sees all pending records. The entities only set the list's initial capacity.
		DynamicObject[] orgDiffTempDyns = orgDiffTempHelper.query("id, parentorg", new QFilter[]{new QFilter("1", "=", 1)});
		List<CycleOrgBean> allOrgList = Lists.newArrayListWithCapacity(extendedDataEntities.length);
		Arrays.stream(orgDiffTempDyns).forEach(dy -> allOrgList.add(new CycleOrgBean(dy.getLong("id"), dy.getLong("parentorg.id"))));
		// Grouping by orgId keys each list by the organization id, and each list holds that row's
		// org and parent pair.
		Map<Long, List<CycleOrgBean>> allCyCleMap = allOrgList.stream().collect(Collectors.groupingBy(CycleOrgBean::getOrgId, Collectors.toList()));
		return allCyCleMap;
	}

	/**
	 * Builds the same org-to-parent pair for a record being saved, with the parent stored as
	 * coopOrgId, so it can be checked together with the pairs from getOrgId4NodesMap.
	 */
	public static CycleOrgBean assembleCurrentCycleOrg(Long orgId, Long parentOrgId) {
		CycleOrgBean cycleOrg = new CycleOrgBean();
		cycleOrg.setOrgId(orgId);
		cycleOrg.setCoopOrgId(parentOrgId);
		return cycleOrg;
	}

	/**
	 * 获取存在于正式表的上级组织id
	 */
	public static Set<Long> getParentOrgExistFromMasterIdSet(Set<Long> parentOrgIdSet) {
		HRBaseServiceHelper adminOrgDetailHelper = new HRBaseServiceHelper("haos_adminorgdetail");
		QFilter idFilter = new QFilter("id", "in", parentOrgIdSet);
		// Returns only those input ids that have a row in haos_adminorgdetail; ids with no row are
		// dropped.
		DynamicObject[] adminOrgDyns = adminOrgDetailHelper.query("id", new QFilter[]{idFilter});
		Set<Long> orgExistFromMasterIdSet = Arrays.stream(adminOrgDyns).map(dyn -> dyn.getLong("id")).collect(Collectors.toSet());
		return orgExistFromMasterIdSet;
	}

	/**
	 * 根据存在于正式表中的上级组织id, 获取审核状态为 B、D 的处理单中该上级组织的下级组织名称
	 *
	 * @param parentOrgExistFromMasterIdSet : 存在于正式表中的上级组织id
	 */
	public static Map<Long, List<String>> getParentId4NameListFromApplyingMap(Set<Long> parentOrgExistFromMasterIdSet) {
		//组织批量变更处理单
		HRBaseServiceHelper orgBatchChgBillHelper = new HRBaseServiceHelper("homs_orgbatchchgbill");
		QFilter auditStatusFilter = new QFilter("auditstatus", "in", Arrays.asList("B", "D"));
		// Bills in audit status B or D are collected first, and their ids then restrict the entry
		// query.
		DynamicObject[] orgBatchChgBillDyns = orgBatchChgBillHelper.query("id", new QFilter[]{auditStatusFilter});
		Set<Long> applyingBillIdSet = Arrays.stream(orgBatchChgBillDyns).map(dyn -> dyn.getLong("id")).collect(Collectors.toSet());
		HRBaseServiceHelper batchOrgEntityHelper = new HRBaseServiceHelper("homs_batchorgentity");
		QFilter applyingBillFilter = new QFilter("billid", "in", applyingBillIdSet);
		// Entries are matched on the parent's boid field against the given master-table parent
		// ids.
		QFilter parentIdFilter = new QFilter("parentorg.boid", "in", parentOrgExistFromMasterIdSet);
		//流程中处理单对应分录下级组织
		DynamicObject[] batchOrgEntityDyns = batchOrgEntityHelper.query("id, name, parentorg.boid", new QFilter[]{applyingBillFilter, parentIdFilter});

		//获取以上级组织 id 为 key, 处理单下级组织集合为 value 的 map
		Map<Long, List<String>> parentId4NameListFromApplyingMap = Maps.newHashMapWithExpectedSize(batchOrgEntityDyns.length);
		//遍历处理单下级
		Arrays.stream(batchOrgEntityDyns).forEach(dyn -> {
			String name = dyn.getString("name");
			long parentBoId = dyn.getLong("parentorg.boid");
			// getOrDefault followed by put groups names per parent. Duplicate names are kept, so a
			// name that appears twice under one parent is listed twice.
			List<String> nameListFromApplying = parentId4NameListFromApplyingMap.getOrDefault(parentBoId, new ArrayList<>());
			nameListFromApplying.add(name);
			parentId4NameListFromApplyingMap.put(parentBoId, nameListFromApplying);
		});
		return parentId4NameListFromApplyingMap;
	}

	/**
	 * 根据存储的下级组织名称和存在于正式表的上级组织id获取, 正式表中占用的组织名称
	 *
	 * @param parentOrgIdSet 存在于正式表中的上级组织id
	 */
	public static Map<String, List<DynamicObject>> getName4AdminOrgFromMasterListMap(ExtendedDataEntity[] extendedDataEntities, Set<Long> parentOrgIdSet) {
		//所有下级组织名称
		Set<String> nameSet = Arrays.stream(extendedDataEntities).map(ex -> ex.getDataEntity().getString("name")).collect(Collectors.toSet());
		//查询正式表中名称重复且上级组织在指定上级组织id集合中的组织
		HRBaseServiceHelper adminOrgDetailHelper = new HRBaseServiceHelper("haos_adminorgdetail");
		QFilter enableFilter = new QFilter("enable", "=", "1");
		QFilter nameFilter = new QFilter("name", "in", nameSet);
		QFilter parentOrgFilter = new QFilter("parentorg.boid", "in", parentOrgIdSet);
		//非当前版本为条件
		QFilter isCurrentVersionFilter = new QFilter("iscurrentversion", "=", "0");
		// Fetches enabled rows with iscurrentversion "0" whose name is among the saved names and
		// whose parent boid is in the set. Rows with empty names are then dropped, and the rest
		// are grouped by name, so each key maps to every matching row.
		DynamicObject[] adminOrgDyns = adminOrgDetailHelper.query("id, name, parentorg, bsled", new QFilter[]{enableFilter, nameFilter, parentOrgFilter, isCurrentVersionFilter});
		//name => 查询出的重复名称在正式表组织中对应的数据
		return Arrays.stream(adminOrgDyns).filter(dyn -> HRStringUtils.isNotEmpty(dyn.getString("name"))).collect(Collectors.groupingBy(dyn -> dyn.getString("name")));
	}

	/**
	 * 获取当前表中上级组织为 parentOrgIdSet 中的一个组织, 且不属于本次保存数据的下级组织名称集合map(上级组织id => nameList)
	 *
	 * @param parentOrgIdSet 存在于正式表中的上级组织id 集合
	 */
	public static Map<Long, List<String>> getParentId4NameListFromCurMap(ExtendedDataEntity[] extendedDataEntities, Set<Long> parentOrgIdSet) {
		//本次保存的组织 id
		Set<Long> idSet = Arrays.stream(extendedDataEntities).map(ex -> ex.getDataEntity().getLong("id")).collect(Collectors.toSet());
		// The ids of this save are used below to skip each record's own stored copy, so a record
		// is not counted against itself.
		HRBaseServiceHelper orgDiffTempHelper = new HRBaseServiceHelper("homs_orgdifftemp");
		//上级组织 id 为 存在于正式表中的上级组织id 集合中的一个即可
		QFilter parentOrgIdFilter = new QFilter("parentorg", "in", parentOrgIdSet);
		DynamicObject[] orgDiffTempDyns = orgDiffTempHelper.query("id, name, parentorg", new QFilter[]{parentOrgIdFilter});
		//获取上级组织 id => 其下级组织名称集合
		Map<Long, List<String>> parentId4NameListFromCurMap = Maps.newHashMapWithExpectedSize(parentOrgIdSet.size());

		Arrays.stream(orgDiffTempDyns).filter(dyn -> !idSet.contains(dyn.getLong("id"))).forEach(dyn -> {
			long parentOrgId = dyn.getLong("parentorg.id");
			// Names are grouped under each parent's id, and a repeated name under the same parent
			// appears more than once.
			List<String> nameList = parentId4NameListFromCurMap.getOrDefault(parentOrgId, new ArrayList<>());
			nameList.add(dyn.getString("name"));
			parentId4NameListFromCurMap.put(parentOrgId, nameList);
		});
		return parentId4NameListFromCurMap;
	}

	/**
	 * 根据保存/编辑的组织信息获取 key:上级组织 value :  该上级组织的下级组织名称集合 map
	 */
	public static Map<Long, List<String>> getParentId4NameListFromTempMap(ExtendedDataEntity[] extendedDataEntities) {
		//获取以上级组织 id 为 key, 保存的组织信息所得的组织名称为 value 的 map
		Map<Long, List<String>> parentId4NameListFromTempMap = Maps.newHashMapWithExpectedSize(extendedDataEntities.length);
		// Entities without a parent are skipped. Names are listed per parent with repeats kept, so
		// two saved records named X under parent 5 give 5 -> [X, X] and a clash within one save
		// stays visible.
		Arrays.stream(extendedDataEntities).forEach(ex -> {
			DynamicObject dataEntity = ex.getDataEntity();
			DynamicObject parentOrgDyn = dataEntity.getDynamicObject("parentorg");
			//  1.0 遍历保存/编辑至本地的新组织, 如果上级组织为空则跳过
			if (Objects.nonNull(parentOrgDyn)) {
				// 1.1 获取上级组织, 以上级组织为key, 下级组织名称为value, 的map
				long parentId = parentOrgDyn.getLong("id");
				String name = dataEntity.getString("name");
				List<String> nameListFromTemp = parentId4NameListFromTempMap.getOrDefault(parentId, new ArrayList<>());
				nameListFromTemp.add(name);
				parentId4NameListFromTempMap.put(parentId, nameListFromTemp);
			}
		});
		return parentId4NameListFromTempMap;
	}

	/**
	 * 设置顺序字段的tips
	 */
	public static void setTips(IFormView iFormView) {
		Tips tips = new Tips();
		// Asks the hrcs service for prompt strings for the index field of homs_orgdifftemp,
		// passing the current entity. The result is cast to List<String>, and only its first
		// string is used.
		List<String> tipsStr = (List<String>) HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSService", "queryPromptForString", new Object[]{"homs_orgdifftemp", "index", iFormView.getModel().getDataEntity()});
		if (!CollectionUtils.isEmpty(tipsStr)) {
			tips.setContent(new LocaleString(tipsStr.get(0)));
			tips.setType("text"); //弹出框类型
			tips.setTriggerType("hover"); //触发类型
			tips.setIsConfirm(false);//是否确认
			tips.setShowIcon(true);//是否显示图标
			// The tip is attached only when the service returned at least one string and the index
			// control exists as a TipsSupport.
			TipsSupport control = (TipsSupport) iFormView.getControl("index");
			if (control != null) {
				control.addTips(tips);
			}
		}
	}
}
