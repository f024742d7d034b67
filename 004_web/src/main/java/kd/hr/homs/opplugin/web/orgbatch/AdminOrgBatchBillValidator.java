/*
 * Validates a batch administrative-organization change bill. validate() checks only the first data
 * entity: it gathers the organizations the bill disables, runs a collaboration-cycle check over
 * the bill, and then passes the bill to OrgBatchBillCheckContext for the full bill check, turning
 * each returned bean into an error. checkData() works on the lists held by an
 * OrgValidateParametersBean. It sorts them by sequence, copies entry names from the bill onto
 * them, and stops if the bill has fewer rows than the lists. It then checks references to disabled
 * organizations and collaboration cycles, tab by tab. Every error is attached to the first data
 * entity.
 */
package kd.hr.homs.opplugin.web.orgbatch;

import com.google.common.collect.Lists;

import java.text.MessageFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.homs.business.service.helper.OrgBatchValidateHelper;
import kd.hr.homs.business.service.helper.bean.CycleCheckBean;
import kd.hr.homs.business.service.orgbatch.OrgValidateParametersBean;
import kd.hr.homs.business.service.validcommon.OrgBatchBillCheckContext;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckCacheModel;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckConstants;
import kd.hr.homs.common.model.CalibratorBean;

/**
 * checkCollaborationCycleByBatchBill, showDisableErrMessage and LOGGER are not declared here, so
 * they come from AdminOrgBatchBillCommonValidator.
 */
public class AdminOrgBatchBillValidator extends AdminOrgBatchBillCommonValidator {
    /**
     * Resource project key passed to every ResManager.loadKDString call in this class, so the
     * localized tab prefixes and messages are looked up in that project.
     */
    public static final String SYSTEMTYPE = "odc-homs-opplugin";
    private static final String SEQUENCE = "sequence";
    private static final Log LOG = LogFactory.getLog(AdminOrgBatchBillValidator.class);

    @Override
    public void validate() {
        long start = System.currentTimeMillis();
        ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();
        // With no data entities there is nothing to check, and returning here also keeps the [0]
        // access below from failing.
        if(extendedDataEntities.length == 0){
            return;
        }
        // Only the first entity is validated; any further entities in the array get no checks and
        // no messages.
        ExtendedDataEntity dataEntity = this.getDataEntities()[0];
        DynamicObject entity = dataEntity.getDataEntity();
        Date effdt = entity.getDate("effdt");
        // A bill without an effective date is checked as of the current time rather than failing.
        Date effectdate = effdt == null ? new Date() : effdt;
        DynamicObjectCollection disable = entity.getDynamicObjectCollection("entryentity_disable");
        List<Long> disableIds = Lists.newArrayListWithCapacity(disable.size());
        for (DynamicObject dynamicObject : disable) {
            // One boid per disable entry, in entry order; duplicates are kept as they appear.
            disableIds.add(dynamicObject.getLong("disable_adminorg.boid"));
        }
        // The cycle check adds its own errors, and the full bill check below runs even when this
        // one reports problems.
        checkCollaborationCycleByBatchBill(entity, entity.getLong("id"), effectdate, disableIds);
        // 批量单据完整校验：编码、名称、上级、归属、生效日期、四层模型、停用
        OrgBatchCheckCacheModel cacheModel = new OrgBatchCheckCacheModel();
        cacheModel.setCheckType(OrgBatchCheckConstants.CHECK_BILL_BATCH);
        cacheModel.setCurrentBillId(entity.getLong("id"));
        cacheModel.setEffectDate(effectdate);
        cacheModel.setOperateType(2);
        cacheModel.setOrgId(entity.getLong("org.id"));
        List<CalibratorBean> beanList = new OrgBatchBillCheckContext(entity, cacheModel).handle();
        // Each bean's message is resolved against the "odc-homs-business" resource project, not
        // SYSTEMTYPE.
        beanList.forEach(bean -> addErrorMessage(dataEntity, bean.getMessage("odc-homs-business")));
        // Logs the elapsed milliseconds for the whole validation.
        LOG.info(String.format("==AdminOrgBatchBillValidator==cost:%s" , System.currentTimeMillis() - start));
    }

    @Override
    public void checkData(OrgValidateParametersBean orgValidateParametersBean){
        ExtendedDataEntity dataEntity = this.getDataEntities()[0];
        List<DynamicObject> allEntity = orgValidateParametersBean.getAllEntity();
        List<DynamicObject> entryentityParent = orgValidateParametersBean.getEntryentityParent();
        List<DynamicObject> entryentityInfo = orgValidateParametersBean.getEntryentityInfo();
        List<DynamicObject> entryentityAdd = orgValidateParametersBean.getEntryentityAdd();
        List<DynamicObject> inProgressDeleteData = orgValidateParametersBean.getInProgressDeleteData();
        // Sorting in place changes the bean's own lists, so updateOrgNameByEntryentity pairs the
        // i-th entry of each list with the i-th row of the matching bill collection.
        entryentityAdd.sort(Comparator.comparingInt(o -> o.getInt(SEQUENCE)));
        entryentityParent.sort(Comparator.comparingInt(o -> o.getInt(SEQUENCE)));
        entryentityInfo.sort(Comparator.comparingInt(o -> o.getInt(SEQUENCE)));

        // A true result means an error about rows changed elsewhere has already been added; the
        // disable and cycle checks are skipped, because the names could not be aligned.
        if(updateOrgNameByEntryentity(entryentityParent, entryentityInfo, entryentityAdd, dataEntity)){
            return;
        }
        List<Long> entryentityDisable = orgValidateParametersBean.getEntryentityDisable();
        Map<Long, String> orgBoidToBillNo = orgValidateParametersBean.getOrgBoidToBillNo();
        // 校验各页签分录引用的组织是否已停用
        disableCheck( dataEntity, entryentityParent, entryentityInfo, entryentityAdd, inProgressDeleteData, entryentityDisable, orgBoidToBillNo);
        // 应以用户选择生效日期校验：获取页签下的上级调整、信息变更的生效数据
        cycleCheck(orgValidateParametersBean, dataEntity, allEntity, entryentityParent, entryentityInfo, entryentityAdd);
    }

    /**
     * Runs OrgBatchValidateHelper.checkOrgDisabled once for each of the three tabs: new org,
     * parent adjustment and info change, in that order. Each key of the returned outer map is
     * shown in brackets after the tab prefix, and its inner map goes to showDisableErrMessage. An
     * empty map adds no message.
     */
    private void disableCheck( ExtendedDataEntity dataEntity,List<DynamicObject> entryentityParent,
                               List<DynamicObject> entryentityInfo, List<DynamicObject> entryentityAdd,
                               List<DynamicObject> inProgressDeleteData, List<Long> entryentityDisable, Map<Long, String> orgBoidToBillNo) {
        // 这里要先校验组织新设
        Map<String, Map<String, List<DynamicObject>>>  addDisabled = OrgBatchValidateHelper.checkOrgDisabled(
                entryentityAdd, entryentityDisable, inProgressDeleteData);
        // Each tab is reported separately, so a single organization can produce messages under
        // several tabs.
        if (addDisabled.size() > 0) {
            for (Map.Entry<String, Map<String, List<DynamicObject>>> mapEntry : addDisabled.entrySet()) {
                String prefix = ResManager.loadKDString("[组织新设]页签下",
                        "AdminOrgBatchBillValidator_04", SYSTEMTYPE, new Object[0]) + "[" + mapEntry.getKey() + "]: ";
                showDisableErrMessage(mapEntry.getValue(), dataEntity, prefix, orgBoidToBillNo);
            }
        }
        Map<String, Map<String, List<DynamicObject>>>  parentDisabled = OrgBatchValidateHelper.checkOrgDisabled(
                entryentityParent, entryentityDisable, inProgressDeleteData);
        if (parentDisabled.size() > 0) {
            for (Map.Entry<String, Map<String, List<DynamicObject>>> mapEntry : parentDisabled.entrySet()) {
                String prefix = ResManager.loadKDString("[上级调整]页签下",
                        "AdminOrgBatchBillValidator_05", SYSTEMTYPE, new Object[0]) + "[" + mapEntry.getKey() + "]: ";
                showDisableErrMessage(mapEntry.getValue(), dataEntity, prefix, orgBoidToBillNo);
            }
        }

        Map<String, Map<String, List<DynamicObject>>>  infoDisabled = OrgBatchValidateHelper.checkOrgDisabled(
                entryentityInfo, entryentityDisable, inProgressDeleteData);
        if (infoDisabled.size() > 0) {
            for (Map.Entry<String, Map<String, List<DynamicObject>>> mapEntry : infoDisabled.entrySet()) {
                String prefix = ResManager.loadKDString("[信息变更]页签下",
                        "AdminOrgBatchBillValidator_06", SYSTEMTYPE, new Object[0]) + "[" + mapEntry.getKey() + "]: ";
                showDisableErrMessage(mapEntry.getValue(), dataEntity, prefix, orgBoidToBillNo);
            }
        }
    }

    /**
     * Returns true when any bill collection has fewer rows than its parameter list. For example,
     * if entryentity_add has 2 rows but entryentityAdd has 3, the third entry has no row to take a
     * name from. Otherwise each list entry's "name" is overwritten by position with the bill row's
     * add_name, parent_name or info_name, and any extra bill rows are left unused.
     */
    private boolean updateOrgNameByEntryentity(List<DynamicObject> entryentityParent, List<DynamicObject> entryentityInfo, List<DynamicObject> entryentityAdd, ExtendedDataEntity dataEntity) {
        DynamicObjectCollection add = dataEntity.getDataEntity().getDynamicObjectCollection("entryentity_add");
        DynamicObjectCollection parent = dataEntity.getDataEntity().getDynamicObjectCollection("entryentity_parent");
        DynamicObjectCollection info = dataEntity.getDataEntity().getDynamicObjectCollection("entryentity_info");
        if(add.size() < entryentityAdd.size() || parent.size() < entryentityParent.size() || info.size() < entryentityInfo.size()){
            addErrorMessage(dataEntity, ResManager.loadKDString("操作异常,本单分录数据可能已在其他页面进行了修改",
                    "AdminOrgBatchBillValidator_03", SYSTEMTYPE, new Object[0]));
            return true;
        } else {
            // The index is reset before each tab, because each list is matched only against its
            // own collection.
            int i = 0;
            if(add.size() > 0){
                for (DynamicObject dynamicObject : entryentityAdd) {
                    dynamicObject.set("name", ((DynamicObject) add.get(i++)).getString("add_name"));
                }
            }
            if(parent.size() > 0){
                i = 0;
                for (DynamicObject dynamicObject : entryentityParent) {
                    dynamicObject.set("name", ((DynamicObject) parent.get(i++)).getString("parent_name"));
                }
            }
            if(info.size() > 0){
                i = 0;
                for (DynamicObject dynamicObject : entryentityInfo) {
                    dynamicObject.set("name", ((DynamicObject) info.get(i++)).getString("info_name"));
                }
            }
        }
        return false;
    }

    /**
     * Checks each tab for collaboration cycles against the other two tabs. It refills the shared
     * allEntity list before each call: new org against parent and info, parent against new org and
     * info, info against new org and parent. allEntity is the bean's own list, so the caller is
     * left with the new-org and parent entries in it. The boolean argument is true only for the
     * new-org call.
     */
    private void cycleCheck(OrgValidateParametersBean orgValidateParametersBean, ExtendedDataEntity dataEntity, List<DynamicObject> allEntity, List<DynamicObject> entryentityParent, List<DynamicObject> entryentityInfo, List<DynamicObject> entryentityAdd) {
        DynamicObject[] effctiveData = orgValidateParametersBean.getEffctiveData();
        Date effectdate = orgValidateParametersBean.getEffectdate();
        List<Long> entryentityDisable = orgValidateParametersBean.getEntryentityDisable();
        List<DynamicObject> inProgressData = orgValidateParametersBean.getInProgressData();
        Map<Long, String> orgBoidToBillNo = orgValidateParametersBean.getOrgBoidToBillNo();

        // allEntity is cleared first, so whatever the caller put in it does not take part in the
        // check.
        allEntity.clear();
        allEntity.addAll(entryentityParent);
        allEntity.addAll(entryentityInfo);
        // 校验在途上级调整和已生效的组织中是否成环
        Map<Long, Date> effdtMap = orgValidateParametersBean.getEffdtMap();
        List<Deque<CycleCheckBean>> addStacks = OrgBatchValidateHelper.checkCollaborationCycle(entryentityAdd, allEntity, effectdate, entryentityDisable, true, effctiveData, inProgressData, effdtMap);
        if (!addStacks.isEmpty()){
           //组织新设页签
            String prefix = ResManager.loadKDString("[组织新设]页签下",
                    "AdminOrgBatchBillValidator_04", SYSTEMTYPE, new Object[0]);
            showCycleErrMessage(addStacks, dataEntity, prefix, orgBoidToBillNo);
        }

        // 这里要先校验上级组织 再依次校验信息变更， allEntity每次校验都要进行变更
        allEntity.clear();
        allEntity.addAll(entryentityAdd);
        allEntity.addAll(entryentityInfo);
        List<Deque<CycleCheckBean>> parentsStacks = OrgBatchValidateHelper.checkCollaborationCycle(entryentityParent, allEntity, effectdate, entryentityDisable, false, effctiveData, inProgressData, effdtMap);
        if (!parentsStacks.isEmpty()){
            //上级调整页签
            String prefix = ResManager.loadKDString("[上级调整]页签下", "AdminOrgBatchBillValidator_05", SYSTEMTYPE, new Object[0]);
            showCycleErrMessage(parentsStacks, dataEntity, prefix, orgBoidToBillNo);
        }

        allEntity.clear();
        allEntity.addAll(entryentityAdd);
        allEntity.addAll(entryentityParent);
        List<Deque<CycleCheckBean>> infoStacks = OrgBatchValidateHelper.checkCollaborationCycle(entryentityInfo, allEntity, effectdate, entryentityDisable, false, effctiveData, inProgressData, effdtMap);
        if (!infoStacks.isEmpty()){
            // 信息变更页签
            String prefix = ResManager.loadKDString("[信息变更]页签下", "AdminOrgBatchBillValidator_06", SYSTEMTYPE, new Object[0]);
            showCycleErrMessage(infoStacks, dataEntity, prefix, orgBoidToBillNo);
        }
    }

    /**
     * Each deque holds one detected cycle. The first element's data source picks the message:
     * "inProgress", "currentBill", or any other value for effective data. The last element
     * supplies the target name and the cooperation-type name. In the in-progress case it also
     * supplies the bill number, looked up in orgBoidToBillNo by the parent's boid. The whole
     * string goes through String.format, so the prefix's own "[%s]" takes the first argument.
     */
    public void showCycleErrMessage(List<Deque<CycleCheckBean>> addStacks, ExtendedDataEntity dataEntity, String prefix, Map<Long, String> orgBoidToBillNo) {
        for (Deque<CycleCheckBean> addStack : addStacks) {
            CycleCheckBean last = addStack.peekLast();
            CycleCheckBean first = addStack.peekFirst();
            String source = first.getDataSource();
            // The prefix must not contain its own format specifiers. The only "%s" added here is
            // filled with the target name, so the arguments line up as name, cooperation type and,
            // for in-progress, bill number.
            String stackPrefix = prefix + "[%s]:";
            switch (source){
                case "inProgress":
                    source = stackPrefix + ResManager.loadKDString("[%s]协作关系和在途单据[%s]的协作关系构成协作循环，请修改",
                            "AdminOrgSingleValidate_06", SYSTEMTYPE, new Object[0]);
                    addErrorMessage(dataEntity, String.format(Locale.ROOT, source, last.getCheckTarget().getString("name"), last.getCoopType().getString("name"),
                            orgBoidToBillNo.get(last.getParent().getLong("boid"))));
                    break;
                case "currentBill":
                    source = stackPrefix + ResManager.loadKDString("[%s]协作关系和本单的协作关系构成协作循环，请修改",
                            "AdminOrgSingleValidate_07", SYSTEMTYPE, new Object[0]);
                    addErrorMessage(dataEntity, String.format(Locale.ROOT, source, last.getCheckTarget().getString("name"), last.getCoopType().getString("name")));
                    break;
                default:
                    source = stackPrefix + ResManager.loadKDString("[%s]协作关系和已生效的协作关系构成协作循环，请修改",
                            "AdminOrgSingleValidate_08", SYSTEMTYPE, new Object[0]);
                    addErrorMessage(dataEntity, String.format(Locale.ROOT,source, last.getCheckTarget().getString("name"), last.getCoopType().getString("name")));
            }
            // 循环打印日志，到底发生了什么
            StringBuilder printResult = new StringBuilder();
            // pop() takes elements from the head, so the log lists the cycle from first to last
            // and leaves the caller's deque empty.
            while (!addStack.isEmpty()){
                CycleCheckBean pop = addStack.pop();
                printResult.append(pop.toString()).append(System.lineSeparator());
            }
            LOGGER.info(MessageFormat.format("==Cycle validate showCycleErrMessage:{0}{1}",
                    System.lineSeparator(), printResult));
        }
    }
}
