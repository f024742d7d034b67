/*
 * Static helpers shared by the multi-sheet import. The per-sheet ImportLogger map drives three of
 * them: whether validation passed, recording one message per failed row, and reporting progress
 * through the ImportContext. Other helpers remove app cache keys and load the ids of base data
 * that a given org may use. Two lookup tables list the base data entities involved and map short
 * field keys to those entity numbers.
 */
package kd.hr.homs.formplugin.web.impo;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.homs.formplugin.web.impo.importdata.MultiSheetRowData;

public class MultiSheetImportHelper {
    /**
     * Holds the same ten entity numbers as the values of type2EntityType.
     */
    public static List<String> baseDataEntityType = Arrays.asList("haos_adminorgtype",
            "haos_adminorglayer", "haos_adminorgfunction", "haos_safelevel",
            "haos_safetype", "haos_companytype", "haos_departmenttype", "haos_orgchangereason","haos_changescene",
            "hbss_lawentity");
    /**
     * Double-brace initialisation builds an anonymous HashMap subclass. Lookups go from a short
     * key to an entity number, for example "changereason" to "haos_orgchangereason".
     */
    public static Map<String, String> type2EntityType = new HashMap<String, String>() {
        {
            put("adminorgtype", "haos_adminorgtype");
            put("adminorglayer", "haos_adminorglayer");
            put("adminorgfunction", "haos_adminorgfunction");
            put("safelevel", "haos_safelevel");
            put("safetype", "haos_safetype");
            put("companytype", "haos_companytype");
            put("departmenttype", "haos_departmenttype");
            put("changereason", "haos_orgchangereason");
            put("changescene", "haos_changescene");
            put("corporateorg", "hbss_lawentity");
        }
    };

    /**
     * Returns false as soon as any logger has a cached log entry. An empty map therefore yields
     * true.
     */
    public static boolean isValidationPass(Map<String, ImportLogger> importLoggerMap) {
        AtomicBoolean pass = new AtomicBoolean(true);
        for (Map.Entry<String, ImportLogger> loggerEntry : importLoggerMap.entrySet()) {
            int failed = loggerEntry.getValue().getLogCache().size();
            if (failed > 0) {
                pass.set(false);
                break;
            }
        }

        return pass.get();
    }

    public static void clearCache(List<String> cacheKeys, String appKey) {
        // 清除缓存
        IAppCache appCache = AppCache.get(appKey);
        // Each key is removed from the app cache of the given app id.
        cacheKeys.forEach(appCache::remove);
    }

    public static void logOpFailedInfo(String whatException, String exceptionMsg, Map<String, ImportLogger> importLoggerMap,
                                       List<MultiSheetRowData> rowDataList) {
        for (MultiSheetRowData rowData : rowDataList) {
            ImportLogger importLogger = importLoggerMap.get(rowData.getMainEntity());
            // Every row is logged with whatException as its message, under the logger of the row's
            // main entity. A logger is expected for each main entity present in the rows.
            importLogger.log(rowData.getRownum(), whatException);
        }
    }

    /**
     * 反馈进度
     */
    public static void feedbackProgress(ImportContext conf, Map<String, ImportLogger> importLoggerMap,
                                        int alreadyProcessedDataCount) {
        int failNum = 0, total = 0;
        // The number of header rows to skip per sheet is 4 in the new template format and 3
        // otherwise.
        int headRowCount = conf.isNewFormat() ? 4 : 3;
        for (Map.Entry<String, ImportLogger> entry : importLoggerMap.entrySet()) {
            ImportLogger logger = entry.getValue();
            // Adds up the data rows of all sheets. For example, old-format sheets with last row
            // indexes 13 and 8 give 10 + 5 = 15.
            total += logger.getLastRowIndex() - headRowCount;
            failNum += logger.getLogCache().size();
        }
        // 校验的时候给每个sheet分配logger，导入时为保证进度显示正确，处理完所有uri之后，需要给每个logger设置进度
        for (String url : conf.getAllUrls()) {
            ImportLogger logger = conf.getLogger(url);
            // Every URL's logger gets the processed count as its total, so each sheet reports the
            // same figure.
            logger.setTotal(alreadyProcessedDataCount);
        }
        if (failNum > 0) {
            // If any row failed, all processed rows are reported as failed.
            failNum = alreadyProcessedDataCount;
        }

        // Integer division truncates the percentage. With 15 rows in total and 15 processed, the
        // result is 1500 / 15 - 1 = 99.
        conf.feedbackProgress(alreadyProcessedDataCount * 100 / total - 1, alreadyProcessedDataCount, failNum);
    }

    /**
     * 根据人力云组织
     *
     * @param entityTypes
     * @param orgId
     * @return
     */
    public static Map<String, Set<Long>> getBaseDataIdsByHrOrgBuID(List<String> entityTypes, long orgId) {
        HashMap<String, Set<Long>> result = Maps.newHashMapWithExpectedSize(entityTypes.size());
        entityTypes.forEach(entityType -> {
            HRBaseServiceHelper helper = new HRBaseServiceHelper(entityType);
            // For each entity type, queries the ids allowed by the base data filter for orgId and
            // stores them as a set under that type. If a type is repeated in the list, its earlier
            // entry is replaced.
            result.put(entityType, Arrays.stream(helper.query("id", new QFilter[]{BaseDataServiceHelper.getBaseDataFilter(entityType, Long.valueOf(orgId))}))
                    .map(dy -> dy.getLong("id")).collect(Collectors.toSet()));
        });
        return result;
    }
}
