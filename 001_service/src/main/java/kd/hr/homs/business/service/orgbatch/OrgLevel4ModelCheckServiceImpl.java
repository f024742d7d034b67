/*
 * Validates the four-level organization model for one bill row and returns one CalibratorBean for
 * each broken rule. check first loads three lookups into instance fields: type names for messages,
 * in-flight bill rows and type-to-standard ids. It then picks the effective date and runs the
 * upper-level check and the lower-level check in that order, both adding to one list. The upper
 * check takes the parent's type from this bill's own entries or from the parent's historic
 * versions. The lower check collects child types from versions that end on or after the date. Both
 * checks also scan in-flight bills for conflicting rows.
 */
package kd.hr.homs.business.service.orgbatch;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.service.adminorg.bean.Pair;
import kd.hr.haos.common.constants.masterdata.AdminOrgType;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.helper.OrgBatchBillCheckHelper;
import kd.hr.homs.business.service.validcommon.IOrgBatchBillCheckService;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckCacheModel;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckConstants;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckDto;
import kd.hr.homs.common.constants.batchchg.OrgBatchChgBillConstants;
import kd.hr.homs.common.enums.EntryEntityEnum;
import kd.hr.homs.common.model.CalibratorBean;

/**
 * @Description 四级模型校验-4
 */
public class OrgLevel4ModelCheckServiceImpl implements IOrgBatchBillCheckService {
    /**
     * These fields are filled at the start of each check call and read by both level checks, so
     * those helpers depend on check having run first. An instance keeps the lookups from its
     * latest call.
     */
    private Map<String, String> adminOrgTypeNameMap;
    private List<OrgBatchCheckDto> checkDtoList;
    private Map<Long, Long> orgTypeStdIdMap;


    @Override
    public List<CalibratorBean> check(DynamicObject billData, OrgBatchCheckCacheModel modelCache) {
        // 1.各行政组织类型名称映射，用于编写提示信息
        adminOrgTypeNameMap = OrgBatchBillCheckHelper.queryAdminOrgTypeNameMap(billData.getLong("org.id"));
        // 2获取校验生效日期
        Date effectDate = null;
        // The entity type's name is compared here. Only the batch-add entity takes the date from
        // the row's establishment date; every other bill uses the effective date from modelCache.
        if ("homs_batchorgentityadd".equals(billData.getDataEntityType().toString())) {
            // 2.1 批量新增时 直接取新增时录入的 成立日期：
            effectDate = billData.getDate("establishmentdate");
        } else {
            // 2.2 其他情况取单据的生效日期
            effectDate = modelCache.getEffectDate();
        }
        // 3 查询行政组织版本的修改单 并将需要校验的数据以OrgBatchCheckDto的格式展示
        checkDtoList = OrgBatchBillCheckHelper.queryBillOrgList();
        // 4 四级模型
        orgTypeStdIdMap = OrgBatchBillCheckHelper.queryOrgTypeTypeStdIdMap();
        // Upper-level rules run before lower-level rules, so their messages come first in the
        // result.
        List<CalibratorBean> result = new ArrayList<>();
        String changeType = modelCache.getChangeType();
        //1-上级组织 校验规则
        aboveLevel4ModelCheck(billData, modelCache, effectDate, result);
        // 2-下级组织 校验规则
        lowerLevel4ModelCheck(changeType, billData, effectDate, result);
        return result;
    }

    /**
     * * 四级模型校验-1-上级行政组织类型
     * 通过新增单新增的行政组织调整时，从本单据中和当前版本两方面判断
     * （1）从本单据中去判断，如果有多条变更记录，则需要根据生效时间对应的区间判断；
     * （2）从当前单据中去判断；
     * (3) 编辑时，要考虑当前存在历史版本
     *
     * @param billData
     * @param modelCache
     * @param effectDate
     * @param result
     */
    private void aboveLevel4ModelCheck(DynamicObject billData, OrgBatchCheckCacheModel modelCache, Date effectDate, List<CalibratorBean> result) {
        //当前组织id
        Long currentOrgId = billData.getLong("adminorg.boid");
        Long orgTypeStdId;
        // When the current org's boid is 100000L, the whole upper check returns early, and the
        // in-flight bill scan below is skipped as well.
        if (100000L == currentOrgId) {
            return;
        }

        // orgTypeStdId is the standard type behind the row's org type. In this method only the
        // GROUP and COMPANY standards have upper-level rules; every other type passes.
        DynamicObject orgType = billData.getDynamicObject("adminorgtype");
        orgTypeStdId = orgType.getLong("adminorgtypestd.id");
        // 获取上级组织类型
        OrgAboveLevel4ModelParam adminorgtypeId = getParentAdminOrgType(billData, modelCache, effectDate);
        // A null param means the parent's type was found neither in this bill nor in a matching
        // historic version, so only the in-flight scan runs.
        if (adminorgtypeId != null) {
            // The parent type id is reloaded from haos_adminorgtype to read its standard id, which
            // is the value tested against the level-4 constant sets.
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgtype");
            QFilter qFilter = new QFilter("id", "=", adminorgtypeId.getType());
            DynamicObject parentAdminorgtypeDy = serviceHelper.loadDynamicObject(qFilter);
            Long parentOrgtypeStdId = parentAdminorgtypeDy.getLong("adminorgtypestd.id");
            if (AdminOrgType.GROUP.getId() == orgTypeStdId &&
                    !OrgBatchCheckConstants.LEVEL4_ABOVE_GROUP.contains(parentOrgtypeStdId)) {
                // A type taken from this bill's own entries has no time span, so the shorter
                // message is used. A type taken from historic versions reports the span from the
                // param's start time to its end time.
                if (adminorgtypeId.isInOwnBill()) {
                    result.add(new CalibratorBean("OrgLevel4ModelCheckServiceImpl_1",
                            "行政组织类型[%s]的上级行政组织类型只能为%s，请修改",
                            orgType.getString("name"),
                            adminOrgTypeNameMap.get("level4_above_group")));
                } else {
                    result.add(new CalibratorBean("OrgLevel4ModelCheckServiceImpl_1",
                            "行政组织类型[%s]的上级行政组织类型只能为%s，在[%s]期间不满足规则,请修改",
                            orgType.getString("name"),
                            adminOrgTypeNameMap.get("level4_above_group"),
                            OrgBatchBillCheckHelper.getTimeSpan(adminorgtypeId.getStartTime(), adminorgtypeId.getEndTime())
                    ));
                }
            } else if (AdminOrgType.COMPANY.getId() == orgTypeStdId &&
                    !OrgBatchCheckConstants.LEVEL4_ABOVE_COMPANY.contains(parentOrgtypeStdId)) {
                if (adminorgtypeId.isInOwnBill()) {
                    result.add(new CalibratorBean("OrgLevel4ModelCheckServiceImpl_1",
                            "行政组织类型[%s]的上级行政组织类型只能为%s，请修改",
                            orgType.getString("name"),
                            adminOrgTypeNameMap.get("level4_above_company")
                    ));
                } else {
                    result.add(new CalibratorBean("OrgLevel4ModelCheckServiceImpl_1",
                            "行政组织类型[%s]的上级行政组织类型只能为%s，在[%s]期间不满足规则,请修改",
                            orgType.getString("name"),
                            adminOrgTypeNameMap.get("level4_above_company"),
                            OrgBatchBillCheckHelper.getTimeSpan(adminorgtypeId.getStartTime(), adminorgtypeId.getEndTime())
                    ));
                }
            }
        }

        // 处理在途单据中的数据
        Long parentId = billData.getLong("parentorg.id");
        // Each in-flight row whose org is the current parent is checked against the same GROUP and
        // COMPANY rules, using the standard id from orgTypeStdIdMap. Rows whose type has no mapped
        // standard are skipped. One message is added per offending row, so a parent that appears
        // in two in-flight bills gives two messages.
        checkDtoList.forEach(dto -> {
            if (parentId.equals(dto.getOrgId())) {
                Long parentStdId = orgTypeStdIdMap.get(dto.getOrgTypeId());
                if (Objects.isNull(parentStdId)) {
                    return;
                }
                if (AdminOrgType.GROUP.getId() == orgTypeStdId &&
                        !OrgBatchCheckConstants.LEVEL4_ABOVE_GROUP.contains(parentStdId)) {
                    result.add(new CalibratorBean("FastOrgLevel4ModelCheckServiceImpl_2",
                            "行政组织类型[%s]的上级行政组织类型只能为%s，目前有在途单[%s]数据不满足，请修改",
                            orgType.getString("name"),
                            adminOrgTypeNameMap.get("level4_above_group"),
                            dto.getBillNo()));
                } else if (AdminOrgType.COMPANY.getId() == orgTypeStdId &&
                        !OrgBatchCheckConstants.LEVEL4_ABOVE_COMPANY.contains(parentStdId)) {
                    result.add(new CalibratorBean("FastOrgLevel4ModelCheckServiceImpl_2",
                            "行政组织类型[%s]的上级行政组织类型只能为%s，目前有在途单[%s]数据不满足，请修改",
                            orgType.getString("name"),
                            adminOrgTypeNameMap.get("level4_above_company"),
                            dto.getBillNo()));
                }
            }
        });
    }

    /**
     * * 四级模型校验-2-下级行政组织类型
     * 批量修改行政组织时，从本单据中和当前版本两方面判断
     * （1）从本单据中去判断，如果有多条变更记录，则需要根据生效时间对应的区间判断；
     * （2）从当前单据中去判断；
     * (3) 编辑时，要考虑当前存在历史版本
     *
     * @param changeType
     * @param billData
     * @param effectiveDate
     * @param result
     */
    private void lowerLevel4ModelCheck(String changeType, DynamicObject billData, Date effectiveDate, List<CalibratorBean> result) {
        // An add entry that has no admin org gives no boid to look up children by, so the method
        // stops here. Stopping also keeps the later adminorg lookup from running on a missing
        // object.
        if (HRStringUtils.equals(changeType, EntryEntityEnum.addEntry.getChangeType())
                && Objects.isNull(billData.getDynamicObject("adminorg"))) {
            return;
        }
        DynamicObject orgtype = billData.getDynamicObject("adminorgtype");
        // Only the COMPANY and DEPARTMENT standards have lower-level rules. containsAll requires
        // every child type standard that was found to be in the allowed set.
        long orgtypeStdId = orgtype.getLong("adminorgtypestd.id");
        // 1.获取下级组织类型
        Long boId = billData.getLong("adminorg.boid");
        // Keys are child type standard ids, and each value is the span collected for that type.
        // The map is null only when the date parse fails, and then the version-based rule is
        // skipped.
        Map<Long, Pair<Date, Date>> lowerOrgTypeIds = getLowerOrgtypeId(boId, effectiveDate);
        if (lowerOrgTypeIds != null) {
            if (AdminOrgType.COMPANY.getId() == orgtypeStdId &&
                    !OrgBatchCheckConstants.LEVEL4_LOWER_COMPANY.containsAll(lowerOrgTypeIds.keySet())) {
                result.add(new CalibratorBean("OrgLevel4ModelCheckServiceImpl_3",
                        "行政组织类型[%s]的下级行政组织类型只能为%s，在[%s]期间不满足规则,请修改",
                        orgtype.getString("name"),
                        adminOrgTypeNameMap.get("level4_lower_company"),
                        OrgBatchBillCheckHelper.getTimeSpan(lowerOrgTypeIds.get(1010L) == null ? effectiveDate : lowerOrgTypeIds.get(1010L).getKey(),
                                lowerOrgTypeIds.get(1010L) == null ? OrgBatchBillCheckHelper.lastDate : lowerOrgTypeIds.get(1010L).getValue())));
            } else if (AdminOrgType.DEPARTMENT.getId() == orgtypeStdId &&
                    !OrgBatchCheckConstants.LEVEL4_LOWER_DEPT.containsAll(lowerOrgTypeIds.keySet())) {
                result.add(new CalibratorBean("OrgLevel4ModelCheckServiceImpl_3",
                        "行政组织类型[%s]的下级行政组织类型只能为%s，在[%s]期间不满足规则,请修改",
                        orgtype.getString("name"),
                        adminOrgTypeNameMap.get("level4_lower_dept"),
                        OrgBatchBillCheckHelper.getTimeSpan(lowerOrgTypeIds.get(1020L) == null ? effectiveDate : lowerOrgTypeIds.get(1020L).getKey(),
                                lowerOrgTypeIds.get(1020L) == null ? OrgBatchBillCheckHelper.lastDate : lowerOrgTypeIds.get(1020L).getValue())));
            }
        }

        Long orgId = billData.getDynamicObject("adminorg").getLong("id");
        // In-flight rows whose parent is this org are checked one by one against the allowed lower
        // standards, with one message per offending row. Rows with unmapped types are skipped.
        checkDtoList.forEach(dto -> {
            if (dto.getParentOrgId().equals(orgId)) {
                Long childOrgStdId = orgTypeStdIdMap.get(dto.getOrgTypeId());
                if (Objects.isNull(childOrgStdId)) {
                    return;
                }
                if (AdminOrgType.COMPANY.getId() == orgtypeStdId &&
                        !OrgBatchCheckConstants.LEVEL4_LOWER_COMPANY.contains(childOrgStdId)) {
                    result.add(new CalibratorBean("FastOrgLevel4ModelCheckServiceImpl_4",
                            "行政组织类型[%s]的下级行政组织类型只能为%s，目前有在途单[%s]数据不满足，请修改",
                            orgtype.getString("name"),
                            adminOrgTypeNameMap.get("level4_lower_company"),
                            dto.getBillNo()));
                } else if (AdminOrgType.DEPARTMENT.getId() == orgtypeStdId &&
                        !OrgBatchCheckConstants.LEVEL4_LOWER_DEPT.contains(childOrgStdId)) {
                    result.add(new CalibratorBean("FastOrgLevel4ModelCheckServiceImpl_4",
                            "行政组织类型[%s]的下级行政组织类型只能为%s，目前有在途单[%s]数据不满足，请修改",
                            orgtype.getString("name"),
                            adminOrgTypeNameMap.get("level4_lower_dept"),
                            dto.getBillNo()));
                }
            }
        });
    }

    /**
     *  上级 范围校验-用这个进行 四级模型校验
     * @param billData
     * @param cacheModel
     * @param effectTime
     * @return
     */
    private OrgAboveLevel4ModelParam getParentAdminOrgType(DynamicObject billData, OrgBatchCheckCacheModel cacheModel, Date effectTime) {
        // 获取上级组织id
        long parentOrgId = billData.getLong("parentorg.id");
        // 如果上级组织在本单据中有变更 将本单据上的上级组织类型作为值参与后续计算
        DynamicObjectCollection dyCollection = cacheModel.getCurrentOrgColl();
        // Looks for an entry in this bill that changes the parent org itself. Add-type entries are
        // excluded, and the first match wins. Its type is returned with inOwnBill set to true and
        // no times.
        Optional<DynamicObject> dyOptional = dyCollection.stream()
                .filter(dy -> dy.getLong("adminorg")
                        == parentOrgId &&
                        !OrgBatchChgBillConstants.CHANGE_TYPE_ADD.equals(dy.getLong("changetype")))
                .findFirst();
        if (dyOptional.isPresent()) {
            return new OrgAboveLevel4ModelParam(true, dyOptional.get().getLong("adminorgtype.id"), null, null);
        }
        // 否则通过上级组织boid查询所有能作为该时间点上级组织的历史版本 取所有历史版本中最晚时间的作为参数
        long parentOrgBoid = billData.getLong("parentorg.boid");
        // Otherwise the parent's versions are loaded by boid from the detail entity. Only rows
        // that are initialized, in an effective data status and enabled are kept.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        QFilter qFilter = new QFilter("boid", "=", parentOrgBoid);
        // 1.初始化完成
        qFilter.and("initstatus", "=", "2");
        // 2.数据状态为非作废/非无效
        qFilter.and(new QFilter("datastatus", "in", OrgBatchCheckConstants.DATASTATUS_EFFECT_SET));
        // 3.启用状态为 启用
        qFilter.and("enable", "=", "1");
        DynamicObject[] dynamicObjects = serviceHelper.loadDynamicObjectArray(new QFilter[]{qFilter});
        boolean existIn = false;
        Date before = null;
        Date after = null;
        DynamicObject dyn = null;
        // 校验过程维护者起始时间和到期时间
        for (DynamicObject dy : dynamicObjects) {
            // Among the versions the helper accepts for effectTime, before keeps the earliest bsed
            // and after keeps the latest bsled. dyn ends up as the last accepted version in array
            // order, and its type is the one returned.
            if (OrgBatchBillCheckHelper.isExistsHisInterval(effectTime, dy)) {
                dyn = dy;
                existIn = true;
                if (before == null) {
                    before = dy.getDate("bsed");
                } else if (!before.before(dy.getDate("bsed"))) {
                    before = dy.getDate("bsed");
                }
                if (after == null) {
                    after = dy.getDate("bsled");
                } else if (!after.after(dy.getDate("bsled"))) {
                    after = dy.getDate("bsled");
                }
            }
        }
        // 存在历史版本 查询正确的历史版本
        if (existIn) {
            Date returnDate = null;
            // The reported start is the later of the earliest version start and effectTime.
            // Versions starting 2020-01-01 with an effectTime of 2023-05-01 give 2023-05-01; an
            // earliest start of 2024-01-01 stays 2024-01-01.
            if (before != null && before.before(effectTime)) {
                returnDate = effectTime;
            } else {
                returnDate = before;
            }
            // A matched version with no admin org type returns null, as does finding no match at
            // all, and in both cases the caller skips the historic-version rule.
            if (dyn != null && dyn.getDynamicObject("adminorgtype") != null) {
                return new OrgAboveLevel4ModelParam(false, dyn.getDynamicObject("adminorgtype").getLong("id"), returnDate, after);
            } else
                return null;
        }
        return null;
    }

    /**
     *  下级范围校验-用这个进行 四级模型校验
     * @return
     */
    private Map<Long, Pair<Date, Date>> getLowerOrgtypeId(Long boId, Date effectDate) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        // Children are found by a parentorg.id equal to the boid passed in.
        QFilter qFilter = new QFilter("parentorg.id", "=", boId);
        // Only segments whose bsled is on or after effdt count.
        qFilter.and(new QFilter("bsled", ">=", effectDate));
        // 1.初始化完成
        qFilter.and("initstatus", "=", "2");
        // 2.数据状态为非作废/非无效
        qFilter.and(new QFilter("datastatus", "in", OrgBatchCheckConstants.DATASTATUS_EFFECT_SET));
        // 3.启用状态为 启用
        qFilter.and("enable", "=", "1");
        DynamicObject[] dynamicObjects = serviceHelper.loadDynamicObjectArray(new QFilter[]{qFilter});
        // Maps each child's type standard id to a mutable pair that holds a start date and an end
        // date.
        Map<Long, Pair<Date, Date>> orgTypeToTimeSpan = new HashMap<>();
        // parseDate on the fixed upper bound declares ParseException. If it is thrown, the partly
        // built map is discarded and null is returned.
        try {
            for (DynamicObject dy : dynamicObjects) {
                long adminOrgType = dy.getDynamicObject("adminorgtype").getLong("adminorgtypestd.id");
                // A type seen for the first time starts with a span from 2999-12-31 to the epoch,
                // so the first version's bsed and bsled both replace it. The pair is only stored
                // by the put below.
                Pair<Date, Date> typeTimeSpan = orgTypeToTimeSpan.getOrDefault(adminOrgType, new Pair<Date, Date>(HRDateTimeUtils.parseDate("2999-12-31", "yyyy-MM-dd"), new Date(0)));
                Date bsed = dy.getDate("bsed");
                if (bsed.before(typeTimeSpan.getKey())) {
                    typeTimeSpan.setKey(bsed);
                }
                Date bsled = dy.getDate("bsled");
                if (bsled.after(typeTimeSpan.getValue())) {
                    typeTimeSpan.setValue(bsled);
                }
                // The start is then set to effectDate for every version. Each stored span
                // therefore begins at the effective date, and its end holds the latest bsled seen
                // for that type.
                typeTimeSpan.setKey(effectDate);
                orgTypeToTimeSpan.put(adminOrgType, typeTimeSpan);
            }
            return orgTypeToTimeSpan;
        } catch (ParseException e) {
        }
        return null;
    }

    /**
     * 上级组织校验中的相关参数
     */
    public static class OrgAboveLevel4ModelParam {

        /**
         * 是否在本单据中
         */
        private boolean inOwnBill;

        /**
         * 上级组织的行政组织类型
         */
        private Long type;

        /**
         * 起始时间
         */
        private Date startTime;

        /**
         * 截止时间
         */
        private Date endTime;

        /**
         * When inOwnBill is true, the type came from this bill and the start and end are null.
         * When it is false, they hold the span worked out by getParentAdminOrgType.
         */
        public OrgAboveLevel4ModelParam(boolean inOwnBill, Long type, Date startTime, Date endTime) {
            this.inOwnBill = inOwnBill;
            this.type = type;
            this.startTime = startTime;
            this.endTime = endTime;
        }

        public boolean isInOwnBill() {
            return inOwnBill;
        }

        public Long getType() {
            return type;
        }

        public void setType(Long type) {
            this.type = type;
        }

        public Date getStartTime() {
            return startTime;
        }

        public void setStartTime(Date startTime) {
            this.startTime = startTime;
        }

        public Date getEndTime() {
            return endTime;
        }


    }
}
