/*
 * Validates the multilingual name of one batch-bill entry for an administrative org against three
 * sources under the same parent: effective org records, other entries of the current bill, and
 * entries of other in-flight bills. It also applies a separate rule on separator characters. check
 * stores the cache model in a field first, because the query helpers read the effective date,
 * change type and current bill id from it, and queryBillOrgNameKeySet must fill billIdToBillNo
 * before queryOrgNameMap reads it. Each lookup is reduced to parent-language-name combo keys, and
 * every language of the entry's name is tested against them, so one entry can yield several
 * messages.
 */
package kd.hr.homs.business.service.orgbatch;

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
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.helper.OrgBatchBillCheckHelper;
import kd.hr.homs.business.service.utils.PatternUtil;
import kd.hr.homs.business.service.validcommon.IOrgBatchBillCheckService;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckCacheModel;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckConstants;
import kd.hr.homs.common.enums.EntryEntityEnum;
import kd.hr.homs.common.model.CalibratorBean;

/**
 * 人事批量字段校验-行政组织名称重复
 */
public class OrgNameCheckServiceImpl implements IOrgBatchBillCheckService {

    /**
     * Assigned at the start of each check call and read by the query methods, so those methods
     * depend on check having set it first.
     */
    private OrgBatchCheckCacheModel cacheModel;
    // 单据id-单据编号
    private Map<Long, String> billIdToBillNo;

    @Override
    public List<CalibratorBean> check(DynamicObject targetObject, OrgBatchCheckCacheModel cacheModel) {
        this.cacheModel = cacheModel;
        List<CalibratorBean> result = new ArrayList<>();
        Long orgId = targetObject.getLong("adminorg.id");
        Long parentOrgId = targetObject.getLong("parentorg.id");
        Long parentBoId = targetObject.getLong("parentorg.boid");
        String parentOrgName = targetObject.getString("parentorg.name");
        Long entryId = targetObject.getLong("id");

        // Only languages present in this map are checked, and the map also supplies the language
        // label shown in every message.
        Map<String, String> multiNameMap = OrgBatchBillCheckHelper.assembleMultiName();
        // 查询父组织下已生效的行政组织名称
        Map<String, OrgNameKeyAndTimeSpan> adminOrgNameKeySet = queryAdminOrgNameKeySet(parentBoId, targetObject);
        // 查询当前分录与其他分录是否存在重复
        Set<String> currentOrgNameKeySet = queryCurrentOrgNameKeySet(parentOrgId, entryId);
        // 查询在途单据中同一父组织下的名称
        Map<String, String> billOrgNameKeySet = queryBillOrgNameKeySet(parentOrgId, entryId, orgId);

        OrmLocaleValue nameOrm = (OrmLocaleValue) targetObject.get("name");
        // 遍历多语种字段
        for (Map.Entry<String, String> entry : nameOrm.entrySet()) {
            // key 多语种标识
            String ormKey = entry.getKey();
            // value 行政组织名称
            String orgName = entry.getValue();
            // A language missing from the label map, or one with an empty name, is skipped, so a
            // name filled in for just one language is checked in that language only.
            if (!multiNameMap.containsKey(ormKey) || HRStringUtils.isEmpty(orgName)) {
                continue;
            }
            // 拼装父组织+语种+名称的组合键判断存在性
            String adminMultiNameKey = OrgBatchBillCheckHelper.generateMultiNameComboKey(parentBoId,ormKey, orgName);
            // Two keys are built for the same name because effective org records are filtered on
            // the parent's boid while bill entries are filtered on the parent's id, and each set
            // is probed with the key built from the matching parent value.
            String entryMultiNameKey = OrgBatchBillCheckHelper.generateMultiNameComboKey(parentOrgId,ormKey, orgName);

            // The stored span runs from the check date to the clashing record's bsled, and
            // getTimeSpan renders it in the message.
            if (adminOrgNameKeySet.containsKey(adminMultiNameKey)) {
                // 在[%s]期间,[%s]下已存在%s名称[%s]的行政组织，请修改
                Object[] errMsg = new Object[]{
                        OrgBatchBillCheckHelper.getTimeSpan(adminOrgNameKeySet.get(adminMultiNameKey).getStartTime(), adminOrgNameKeySet.get(adminMultiNameKey).getEndTime()),
                        parentOrgName, multiNameMap.get(ormKey), orgName
                };
                result.add(new CalibratorBean("OrgNameCheckServiceImpl_4",
                        "在[%s]期间,[%s]下已存在%s名称[%s]的行政组织，请修改", errMsg));
            }

            // 当前单据其他分录中是否有重复名称
            if (currentOrgNameKeySet.contains(entryMultiNameKey)) {
                // [%s]下已存在%s名称[%s]的行政组织，请修改
                Object[] errMsg = new Object[]{parentOrgName, multiNameMap.get(ormKey), orgName};
                result.add(new CalibratorBean("OrgNameCheckServiceImpl_1",
                        "[%s]下已存在%s名称[%s]的行政组织，请修改", errMsg));
            }
            // 同一父组织下不能存在同名行政组织
            if (billOrgNameKeySet.containsKey(entryMultiNameKey)) {
                // 在途单据[%1$s]中[%2$s]下已存在%3$s名称[%4$s]的行政组织，请修改
                Object[] errMsg = new Object[]{
                        billOrgNameKeySet.get(entryMultiNameKey), parentOrgName, multiNameMap.get(ormKey), orgName
                };
                // The bill number comes from billIdToBillNo; if several in-flight entries share
                // the key, the last one loaded decides which bill is named.
                result.add(new CalibratorBean("OrgNameCheckServiceImpl_2",
                        "在途单据[%1$s]中[%2$s]下已存在%3$s名称[%4$s]的行政组织，请修改", errMsg));
            }

            // 不能有特殊的分隔符（!_\）
            if (PatternUtil.containsSpecialSeparator(orgName)) {
                // 行政组织[%s]名称不允许有特殊的分隔符（!_\），请修改
                Object[] errMsg = new Object[]{multiNameMap.get(ormKey)};
                // This rule is independent of the duplicate checks, so one name can fail it and a
                // duplicate check at the same time.
                result.add(new CalibratorBean("OrgNameCheckServiceImpl_3",
                        "行政组织[%s]名称不允许有特殊的分隔符（!_\\），请修改", errMsg));
            }
        }

        // An empty list means the entry passed every check for every language.
        return result;
    }

    /**
     * 查询行政组织组织名称，自身除外
     *
     * @param targetObject 当前行
     */
    private Map<String, OrgNameKeyAndTimeSpan> queryAdminOrgNameKeySet(Long parentBoId, DynamicObject targetObject) {
        // 组合键 - 时间区间
        Map<String, OrgNameKeyAndTimeSpan> map = new HashMap<>();

        // A null adminorg leaves out the self-exclusion, so every matching org under the parent
        // counts.
        DynamicObject adminorg = targetObject.getDynamicObject("adminorg");
        QFilter parentFilter = new QFilter("parentorg", "=", parentBoId);
        if (adminorg != null) {
            parentFilter.and(new QFilter("boid", "<>", adminorg.getLong("boid")));
        }
        // 启用状态
        parentFilter.and(new QFilter("enable", "=", "1"));
        // 数据状态
        parentFilter.and(new QFilter("datastatus", "in", OrgBatchCheckConstants.DATASTATUS_EFFECT_SET));
        //初始化状态 2 已初始化
        parentFilter.and(new QFilter("initstatus", "=", "2"));
        HRBaseServiceHelper adminHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        // Full records are loaded because assembleMultiNameComboKey reads the multilingual name
        // from each one.
        DynamicObject[] orgArr = adminHelper.loadDynamicObjectArray(new QFilter[]{parentFilter});
        Date checkDate = cacheModel.getEffectDate();
        // For an add entry, the new org's establishment date replaces the bill's effective date as
        // the moment at which overlap is tested.
        if (HRStringUtils.equals(EntryEntityEnum.addEntry.getChangeType(), cacheModel.getChangeType())) {
            checkDate = targetObject.getDate("establishmentdate");
        }
        for (DynamicObject dy : orgArr) {
            // Records whose history interval does not cover checkDate are ignored, so an org that
            // carried the same name only before or after that date does not block this entry.
            boolean isExists = OrgBatchBillCheckHelper.isExistsHisInterval(checkDate, dy);
            if (!isExists) {
                continue;
            }
            Date bsled = dy.getDate("bsled");
            Set<String> comboKeys = OrgBatchBillCheckHelper.assembleMultiNameComboKey(dy);
            // checkDate is reassigned above, so the lambda needs this effectively final copy; when
            // two records give the same key, the later one in the array overwrites the span.
            Date finalCheckDate = checkDate;
            comboKeys.forEach(key -> map.put(key, new OrgNameKeyAndTimeSpan(finalCheckDate, bsled)));
        }
        return map;
    }

    /**
     * 查询当前分录与其他分录是否存在重复
     */
    private Set<String> queryCurrentOrgNameKeySet(Long parentOrgId, Long entryId) {
        HRBaseServiceHelper entryHelper = new HRBaseServiceHelper("homs_batchorgentity");
        // Restricting to the current bill id and excluding this entry's id leaves only sibling
        // entries; with no siblings under the parent, the set is empty and no message is raised.
        QFilter billIdFilter = new QFilter("billid", "=", cacheModel.getCurrentBillId());
        QFilter parentFilter = new QFilter("parentorg", "=", parentOrgId);
        QFilter idFilter = new QFilter("id", "<>", entryId);
        QFilter[] qFilters = new QFilter[]{billIdFilter, parentFilter, idFilter};
        return queryOrgNameKeySet(entryHelper, qFilters);
    }

    /**
     * 查询在途单据
     * 同一父组织下不能存在同名行政组织
     *
     * @param parentOrgId  父id
     * @param entryId      分录id
     * @param currentOrgId 行政组织id
     * @return 组合键 - 单据编号
     */
    private Map<String, String> queryBillOrgNameKeySet(Long parentOrgId, Long entryId, Long currentOrgId) {
        // key 组合键
        // value 单据编号
        // 查询在途单据
        HRBaseServiceHelper billHelper = new HRBaseServiceHelper("homs_orgbatchchgbill");
        // Only bills with status B or D are treated as in flight, and their ids and numbers are
        // loaded once per call.
        QFilter auditFilter = new QFilter("billstatus", "in", Arrays.asList("B", "D"));
        DynamicObjectCollection billColl = billHelper.queryOriginalCollection("id,billno", new QFilter[]{auditFilter});
        // 在途单据id
        List<Long> billIdList = billColl.stream().map(dynamicObject -> dynamicObject.getLong("id")).collect(Collectors.toList());
        // key:单据id - value:单据编号
        this.billIdToBillNo = billColl.stream().collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy.getString("billno")));

        // billIdToBillNo is filled above and must be in place before queryOrgNameMap runs, since
        // it maps each found entry's billid back to a bill number.
        HRBaseServiceHelper entryHelper = new HRBaseServiceHelper("homs_batchorgentity");
        QFilter entryFilter = new QFilter("billid", "in", billIdList);
        entryFilter.and(new QFilter("parentorg", "=", parentOrgId));
        entryFilter.and(new QFilter("id", "<>", entryId));
        // Entries that change the same org are excluded, so another bill editing this org does not
        // count as a name clash; when the org id is missing, no such exclusion is added.
        if (!OrgBatchBillCheckHelper.isMissingOrgId(currentOrgId)) {
            entryFilter.and(new QFilter("adminorg.id", "<>", currentOrgId));
        }
        return queryOrgNameMap(entryHelper, new QFilter[]{entryFilter});
    }

    /**
     * HRBaseServiceHelper查询
     * 返回去重的多语言名称组合键
     *
     * @param helper   查询工具
     * @param qFilters 过滤条件
     * @return 组合键集合
     */
    private Set<String> queryOrgNameKeySet(HRBaseServiceHelper helper, QFilter[] qFilters) {
        // Keys repeated across records collapse in the set, since only presence is tested.
        Set<String> orgNameKeySet = new HashSet<String>(10);
        DynamicObject[] orgArr = helper.loadDynamicObjectArray(qFilters);
        for (DynamicObject dynamicObject : orgArr) {
            Set<String> comboKeys = OrgBatchBillCheckHelper.assembleMultiNameComboKey(dynamicObject);
            orgNameKeySet.addAll(comboKeys);
        }
        return orgNameKeySet;
    }

    /**
     * HRBaseServiceHelper查询
     * 返回多语言名称组合键 - 单据编号
     *
     * @param helper   查询工具
     * @param qFilters 过滤条件
     * @return 组合键 - 单据编号
     */
    private Map<String, String> queryOrgNameMap(HRBaseServiceHelper helper, QFilter[] qFilters) {
        Map<String, String> orgNameKeySet = new HashMap<>(10);
        DynamicObject[] orgArr = helper.loadDynamicObjectArray(qFilters);
        for (DynamicObject dynamicObject : orgArr) {
            Set<String> comboKeys = OrgBatchBillCheckHelper.assembleMultiNameComboKey(dynamicObject);
            // Each key maps to the number of the bill its entry belongs to, and a later entry with
            // the same key replaces the earlier value.
            comboKeys.forEach(key -> orgNameKeySet.put(key, billIdToBillNo.get(dynamicObject.getLong("billid"))));
        }
        return orgNameKeySet;
    }

    /**
     * Holds the span reported for an effective-org name clash, with the check date as start and
     * the clashing record's bsled as end.
     */
    private static class OrgNameKeyAndTimeSpan {
        private Date startTime;
        private Date endTime;
        public OrgNameKeyAndTimeSpan(Date startTime, Date endTime) {
            this.startTime = startTime;
            this.endTime = endTime;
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

        public void setEndTime(Date endTime) {
            this.endTime = endTime;
        }
    }
}
