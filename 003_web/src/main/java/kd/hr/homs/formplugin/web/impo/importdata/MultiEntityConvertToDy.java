/*
 * Has every row build its dynamic objects, passing a function that returns the fields to load for
 * a base entity and a callback run after each object is created. The logger for the row's main
 * entity is captured for that callback.
 */
package kd.hr.homs.formplugin.web.impo.importdata;

import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.ImportLogger;

/**
 * 多sheet页转换为动态对象
 */
public class MultiEntityConvertToDy {

    public static void convertExcelRowDataToDynamicObjs(Map<String, ImportLogger> importLoggerMap,
                                                        List<MultiSheetRowData> rowDataList) {
        rowDataList.forEach(rowData -> {
            ImportLogger importLogger = importLoggerMap.get(rowData.getMainEntity());
            rowData.convertToDynamicObject((baseEntityId) ->
                            getbasedataProps(baseEntityId)
                    , (entityRowData, dy) -> {
                        afterCreateDynamicObjectProcess(dy, entityRowData, importLogger);
                    });
        });
    }


    private static Set<String> getbasedataProps(String baseEntityId) {
        // haos_changescene yields seven fields, including orgchangetype and changereason; any
        // other entity yields the five defaults.
        Set<String> defSelectProps = Sets.newHashSet(BaseSelectEnum.getBaseSelectByEntityId(baseEntityId).getSelectProps().split(","));
        return defSelectProps;
    }

    private static void afterCreateDynamicObjectProcess(DynamicObject dynamicObject, MultiSheetRowData rowData, ImportLogger importLogger) {
    }

}
