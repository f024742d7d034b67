/*
 * Turns an org batch change bill into a check object of entity homs_orgbatchchgbill, rebuilding
 * each tab's rows as homs_batchorgentity objects, and fills an OrgBatchCheckCacheModel with the
 * bill's own orgs along the way. processDynamicObject drives this for every tab key from
 * EntryEntityEnum. It converts rows with converterEntityField, which asks getFormFields for the
 * tab's field names, then passes the converted rows to loadOwnOrgCache, which builds
 * OrgBatchCheckDto values through putOwnEnableFieldMap. loadOwnOrgCacheForChart is a separate
 * entry that only tops up the enabled-org list. The cache model's operateType and effectDate are
 * read for every row, so they should be set before either entry runs.
 */
package kd.hr.homs.business.service.validcommon;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.common.enums.EntryEntityEnum;

/**
 * 将变更单据数据转换为校验用的功能实体，并采集本单据的组织缓存
 */
public class OrgBatchBillConverter {


    /**
     * 将单据数据转换为功能实体
     * 功能实体为 homs_orgbatchchgbill 包含所有页签
     */
    public static DynamicObject processDynamicObject(DynamicObject targetObject, OrgBatchCheckCacheModel cacheModel) {
        // The three collectors below are created once and shared by all tabs, so the cache ends
        // with the union of every tab's orgs, not just the last tab's.
        HRBaseServiceHelper baseHelper = new HRBaseServiceHelper("homs_batchorgentity");
        Map<Long, String> ownDisableOrgIMap = Maps.newHashMapWithExpectedSize(10);
        Map<Long, String> ownTobeDisableOrgIMap = Maps.newHashMapWithExpectedSize(10);
        List<OrgBatchCheckDto> ownEnableOrgList = Lists.newArrayListWithExpectedSize(10);
        List<String> entryKeys = EntryEntityEnum.getEntryKeys();
        HRBaseServiceHelper billHelper = new HRBaseServiceHelper("homs_orgbatchchgbill");
        DynamicObject newCheckObj = billHelper.generateEmptyDynamicObject();
        newCheckObj.set("org", targetObject.getDynamicObject("org")); //设置主组织
        for (String entryKey : entryKeys) {
            DynamicObjectCollection newColl = new DynamicObjectCollection();
            DynamicObjectCollection oriEntryColl = targetObject.getDynamicObjectCollection(entryKey);
            // The converted rows, not the originals, go into the new collection and into the
            // cache, so cache reads use the unprefixed field names of homs_batchorgentity.
            oriEntryColl.forEach(oriEntry ->
                    newColl.add(converterEntityField(baseHelper, entryKey, oriEntry))
            );
            newCheckObj.set(entryKey, newColl);
            loadOwnOrgCache(entryKey, newColl, ownDisableOrgIMap, ownTobeDisableOrgIMap, ownEnableOrgList, cacheModel);
        }
        // Besides org, only id, billno and effdt reach the check object's header; no other header
        // field of targetObject is carried over.
        copyTargetObjectToCheckObject(targetObject, newCheckObj);
        return newCheckObj;
    }

    /**
     * Sorts one tab's converted rows into the cache. The disable tab fills the id-to-name map;
     * every other tab adds one DTO per row, and the parent and info tabs also record rows with
     * tobedisableflag set. The map and list are stored by reference, so reusing them across tabs
     * keeps growing objects already held by cacheModel. A repeated org id keeps the name from its
     * last row: disable rows for id 7 named A then B leave 7→B.
     */
    public static void loadOwnOrgCache(String entryKey, DynamicObjectCollection entryColl,
                                       Map<Long, String> ownDisableOrgIMap, Map<Long, String> ownTobeDisableOrgIMap, List<OrgBatchCheckDto> ownEnableOrgList,
                                       OrgBatchCheckCacheModel cacheModel) {
        //停用页签：采集本单据停用的组织id与名称
        if (HRStringUtils.equals(EntryEntityEnum.disableEntry.getEntryKey(), entryKey)) {
            entryColl.forEach(oriEntry ->
                    ownDisableOrgIMap.put(oriEntry.getLong("adminorg.id"), oriEntry.getString("adminorg.name"))
            );
            cacheModel.setOwnDisableOrgIdSet(ownDisableOrgIMap);
        } else {
            entryColl.forEach(entry ->
                    ownEnableOrgList.add(putOwnEnableFieldMap(entry, cacheModel.getOperateType(), cacheModel.getEffectDate()))
            );
            cacheModel.setOwnEnableOrgList(ownEnableOrgList);
            //上级页签和信息录入页签：采集标记为待停用的组织
            if (HRStringUtils.equals(EntryEntityEnum.parentEntry.getEntryKey(), entryKey)
                    || HRStringUtils.equals(EntryEntityEnum.infoEntry.getEntryKey(), entryKey)) {
                for (DynamicObject dy : entryColl) {
                    if (dy.getBoolean("tobedisableflag")) {
                        ownTobeDisableOrgIMap.put(dy.getLong("adminorg.id"), dy.getString("adminorg.name"));
                    }
                }
                cacheModel.setOwnTobeDisableOrgIMap(ownTobeDisableOrgIMap);
            }
        }
        // Runs apart from the branch above; the boid set is built fresh on each call and replaces
        // any earlier set rather than merging with it.
        if (HRStringUtils.equals(EntryEntityEnum.parentEntry.getEntryKey(), entryKey)) {
            Set<Long> set = Sets.newHashSetWithExpectedSize(entryColl.size());
            entryColl.forEach(entry -> set.add(entry.getLong("adminorg.boid")));
            cacheModel.setParentEntryIds(set);
        }
    }

    /**
     * 拖动节点校验时，将单据各页签中尚未缓存的组织记录补充到缓存
     */
    public static void loadOwnOrgCacheForChart(DynamicObject targetObject, OrgBatchCheckCacheModel cacheModel) {
        // A null or empty cached list is swapped for a fresh one; otherwise the cached list is
        // extended in place.
        List<OrgBatchCheckDto> ownEnableOrgList = cacheModel.getOwnEnableOrgList();
        if (CollectionUtils.isEmpty(ownEnableOrgList)) {
            ownEnableOrgList = Lists.newArrayListWithExpectedSize(10);
        }
        List<String> entryKeys = EntryEntityEnum.getEntryKeys();
        // Rows are read from targetObject without conversion, so its tabs must already use the
        // unprefixed paths that putOwnEnableFieldMap reads, such as adminorg.id.
        for (String entryKey : entryKeys) {
            DynamicObjectCollection orgColl = targetObject.getDynamicObjectCollection(entryKey);
            loadOwnEnableOrgCache(orgColl, ownEnableOrgList, cacheModel);
        }

    }

    /**
     * Deduplicates by row id against the list as it stands at the start of the call: with cached
     * ids {1,2} and rows 2 and 3, only row 3 is added. The id set is rebuilt on each call, so rows
     * added for an earlier tab count as cached for later tabs.
     */
    public static void loadOwnEnableOrgCache(DynamicObjectCollection entryColl, List<OrgBatchCheckDto> ownEnableOrgList, OrgBatchCheckCacheModel cacheModel) {
        Set<Long> entryIdSet = ownEnableOrgList.stream().map(OrgBatchCheckDto::getEntryId).collect(Collectors.toSet());
        entryColl.forEach(entry -> {
            if (!entryIdSet.contains(entry.getLong("id"))) {
                ownEnableOrgList.add(putOwnEnableFieldMap(entry, cacheModel.getOperateType(), cacheModel.getEffectDate()));
            }
        });
        cacheModel.setOwnEnableOrgList(ownEnableOrgList);
    }

    /**
     * 复制单据头字段（id、单据编号、生效日期）
     */
    public static void copyTargetObjectToCheckObject(DynamicObject targetObject, DynamicObject newCheckObj) {
        newCheckObj.set("id", targetObject.get("id"));
        newCheckObj.set("billno", targetObject.get("billno"));
        newCheckObj.set("effdt", targetObject.get("effdt"));
    }

    /**
     * 组装单据页签行对应的组织校验数据
     *
     * @param dynamicObject 单据页签行
     * @param operateType   操作类型
     * @param effectDate    替换标准且操作类型为2时使用的生效日期
     */
    public static OrgBatchCheckDto putOwnEnableFieldMap(DynamicObject dynamicObject, int operateType, Date effectDate) {
        // Org identity comes from one of two places. A row with change type 1010 and operateType 2
        // gets orgId and orgBoId both equal to the raw adminorg value and orgBsed from effectDate.
        // The same row with operateType 1 takes the else branch and reads adminorg.id,
        // adminorg.boid and adminorg.bsed.
        OrgBatchCheckDto checkDto = new OrgBatchCheckDto();
        checkDto.setEntryId(dynamicObject.getLong("id"));
        //变更类型为1010（替换标准）且操作类型为2时，adminorg 本身即为组织id
        long changeTypeId = dynamicObject.getLong("changescene.orgchangetype.id");
        if (changeTypeId == 1010 && operateType == 2) {
            Long orgId = dynamicObject.getLong("adminorg");
            checkDto.setOrgId(orgId);
            checkDto.setOrgBoId(orgId);
            //取单据的生效日期
            checkDto.setOrgBsed(effectDate);
        } else {
            checkDto.setOrgId(dynamicObject.getLong("adminorg.id"));
            checkDto.setOrgBoId(dynamicObject.getLong("adminorg.boid"));
            checkDto.setOrgBsed(dynamicObject.getDate("adminorg.bsed"));
        }
        checkDto.setOrgTypeStdId(dynamicObject.getLong("adminorgtype.adminorgtypestd.id"));
        checkDto.setParentOrgId(dynamicObject.getLong("parentorg.id"));
        checkDto.setParentOrgBoId(dynamicObject.getLong("parentorg.boid"));
        checkDto.setNumber(dynamicObject.getString("number"));
        checkDto.setName(dynamicObject.getString("name"));
        checkDto.setOrgNameObj(dynamicObject.get("name"));
        return checkDto;

    }

    /**
     * 将单据页签行按去掉前缀后的字段名复制到功能实体，功能实体中不存在的字段跳过
     */
    public static DynamicObject converterEntityField(HRBaseServiceHelper baseHelper, String entryKey,
                                                     DynamicObject dynamicObject) {
        // Each tab field of homs_orgbatchchgbill loses its prefix and is copied only if the blank
        // row has a property of that name. With a two-character prefix, a field xxname becomes
        // name. The prefix is cut by length without being checked, so a field name shorter than
        // the prefix makes substring throw.
        DynamicObject newObj = baseHelper.generateEmptyDynamicObject();
        DataEntityPropertyCollection properties = newObj.getDataEntityType().getProperties();
        //功能实体中存在的字段才取值，不存在的跳过
        Set<String> propSet = properties.stream().map(IDataEntityProperty::getName).collect(Collectors.toSet());
        List<String> fields = getFormFields("homs_orgbatchchgbill", entryKey);
        String prefix = EntryEntityEnum.getPrefixByEntryKey(entryKey);
        for (String field : fields) {
            String subField = field.substring(prefix.length());
            if (propSet.contains(subField)) {
                newObj.set(subField, dynamicObject.get(field));
            }
        }
        // Set last so it overrides any id copied in the loop, keeping the original row id that
        // loadOwnEnableOrgCache deduplicates on.
        newObj.set("id", dynamicObject.get("id"));
        return newObj;
    }

    /**
     * 获取实体指定页签的字段名
     */
    public static List<String> getFormFields(String entityName, String entryName) {
        // Returns an empty list when the metadata has no child entities, lacks entryName, or that
        // entity has no fields, so an unknown tab yields nothing to copy instead of an error.
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityName);
        Map<String, EntityType> allEntities = dataEntityType.getAllEntities();
        if (CollectionUtils.isEmpty(allEntities)) {
            return new ArrayList(10);
        } else {
            EntityType entityType = (EntityType) allEntities.get(entryName);
            if (entityType == null) {
                return new ArrayList(10);
            } else {
                Map<String, IDataEntityProperty> allFields = entityType.getFields();
                return CollectionUtils.isEmpty(allFields) ? new ArrayList(10) : new ArrayList(allFields.keySet());
            }
        }
    }
}
