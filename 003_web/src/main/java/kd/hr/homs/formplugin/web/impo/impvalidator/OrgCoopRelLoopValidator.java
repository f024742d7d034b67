/*
 * Checks whether giving the imported organization its chosen parent would make the parent chain
 * circular. It walks upward from that parent through parent relations held in three maps: the
 * current spreadsheet's rows, enabled organization detail records filtered by effective date, and
 * pending change bills. validate calls init first. init loads the two database maps once per
 * instance under the model's lock, and swaps in the spreadsheet map whenever the batch number
 * changes. The walk is a depth-first search over relations whose validity periods overlap the
 * current window. Two passes run, the second letting pending bills take precedence, and each pass
 * has its own error message.
 */
package kd.hr.homs.formplugin.web.impo.impvalidator;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.service.adminorg.AdminOrgHisServiceHelper;
import kd.hr.haos.common.model.CoopInfoModel;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.utils.OrgChgUtil;
import kd.hr.homs.common.model.CalibratorBean;

/**
 * 导入新增组织，组织变更，项目加组织，项目加行政组织，校验拼接后的行政组织上级是否形成闭环
 */
public class OrgCoopRelLoopValidator {

    private static final Log LOG = LogFactory.getLog(OrgCoopRelLoopValidator.class);

    /**
     * Keyed by child organization number. Each list holds that organization's parent relations,
     * sorted by ascending bsed. Loaded once, at the effective date of the first model seen.
     */
    private Map<String, List<CoopInfoModel<String>>> affiliationRelFromMainData;
    /**
     * Parent relations from pending change bills. Each one is valid from its bill's effdt up to
     * the default end date.
     */
    private Map<String, List<CoopInfoModel<String>>> affiliationRelFromApplyingChg;
    /**
     * Relations from the spreadsheet being imported. This map is consulted first during the walk,
     * so spreadsheet rows override both database sources.
     */
    private Map<String, List<CoopInfoModel<String>>> affiliationRelInCurExcel;

    /**
     * Starts at Integer.MAX_VALUE so that the first call normally sees a different batch number
     * and loads the spreadsheet map.
     */
    private int curBatchNo = Integer.MAX_VALUE;

    /**
     * Set only after both database maps are loaded, so later calls skip the queries.
     */
    private boolean inited = false;

    /**
     * 导入新增组织，组织变更，项目加组织，项目加行政组织，组装初始化数据
     *
     * @param importValidationModel
     */
    private void init(ImportValidationModel importValidationModel) {
        // The batch check runs before the inited check, so the spreadsheet map is refreshed on
        // every new batch even after the database maps exist.
        if (curBatchNo != importValidationModel.curBatchNo) {
            this.curBatchNo = importValidationModel.curBatchNo;
            this.affiliationRelInCurExcel= importValidationModel.curExcelAffiliationRelInfos;
        }
        if (inited) {
            return;
        }
        // The lock comes from the model, so callers sharing that model serialize the load. The
        // second inited check stops a waiting thread from querying again.
        synchronized (importValidationModel.lock) {
            if (inited) {
                return;
            }
            // Because inited stays true, later batches with a different effective date keep using
            // main data loaded at this first date.
            affiliationRelFromMainData = this.getAffiliationRelationInfoFromMainData(importValidationModel.getEffDate());
            affiliationRelFromApplyingChg = this.getAffiliationRelationInfoFromApplyingOrg();
            this.inited = true;
        }
    }

    /**
     * 导入新增组织，组织变更，项目加组织，项目加行政组织，校验拼接后的行政组织上级是否形成闭环
     *
     * @param importValidationModel
     * @return
     */
    public List<CalibratorBean> validate(ImportValidationModel importValidationModel) {
        this.init(importValidationModel);
        String curOrgNumber = ImportValidationHelper.getCurOrgNumber(importValidationModel);
        String curParentOrgNumber = ImportValidationHelper.getParentOrgNumber(importValidationModel);
        // With either number empty there is nothing to walk, and an empty list is returned.
        if (HRStringUtils.isNotEmpty(curOrgNumber) && HRStringUtils.isNotEmpty(curParentOrgNumber)) {
            return this.orgAffiliationLoopCheck(importValidationModel, curOrgNumber, curParentOrgNumber);
        }
        return Lists.newArrayListWithExpectedSize(0);
    }

    /**
     * 校验拼接后的行政组织上级是否形成闭环,先校验数据库和当前表格是否存在闭环，然后再校验一把在途单据形成的数据是否存在闭环，这两步校验的数据不同，所以分开校验
     *
     * @param importValidationModel
     * @param curOrgNumber
     * @param curParentOrgNumber
     * @return
     */
    private List<CalibratorBean> orgAffiliationLoopCheck(ImportValidationModel importValidationModel, String curOrgNumber, String curParentOrgNumber) {
        List<CalibratorBean> calibratorBeanList = Lists.newArrayListWithCapacity(2);
        AtomicBoolean existLoop = new AtomicBoolean(false);
        // The literal text "null", in any letter case, is treated as a missing number.
        if (HRStringUtils.equalsIgnoreCase(curOrgNumber, "null") || HRStringUtils.equalsIgnoreCase(curParentOrgNumber, "null")) {
            return calibratorBeanList;
        }
        LOG.info(String.format(Locale.ROOT, "curOrgNumber = %s, curParentOrgNumber = %s", curOrgNumber, curParentOrgNumber));
        // The set is seeded with the current organization, so reaching it again while climbing
        // marks the loop.
        Set<String> alreadyCheckedOrgNumbers = Sets.newHashSet(curOrgNumber);
        // The search window starts at the model's effective date and ends at the default end date.
        String loopedOrgNumber = this.loopCheckUseDFS(alreadyCheckedOrgNumbers, curParentOrgNumber, existLoop, importValidationModel.getEffDate(), OrgChgUtil.getDefaultBsled(), false);
        if (existLoop.get() && HRStringUtils.equals(loopedOrgNumber, curOrgNumber)) {
            // 第一次校验，只校验数据库和当前表格是否存在闭环，异常消息与单个业务一致
            calibratorBeanList.add(new CalibratorBean("OrgCoopRelLoopValidator_0", "不能选择自己或自己的下级行政组织为上级行政组织，请修改", new Object[0]));
            return calibratorBeanList;
        }
        // 第一次校验通过，然后再校验一把在途单据形成的数据是否存在闭环,这里又分两部分，在途单据是否闭环，在途单据是否对当前组织产生闭环
        LOG.info(String.format(Locale.ROOT, "checking applying loop curOrgNumber = %s, curParentOrgNumber = %s", curOrgNumber, curParentOrgNumber));
        // The first walk left its visited numbers in the set, so it is reset to just the current
        // organization before the second walk.
        alreadyCheckedOrgNumbers.clear();
        alreadyCheckedOrgNumbers.add(curOrgNumber);
        // Passing true makes pending-bill relations win over main data for any organization not
        // found in the spreadsheet.
        loopedOrgNumber = this.loopCheckUseDFS(alreadyCheckedOrgNumbers, curParentOrgNumber, existLoop, importValidationModel.getEffDate(), OrgChgUtil.getDefaultBsled(), true);
        if (existLoop.get() && HRStringUtils.equals(loopedOrgNumber, curOrgNumber)) {
            // 第二次校验，当前表格所选择的上级行政组织在途单据中成了下级行政组织，异常消息与单个业务不一致
            calibratorBeanList.add(new CalibratorBean("OrgCoopRelLoopValidator_1", "不能选择在途单据中自己的下级行政组织为上级行政组织，请修改", new Object[0]));
        }
        return calibratorBeanList;
    }

    /**
     * 使用DFS算法循环查找并检查是否存异常数据，返回异常的闭环中的行政组织编码，返回的行政组织编号与curOrgNumber相同则有异常
     * <p>
     * 这里异常分两种，一种是闭环中存在組織，一种是多个父级
     *
     * @param alreadyCheckedOrgNumbers 已经去重的orgNumber集合，因为这里查询的是curOrgNumber的上级组织，所以从上级的上级开始查就行了
     * @param parentOrgNumber          父组织编码
     * @param existLoop                是否存在闭环，false代表未发现异常，true代表存在异常，无论是粗暴的递归模式修改parentOrgNumber 和 bsed bsled还是DFS算法，最后的结果只要是true的，都需要抛出异常，由使用者自行处理
     * @param bsed                     开始时间
     * @param bsled                    结束时间
     * @param isCheckApplying          是否检查在途单据
     * @return String 返回闭环中的组织编码
     */
    private String loopCheckUseDFS(Set<String> alreadyCheckedOrgNumbers, String parentOrgNumber, AtomicBoolean existLoop, Date bsed, Date bsled, boolean isCheckApplying) {
        // The walk stops once a loop has been flagged on another branch, or when the chain reaches
        // an organization with no parent number.
        if (existLoop.get() || HRStringUtils.isEmpty(parentOrgNumber)) {
            return null;
        } else if (!alreadyCheckedOrgNumbers.add(parentOrgNumber)) {
            // 发现重复值，肯定是curOrgNumber，设置existLoop为true，curOrgNumber向上移动更迭后跳出循环
            existLoop.set(true);
            // add fails only for a number already on this path, because each recursion receives
            // its own copy of the set. Example: current A, parent B, B's parent C, C's parent A
            // gives the set {A,B,C}, and A is returned. A loop that skips A, such as B to C and
            // back to B, returns B, which the caller does not report.
            return parentOrgNumber;
        }
        List<CoopInfoModel<String>> coopInfoModels = null;
        // Lookup precedence is spreadsheet first, then pending bills (second pass only), then main
        // data.
        if (affiliationRelInCurExcel.containsKey(parentOrgNumber)) {
            coopInfoModels = affiliationRelInCurExcel.get(parentOrgNumber);
        } else if (isCheckApplying) {
            if (affiliationRelFromApplyingChg.containsKey(parentOrgNumber)) {
                coopInfoModels = affiliationRelFromApplyingChg.get(parentOrgNumber);
            } else if (affiliationRelFromMainData.containsKey(parentOrgNumber)) {
                coopInfoModels = affiliationRelFromMainData.get(parentOrgNumber);
            }
        } else if (affiliationRelFromMainData.containsKey(parentOrgNumber)) {
            coopInfoModels = affiliationRelFromMainData.get(parentOrgNumber);
        }

        // An organization with no relations in any source ends this branch, and the method returns
        // null.
        if (coopInfoModels != null) {
            for (CoopInfoModel<String> coopInfoModel : coopInfoModels) {
                // A relation whose organization is its own parent ends the walk and returns that
                // organization's number.
                if (HRStringUtils.equals(coopInfoModel.getOrg(), coopInfoModel.getCoopOrg())) {
                    // 下级组织同时也是上级组织的异常情况
                    return coopInfoModel.getOrg();
                }
                // Two periods overlap when coopBsed is on or before bsled and coopBsled is on or
                // after bsed. Example: a window of 2020-01-01 to 2020-12-31 and a relation of
                // 2020-06-01 to 2099-12-31 overlap, so that relation is followed.
                Date coopBsed = coopInfoModel.getBsed();
                Date coopBsled = coopInfoModel.getBsled();
                // 时间区间有交集才进入递归
                if (coopBsed.compareTo(bsled) <= 0 && coopBsled.compareTo(bsed) >= 0) {
                    // Overlapping relations are followed in order of bsed, each on its own path.
                    // The window then narrows to that relation's own period.
                    String loopedOrgNumber = this.loopCheckUseDFS(Sets.newHashSet(alreadyCheckedOrgNumbers), coopInfoModel.getCoopOrg(), existLoop, coopBsed, coopBsled, isCheckApplying);
                    // The first branch that flags a loop or returns a number ends the search. Any
                    // remaining relations are not tried.
                    if (loopedOrgNumber != null || existLoop.get()) {
                        return loopedOrgNumber;
                    }
                }
            }
        }
        return null;
    }

    /**
     * 获取正在变更中的行政关系
     *
     * @return
     */
    private Map<String, List<CoopInfoModel<String>>> getAffiliationRelationInfoFromApplyingOrg() {
        // Without pending bills the map is empty, so the second pass falls back to the spreadsheet
        // and main data.
        DynamicObject[] applyingChangeBill = ImportValidationHelper.queryApplyingChangeBill();
        if (ObjectUtils.isEmpty(applyingChangeBill)) {
            return Maps.newHashMapWithExpectedSize(0);
        }
        // Maps each bill id to its effective date, which becomes the start date of that bill's
        // relations. Collectors.toMap requires the bill ids to be unique.
        Map<Long, Date> billIdEffDateMap = Arrays.stream(applyingChangeBill).collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy.getDate("effdt")));
        // 符合条件的单据中变更组织的子组织的行政关系
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("homs_batchorgentity");
        // Loads the batch entry rows belonging to those bills. Each row pairs an administrative
        // organization with its new parent.
        QFilter qFilter = new QFilter("billid", "in", billIdEffDateMap.keySet());
        DynamicObject[] dynamicObjects = serviceHelper.queryOriginalArray(String.join(",", "id", "billid", "adminorg.number", "parentorg.number"), new QFilter[]{qFilter});
        List<CoopInfoModel<String>> coopInfos = Lists.newArrayListWithCapacity(dynamicObjects.length);
        for (DynamicObject dynamicObject : dynamicObjects) {
            CoopInfoModel<String> coopInfoModel = new CoopInfoModel<>();
            String number = dynamicObject.getString("adminorg.number");
            String parentNumber = dynamicObject.getString("parentorg.number");
            // Rows missing either number cannot form a relation and are skipped.
            if (StringUtils.isEmpty(number) || StringUtils.isEmpty(parentNumber)) {
                continue;
            }
            coopInfoModel.setOrg(number);
            coopInfoModel.setCoopOrg(parentNumber);
            coopInfoModel.setCooprelType(1010L);
            Date bsed = billIdEffDateMap.get(dynamicObject.getLong("billid"));
            // A row whose bill has no effective date in the map is skipped.
            if (bsed == null) {
                continue;
            }
            coopInfoModel.setBsed(bsed);
            // A pending relation has no end date of its own, so it stays open until the default
            // end date.
            coopInfoModel.setBsled(OrgChgUtil.getDefaultBsled());
            coopInfos.add(coopInfoModel);
        }
        return sortCoopInfoModelByBsed(coopInfos);
    }

    /**
     * 通过生效日期过滤，获取主数据中的行政关系
     *
     * @param queryDate
     * @return
     */
    private Map<String, List<CoopInfoModel<String>>> getAffiliationRelationInfoFromMainData(Date queryDate) {
        long startTimeStamp = System.currentTimeMillis();
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        // 组织的隶属关系
        QFilter hisQFilter = AdminOrgHisServiceHelper.queryHisQFilter(queryDate, true);
        QFilter enableFilter = new QFilter("enable", "=", "1");
        DynamicObject[] dynamicObjects = serviceHelper.queryOriginalArray(String.join(",", "boid", "number", "parentorg.number", "bsed", "bsled"), new QFilter[]{hisQFilter, enableFilter});
        // Mapping runs in parallel, but toList keeps the query's order; ordering within each
        // organization is fixed afterwards by the sort.
        List<CoopInfoModel<String>> coopInfos = Stream.of(dynamicObjects).parallel().
                map((Function<DynamicObject, CoopInfoModel<String>>) object -> {
                    CoopInfoModel<String> coopInfoModel = new CoopInfoModel<>();
                    coopInfoModel.setOrg(object.getString("number"));
                    coopInfoModel.setCoopOrg(object.getString("parentorg.number"));
                    coopInfoModel.setCooprelType(1010L);
                    coopInfoModel.setBsed(object.getDate("bsed"));
                    coopInfoModel.setBsled(object.getDate("bsled"));
                    return coopInfoModel;
                }).
                collect(Collectors.toList());
        LOG.info(String.format(Locale.ROOT, "OrgCoopRelLoopValidator.getAffiliationRelationInfoFromMainData() cost %s milliseconds, and the size of coopInfoModel is %s", (System.currentTimeMillis() - startTimeStamp), coopInfos.size()));
        // The query time and the row count are logged because this load reads every enabled
        // organization's relation.
        return sortCoopInfoModelByBsed(coopInfos);
    }

    /**
     * 将行政关系按生效日期升序在集合中由低至高排列
     *
     * @param coopInfos
     * @return
     */
    private Map<String, List<CoopInfoModel<String>>> sortCoopInfoModelByBsed(List<CoopInfoModel<String>> coopInfos) {
        // Groups the relations by child organization number, which is the key the walk looks up.
        Map<String, List<CoopInfoModel<String>>> coopInfoModelMap = coopInfos.stream().
                collect(Collectors.groupingBy(CoopInfoModel::getOrg));
        // Ascending bsed order makes the depth-first search try each organization's earliest
        // overlapping relation first.
        coopInfoModelMap.values().forEach(coopInfoModels ->
                coopInfoModels.sort(Comparator.comparing(CoopInfoModel::getBsed)));
        return coopInfoModelMap;
    }
}
