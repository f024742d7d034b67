/*
 * Fills organization change records (homs_orgchgrecord) with change entries and per-property
 * detail rows, keeping one record per organization boid, all inside one transaction. With task
 * parameter type "1" it only adds entries for versions whose initdatasource is 1. Otherwise it
 * reads completed change bills and first runs initOtherScene with HR-synced versions included. It
 * then adds one entry per batch bill row and compares before and after versions and extension rows
 * to list what changed. getRecordDy looks up or creates records, and each pass saves them in bulk.
 * The seq counter and otherInfoMap are instance state shared between methods, so initOtherInfoMap
 * must run before details are built, and seq is reset for each entry.
 */
package kd.hr.homs.business.service.task;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.haos.common.constants.changetransaction.ChangeTransactionConstants;
import kd.hr.hbp.business.history.util.HistoryEntityUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.helper.OrgBatchValidateHelper;
import kd.hr.homs.common.constants.batchchg.OrgBatchChgBillConstants;
import kd.hr.homs.common.model.ChangeDetailVO;

/**
 * description 异步 历史组织变更记录 初始化
 *
 */
public class InitOrgChgRecordTask extends AbstractTask {

    private final static Log LOG = LogFactory.getLog(InitOrgChgRecordTask.class);

    /**
     * Properties compared between a before and an after organization version; the same list, plus
     * bsed, is the select list when those versions are loaded.
     */
    private final List<String> baseInfoSet = Arrays.asList("number", "name","simplename","adminorgtype","parentorg","belongcompany","corporateorg","adminorglayer","adminorgfunction","tobedisableflag","tobedisabledate","enable","companyarea","city","workplace","detailaddress","description",
            "index","positioning","mainduty","safelevel","safetype","safedescription");

    /**
     * Columns read and compared for the group extension entity; the company and department lists
     * below play the same role for their entities.
     */
    private final List<String> groupInfo = Arrays.asList("groupvision", "groupmission");

    private final List<String> companyInfo = Arrays.asList("companytype", "industrytype");

    private final List<String> deptInfo = Collections.singletonList("departmenttype");

    /**
     * Batch row column holding the after-change version id; the before-change version id is read
     * from adminorg.id instead.
     */
    private static final String AFTER_BASE_INFO_ID = "afterbaseinfoid";

    /**
     * Before and after ids of the group, company and department extension rows; getDyMapById drops
     * a 0 id from the lookup sets, so such an id resolves to no row.
     */
    private static final String BEFORE_GROUP_ID = "beforegroupid";

    private static final String AFTER_GROUP_ID = "aftergroupid";

    private static final String BEFORE_COMPANY_ID = "beforecompanyid";

    private static final String AFTER_COMPANY_ID = "aftercompanyid";

    private static final String BEFORE_DEPT_ID = "beforedepartmentid";

    private static final String AFTER_DEPT_ID = "afterdepartmentid";


    /**
     * Running number for detail rows: buildEntryDy resets it to 1 for each entry, and
     * fillEntryDetail and buildRelDetail advance it, so the task instance is stateful.
     */
    private int seq;


    /**
     * Extension rows keyed by entity number and then by id; initOtherInfoMap fills it, and
     * buildOrgOtherChangeDetail dereferences the inner maps directly, so it must be filled first.
     */
    private final Map<String, Map<Long, DynamicObject>> otherInfoMap = new HashMap<>(3);

    private final HRBaseServiceHelper recordHelper = new HRBaseServiceHelper("homs_orgchgrecord");

    private final HRBaseServiceHelper orgHelper = new HRBaseServiceHelper("haos_adminorgdetail");


    @SuppressWarnings("unchecked")
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        long startTime = System.currentTimeMillis();
        LOG.info("InitOrgChgRecordTask start:");
        // Both passes run in one required transaction; any exception marks it for rollback, is
        // logged and is rethrown to the scheduler.
        try (TXHandle required = TX.required()) {
            try {
                // A missing type becomes the string "null", which, like any value other than "1",
                // runs the full initialization.
                String init = String.valueOf(map.get("type"));
                if ("1".equals(init)) {
                    // This mode leaves out the HR-synced versions and all bill-based entries.
                    initOtherScene(false);

                } else {
                    //初始化
                    initData();
                }
            } catch (Exception e) {
                required.markRollback();
                LOG.error(e);
                throw e;
            }
        }
        LOG.info("InitOrgChgRecordTask end, cost time {} ms", System.currentTimeMillis() - startTime);
    }

    /**
     * Ids of enabled homs_orgdifftemp rows with status C and ischange 1 are used as boid values
     * for the version query, which also applies commonQFilter.
     */
    private DynamicObjectCollection getInitHrData() {
        HRBaseServiceHelper hrHelper = new HRBaseServiceHelper("homs_orgdifftemp");
        QFilter qFilter = new QFilter("enable", "=", "1");
        qFilter.and("status", "=", "C");
        qFilter.and("ischange", "=", "1");
        DynamicObjectCollection hrOrgCol = hrHelper.queryOriginalCollection("id", new QFilter[]{qFilter});
        Set<Long> hrOrgIdSet = hrOrgCol.stream().map(dy -> dy.getLong("id")).collect(Collectors.toSet());
        qFilter = commonQFilter().and("boid", "in", hrOrgIdSet);
        return orgHelper.queryOriginalCollection("id,bsed,boid,initdatasource,creator,createtime,enable", new QFilter[]{qFilter});

    }

    /**
     * Shared version filter: establishmentdate equal to bsed, iscurrentversion 0, initstatus 2 and
     * datastatus 1 or 2.
     */
    private QFilter commonQFilter() {
        QFilter qFilter = new QFilter("establishmentdate", "=", "bsed", true);
        qFilter.and("iscurrentversion", "=", "0");
        qFilter.and("initstatus", "=", "2");
        qFilter.and("datastatus", "in", Arrays.asList("1", "2"));
        return qFilter;
    }

    /**
     * 初始化历史数据，没有建立组织变更事务单之前，初始化为“组织建立事务单”.
     */
    private void initOtherScene(boolean initHRFlag) {
        // Versions with initdatasource 1 always take part; initHRFlag, which initData sets,
        // appends the HR-synced versions as well.
        QFilter qFilter = commonQFilter().and("initdatasource", "=", "1");
        DynamicObjectCollection newCol = orgHelper.queryOriginalCollection("id,bsed,boid,initdatasource,creator,createtime,enable", new QFilter[]{qFilter});
        if (initHRFlag) {
            DynamicObjectCollection hrCol = getInitHrData();
            if (!CollectionUtils.isEmpty(hrCol)) {
                newCol.addAll(hrCol);
            }
        }
        // Records are looked up by boid; Collectors.toMap throws IllegalStateException if two
        // stored records share a boid.
        Set<Long> boIdSet = newCol.stream().map(dy -> dy.getLong("boid")).collect(Collectors.toSet());
        DynamicObject[] recordArray = recordHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("adminorg.boid", "in", boIdSet)});
        Map<Long, DynamicObject> recordMap = Arrays.stream(recordArray).collect(Collectors.toMap(dy -> dy.getLong("adminorg.boid"), dy -> dy));
        for (DynamicObject newDy : newCol) {
            DynamicObject recordDy = getRecordDy(recordMap, newDy.getLong("boid"));
            buildOtherSceneEntryDy(recordDy, newDy);
        }
        // Saves every record in the map, both the new ones from getRecordDy and loaded ones that
        // gained no entry.
        recordHelper.save(recordMap.values().toArray(new DynamicObject[0]));
    }


    /**
     * Adds one entry for a version unless the record already holds an entry whose afterchgorg is
     * that version id, so a rerun does not add the same entry twice.
     */
    private void buildOtherSceneEntryDy(DynamicObject recordDy, DynamicObject newDy) {
        DynamicObjectCollection entryCol = recordDy.getDynamicObjectCollection("orgchgentry");
        for (DynamicObject dbDy : entryCol) {
            if (dbDy.getLong("afterchgorg") == newDy.getLong("id")) {
                return;
            }
        }
        DynamicObject entryDy = new DynamicObject(entryCol.getDynamicObjectType());
        entryDy.set("chgeffecttime", newDy.get("bsed"));
        // Default change type for initdatasource 1 versions; the branch below replaces it for
        // other sources.
        entryDy.set("changetype", 1060L);
        // An enable value of "1" gives the new scene; any other value gives the disable scene.
        if ("1".equals(newDy.getString("enable"))) {
            //新增
            entryDy.set("changescene", ChangeTransactionConstants.CHANGE_SCENE_NEW);
        } else {
            entryDy.set("changescene", ChangeTransactionConstants.CHANGE_SCENE_DISABLE);
        }
        // Rows from getInitHrData whose initdatasource is not 1 use the batch bill's add scene and
        // add type, overriding both values set above.
        if (!"1".equals(newDy.getString("initdatasource"))) {
            entryDy.set("changescene", OrgBatchChgBillConstants.CHANGE_SCENE_ADD);
            entryDy.set("changetype", OrgBatchChgBillConstants.CHANGE_TYPE_ADD);

        }
        entryDy.set("operator", newDy.get("creator"));
        entryDy.set("operationtime", newDy.get("createtime"));
        entryDy.set("afterchgorg", newDy.get("id"));
        entryCol.add(entryDy);
    }


    /**
     * Loads rows of entityName by id into an id map; 0 is removed from the caller's own set first,
     * so a later lookup of id 0 finds nothing.
     */
    private Map<Long, DynamicObject> getDyMapById(String selectProperties, String entityName, Set<Long> set) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityName);
        set.remove(0L);
        QFilter qFilter = new QFilter("id", "in", set);
        DynamicObject[] dyArray = helper.query(selectProperties, new QFilter[]{qFilter});
        return Arrays.stream(dyArray).collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy));
    }


    /**
     * Each entity is queried only for the columns it compares; this must run before
     * buildOrgOtherChangeDetail reads otherInfoMap.
     */
    private void initOtherInfoMap(Set<Long> groupSet, Set<Long> companySet, Set<Long> deptSet) {
        otherInfoMap.put("haos_adminorggroup", getDyMapById(String.join(",", groupInfo), "haos_adminorggroup", groupSet));
        otherInfoMap.put("haos_adminorgcompany", getDyMapById(String.join(",", companyInfo), "haos_adminorgcompany", companySet));
        otherInfoMap.put("haos_adminorgdepartment", getDyMapById(String.join(",", deptInfo), "haos_adminorgdepartment", deptSet));
    }

    /**
     * Adds entries and details for batch rows that belong to the given completed bills, keyed by
     * bill id.
     */
    private void initData(Map<Long, DynamicObject> billMap) {
        // 需要初始化变更事务单 和组织数据版本 的关联关系
        QFilter filter = new QFilter("billid", "in", billMap.keySet()).and("adminorg.boid", "!=", 0L);
        String selectProperties = "establishmentdate,adminorg,changescene,changetype,changereason," +
                "afterbaseinfoid,beforedepartmentid,afterdepartmentid,beforecompanyid,aftercompanyid,beforegroupid,aftergroupid," +
                "billid,changedescription," +
                "cooprelentryentity,cooprelentryentity.coopreltyp,cooprelentryentity.cooporgteam";
        DynamicObject[] dyArray = OrgBatchValidateHelper.BATCHORGENTITY_HELPER.query(selectProperties,
                new QFilter[]{filter}, "adminorg.boid asc,modifytime asc");
        //组织boid
        Set<Long> boIdSet = new HashSet<>(dyArray.length);
        //修改前后版本id
        Set<Long> orgIdSet = new HashSet<>(dyArray.length);
        Set<Long> groupSet = new HashSet<>(dyArray.length);
        Set<Long> companySet = new HashSet<>(dyArray.length);
        Set<Long> deptSet = new HashSet<>(dyArray.length);
        // ADD rows contribute only their boid; other rows also add before and after version ids,
        // and parent or info changes add the extension row ids too.
        for (DynamicObject orgEntityDy : dyArray) {
            long changeTypeId = orgEntityDy.getLong("changetype.id");
            boIdSet.add(orgEntityDy.getLong("adminorg.boid"));
            if (changeTypeId != OrgBatchChgBillConstants.CHANGE_TYPE_ADD) {
                orgIdSet.add(orgEntityDy.getLong("adminorg.id"));
                orgIdSet.add(orgEntityDy.getLong(AFTER_BASE_INFO_ID));
                if (changeTypeId == OrgBatchChgBillConstants.CHANGE_TYPE_PARENT || changeTypeId == OrgBatchChgBillConstants.CHANGE_TYPE_INFO) {
                    groupSet.add(orgEntityDy.getLong(BEFORE_GROUP_ID));
                    groupSet.add(orgEntityDy.getLong(AFTER_GROUP_ID));
                    companySet.add(orgEntityDy.getLong(BEFORE_COMPANY_ID));
                    companySet.add(orgEntityDy.getLong(AFTER_COMPANY_ID));
                    deptSet.add(orgEntityDy.getLong(BEFORE_DEPT_ID));
                    deptSet.add(orgEntityDy.getLong(AFTER_DEPT_ID));
                }
            }
        }
        // "新增" & "启用" & "停用" 数据补充
        initOtherScene(true);

        initOtherInfoMap(groupSet, companySet, deptSet);
        // Only the collected version ids are loaded, with the base properties plus bsed.
        DynamicObject[] orgArray = orgHelper.query(String.join(",", baseInfoSet) + ",bsed", new QFilter[]{new QFilter("id", "in", orgIdSet)});
        Map<Long, DynamicObject> orgBaseMap = Arrays.stream(orgArray).collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy));
        //历史记录
        DynamicObject[] recordArray = recordHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("adminorg.boid", "in", boIdSet)});
        Map<Long, DynamicObject> recordMap = Arrays.stream(recordArray).collect(Collectors.toMap(dy -> dy.getLong("adminorg.boid"), dy -> dy));
        // The previous row is passed as oldDy only when it has the same boid; for rows with boids
        // 5, 5 and 9, oldDy is null, row 0 and null.
        for (int index = 0; index < dyArray.length; index++) {
            DynamicObject dy = dyArray[index];
            DynamicObject record = getRecordDy(recordMap, dy.getLong("adminorg.boid"));
            if (index != 0 && dy.getLong("adminorg.boid") == dyArray[index - 1].getLong("adminorg.boid")) {
                buildEntryDy(record, dy, dyArray[index - 1], orgBaseMap, billMap);
            } else {
                buildEntryDy(record, dy, null, orgBaseMap, billMap);
            }

        }
        // Saves all records, including those that getRecordDy created during the loop.
        recordHelper.save(recordMap.values().toArray(new DynamicObject[0]));
    }


    /**
     * Adds the bill entry, then detail rows for changed base properties and for extension and
     * cooperation relation changes.
     */
    private void buildEntryDy(DynamicObject record, DynamicObject dy, DynamicObject oldDy, Map<Long, DynamicObject> orgBaseMap, Map<Long, DynamicObject> billMap) {
        DynamicObject entryDy = buildEntryDy(record, dy, billMap);

        // 新增的组织 已经初始化过 变更事务单 和组织信息项变更 对应变更事务单id 组织的id 场景 类型 原因
        if (entryDy == null) {
            return;
        }
        DynamicObjectCollection subCol = entryDy.getDynamicObjectCollection("subentryentity");
        DynamicObject afterOrg = orgBaseMap.get(dy.getLong(AFTER_BASE_INFO_ID));
        DynamicObject beforeOrg = orgBaseMap.get(dy.getLong("adminorg.id"));
        // If either version was not loaded, the entry stays without details and only the ids are
        // logged; ADD rows, whose version ids are not collected, end here unless another row
        // loaded the same ids.
        if (afterOrg == null || beforeOrg == null) {
            LOG.error("----afterbaseinfoid---" + dy.getLong(AFTER_BASE_INFO_ID));
            LOG.error("----adminorg---" + dy.getLong("adminorg.id"));
            return;
        }

        if (dy.getLong("changetype.id") == OrgBatchChgBillConstants.CHANGE_TYPE_ADD) {
            return;
        }
        seq = 1;
        // The after version goes first, because getChangeProperties takes the newer object as its
        // first parameter.
        List<String> changeProperties = getChangeProperties(afterOrg, beforeOrg, baseInfoSet);
        fillEntryDetail(subCol, changeProperties, "haos_adminorgdetail", beforeOrg.getLong("id"), afterOrg.getLong("id"));
        buildOrgOtherChangeDetail(dy, oldDy, subCol);


    }

    /**
     * Completed bills (billstatus C) of bill types 1 and 2, keyed by id, decide which batch rows
     * get entries.
     */
    private void initData() {
        // 需要初始化历史记录 获取变更事务单
        QFilter filter = new QFilter("billstatus", "=", "C");
        filter.and("billtype", "in", Arrays.asList("1", "2"));
        DynamicObjectCollection billCol = OrgBatchValidateHelper.ORGBATCHCHGBILL_HELPER.queryOriginalCollection("id,effdt,createtime,creator", new QFilter[]{filter});
        Map<Long, DynamicObject> billMap = billCol.stream().collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy));
        initData(billMap);
    }

    /**
     * Returns the new entry, or null if the record already has an entry whose orgentry is this
     * row's id.
     */
    private DynamicObject buildEntryDy(DynamicObject recordDy, DynamicObject newDy, Map<Long, DynamicObject> billMap) {
        DynamicObjectCollection entryCol = recordDy.getDynamicObjectCollection("orgchgentry");
        // 新增的组织 已经初始化过 变更事务单 和组织信息项变更 对应变更事务单id 组织的版本 场景 类型 原因
        for (DynamicObject dbDy : entryCol) {
            if (dbDy.getLong("orgentry") == newDy.getLong("id")) {
                return null;
            }
        }
        // The bill is present, because initData(Map) queried rows only for bill ids in this map.
        DynamicObject billDy = billMap.get(newDy.getLong("billid"));
        // 新增的组织取组织版本生效日期，其他变更信息项取事务单生效时间
        Object effectTime = (newDy.getLong("changetype.id") == OrgBatchChgBillConstants.CHANGE_TYPE_ADD)
                ? newDy.get("establishmentdate") : billDy.get("effdt");
        DynamicObject entryDy = new DynamicObject(entryCol.getDynamicObjectType());
        entryDy.set("chgeffecttime", effectTime);
        entryDy.set("changescene", newDy.get("changescene"));
        entryDy.set("changetype", newDy.get("changetype"));
        entryDy.set("changereason", newDy.get("changereason"));
        entryDy.set("changedescription", newDy.get("changedescription"));
        entryDy.set("operator", billDy.get("creator"));
        entryDy.set("operationtime", billDy.get("createtime"));
        entryDy.set("chgbill", billDy.getLong("id"));
        entryDy.set("orgentry", newDy.getLong("id"));
        // afterchgorg holds the after version id, the same field buildOtherSceneEntryDy checks
        // when it skips existing entries.
        entryDy.set("afterchgorg", newDy.getLong(AFTER_BASE_INFO_ID));
        entryCol.add(entryDy);
        return entryDy;
    }

    /**
     * orgId holds a boid here; a record missing from recordMap is created and put into it, so
     * later rows reuse it and the final save includes it.
     */
    private DynamicObject getRecordDy(Map<Long, DynamicObject> recordMap, Long orgId) {
        DynamicObject newDy = recordMap.get(orgId);
        if (newDy == null) {
            newDy = recordHelper.generateEmptyDynamicObject();
            newDy.set("id", ORM.create().genLongId("homs_orgchgrecord"));
            newDy.set("adminorg", orgId);
            newDy.set("initdatasource", "0");
            newDy.set("initstatus", "2");
            newDy.set("creator", 1);
            recordMap.put(orgId, newDy);
        }
        return newDy;
    }

    /**
     * Adds one detail row per changed property, all sharing the entity number and before and after
     * ids, numbered from the seq field.
     */
    private void fillEntryDetail(DynamicObjectCollection subDyCol, List<String> properties, String entityNumber, Long beforeKey, Long afterKey) {
        for (String property : properties) {
            DynamicObject detailDy = new DynamicObject(subDyCol.getDynamicObjectType());
            detailDy.set("chgpageelement", property);
            detailDy.set("chgentitynumber", entityNumber);
            detailDy.set("beforechgentity", beforeKey);
            detailDy.set("afterchgentity", afterKey);
            detailDy.set("seq", seq++);
            subDyCol.add(detailDy);
        }
    }

    /**
     * 构建组织团队信息 组织团队关系 记录
     */
    private void buildOrgOtherChangeDetail(DynamicObject newDy, DynamicObject oldDy, DynamicObjectCollection subDyCol) {
        // Only parent and info changes compare extension rows, and rows with the enable scene add
        // nothing here.
        long changeType = newDy.getLong("changetype.id");
        if (changeType == OrgBatchChgBillConstants.CHANGE_TYPE_PARENT || changeType == OrgBatchChgBillConstants.CHANGE_TYPE_INFO) {
            if (newDy.getLong("changescene.id") == OrgBatchChgBillConstants.CHANGE_SCENE_ENABLE) {
                return;
            }
            // 组织信息项变更需要获取 集团、公司、部门 的变更信息
            DynamicObject beforeOtherDy = otherInfoMap.get("haos_adminorggroup").get(newDy.getLong(BEFORE_GROUP_ID));
            DynamicObject afterOtherDy = otherInfoMap.get("haos_adminorggroup").get(newDy.getLong(AFTER_GROUP_ID));
            List<String> changeProperties = getChangeProperties(afterOtherDy, beforeOtherDy, groupInfo);
            fillEntryDetail(subDyCol, changeProperties, "haos_adminorggroup", newDy.getLong(BEFORE_GROUP_ID), newDy.getLong(AFTER_GROUP_ID));

            beforeOtherDy = otherInfoMap.get("haos_adminorgcompany").get(newDy.getLong(BEFORE_COMPANY_ID));
            afterOtherDy = otherInfoMap.get("haos_adminorgcompany").get(newDy.getLong(AFTER_COMPANY_ID));
            changeProperties = getChangeProperties(afterOtherDy, beforeOtherDy, companyInfo);
            fillEntryDetail(subDyCol, changeProperties, "haos_adminorgcompany", newDy.getLong(BEFORE_COMPANY_ID), newDy.getLong(AFTER_COMPANY_ID));

            beforeOtherDy = otherInfoMap.get("haos_adminorgdepartment").get(newDy.getLong(BEFORE_DEPT_ID));
            afterOtherDy = otherInfoMap.get("haos_adminorgdepartment").get(newDy.getLong(AFTER_DEPT_ID));
            changeProperties = getChangeProperties(afterOtherDy, beforeOtherDy, deptInfo);
            fillEntryDetail(subDyCol, changeProperties, "haos_adminorgdepartment", newDy.getLong(BEFORE_DEPT_ID), newDy.getLong(AFTER_DEPT_ID));

            buildRelDetail(newDy, oldDy, subDyCol);

        }

    }

    /**
     * 组织团队关系 变更明细
     */
    private void buildRelDetail(DynamicObject newDy, DynamicObject oldDy, DynamicObjectCollection subDyCol) {
        // Records each cooperation relation type's team boid from this row as the after value; if
        // a type repeats, the last entry wins.
        DynamicObjectCollection dyCol = newDy.getDynamicObjectCollection("cooprelentryentity");
        Map<Long, ChangeDetailVO> map = new HashMap<>(8);
        if (!CollectionUtils.isEmpty(dyCol)) {
            for (DynamicObject dy : dyCol) {
                long coopRelTypeId = dy.getLong("coopreltyp.id");
                ChangeDetailVO changeDetailVO = map.computeIfAbsent(coopRelTypeId, k -> new ChangeDetailVO());
                changeDetailVO.setAfterValue(dy.getLong("cooporgteam.boid"));
            }
        }
        // Before values come from the previous bill row of the same organization, not from a
        // stored version; on an organization's first row there is none, so every type counts as
        // changed.
        dyCol = oldDy != null ? oldDy.getDynamicObjectCollection("cooprelentryentity") : null;
        if (!CollectionUtils.isEmpty(dyCol)) {
            for (DynamicObject dy : dyCol) {
                long coopRelTypeId = dy.getLong("coopreltyp.id");
                ChangeDetailVO changeDetailVO = map.computeIfAbsent(coopRelTypeId, k -> new ChangeDetailVO());
                changeDetailVO.setBeforeValue(dy.getLong("cooporgteam.boid"));
            }
        }
        for (Map.Entry<Long, ChangeDetailVO> entry : map.entrySet()) {
            Object beforeValue = entry.getValue().getBeforeValue();
            Object afterValue = entry.getValue().getAfterValue();
            // Unchanged types are skipped: before {7: 100} and after {7: 100, 8: 200} write only
            // type 8, with before null and after 200.
            if (beforeValue != null && beforeValue.equals(afterValue)) {
                continue;
            }
            DynamicObject detailDy = new DynamicObject(subDyCol.getDynamicObjectType());
            // No page element is set; the relation type key stored below identifies the change.
            detailDy.set("chgpageelement", null);
            detailDy.set("chgentitynumber", "haos_orgteamcooprel");
            detailDy.set("beforechgentity", beforeValue);
            detailDy.set("afterchgentity", afterValue);
            detailDy.set("coopreltype", entry.getKey());
            detailDy.set("seq", seq++);
            subDyCol.add(detailDy);
        }
    }

    /**
     * 动态实体的两个数据对象中获取属性有差异的属性
     *
     * @param newDy 新的数据
     * @param oldDy 旧的数据
     * @param list  比较的属性
     */
    private List<String> getChangeProperties(DynamicObject newDy, DynamicObject oldDy, List<String> list) {
        List<String> changeList =
                Lists.newArrayListWithExpectedSize(list.size());
        // When both sides are missing, nothing is reported.
        if (newDy == null && oldDy == null) {
            return changeList;
        }
        for (String property : list) {
            // formatObj turns a locale string with no non-empty value into null, so it counts as
            // absent.
            Object newVal = newDy != null ? formatObj(newDy.get(property)) : null;
            Object oldVal = oldDy != null ? formatObj(oldDy.get(property)) : null;
            if (Objects.isNull(newVal) && Objects.isNull(oldVal)) {
                continue;
            }
            // A value on only one side always counts as a change.
            if (Objects.isNull(newVal) || Objects.isNull(oldVal)) {
                changeList.add(property);
                continue;
            }
            // When both sides have values, HistoryEntityUtils.compareValues decides equality.
            if (!HistoryEntityUtils.compareValues(newVal, oldVal)) {
                changeList.add(property);
            }
        }

        return changeList;
    }

    /**
     * Normalizes a value before comparison: a locale string whose values are all empty becomes
     * null, and anything else is returned unchanged.
     */
    private Object formatObj(Object obj) {
        if (obj instanceof ILocaleString) {
            ILocaleString localeString = (ILocaleString) obj;
            for (String value : localeString.values()) {
                if (!HRStringUtils.isEmpty(value)) {
                    return obj;
                }
            }
            return null;
        }
        return obj;
    }
}
