/*
 * Checks an administrative org row's type against the level-4 model: which standard types its
 * parent may have, and which standard types its children may have. check loads the allowed-type
 * labels into adminOrgTypeNameMap and a map from org type id to standard type id. It then runs the
 * parent check and, unless the change type is addEntry, the child check. Each check looks at two
 * sources: effective detail segments in haos_adminorgdetail around effdt, and in-flight bill rows
 * from the cache model. Each breach appends a CalibratorBean message to one shared result list,
 * which check returns.
 */
package kd.hr.homs.business.service.orgfast;

import com.google.common.collect.Lists;

import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.service.adminorg.bean.Pair;
import kd.hr.haos.common.constants.masterdata.AdminOrgType;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.helper.OrgBatchBillCheckHelper;
import kd.hr.homs.business.service.orgbatch.OrgLevel4ModelCheckServiceImpl;
import kd.hr.homs.business.service.validcommon.IOrgBatchBillCheckService;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckCacheModel;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckConstants;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckDto;
import kd.hr.homs.common.enums.EntryEntityEnum;
import kd.hr.homs.common.model.CalibratorBean;

/**
 * 行政组织类型的模型校验 -- 新增行政组织
 */
public class FastOrgLevel4ModelCheckServiceImpl implements IOrgBatchBillCheckService {

    /**
     * Labels for the allowed-type sets, keyed by names such as level4_above_group. The field is
     * replaced on every check call and read by both check methods, so those methods only work
     * after check has set it.
     */
    private Map<String, String> adminOrgTypeNameMap;

    @Override
    public List<CalibratorBean> check(DynamicObject targetObject, OrgBatchCheckCacheModel cacheModel) {
        // 获取当前组织行政组织类型的名称映射
        this.adminOrgTypeNameMap = OrgBatchBillCheckHelper.queryAdminOrgTypeNameMap(targetObject.getLong("org.id"));
        List<CalibratorBean> result = Lists.newArrayListWithCapacity(4);
        // Maps an org type id to its standard type id. In-flight bill rows carry only the type id,
        // so their rules are resolved through this map.
        Map<Long, Long> orgTypeStdIdMap = OrgBatchBillCheckHelper.queryOrgTypeTypeStdIdMap();
        this.aboveLevel4ModelCheck(targetObject, cacheModel.getBillOrgList(), orgTypeStdIdMap, result);

        // 如果是插入,不用考虑下属的模型
        if (HRStringUtils.equals(cacheModel.getChangeType(), EntryEntityEnum.addEntry.getChangeType())) {
            return result;
        }

        // 下级模型校验
        this.lowerLevel4ModelCheck(targetObject, targetObject.getDate("effdt"), cacheModel.getBillOrgList(), orgTypeStdIdMap, result);
        return result;
    }

    /**
     * 上级模型校验
     */
    private void aboveLevel4ModelCheck(DynamicObject targetObject, List<OrgBatchCheckDto> billOrgList, Map<Long, Long> orgTypeStdIdMap, List<CalibratorBean> result) {
        DynamicObject orgtype = targetObject.getDynamicObject("adminorgtype");
        // Rules are keyed by the standard type behind the row's type. Only GROUP and COMPANY rows
        // have a parent rule here; rows of any other standard type get no parent message.
        long orgtypeStdId = orgtype.getLong("adminorgtypestd.id");
        String orgTypeName = orgtype.getString("name");

        // 上级没调整,则按模型进行校验
        OrgLevel4ModelCheckServiceImpl.OrgAboveLevel4ModelParam aboveParam = this.queryAboveAdminType(targetObject);
        // A null result means no effective parent segment covers effdt, so only the in-flight
        // bills below are checked.
        if (aboveParam != null) {
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgtype");
            QFilter idFilter = new QFilter("id", "=", aboveParam.getType());
            DynamicObject parentAdminorgtypeDy = serviceHelper.loadDynamicObject(idFilter);
            // Returning here leaves the whole method, so the in-flight bill loop below is also
            // skipped.
            if (parentAdminorgtypeDy == null) {
                return;
            }

            Long parentOrgtypeStdId = parentAdminorgtypeDy.getLong("adminorgtypestd.id");
            // The parent's standard type must be in the set for the row's type. The message span
            // runs from the start to the end date that queryAboveAdminType returned.
            if (AdminOrgType.GROUP.getId() == orgtypeStdId && !OrgBatchCheckConstants.LEVEL4_ABOVE_GROUP.contains(parentOrgtypeStdId)) {
                result.add(new CalibratorBean(
                        "FastOrgLevel4ModelCheckServiceImpl_1", "行政组织类型[%1$s]的上级行政组织类型只能为%2$s，在[%3$s]期间不满足规则，请修改",
                        new Object[]{orgTypeName, this.adminOrgTypeNameMap.get("level4_above_group"),
                                OrgBatchBillCheckHelper.getTimeSpan(aboveParam.getStartTime(), aboveParam.getEndTime())}));
            } else if (AdminOrgType.COMPANY.getId() == orgtypeStdId && !OrgBatchCheckConstants.LEVEL4_ABOVE_COMPANY.contains(parentOrgtypeStdId)) {
                result.add(new CalibratorBean(
                        "FastOrgLevel4ModelCheckServiceImpl_1", "行政组织类型[%1$s]的上级行政组织类型只能为%2$s，在[%3$s]期间不满足规则，请修改",
                        new Object[]{orgTypeName, this.adminOrgTypeNameMap.get("level4_above_company"),
                                OrgBatchBillCheckHelper.getTimeSpan(aboveParam.getStartTime(), aboveParam.getEndTime())}));
            }
        }

        // A bill row matches when its org id equals this row's parent id, meaning the parent
        // itself is being changed by a pending bill.
        Long parentId = targetObject.getLong("parentorg.id");

        // 上级调整后,则按照在途单据进行校验
        billOrgList.forEach(dto -> {
            if (parentId.equals(dto.getOrgId())) {
                // Bill rows whose type has no standard id in the map are skipped; the return only
                // ends this lambda iteration.
                Long parentStdId = orgTypeStdIdMap.get(dto.getOrgTypeId());
                if (Objects.isNull(parentStdId)) {
                    return;
                }

                if (AdminOrgType.GROUP.getId() == orgtypeStdId && !OrgBatchCheckConstants.LEVEL4_ABOVE_GROUP.contains(parentStdId)) {
                    result.add(new CalibratorBean(
                            "FastOrgLevel4ModelCheckServiceImpl_2", "行政组织类型[%s]的上级行政组织类型只能为%s，目前有在途单[%s]数据不满足，请修改",
                            new Object[]{orgTypeName, this.adminOrgTypeNameMap.get("level4_above_group"), dto.getBillNo()}));
                } else if (AdminOrgType.COMPANY.getId() == orgtypeStdId && !OrgBatchCheckConstants.LEVEL4_ABOVE_COMPANY.contains(parentStdId)) {
                    result.add(new CalibratorBean(
                            "FastOrgLevel4ModelCheckServiceImpl_2", "行政组织类型[%s]的上级行政组织类型只能为%s，目前有在途单[%s]数据不满足，请修改",
                            new Object[]{orgTypeName, this.adminOrgTypeNameMap.get("level4_above_company"), dto.getBillNo()}));
                }
            }
        });
    }

    /**
     * 查询生效行政组织的上级行政组织类型
     */
    private OrgLevel4ModelCheckServiceImpl.OrgAboveLevel4ModelParam queryAboveAdminType(DynamicObject targetObject) {
        // Looks up the parent's detail segments by parent boid. A segment must be initialized
        // (initstatus 2), in an effective data status, enabled, and its bsed..bsled range must
        // contain effdt.
        Date effectDate = targetObject.getDate("effdt");
        long parentOrgBoid = targetObject.getLong("parentorg.boid");
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        QFilter qFilter = new QFilter("boid", "=", parentOrgBoid);
        qFilter.and(new QFilter("initstatus", "=", "2"));
        qFilter.and(new QFilter("datastatus", "in", OrgBatchCheckConstants.DATASTATUS_EFFECT_SET));
        qFilter.and(new QFilter("enable", "=", "1"));
        qFilter.and(new QFilter("bsled", ">=", effectDate));
        qFilter.and(new QFilter("bsed", "<=", effectDate));
        DynamicObject[] dynamicObjects = serviceHelper.loadDynamicObjectArray(new QFilter[]{qFilter});
        // The first segment accepted by isExistsHisInterval decides the result, and any later
        // segments are ignored.
        for (DynamicObject dy : dynamicObjects) {
            // 判断取哪段历史
            boolean existsHisInterval = OrgBatchBillCheckHelper.isExistsHisInterval(effectDate, dy);
            if (existsHisInterval) {
                Date returnEffectDate = null;
                // The reported span starts at the later of effdt and the segment's bsed, and it
                // ends at the segment's bsled.
                if (effectDate.before(dy.getDate("bsed"))) {
                    returnEffectDate = dy.getDate("bsed");
                } else {
                    returnEffectDate = effectDate;
                }

                // Carries the parent's org type id rather than its standard id.
                // aboveLevel4ModelCheck resolves that id to a standard id through
                // haos_adminorgtype.
                return new OrgLevel4ModelCheckServiceImpl.OrgAboveLevel4ModelParam(false, dy.getDynamicObject("adminorgtype").getLong("id"),
                        returnEffectDate, dy.getDate("bsled"));
            }
        }

        // Reached when no segment matched the filter or none passed the interval check.
        return null;
    }

    /**
     * 下级模型校验
     */
    private void lowerLevel4ModelCheck(DynamicObject targetObject, Date effectDate, List<OrgBatchCheckDto> billOrgList, Map<Long, Long> orgTypeStdIdMap, List<CalibratorBean> result) {
        DynamicObject orgtype = targetObject.getDynamicObject("adminorgtype");
        long orgtypeStdId = orgtype.getLong("adminorgtypestd.id");
        String orgTypeName = orgtype.getString("name");

        // 在生效库中取下级详细信息
        Long boId = targetObject.getLong("adminorg.boid");
        // Keys are the children's standard type ids. The map is null only when the far-future date
        // could not be parsed, and in that case the effective-data rule is skipped.
        Map<Long, Pair<Date, Date>> lowerOrgtypeIds = this.getLowerOrgtypeId(boId, effectDate);
        String orgType = null;
        if (lowerOrgtypeIds != null) {
            // containsAll fails when any child's standard type lies outside the allowed set; an
            // empty map always passes. Only COMPANY and DEPARTMENT rows have child rules.
            if (AdminOrgType.COMPANY.getId() == orgtypeStdId && !OrgBatchCheckConstants.LEVEL4_LOWER_COMPANY.containsAll(lowerOrgtypeIds.keySet())) {
                orgType = this.adminOrgTypeNameMap.get("level4_lower_company");
            } else if (AdminOrgType.DEPARTMENT.getId() == orgtypeStdId && !OrgBatchCheckConstants.LEVEL4_LOWER_DEPT.containsAll(lowerOrgtypeIds.keySet())) {
                orgType = this.adminOrgTypeNameMap.get("level4_lower_dept");
            }
            // orgType is set only on a breach. One message then covers all offending effective
            // children together.
            if (HRStringUtils.isNotEmpty(orgType)) {
                Long key = null;
                // The span comes from the map entry keyed 1010L for a COMPANY row and 1020L
                // otherwise. If that entry is absent, the span falls back to effdt through
                // OrgBatchBillCheckHelper.lastDate.
                if (AdminOrgType.COMPANY.getId() == orgtypeStdId) {
                    key = 1010L;
                } else {
                    key = 1020L;
                }

                result.add(new CalibratorBean(
                        "FastOrgLevel4ModelCheckServiceImpl_3", "行政组织类型[%1$s]的下级行政组织类型只能为%2$s，在[%3$s]期间不满足规则,请修改",
                        new Object[]{orgTypeName, orgType, OrgBatchBillCheckHelper.getTimeSpan(
                                lowerOrgtypeIds.get(key) == null ? effectDate : lowerOrgtypeIds.get(key).getKey(),
                                lowerOrgtypeIds.get(key) == null ? OrgBatchBillCheckHelper.lastDate : lowerOrgtypeIds.get(key).getValue())}));
            }
        }

        // 获取在途单据的下级
        Long orgId = targetObject.getDynamicObject("adminorg").getLong("id");
        // Bill rows whose parent org id equals this org's id are pending children. Each breaching
        // one adds its own message naming its bill number.
        billOrgList.forEach(dto -> {
            if (dto.getParentOrgId().equals(orgId)) {
                Long childOrgStdId = orgTypeStdIdMap.get(dto.getOrgTypeId());
                if (Objects.isNull(childOrgStdId)) {
                    return;
                }

                if (AdminOrgType.COMPANY.getId() == orgtypeStdId && !OrgBatchCheckConstants.LEVEL4_LOWER_COMPANY.contains(childOrgStdId)) {
                    result.add(new CalibratorBean(
                            "FastOrgLevel4ModelCheckServiceImpl_4", "行政组织类型[%s]的下级行政组织类型只能为%s，目前有在途单[%s]数据不满足，请修改",
                            new Object[]{orgTypeName, this.adminOrgTypeNameMap.get("level4_lower_company"), dto.getBillNo()}));
                } else if (AdminOrgType.DEPARTMENT.getId() == orgtypeStdId && !OrgBatchCheckConstants.LEVEL4_LOWER_DEPT.contains(childOrgStdId)) {
                    result.add(new CalibratorBean(
                            "FastOrgLevel4ModelCheckServiceImpl_4", "行政组织类型[%s]的下级行政组织类型只能为%s，目前有在途单[%s]数据不满足，请修改",
                            new Object[]{orgTypeName, this.adminOrgTypeNameMap.get("level4_lower_dept"), dto.getBillNo()}));
                }

            }
        });
    }

    /**
     * 查询生效行政组织的下级行政组织类型
     */
    private Map<Long, Pair<Date, Date>> getLowerOrgtypeId(Long boId, Date effectDate) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        // Children are matched by parentorg.id against the boid; only segments whose bsled is on
        // or after effdt count.
        QFilter qFilter = new QFilter("parentorg.id", "=", boId);
        qFilter.and(new QFilter("bsled", ">=", effectDate));
        qFilter.and(new QFilter("initstatus", "=", "2"));
        qFilter.and(new QFilter("datastatus", "in", OrgBatchCheckConstants.DATASTATUS_EFFECT_SET));
        qFilter.and(new QFilter("enable", "=", "1"));
        DynamicObject[] dynamicObjects = serviceHelper.loadDynamicObjectArray(new QFilter[]{qFilter});

        // Collects one span per child standard type id; the end of each span is the latest bsled
        // among that type's segments.
        Map<Long, Pair<Date, Date>> orgTypeToTimeSpan = new HashMap<>();
        try {
            for (DynamicObject dy : dynamicObjects) {
                long adminorgtype = dy.getDynamicObject("adminorgtype").getLong("adminorgtypestd.id");
                // A new type starts with a far-future start and an epoch end, so the first segment
                // it sees narrows both bounds.
                Pair<Date, Date> typeTimeSpan = orgTypeToTimeSpan.getOrDefault(adminorgtype, new Pair(
                        HRDateTimeUtils.parseDate("2999-12-31", "yyyy-MM-dd"), new Date(0)));
                Date bsed = dy.getDate("bsed");
                if (bsed.before(typeTimeSpan.getKey())) {
                    typeTimeSpan.setKey(bsed);
                }

                Date bsled = dy.getDate("bsled");
                if (bsled.after(typeTimeSpan.getValue())) {
                    typeTimeSpan.setValue(bsled);
                }

                // 下级模型起始结束日期用生效日期
                typeTimeSpan.setKey(effectDate);
                // Example: two child segments of one type ending at bsled A and at a later B leave
                // that entry as effdt..B.
                orgTypeToTimeSpan.put(adminorgtype, typeTimeSpan);
            }
        } catch (ParseException e) {
            // Only parsing the constant date can throw here. The caller treats null as having no
            // effective children to check.
            return null;
        }

        return orgTypeToTimeSpan;
    }

}
