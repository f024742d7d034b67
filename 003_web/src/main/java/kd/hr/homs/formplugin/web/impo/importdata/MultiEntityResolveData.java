/*
 * Turns each imported sheet row into a MultiSheetRowData tied to one main entity, then swaps the
 * results into the caller's row list. resolveRowData takes the entity from the row's "data"
 * object, picks that entity's logger and registers it as the only ImportEntity before calling
 * buildRowData. For every option except "new", initQueryUniqueVal copies the entity's unique
 * fields onto the row as key fields. It also caches unique-field sets and select fields per entity
 * in the two caller-owned maps. MultiConfigService is queried only when an entity's cache entry is
 * empty, so later rows of the same entity reuse the first lookup.
 */
package kd.hr.homs.formplugin.web.impo.importdata;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.multimpt.MultiConfigService;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.imp.ImportEntity;

/**
* @Description: 多Sheet页解析单个Sheet页列名数据
*/
public class MultiEntityResolveData {

    public static void resolveRowData(List<ImportBillData> rowDatas, Map<String, ImportLogger> importLoggerMap, String optionCode,
        BaseDataContainer container, List<MultiSheetRowData> rowDataList, Map<String, Set<String>> entityUniqueMap, Map<String, String> entityQueryFieldMap) throws KDBizException {
        List<MultiSheetRowData> tempRowDataList = Lists.newArrayListWithExpectedSize(rowDatas.size());
        for (ImportBillData bill : rowDatas) {
            // Only the first key of "data" is taken. A row holding several entities fails in
            // buildRowData, because only this one entity is declared there.
            String entityName = ((JSONObject)bill.getData().get("data")).keySet().iterator().next();
            String tempCode = (String)bill.getData().get("tempCode");
            ImportLogger importLogger = importLoggerMap.get(entityName);
            // No query config is passed, so getQueryConfig on these rows returns null.
            MultiSheetRowData rowData = new MultiSheetRowData(null, bill, optionCode, importLogger, container, tempCode);
            rowData.setMainEntity(entityName);
            rowData.setBillData(bill);
            // 获取唯一性
            initQueryUniqueVal(rowData, entityUniqueMap, entityQueryFieldMap);

            // The list holds just the main entity, so buildRowData accepts only rows whose data
            // keys are exactly this entity.
            List<ImportEntity> entityList = new ArrayList<>();
            ImportEntity mainEntity = new ImportEntity();
            mainEntity.setMainEntity(true);
            mainEntity.setEntityName(entityName);
            entityList.add(mainEntity);
            rowData.buildRowData(entityList);
            tempRowDataList.add(rowData);
        }
        // The caller's list is replaced only after every row is built. If any row throws a
        // KDBizException, rowDataList keeps its old contents.
        rowDataList.clear();
        rowDataList.addAll(tempRowDataList);

    }

    private static void initQueryUniqueVal(MultiSheetRowData rowData, Map<String, Set<String>> entityUniqueMap,
                                           Map<String, String> entityQueryFieldMap) {
        // For the "new" option, no key fields are added and no select fields are cached.
        if(!"new".equals(rowData.getOptionCode())){
            if(CollectionUtils.isEmpty(entityUniqueMap.get(rowData.getMainEntity()))){
                // On a miss, the whole template config is merged into the cache, so other entities
                // of the same template skip this query later.
                Map<String, Set<String>> fieldSetMap = MultiConfigService.queryMultiConfig(rowData.getTempCode());
                fieldSetMap.get(rowData.getMainEntity()).forEach(val -> rowData.addKey(val));
                entityUniqueMap.putAll(fieldSetMap);
            }else {
                entityUniqueMap.get(rowData.getMainEntity()).forEach(val -> rowData.addKey(val));
            }
            // Select fields are computed once per entity and reused for every later row of that
            // entity.
            if (HRStringUtils.isEmpty(entityQueryFieldMap.get(rowData.getMainEntity()))) {
                String selectFields = MultiConfigService.getSelectFieldsByTemplateCode(rowData.getTempCode(), rowData.getMainEntity());
                entityQueryFieldMap.put(rowData.getMainEntity(), selectFields);
            }

        }

    }

}
