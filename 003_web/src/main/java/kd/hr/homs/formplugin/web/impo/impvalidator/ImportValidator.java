/*
 * Validates one import batch, reporting problems through the per-entity loggers and using the
 * caller's handler map.
 */
package kd.hr.homs.formplugin.web.impo.impvalidator;

import java.util.List;
import java.util.Map;

import kd.bos.entity.plugin.ImportLogger;
import kd.hr.homs.formplugin.web.impo.importdata.MultiSheetRowData;

public interface ImportValidator {

    void doValidate(List<MultiSheetRowData> importBatchData, Map<String, ImportLogger> importLoggerMap, Map<String, Object> handlers);
}
