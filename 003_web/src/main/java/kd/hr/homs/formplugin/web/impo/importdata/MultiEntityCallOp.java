/*
 * Runs a save through a caller-supplied function and writes its outcome to the import logger of
 * each row's main entity. Detailed errors from each result are logged on the row whose entity id
 * matches the error's primary key. Failed results without details are joined into one message,
 * which MultiSheetImportHelper logs for all rows. Only when there are no such results are the
 * saved rows recorded in their logger's delete-row list, and an exception is logged the same way
 * as a failure.
 */
package kd.hr.homs.formplugin.web.impo.importdata;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.AbstractOperationResult;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.operation.OperationServiceImpl;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.formplugin.web.impo.MultiSheetImportHelper;

public class MultiEntityCallOp {

    private static final Log LOG = LogFactory.getLog(MultiEntityCallOp.class);

    /**
     * 调用保存操作并将结果记录到导入日志
     */
    public static void callOpSave(Map<String, ImportLogger> importLoggerMap,
                                  Function<OperationServiceImpl, List<OperationResult>> func,
                                  List<MultiSheetRowData> rowDataList) {

        // Rows without an op entity are left out; the array only decides whether a save runs at
        // all, since func receives just the service instance.
        DynamicObject[] opEntityArr = convertDy(rowDataList);

        if (opEntityArr.length == 0) {
            return;
        }

        OperationResult localOperationResult = new OperationResult();

        List<Object> pkList = Lists.newArrayList();

        String saveExceptionMsg = ResManager.loadKDString("数据库保存数据异常", "MultiEntityCallOp_0", "odc-homs-formplugin");
        try {
            OperationServiceImpl opImpl = new OperationServiceImpl();

            List<OperationResult> operationResultList = func.apply(opImpl);

            // Success ids are gathered from every result before any summary is decided, and
            // detailed errors are logged per row along the way.
            operationResultList.forEach(operationResult -> {
                pkList.addAll(operationResult.getSuccessPkIds());
                logOpFaileInfo(operationResult, importLoggerMap, rowDataList);
            });


            // Only failed results with no error or validation info count here, so their message is
            // the only record of the failure.
            List<String> failedMessages = operationResultList.stream().filter(operationResult -> !operationResult.isSuccess()).filter(operationResult -> CollectionUtils.isEmpty(operationResult.getAllErrorOrValidateInfo()))
                    .map(AbstractOperationResult::getMessage).collect(Collectors.toList());

            // When any such message exists, success logging is skipped for the whole batch,
            // including ids that were saved.
            if (CollectionUtil.isNotEmpty(failedMessages)) {
                String messages = String.join(";", failedMessages);
                MultiSheetImportHelper.logOpFailedInfo(saveExceptionMsg, messages, importLoggerMap, rowDataList);

            } else {
                logOpSuccessInfo(pkList, importLoggerMap, rowDataList);
            }

        } catch (Exception exception) {
            // Anything thrown by func or by the logging above ends here, and the exception message
            // is logged for all rows as a save failure.
            LOG.error("MultiEntityCallOp.callOpSave() exception: ", exception);
            LOG.error(exception);
            MultiSheetImportHelper.logOpFailedInfo(saveExceptionMsg, exception.getMessage(), importLoggerMap, rowDataList);
            localOperationResult.setSuccess(false);
        }
    }


    private static DynamicObject[] convertDy(List<MultiSheetRowData> rowDataList) {
        return rowDataList.stream().filter(rowData -> Objects.nonNull(rowData.getOpEntity())).map(MultiSheetRowData::getOpEntity).toArray(DynamicObject[]::new);
    }


    private static void logOpFaileInfo(OperationResult op, Map<String, ImportLogger> importLoggerMap, List<MultiSheetRowData> rowDataList) {
        List<IOperateInfo> operateInfos = op.getAllErrorOrValidateInfo();
        for (IOperateInfo info : operateInfos) {
            String pkId = String.valueOf(info.getPkValue());
            // The first row whose op entity id equals the primary key as a string receives the
            // message.
            MultiSheetRowData mulRowData = rowDataList.stream().filter(rowData -> HRStringUtils.equals(rowData.getOpEntity().getString("id"), pkId)).findFirst().orElse(null);
            ImportLogger importLogger = importLoggerMap.get(mulRowData.getMainEntity());
            importLogger.log(mulRowData.getRownum(),String.join(";",info.getMessage()));
        }
    }

    private static void logOpSuccessInfo(List<Object> pkList, Map<String, ImportLogger> importLoggerMap, List<MultiSheetRowData> rowDataList) {
        if (CollectionUtil.isNotEmpty(pkList)) {
            int size = pkList.size();
            for (int i = 0; i < size; i++) {
                // The success id is cast to long, so ids must arrive as Long values.
                long pkId = (long) pkList.get(i);
                rowDataList.stream().filter(rowData -> HRStringUtils.equals(rowData.getOpEntity().getString("id"), String.valueOf(pkId))).findAny().ifPresent(rowData -> {
                    ImportBillData row = rowData.getBillData();
                    int startindex = row.getStartIndex();
                    int endindex = row.getEndIndex();
                    ImportLogger importLogger = importLoggerMap.get(rowData.getMainEntity());
                    // Example: a row spanning start 5 and end 7 is checked against an existing
                    // pair {5, 7}; if none exists, {7, 7} is added.
                    long count = importLogger.getDelRows().stream().filter(ints -> ints[0] == startindex && ints[1] == endindex).count();
                    if (count == 0) {
                        importLogger.getDelRows().add(new int[]{endindex, endindex});
                    }
                });
            }
        }
    }
}
