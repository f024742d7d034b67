/*
 * Records the field-level history of a batch administrative-organization change bill. For every
 * organization the bill touches, it creates or reuses a change record, adds one change entry, and
 * adds a detail row for each field or cooperation relation that differs between the before and
 * after states. The five-argument constructor takes pre-change company, group, department and
 * cooperation-relation snapshots and looks up existing change records. saveAdminOrgChgDetail then
 * loads the post-change state, groups bill entries per organization through fillSomeAttr, builds
 * entries and detail rows through compare, comparePlainObject and compareCol, and writes
 * everything through saveEntity.
 */
package kd.hr.homs.business.service.chgbill;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.helper.AdminOrgFastChgHelper;
import kd.hr.homs.business.service.helper.OrgBatchValidateHelper;
import kd.hr.homs.common.constants.batchchg.OrgBatchChgBillConstants;

public class AdminChgDetailService {

    /**
     * Fields compared on the admin-org base-info row for ordinary changes. Each field's position
     * in the list gives its detail-row sequence, from 1 for number up to 25 for safedescription.
     */
    public static List<String> baseInfo = Arrays.asList("number", "name", "simplename", "adminorgtype",
            "parentorg", "establishmentdate", "org", "belongcompany", "corporateorg", "adminorglayer",
            "adminorgfunction", "tobedisableflag", "tobedisabledate", "enable", "companyarea", "city", "workplace",
            "detailaddress", "description", "index", "positioning", "mainduty", "safelevel", "safetype", "safedescription");

    /**
     * Maps a field name to its detail-row sequence and is filled by the two static blocks in
     * declaration order. Base-info fields get 1 to 25, then groupvision 26, groupmission 27,
     * companytype 28, industrytype 29 and departmenttype 30. A field missing from the map falls
     * back to the decreasing moreIndex counter.
     */
    public static Map<String, Integer> baseInfoIndexMap = Maps.newHashMapWithExpectedSize(16);
    // 跨部门 index
    public  int corStartIndex = 10000;

    /**
     * Shared counter that both static blocks pre-increment; after class loading it holds 30.
     */
    public static int startIndex = 0;
    // 基础信息之外的index  这里-- 是为了和 baseInfo index 区分开来
    public int moreIndex = 10000;

    static {
        // Runs only after baseInfo, baseInfoIndexMap and startIndex are initialized, because
        // static initializers execute in textual order.
        baseInfo.forEach(info -> baseInfoIndexMap.put(info, ++startIndex));
    }


    public static List<String> companyInfo = Arrays.asList("companytype", "industrytype");

    public static List<String> groupInfo = Arrays.asList("groupvision", "groupmission");

    public static List<String> departmentInfo = new ArrayList<String>() {{
        add("departmenttype");
    }};

    static {
        // Relies on the first static block having run already, so group fields continue from 26
        // instead of restarting at 1.
        groupInfo.forEach(group -> baseInfoIndexMap.put(group, ++startIndex));
        companyInfo.forEach(company -> baseInfoIndexMap.put(company, ++startIndex));
        departmentInfo.forEach(depart -> baseInfoIndexMap.put(depart, ++startIndex));
    }

    /**
     * Subset of base-info fields compared when an organization is disabled or enabled. These
     * fields keep their sequences 12, 13 and 14 from baseInfoIndexMap.
     */
    public static List<String> statusInfo = Arrays.asList("tobedisableflag", "tobedisabledate", "enable");

    /**
     * Pre-change snapshots keyed by organization boid and supplied by the caller. The matching
     * post-change maps are loaded inside saveAdminOrgChgDetail.
     */
    private Map<Long, DynamicObject> oldCompanyMap;

    private Map<Long, DynamicObject> oldGroupMap;

    private Map<Long, DynamicObject> oldDepartmentMap;

    /**
     * Pre-change cooperation relations per organization boid, compared in compareCol against the
     * cooprelentryentity rows of the bill entries.
     */
    private Map<Long, List<DynamicObject>> oldOrgId2CoopDynMap;

    /**
     * Boids of the organizations in the bill. They are used both to find existing change records
     * and to load post-change company, group and department data.
     */
    private List<Long> allOrgBoIds;

    private HRBaseServiceHelper orgChgEntryHelper;

    private HRBaseServiceHelper orgChgRecordHelper;

    private HRBaseServiceHelper subEntryEntity;

    private HRBaseServiceHelper adminOrgDetail;

    /**
     * Pending rows that saveEntity writes. They live on the instance and are not cleared here, so
     * each call to saveAdminOrgChgDetail adds to whatever earlier calls left.
     */
    private List<DynamicObject> orgChgRecordResult = Lists.newArrayListWithExpectedSize(16);

    private List<DynamicObject> orgChgEntryResult = Lists.newArrayListWithExpectedSize(16);

    private List<DynamicObject> orgChgSubEntryEntity = Lists.newArrayListWithExpectedSize(16);

    private static final String ORG_CHG_RECORD = "homs_orgchgrecord";

    private static final String ORG_CHG_ENTRY = "homs_orgchgentry";

    private static final String SUB_ENTRY_ENTITY = "homs_subentryentity";

    private static final String ADMIN_ORG_DETAIL = "haos_adminorgdetail";

    /**
     * Existing change record per organization boid. An organization found here gets no new record,
     * only a new entry that points to the existing one.
     */
    private Map<Long, DynamicObject> adminBoIdToRecord;


    /**
     * Sets up the helpers and an empty record map, but leaves the snapshot maps and boid list
     * unset. saveAdminOrgChgDetail and addOrgChgSubEntryEntity read those fields.
     */
    public AdminChgDetailService() {
        adminOrgDetail = new HRBaseServiceHelper(ADMIN_ORG_DETAIL);
        orgChgRecordHelper = new HRBaseServiceHelper(ORG_CHG_RECORD);
        orgChgEntryHelper = new HRBaseServiceHelper(ORG_CHG_ENTRY);
        subEntryEntity = new HRBaseServiceHelper(SUB_ENTRY_ENTITY);
        adminBoIdToRecord = Maps.newHashMapWithExpectedSize(16);
    }

    /**
     * Stores the pre-change snapshots and loads the change records already saved for these
     * organizations.
     */
    public AdminChgDetailService(Map<Long, DynamicObject> oldCompanyMap, Map<Long, DynamicObject> oldGroupMap, Map<Long, DynamicObject> oldDepartmentMap, Map<Long, List<DynamicObject>> orgId2CoopDynMap, List<Long> allOrgBoIds) {
        this.oldCompanyMap = oldCompanyMap;
        this.oldGroupMap = oldGroupMap;
        this.oldDepartmentMap = oldDepartmentMap;
        this.allOrgBoIds = allOrgBoIds;
        orgChgRecordHelper = new HRBaseServiceHelper(ORG_CHG_RECORD);
        orgChgEntryHelper = new HRBaseServiceHelper(ORG_CHG_ENTRY);
        subEntryEntity = new HRBaseServiceHelper(SUB_ENTRY_ENTITY);
        adminOrgDetail = new HRBaseServiceHelper(ADMIN_ORG_DETAIL);
        oldOrgId2CoopDynMap = orgId2CoopDynMap;
        DynamicObject[] records = orgChgRecordHelper.queryOriginalArray("id,adminorg", new QFilter[]{new QFilter("adminorg", "in", allOrgBoIds)});
        // Collectors.toMap throws IllegalStateException if two records share one adminorg value,
        // so at most one record per organization may exist.
        adminBoIdToRecord = Arrays.stream(records).collect(Collectors.toMap(dyn -> dyn.getLong("adminorg"), dyn -> dyn));
    }


    /**
     * Builds and saves the change history for one bill. It reads the bill's creator, workflow flag
     * and modify time, then loads post-change company, group and department data. Next it folds
     * the bill entries into one AdminBeforeAndAfterId per organization boid and loads the
     * base-info rows by id. Finally it pre-generates ids and creates a record (when none exists),
     * an entry and its detail rows for each organization.
     */
    public void saveAdminOrgChgDetail(DynamicObject bill, DynamicObject[] billEntries) {

        DynamicObject dynamicObject = OrgBatchValidateHelper.ORGBATCHCHGBILL_HELPER.queryOne("creator,isexistsworkflow,modifytime", new QFilter[]{new QFilter("id", "=", bill.getLong("id"))});
        // Falls back to the current time when the bill row is not found, so operationtime is never
        // left null.
        Date billModifyTime = new Date();

        if (dynamicObject != null) {
            billModifyTime = dynamicObject.getDate("modifytime");
        }

        // orgBoId orgbefore and after baseInfoId
        Map<Long, AdminBeforeAndAfterId> orgBoIdToAfterValues = Maps.newHashMapWithExpectedSize(billEntries.length);

        // The "1" argument is passed unchanged to all three lookups. These maps form the
        // post-change side, compared against the constructor's old maps.
        Map<Long, DynamicObject> newCompanyMap = AdminOrgFastChgHelper.getCompanyMap(allOrgBoIds, "1");
        Map<Long, DynamicObject> newGroupMap = AdminOrgFastChgHelper.getGroupMap(allOrgBoIds, "1");
        Map<Long, DynamicObject> newDepartmentMap = AdminOrgFastChgHelper.getDepartmentMap(allOrgBoIds, "1");

        // orgBoId newCol
        Map<Long, List<DynamicObject>> newOrgId2CoopDynsMap = Maps.newHashMapWithExpectedSize(billEntries.length);

        // Receives two ids per bill entry, the current admin org id and the after base-info id,
        // which are then loaded together.
        List<Long> alOrgIds = Lists.newArrayListWithExpectedSize(billEntries.length * 2);

        // Entries for the same organization boid share one holder, so the entry processed last
        // wins for every field.
        for (DynamicObject data : billEntries) {
            fillSomeAttr(orgBoIdToAfterValues, newOrgId2CoopDynsMap, alOrgIds, data);
        }

        // Base-info rows keyed by id, so each organization's before and after versions can be
        // looked up. toMap requires the loaded ids to be unique.
        Map<Long, DynamicObject> dynamicObjectMap = Arrays.stream(adminOrgDetail.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", alOrgIds)}))
                .collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy));

        //  record、entry id 预生成
        long[] recordIds = ORM.create().genLongIds(ORG_CHG_RECORD, orgBoIdToAfterValues.size());
        long[] entryIds = ORM.create().genLongIds(ORG_CHG_ENTRY, orgBoIdToAfterValues.size());

        int recordIndex = 0;
        int entryIdIndex = 0;

        for (Map.Entry<Long, AdminBeforeAndAfterId> entry : orgBoIdToAfterValues.entrySet()) {

            AdminBeforeAndAfterId value = entry.getValue();

            DynamicObject orgchgrecord = adminBoIdToRecord.get(entry.getKey());

            // 存量行政组织未保存过 创建单据
            if (orgchgrecord == null) {
                orgchgrecord = orgChgRecordHelper.generateEmptyDynamicObject();
                orgchgrecord.set("id", recordIds[recordIndex++]);
                orgchgrecord.set("adminorg", entry.getKey());
                // New records are created with initstatus "2" and the organization boid as
                // adminorg.
                orgchgrecord.set("initstatus", "2");
            }

            DynamicObject orgchgentry = orgChgEntryHelper.generateEmptyDynamicObject();

            orgchgentry.set("chgbill", bill.getLong("id"));
            // Links back to the bill entry that produced this change; when several entries share a
            // boid, this is the last one.
            orgchgentry.set("orgentry", value.getEntryId());
            // An added organization takes effect on its establishment date; every other change
            // uses the bill's effective date.
            if (value.getChangeType() == OrgBatchChgBillConstants.CHANGE_TYPE_ADD) {
                orgchgentry.set("chgeffecttime", value.getEstablishTime());
            } else {
                orgchgentry.set("chgeffecttime", bill.getDate("effdt"));
            }
            orgchgentry.set("changescene", value.getChangeScene());
            orgchgentry.set("changetype", value.getChangeType());
            orgchgentry.set("changedescription", value.getChangeDescription());
            orgchgentry.set("changereason", value.getChangeReason());
            orgchgentry.set("orgchgrecord", orgchgrecord.getLong("id"));

            // For bills that went through workflow, the creator is credited as operator; otherwise
            // the user running this code is recorded.
            if (dynamicObject != null && dynamicObject.getBoolean("isexistsworkflow")) {
                orgchgentry.set("operator", dynamicObject.getLong("creator.id"));
            } else {
                orgchgentry.set("operator", RequestContext.get().getCurrUserId());
            }
            // The entry points to the after base-info version; the before id is used only in the
            // detail rows.
            orgchgentry.set("afterchgorg", value.getAfterId());
            orgchgentry.set("operationtime", billModifyTime);

            long entryId = entryIds[entryIdIndex++];
            orgchgentry.set("id", entryId);

            // Detail rows receive the pre-generated entry id, which links them to this entry
            // before anything is saved.
            addOrgChgSubEntryEntity(newCompanyMap, newGroupMap, newDepartmentMap, newOrgId2CoopDynsMap, dynamicObjectMap, entry, value, entryId);

            orgChgEntryResult.add(orgchgentry);

            // Only records created in this loop are queued, because existing records are already
            // stored and are referenced by id alone.
            if (adminBoIdToRecord.get(entry.getKey()) == null) {
                orgChgRecordResult.add(orgchgrecord);
            }
        }

        // One write at the end, so nothing from this call is saved if an exception is thrown
        // earlier in the loop.
        saveEntity();
    }

    // 添加组织变更单明细
    private void addOrgChgSubEntryEntity(Map<Long, DynamicObject> newCompanyMap,
                                         Map<Long, DynamicObject> newGroupMap, Map<Long, DynamicObject> newDepartmentMap,
                                         Map<Long, List<DynamicObject>> newOrgId2CoopDynsMap, Map<Long,
            DynamicObject> dynamicObjectMap,
                                         Map.Entry<Long, AdminBeforeAndAfterId> entry,
                                         AdminBeforeAndAfterId value, long entryId) {

        // Picks the comparisons from the change type and scene. An ordinary change (not add, not
        // the enable scene, not disable) compares base-info, group, company and department fields
        // plus cooperation relations. A disable or enable compares only the status fields, and an
        // add outside the enable scene produces no detail rows. Both base-info rows must be
        // present in dynamicObjectMap, because getLong is called on them directly.
        if (value.getChangeType() != OrgBatchChgBillConstants.CHANGE_TYPE_ADD && value.getChangeScene() != OrgBatchChgBillConstants.CHANGE_SCENE_ENABLE &&
                value.getChangeType() != OrgBatchChgBillConstants.CHANGE_TYPE_DISABLE) {
            List<DynamicObject> dynamicObjects = oldOrgId2CoopDynMap.get(entry.getKey());
            //  1、对比 admin org detail 2、对比 admin org group info 3、对比 admin org company info 4、对比 admin org department info 5、对比 cooprelentryentity
            orgChgSubEntryEntity.addAll(compare(entryId, "haos_adminorgdetail",
                    dynamicObjectMap.get(value.getBeforeId()), dynamicObjectMap.get(value.getAfterId()),
                    dynamicObjectMap.get(value.getBeforeId()).getLong("id"),
                    dynamicObjectMap.get(value.getAfterId()).getLong("id"), baseInfo));

            // A group, company or department side may be missing, in which case it passes 0 as its
            // id and compare treats the change as one-sided. Each side's sourcevid is recorded as
            // the before or after entity.
            orgChgSubEntryEntity.addAll(compare(entryId, "haos_adminorggroup", oldGroupMap.get(entry.getKey()), newGroupMap.get(entry.getKey()),
                    oldGroupMap.get(entry.getKey()) != null ? oldGroupMap.get(entry.getKey()).getLong("sourcevid") : 0L,
                    newGroupMap.get(entry.getKey()) != null ? newGroupMap.get(entry.getKey()).getLong("sourcevid") : 0L, groupInfo));

            orgChgSubEntryEntity.addAll(compare(entryId, "haos_adminorgcompany", oldCompanyMap.get(entry.getKey()), newCompanyMap.get(entry.getKey()),
                    oldCompanyMap.get(entry.getKey()) != null ? oldCompanyMap.get(entry.getKey()).getLong("sourcevid") : 0L,
                    newCompanyMap.get(entry.getKey()) != null ? newCompanyMap.get(entry.getKey()).getLong("sourcevid") : 0L, companyInfo));
            orgChgSubEntryEntity.addAll(compare(entryId, "haos_adminorgdepartment", oldDepartmentMap.get(entry.getKey()), newDepartmentMap.get(entry.getKey()),
                    oldDepartmentMap.get(entry.getKey()) != null ? oldDepartmentMap.get(entry.getKey()).getLong("sourcevid") : 0L,
                    newDepartmentMap.get(entry.getKey()) != null ? newDepartmentMap.get(entry.getKey()).getLong("sourcevid") : 0L, departmentInfo));

            // The old relations may be null, in which case compareCol treats every new relation as
            // an addition.
            orgChgSubEntryEntity.addAll(compareCol(entryId, dynamicObjects, newOrgId2CoopDynsMap.get(entry.getKey())));
        }
        // 禁用或启用时记录状态字段的变更
        if (value.getChangeType() == OrgBatchChgBillConstants.CHANGE_TYPE_DISABLE || value.getChangeScene() == OrgBatchChgBillConstants.CHANGE_SCENE_ENABLE) {
            // Uses statusInfo instead of baseInfo, so only tobedisableflag, tobedisabledate and
            // enable can produce rows here.
            orgChgSubEntryEntity.addAll(compare(entryId, "haos_adminorgdetail",
                    dynamicObjectMap.get(value.getBeforeId()),
                    dynamicObjectMap.get(value.getAfterId()),
                    dynamicObjectMap.get(value.getBeforeId()).getLong("id"),
                    dynamicObjectMap.get(value.getAfterId()).getLong("id"), statusInfo));
        }
    }

    // 保存实体
    private void saveEntity() {
        // Saves records first, then entries, then detail rows, and skips any empty list so that no
        // empty save is issued.
        if (orgChgRecordResult.size() != 0) {
            orgChgRecordHelper.save(orgChgRecordResult.toArray(new DynamicObject[]{}));
        }
        if (orgChgEntryResult.size() != 0) {
            orgChgEntryHelper.save(orgChgEntryResult.toArray(new DynamicObject[]{}));
        }
        if (orgChgSubEntryEntity.size() != 0) {
            subEntryEntity.save(orgChgSubEntryEntity.toArray(new DynamicObject[]{}));
        }
    }


    /**
     * Folds one bill entry into the holder for its organization boid and adds both base-info ids
     * to the load list. Because the holder already stored for the boid is reused, several entries
     * for one organization overwrite each other's values.
     */
    private void fillSomeAttr(Map<Long, AdminBeforeAndAfterId> map, Map<Long, List<DynamicObject>> newOrgId2CoopDynsMap, List<Long> alOrgIds, DynamicObject data) {

        AdminBeforeAndAfterId beforeAndAfterId = map.getOrDefault(
                data.getLong("adminorg.boid"),
                new AdminBeforeAndAfterId()
        );
        alOrgIds.add(data.getLong("adminorg.id"));
        alOrgIds.add(data.getLong("afterbaseinfoid"));

        beforeAndAfterId.setBeforeId(data.getLong("beforebaseinfoid"));
        beforeAndAfterId.setChangeScene(data.getLong("changescene.id"));
        beforeAndAfterId.setChangeType(data.getLong("changetype.id"));
        beforeAndAfterId.setChangeDescription(data.get("changedescription"));
        beforeAndAfterId.setAfterId(data.getLong("afterbaseinfoid"));
        beforeAndAfterId.setChangeReason(data.getLong("changereason.id"));
        beforeAndAfterId.setEntryId(data.getLong("id"));
        beforeAndAfterId.setEstablishTime(data.getDate("establishmentdate"));

        map.put(data.getLong("adminorg.boid"), beforeAndAfterId);

        // Replaces the boid's new cooperation-relation list with this entry's collection, so again
        // the last entry wins.
        newOrgId2CoopDynsMap.put(data.getLong("adminorg.boid"), data.getDynamicObjectCollection("cooprelentryentity"));
    }


    /**
     * Compares cooperation relations by relation type and returns one detail row per difference,
     * each with entity number haos_orgteamcooprel and a sequence from corStartIndex. A type found
     * only in the old list gives after 0, a type whose team boid changed gives both team ids, and
     * a type found only in the new list gives before 0. Example: old {type 1: team A} and new
     * {type 1: team B, type 2: team C} on a fresh instance yield a replace row with sequence 10001
     * and an add row with 10002.
     */
    private List<DynamicObject> compareCol(long entryId, List<DynamicObject> oldRelList, List<DynamicObject> newRelList) {
        List<DynamicObject> collection = Lists.newArrayListWithExpectedSize(16);
        if (oldRelList != null && oldRelList.size() != 0) {
            // 比较 old 中有 new 中没有  和 替换场景
            Map<Long, DynamicObject> newRelTypeMap = newRelList.stream().collect(Collectors.toMap(dyn -> dyn.getLong("coopreltyp.id"), dyn -> dyn));
            Map<Long, DynamicObject> oldRelTypeMap = oldRelList.stream().collect(Collectors.toMap(dyn -> dyn.getLong("coopreltype.id"), dyn -> dyn));
            for (Map.Entry<Long, DynamicObject> entry : oldRelTypeMap.entrySet()) {
                DynamicObject newRel = newRelTypeMap.get(entry.getKey());
                if (newRel == null) {
                    collection.add(
                            new SubEntryEntityBuilder()
                                    .serviceHelper(subEntryEntity).seq(++corStartIndex).chgEntityNumber("haos_orgteamcooprel")
                                    .beforeChgEntity(entry.getValue().getLong("cooporgteam.id"))
                                    .afterChgEntity(0)
                                    .entryId(entryId)
                                    .coopRelType(entry.getKey())
                                    .build()
                    );
                } else {
                    DynamicObject oldRel = entry.getValue();
                    // Teams are matched by boid, not by id, so a new version of the same team is
                    // not counted as a change.
                    if (oldRel.getLong("cooporgteam.boid") != newRel.getLong("cooporgteam.boid")) {
                        collection.add(
                                new SubEntryEntityBuilder()
                                        .serviceHelper(subEntryEntity).seq(++corStartIndex).chgEntityNumber("haos_orgteamcooprel")
                                        .beforeChgEntity(oldRel.getLong("cooporgteam.id"))
                                        .afterChgEntity(newRel.getLong("cooporgteam.id"))
                                        .entryId(entryId)
                                        .coopRelType(entry.getKey())
                                        .build()
                        );
                    }
                }
            }
            // 比较 newRelTypeMap 中有 oldRelTypeMap 中没有
            for (Map.Entry<Long, DynamicObject> entry : newRelTypeMap.entrySet()) {
                DynamicObject oldRel = oldRelTypeMap.get(entry.getKey());
                if (oldRel == null) {
                    collection.add(
                            new SubEntryEntityBuilder()
                                    .serviceHelper(subEntryEntity).seq(++corStartIndex).chgEntityNumber("haos_orgteamcooprel")
                                    .beforeChgEntity(0)
                                    .afterChgEntity(entry.getValue().getLong("cooporgteam.id"))
                                    .entryId(entryId)
                                    .coopRelType(entry.getKey())
                                    .build()
                    );
                }
            }
            return collection;
        } else {
            // Runs when there are no old relations, in which case every new relation becomes an
            // added row with before 0.
            for (DynamicObject newRel : newRelList) {
                collection.add(
                        new SubEntryEntityBuilder()
                                .serviceHelper(subEntryEntity).seq(++corStartIndex).chgEntityNumber("haos_orgteamcooprel")
                                .beforeChgEntity(0)
                                .afterChgEntity(newRel.getLong("cooporgteam.id"))
                                .entryId(entryId)
                                .coopRelType(newRel.getLong("coopreltyp.id"))
                                .build()
                );
            }
            return collection;
        }
    }

    /**
     * Returns detail rows for the listed properties between two versions of an entity. If both
     * versions are null it returns nothing; if only one is present, each property is passed to
     * comparePlainObject on that side. Otherwise it compares reference fields by id, multilingual
     * fields language by language, and all other values with equals. Every row carries beforeId
     * and afterId exactly as passed in.
     */
    private List<DynamicObject> compare(long entryId, String entityNumber, DynamicObject before, DynamicObject after, long
            beforeId, long afterId, List<String> properties) {
        List<DynamicObject> collection = Lists.newArrayListWithExpectedSize(16);

        if (before == null && after == null) {
            return collection;
        }

        // 如果二者有一个为空，则判断非空一方有没有值，只要有值 就记录明细：删除时，after为空，创建时 before为空
        if ((before != null && after == null) || (before == null && after != null)) {
            // 取非空的前或者后
            if (before != null) {
                for (String property : properties) {
                    comparePlainObject(entryId, entityNumber, before, beforeId, afterId, collection, property);
                }
            } else {
                for (String property : properties) {
                    comparePlainObject(entryId, entityNumber, after, beforeId, afterId, collection, property);
                }
            }
            return collection;
        }

        for (String property : properties) {
            Object beforeValue = before.get(property);
            Object afterValue = after.get(property);
            // Reference values count as equal when their ids match, so two loaded copies of the
            // same referenced row produce no row.
            if (beforeValue instanceof DynamicObject && afterValue instanceof DynamicObject) {
                long id1 = ((DynamicObject) beforeValue).getLong("id");
                long id2 = ((DynamicObject) afterValue).getLong("id");
                if (id1 != id2) {
                    collection.add(
                            new SubEntryEntityBuilder()
                                    .serviceHelper(subEntryEntity).seq(baseInfoIndexMap.getOrDefault(property, --moreIndex))
                                    .chgEntityNumber(entityNumber)
                                    .chgPageElement(property)
                                    .beforeChgEntity(beforeId)
                                    .afterChgEntity(afterId)
                                    .entryId(entryId)
                                    .build()
                    );
                }
            } else if (beforeValue instanceof OrmLocaleValue && afterValue instanceof OrmLocaleValue) {

                // 同一属性只记录一条明细
                AtomicBoolean breaked = new AtomicBoolean(false);

                // 按 before 的各语言与 after 比较
                ((OrmLocaleValue) beforeValue).forEach((beCode, beNameVal) -> {
                    // 忽略 GLang
                    if (HRStringUtils.equals("GLang", beCode)) {
                        return;
                    }
                    // Inside the lambda, return acts like continue. The AtomicBoolean is needed
                    // because a lambda cannot assign a captured local, and once one row is added
                    // it blocks any further rows for this property. Example: before {zh_CN "A",
                    // en_US "B"} and after {zh_CN "A", en_US "C"} yield a single row for name with
                    // sequence 2.
                    String afterVal = ((OrmLocaleValue) afterValue).get(beCode);
                    // A language that is present before but missing after counts as a change only
                    // when the before text is non-empty.
                    if (afterVal == null && !HRStringUtils.isEmpty((String) beNameVal) && !breaked.get()) {
                        collection.add(
                                new SubEntryEntityBuilder()
                                        .serviceHelper(subEntryEntity).seq(baseInfoIndexMap.getOrDefault(property, --moreIndex))
                                        .chgEntityNumber(entityNumber)
                                        .chgPageElement(property)
                                        .beforeChgEntity(beforeId)
                                        .afterChgEntity(afterId)
                                        .entryId(entryId)
                                        .build()
                        );
                        breaked.set(true);
                        return;
                    }
                    // A differing text for the same language adds the row and sets the flag, so
                    // any later language differences are ignored.
                    if (!breaked.get() && !HRStringUtils.equals((String) beNameVal, (String) afterVal)) {
                        collection.add(
                                new SubEntryEntityBuilder()
                                        .serviceHelper(subEntryEntity).seq(baseInfoIndexMap.getOrDefault(property, --moreIndex))
                                        .chgEntityNumber(entityNumber)
                                        .chgPageElement(property)
                                        .beforeChgEntity(beforeId)
                                        .afterChgEntity(afterId)
                                        .entryId(entryId)
                                        .build()
                        );
                        breaked.set(true);
                        return;

                    }
                });
                // after 中有值而 before 中没有的语言
                ((OrmLocaleValue) afterValue).forEach((afCode, afNameVal) -> {
                    // 忽略 GLang
                    if (HRStringUtils.equals("GLang", afCode)) {
                        return;
                    }
                    // Second pass that catches languages only the after value has, unless the
                    // first pass already recorded this property.
                    String beVal = ((OrmLocaleValue) beforeValue).get(afCode);
                    if (beVal == null && !HRStringUtils.isEmpty((String) afNameVal) && !breaked.get()) {
                        collection.add(
                                new SubEntryEntityBuilder()
                                        .serviceHelper(subEntryEntity).seq(baseInfoIndexMap.getOrDefault(property, --moreIndex))
                                        .chgEntityNumber(entityNumber)
                                        .chgPageElement(property)
                                        .beforeChgEntity(beforeId)
                                        .afterChgEntity(afterId)
                                        .entryId(entryId)
                                        .build()
                        );
                        breaked.set(true);
                        return;
                    }
                });

            } else if (beforeValue == null && afterValue == null) {
                // 都为空不处理
            } else if (beforeValue != null && afterValue != null && beforeValue.equals(afterValue)) { // 泛型判断 基于 equal

                // 相等不处理
            } else {
                // Reached when exactly one side is null, when equals reports a difference, or when
                // the two values are of different kinds, such as a reference against a plain
                // value.
                collection.add(
                        new SubEntryEntityBuilder()
                                .serviceHelper(subEntryEntity).seq(baseInfoIndexMap.getOrDefault(property, --moreIndex))
                                .chgEntityNumber(entityNumber)
                                .chgPageElement(property)
                                .beforeChgEntity(beforeId)
                                .afterChgEntity(afterId)
                                .entryId(entryId)
                                .build()
                );
            }
        }
        return collection;
    }

    // 单侧存在时，属性有值则记录明细
    private void comparePlainObject(long entryId, String entityNumber, DynamicObject before, long beforeId, long
            afterId, List<DynamicObject> collection, String property) {

        // The before parameter holds whichever side is present. A row is added when that side
        // holds a meaningful value: Long 0, an empty string and null are skipped, while anything
        // else, including Boolean false or a Date, adds a row. Example: a one-sided group with a
        // groupvision value adds a row with sequence 26.
        Object be = before.get(property);

        // 如果before为空 忽略
        if (be instanceof Long && (Long) be == 0L) {
            return;
        }
        if (be instanceof String && HRStringUtils.isEmpty((String) be)) {
            return;
        }
        if (be == null) {
            return;
        }

        collection.add(
                new SubEntryEntityBuilder()
                        .serviceHelper(subEntryEntity).seq(baseInfoIndexMap.getOrDefault(property, --moreIndex))
                        .chgEntityNumber(entityNumber)
                        .chgPageElement(property)
                        .beforeChgEntity(beforeId)
                        .afterChgEntity(afterId)
                        .entryId(entryId)
                        .build()
        );
    }

    /**
     * Holds the values collected per organization from the bill entries: before and after
     * base-info ids, change type, scene, reason and description, the bill entry id and the
     * establishment date. fillSomeAttr fills it, and it is read when the entry and detail rows are
     * built.
     */
    private static class AdminBeforeAndAfterId {

        private long beforeId;

        private long afterId;

        private long changeType;

        private long changeScene;

        /**
         * Kept as Object because it is set from data.get without any conversion.
         */
        private Object changeDescription;

        private long changeReason;

        private long entryId;

        private Date establishTime;

        public Date getEstablishTime() {
            return establishTime;
        }

        public void setEstablishTime(Date establishTime) {
            this.establishTime = establishTime;
        }

        public long getChangeReason() {
            return changeReason;
        }

        public void setChangeReason(long changeReason) {
            this.changeReason = changeReason;
        }

        public long getChangeType() {
            return changeType;
        }

        public void setChangeType(long changeType) {
            this.changeType = changeType;
        }

        public long getChangeScene() {
            return changeScene;
        }

        public void setChangeScene(long changeScene) {
            this.changeScene = changeScene;
        }

        public Object getChangeDescription() {
            return changeDescription;
        }

        public void setChangeDescription(Object changeDescription) {
            this.changeDescription = changeDescription;
        }

        public AdminBeforeAndAfterId() {
        }

        public long getBeforeId() {
            return beforeId;
        }

        public void setBeforeId(long beforeId) {
            this.beforeId = beforeId;
        }

        public long getAfterId() {
            return afterId;
        }

        public void setAfterId(long afterId) {
            this.afterId = afterId;
        }

        public long getEntryId() {
            return entryId;
        }

        public void setEntryId(long entryId) {
            this.entryId = entryId;
        }
    }

    /**
     * Assembles one homs_subentryentity detail row. Fields never set keep their default of 0 or
     * null, so a field-change row has coopRelType 0 and a relation row has no chgPageElement.
     */
    public static class SubEntryEntityBuilder {

        /**
         * Must be set before build is called, because build creates the empty object through it.
         */
        private HRBaseServiceHelper serviceHelper;

        private String chgEntityNumber;

        private String chgPageElement;

        private int seq;

        private long beforeChgEntity;

        private long afterChgEntity;

        private long coopRelType;

        private long entryId;

        public SubEntryEntityBuilder serviceHelper(HRBaseServiceHelper serviceHelper) {
            this.serviceHelper = serviceHelper;
            return this;
        }

        public SubEntryEntityBuilder chgEntityNumber(String chgEntityNumber) {
            this.chgEntityNumber = chgEntityNumber;
            return this;
        }

        public SubEntryEntityBuilder seq(int seq) {
            this.seq = seq;
            return this;
        }

        public SubEntryEntityBuilder chgPageElement(String chgPageElement) {
            this.chgPageElement = chgPageElement;
            return this;
        }

        public SubEntryEntityBuilder beforeChgEntity(long beforeChgEntity) {
            this.beforeChgEntity = beforeChgEntity;
            return this;
        }

        public SubEntryEntityBuilder afterChgEntity(long afterChgEntity) {
            this.afterChgEntity = afterChgEntity;
            return this;
        }

        public SubEntryEntityBuilder coopRelType(long coopRelType) {
            this.coopRelType = coopRelType;
            return this;
        }

        public SubEntryEntityBuilder entryId(long entryId) {
            this.entryId = entryId;
            return this;
        }

        /**
         * Each build call draws a fresh id from ORM, one generator call per row, unlike the record
         * and entry ids that saveAdminOrgChgDetail generates in bulk.
         */
        public DynamicObject build() {
            DynamicObject dynamicObject = serviceHelper.generateEmptyDynamicObject();
            dynamicObject.set("chgentitynumber", chgEntityNumber);
            dynamicObject.set("chgpageelement", chgPageElement);
            dynamicObject.set("sequence", seq);
            dynamicObject.set("beforechgentity", beforeChgEntity);
            dynamicObject.set("afterchgentity", afterChgEntity);
            dynamicObject.set("coopreltype", coopRelType);
            dynamicObject.set("entryid", entryId);
            dynamicObject.set("id", ORM.create().genLongId(SUB_ENTRY_ENTITY));
            return dynamicObject;
        }
    }
}
