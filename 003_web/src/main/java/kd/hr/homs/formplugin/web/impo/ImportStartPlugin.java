/*
 * Handles the Import and Download Template buttons on the batch org change bill, and cleans up
 * after an import finishes. Before the import page opens, the bill must have a responsible org, a
 * stored status of "A" or "G" (or no stored row yet), and an effective date. The import page then
 * opens as a modal with the bill id, effective date and org, and names the sheet processing
 * plugin. When that page closes with the import action id, a success flag and a batch number are
 * read from the app cache. If the import succeeded, rows and new orgs left by earlier batches are
 * removed, the entry grids are cleared, and a view-mode page is switched to edit. The two cache
 * keys are always removed at the end of the callback.
 */
package kd.hr.homs.formplugin.web.impo;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillEdit;
import kd.hr.homs.business.service.helper.AdminOrgBatchChgHelper;
import kd.hr.homs.business.service.utils.OrgChgUtil;
import kd.hr.homs.common.constants.impo.ImportConstants;
import kd.hr.homs.common.enums.AuditStatusEnum;

/**
 * Description: 组织调整，数据导入表单插件
 *
 */
public class ImportStartPlugin extends HRCoreBaseBillEdit {
    private static final Log log = LogFactory.getLog(ImportStartPlugin.class);

    private static final String IMPORT_ACTION_ID = "import";
    private static final String EXCEL_PROCESS_PLUGIN = "kd.hr.homs.formplugin.web.impo.MultiSheetImportProcessPlugin";
    /**
     * Maps each change type to its entry grid key. Only the values are used: after an import all
     * four grids are cleared, so iteration order does not matter.
     */
    private static Map<Long, String> chgSceneAndEntryEntityMap = Maps.newHashMapWithExpectedSize(4);

    static {
        // 新增下级
        chgSceneAndEntryEntityMap.put(ImportConstants.CHANGE_TYPE_ADD_NEW, "entryentity_add");
        // 组织上下级切换
        chgSceneAndEntryEntityMap.put(ImportConstants.CHANGE_TYPE_PARENT, "entryentity_parent");
        // 组织信息变更
        chgSceneAndEntryEntityMap.put(ImportConstants.CHANGE_TYPE_INFO, "entryentity_info");
        // 撤销
        chgSceneAndEntryEntityMap.put(ImportConstants.CHANGE_TYPE_DISABLE, "entryentity_disable");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // The cast assumes every operation reaching this plugin comes from a FormOperate.
        FormOperate operate = (FormOperate) args.getSource();
        // 点击导入按钮
        if (HRStringUtils.equals("donothing_import", operate.getOperateKey())) {
            // 主管责任单位不能为空
            if (this.getModel().getValue("org") == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先填写主管责任单位", "MainDutyUnitTip", "odc-homs-business", new Object[0]));
                args.setCancel(Boolean.TRUE);
                return;
            }

            DynamicObject dataEntity = this.getModel().getDataEntity(Boolean.TRUE.booleanValue());
            // 校验单据状态
            long billId = dataEntity.getLong("id");
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("homs_orgbatchchgbill");
            // Reads the status stored in the database, not the value in the page model. If the
            // bill has never been saved, the query returns no rows and the status check is
            // skipped.
            DynamicObject[] dynamicObjects = serviceHelper.query("billstatus", new QFilter[]{new QFilter("id", "=", Long.valueOf(billId))});
            if (dynamicObjects.length > 0) {
                // Statuses other than "A" and "G" cancel the operation but do not return. The date
                // check below can then add a second tip.
                if (!Sets.newHashSet("A", "G").contains(dynamicObjects[0].getString("billstatus"))) {
                    String auditStatus = dynamicObjects[0].getString("billstatus");
                    //单据状态只有创建/驳回状态的才能引入
                    getView().showTipNotification(String.format(Locale.ROOT, ResManager.loadKDString("%s的单据不能引入", "ImportStartPlugin_0", "odc-homs-formplugin", new Object[0]), AuditStatusEnum.getName(auditStatus)));
                    args.setCancel(Boolean.TRUE);
                }
            }

            // 校验组织调整生效日期不能为空
            Date effdt = dataEntity.getDate("effdt");
            if (effdt == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先填写组织调整生效日期", "ImportStartPlugin_1", "odc-homs-formplugin", new Object[0]));
                args.setCancel(Boolean.TRUE);
            }
            // The import page opens only when neither the status check nor the date check has
            // cancelled.
            if(!args.isCancel()){
                openImportPage();
            }
        } else if (HRStringUtils.equals("donothing_tempdownload", operate.getOperateKey())) {
            // Downloading a template needs no field or status checks.
            openDownloadTemplatePage();
        }
    }


    /**
     * 打开下载模板页面
     */
    private void openDownloadTemplatePage(){
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hrcs_dlmultientitytmpl");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // Uses the same BillFormId that openImportPage passes, so the downloaded template matches
        // what the import page expects.
        showParameter.setCustomParam("BillFormId","homs_batchorgentityadd");
        showParameter.setCustomParam("TemplateType","IMPT");
        this.getView().showForm(showParameter);
    }

    private void openImportPage() {
        FormShowParameter formShowParameter = new FormShowParameter();
        OpenStyle openStyle = new OpenStyle();
        openStyle.setShowType(ShowType.Modal);
        formShowParameter.setOpenStyle(openStyle);
        formShowParameter.setParentFormId(this.getView().getEntityId());
        formShowParameter.setFormId("hrcs_multientityimptstart");
        // The entity type and caption come from the current form's metadata config and are sent as
        // entityid and ListName.
        FormConfig config = FormMetadataCache.getFormConfig(this.getView().getEntityId());
        String entityId = config.getEntityTypeId();
        String listName = config.getCaption().toString();
        FormShowParameter formParameter = this.getView().getFormShowParameter();
        // 配置导入处理插件
        formShowParameter.setCustomParam("oppluginPath", EXCEL_PROCESS_PLUGIN);
        // 设置该插件下的按钮权限期望是具备的权限的应用id
        formShowParameter.setCustomParam("ServiceAppId", formParameter.getServiceAppId());
        // 设置该插件下的按钮权限代码权限验证使用的应用id
        formShowParameter.setCustomParam("CheckRightAppId", formParameter.getCheckRightAppId());
        // Bill id, effective date and org travel to the import page inside a single customParams
        // map.
        DynamicObject dataEntity = this.getModel().getDataEntity(Boolean.TRUE);
        // 父单据id
        long billId = dataEntity.getLong("id");
        // 生效日期
        Date effdt = dataEntity.getDate("effdt");
        Map<String, Object> customParams = new HashMap<>();
        customParams.put("billid", billId);
        customParams.put("effDate", effdt);
        // The org id is sent as a string. This dereference relies on beforeDoOperation having
        // already rejected an empty org.
        customParams.put("org", dataEntity.getDynamicObject("org").getLong("id")+"");
        customParams.put("org.name", dataEntity.getString("org.name"));
        formShowParameter.setCustomParam("customParams", customParams);
        formShowParameter.setCustomParam("BillFormId", "homs_batchorgentityadd");
        formShowParameter.setCustomParam("ListName", listName);
        formShowParameter.setCustomParam("entityid", entityId);
        formShowParameter.setCustomParam("radiofield1", false);
        formShowParameter.setCustomParam("radiofield2", false);
        // The close callback carries IMPORT_ACTION_ID so closedCallBack can tell this page's
        // closing from other dialogs.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, IMPORT_ACTION_ID));
        this.getView().showForm(formShowParameter);
    }

    /**
     * 关闭引入导入单
     *
     * @param closedCallBackEvent
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String appKey;
        if (HRStringUtils.equals(closedCallBackEvent.getActionId(), IMPORT_ACTION_ID)) {
            DynamicObject dataEntity = this.getModel().getDataEntity(Boolean.FALSE.booleanValue());
            // The cache is chosen by the app id of this form's entity type. The success flag and
            // batch number must sit in that same app cache to be found.
            appKey = getModel().getDataEntityType().getAppId();
            IAppCache appCache = AppCache.get(appKey);
            Boolean importSucceed = (Boolean) appCache.get("homs_orgbatchchgbill_import_succeed", Boolean.class);
            // A missing flag counts as not succeeded. Nothing is deleted in that case, but both
            // cache keys are still cleared afterwards.
            if (importSucceed != null && importSucceed) {
                deleteCurPageData(dataEntity, appCache);
                this.getView().getPageCache().put("isFromImport", "true");
                this.getView().updateView();

                //激活组织调整记录单人工输入分录
                AdminOrgBatchChgHelper.activeHasDataEntryAfterDelete("add",this.getView());
                // 查看状态下切换为编辑状态
                if (this.getView().getFormShowParameter().getStatus().equals(OperationStatus.VIEW)) {
                    // Only view mode is switched to edit, so the new rows can be changed. Other
                    // statuses are left as they are.
                    this.getView().setStatus(OperationStatus.EDIT);
                }
            }
            // 清除缓存
            MultiSheetImportHelper.clearCache(Arrays.asList("homs_orgbatchchgbill_import_success_batchnos", "homs_orgbatchchgbill_import_succeed"), appKey);
        }
    }

    /**
     * Keeps only the rows of the batch that succeeded last. For example, if batch 200 succeeded,
     * bill 7's rows with importbatch 100 or 150 are deleted and rows with 200 stay. When no batch
     * number is cached, the method returns before touching the database or the page grids.
     */
    private void deleteCurPageData(DynamicObject dataEntity, IAppCache appCache) {
        // 删除之前引入的数据
        Long successBatchNo = (Long) appCache.get("homs_orgbatchchgbill_import_success_batchnos", Long.class);
        if (successBatchNo == null) {
            return;
        }

        // 条件
        QFilter qFilter = new QFilter("importbatch", "!=", successBatchNo);
        // Restricting by bill id keeps rows of other bills out of the deletion.
        qFilter.and("billid", "=", Long.valueOf(dataEntity.getLong("id")));


        // The orgs must be deleted before the entry rows. deleteNewAddOrgFromDb finds those orgs
        // by querying the same rows, which would match nothing once deleteByFilter has run.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("homs_batchorgentity");

        // 删掉之前引入的组织
        deleteNewAddOrgFromDb(serviceHelper, qFilter);

        // bos删除分录
        serviceHelper.deleteByFilter(new QFilter[]{qFilter});

        // 删除界面上的分录数据
        chgSceneAndEntryEntityMap.forEach((key, value) -> getModel().deleteEntryData(value));
    }

    /**
     * 删除已经引入并在系统生成数据的组织
     *
     * @param entryServiceHelper
     * @param filter
     */
    private void deleteNewAddOrgFromDb(HRBaseServiceHelper entryServiceHelper, QFilter filter) {
        // 删除组织
        QFilter changeSceneFilter = new QFilter("changetype", "=", ImportConstants.CHANGE_TYPE_ADD_NEW);
        // Among the stale rows, only add-new rows are selected. Their adminorg points at orgs that
        // the earlier import created in the system.
        DynamicObject[] newAddFailedOrgs = entryServiceHelper.query("adminorg", new QFilter[]{filter,changeSceneFilter});

        // Each selected row is assumed to have adminorg set. Ids are kept in row order and are not
        // de-duplicated.
        List<Long> newAddFailedOrgIdList = Arrays.stream(newAddFailedOrgs).map(dy -> dy.getDynamicObject("adminorg").getLong("id")).collect(Collectors.toList());
        // When no add-new rows are stale, OrgChgUtil is not called.
        if (!CollectionUtils.isEmpty(newAddFailedOrgIdList)) {
            OrgChgUtil.deleteOrgAndRelateInfo(newAddFailedOrgIdList);
        }
    }
}
