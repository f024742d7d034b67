/*
 * Holds one imported row and converts its per-entity JSON into DynamicObjects. The calls must run
 * in order: the constructor registers one value handler per property type, and buildRowData checks
 * the row's entity keys against the declared ImportEntity list, reads rownum and caches each
 * entity's JSON. convertToDynamicObject then builds one DynamicObject per entity, gives it a fresh
 * primary key and fills fields through the handler table. It records basedata references for later
 * lookup through the shared BaseDataContainer, and each finished object goes to the caller's
 * consumer. Numeric and date conversion errors are logged against the row number instead of
 * thrown, and the field is left unset.
 */
package kd.hr.homs.formplugin.web.impo.importdata;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.imp.ImportEntity;
import kd.hr.hbp.formplugin.web.imp.MultiEntityQueryConfig;
import kd.hr.homs.business.service.utils.OrgChgUtil;

import org.apache.commons.lang3.tuple.Pair;

/**
 * @Description: 解析行数据
 */


public class MultiSheetRowData {

    /**
     * Used for numeric conversion failures, which are logged here as well as reported to the
     * import logger.
     */
    private static final Log LOG = LogFactory.getLog(MultiSheetRowData.class);

    private static final String HR_HBP_FORMPLUGIN = "hr-hbp-formplugin";

    /**
     * key 表单, value entitiedata
     */
    private Map<String, JSONObject> entityJson = Maps.newHashMap();
    /**
     * 表动态对象Map
     */
    private Map<String, DynamicObject> rowDynamicObjectMap = Maps.newHashMap();

    /**
     * Row key is "field.importProp", column is the basedata entity id, value is the import value.
     * For example, field adminorg looked up by number "D001" gives row "adminorg.number", column =
     * adminorg's base entity id, value "D001".
     */
    private Table<String, String, String> entityBasedataRefTable = HashBasedTable.create();

    /**
     * Maps an entity name to the refTable row keys of its basedata fields. ArrayListMultimap keeps
     * repeats if an entity is converted more than once.
     */
    private Multimap<String, String> entityBasedataMap = ArrayListMultimap.create();

    /**
     * Replaced in buildRowData by the declared entities that actually appear in the row's data.
     * convertToDynamicObject iterates this map.
     */
    private Map<String, ImportEntity> entityMap = Maps.newHashMap();

    private ImportBillData billData;

    private String tempCode;

    private String optionCode;

    private String mainEntity;

    private ImportLogger importLogger;

    /**
     * Set by buildRowData from the row's "rownum". Until then it is null, and that null is what
     * the logger receives.
     */
    private Integer rownum;

    private BaseDataContainer container;

    private DynamicObject opEntity;

    /**
     * Unique key field names added through addKey, in call order, duplicates kept.
     */
    private List<String> keyfields = Lists.newArrayList();

    private MultiEntityQueryConfig queryConfig;

    /**
     * DynamicObjectType-DynamicProperty-Object 赋值类型映射表
     */
    private final Map<Function<IDataEntityProperty, Boolean>, BiConsumer<Pair<String, Object>, DynamicObject>> instanceofMap =
        Maps.newHashMapWithExpectedSize(16);


    /**
     * init runs before tempCode is assigned. mainEntity stays null until buildRowData or
     * setMainEntity sets it.
     */
    public MultiSheetRowData(MultiEntityQueryConfig queryConfig, ImportBillData billData, String optionCode, ImportLogger importLogger, BaseDataContainer container, String tempCode) {
        this.billData = billData;
        this.optionCode = optionCode;
        this.importLogger = importLogger;
        this.container = container;
        this.queryConfig = queryConfig;
        init();
        this.tempCode = tempCode;
    }

    /**
     * Handlers sit in a HashMap keyed by lambdas, so lookup order is not registration order. A
     * property matching several predicates may reach any of them. Both text-type handlers go
     * through parseTextProp, which checks the property's real type again.
     */
    private void init() {
        instanceofMap.put(prop -> prop instanceof MuliLangTextProp, (pair, dy) -> parseTextProp(pair.getLeft(), pair.getRight(), dy));
        instanceofMap.put(prop -> prop instanceof VarcharProp, (pair, dy) -> dy.set(pair.getLeft(), pair.getRight()));
        instanceofMap.put(prop -> prop instanceof LargeTextProp, (pair, dy) -> dy.set(pair.getLeft(), pair.getRight()));
        instanceofMap.put(prop -> prop instanceof TextProp, (pair, dy) -> parseTextProp(pair.getLeft(), pair.getRight(), dy));
        instanceofMap.put(prop -> prop instanceof ComboProp, (pair, dy) -> dy.set(pair.getLeft(), pair.getRight()));
        instanceofMap.put(prop -> prop instanceof BooleanProp, (pair, dy) -> dy.set(pair.getLeft(), pair.getRight()));
        instanceofMap.put(prop -> prop instanceof DecimalProp, (pair, dy) -> parseNumericProp(pair.getLeft(), pair.getRight(), dy));
        instanceofMap.put(prop -> prop instanceof DateProp, (pair, dy) -> parseDateTimePropData(pair.getLeft(), pair.getRight(), dy));
        instanceofMap.put(prop -> prop instanceof DateTimeProp, (pair, dy) -> parseDateTimePropData(pair.getLeft(), pair.getRight(), dy));
    }

    /**
     * @param fieldKey      文本字段 key
     * @param fieldValue    字段值
     * @param dy            数据实体
     */
    private void parseTextProp(String fieldKey, Object fieldValue, DynamicObject dy) {
        // The property is looked up again on the object's own type to choose between
        // multi-language and plain text.
        DynamicProperty property = dy.getDynamicObjectType().getProperty(fieldKey);
        if(property instanceof MuliLangTextProp) {
            // 多语言文本
            Map<String, String> multiLangData = (Map<String, String>) fieldValue;
            // Drops languages whose value is the text "null" in any case. For example,
            // {zh_CN:"部门", en_US:"NULL"} becomes {zh_CN:"部门"}.
            Map<String, String> copy = Maps.newHashMapWithExpectedSize(multiLangData.size());
            multiLangData.forEach((code, val) -> {
                if(!HRStringUtils.equalsIgnoreCase(multiLangData.get(code), "null")) {
                    copy.put(code, val);
                }
            });
            dy.set(fieldKey, copy);
        } else {
            // 文本字段
            dy.set(fieldKey, fieldValue);
        }
    }

    /**
     * 数字字段处理
     *
     * @param fieldKey   字段key
     * @param fieldValue 字段值
     * @param dy         表实例
     */
    private void parseNumericProp(String fieldKey, Object fieldValue, DynamicObject dy) {
        // String.valueOf turns a Java null into "null" too, so both a missing value and the
        // literal text leave the field unset.
        if(HRStringUtils.equalsIgnoreCase("null", String.valueOf(fieldValue))) {
            return;
        }
        try {
            // Built from the string form, so "12.50" keeps scale 2. A value like "1,000" throws
            // NumberFormatException, is logged for this row, and processing continues with the
            // field unset.
            dy.set(fieldKey, new BigDecimal(String.valueOf(fieldValue)));
        } catch (NumberFormatException e) {
            LOG.error("MultiSheetRowData.parseNumberProp() exception: " + e);
            importLogger.log(rownum, String.format(Locale.ROOT,
                ResManager.loadKDString("数字转换错误,无效值为：%s", "MultiSheetRowData_2", "odc-homs-formplugin", new Object[0]), fieldValue));
        }
    }

    /**
     * 设置数据,省略掉 rownum 这个字段
     *
     * @param entitiesList
     */
    public void buildRowData(List<ImportEntity> entitiesList) {
        // 只能 import data 的 keyset
        Set<String> jsonFieldSet = billData.getData().getJSONObject("data").keySet();
        // Read before validation so the template-failure log below can name the row.
        rownum = billData.getData().getInteger("rownum");

        // Collectors.toMap throws IllegalStateException if two ImportEntity objects share a name.
        Map<String, ImportEntity> tempEntityMap = entitiesList.stream().collect(Collectors.toMap(ImportEntity::getEntityName, Function.identity()));
        // Any entity in the data that is not declared fails the whole call. For example, data
        // {a,b} with list {a} gives diff {b}: it is logged for this row, then KDBizException is
        // thrown.
        Set<String> diffEntitySet = Sets.difference(jsonFieldSet, tempEntityMap.keySet()).copyInto(Sets.newHashSetWithExpectedSize(jsonFieldSet.size()));
        if (diffEntitySet.size() > 0) {
            importLogger.log(rownum, ResManager.loadKDString("模板校验失败", "MultiSheetRowData_0", "odc-homs-formplugin", new Object[0]));
            throw new KDBizException(ResManager.loadKDString("模板校验失败", "MultiSheetRowData_0", "odc-homs-formplugin", new Object[0]));
        }
        // Declared entities absent from the data are removed. For example, list {a,b} with data
        // {a} leaves entityMap {a}.
        for (Iterator<Map.Entry<String, ImportEntity>> iterator = tempEntityMap.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry<String, ImportEntity> next = iterator.next();
            if (!jsonFieldSet.contains(next.getKey())) {
                iterator.remove();
            }
        }
        // After this, entityMap keys equal the data keys exactly. The main entity taken from the
        // list overrides any earlier setMainEntity, and each data value is cast to JSONObject.
        this.entityMap = tempEntityMap;
        // set mainEntity
        entitiesList.stream().filter(ImportEntity::isMainEntity).findAny().map(ImportEntity::getEntityName).ifPresent(entityName -> mainEntity = entityName);
        // setData
        getBillData().getData().getJSONObject("data").entrySet().forEach(entry -> entityJson.put(entry.getKey(), (JSONObject) entry.getValue()));
    }

    /**
     * get row dynamic object
     *
     * @param basedatPropsFunc
     * @param consumer
     */
    public void convertToDynamicObject(Function<String, Set<String>> basedatPropsFunc, BiConsumer<MultiSheetRowData, DynamicObject> consumer) {
        // Does nothing before buildRowData, because entityMap starts empty.
        entityMap.entrySet().stream().forEach(entry -> convertToDynamicObject(entry.getKey(), basedatPropsFunc, consumer));
    }

    /**
     * 填充表单数据对象
     *
     * @param entityName
     * @param basedatPropsFunc
     * @param consumer
     */
    private void convertToDynamicObject(String entityName, Function<String, Set<String>> basedatPropsFunc, BiConsumer<MultiSheetRowData, DynamicObject> consumer) {
        // An entity with no JSON on this row produces no object, and the consumer is not called
        // for it.
        JSONObject jsonObject = entityJson.get(entityName);
        if (Objects.isNull(jsonObject)) {
            return;
        }
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityName);
        DynamicObject dynamicObject = (DynamicObject) entityType.createInstance();
        // 主键处理
        Long pkId = ORM.create().genLongId(entityName);
        // Each call generates a new id through ORM.genLongId. Converting the same row twice yields
        // a different key and replaces the object stored below.
        dynamicObject.set(entityType.getPrimaryKey().getName(), pkId);
        // Stored before its fields are filled, so the map already points at this instance during
        // filling.
        rowDynamicObjectMap.put(entityName, dynamicObject);
        for (IDataEntityProperty prop : entityType.getProperties()) {
            Object fieldValue = getPropValues(jsonObject, prop);
            String fieldKey = prop.getName();
            // Null or "null" values are skipped, so those properties keep the defaults from
            // createInstance.
            if (Objects.isNull(fieldValue) || HRStringUtils.equalsIgnoreCase(String.valueOf(fieldValue),
                "null")) {
                continue;
            }
            if (prop instanceof BasedataProp) {
                // 基础资料字段，把需要容器去导入的字段和值放到value中
                JSONObject basedata = jsonObject.getJSONObject(prop.getName());
                // "importprop" names which key holds the lookup value. For example,
                // {"importprop":"number","number":"D001"} gives importProp "number" and
                // importValue "D001".
                String importProp = basedata.getString("importprop");
                String importValue = basedata.getString(importProp);
                BasedataProp basedataProp = (BasedataProp) prop;
                // 判断容器中是否存在
                Map<String, DynamicObject> baseDataMap = container.getBasedata(basedataProp.getBaseEntityId(), importProp);
                // Values the container lacks are queued for one batched query per
                // "baseEntityId.importProp". Row numbers are kept under "mainEntity.importValue"
                // so lookup results can be traced back to rows.
                if (!baseDataMap.containsKey(importValue)) {
                    // BaseDataQueryDesc 做查询描述和数据存储 List<importValue>/List<rowNum>
                    String importValueRowNumRecordKey = getMainEntity() + "." + importValue;
                    String queryDescMapKey = basedataProp.getBaseEntityId() + "." + importProp;
                    Map<String, BaseDataQueryDesc> baseDataQueryDescMap = container.getBaseDataQueryDescMap();
                    // 判断查询描述是否已存在
                    if (baseDataQueryDescMap.containsKey(queryDescMapKey)) {
                        BaseDataQueryDesc baseDataQueryDesc = baseDataQueryDescMap.get(queryDescMapKey);
                        // The descriptor is shared by every row using this container; this row
                        // only appends its value and row number.
                        baseDataQueryDesc.getImportValues().add(importValue);
                        baseDataQueryDesc.getImportValueRowNumRecord()
                            .computeIfAbsent(importValueRowNumRecordKey, key -> Lists.newArrayListWithExpectedSize(4))
                            .add(rownum);
                    } else {
                        BaseDataQueryDesc desc = new BaseDataQueryDesc(basedataProp, importProp,
                            basedatPropsFunc.apply(basedataProp.getBaseEntityId()));
                        // These where filters are attached only when the descriptor is first
                        // created, so they follow whichever field creates the descriptor for that
                        // key.
                        if (HRStringUtils.equals(fieldKey, "adminorg") || HRStringUtils.equals(fieldKey, "parentorg")) {
                            desc.putWhere("iscurrentversion", "1");
                            desc.putWhere("datastatus", "1");
                            desc.putWhere("initstatus", "2");
                        }
                        Map<String, List<Integer>> importValueRowNumRecord = Maps.newHashMapWithExpectedSize(4);
                        importValueRowNumRecord.computeIfAbsent(importValueRowNumRecordKey,
                                key -> Lists.newArrayListWithExpectedSize(4)).add(rownum);
                        desc.setImportValueRowNumRecord(importValueRowNumRecord);
                        desc.getImportValues().add(importValue);
                        baseDataQueryDescMap.put(queryDescMapKey, desc);
                    }
                }
                // The reference is recorded whether or not the container already held the value,
                // so every basedata field on the row appears in both the table and the multimap.
                String entityFieldKeyProp = fieldKey + "." + importProp;
                entityBasedataRefTable.put(entityFieldKeyProp, basedataProp.getBaseEntityId(), importValue);
                entityBasedataMap.put(entityName, entityFieldKeyProp);
            }
            // 属性赋值
            for (Map.Entry<Function<IDataEntityProperty, Boolean>, BiConsumer<Pair<String, Object>, DynamicObject>> entry : instanceofMap.entrySet()) {
                // The first matching predicate wins and the loop stops. A property type with no
                // matching predicate gets no value here.
                if (entry.getKey().apply(prop)) {
                    entry.getValue().accept(Pair.of(fieldKey, fieldValue), dynamicObject);
                    break;
                }
            }
        }
        // Called once per entity, after all properties have been processed.
        consumer.accept(this, dynamicObject);
    }

    /**
     * 获得属性值
     *
     * @param dataMap 数据
     * @param dp      属性
     * @return 属性值
     */
    private Object getPropValues(Map<String, Object> dataMap, IDataEntityProperty dp) {
        // For basedata, returns the string under the key named by "importprop", or null when the
        // field's JSON is absent. For other properties, returns the raw JSON value.
        Object val = null;
        if (dp instanceof BasedataProp) {
            JSONObject basedata = (JSONObject) dataMap.get(dp.getName());
            if (Objects.isNull(basedata)) {
                return null;
            }
            val = basedata.getString(basedata.getString("importprop"));
        } else {
            val = dataMap.get(dp.getName());
        }
        return val;
    }

    /**
     * 解析日期类型
     *
     * @param fieldKey   字段名称
     * @param fieldValue 字段值
     * @param dyobj      实体对象
     */
    private void parseDateTimePropData(String fieldKey, Object fieldValue, DynamicObject dyobj) {
        try {
            String fieldValueStr = String.valueOf(fieldValue);
            // Input longer than 10 characters is rejected. For example, a "yyyy-MM-dd HH:mm" value
            // has 16 characters and is logged as a date error, while "yyyy-MM-dd" has exactly 10
            // and goes to OrgChgUtil.parseDate.
            if (fieldValueStr.length() > 10) {
                throw new ParseException("The input date format error", 0);
            }
            dyobj.set(fieldKey, OrgChgUtil.parseDate(fieldValueStr));
        } catch (ParseException e) {
            importLogger.log(rownum, String.format(Locale.ROOT,
                ResManager.loadKDString("日期转换错误,无效值为：%s", "MultiSheetRowData_1", "odc-homs-formplugin", new Object[0]), fieldValue));
        }
    }

    public void addKey(String key) {
        keyfields.add(key);
    }

    /**
     * Returns null until convertToDynamicObject has built the main entity's object.
     */
    public DynamicObject getMainEntityDy() {
        return getRowDynamicObjectMap().get(getMainEntity());
    }
    // ============================= get/set ===========================================================================

    public Map<String, DynamicObject> getRowDynamicObjectMap() {
        return rowDynamicObjectMap;
    }

    public Table<String, String, String> getEntityBasedataRefTable() {
        return entityBasedataRefTable;
    }

    public Multimap<String, String> getEntityBasedataMap() {
        return entityBasedataMap;
    }

    public Map<String, ImportEntity> getEntityMap() {
        return entityMap;
    }

    public ImportBillData getBillData() {
        return billData;
    }

    public void setBillData(ImportBillData billData) {
        this.billData = billData;
    }

    public String getTempCode() {
        return tempCode;
    }

    public String getOptionCode() {
        return optionCode;
    }

    public String getMainEntity() {
        return mainEntity;
    }

    public void setMainEntity(String mainEntity) {
        this.mainEntity = mainEntity;
    }

    public ImportLogger getImportLogger() {
        return importLogger;
    }

    public Integer getRownum() {
        return rownum;
    }

    public BaseDataContainer getContainer() {
        return container;
    }

    public DynamicObject getOpEntity() {
        return opEntity;
    }

    public void setOpEntity(DynamicObject opEntity) {
        this.opEntity = opEntity;
    }

    public List<String> getKeyfields() {
        return keyfields;
    }

    public MultiEntityQueryConfig getQueryConfig() {
        return queryConfig;
    }

    /**
     * Returns the live handler map, so changes made by callers affect later conversions.
     */
    public Map<Function<IDataEntityProperty, Boolean>, BiConsumer<Pair<String, Object>, DynamicObject>> getInstanceofMap() {
        return instanceofMap;
    }
}
