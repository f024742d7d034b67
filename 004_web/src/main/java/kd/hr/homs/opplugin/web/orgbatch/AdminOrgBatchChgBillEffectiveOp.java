/*
 * Makes a batch organization change bill take effect. onPreparePropertys adds effdt, creator and
 * billtype to the loaded fields. beginOperationTransaction loads the bill's change entries, sets
 * their validity range, takes snapshots of the pre-change data, numbers the new organizations,
 * resolves the change scenes and applies the changes through BatchEffectController. It also saves
 * the transaction model. The later phases reuse the controller, detail service, scene map, bill
 * and entries kept in fields. They do nothing if the controller was never created, so
 * beginOperationTransaction must run first.
 */
package kd.hr.homs.opplugin.web.orgbatch;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hr.haos.business.domain.service.impl.orgmsg.CommonOrgMsgService;
import kd.hr.haos.business.domain.service.impl.orgmsg.CompanychangeMsgService;
import kd.hr.haos.business.domain.service.orgmsg.ChangeMsgService;
import kd.hr.haos.business.service.adminorg.AdminOrgHisDynamicUtils;
import kd.hr.haos.business.service.orgchangetransaction.service.IOpService;
import kd.hr.haos.business.service.orgchangetransaction.service.TransactionModelService;
import kd.hr.haos.business.service.orgchangetransaction.service.change.ChangeSceneSubService;
import kd.hr.haos.common.util.OrgDateTimeUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.opplugin.web.HRCoreBaseBillOp;
import kd.hr.homs.business.service.batcheffect.BatchEffectController;
import kd.hr.homs.business.service.chgbill.AdminChgDetailService;
import kd.hr.homs.business.service.chgbill.AdminOrgChgBillSaveService;
import kd.hr.homs.business.service.helper.AdminOrgBatchChgHelper;
import kd.hr.homs.business.service.helper.AdminOrgFastChgHelper;
import kd.hr.homs.business.service.helper.OrgBatchValidateHelper;
import kd.hr.homs.common.constants.batchchg.OrgBatchChgBillConstants;

public class AdminOrgBatchChgBillEffectiveOp extends HRCoreBaseBillOp {

    private static final Log LOG = LogFactory.getLog(AdminOrgBatchChgBillEffectiveOp.class);
    /**
     * Set only when the bill has entries; null tells the later phases that nothing was applied.
     */
    BatchEffectController batchEffectController;
    AdminChgDetailService adminChgDetailService;
    private Map<Long, List<Long>> sceneSubMap;
    DynamicObject bill;
    DynamicObject[] billEntries;

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("effdt");
        fieldKeys.add("creator");
        fieldKeys.add("billtype");
    }

    /**
     * 在事务中生效批量变更单的分录数据
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        // Only the first bill of the operation is applied.
        DynamicObject bill = dataEntities[0];
        long billId = bill.getLong("id");
        Date effdt = bill.getDate("effdt");
        // Stores the bill's effective date in AdminOrgHisDynamicUtils.EFFECT_DATE before any entry
        // is processed.
        AdminOrgHisDynamicUtils.EFFECT_DATE.set(effdt);
        DynamicObject[] datas = OrgBatchValidateHelper.BATCHORGENTITY_HELPER.loadDynamicObjectArray(new QFilter[]{new QFilter("billid", "=", billId)});

        // Falls back to a capacity of 10 when the query returns null; the list stays empty in that
        // case.
        List<Long> allBoids = Lists.newArrayListWithCapacity(datas == null ? 10 : datas.length);
        // A bill with no entries applies nothing and leaves all fields null, so the later phases
        // return at once.
        if (datas != null && datas.length > 0) {
            for (DynamicObject data : datas) {
                allBoids.add(data.getLong("adminorg.boid"));
                // 赋值下起始时间和截止时间
                data.set("bsed", effdt);
                data.set("bsled", OrgDateTimeUtil.BSLED);
            }
            // These snapshots are taken before effectBill, so AdminChgDetailService holds the
            // company, group, department and cooperation state from before the change.
            Map<Long, DynamicObject> oldCompanyMap = AdminOrgFastChgHelper.getCompanyMap(allBoids, "1");
            Map<Long, DynamicObject> oldGroupMap = AdminOrgFastChgHelper.getGroupMap(allBoids, "1");
            Map<Long, DynamicObject> oldDepartmentMap = AdminOrgFastChgHelper.getDepartmentMap(allBoids, "1");
            Map<Long, List<DynamicObject>> orgId2CoopDynsMap = AdminOrgBatchChgHelper.getOrgId2CoopDynsMap(allBoids);
            // 用于保存岗位、人员的异动数据，需要获取变更前的对象数据
            adminChgDetailService = new AdminChgDetailService(oldCompanyMap, oldGroupMap, oldDepartmentMap, orgId2CoopDynsMap, allBoids);
            // 记录操作前数据
            AdminOrgChgBillSaveService saveService = AdminOrgChgBillSaveService.getInstance();
            // Records the version ids from before the change on the entries, before they are
            // applied.
            saveService.setBeforeBillEntryVersionId(datas, saveService.getOrgRelateVersion(allBoids), saveService.getOrgBeforeChangeVersionBasicInfo(allBoids));
            // New organizations get their numbers before scene resolution and effectBill, so both
            // see the numbered entries.
            setAddOrgNumber(datas);
            // 获取变更场景
            sceneSubMap = new ChangeSceneSubService().getSceneSubId(Arrays.asList(datas));

            batchEffectController = BatchEffectController.createBatchEffectController(bill, datas);
            batchEffectController.effectBill();
            // Kept for afterExecuteOperationTransaction, which needs the bill and its entries to
            // save the change details.
            this.bill = bill;
            this.billEntries = datas;
            // 提交事务模型
            IOpService transactionService = new TransactionModelService();
            transactionService.changeTransactionSave(1010L, billId, false, datas, sceneSubMap);
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        if (batchEffectController == null) {
            return;
        }
        // 处理引用信息事件
        batchEffectController.afterEffectBill();
        // 保存岗位、人员的异动数据
        adminChgDetailService.saveAdminOrgChgDetail(bill, billEntries);
    }

    public void endOperationTransaction(final EndOperationTransactionArgs args) {
        if (batchEffectController == null) {
            return;
        }
        // Company-change messages are sent only after the transaction ends, using the list
        // collected by the controller during effectBill.
        List<DynamicObject> companyChangeOrgList = batchEffectController.getCompanyChangeOrgList();
        // 组装并推送公司变更事件消息
        ChangeMsgService companychangeMsgService = new CompanychangeMsgService();
        companychangeMsgService.handleChangeMsg(companyChangeOrgList, null, "C");
        // 组装并推送事件消息
        CommonOrgMsgService.handleBatchOrgMsg(billEntries, sceneSubMap, "C");
    }

    /**
     * 给新增的机构单生成机构编码
     */
    private void setAddOrgNumber(DynamicObject[] datas) {
        List<DynamicObject> addDys = Arrays.asList(datas).stream().filter(dynamicObject -> {
            return dynamicObject.getLong("changetype.id") == OrgBatchChgBillConstants.CHANGE_TYPE_ADD.longValue();
        }).filter(dynamicObject -> {
            return StringUtils.isEmpty(dynamicObject.getString("number"));
        }).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(addDys)){
            return;
        }
        boolean codeRuleExists = CodeRuleServiceHelper.isExist("haos_adminorghr",new DynamicObject(this.billEntityType), String.valueOf(datas[0].getLong("org.id")));
        if(codeRuleExists){
            BillEntityType billEntityType = new BillEntityType();
            String[] orgNumbers = CodeRuleServiceHelper.getBatchNumber("haos_adminorghr", new DynamicObject(billEntityType), String.valueOf(datas[0].getLong("org.id")) , addDys.size() );
            // Numbers are handed out by position, in the order the filtered entries appear in
            // datas.
            for (int i = 0 ; i < orgNumbers.length;i++){
                DynamicObject addOrgDy = addDys.get(i);
                addOrgDy.set("number",orgNumbers[i]);
            }
            // Maps entry id to its new number, so the stored rows loaded below can be matched by
            // id.
            Map<Long,String> map = addDys.stream().collect(Collectors.toMap(dynamicObject -> dynamicObject.getLong("id"),dynamicObject -> dynamicObject.getString("number")));
            List<Long> addEntryIds = new ArrayList<>();
            addDys.stream().forEach(addDy -> {
                addEntryIds.add(addDy.getLong("id"));
            });
            HRBaseServiceHelper addEntryHelper = new HRBaseServiceHelper("homs_batchorgentity");
            // Loads the stored homs_batchorgentity rows, with only the number field, and writes
            // the new numbers to them. This saves the numbers as well as setting them on the
            // in-memory entries.
            DynamicObject [] entryDyArr = addEntryHelper.query("number",new QFilter("id","in",addEntryIds).toArray());
            for (DynamicObject dynamicObject : entryDyArr) {
                dynamicObject.set("number",map.get(dynamicObject.getLong("id")));
            }
            addEntryHelper.update(entryDyArr);
        }
    }
}
