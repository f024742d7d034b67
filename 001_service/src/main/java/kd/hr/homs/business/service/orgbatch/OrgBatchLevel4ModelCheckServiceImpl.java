/*
 * Checks each entry row of a batch organization-change bill against the four-level model rules on
 * which admin-org types may sit above or below one another, and returns one CalibratorBean message
 * per violation. check first calls initCheckParam, which fills the instance fields with lookup
 * maps built from the cache model and from database queries. The per-row checks then only read
 * those maps. Parent checks compare a row's parent against its historical type, its type in this
 * batch and its type in other in-flight bills. Child checks compare against effective child
 * records and in-flight child entries. Since the maps live in fields, concurrent check calls on
 * one instance would overwrite each other's lookups.
 */
package kd.hr.homs.business.service.orgbatch;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.service.adminorg.bean.Pair;
import kd.hr.haos.common.constants.masterdata.AdminOrgType;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.helper.OrgBatchBillCheckHelper;
import kd.hr.homs.business.service.validcommon.IOrgBatchBillCheckService;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckCacheModel;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckConstants;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckDto;
import kd.hr.homs.common.enums.EntryEntityEnum;
import kd.hr.homs.common.model.CalibratorBean;

/**
 * 批量组织单据的四级模型规则校验
 */
public class OrgBatchLevel4ModelCheckServiceImpl implements IOrgBatchBillCheckService {

    /**
     * 行政组织类型Id：行政组织类型stdId
     */

    private Map<Long, Long> parentOrgTypeStdIdMap;
    /**
     * 其他在途单据：组织Id：行政组织类型stdId及单据编号
     */
    private Map<Long, Map<String, String>> billOrgIdTypeStdIdMap;
    /**
     * 上级行政组织id：行政组织类型stdId:生效时间期间
     */
    private Map<Long, Map<Long, Pair<Date, Date>>> adminLowerOrgIdTypeStdMap;
    /**
     * 业务单据：org：行政组织类型stdId:单据编号
     */
    private Map<Long, Map<Long, Set<String>>> billLowerOrgIdTypeStdMap;

    /**
     * 行政组织类别名称
     */
    private Map<String, String> adminOrgTypeNameMap;

    /**
     * 数据源组织信息：orgId：stdId
     */
    private Map<Long, Long> orgIdOrgTypeIdMap;

    /**
     * Keyed by parent boid; each value carries the parent's type id and a start/end period from
     * the helper, and checkAboveLevel4Model turns that type id into a stdId through
     * parentOrgTypeStdIdMap.
     */
    private Map<Long, OrgLevel4ModelCheckServiceImpl.OrgAboveLevel4ModelParam> parentAdminStdTypeByBoId;
    /**
     * Set in check from the cache model; checkLowerLevel4Model uses it as the start of the
     * fallback period shown in its messages.
     */
    private Date effectDate;

    /**
     * Loops over every entry key except the disable tab and checks every row in it, so messages
     * come out grouped by entry key and then by row order. Returns an empty list when nothing
     * breaks a rule.
     */
    @Override
    public List<CalibratorBean> check(DynamicObject targetObject, OrgBatchCheckCacheModel cacheModel) {
        List<CalibratorBean> result = new ArrayList<>();
        // 取单据的所属组织，未设置时取缓存模型中的组织
        initCheckParam(cacheModel,
                targetObject.getLong("org.id") != 0 ? targetObject.getLong("org.id") : cacheModel.getOrgId());
        // Gives the tab name that prefixes each message; rows are looked up by entry key, and the
        // name only labels the result.
        Map<String, String> multiEntryNameMap = OrgBatchBillCheckHelper.assembleMultiEntryName();
        List<String> entryKeys = EntryEntityEnum.getEntryKeys();
        // Must be assigned before the row loop, because checkLowerLevel4Model reads the field
        // rather than the cache model.
        effectDate = cacheModel.getEffectDate();

        for (String entryKey : entryKeys) {
            if (HRStringUtils.equals(entryKey, EntryEntityEnum.disableEntry.getEntryKey())) {
                // 作废页签不需要校验
                continue;
            }
            DynamicObjectCollection orgColl = targetObject.getDynamicObjectCollection(entryKey);
            String entryName = multiEntryNameMap.get(entryKey);
            for (DynamicObject dynamicObject : orgColl) {
                checkLevel4Model(entryKey, entryName, result, dynamicObject);
            }
        }
        return result;
    }

    /**
     * Picks the checks by the type standard number; any other number falls to default and adds no
     * message. Every row must carry adminorgtype, and the switch cannot take a null number.
     */
    private void checkLevel4Model(String entryKey, String entryName, List<CalibratorBean> result, DynamicObject dynamicObject) {
        DynamicObject orgtype = dynamicObject.getDynamicObject("adminorgtype");
        String orgtypeStdNumber = orgtype.getString("adminorgtypestd.number");
        switch (orgtypeStdNumber) {
            case "1010_S": {
                //集团：校验上级
                checkAboveLevel4Model(entryName, result, dynamicObject);
                break;
            }
            case "1020_S": {
                //公司：校验上级和下级
                checkAboveLevel4Model(entryName, result, dynamicObject);
                checkLowerLevel4Model(entryKey, entryName, result, dynamicObject);
                break;
            }
            case "1040_S": {
                // 部门：校验下级
                checkLowerLevel4Model(entryKey, entryName, result, dynamicObject);
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * For group and company rows, runs up to three independent parent checks, and each one can add
     * its own message: the parent's type over its history period, the parent's type as recorded in
     * this batch, and the parent's type in another in-flight bill. The root boid short-circuits
     * all three.
     */
    private void checkAboveLevel4Model(String entryName, List<CalibratorBean> result, DynamicObject dynamicObject) {
        Long orgBoId = dynamicObject.getLong("adminorg.boid");
        if (100000L == orgBoId) {
            // 根组织不需要校验
            return;
        }

        DynamicObject orgtype = dynamicObject.getDynamicObject("adminorgtype");
        Long orgtypeStdId = orgtype.getLong("adminorgtypestd.id");
        // 上级为临时版本时不按历史期间校验

        DynamicObject parentOrg = dynamicObject.getDynamicObject("parentorg");
        Long parentOrgId = parentOrg.getLong("id");
        Long parentOrgBoId = parentOrg.getLong("boid");
        Object orgName = dynamicObject.get("name");

        if (AdminOrgType.GROUP.getId() == orgtypeStdId) {
            // 1.上级类型必须在集团允许的上级范围内
            OrgLevel4ModelCheckServiceImpl.OrgAboveLevel4ModelParam orgAboveLevel4ModelParam = parentAdminStdTypeByBoId.get(parentOrgBoId);
            // The historical type is found in two steps: parent boid to the helper's param, then
            // the param's type id to a stdId through parentOrgTypeStdIdMap. The message shows the
            // param's start and end times as the failing period.
            if (!EnumHisDataVersionStatus.TEMP.getStatus().equals(parentOrg.getString("datastatus"))) {
                // 集团上级在历史期间中的类型不在允许范围内
                if (orgAboveLevel4ModelParam != null
                        && !OrgBatchCheckConstants.LEVEL4_ABOVE_GROUP.contains(parentOrgTypeStdIdMap.get(orgAboveLevel4ModelParam.getType()))) {
                    result.add(new CalibratorBean("OrgBatchLevel4ModelCheckServiceImpl_1",
                            "[%s]页签下[%s]：行政组织类型[%s]的上级行政组织类型只能为%s，在[%s]期间不满足规则,请修改",
                            entryName, orgName, orgtype.getString("name"), adminOrgTypeNameMap.get("level4_above_group"), OrgBatchBillCheckHelper.getTimeSpan(orgAboveLevel4ModelParam.getStartTime(), orgAboveLevel4ModelParam.getEndTime())));
                }
            }

            // orgIdOrgTypeIdMap only holds orgs that are rows of this batch and is keyed by org
            // id, not boid. A parent edited in the same bill is therefore judged by the type
            // recorded for it in the batch, and no period is shown.
            if (orgIdOrgTypeIdMap.get(parentOrgId) != null
                    && !OrgBatchCheckConstants.LEVEL4_ABOVE_GROUP.contains(orgIdOrgTypeIdMap.get(parentOrgId))) {
                result.add(new CalibratorBean("OrgBatchLevel4ModelCheckServiceImpl_1",
                        "[%s]页签下[%s]：行政组织类型[%s]的上级行政组织类型只能为%s，请修改",
                        entryName, orgName, orgtype.getString("name"), adminOrgTypeNameMap.get("level4_above_group")));
            }

        }

        // Same three-way check as the group branch, but against LEVEL4_ABOVE_COMPANY and the
        // level4_above_company label.
        if (AdminOrgType.COMPANY.getId() == orgtypeStdId) {
            // 2.上级必须是公司以上级别
            OrgLevel4ModelCheckServiceImpl.OrgAboveLevel4ModelParam orgAboveLevel4ModelParam = parentAdminStdTypeByBoId.get(parentOrgBoId);
            if (!EnumHisDataVersionStatus.TEMP.getStatus().equals(parentOrg.getString("datastatus"))) {
                // 上级在历史期间中的类型不在允许范围内
                if (orgAboveLevel4ModelParam != null
                        && !OrgBatchCheckConstants.LEVEL4_ABOVE_COMPANY.contains(parentOrgTypeStdIdMap.get(orgAboveLevel4ModelParam.getType()))) {
                    result.add(new CalibratorBean("OrgBatchLevel4ModelCheckServiceImpl_1",
                            "[%s]页签下[%s]：行政组织类型[%s]的上级行政组织类型只能为%s，在[%s]期间不满足规则,请修改",
                            entryName, orgName, orgtype.getString("name"), adminOrgTypeNameMap.get("level4_above_company"), OrgBatchBillCheckHelper.getTimeSpan(orgAboveLevel4ModelParam.getStartTime(), orgAboveLevel4ModelParam.getEndTime())));
                }
            }

            if (orgIdOrgTypeIdMap.get(parentOrgId) != null
                    && !OrgBatchCheckConstants.LEVEL4_ABOVE_COMPANY.contains(orgIdOrgTypeIdMap.get(parentOrgId))) {
                result.add(new CalibratorBean("OrgBatchLevel4ModelCheckServiceImpl_1",
                        "[%s]页签下[%s]：行政组织类型[%s]的上级行政组织类型只能为%s，请修改",
                        entryName, orgName, orgtype.getString("name"), adminOrgTypeNameMap.get("level4_above_company")));
            }
        }
        // 判断其他在途单据中的上级是否满足此规则
        Long parentorgId = dynamicObject.getLong("parentorg.id");
        // billOrgIdTypeStdIdMap stores its values as strings, so the parent's stdId is parsed back
        // with Long.valueOf before the membership test; the bill number comes from the same inner
        // map.
        if (billOrgIdTypeStdIdMap.containsKey(parentorgId)) {
            if (AdminOrgType.GROUP.getId() == orgtypeStdId
                    && !OrgBatchCheckConstants.LEVEL4_ABOVE_GROUP.contains(Long.valueOf(billOrgIdTypeStdIdMap.get(parentorgId).get("typeStdId")))) {
                // 1.上级类型必须在集团允许的上级范围内
                result.add(new CalibratorBean("OrgBatchLevel4ModelCheckServiceImpl_2",
                        "[%s]页签下[%s]：行政组织类型[%s]的上级行政组织类型只能为%s，目前有在途单[%s]数据不满足，请修改",
                        entryName, orgName, orgtype.getString("name"), adminOrgTypeNameMap.get("level4_above_group"), billOrgIdTypeStdIdMap.get(parentorgId).get("billNo")));
            }
            if (AdminOrgType.COMPANY.getId() == orgtypeStdId
                    && !OrgBatchCheckConstants.LEVEL4_ABOVE_COMPANY.contains(Long.valueOf(billOrgIdTypeStdIdMap.get(parentorgId).get("typeStdId")))) {
                result.add(new CalibratorBean("OrgBatchLevel4ModelCheckServiceImpl_2",
                        "[%s]页签下[%s]：行政组织类型[%s]的上级行政组织类型只能为%s，目前有在途单[%s]数据不满足，请修改",
                        entryName, orgName, orgtype.getString("name"), adminOrgTypeNameMap.get("level4_above_company"), billOrgIdTypeStdIdMap.get(parentorgId).get("billNo")));
            }
        }


    }


    /**
     * Rows on the add tab are skipped, since a new org has no children yet. Existing children are
     * looked up by boid and in-flight children by org id, matching the keys their maps were built
     * with. A company or department row gets at most one message from each source when any child
     * type lies outside its allowed set.
     */
    private void checkLowerLevel4Model(String entryKey, String entryName, List<CalibratorBean> result, DynamicObject dynamicObject) {
        if (HRStringUtils.equals(entryKey, EntryEntityEnum.addEntry.getEntryKey())) {
            // 新增数据没有下级, 不需要校验
            return;
        }
        DynamicObject orgtype = dynamicObject.getDynamicObject("adminorgtype");
        Long orgtypeStdId = orgtype.getLong("adminorgtypestd.id");
        Object orgName = dynamicObject.get("name");
        // Keys are parent boids, because queryAdminLowerOrgIdTypestdMap groups detail records by
        // parentorg.id after filtering that field by ownBoIdSet.
        Map<Long, Pair<Date, Date>> sets = adminLowerOrgIdTypeStdMap.get(dynamicObject.getLong("adminorg.boid"));
        if (!CollectionUtils.isEmpty(sets)) {
            if (AdminOrgType.COMPANY.getId() == orgtypeStdId && sets != null
                    && !OrgBatchCheckConstants.LEVEL4_LOWER_COMPANY.containsAll(sets.keySet())) {
                // 1.下级必须是公司以下级别
                String timeSpan = null;
                // The period shown is the span recorded under key 1010L if the child map has one.
                // Otherwise it runs from effectDate to the helper's lastDate. For example,
                // children under keys 1010L and another disallowed key print the 1010L span.
                if (sets.get(1010L) != null) {
                    timeSpan = OrgBatchBillCheckHelper.getTimeSpan(sets.get(1010L).getKey(), sets.get(1010L).getValue());
                } else {
                    timeSpan = OrgBatchBillCheckHelper.getTimeSpan(effectDate, OrgBatchBillCheckHelper.lastDate);
                }
                result.add(new CalibratorBean("OrgBatchLevel4ModelCheckServiceImpl_3",
                        "[%s]页签下[%s]：行政组织类型[%s]的下级行政组织类型只能为%s，在[%s]期间不满足规则,请修改",
                        entryName, orgName, orgtype.getString("name"), adminOrgTypeNameMap.get("level4_lower_company"), timeSpan));
            }
            if (AdminOrgType.DEPARTMENT.getId() == orgtypeStdId && sets != null
                    && !OrgBatchCheckConstants.LEVEL4_LOWER_DEPT.containsAll(sets.keySet())) {
                // 2.下级类型必须在部门允许的下级范围内
                String timeSpan = null;
                // Same choice of period as the company branch, but keyed on 1020L.
                if (sets.get(1020L) != null) {
                    timeSpan = OrgBatchBillCheckHelper.getTimeSpan(sets.get(1020L).getKey(), sets.get(1020L).getValue());
                } else {
                    timeSpan = OrgBatchBillCheckHelper.getTimeSpan(effectDate, OrgBatchBillCheckHelper.lastDate);
                }
                result.add(new CalibratorBean("OrgBatchLevel4ModelCheckServiceImpl_3",
                        "[%s]页签下[%s]：行政组织类型[%s]的下级行政组织类型只能为%s，在[%s]期间不满足规则,请修改",
                        entryName, orgName, orgtype.getString("name"), adminOrgTypeNameMap.get("level4_lower_dept"), timeSpan));
            }
        }
        //判断在途单据中的下级
        Map<Long, Set<String>> billLowerTypeStdSet = billLowerOrgIdTypeStdMap.get(dynamicObject.getLong("adminorg.id"));
        // Every org in ownOrgIdSet has an entry here, possibly an empty map, so an empty map means
        // no in-flight bill places a child under this org.
        if (!CollectionUtils.isEmpty(billLowerTypeStdSet)) {
            // The company message lists only the bill numbers stored under key 1010L, joined by
            // commas.
            if (AdminOrgType.COMPANY.getId() == orgtypeStdId
                    && !OrgBatchCheckConstants.LEVEL4_LOWER_COMPANY.containsAll(billLowerTypeStdSet.keySet())) {
                // 1.下级必须是公司以下级别
                result.add(new CalibratorBean("OrgBatchLevel4ModelCheckServiceImpl_4",
                        "[%s]页签下[%s]：行政组织类型[%s]的下级行政组织类型只能为%s，目前有在途单[%s]数据不满足，请修改",
                        entryName, orgName, orgtype.getString("name"), adminOrgTypeNameMap.get("level4_lower_company"), billLowerTypeStdSet.get(1010L).stream().collect(Collectors.joining(","))));
            }
            // The department message lists bill numbers from every child type outside
            // LEVEL4_LOWER_DEPT. For example, {allowed: {B1}, disallowed: {B2, B3}} prints B2 and
            // B3 in set order, while B1 is left out.
            if (AdminOrgType.DEPARTMENT.getId() == orgtypeStdId
                    && !OrgBatchCheckConstants.LEVEL4_LOWER_DEPT.containsAll(billLowerTypeStdSet.keySet())) {
                // 2.下级类型必须在部门允许的下级范围内
                result.add(new CalibratorBean("OrgBatchLevel4ModelCheckServiceImpl_4",
                        "[%s]页签下[%s]：行政组织类型[%s]的下级行政组织类型只能为%s，目前有在途单[%s]数据不满足，请修改",
                        entryName, orgName, orgtype.getString("name"), adminOrgTypeNameMap.get("level4_lower_dept"), billLowerTypeStdSet.entrySet().stream()
                                .filter(e -> !OrgBatchCheckConstants.LEVEL4_LOWER_DEPT.contains(e.getKey()))
                                .flatMap(e -> e.getValue().stream()).collect(Collectors.joining(","))));
            }

        }
    }

    /**
     * Builds every lookup field that the row checks read, from the enabled-org list, other bills
     * in the cache model and several queries. buOrgId only affects which type names label the
     * messages.
     */
    private void initCheckParam(OrgBatchCheckCacheModel cacheModel, long buOrgId) {
        // 待比较的组织数据
        List<OrgBatchCheckDto> ownEnableOrgList = cacheModel.getOwnEnableOrgList();
        // 库里面需要比较的组织id
        Set<Long> ownBoIdSet = Sets.newHashSetWithExpectedSize(10);
        Set<Long> ownOrgIdSet = Sets.newHashSetWithExpectedSize(10);
        // 数据源的行政组织Id和行政组织类别stdId
        Map<Long, Long> orgIdOrgTypeIdMap = Maps.newHashMapWithExpectedSize(ownEnableOrgList.size());
        // 需要比较的上级boId
        Set<Long> oweParentBoIdSet = Sets.newHashSetWithExpectedSize(10);
        for (OrgBatchCheckDto dto : ownEnableOrgList) {
            Long orgBoId = dto.getOrgBoId();
            // Rows whose boid the helper reports as missing are left out of every set and map.
            // They get no existing or in-flight children, and they cannot act as in-batch parents.
            if (!OrgBatchBillCheckHelper.isMissingOrgId(orgBoId)) {
                Long orgId = dto.getOrgId();
                ownBoIdSet.add(orgBoId);
                ownOrgIdSet.add(orgId);
                oweParentBoIdSet.add(dto.getParentOrgBoId());
                orgIdOrgTypeIdMap.put(orgId, dto.getOrgTypeStdId());
            }
        }

        // 查询上级组织在历史期间中的类型
        parentAdminStdTypeByBoId = OrgBatchBillCheckHelper.getParentAdminStdTypeByBoId(oweParentBoIdSet, cacheModel.getEffectDate());
        // Maps type ids to type stdIds; it translates the type held in parentAdminStdTypeByBoId.
        parentOrgTypeStdIdMap = OrgBatchBillCheckHelper.queryOrgTypeTypeStdIdMap();
        // 其他在途单据上的行政组织stdid
        billOrgIdTypeStdIdMap = assembleOrgIdTypeStdIdMap(cacheModel);
        // 查询底下是否有存在的组织
        adminLowerOrgIdTypeStdMap = queryAdminLowerOrgIdTypestdMap(ownBoIdSet, cacheModel.getEffectDate());
        // 查询底下是否有在途的组织
        billLowerOrgIdTypeStdMap = queryBillLowerOrgIdTypestdMap(cacheModel.getCurrentBillId(), ownOrgIdSet);
        // 查询行政组织类别
        adminOrgTypeNameMap = OrgBatchBillCheckHelper.queryAdminOrgTypeNameMap(buOrgId);
        // 完成前置参数准备
        this.orgIdOrgTypeIdMap = orgIdOrgTypeIdMap;
    }

    /**
     * 找出其他单据的所有组织
     */
    private Map<Long, Map<String, String>> assembleOrgIdTypeStdIdMap(OrgBatchCheckCacheModel cacheModel) {
        // Maps each org id in another bill to its type stdId, as a string, and to a bill number.
        // If one org appears in several other bills, the last type id put for it wins.
        Map<Long, Long> orgIdOrgtypeIdMap = new HashMap<>(16);
        // 排除当前单据，取其他单据中的组织数据
        for (OrgBatchCheckDto dto : cacheModel.getBillOrgList()) {
            if (cacheModel.getCurrentBillId().equals(dto.getBillId())) {
                continue;
            }
            orgIdOrgtypeIdMap.put(dto.getOrgId(), dto.getOrgTypeId());
        }
        // Converts the collected type ids to stdIds in one helper call, rather than one lookup per
        // org.
        Map<Long, Long> orgTypeTypeStdIdMap = OrgBatchBillCheckHelper.queryOrgTypeTypeStdIdMap(orgIdOrgtypeIdMap);
        Map<Long, Map<String, String>> orgIdTypeStdIdMap = new HashMap<>(16);
        for (Map.Entry<Long, Long> longLongEntry : orgIdOrgtypeIdMap.entrySet()) {
            Long typeStdId = orgTypeTypeStdIdMap.get(longLongEntry.getValue());
            Map<String, String> map = new HashMap<>(16);
            map.put("typeStdId", typeStdId.toString());
            // The bill number is taken from the first entry in the full bill list that has this
            // org id.
            map.put("billNo", cacheModel.getBillOrgList().stream()
                    .filter(dto -> dto.getOrgId().equals(longLongEntry.getKey()))
                    .findFirst()
                    .get()
                    .getBillNo());
            orgIdTypeStdIdMap.put(longLongEntry.getKey(), map);
        }
        return orgIdTypeStdIdMap;
    }

    /**
     * 查询出提交组织底下的生效数据
     */
    private Map<Long, Map<Long, Pair<Date, Date>>> queryAdminLowerOrgIdTypestdMap(Set<Long> ownBoIdSet, Date effectDate) {
        // Loads admin-org detail records that are effective, enabled, have initstatus 2 and
        // iscurrentversion '0', and whose parent is in ownBoIdSet. When that set is empty, no
        // parent filter is added, so every such record is loaded.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        QFilter qFilter = new QFilter("datastatus", "in", OrgBatchCheckConstants.DATASTATUS_EFFECT_SET);
        qFilter.and(new QFilter("enable", "=", "1"));
        qFilter.and(new QFilter("initstatus", "=", "2"));
        qFilter.and(new QFilter("iscurrentversion", "=", Character.valueOf('0')));
        if (!CollectionUtils.isEmpty(ownBoIdSet)) {
            qFilter.and(new QFilter("parentorg.id", "in", ownBoIdSet));
        }
        DynamicObject[] dynamicObjects = serviceHelper.loadDynamicObjectArray(new QFilter[]{qFilter});
        // Groups children by parent id, so each parent key reaches the loop below exactly once.
        Map<Long, List<DynamicObject>> orgIdToSumMap = Arrays.stream(dynamicObjects).collect(Collectors.groupingBy(dy -> dy.getLong("parentorg.id")));
        Map<Long, Map<Long, Pair<Date, Date>>> result = new HashMap<>();
        try {
            for (Map.Entry<Long, List<DynamicObject>> entry : orgIdToSumMap.entrySet()) {
                // Because each key is unique after grouping, getOrDefault always starts a fresh
                // map here.
                Map<Long, Pair<Date, Date>> sunPair = result.getOrDefault(entry.getKey(), new HashMap<>());
                List<DynamicObject> dyns = entry.getValue();
                for (DynamicObject dyn : dyns) {
                    //只取下级在有效期内的数据
                    boolean existsHisInterval = OrgBatchBillCheckHelper.isExistsHisInterval(effectDate, dyn);
                    if (existsHisInterval) {
                        long adminorgtype = dyn.getDynamicObject("adminorgtype").getLong("adminorgtypestd.id");
                        // The default span starts at a far-future start and an epoch end, so the
                        // first record's bsed and bsled always replace them, and later records of
                        // the same type can only widen the span.
                        Pair<Date, Date> typeTimeSpan = sunPair.getOrDefault(adminorgtype, new Pair(HRDateTimeUtils.parseDate("2999-12-31", "yyyy-MM-dd"), new Date(0l)));
                        Date bsed = dyn.getDate("bsed");
                        if (bsed.before(typeTimeSpan.getKey())) {
                            typeTimeSpan.setKey(bsed);
                        }
                        Date bsled = dyn.getDate("bsled");
                        if (bsled.after(typeTimeSpan.getValue())) {
                            typeTimeSpan.setValue(bsled);
                        }
                        //期间开始时间取生效日期
                        typeTimeSpan.setKey(effectDate);
                        sunPair.put(adminorgtype, typeTimeSpan);
                    }
                }
                // A parent whose children all fail the interval test still gets an empty map, and
                // checkLowerLevel4Model treats that as having no children.
                result.put(entry.getKey(), sunPair);
            }
        } catch (Exception ex) {
            return null;
        }
        return result;
    }

    /**
     * Loads bills with status B or D and keeps their ids and bill numbers. It then loads entries
     * from those bills, except the current bill, whose parent id is in ownOrgIdSet. For each own
     * org it groups those entries by child type stdId into sets of bill numbers, so several
     * entries from one bill collapse to one number.
     */
    private Map<Long, Map<Long, Set<String>>> queryBillLowerOrgIdTypestdMap(Long billId, Set<Long> ownOrgIdSet) {
        HRBaseServiceHelper billHelper = new HRBaseServiceHelper("homs_orgbatchchgbill");
        QFilter auditFilter = new QFilter("billstatus", "in", Arrays.asList("B", "D"));
        DynamicObjectCollection billColl = billHelper.queryOriginalCollection("id,billno", new QFilter[]{auditFilter});
        List<Long> billIdList = billColl.stream().map(dynamicObject -> dynamicObject.getLong("id")).collect(Collectors.toList());
        Map<Long, String> billIdToBillNo = billColl.stream().collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy.getString("billno")));

        HRBaseServiceHelper entryHelper = new HRBaseServiceHelper("homs_batchorgentity");
        QFilter entryFilter = new QFilter("billid", "in", billIdList);
        entryFilter.and(new QFilter("billid", "<>", billId));
        entryFilter.and(new QFilter("parentorg.id", "in", ownOrgIdSet));
        DynamicObject[] dynamicObjects = entryHelper.loadDynamicObjectArray(new QFilter[]{entryFilter});

        Map<Long, Map<Long, Set<String>>> result = Maps.newHashMapWithExpectedSize(dynamicObjects.length);
        // Scans every loaded entry once per own org; every org in the set gets a result entry even
        // when nothing matches.
        for (Long org : ownOrgIdSet) {
            Map<Long, Set<String>> typeStdToBillNo = result.getOrDefault(org, new HashMap<>());
            for (DynamicObject dy : dynamicObjects) {
                if (org.equals(dy.getLong("parentorg.id"))) {
                    long typeStd = dy.getLong("adminorgtype.adminorgtypestd.id");
                    Set<String> set = typeStdToBillNo.getOrDefault(typeStd, new HashSet<>());
                    set.add(billIdToBillNo.get(dy.getLong("billid")));
                    typeStdToBillNo.put(typeStd, set);
                }
            }
            result.put(org, typeStdToBillNo);
        }
        return result;
    }

}
