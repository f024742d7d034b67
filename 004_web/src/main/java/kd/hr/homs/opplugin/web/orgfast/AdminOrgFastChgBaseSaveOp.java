/*
 * Saves a single-row fast change of an administrative organization and makes it effective inside
 * the operation transaction, leaving two hooks for subclasses. beginOperationTransaction builds a
 * batch-org entry row from the first bill and calls beforeEffect on it. It then captures the
 * versions in place before the change, looks up scene sub ids, saves the org and the entry through
 * a BatchEffectController, and records the change transaction. The entry row, scene map,
 * controller and detail service are kept in instance fields, because endOperationTransaction
 * (messages and change detail) and afterExecuteOperationTransaction (effect completion) rely on
 * beginOperationTransaction having set them.
 */
package kd.hr.homs.opplugin.web.orgfast;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.ORM;
import kd.hr.haos.business.domain.service.impl.orgmsg.CompanychangeMsgService;
import kd.hr.haos.business.domain.service.orgmsg.ChangeMsgService;
import kd.hr.haos.business.service.orgchangetransaction.service.IOpService;
import kd.hr.haos.business.service.orgchangetransaction.service.TransactionModelService;
import kd.hr.haos.business.service.orgchangetransaction.service.change.ChangeSceneSubService;
import kd.hr.haos.common.util.OrgDateTimeUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.opplugin.web.HRCoreBaseBillOp;
import kd.hr.homs.business.service.batcheffect.BatchEffectController;
import kd.hr.homs.business.service.chgbill.AdminChgDetailService;
import kd.hr.homs.business.service.chgbill.AdminOrgChgBillSaveService;
import kd.hr.homs.business.service.helper.AdminOrgBatchChgHelper;
import kd.hr.homs.business.service.helper.AdminOrgFastChgHelper;
import kd.hr.homs.business.service.helper.OrgBatchValidateHelper;

public class AdminOrgFastChgBaseSaveOp extends HRCoreBaseBillOp {
    /**
     * Created in beginOperationTransaction. The later phases use it to read the orgs whose company
     * changed and to finish the effect.
     */
    private BatchEffectController effectController;

    /**
     * Shared helper for the batch-org entry entity. Here it only supplies the empty row that the
     * bill is copied into.
     */
    private static final HRBaseServiceHelper BILL_ENTRY = OrgBatchValidateHelper.BATCHORGENTITY_HELPER;

    private DynamicObject dataEntity;

    private Map<Long,List<Long>> sceneSubMap;

    private DynamicObject[] thisDataEntities;

    private DynamicObject thisBill;

    private AdminChgDetailService adminChgDetailService;

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Only the first bill of the operation is processed. Any further data entities are
        // ignored.
        DynamicObject bill = e.getDataEntities()[0];
        // 单据行数据
        dataEntity = BILL_ENTRY.generateEmptyDynamicObject();
        // The bill is marked "C" before its fields are copied into the entry row.
        bill.set("billstatus", "C");
        HRDynamicObjectUtils.copy(bill, dataEntity);
        // The entry's validity starts at the bill's effective date and ends at the fixed BSLED
        // value.
        dataEntity.set("bsled", OrgDateTimeUtil.BSLED);
        dataEntity.set("bsed", bill.get("effdt"));
        dataEntity.set("billid", bill.getLong("id"));
        // 没有行主键时生成一个新主键
        long entryId = bill.getLong("entryid") == 0 ? ORM.create().genLongId("homs_batchorgentity") : bill.getLong("entryid");
        dataEntity.set("id", entryId);
        // When the to-be-disabled flag is off, the date is written back as null even if one was
        // copied. When the flag is on but no date is set, the bill's effdt is used instead: flag
        // true with a null date and an effdt of the first of the month gives the first of the
        // month.
        Date tobeDisableDate = null;
        if(dataEntity.getBoolean("tobedisableflag")) {
            tobeDisableDate = dataEntity.getDate("tobedisabledate");
            if(tobeDisableDate == null ) {
                tobeDisableDate = bill.getDate("effdt");
            }
        }
        dataEntity.set("tobedisabledate",tobeDisableDate);
        // The hook runs after the row is built and before any lookup by adminorg.boid. The add
        // subclass sets adminorg here, so the lookups below depend on this order.
        beforeEffect(dataEntity);

        DynamicObject[] dataEntities = new DynamicObject[]{dataEntity};

        AdminOrgChgBillSaveService service = AdminOrgChgBillSaveService.getInstance();

        // 获取管理组织明细数据
        List<Long> allBoids = Lists.newArrayListWithExpectedSize(1);
        allBoids.add(dataEntity.getLong("adminorg.boid"));
        // Built from company, group, department and cooperation data for the one boid before
        // saveAdminOrgAndBillEntry runs. Its saving step happens later, in
        // endOperationTransaction.
        adminChgDetailService = new AdminChgDetailService(
                AdminOrgFastChgHelper.getCompanyMap(allBoids, "1"),
                AdminOrgFastChgHelper.getGroupMap(allBoids, "1"),
                AdminOrgFastChgHelper.getDepartmentMap(allBoids, "1"),
                AdminOrgBatchChgHelper.getOrgId2CoopDynsMap(allBoids),
                allBoids);

        // 记录操作前数据
        List<Long> orgIdList = Collections.singletonList(dataEntity.getLong("adminorg.boid"));
        Map<Long, Map<String, Long>> oldVersionMap = service.getOrgRelateVersion(orgIdList);
        Map<Long, DynamicObject> oldOrgBasicInfo = service.getOrgBeforeChangeVersionBasicInfo(orgIdList);
        // Writes the pre-change version ids and basic info onto the entry row before the effect is
        // applied.
        service.setBeforeBillEntryVersionId(dataEntities, oldVersionMap, oldOrgBasicInfo);


        // 获取场景子页
        sceneSubMap = new ChangeSceneSubService().getSceneSubId(Collections.singletonList(dataEntity));
        // 生效
        effectController = BatchEffectController.createBatchEffectController(bill, dataEntities);
        effectController.saveAdminOrgAndBillEntry();
        thisBill = bill;
        thisDataEntities = dataEntities;

        IOpService transactionService = new TransactionModelService();
        // Records the change transaction for this bill and its single entry row, passing the scene
        // sub map found above.
        transactionService.changeTransactionSave(1010L,bill.getLong("id"),false,dataEntities,sceneSubMap);
    }

    /**
     * Default does nothing. Subclasses fill in change-specific fields on the entry row before it
     * is saved.
     */
    protected void beforeEffect(DynamicObject dataEntity) {
        // 实现不同调整功能
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // The company-change list is read from the controller before the messages are sent.
        List<DynamicObject> companyChangeOrgList = effectController.getCompanyChangeOrgList();
        sendEffectMsg(dataEntity, sceneSubMap);
        // 记录管理组织明细变更
        adminChgDetailService.saveAdminOrgChgDetail(thisBill, thisDataEntities);
        sendCompanyChangeMsg(companyChangeOrgList);
    }

    private void sendCompanyChangeMsg(List<DynamicObject> companyChangeOrgList) {
        ChangeMsgService companychangeMsgService = new CompanychangeMsgService();
        // Company change messages are sent with no scene map and the action code "C".
        companychangeMsgService.handleChangeMsg(companyChangeOrgList, null, "C");
    }

    /**
     * Default sends nothing. Each subclass picks the message service for its change type.
     */
    protected void sendEffectMsg(DynamicObject dataEntity, Map<Long, List<Long>> sceneSubMap) {
        // 实现不同发送消息
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs operationArgs) {
       // Runs after the transaction, using the controller that beginOperationTransaction stored.
       effectController.afterEffectBill();
    }
}
