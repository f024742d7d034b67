/*
 * Checks that base-data references on a set of records fall within the range allowed for the
 * business unit of one admin org, and adds a CalibratorBean error for each reference outside it.
 * It is configured through the nested builder or the fluent setters with maps keyed by metadata
 * property path: entity type for the lookup, plus description and resource id for the localized
 * label. check() fetches the allowed ids per entity type once, then reads plain keys from each
 * record itself. Dotted keys are read from rows: the record's cooperation-relation entries when
 * coopRelEntry was supplied, else its entry collection. Errors accumulate in result across calls.
 */
package kd.hr.homs.business.service.validcommon;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.hr.homs.business.service.helper.OrgBatchValidateHelper;
import kd.hr.homs.common.model.CalibratorBean;

/**
 * 校验基础数据是否在行政组织所属业务单元的使用范围内
 */
public class BaseDataWithBusinessUnitCheck {
    private static Log logger = LogFactory.getLog(BaseDataWithBusinessUnitCheck.class);
    /**
     * Org whose business unit decides which base-data ids are allowed; it is also passed to the
     * lookup.
     */
    private long orgId;
    /**
     * Used only as the third placeholder of the error message.
     */
    private String orgName;
    /**
     * Passed as the project argument of ResManager.loadKDString when labels are localized; if it
     * is null, check() adds no errors.
     */
    private String systemType;
    /**
     * 存在分录层的元数据属性的前会带着实体属性本身的属性
     * 例如
     * 单据头：departid
     * 分录字段：entryentity.postorg
     */
    private String entryEntityName;
    /**
     * Built only in the constructor, from the builder's entryOrg, and null when none was given; no
     * setter replaces it.
     */
    private CoopRelEntry coopRelEntry;
    /**
     * Maps a property path to its base-data entity type. The values are sent to the lookup and
     * also index the map that comes back.
     */
    public Map<String, String> metaPropToEntityType;
    //校验的数据
    private Collection<DynamicObject> checkDynamicObject;
    private Map<String, String> metaPropToResourceId;
    //属性对应的描述
    private Map<String, String> metaPropToDescription;
    /**
     * Never cleared, so a second check() appends to the first run's errors.
     */
    private List<CalibratorBean> result = new ArrayList<>();

    public BaseDataWithBusinessUnitCheck(BaseDataWithBusinessUnitCheckBuilder builder) {
        this.orgId = builder.orgId;
        this.orgName = builder.orgName;
        this.systemType = builder.systemType;
        this.metaPropToEntityType = builder.metaPropToEntityType;
        this.checkDynamicObject = builder.checkDynamicObject;
        this.metaPropToResourceId = builder.metaPropToResourceId;
        this.metaPropToDescription = builder.metaPropToDescription;
        this.entryEntityName = builder.entryEntityName;
        // The builder's collections are taken by reference, not copied.
        this.coopRelEntry = buildCoopRelEntry(builder.entryOrg);
    }

    private CoopRelEntry buildCoopRelEntry(DynamicObject[] entryOrg) {
        if (entryOrg == null) {
            return null;
        }
        // Collectors.toMap throws IllegalStateException on a duplicate org id and
        // NullPointerException when a cooprelentryentity collection is null.
        Map<Long, DynamicObjectCollection> collect = Arrays.stream(entryOrg).collect(Collectors.toMap(dy -> dy.getLong("id"),
                dy -> dy.getDynamicObjectCollection("cooprelentryentity")));
        return new CoopRelEntry(collect);
    }

    public List<CalibratorBean> getResult() {
        // Returns the live list, so a caller's changes affect later checks.
        return this.result;
    }

    public BaseDataWithBusinessUnitCheck setOrgId(long orgId) {
        this.orgId = orgId;
        return this;
    }

    public BaseDataWithBusinessUnitCheck setOrgName(String orgName) {
        this.orgName = orgName;
        return this;
    }

    public BaseDataWithBusinessUnitCheck setSystemType(String systemType) {
        this.systemType = systemType;
        return this;
    }

    public BaseDataWithBusinessUnitCheck setMetaPropToEntityType(Map<String, String> metaPropToEntityType) {
        this.metaPropToEntityType = metaPropToEntityType;
        return this;
    }

    public BaseDataWithBusinessUnitCheck setCheckDynamicObject(Collection<DynamicObject> checkDynamicObject) {
        this.checkDynamicObject = checkDynamicObject;
        return this;
    }

    public BaseDataWithBusinessUnitCheck setCheckDynamicObjectCollection(Collection<DynamicObjectCollection> checkDynamicObject) {
        // Flattens the rows of every collection into one new list and replaces any records set
        // earlier.
        this.checkDynamicObject = new ArrayList<>();
        checkDynamicObject.forEach(dy -> this.checkDynamicObject.addAll(dy));
        return this;
    }

    public BaseDataWithBusinessUnitCheck setMetaPropToResourceId(Map<String, String> metaPropToResourceId) {
        this.metaPropToResourceId = metaPropToResourceId;
        return this;
    }

    public BaseDataWithBusinessUnitCheck setMetaPropToDescription(Map<String, String> metaPropToDescription) {
        this.metaPropToDescription = metaPropToDescription;
        return this;
    }

    public BaseDataWithBusinessUnitCheck check() {
        // One lookup for all configured entity types returns, per type, the set of ids usable for
        // orgId's business unit.
        final Map<String, Set<Long>> baseDataIdsByHrOrgBuID = OrgBatchValidateHelper
                .getBaseDataIdsByHrOrgBuID(metaPropToEntityType.values(), orgId);
        if (baseDataIdsByHrOrgBuID == null) {
            logger.error("method OrgBatchValidateHelper.getBaseDataIdsByHrOrgBuID fetch data failed");
            return this;
        }
        // If any input is missing, the method logs it and returns without adding errors.
        if (Objects.isNull(checkDynamicObject) || Objects.isNull(metaPropToEntityType)
                || Objects.isNull(metaPropToDescription) || Objects.isNull(metaPropToResourceId)
                || Objects.isNull(systemType)) {
            logger.info("some param must not be null , checkDynamicObject: [{}], metaPropToEntityType: [{}], metaPropToDescription:[{}], metaPropToResourceId:[{}],systemType:[{}]",
                    checkDynamicObject, metaPropToEntityType, metaPropToDescription, metaPropToResourceId, systemType);
            return this;
        }
        checkDynamicObject.forEach(dy -> {
            // Errors for one record are gathered here and appended once all its properties are
            // checked.
            List<CalibratorBean> errorList = Lists.newArrayListWithCapacity(1);
            metaPropToEntityType.forEach((key, value) -> {
                if (!key.contains(".")) {
                    // Probes for the key; if the record lacks it, the exception is logged and
                    // return skips only this property, not the record.
                    try {
                        dy.get(key);
                    } catch (Exception ex) {
                        logger.error("could not find this element in this dynamicObject", ex);
                        return;
                    }
                    // An id of 0 means the field is empty and is not checked. For example, key
                    // "departid" reads "departid.id", and an id not in the allowed set for its
                    // type adds an error with "departid.name".
                    long id = dy.getLong(key + ".id");
                    if (id != 0 && !baseDataIdsByHrOrgBuID.get(value).contains(id)) {
                        // The description is the default text, the resource id the lookup key and
                        // systemType the project.
                        String type = ResManager.loadKDString(metaPropToDescription.get(key), metaPropToResourceId.get(key), systemType);
                        errorList.add(new CalibratorBean("BaseDataWithBusinessUnitCheck_1", "[%s][%s]不在[%s]使用范围内", new Object[] {type, dy.getString(key + ".name"), orgName}));
                    }
                } else {
                    DynamicObjectCollection dynamicObjectCollection = null;
                    // getOrDefault yields an empty collection for an unknown org id, so once
                    // coopRelEntry exists the entry-entity fallback below is never used.
                    if (coopRelEntry != null) {
                        dynamicObjectCollection = coopRelEntry.getCoopRelEntryByAdOrg(dy.getLong("id"));
                    }
                    // Dotted keys are checked only when entryEntityName is set, even if
                    // cooperation-relation rows are available.
                    if (!StringUtils.isEmpty(entryEntityName)) {
                        if (dynamicObjectCollection == null) {
                            dynamicObjectCollection = dy.getDynamicObjectCollection(entryEntityName);
                        }
                        dynamicObjectCollection.forEach(dyc -> {
                            // Drops the entry prefix, so "entryentity.postorg" becomes "postorg"
                            // and each row is read as "postorg.id".
                            String newKey = key.substring(key.indexOf(".") + 1);
                            long entryId = dyc.getLong(newKey + ".id");
                            if (entryId != 0 && !baseDataIdsByHrOrgBuID.get(value).contains(entryId)) {
                                    String type1 = ResManager.loadKDString(metaPropToDescription.get(key), metaPropToResourceId.get(key), systemType);
                                    errorList.add(new CalibratorBean("BaseDataWithBusinessUnitCheck_1", "[%s][%s]不在[%s]使用范围内", new Object[] {type1, dyc.getString(newKey + ".name"), orgName}));
                            }
                        });
                    }
                }

            });
            result.addAll(errorList);
        });
        return this;
    }

    /**
     * Collects settings for the checker. The add methods append to one list that is created on
     * first use and handed to the checker as is.
     */
    public static class BaseDataWithBusinessUnitCheckBuilder {
        private long orgId;
        private String orgName;
        private String systemType;
        //分录名称
        private String entryEntityName;
        public Map<String, String> metaPropToEntityType;
        private Collection<DynamicObject> checkDynamicObject;
        private Map<String, String> metaPropToResourceId;
        private Map<String, String> metaPropToDescription;
        private DynamicObject[] entryOrg;

        public BaseDataWithBusinessUnitCheckBuilder() {

        }

        public BaseDataWithBusinessUnitCheckBuilder orgId(long orgId) {
            this.orgId = orgId;
            return this;
        }

        public BaseDataWithBusinessUnitCheckBuilder orgName(String orgName) {
            this.orgName = orgName;
            return this;
        }

        public BaseDataWithBusinessUnitCheckBuilder systemType(String systemType) {
            this.systemType = systemType;
            return this;
        }

        public BaseDataWithBusinessUnitCheckBuilder entryEntityName(String entryEntityName) {
            this.entryEntityName = entryEntityName;
            return this;
        }

        public BaseDataWithBusinessUnitCheckBuilder metaPropToEntityType(Map<String, String> metaPropToEntityType) {
            this.metaPropToEntityType = metaPropToEntityType;
            return this;
        }

        public BaseDataWithBusinessUnitCheckBuilder addCheckDynamicObject(DynamicObject checkDynamicObject) {
            if (this.checkDynamicObject == null) {
                this.checkDynamicObject = new ArrayList<>();
            }
            this.checkDynamicObject.add(checkDynamicObject);
            return this;
        }

        public BaseDataWithBusinessUnitCheckBuilder addAllCheckDynamicObject(Collection<DynamicObject> checkDynamicObjects) {
            if (checkDynamicObject == null) {
                checkDynamicObject = new ArrayList<>();
            }
            checkDynamicObject.addAll(checkDynamicObjects);
            return this;
        }

        /**
         * Flattens every collection's rows into the single record list.
         */
        public BaseDataWithBusinessUnitCheckBuilder addAllCheckDynamicCollectionObject(Collection<DynamicObjectCollection> checkDynamicObjects) {
            if (checkDynamicObject == null) {
                checkDynamicObject = new ArrayList<>();
            }
            checkDynamicObjects.forEach(dy -> checkDynamicObject.addAll(dy));
            return this;
        }

        public BaseDataWithBusinessUnitCheckBuilder metaPropToResourceId(Map<String, String> metaPropToResourceId) {
            this.metaPropToResourceId = metaPropToResourceId;
            return this;
        }

        public BaseDataWithBusinessUnitCheckBuilder metaPropToDescription(Map<String, String> metaPropToDescription) {
            this.metaPropToDescription = metaPropToDescription;
            return this;
        }

        //行政组织协作关系分录
        public BaseDataWithBusinessUnitCheckBuilder coopRelEntry(DynamicObject[] entryOrg) {
            // Each element needs an "id" and a "cooprelentryentity" collection; the array is
            // indexed by id when build() runs.
            this.entryOrg = entryOrg;
            return this;
        }

        public BaseDataWithBusinessUnitCheck build() {
            return new BaseDataWithBusinessUnitCheck(this);
        }

    }

    /**
     * Looks up an admin org id and returns that org's cooperation-relation entry rows.
     */
    static class CoopRelEntry {
        Map<Long, DynamicObjectCollection> adOrgVsCoopRelList;

        DynamicObjectCollection getCoopRelEntryByAdOrg(long bo) {
            // Each miss returns a fresh empty collection, never null.
            return adOrgVsCoopRelList.getOrDefault(bo, new DynamicObjectCollection());
        }

        public CoopRelEntry(Map<Long, DynamicObjectCollection> adOrgVsCoopRelList) {
            this.adOrgVsCoopRelList = adOrgVsCoopRelList;
        }
    }

}
