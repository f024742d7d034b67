/*
 * Resolves the base data references of each imported row after BaseDataContainer has loaded its
 * cache, so queryBaseDataRef must run before setDynamicObjValues. For each row the matched records
 * are set on the row's entity objects, and missing, disabled or mismatched references are logged
 * on that row. Sub-entity objects then get a reference to the main entity object. Finally each
 * row's main entity object becomes its op entity, and rows without one are removed from the
 * caller's list.
 */
package kd.hr.homs.formplugin.web.impo.importdata;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.imp.ImportEntity;

public class MultiEntityQueryBaseData {

    /**
     * Loads the cache for all registered descriptions and logs ambiguous values through the given
     * loggers.
     */
    public static void queryBaseDataRef(BaseDataContainer container, Map<String, ImportLogger> importLoggerMap) {
        container.queryBasedataFromStore(importLoggerMap);
    }


    public static void setDynamicObjValues(Map<String, ImportLogger> importLoggerMap,
                                           String optionCode, List<MultiSheetRowData> rowDataList,
                                           BaseDataContainer container) {
        // 处理rowDataList
        rowDataList.forEach(rowData1 -> {
            ImportLogger importLogger = importLoggerMap.get(rowData1.getMainEntity());

            setBasedataValues(rowData1, importLogger, container, rowDataList);

            DynamicObject mainDy = rowData1.getMainEntityDy();

            // 设置子实体对主实体数据的引用
            rowData1.getEntityMap().entrySet().forEach(entry -> {
                ImportEntity importEntity = entry.getValue();
                // Entities that are neither the main entity nor a base data reference point back
                // to the main object through their configured property.
                if (!importEntity.isMainEntity() && !importEntity.isBaseRef()) {
                    DynamicObject subDy = rowData1.getRowDynamicObjectMap().get(entry.getKey());
                    subDy.set(importEntity.getProperty(), mainDy);
                }
            });
        });
        // build op entity set
        DynamicObject opEntity = null;
        // The list is changed in place, so the caller's later steps, such as the save, see only
        // rows with a main entity object.
        Iterator<MultiSheetRowData> iterator = rowDataList.iterator();
        while (iterator.hasNext()) {
            MultiSheetRowData rowData = iterator.next();
            opEntity = convertToOpEntity(rowData);
            if (Objects.isNull(opEntity)) {
                iterator.remove();
                continue;
            }
            rowData.setOpEntity(opEntity);
        }
    }

    private static void setBasedataValues(MultiSheetRowData rowData, ImportLogger importLogger,
                                          BaseDataContainer container, List<MultiSheetRowData> rowDataList) {
        rowData.getEntityBasedataMap().entries().stream().forEach(entry -> {

            String entityName = entry.getKey();

            String entityFieldKeyProp = entry.getValue(); // [corporateorg.name or corporateorg.number]

            // 根据[baseEntityId,importKey]获取本行数据对应行的所有列值
            rowData.getEntityBasedataRefTable().row(entityFieldKeyProp).entrySet().stream().forEach(baseEntry -> {
                // baseEntry key=baseEntityId value=importValue
                String[] split = entityFieldKeyProp.split("\\.");
                // For corporateorg.name the field is corporateorg and the import key is name, so
                // the cache cell is read by base entity id and name; a value cached under another
                // import key is not seen.
                Map<String, DynamicObject> basedataMap = container.getBasedata(baseEntry.getKey(), split[1]);

                List<DynamicObject> filterRefList = Lists.newArrayListWithExpectedSize(1);

                String importValue = baseEntry.getValue();
                // The matched record, if any, is handed back through filterRefList; a missing
                // cache entry or value gives false and an empty list.
                boolean validatePass = validateBaseDataRef(basedataMap, importValue, rowData, rowDataList, () -> filterRefList);


                // The display name comes from the field's metadata on the row's entity and is used
                // in every message below.
                String propDisplayName = ((IDataEntityProperty) (MetadataServiceHelper.getDataEntityType(entityName).getProperties().get(split[0]))).getDisplayName().getLocaleValue();

                // Both conditions hold together, since validateBaseDataRef adds to the list only
                // when it returns true.
                if (!CollectionUtils.isEmpty(filterRefList) && validatePass) {
                    DynamicObject entityDy = rowData.getRowDynamicObjectMap().get(entityName);
                    entityDy.set(split[0], filterRefList.get(0));
                    // 增加导入的编码名称与基础资料中的编码名称的匹配性校验
                    baseDataNameNumberMatchCheck(split[0], rowData, filterRefList.get(0), importLogger, propDisplayName);

                } else if(CollectionUtils.isEmpty(filterRefList)){
                    /**
                     * 属性禁用或者不存在
                     */
                    if (HRStringUtils.equalsIgnoreCase("adminorg",split[0])) {
                        // 如果是组织属性
                        importLogger.log(rowData.getRownum(), String.format(Locale.ROOT, ResManager.loadKDString("%s已停用或不存在，请修改", "MultiEntityQueryBaseData_2", "odc-homs-formplugin"), propDisplayName));
                    }else if(HRStringUtils.equalsIgnoreCase("corporateorg",split[0])){
                        importLogger.log(rowData.getRownum(), String.format(Locale.ROOT, ResManager.loadKDString("%s已停用或已注销或不存在，请修改", "MultiEntityQueryBaseData_3", "odc-homs-formplugin"), propDisplayName));
                    } else {
                        // A value of null in any letter case, and the parentorg field, produce no
                        // message.
                        if (!HRStringUtils.equalsIgnoreCase("null",importValue) && !HRStringUtils.equals("parentorg", split[0])) {
                            // If an earlier log on this row already mentions the value, such as
                            // the container's message about several records with that name, the
                            // row is not logged again.
                            AtomicBoolean haveMultiValueInDB = new AtomicBoolean(false);
                            List<ImportLogger.ImportLog> logCache = importLogger.getLogCache().get(rowData.getRownum());
                            if (logCache != null) {
                                logCache.forEach(logErr -> {
                                    // 如果上游校验时存在多个名称的值，说明在库中存在多条，则不重复校验并提示
                                    if (logErr.msg.contains(importValue)) {
                                        haveMultiValueInDB.set(true);
                                    }
                                });
                            }
                            if (haveMultiValueInDB.get()) {
                                // Returns from the lambda only, so the row's next reference is
                                // still processed.
                                return;
                            }

                            importLogger.log(rowData.getRownum(), String.format(Locale.ROOT, ResManager.loadKDString("%s已禁用或不存在，请修改", "MultiEntityQueryBaseData_0", "odc-homs-formplugin"), propDisplayName));
                        }
                    }
                }
            });
        });
    }
    /**
     * Reads the raw import JSON under data, then the main entity, then the field. Example: an
     * imported name Sales with number S01, against a record numbered S02, logs a mismatch; if only
     * one of the two was filled, nothing is checked.
     */
    private static void baseDataNameNumberMatchCheck(String prop, MultiSheetRowData rowData,
                                                     DynamicObject dynamicObject, ImportLogger importLogger, String propDisplayName) {
        JSONObject importData = rowData.getBillData().getData().getJSONObject("data").getJSONObject(rowData.getMainEntity());
        JSONObject jsonObject = importData.getJSONObject(prop);
        String name = jsonObject.getString("name");
        String number = jsonObject.getString("number");
        if (HRStringUtils.isNotEmpty(name) && HRStringUtils.isNotEmpty(number)
                && (!HRStringUtils.equals(name, dynamicObject.getString("name"))
                || !HRStringUtils.equals(number, dynamicObject.getString("number")))){
            // 名称和编码都填写时，需与匹配到的基础资料的名称和编码一致
            importLogger.log(rowData.getRownum(), String.format(Locale.ROOT, ResManager.loadKDString("%s的编码和名称不匹配", "MultiEntityQueryBaseData_1", "odc-homs-formplugin"), propDisplayName));

        }
    }

    /**
     * Returns null when the row has no object for its main entity, which makes the row drop out.
     */
    private static DynamicObject convertToOpEntity(MultiSheetRowData rowData) {
        return rowData.getRowDynamicObjectMap().get(rowData.getMainEntity());
    }

    /**
     * A null map or an absent value returns false with nothing added.
     */
    private static boolean validateBaseDataRef(Map<String, DynamicObject> basedataMap, String importValue, MultiSheetRowData current, List<MultiSheetRowData> rowDataList, Supplier<List<DynamicObject>> filterRefListSuppier) {
        if (basedataMap != null && basedataMap.containsKey(importValue)) {
            filterRefListSuppier.get().add(basedataMap.get(importValue));
            return true;
        } else {
            return false;
        }
    }

}
