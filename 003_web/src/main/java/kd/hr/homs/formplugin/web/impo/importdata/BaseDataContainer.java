/*
 * Caches base data records for an import, loaded in one batch per query description and indexed by
 * base entity id, import key field and imported value. Callers register descriptions in the map
 * from getBaseDataQueryDescMap and fill in their import values and row-number record. They then
 * call queryBasedataFromStore once the values are collected, and afterwards read matches through
 * getBasedata. A value that matches more than one record is kept out of the cache and is logged
 * instead against every import row that used it.
 */
package kd.hr.homs.formplugin.web.impo.importdata;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Maps;
import com.google.common.collect.Table;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BaseDataContainer {

    private static final Log LOG = LogFactory.getLog(BaseDataContainer.class);

    private static final String SEPARATOR = ".";

    /**
     * Row is the base entity id and column the import key field; each cell maps an imported value
     * to the single record found for it.
     */
    private Table<String/* baseEntityId */, String/* importKey */, Map<String/* importValue */, DynamicObject/* data */>> basedataTable;

    /**
     * Keyed by whatever string the caller picks; queryBasedataFromStore walks every entry.
     */
    private Map<String, BaseDataQueryDesc> baseDataQueryDescMap;

    public BaseDataContainer() {
        basedataTable = HashBasedTable.create();
        baseDataQueryDescMap = Maps.newHashMapWithExpectedSize(16);
    }

    /**
     * 批量查询缓存容器中的 基础资料对象
     */
    public void queryBasedataFromStore(Map<String, ImportLogger> importLoggerMap) {
        // Each description's import values are cleared after its turn, even when it had none and
        // ran no query, so a second call loads nothing unless new values were added.
        baseDataQueryDescMap.entrySet().stream()
                .forEach(query -> {
                    BaseDataQueryDesc dataQueryDesc = query.getValue();
                    // 1.构建查询条件
                    QFilter[] qFilters = dataQueryDesc.getQFilters();
                    // getQFilters returns null when there are no import values, which skips the
                    // load for that description.
                    Optional.ofNullable(qFilters).ifPresent(filters -> {
                        // 2.批量查询
                        DynamicObject[] basedataArr = BusinessDataServiceHelper.load(dataQueryDesc.getProp().getBaseEntityId(), String.join(",",
                                dataQueryDesc.getSelectProp()), qFilters);
                        // 3.装载到容器
                        if (!ObjectUtils.isEmpty(basedataArr)) {
                            try {
                                Map<String, DynamicObject> objectMap = Maps.newHashMapWithExpectedSize(basedataArr.length);
                                Map<String, Integer> propSameValueTimeRecord = Maps.newHashMapWithExpectedSize(basedataArr.length);
                                // Trace for a value A found in three records: the first is stored;
                                // the second raises its count to 2, logs the ambiguity and removes
                                // A; the third finds A absent with count 3 and is ignored. A ends
                                // up uncached and is logged once.
                                for (DynamicObject dynamicObject : basedataArr) {
                                    String propValue = dynamicObject.getString(dataQueryDesc.getImportKey());
                                    // 集合记录propValue出现的次数
                                    propSameValueTimeRecord.put(propValue, propSameValueTimeRecord.computeIfAbsent(propValue, key -> 0) + 1);
                                    // 如果有同名称的propValue导入，在第一次重复出现时记录ImportLogger即可，后面出现则忽略
                                    if (objectMap.containsKey(propValue)) {
                                        if (propSameValueTimeRecord.get(propValue) <= 2) {
                                            logErrorInImportLogger(dataQueryDesc, importLoggerMap, propValue);
                                            objectMap.remove(propValue);
                                        }
                                    } else if (propSameValueTimeRecord.get(propValue) == 1) {
                                        objectMap.put(propValue, dynamicObject);
                                    }
                                }
                                // Two descriptions with the same base entity and import key share
                                // one cell; the second merges into the first map, so a value
                                // resolved by both keeps the later record.
                                Map<String, DynamicObject> dynamicObjectMap = basedataTable.get(dataQueryDesc.getProp().getBaseEntityId(), dataQueryDesc.getImportKey());
                                if (CollectionUtils.isEmpty(dynamicObjectMap)) {
                                    basedataTable.put(dataQueryDesc.getProp().getBaseEntityId(), dataQueryDesc.getImportKey(), objectMap);
                                } else {
                                    dynamicObjectMap.putAll(objectMap);
                                }
                            } catch (Exception e) {
                                // Failures are only logged; the loop goes on with the next
                                // description, and the cache keeps what earlier ones stored.
                                LOG.error("BaseDataContainer.queryBasedataFromStore() error: " + e.getMessage());
                                LOG.error(e);
                            }
                        }
                    });
                    // 集合使用完毕后集中一次性清空使用过的数据，防止数据累积导致内存占用过多
                    dataQueryDesc.getImportValues().clear();
                });
    }

    /**
     * Logs the "several records with this name" message on every import row recorded for the
     * value. The key's text before the first dot picks the logger, the text after it is the value.
     */
    private void logErrorInImportLogger(BaseDataQueryDesc dataQueryDesc,
                                        Map<String, ImportLogger> importLoggerMap,
                                        String importValue) {
        Map<String, List<Integer>> importValueRowNumRecord = dataQueryDesc.getImportValueRowNumRecord();
        String propName = dataQueryDesc.getProp().getDisplayName().getLocaleValue();
        importValueRowNumRecord.forEach((key, value) -> {
            // Everything after the first dot is compared whole, so a key like entity.a.b matches
            // the value a.b.
            if (key.substring(key.indexOf(SEPARATOR) + 1).equals(importValue)) {
                String entityNumber = key.split("\\.")[0];
                // The logger is used without a null check, so every entity prefix in the record
                // needs an entry in importLoggerMap.
                ImportLogger importLogger = importLoggerMap.get(entityNumber);
                for (Integer rowNum : value) {
                    importLogger.log(rowNum, String.format(Locale.ROOT, ResManager.loadKDString("[%1$s]存在多条名称为[%2$s]的数据，请填写编码", "BaseDataContainer_0", "odc-homs-formplugin"), propName, importValue));
                }
                // Only the value's own rows are cleared, so another ambiguous value of this
                // description still finds its rows.
                value.clear();
            }
        });
    }

    /**
     * When nothing was cached for the pair, a new empty map is returned so callers can look up
     * values without a null check; entries put into it are not kept.
     */
    public Map<String, DynamicObject> getBasedata(String baseEntityId, String propName) {
        Map<String, DynamicObject> dynamicObjectMap = basedataTable.get(baseEntityId, propName);
        if (Objects.nonNull(dynamicObjectMap)) {
            return dynamicObjectMap;
        }
        return Maps.newHashMapWithExpectedSize(0);
    }

    public Map<String, BaseDataQueryDesc> getBaseDataQueryDescMap() {
        return baseDataQueryDescMap;
    }
}
