/*
 * Runs validators over one slice of import rows as a Callable task, so several slices can run at
 * once against one shared ImportValidationModel. For each row it puts the row and its org business
 * object into the model's thread locals and picks the validator by the row's main entity. It then
 * writes each returned message to that entity's ImportLogger while holding a lock shared by the
 * tasks. A failure in one row is logged and reported against that row, and the thread locals are
 * cleared in finally, so a pooled thread never carries a row into the next task.
 */
package kd.hr.homs.formplugin.web.impo.impvalidator;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import kd.bos.entity.plugin.ImportLogger;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.homs.common.model.CalibratorBean;
import kd.hr.homs.formplugin.web.impo.importdata.MultiSheetRowData;

/**
 *  并发校验服务
 */
public class ImportValidationService implements Callable {

    private static final Log LOG = LogFactory.getLog(ImportValidationService.class);
    /**
     * Monitor shared by the tasks of one import; it guards writes to the loggers.
     */
    private final Object lock;
    private List<MultiSheetRowData> importBatchData;
    private ImportValidationModel importValidationModel;
    private Map<String, ImportLogger> importLoggerMap;
    private Map<String, IValidator<ImportValidationModel>> chgSceneActualValidators;

    public ImportValidationService(List<MultiSheetRowData> importBatchData, ImportValidationModel importValidationModel, Map<String, ImportLogger> importLoggerMap, Map<String, IValidator<ImportValidationModel>> chgSceneActualValidators, Object lock) {
        this.importBatchData = importBatchData;
        this.importValidationModel = importValidationModel;
        this.importLoggerMap = importLoggerMap;
        this.chgSceneActualValidators = chgSceneActualValidators;
        this.lock = lock;
    }

    /**
     * 校验汇总
     */
    public void validate() {
        for (MultiSheetRowData curRowData : importBatchData) {
            //当前行的主实体
            String entryEntity = curRowData.getMainEntity();
            ImportLogger importLogger = importLoggerMap.get(entryEntity);
            Integer rowNum = curRowData.getRownum();
            try {
                ImportValidationModel.rowData.set(curRowData);
                ImportValidationModel.importValidationOrgBO.set(ImportValidationHelper.constructImportValidationOrgBO( curRowData.getBillData(), curRowData.getMainEntity()));
                IValidator<ImportValidationModel> validator = chgSceneActualValidators.get(entryEntity);
                //未能匹配到场景
                if (null == validator) {
                    // Rows whose entity has no validator produce no message; the finally block
                    // still clears the thread locals.
                    continue;
                }
                List<CalibratorBean> validateResults = validator.validate(importValidationModel);
                //获取锁
                synchronized (lock) {
                    // Validation runs outside the lock, and only the logging is serialized.
                    if (!CollectionUtils.isEmpty(validateResults)) {
                        for (CalibratorBean calibratorBean : validateResults) {
                            importLogger.log(rowNum, calibratorBean.getMessage("odc-homs-formplugin"));
                        }
                    }
                }
            } catch (Exception e) {
                LOG.error(e);
                LOG.error("ImportValidationService.validate() exception: ", e);
                // The row gets the exception message, and the loop goes on with the remaining rows
                // of the slice.
                importLogger.log(rowNum, e.getMessage());
            } finally {
                //移除当前行数据
                ImportValidationModel.rowData.remove();
                ImportValidationModel.importValidationOrgBO.remove();
            }
        }

    }

    @Override
    public Object call() {
        // Results go only to the loggers, so the task's value is always null.
        validate();
        return null;
    }
}
