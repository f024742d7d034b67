/*
 * Describes one batched base data lookup: the base data property whose entity is queried, the
 * field the imported values are matched on, extra equality conditions, the fields to select and
 * the imported values gathered from the rows. getQFilters turns these into the query conditions
 * that BaseDataContainer loads with. The row-number record lets the container report ambiguous
 * values against the rows that supplied them.
 */
package kd.hr.homs.formplugin.web.impo.importdata;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 *
 * 基础数据查询描述
 *
 * @see BaseDataContainer#queryBasedataFromStore(java.util.Map)
 */
public class BaseDataQueryDesc {

    private BasedataProp prop;

    /**
     * 自定义的where条件
     */
    private Map<String/* where key */, Object/* where value */> whereMap;

    /**
     * 导入行中导入的值，会用于拼接where条件
     *
     * @see BaseDataContainer#queryBasedataFromStore(java.util.Map)
     */
    private Set<String> importValues;

    /**
     * Field matched against importValues in the query, and read from each loaded record to index
     * it in the cache.
     */
    private String importKey;

    /**
     * Joined with commas into the field list of the load.
     */
    private Set<String> selectProp;

    /**
     * 记录importValue对应的导入row行
     */
    private Map<String, List<Integer>> importValueRowNumRecord;

    /**
     * Uses the default field list id, name, number, status and enable.
     */
    public BaseDataQueryDesc(BasedataProp prop, String importKey) {
        this(prop, importKey, Sets.newHashSet("id,name,number,status,enable".split(",")));
    }


    public BaseDataQueryDesc(BasedataProp prop, String importKey, Set<String> selectProp) {
        this.prop = prop;
        this.importKey = importKey;
        this.selectProp = selectProp;
        whereMap = Maps.newHashMap();
        // importValueRowNumRecord is not set here and stays null until its setter is called;
        // BaseDataContainer reads it when a value is ambiguous.
        importValues = Sets.newHashSet();
    }

    /**
     * Example: with whereMap {type=1}, values {X, Y} and an entity that has enable, the result is
     * type = 1, importKey in {X, Y}, enable = 1; an hbss_lawentity entity also gets oprsts = 1.
     */
    public QFilter[] getQFilters() {
        // 空importValues直接返回null，不进行查询
        if (importValues.size() == 0) return null;
        // 拼接导入值条件
        List<QFilter> filters = whereMap.entrySet()
                .stream()
                .map(entry -> new QFilter(entry.getKey(), "=", entry.getValue()))
                .collect(Collectors.toList());
        filters.add(new QFilter(importKey, "in", importValues));

        if (hasProp("enable")) {
            filters.add(new QFilter("enable", "=", "1"));
        }

        if(HRStringUtils.equals(prop.getBaseEntityId(),"hbss_lawentity")){
            filters.add(new QFilter("oprsts","=","1"));
        }

        return filters.toArray(new QFilter[0]);
    }

    /**
     * Loads the entity type's metadata on every call and compares the names of its properties.
     */
    private boolean hasProp(String propName) {
        MainEntityType mainType = MetadataServiceHelper.getDataEntityType(prop.getBaseEntityId());
        return mainType.getProperties().stream().map(IMetadata::getName).anyMatch(pro -> pro.equals(propName));
    }

    public void putWhere(String queryField, Object value) {
        whereMap.put(queryField, value);
    }

    public BasedataProp getProp() {
        return prop;
    }

    public Map<String, Object> getWhereMap() {
        return whereMap;
    }

    public Set<String> getSelectProp() {
        return selectProp;
    }

    public String getImportKey() {
        return importKey;
    }

    public void setImportKey(String importKey) {
        this.importKey = importKey;
    }

    public Set<String> getImportValues() {
        return importValues;
    }

    public void setImportValues(Set<String> importValues) {
        this.importValues = importValues;
    }

    public Map<String, List<Integer>> getImportValueRowNumRecord() {
        return importValueRowNumRecord;
    }

    public void setImportValueRowNumRecord(Map<String, List<Integer>> importValueRowNumRecord) {
        this.importValueRowNumRecord = importValueRowNumRecord;
    }
}
