package kd.hr.homs.opplugin.web.help;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.ORM;
import kd.hr.haos.business.service.orgchangetransaction.service.IOpService;
import kd.hr.haos.business.service.orgchangetransaction.service.TransactionModelService;
import kd.hr.haos.business.service.orgchangetransaction.service.change.ChangeSceneSubService;
import kd.hr.haos.common.util.OrgDateTimeUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.batcheffect.BatchEffectController;
import kd.hr.homs.business.service.chgbill.AdminChgDetailService;
import kd.hr.homs.business.service.chgbill.AdminOrgChgBillSaveService;
import kd.hr.homs.business.service.helper.AdminOrgBatchChgHelper;
import kd.hr.homs.business.service.helper.AdminOrgFastChgHelper;
import kd.hr.homs.business.service.helper.OrgBatchValidateHelper;
import kd.hr.homs.business.service.orgbatch.OrgBatchBaseDataWithBuCheckServiceImpl;
import kd.hr.homs.business.service.validcommon.BaseDataWithBusinessUnitCheck;
import kd.hr.homs.common.constants.batchchg.OrgBatchChgBillConstants;
import kd.hr.homs.common.model.CalibratorBean;

/**
 * Save of the fast disable and fast enable bills. Every row of the bill's entryentity becomes one
 * batch-org entry row; the rows take effect together in the transaction, the same way the
 * single-row fast change save does it for one row.
 */
public class AdminFastChgSaveHelper {

    private static final HRBaseServiceHelper BILL_ENTRY = OrgBatchValidateHelper.BATCHORGENTITY_HELPER;

    /**
     * The type value of the enable bill; any other value takes the disable path.
     */
    private static final String TYPE_ENABLED = "enabled";

    /**
     * Stays null when the bill has no rows, so nothing takes effect.
     */
    private BatchEffectController effectController;

    private AdminChgDetailService adminChgDetailService;

    private Map<Long, List<Long>> sceneSubMap;

    private DynamicObject bill;

    /**
     * Empty until rows are built, so callers can always stream it.
     */
    private DynamicObject[] dataEntities = new DynamicObject[0];

    /**
     * 启用、停用单据保存：生成单据行并生效
     *
     * @param args 事务开始参数，只处理第一张单据
     * @param type "enabled" 启用，"disabled" 停用
     */
    public void enableAndDisableBeforeSave(BeginOperationTransactionArgs args, String type) {
        DynamicObject billDyn = args.getDataEntities()[0];
        DynamicObjectCollection entryEntity = billDyn.getDynamicObjectCollection("entryentity"); // 单据体
        // With no rows the bill is returned untouched: status not set and every field as before.
        if (entryEntity.isEmpty()) {
            return;
        }
        boolean enabled = HRStringUtils.equals(TYPE_ENABLED, type);
        billDyn.set("billstatus", "C");
        // One id per row, generated up front.
        long[] entryIds = ORM.create().genLongIds("homs_batchorgentity", entryEntity.size());
        // Entries keep the order of the rows, so entries[i], entryIds[i] and allBoids.get(i)
        // belong to the same row. allBoids is not deduplicated.
        DynamicObject[] entries = new DynamicObject[entryEntity.size()];
        List<Long> allBoids = Lists.newArrayListWithExpectedSize(entryEntity.size());
        for (int i = 0; i < entryEntity.size(); i++) {
            entries[i] = createBillEntry(billDyn, entryEntity.get(i), entryIds[i], enabled);
            allBoids.add(entries[i].getLong("adminorg.boid"));
        }

        // Detail data is loaded before the change takes effect, so it holds the pre-change state.
        // Orgs to be enabled are disabled now, so their company, group and department rows are the
        // disabled ones.
        String enable = enabled ? OrgBatchChgBillConstants.DISABLED : OrgBatchChgBillConstants.ENABLED;
        adminChgDetailService = new AdminChgDetailService(
                AdminOrgFastChgHelper.getCompanyMap(allBoids, enable),
                AdminOrgFastChgHelper.getGroupMap(allBoids, enable),
                AdminOrgFastChgHelper.getDepartmentMap(allBoids, enable),
                AdminOrgBatchChgHelper.getOrgId2CoopDynsMap(allBoids),
                allBoids);

        // 记录操作前数据
        AdminOrgChgBillSaveService service = AdminOrgChgBillSaveService.getInstance();
        // These reads run before saveAdminOrgAndBillEntry, so they see the versions the change
        // replaces.
        Map<Long, Map<String, Long>> oldVersionMap = service.getOrgRelateVersion(allBoids);
        Map<Long, DynamicObject> oldOrgBasicInfo = service.getOrgBeforeChangeVersionBasicInfo(allBoids);
        service.setBeforeBillEntryVersionId(entries, oldVersionMap, oldOrgBasicInfo);

        // 获取场景子页
        sceneSubMap = new ChangeSceneSubService().getSceneSubId(Lists.newArrayList(entries));
        // 生效
        effectController = BatchEffectController.createBatchEffectController(billDyn, entries);
        effectController.saveAdminOrgAndBillEntry();
        // Kept because the later callbacks of the operation read them.
        bill = billDyn;
        dataEntities = entries;

        IOpService transactionService = new TransactionModelService();
        // This runs after the effect, for the same bill id, entries and scene map.
        transactionService.changeTransactionSave(1010L, billDyn.getLong("id"), false, entries, sceneSubMap);
    }

    /**
     * 单据行数据：单据头的变动场景、变动原因与行上的组织信息
     */
    private DynamicObject createBillEntry(DynamicObject billDyn, DynamicObject row, long entryId, boolean enabled) {
        DynamicObject dataEntity = BILL_ENTRY.generateEmptyDynamicObject();
        // The header is copied without its entryentity collection. The row is copied next, so row
        // values win over header values with the same key.
        HRDynamicObjectUtils.copy(billDyn, dataEntity, Collections.singleton("entryentity"));
        HRDynamicObjectUtils.copy(row, dataEntity);
        // The row's own business unit, since rows may come from several.
        if (row.getDynamicObject("entry_org") != null) {
            dataEntity.set("org", row.get("entry_org"));
        }
        // These are set after both copies, so header scene, reason, dates, bill id and the
        // generated id replace any copied values.
        dataEntity.set("changescene", billDyn.get("billchangescene"));
        dataEntity.set("changereason", billDyn.get("billchangereason"));
        // Enabling is an info change in the enable scene.
        dataEntity.set("changetype", enabled ? OrgBatchChgBillConstants.CHANGE_TYPE_INFO : OrgBatchChgBillConstants.CHANGE_TYPE_DISABLE);
        dataEntity.set("bsled", OrgDateTimeUtil.BSLED);
        dataEntity.set("bsed", billDyn.get("effdt"));
        dataEntity.set("billid", billDyn.getLong("id"));
        dataEntity.set("id", entryId);
        // A flagged row with no date falls back to the bill's effective date; an unflagged row
        // has no date.
        Date tobeDisableDate = null;
        if (dataEntity.getBoolean("tobedisableflag")) {
            tobeDisableDate = dataEntity.getDate("tobedisabledate");
            if (tobeDisableDate == null) {
                tobeDisableDate = billDyn.getDate("effdt");
            }
        }
        // This is always written, so an unflagged row drops any date copied from the row.
        dataEntity.set("tobedisabledate", tobeDisableDate);
        return dataEntity;
    }

    /**
     * 记录管理组织变更明细
     */
    public void saveAdminOrgChgDetail() {
        adminChgDetailService.saveAdminOrgChgDetail(bill, dataEntities);
    }

    /**
     * 基础数据与业务单元组织关系一致性校验：单据体各行的基础数据须在单据业务单元的使用范围内
     *
     * @param bill 单据
     * @param entryEntity 单据体
     * @return 不满足的提示
     */
    public static List<CalibratorBean> baseDataWithBuCheck(ExtendedDataEntity bill, DynamicObjectCollection entryEntity) {
        // Every row is checked against the bill header's business unit, not the row's entry_org.
        DynamicObject billDyn = bill.getDataEntity();
        // The rows carry no coop relation sub-entry, so no entry entity name is given and the
        // dotted coop key is skipped.
        return new BaseDataWithBusinessUnitCheck.BaseDataWithBusinessUnitCheckBuilder()
                .orgName(billDyn.getString("org.name"))
                .orgId(billDyn.getLong("org.id"))
                .systemType("odc-homs-business")
                .addAllCheckDynamicObject(entryEntity)
                .metaPropToDescription(OrgBatchBaseDataWithBuCheckServiceImpl.descriptionMap)
                .metaPropToEntityType(OrgBatchBaseDataWithBuCheckServiceImpl.type2EntityType)
                .metaPropToResourceId(OrgBatchBaseDataWithBuCheckServiceImpl.resourceMap)
                .build().check().getResult();
    }

    /**
     * This is null until a bill with rows has been saved.
     */
    public BatchEffectController getEffectController() {
        return effectController;
    }

    public DynamicObject[] getDataEntities() {
        return dataEntities;
    }

    /**
     * This is null until a bill with rows has been saved.
     */
    public Map<Long, List<Long>> getSceneSubMap() {
        return sceneSubMap;
    }
}
