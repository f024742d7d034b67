/*
 * Checks the organization names on each entry tab of an org batch change bill, except the disabled
 * tab, and returns one CalibratorBean message for each failed rule. check stores the cache model
 * and then calls initParam, which fills three lookups shared as fields. The first holds existing
 * enabled, effective admin-org records under this bill's parents, keyed by a parent, language and
 * name combo key. The second lists the combo keys repeated within this bill, and the third maps
 * combo keys from other bills in status B or D to their bill numbers. checkOrgName then tests
 * every configured language's name against each lookup and against the separator pattern.
 */
package kd.hr.homs.business.service.orgbatch;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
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
import kd.hr.homs.business.service.validcommon.OrgBatchCheckDto;
import kd.hr.homs.common.constants.batchchg.OrgBatchChgBillConstants;
import kd.hr.homs.common.enums.EntryEntityEnum;
import kd.hr.homs.common.model.CalibratorBean;

/**
 * 行政组织批量变更单的名称校验
 * 1. 行政历史中同一上级下不允许存在同名行政组织
 * 2. 本单据内不允许存在重复名称
 * 3. 其他在途单据中不允许存在同一名称（排除自身单据）
 * 4. 名称不允许有特殊的分隔符（!_\）
 */
public class OrgBatchNameCheckServiceImpl implements IOrgBatchBillCheckService {
    /**
     * Set by check before initParam runs, because initParam and isExistsAdminName read this bill's
     * enabled org list, effective date and bill id from it.
     */
    private OrgBatchCheckCacheModel cacheModel;
    /**
     * 需要校验名称的语言编码
     */
    private Map<String, String> multiNameMap;

    /**
     * adminOrgMap
     * 上级组织下其它已启用且数据状态有效的行政组织记录  key 多语名称组合键，value 行政组织记录列表
     */
    private Map<String, List<DynamicObject>> adminOrgMap;

    /**
     * 本单据内重复出现的多语名称组合键
     */
    private List<String> ownRepeatComboKeySet = Lists.newArrayListWithCapacity(10);
    /**
     * 其他在途单据的多语名称组合键，value 为单据编号
     */
    private Map<String, String> billComboKeyMap = Maps.newHashMapWithExpectedSize(10);

    /**
     * Filled by queryBillOrgArr with the id and billno of every bill in status B or D, and read in
     * initParam to attach a bill number to each combo key from other bills.
     */
    private Map<Long, String> billIdToBillNo;

    @Override
    public List<CalibratorBean> check(DynamicObject targetObject, OrgBatchCheckCacheModel cacheModel) {
        // Assigned first, because initParam depends on it.
        this.cacheModel = cacheModel;
        //初始化参数
        this.initParam();

        // Tab display names keyed by entry key, used as the first argument of every message.
        Map<String, String> multiEntryNameMap = OrgBatchBillCheckHelper.assembleMultiEntryName();
        List<CalibratorBean> result = new ArrayList<>();
        List<String> entryKeys = EntryEntityEnum.getEntryKeys();
        for (String entryKey : entryKeys) {
            //跳过停用页签
            if (HRStringUtils.equals(entryKey, EntryEntityEnum.disableEntry.getEntryKey())) {
                continue;
            }
            String entryName = multiEntryNameMap.get(entryKey);
            DynamicObjectCollection orgColl = targetObject.getDynamicObjectCollection(entryKey);
            for (DynamicObject dynamicObject : orgColl) {
                checkOrgName(entryKey, entryName, dynamicObject, result);
            }
        }
        return result;

    }

    /**
     * The rules do not exclude one another, so one name in one language can add up to four beans,
     * and a name with several configured languages is checked once per language.
     */
    private void checkOrgName(String entryKey, String entryName, DynamicObject dynamicObject, List<CalibratorBean> result) {
        Long parentBoId = dynamicObject.getLong("parentorg.boid");
        Long parentOrgId = dynamicObject.getLong("parentorg.id");
        String parentOrgName = dynamicObject.getString("parentorg.name");

        // The name is read as a multilingual value whose keys are language codes, and these are
        // matched against multiNameMap.
        OrmLocaleValue nameOrm = (OrmLocaleValue) dynamicObject.get("name");

        for (Map.Entry<String, String> entry : nameOrm.entrySet()) {
            String key = entry.getKey();
            String orgName = entry.getValue();
            //仅校验配置后的行政名称语种
            if (multiNameMap.containsKey(key) && !HRStringUtils.isEmpty(orgName)) {
                //获取当前的行政组织名称
                String originalName = null;
                // When the entry refers to an existing admin org, messages identify it by its
                // current name; otherwise they use the new name being checked.
                if (dynamicObject.get("adminorg") != null) {
                    originalName = dynamicObject.getString("adminorg.name");
                }
                String displayLanguage = multiNameMap.get(key);
                // 初始化该语种的名称key
                String adminMultiNameKey = OrgBatchBillCheckHelper.generateMultiNameComboKey(parentBoId, key, orgName);
                String ownMultiNameKey = OrgBatchBillCheckHelper.generateMultiNameComboKey(parentOrgId, key, orgName);
                //本单据内重复名称的提示
                CalibratorBean bean = new CalibratorBean("OrgBatchNameCheckServiceImpl_1",
                        "[%s]页签下[%s]：【%s】下已存在%s名称[%s]的行政组织，请修改 ",
                        new Object[]{entryName, originalName != null ? originalName : orgName, parentOrgName,
                        displayLanguage, orgName});
                // A key that is absent gives an empty list, so isExistsAdminName reports no clash.
                List<DynamicObject> nameDys = adminOrgMap.getOrDefault(adminMultiNameKey, new ArrayList<>());
                AdminNameCheckParam adminNameCheckParam = this.isExistsAdminName(dynamicObject, nameDys);
                // 是否存在行政历史校验
                if (adminNameCheckParam.isExists()) {
                    result.add(new CalibratorBean("OrgBatchNameCheckServiceImpl_4",
                            "[%s]页签下[%s]：在[%s]期间,【%s】下已存在%s名称[%s]的行政组织，请修改",
                            new Object[]{entryName, originalName != null ? originalName : orgName,
                            OrgBatchBillCheckHelper.getTimeSpan(adminNameCheckParam.getStartTime(), adminNameCheckParam.getEndTime()),
                            parentOrgName, displayLanguage, orgName}));
                }

                //同单据内不允许存在重复名称
                if (ownRepeatComboKeySet.contains(ownMultiNameKey)) {
                    result.add(bean);
                }
                //其它单据中不允许存在同一名称
                String billMultiNameKey = OrgBatchBillCheckHelper.generateMultiNameComboKey(parentOrgId, key, orgName);
                // The value is the bill number of the last other bill whose entry produced this
                // key.
                if (billComboKeyMap.containsKey(billMultiNameKey)) {
                    result.add(new CalibratorBean("OrgBatchNameCheckServiceImpl_2",
                            "[%1$s]页签下[%2$s]：在途单据[%3$s]中[%4$s]下已存在%5$s名称[%6$s]的行政组织，请修改",
                            new Object[]{entryName, originalName != null ? originalName : orgName, billComboKeyMap.get(billMultiNameKey),
                            parentOrgName, displayLanguage, orgName}));
                }
                // 是否存在特殊的分隔符 ! _ \
                if (PatternUtil.containsSpecialSeparator(orgName)) {
                    result.add(new CalibratorBean("OrgBatchNameCheckServiceImpl_3",
                            "[%s]页签下[%s]：行政组织[%s]名称不允许有特殊的分隔符（!_\\），请修改",
                            new Object[]{entryName, originalName != null ? originalName : orgName, displayLanguage}));
                }
            }
        }
    }


    /**
     * 查询上级组织下其它已启用且数据状态有效的行政组织，按多语名称组合键分组
     *
     * @param parentBoIdSet 父级boid
     * @param boIdSet       排除的行政boid
     * @return adminOrgMap
     */
    private Map<String, List<DynamicObject>> queryAdminOrgMap(Set<Long> parentBoIdSet, Set<Long> boIdSet) {
        // Keeps children of the given parents that are not orgs being changed in this bill, are
        // enabled, and have a data status in the effective set.
        QFilter parentFilter = new QFilter("parentorg", "in", parentBoIdSet);
        parentFilter.and(new QFilter("boid", "not in", boIdSet));
        parentFilter.and(new QFilter("enable", "=", "1"));
        parentFilter.and(new QFilter("datastatus", "in", OrgBatchCheckConstants.DATASTATUS_EFFECT_SET));
        HRBaseServiceHelper adminHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        DynamicObject[] adminOrgArr = adminHelper.loadDynamicObjectArray(new QFilter[]{parentFilter});
        // A record is added once for each language in its name, so it can sit under several keys.
        // Records with the same name in a language under the same parent share one list.
        Map<String, List<DynamicObject>> keyDysMap = Maps.newHashMapWithExpectedSize(16);
        for (DynamicObject dy : adminOrgArr) {
            long parentOrgId = dy.getLong("parentorg.id");
            OrmLocaleValue nameOrm = (OrmLocaleValue) dy.get("name");
            for (String ormKey : nameOrm.keySet()) {
                String multiNameKey = OrgBatchBillCheckHelper.generateMultiNameComboKey(parentOrgId, ormKey, nameOrm.get(ormKey));
                List<DynamicObject> dyList = keyDysMap.getOrDefault(multiNameKey, new ArrayList<>());
                dyList.add(dy);
                keyDysMap.put(multiNameKey, dyList);
            }
        }
        return keyDysMap;
    }

    /**
     * Sets billIdToBillNo as a side effect, which initParam relies on. Collectors.toMap throws if
     * two rows share an id. The entries returned are restricted to the given parent org ids.
     */
    public DynamicObject[] queryBillOrgArr(Set<Long> parentOrgIdSet) {
        HRBaseServiceHelper billHelper = new HRBaseServiceHelper("homs_orgbatchchgbill");
        QFilter auditFilter = new QFilter("billstatus", "in", Arrays.asList("B", "D"));
        DynamicObjectCollection billColl = billHelper.queryOriginalCollection("id,billno", new QFilter[]{auditFilter});
        List<Long> billIdList = billColl.stream().map(dynamicObject -> dynamicObject.getLong("id")).collect(Collectors.toList());
        billIdToBillNo = billColl.stream().collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy.getString("billno")));
        //查询在途单据中指定上级组织下的分录数据
        HRBaseServiceHelper entryHelper = new HRBaseServiceHelper("homs_batchorgentity");
        QFilter entryFilter = new QFilter("billid", "in", billIdList);
        entryFilter.and(new QFilter("parentorg", "in", parentOrgIdSet));
        return entryHelper.loadDynamicObjectArray(new QFilter[]{entryFilter});
    }

    /**
     * The check date is the cache model's effective date, or the entry's establishment date when
     * its change type is add. The first record whose history interval contains that date is
     * reported, with the check date as start and the record's bsled as end.
     */
    private AdminNameCheckParam isExistsAdminName(DynamicObject dynamicObject, List<DynamicObject> nameDys) {
        Date checkDate = cacheModel.getEffectDate();
        long changeType = dynamicObject.getLong("changetype.id");
        // 当变更类型为新增时  用成立日期当做时间戳
        if (changeType == OrgBatchChgBillConstants.CHANGE_TYPE_ADD) {
            checkDate = dynamicObject.getDate("establishmentdate");
        }
        for (DynamicObject dy : nameDys) {
            boolean isExists = OrgBatchBillCheckHelper.isExistsHisInterval(checkDate, dy);
            if (isExists) {
                return new AdminNameCheckParam(checkDate, dy.getDate("bsled"), true);
            }
        }
        // No record matched, so both dates stay null and the result is not used for a message.
        return new AdminNameCheckParam(null, null, false);
    }

    /**
     * 初始化参数数据
     */
    private void initParam() {
        // Language codes to check, looked up per name in checkOrgName.
        multiNameMap = OrgBatchBillCheckHelper.assembleMultiName();
        List<OrgBatchCheckDto> ownEnableOrgList = cacheModel.getOwnEnableOrgList();
        // The sets and the list are sized to the number of this bill's enabled orgs.
        int ownEnableSize = ownEnableOrgList.size();
        Set<Long> parentBoIdSet = Sets.newHashSetWithExpectedSize(ownEnableSize);
        Set<Long> parentOrgIdSet = Sets.newHashSetWithExpectedSize(ownEnableSize);
        Set<Long> boIdSet = Sets.newHashSetWithExpectedSize(ownEnableSize);
        Set<Long> orgIdSet = Sets.newHashSetWithExpectedSize(ownEnableSize);
        List<String> ownComboKeyList = Lists.newArrayListWithCapacity(ownEnableSize);

        for (OrgBatchCheckDto dto : ownEnableOrgList) {
            parentBoIdSet.add(dto.getParentOrgBoId());
            parentOrgIdSet.add(dto.getParentOrgId());
            boIdSet.add(dto.getOrgBoId());
            orgIdSet.add(dto.getOrgId());
            Object orgNameObj = dto.getOrgNameObj();
            //名称为多语 OrmLocaleValue 类型
            if (orgNameObj instanceof OrmLocaleValue) {
                // 行政组织本地化字段
                OrmLocaleValue nameOrm = (OrmLocaleValue) orgNameObj;
                for (Map.Entry<String, String> entry : nameOrm.entrySet()) {
                    // 初始化该语种的名称key
                    String multiNameKey = OrgBatchBillCheckHelper.generateMultiNameComboKey(dto.getParentOrgId(), entry.getKey(), entry.getValue());
                    ownComboKeyList.add(multiNameKey);
                }
            }
            //名称封装为 Map 类型
            else if (orgNameObj instanceof Map) {
                // The name object must be a LinkedHashMap, because the cast checks that class,
                // even though the test above accepts any Map.
                Map<String, String> nameMap = (LinkedHashMap) orgNameObj;
                for (Map.Entry<String, String> entry : nameMap.entrySet()) {
                    // 初始化该语种的名称key
                    String multiNameKey = OrgBatchBillCheckHelper.generateMultiNameComboKey(dto.getParentOrgId(), entry.getKey(), entry.getValue());
                    ownComboKeyList.add(multiNameKey);
                }
            }
        }
        // Runs after the loop, because it needs the complete parent boid and org boid sets.
        adminOrgMap = this.queryAdminOrgMap(parentBoIdSet, boIdSet);
        //本单据中，存在重复的行政名称
        ownComboKeyList.stream().collect(Collectors.groupingBy(Function.identity(), Collectors.counting())).forEach(
                (k, v) -> {
                    if (v > 1) {
                        ownRepeatComboKeySet.add(k);
                    }
                }
        );

        // 其他提交单据
        DynamicObject[] billOrgArr = this.queryBillOrgArr(parentOrgIdSet);
        // 生成组合键
        Arrays.stream(billOrgArr).filter(dy -> !cacheModel.getCurrentBillId().equals(dy.getLong("billid")))
                .filter(dy -> !orgIdSet.contains(dy.getLong("adminorg.id")))
                .forEach(dy -> {
                    Set<String> comboKeys = OrgBatchBillCheckHelper.assembleMultiNameComboKey(dy);
                    // put overwrites, so when several bills share a key, the bill processed last
                    // supplies the reported number.
                    comboKeys.forEach(key -> billComboKeyMap.put(key, billIdToBillNo.get(dy.getLong("billid"))));
                });
    }

    /**
     * Carries the outcome of the history check, and the period shown in the history clash message
     * when isExists is true.
     */
    private static class AdminNameCheckParam {
        /**
         * 开始日期
         */
        private Date startTime;
        /**
         * 结束日期
         */
        private Date endTime;
        /**
         * 是否存在行政历史
         */
        private boolean isExists;

        /**
         * 行政名称历史校验结果
         *
         * @param startTime 开始日期
         * @param endTime   结束日期
         * @param isExists  是否存在行政历史
         */
        public AdminNameCheckParam(Date startTime, Date endTime, boolean isExists) {
            this.startTime = startTime;
            this.endTime = endTime;
            this.isExists = isExists;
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

        public boolean isExists() {
            return isExists;
        }

        public void setExists(boolean exists) {
            isExists = exists;
        }
    }

}
