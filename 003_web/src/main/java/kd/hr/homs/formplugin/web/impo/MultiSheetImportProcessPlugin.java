/*
 * Imports a multi-sheet Excel file of organisation changes. Rows from each file's queue go through
 * resolve, conversion, base-data lookup, validation and a grouped save, batch by batch, with a
 * final stop-use check once the queues are drained. All batches share one batch number, one
 * accumulated row list and one logger map, so errors in any sheet affect the whole import. When a
 * failure is counted, the finally block of importData deletes everything this batch saved, writes
 * a failed-rows file and records the outcome in the app cache.
 */
package kd.hr.homs.formplugin.web.impo;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.data.ImportLogHelper;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.impt.ExcelReader;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.formplugin.web.multimport.HRMultiEntityFileParse;
import kd.hr.hbp.formplugin.web.multimport.HRMultipleEntitiesImportPlugin;
import kd.hr.hbp.formplugin.web.multimport.MultiEntityImportFailedSheetHandler;
import kd.hr.homs.business.service.utils.OrgChgUtil;
import kd.hr.homs.common.constants.impo.ImportConstants;
import kd.hr.homs.formplugin.web.impo.importdata.BaseDataContainer;
import kd.hr.homs.formplugin.web.impo.importdata.MultiEntityCallOp;
import kd.hr.homs.formplugin.web.impo.importdata.MultiEntityConvertToDy;
import kd.hr.homs.formplugin.web.impo.importdata.MultiEntityQueryBaseData;
import kd.hr.homs.formplugin.web.impo.importdata.MultiEntityResolveData;
import kd.hr.homs.formplugin.web.impo.importdata.MultiSheetRowData;
import kd.hr.homs.formplugin.web.impo.impvalidator.OrgMultiSheetImportValidator;

public class MultiSheetImportProcessPlugin extends BatchImportPlugin {

    private static final Log LOG = LogFactory.getLog(HRMultipleEntitiesImportPlugin.class);

    private static final String DEFAULT_SAVE = "save";

    /**
     * Grows across all queue batches: each resolve step appends here, and the final stop-use
     * validation replaces the whole list before the last save.
     */
    private List<MultiSheetRowData> rowDataList = Lists.newArrayListWithExpectedSize(16);

    /**
     * Holds the base-data references that MultiEntityQueryBaseData looks up by code and later
     * swaps into the dynamic objects; it is shared by every batch.
     */
    private final BaseDataContainer container = new BaseDataContainer();

    /**
     * Loggers keyed by sheet or entity, filled by resolveExcel; their log caches decide whether
     * validation passed and how many rows failed.
     */
    private Map<String, ImportLogger> importLoggerMap = Maps.newHashMap();

    private Map<String, Set<String>> entityUniqueMap = Maps.newHashMap();

    private Map<String, String> entityQueryFieldMap = Maps.newHashMap();

    private OrgMultiSheetImportValidator validator = new OrgMultiSheetImportValidator();

    /**
     * Generated once per plugin instance, so every row saved in this import shares it;
     * deleteSavedData and the success cache entry both rely on that.
     */
    private long batchNo = ORM.create().genLongId("homs_orgbatchchgbill");

    private int totalDataCount;

    private Map<String, Object> customParams;

    protected void resolveExcel() {
        // Must run before importData so importLoggerMap has a logger for each sheet.
        HRMultiEntityFileParse.resolveExcel(this.ctx, this.importLoggerMap);
    }

    protected void importData() throws Throwable {
        // Clears the task flag on the context before the shared import routine runs.
        this.ctx.setFromTask(false);
        this.importData(this.ctx);
    }

    /**
     * Declared final so subclasses change behaviour only through the protected hooks, not through
     * this control flow.
     */
    public final void importData(ImportContext conf) {
        long startTimeStamp = System.currentTimeMillis();
        try {
            for (String url : conf.getAllUrls()) {
                // 获取队列数据 并走校验逻辑和保存逻辑
                LinkedBlockingQueue<ImportBillData> dataQ = conf.getDataQueue(url);
                List<int[]> delRows = new ArrayList<>();
                ImportLogger importLogger = conf.getLogger(url);
                // Attaches a fresh, empty list of deleted rows to each file's logger before its
                // queue is consumed.
                importLogger.setDelRows(delRows);
                fecthBacthQueenData(conf, url, dataQ);
            }
        } catch(Exception e) {
            LOG.error("MultiSheetImportProcessPlugin.importData() error", e);
            LOG.error(e);
            MultiSheetImportHelper.logOpFailedInfo(ResManager.loadKDString("从队列获取解析后的数据异常",
                "MultiSheetImportProcessPlugin_1", "odc-homs-formplugin"), e.getMessage(),
                importLoggerMap, rowDataList);
            // Spreads the failure over the per-URL loggers so the finally block counts every row
            // as failed.
            importLoggerProcess();
        } finally {
            Map<String, Object> retdata = new HashMap();
            retdata.put("complete", Boolean.TRUE);
            retdata.put("info", this.ctx.getUrlLoggers());
            int total = 0;
            int failed = 0;
            ImportLogger logger = null;
            for (String url : this.ctx.getAllUrls()) {
                logger = this.ctx.getLogger(url);
                total += logger.getTotal();
                failed += logger.getFailed();
                // A logger whose text is more than a bare line break yet reports zero failures
                // still counts as one failure, so failure text alone triggers the rollback.
                if ((!"\r\n".equals(logger.toString())) && (logger.getFailed() == 0)) {
                    failed++;
                }
                // failed is a running total across URLs, so once it is positive, rollback and
                // failed-file output run for the current URL and for every URL after it.
                if (failed > 0) {
                    deleteSavedData();
                    outputFailedForData(url, logger);
                }
            }
            IAppCache appCache = AppCache.get(ctx.getAppId());
            // Consumers read the success flag and, on success only, the batch number from the app
            // cache under these keys.
            if (failed > 0) {
                appCache.put("homs_orgbatchchgbill_import_succeed", Boolean.FALSE);
                // On failure, progress is reported with the last URL's logger so its errors appear
                // in the feedback.
                this.ctx.feedbackProgress(100, logger, null);
            } else {
                appCache.put("homs_orgbatchchgbill_import_success_batchnos", this.batchNo);
                appCache.put("homs_orgbatchchgbill_import_succeed", Boolean.TRUE);
                this.ctx.feedbackProgress(100, null, null);
            }
            this.rowDataList.clear();
            // Clears the OrgChgUtil thread-local even on failure, so the next import on this
            // pooled thread starts clean.
            OrgChgUtil.THREAD_LOCAL.remove();
            ImportLogHelper.logAll(this.ctx.getLogId(), JSON.toJSONString(retdata), total, failed);
            LOG.info(String.format(Locale.ROOT,
                "MultiSheetImportProcessPlugin.importData() total cost %s milliseconds",
                System.currentTimeMillis() - startTimeStamp));
        }
    }

    private void deleteSavedData() {
        // Rollback for the whole batch: the ids of organisations newly added by this batch are
        // collected first, because the batch rows that hold them are deleted next.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("homs_batchorgentity");
        QFilter batchNoFilter = new QFilter("importbatch", "=", this.batchNo);
        QFilter changeTypeFilter = new QFilter("changetype", "=",
            ImportConstants.CHANGE_TYPE_ADD_NEW);
        DynamicObject[] newAddOrgs = serviceHelper.query("adminorg",
            new QFilter[] {batchNoFilter, changeTypeFilter});
        List<Long> orgIdList = Arrays.stream(newAddOrgs).map(dy -> dy.getLong("adminorg.id"))
            .collect(Collectors.toList());
        try {
            serviceHelper.deleteByFilter(new QFilter[] {batchNoFilter});
            // If the batch only changed existing organisations, nothing beyond the batch rows
            // needs deleting.
            if (CollectionUtils.isEmpty(orgIdList)) {
                return;
            }
            OrgChgUtil.deleteOrgAndRelateInfo(orgIdList);
        } catch (Exception e) {
            LOG.error("MultiSheetImportProcessPlugin.deleteSavedData() error" + e);
            LOG.error(e);
            MultiSheetImportHelper.logOpFailedInfo(String.format(Locale.ROOT, ResManager
                .loadKDString("从数据库删除失败批次[%s]数据异常", "MultiSheetImportProcessPlugin_3", "odc-homs-formplugin"), this.batchNo),
                e.getMessage(), importLoggerMap, rowDataList);
        }
    }

    private void fecthBacthQueenData(final ImportContext conf, final String url,
                                     final LinkedBlockingQueue<ImportBillData> dataQ) throws InterruptedException {
        // Counts consecutive empty polls. Each poll waits up to 10 seconds, so the loop gives up
        // after the sixth miss in a row, about a minute with no data, even if parsing has not
        // reported completion.
        int timeout = 0;
        List<ImportBillData> rowdatas = Lists.newArrayListWithExpectedSize(30);
        while (!conf.isResolveComplete(url) || !dataQ.isEmpty()) {
            // 当超过一定次数仍未获取到队列数据 跳出循环避免死循环
            if (timeout > 5) {
                break;
            }
            ImportBillData rowdata = dataQ.poll(10, TimeUnit.SECONDS);
            if (rowdata == null || rowdata.isEmpty()) {
                timeout++;
                continue;
            }
            rowdatas.add(rowdata);
            // After one row arrives, up to 2000 more queued rows are taken at once, so a batch
            // holds at most 2001 rows.
            dataQ.drainTo(rowdatas, 2000);
            rowdatas.removeIf(ImportBillData::isEmpty);
            // Any real row resets the miss counter, so only an unbroken silent stretch ends the
            // loop.
            timeout = 0;
            if (rowdatas.size() > 0) {
                // totalDataCount counts non-empty rows only; importLoggerProcess later uses it as
                // both the total and the failed count.
                this.totalDataCount += rowdatas.size();
                importBatchData(rowdatas, conf.getOption());
            }
            MultiSheetImportHelper.feedbackProgress(conf, importLoggerMap, this.totalDataCount);
            rowdatas.clear();
        }

        try {
            // 所有数据解析完成后执行停用校验
            rowDataList = validator.finalStopUseChgValidate(importLoggerMap, customParams);
            saveImportData();
        } catch (Exception e) {
            LOG.error("finalStopUseChgValidate process data exception: " + e);
            LOG.error(e);
            MultiSheetImportHelper.logOpFailedInfo(ResManager.loadKDString("数据解析异常",
                "MultiSheetImportProcessPlugin_0", "odc-homs-formplugin"), e.getMessage(),
                importLoggerMap, rowDataList);
            importLoggerProcess();
        }
        MultiSheetImportHelper.feedbackProgress(conf, importLoggerMap, this.totalDataCount);
    }

    /**
     * 导出失败多页签文件。
     */
    private void outputFailedForData(String url, ImportLogger importLogger) {
        FileService service = FileServiceFactory.getAttachmentFileService();
        try {
            // Rereads the uploaded file from attachment storage and has the failed-sheet handler
            // write out the rows and errors gathered in importLoggerMap.
            new ExcelReader().read(service.getInputStream(url),
                new MultiEntityImportFailedSheetHandler(this.ctx, importLogger, service,
                    this.importLoggerMap, Boolean.TRUE));
        } catch (Exception e) {
            LOG.error(e);
            importLogger.log(0, e);
        }
    }

    /**
     * 校验模板+解析并准备数据
     * 
     * @param rowdatas Excel解析数据列表，每个元素为一行数据
     * @param option 导入选项
     */
    private boolean importBatchData(List<ImportBillData> rowdatas, Map<String, Object> option)
        throws KDBizException {
        try {
            // The parser marks a template problem by putting errCode into the first row of the
            // batch; raising it here selects the template-error message below.
            if (rowdatas.get(0).getData().containsKey("errCode")) {
                throw new KDBizException((String)rowdatas.get(0).getData().get("errCode"));
            }
            String optionCode = (String)option.get("importtype");
            wrapOriginalJson(rowdatas, importLoggerMap, optionCode);
            addBatchQueenData(rowdatas, optionCode);
            return true;
        } catch (Exception e) {
            LOG.error("MultiSheetImportProcessPlugin.importBatchData() exception: " + e);
            LOG.error(e);
            String whatException;
            if (e instanceof KDBizException) {
                whatException = ResManager.loadKDString("校验模板数据异常",
                    "MultiSheetImportProcessPlugin_2", "odc-homs-formplugin");
            } else {
                whatException = ResManager.loadKDString("数据解析异常",
                    "MultiSheetImportProcessPlugin_0", "odc-homs-formplugin");
            }
            MultiSheetImportHelper.logOpFailedInfo(whatException, e.getMessage(),
                importLoggerMap, rowDataList);
            // Returns false only after the error has been recorded and spread over all URL
            // loggers.
            importLoggerProcess();
            return false;
        }
    }

    /**
     * Hook for subclasses to adjust each batch's rows and loggers before they are resolved; the
     * base class leaves them unchanged.
     */
    protected void wrapOriginalJson(List<ImportBillData> rowdatas,
        Map<String, ImportLogger> importLoggerMap, String optionCode) {
        return;
    }

    /**
     * 增加批量队列
     */
    protected void addBatchQueenData(List<ImportBillData> rowData, String optionCode)
        throws KDBizException {

        long startTimeStamp = System.currentTimeMillis();
        // 1.Excel解析行数据封装为实体行数据
        MultiEntityResolveData.resolveRowData(rowData, importLoggerMap, optionCode, container,
            rowDataList, entityUniqueMap, entityQueryFieldMap);
        // 2.根据rowData生成动态对象
        MultiEntityConvertToDy.convertExcelRowDataToDynamicObjs(importLoggerMap, rowDataList);
        // 3.批量根据编码查询基础资料
        MultiEntityQueryBaseData.queryBaseDataRef(container, importLoggerMap);
        // 4.将动态对象编码置换为基础资料
        MultiEntityQueryBaseData.setDynamicObjValues(importLoggerMap, optionCode, rowDataList,
            container);
        LOG.info(String.format(Locale.ROOT,
            "MultiSheetImportProcessPlugin.addBatchQueenData() process excel data cost %s milliseconds",
            System.currentTimeMillis() - startTimeStamp));

        long secondTimeStamp = System.currentTimeMillis();
        // 5.校验
        if (customParams == null) {
            customParams = (Map<String, Object>)ctx.getOption().get("customParams");
            customParams.put("importbatch", this.batchNo);
        }
        // Validation runs over the accumulated rowDataList, so earlier batches are checked again
        // along with the new rows.
        validator.doValidate(rowDataList, importLoggerMap, customParams);
        LOG.info(String.format(Locale.ROOT,
            "MultiSheetImportProcessPlugin.addBatchQueenData() validate data cost %s milliseconds",
            System.currentTimeMillis() - secondTimeStamp));

        // 6.保存
        saveImportData();
    }

    /**
     * 保存业务数据(批量)
     */
    private void saveImportData() {
        // Saves only when no logger has cached errors, so a single bad row anywhere in the batch
        // stops the save.
        if (MultiSheetImportHelper.isValidationPass(importLoggerMap)) {
            long thirdTimeStamp = System.currentTimeMillis();
            MultiEntityCallOp.callOpSave(importLoggerMap, opService -> {
                OperateOption operateOption = OperateOption.create();
                // Both variables mark the save operations as coming from an import.
                operateOption.setVariableValue("import", "1");
                operateOption.setVariableValue("isImport", String.valueOf(true));

                // 按entityName归集待保存数据
                Map<String, List<DynamicObject>> callOpSaveMap = callOpSave(rowDataList);
                // 操作名可由子类通过customOpName修改
                Map<String, String> opNameMap = initOpName(callOpSaveMap);
                return callOpSaveMap.entrySet().stream()
                    .filter(entry -> !CollectionUtils.isEmpty(entry.getValue()))
                    .map(entry -> OperationServiceHelper.executeOperate(opNameMap.get(entry.getKey()),
                        entry.getKey(), entry.getValue().toArray(new DynamicObject[0]), operateOption))
                    .collect(Collectors.toList());

            }, rowDataList);
            LOG.info(String.format(Locale.ROOT,
                "MultiSheetImportProcessPlugin.addBatchQueenData() save data cost %s milliseconds, and %s orgs saved.",
                System.currentTimeMillis() - thirdTimeStamp, rowDataList.size()));
        }
        // Runs whether or not the save happened, so the URL loggers always show the latest totals.
        importLoggerProcess();
    }

    private void importLoggerProcess() {
        int failNum = 0;
        for (Map.Entry<String, ImportLogger> entry : this.importLoggerMap.entrySet()) {
            ImportLogger logger = entry.getValue();
            // Each cached log entry is counted as an error across all loggers.
            failNum += logger.getLogCache().size();
        }
        if (failNum > 0) {
            // All-or-nothing: any error marks every row as failed; for example, 120 rows with 1
            // error are reported as 120 failed.
            failNum = this.totalDataCount;
        }
        for (String url : this.ctx.getAllUrls()) {
            ImportLogger logger = this.ctx.getLogger(url);
            logger.setTotal(this.totalDataCount);
            logger.setFailed(failNum);
        }
    }

    /**
     * Groups the objects to save by main entity, keeping row order; rows for A, B, A give A:[row1,
     * row3] and B:[row2].
     */
    private Map<String, List<DynamicObject>> callOpSave(List<MultiSheetRowData> rowDataList) {
        Map<String, List<DynamicObject>> callOpSaveMap =
            Maps.newHashMapWithExpectedSize(rowDataList.size());
        rowDataList.stream().forEach(rowData -> {
            String entityName = rowData.getMainEntity();
            // 遍历合并rowData，即按entityName进行归集，既定的入参为List<DynamicObject>
            if (callOpSaveMap.containsKey(entityName)) {
                // The first entry is an immutable singleton list, so each later row rebuilds the
                // list by copying it before adding.
                List<DynamicObject> tempEntities = new ArrayList<>();
                tempEntities.addAll(callOpSaveMap.get(entityName));
                tempEntities.add(rowData.getOpEntity());
                callOpSaveMap.put(entityName, tempEntities);
            } else {
                callOpSaveMap.put(entityName, Collections.singletonList(rowData.getOpEntity()));
            }
        });
        return callOpSaveMap;
    }

    /**
     * Every entity starts with the save operation; customOpName may then replace the name for any
     * entity.
     */
    private Map<String, String> initOpName(Map<String, List<DynamicObject>> callOpSaveMap) {
        Map<String, String> opNameMap = Maps.newHashMapWithExpectedSize(callOpSaveMap.size());
        callOpSaveMap.keySet().stream().forEach(entityName -> opNameMap.put(entityName, DEFAULT_SAVE));
        customOpName(opNameMap);
        return opNameMap;
    }

    /**
     * 子类自定义适配OpName
     * @param opNameMap 初始化的opName
     */
    protected void customOpName(Map<String, String> opNameMap) {
    }

    @Override
    public BatchImportPlugin setContext(RequestContext rc, ImportContext ctx, List<String> startArgs) {
        return super.setContext(rc, ctx, startArgs);
    }
}
