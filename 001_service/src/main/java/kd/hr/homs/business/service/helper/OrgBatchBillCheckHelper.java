/*
 * Static lookup and comparison helpers for validating batch organization change bills. They query
 * pending bill entries (bill status B or D), admin org versions, org types, coop relations and
 * on-duty people, and return lists or maps keyed by org id or boid for the checks to consume. The
 * methods keep no state apart from the static lastDate end marker, which getTimeSpan compares
 * against, and each call runs its own queries. batchQueryOrgDetailInfoById merges coop relations
 * and group, company and department values onto loaded org details, using the field names that
 * isChangeOrgteamcooprel later compares. For cycle checks, queryAdminOrgColl and assembleCycleOrg
 * build CycleOrgBean items that containsCycle walks, with isTimeOverlap deciding which links
 * count.
 */
package kd.hr.homs.business.service.helper;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.text.ParseException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.service.adminorg.AdminOrgHisDynKey;
import kd.hr.haos.business.util.BaseDataHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.orgbatch.OrgLevel4ModelCheckServiceImpl;
import kd.hr.homs.business.service.validcommon.CycleOrgBean;
import kd.hr.homs.business.service.validcommon.OrgBatchCheck4LayerModelBO;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckConstants;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckDto;
import kd.hr.homs.common.constants.batchchg.OrgBatchChgBillConstants;
import kd.hr.homs.common.model.OrgCoopInfo;

/**
 * @Description 组织批量变更 批次校验helper
 */
public class OrgBatchBillCheckHelper {
    private static final Log LOGGER = LogFactory.getLog(OrgBatchBillCheckHelper.class);

    /**
     * Far-future end date that getTimeSpan compares end dates against to print the to-now label.
     * It is assigned once in the static block below. If parsing fails, only an error is logged and
     * the field keeps its default null.
     */
    public static Date lastDate;
    static {
        try {
            // 2999-12-31
            lastDate = HRDateTimeUtils.parseDate("2999-12-31", "yyyy-MM-dd");
        } catch (ParseException e) {
            LOGGER.error("HRDateTimeUtils.parseDate error");
        }
    }

    /**
     * 批量变更单多语言名称描述<br/>
     * key:分录标识 value:分录名称
     * @return
     */
    public static Map<String, String> assembleMultiEntryName() {
        // Maps each of the four change-entry keys of the batch bill to its localized label, so
        // messages can name the entry a problem came from. A new map is built on every call.
        Map<String, String> map = Maps.newHashMapWithExpectedSize(4);
        map.put("entryentity_add", ResManager.loadResFormat("组织新设","OrgBatchBillCheckHelper_3","odc-homs-business", new Object[0]));
        map.put("entryentity_parent", ResManager.loadResFormat("上级调整","OrgBatchBillCheckHelper_4","odc-homs-business", new Object[0]));
        map.put("entryentity_info", ResManager.loadResFormat("信息变更","OrgBatchBillCheckHelper_5","odc-homs-business", new Object[0]));
        map.put("entryentity_disable", ResManager.loadResFormat("组织停用","OrgBatchBillCheckHelper_6","odc-homs-business", new Object[0]));
        return map;
    }

    /**
     * 根据批量组织变更单据组织变更类型批量查询组织
     * @param changeTypeId
     * @return
     */
    public static List<OrgBatchCheckDto> queryBillOrgList(Long changeTypeId) {
        // Collects one DTO per entry row of bills whose status is B or D, so entries of bills in
        // any other status never appear. The left joins keep an entry row even when no matching
        // bill or admin org row is found.
        List<OrgBatchCheckDto> result = Lists.newArrayListWithExpectedSize(10);
        StringBuilder sb = new StringBuilder();
        sb.append("select b.fid,b.fbillno,a.fentryid,a.fnumber,a.fadminorgboid,a.fname,a.fadminorgid, c.fboid,a.fparentid,a.forgtypeid,a.ftobedisableflag, ")
                .append("a.fchangesceneid,a.fchangetypeid ")
                .append("from t_homs_orgchgbillentry a ")
                .append("left join t_homs_orgchgbill b on b.fid = a.fid ")
                .append("left join t_haos_adminorg c on a.fadminorgid = c.fid ")
                .append("where b.fbillstatus in('B','D')");
        // Stays null when no change type is given, so the query runs without bind values;
        // otherwise the single value binds the one placeholder appended below.
        Object[] obj = null;
        if (changeTypeId != null) {
            sb.append("and a.fchangetypeid=?");
            obj = new Long[] {changeTypeId};
        }
        // Every needed column is copied into a DTO inside the loop, because try-with-resources
        // closes the DataSet as soon as the block ends.
        try(DataSet ds = HRDBUtil.queryDataSet("queryBillOrgList",new DBRoute("haos"),sb.toString(), obj)) {
            for (Row data: ds) {
                OrgBatchCheckDto checkDto = new OrgBatchCheckDto();
                checkDto.setBillId(data.getLong("fid"));
                checkDto.setBillNo(data.getString("fbillno"));
                checkDto.setEntryId(data.getLong("fentryid"));
                checkDto.setNumber(data.getString("fnumber"));
                checkDto.setName(data.getString("fname"));
                checkDto.setOrgId(data.getLong("fadminorgid"));
                // Both the org boid and the admin-org boid are read from the joined admin org's
                // fboid column, so the two values are equal on every DTO built here.
                checkDto.setOrgBoId(data.getLong("fboid"));
                checkDto.setAdminOrgBoid(data.getLong("fboid"));
                checkDto.setParentOrgId(data.getLong("fparentid"));
                checkDto.setOrgTypeId(data.getLong("forgtypeid"));
                checkDto.setChangeSceneId(data.getLong("fchangesceneid"));
                checkDto.setChangeTypeId(data.getLong("fchangetypeid"));
                checkDto.setTobeDisableFlag(data.getBoolean("ftobedisableflag"));
                result.add(checkDto);
            }
        }
        return result;
    }

    /**
     * 批量查询批量变更单据组织
     * @return
     */
    public static List<OrgBatchCheckDto> queryBillOrgList() {
        return queryBillOrgList(null);
    }

    /**
     * 根据变更单Id查询批量变更明细信息
     * @param billId 单据id
     * @return
     */
    public static DynamicObjectCollection queryCurrentOrgCollectionByBillId(Long billId) {
        // Reads every entry of one batch bill whatever its change type; the change type and
        // to-be-disabled flag come back with each entry, so entries can be split by type without
        // another query.
        HRBaseServiceHelper entryHelper = new HRBaseServiceHelper("homs_batchorgentity");
        QFilter entryFilter = new QFilter("billid", "=", billId);
        return  entryHelper.queryOriginalCollection("id,adminorg,adminorgtype.id,parentorg,number,name,tobedisableflag,changetype", new QFilter[]{entryFilter});
    }

    /**
     * 查询bos_org中与给定编码重复（排除给定id）且未冻结的组织编码
     * @param boIdSet  需排除的组织id
     * @param numberSet 组织编码
     * @return
     */
    public static Set<String> queryBosOrgNumberSet(Set<Long> boIdSet, Set<String> numberSet) {
        // Works in two steps. First it finds bos_org ids whose number is in numberSet, leaving out
        // the ids in boIdSet. Then it keeps only ids whose bos_org_structure row is not frozen and
        // returns their numbers.
        HRBaseServiceHelper bosOrgHelper = new HRBaseServiceHelper("bos_org");
        QFilter qFilter = new QFilter("number", "in", numberSet);
        // An empty boIdSet adds no exclusion, so every org carrying one of the numbers is
        // considered.
        if (!CollectionUtils.isEmpty(boIdSet)) {
            qFilter.and("id", "not in", boIdSet);
        }
        DynamicObjectCollection numberDynamicObjects = bosOrgHelper.queryOriginalCollection("id", new QFilter[]{qFilter});
        // When no org matches any number, an empty set is returned and the structure query is not
        // run.
        if (CollectionUtils.isEmpty(numberDynamicObjects)) {
            return Sets.newHashSetWithExpectedSize(0);
        }
        Set<Long> orgIds = Sets.newHashSetWithExpectedSize(numberDynamicObjects.size());
        numberDynamicObjects.forEach(dy -> orgIds.add(dy.getLong("id")));
        // 根据组织id在组织结构中过滤未冻结的组织
        QFilter bosOrgFilter = new QFilter("isfreeze", "=", "0");
        bosOrgFilter.and("org.id", "in", orgIds);
        bosOrgHelper = new HRBaseServiceHelper("bos_org_structure");
        DynamicObjectCollection orgColl = bosOrgHelper.queryOriginalCollection("org.number", new QFilter[]{bosOrgFilter});
        // Results go into a set, so a number carried by several unfrozen structure rows is
        // returned once.
        return orgColl.stream().map(dy -> dy.getString("org.number")).collect(Collectors.toSet());
    }

    /**
     * 多语言文本类型比较
     * @param newLocaleString
     * @param oldLocaleString
     * @return
     */
    public static boolean isMultiLangeFieldPropChanged(ILocaleString newLocaleString, ILocaleString oldLocaleString) {
        // AtomicBoolean lets the lambda below record a result, since a lambda cannot assign a
        // local variable; the flag only ever goes from false to true.
        AtomicBoolean isChanged = new AtomicBoolean(false);
        // Only the locales present in the new value are visited, and the GLang entry is skipped. A
        // locale that exists only in the old value is therefore never counted as a change.
        newLocaleString.forEach((code, newVal) -> {
            if (HRStringUtils.equals(code,"GLang")) {
                return;
            }
            // 旧值为null时按空的多语言文本比较
            ILocaleString oldLocaleValue = Optional.ofNullable(oldLocaleString).orElseGet(LocaleString::new);
            // Example: new zh_CN A against old zh_CN A leaves the flag false; new en_US B against
            // old en_US C sets it to true, and no later locale can reset it.
            if (!HRStringUtils.equals(newVal, oldLocaleValue.get(code))) {
                isChanged.set(true);
            }
        });
        return isChanged.get();
    }

    /**
     * Two references count as the same when they are the same object (which includes both null) or
     * when both are non-null with equal ids. getLong returns a primitive, so == compares values.
     * One null and one non-null gives false.
     */
    public static boolean dynIsSame(DynamicObject one, DynamicObject another) {
        if (one == another) {
            return true;
        }

        if (one == null || another == null) {
            return false;
        }

        return one.getLong("id") == another.getLong("id");
    }

    /**
     * 判断组织合作关系是否变更
     * @param currentOrgId
     * @param targetObject
     * @param orgOldInfoMap
     * @return
     */
    public static boolean isChangeOrgteamcooprel(Long currentOrgId, DynamicObject targetObject, Map<Long, DynamicObject> orgOldInfoMap) {
        // orgOldInfoMap must hold an entry for currentOrgId, since its coop collection is read
        // without a null check. Both collections empty means no change, and different sizes mean a
        // change. Equal sizes fall through to an element comparison.
        DynamicObjectCollection cooEntityView = targetObject.getDynamicObjectCollection("cooprelentryentity");
        DynamicObject orgOldInfo = orgOldInfoMap.get(currentOrgId);
        DynamicObjectCollection oldOrgCoopInfo = orgOldInfo.getDynamicObjectCollection("cooprelentryentity");
        int oldOrgCoopInfoSize = oldOrgCoopInfo.size();
        int newOrgCoopInfoSize = cooEntityView.size();

        if (oldOrgCoopInfoSize == 0 && newOrgCoopInfoSize == 0) {
            return false;
        } else if (oldOrgCoopInfoSize == newOrgCoopInfoSize) {
            List<OrgCoopInfo> orgNewCoopInfo = constructOrgCoopInfo(currentOrgId, cooEntityView);
            List<OrgCoopInfo> orgOldCoopInfo = constructOrgCoopInfo(currentOrgId, oldOrgCoopInfo);
            // With equal sizes the result depends on OrgCoopInfo.equals: every new tuple must be
            // found in the old list. Order is ignored, so old (A,T1),(B,T2) against new
            // (B,T2),(A,T1) reports no change.
            return !orgOldCoopInfo.containsAll(orgNewCoopInfo);
        }
        return true;
    }

    /**
     * Turns each coop entry row into an OrgCoopInfo of org id, coop org boid and coop type id. It
     * reads the coopreltyp and cooporgteam fields written by batchQueryOrgDetailInfoById. A
     * missing type or coop org becomes 0, so two rows that both lack it compare equal on that
     * part.
     */
    private static List<OrgCoopInfo> constructOrgCoopInfo(Long orgId, DynamicObjectCollection orgCoopInfo) {
        List<OrgCoopInfo> list = Lists.newArrayListWithCapacity(orgCoopInfo.size());
        for (DynamicObject dynamicObject : orgCoopInfo) {
            long coopTypeId = Optional.ofNullable(dynamicObject.getDynamicObject("coopreltyp")).map(dy -> dy.getLong("id")).orElse(0L);
            long coopOrgId = Optional.ofNullable(dynamicObject.getDynamicObject("cooporgteam")).map(dy -> dy.getLong("boid")).orElse(0L);
            list.add(new OrgCoopInfo(orgId, coopOrgId, coopTypeId));
        }
        return list;
    }

    /**
     * 查询所有行政组织类型标准Key<br/>
     * key: 组织类型id, value: 行政组织类型标准id
     *
     * @return
     */
    public static Map<Long, Long> queryOrgTypeTypeStdIdMap() {
        // Loads org types whose enable value is 1 or 0, so disabled types still resolve to their
        // standard id. Keys are type ids, so each loaded type gives exactly one entry.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgtype");
        QFilter idFilter = new QFilter("enable", "in", Arrays.asList("1", "0"));
        DynamicObject[] dynamicObjArr = serviceHelper.loadDynamicObjectArray(new QFilter[] {idFilter});
        return Arrays.stream(dynamicObjArr).collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy.getLong("adminorgtypestd.id")));
    }

    /**
     * 根据组织typeId集合
     * 查询行政组织类型Map-数据(key: 组织类型id, value: 行政组织类型标准id)
     * @param orgIdOrgtypeIdMap
     * @return
     */
    public static Map<Long, Long> queryOrgTypeTypeStdIdMap(Map<Long, Long> orgIdOrgtypeIdMap) {
        // Only the values of the argument, the type ids, are used; several orgs sharing a type
        // yield one entry. The result is keyed by type id. To get an org's standard id, look up
        // its type in the argument map and then look up that type here.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgtype");
        QFilter idFilter = new QFilter("id", "in", orgIdOrgtypeIdMap.values());
        DynamicObjectCollection orgTypeColl = serviceHelper.queryOriginalCollection("id,adminorgtypestd", new QFilter[] {idFilter});
        // In the original collection adminorgtypestd is a plain field, so getLong reads the
        // standard id directly.
        return orgTypeColl.stream().collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy.getLong("adminorgtypestd")));
    }

    /**
     * 查询基础资料信息 key:基础资料id
     * @param entityName
     * @param selectProperties
     * @return
     */
    public static Map<Long, String> queryBaseDataInfo(String entityName, String selectProperties) {
        // selectProperties must include id and name, because each enabled row is mapped from those
        // two fields. Rows whose enable value is not 1 are left out.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
        DynamicObject[] objects = serviceHelper.query(selectProperties, new QFilter[] {new QFilter("enable", "=", "1")});
        return Arrays.stream(objects).collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy.getString("name")));
    }

    /**
     * 按四层模型分类查询行政组织类型名称
     * @param orgId
     * @return
     */
    public static Map<String, String> queryAdminOrgTypeNameMap(long orgId) {
        HRBaseServiceHelper orgtypeHelper = new HRBaseServiceHelper("haos_adminorgtype");
        // Loads only enabled types whose standard id is in the preset set. Each type is added to
        // every one of the four level lists whose constant set contains its standard id, so one
        // name can appear in more than one list.
        QFilter qFilter = new QFilter("adminorgtypestd.id", "in", OrgBatchCheckConstants.ADMINORGTYPE_SYSPRESET_ID);
        qFilter.and(new QFilter("enable", "=", "1"));
        // An orgId of 0 adds no usage-scope filter, so types of every scope are returned.
        if (orgId != 0) {
            // 查询可使用范围
            qFilter.and(BaseDataHelper.getBaseDataFilter("haos_adminorgtype", orgId));
        }
        DynamicObject[] orgTypeDys = orgtypeHelper.loadDynamicObjectArray(new QFilter[] {qFilter});
        List<String> aboveGroupList = Lists.newArrayListWithExpectedSize(10);
        List<String> aboveCompanyList = Lists.newArrayListWithExpectedSize(10);
        List<String> lowerCompanyList = Lists.newArrayListWithExpectedSize(10);
        List<String> lowerDeptList = Lists.newArrayListWithExpectedSize(10);
        for (DynamicObject dy : orgTypeDys) {
            Long typeStdId = dy.getLong("adminorgtypestd.id");
            String orgTypeName = dy.getString("name");
            if (OrgBatchCheckConstants.LEVEL4_ABOVE_GROUP.contains(typeStdId)) {
                aboveGroupList.add(orgTypeName);
            }
            if (OrgBatchCheckConstants.LEVEL4_ABOVE_COMPANY.contains(typeStdId)) {
                aboveCompanyList.add(orgTypeName);
            }
            if (OrgBatchCheckConstants.LEVEL4_LOWER_COMPANY.contains(typeStdId)) {
                lowerCompanyList.add(orgTypeName);
            }
            if (OrgBatchCheckConstants.LEVEL4_LOWER_DEPT.contains(typeStdId)) {
                lowerDeptList.add(orgTypeName);
            }
        }
        // Each list becomes a bracketed, 、-separated string, and an empty list gives an empty
        // string. All four keys are present in every result.
        Map<String, String> result = Maps.newHashMapWithExpectedSize(4);
        result.put("level4_above_group", generateOrgTypeNameStr(aboveGroupList));
        result.put("level4_above_company", generateOrgTypeNameStr(aboveCompanyList));
        result.put("level4_lower_company", generateOrgTypeNameStr(lowerCompanyList));
        result.put("level4_lower_dept", generateOrgTypeNameStr(lowerDeptList));
        return result;
    }

    /**
     * 根据行政组织类型标准获取行政组织类型名称
     * @param adminorgtypestd 行政组织类型标准id
     * @return
     */
    public static List<String> queryGroupOrgTypeNameList(Long adminorgtypestd) {
        // The standard id must both be in the preset set and equal the argument, so an id outside
        // the preset set returns an empty list.
        HRBaseServiceHelper orgtypeHelper = new HRBaseServiceHelper("haos_adminorgtype");
        QFilter qFilter = new QFilter("adminorgtypestd.id", "in", OrgBatchCheckConstants.ADMINORGTYPE_SYSPRESET_ID);
        qFilter.and(new QFilter("enable", "=", "1"));
        qFilter.and(new QFilter("adminorgtypestd", "=", adminorgtypestd));
        DynamicObject[] nameDynamicObject = orgtypeHelper.query("name", new QFilter[] {qFilter});
        List<String> list = Lists.newArrayListWithExpectedSize(nameDynamicObject.length);
        for (int i = 0; i < nameDynamicObject.length; i++) {
            list.add(nameDynamicObject[i].getString("name"));
        }
        return list;
    }

    /**
     * 查询行政组织类型标准为“组织管理级-集团”和“组织管理级-公司”的行政组织类型 拼接成字符串
     * @return
     */
    public static String groupCompanyStr() {
        // Group names are joined with 、, and the last one is followed by ]、[ while every company
        // name is followed by 、. The final character is then dropped. Example: groups G1,G2 and
        // company C1 give G1、G2]、[C1. With no groups no bracket pair is written. With no companies
        // the result ends in ]、.
        List<String> groupList = queryGroupOrgTypeNameList(1010L);
        List<String> companyList = queryGroupOrgTypeNameList(1020L);
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < groupList.size(); i++) {
            String orgTypeName = groupList.get(i);
            stringBuilder.append(orgTypeName);
            if (i == groupList.size() - 1) {
                stringBuilder.append("]、[");
            } else {
                stringBuilder.append("、");
            }
        }
        for (int i = 0; i < companyList.size(); i++) {
            String orgTypeName = companyList.get(i);
            stringBuilder.append(orgTypeName);
            stringBuilder.append("、");
        }
        int strLength = stringBuilder.length();
        // substring removes only the last character. An empty builder returns an empty string
        // instead of reaching a negative index.
        return strLength == 0 ? "" : stringBuilder.substring(0, strLength - 1);
    }

    /**
     * Null or empty names are skipped, so A, an empty name and B yield [A]、[B]. The trailing 、
     * after the last name is cut off by the substring below.
     */
    public static String generateOrgTypeNameStr(List<String> orgTypeNameList) {
        StringBuilder stringBuilder = new StringBuilder();
        for (String orgTypeName : orgTypeNameList) {
            if (HRStringUtils.isNotEmpty(orgTypeName)) {
                stringBuilder.append('[').append(orgTypeName).append("]、");
            }
        }
        int strLength = stringBuilder.length();
        return strLength == 0 ? "" : stringBuilder.substring(0, strLength - 1);
    }

    /**
     * 查询组织各变更项（基本信息、集团信息、公司信息等）生效日期最靠后的日期
     * 返回key:组织id，value：生效日期
     *
     * @param orgIdBsedMap
     * @return
     */
    public static Map<Long, Date> getOrgInfoLatestBsed(Map<Long, Date> orgIdBsedMap) {
        // Updates orgIdBsedMap in place and returns the same map. Five queries run once for the
        // whole key set. Each org's value is then raised to the latest bsed found among its
        // company, group, department, coop relation and basic-info records. A source replaces the
        // value only when its date is strictly later.
        Set<Long> orgIdSet = orgIdBsedMap.keySet();
        Map<Long, Date> baseInfoOrgIdBsed = getOrgIdBsedMapBasInfo(orgIdSet);
        HRBaseServiceHelper companyHelper = new HRBaseServiceHelper("haos_adminorgcompany");
        Map<Long, Date> companyOrgIdBsed = getOrgIdBsedMapCommon(orgIdSet, companyHelper);
        HRBaseServiceHelper groupHelper = new HRBaseServiceHelper("haos_adminorggroup");
        Map<Long, Date> groupOrgIdBsed = getOrgIdBsedMapCommon(orgIdSet, groupHelper);
        HRBaseServiceHelper deptHelper = new HRBaseServiceHelper("haos_adminorgdepartment");
        Map<Long, Date> deptOrgIdBsed = getOrgIdBsedMapCommon(orgIdSet, deptHelper);
        Map<Long, Date> orgCoopRelBsed = getOrgCoopRelLastBsed(orgIdBsedMap.keySet());
        for (Map.Entry<Long, Date> longDateEntry : orgIdBsedMap.entrySet()) {
            Long orgId = longDateEntry.getKey();
            Date latestBsed = longDateEntry.getValue();
            // An org whose starting value is null is skipped and stays null, since after needs a
            // date to compare with.
            if (latestBsed == null) {
                continue;
            }
            // Example: starting value day 5, company day 9, group day 7. The company date raises
            // the value to day 9. Day 7 is not after day 9, so the group date changes nothing and
            // the result is day 9.
            if (companyOrgIdBsed.get(orgId)!=null && companyOrgIdBsed.get(orgId).after(latestBsed)) {
                latestBsed = companyOrgIdBsed.get(orgId);
            }
            if (groupOrgIdBsed.get(orgId)!=null && groupOrgIdBsed.get(orgId).after(latestBsed)) {
                latestBsed = groupOrgIdBsed.get(orgId);
            }
            if (deptOrgIdBsed.get(orgId)!=null && deptOrgIdBsed.get(orgId).after(latestBsed)) {
                latestBsed = deptOrgIdBsed.get(orgId);
            }
            if (orgCoopRelBsed.get(orgId)!=null && orgCoopRelBsed.get(orgId).after(latestBsed)) {
                latestBsed = orgCoopRelBsed.get(orgId);
            }
            if (baseInfoOrgIdBsed.get(orgId)!=null && baseInfoOrgIdBsed.get(orgId).after(latestBsed)) {
                latestBsed = baseInfoOrgIdBsed.get(orgId);
            }
            orgIdBsedMap.put(orgId, latestBsed);
        }
        return orgIdBsedMap;
    }

    /**
     * 根据查询实体，查询集团信息、公司信息、部门信息中bsed最晚的生效日期
     * @param orgIdSet 组织id集合
     * @param helper   查询实体的helper
     * @return
     */
    public static Map<Long, Date> getOrgIdBsedMapCommon(Set<Long> orgIdSet, HRBaseServiceHelper helper) {
        // The helper's entity must have adminorg and bsed fields. The same enable, data-status and
        // init-status filter used by the other bsed queries is applied. Several versions of one
        // org fold to the latest bsed: days 3, 8 and 6 give day 8.
        QFilter qFilter = new QFilter("adminorg", "in", orgIdSet);
        qFilter.and(new QFilter("enable", "=", "1"));
        qFilter.and(new QFilter("datastatus", "in", OrgBatchCheckConstants.DATASTATUS_EFFECT_SET));
        qFilter.and(new QFilter("initstatus", "=", "2"));
        DynamicObjectCollection orgInfoColl = helper.queryOriginalCollection("adminorg,bsed", new QFilter[]{qFilter});
        Map<Long, Date> result = Maps.newHashMapWithExpectedSize(orgIdSet.size());
        for (DynamicObject dynamicObject : orgInfoColl) {
            Long orgId = dynamicObject.getLong("adminorg");
            Date curDate = dynamicObject.getDate("bsed");
            if (result.containsKey(orgId)) {
                Date date = result.get(orgId);
                if (curDate.after(date)) {
                    result.put(orgId, curDate);
                }
            } else {
                result.put(orgId, curDate);
            }
        }
        return result;
    }

    /**
     * 获取组织基本信息生效日期
     * @param orgIdSet 组织id
     * @return
     */
    public static Map<Long, Date> getOrgIdBsedMapBasInfo(Set<Long> orgIdSet) {
        // Unlike the other bsed queries, this one matches the detail entity on its own id rather
        // than an adminorg reference.
        HRBaseServiceHelper baseInfoHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        QFilter qFilter = new QFilter("id", "in", orgIdSet);
        qFilter.and(new QFilter("enable", "=", "1"));
        qFilter.and(new QFilter("datastatus", "in", OrgBatchCheckConstants.DATASTATUS_EFFECT_SET));
        qFilter.and(new QFilter("initstatus", "=", "2"));

        DynamicObjectCollection orgInfoColl = baseInfoHelper.queryOriginalCollection("id,bsed", new QFilter[]{qFilter});
        Map<Long, Date> result = Maps.newHashMapWithExpectedSize(orgIdSet.size());
        for (DynamicObject dynamicObject : orgInfoColl) {
            Long orgId = dynamicObject.getLong("id");
            Date curDate = dynamicObject.getDate("bsed");
            if (result.containsKey(orgId)) {
                Date date = result.get(orgId);
                if (curDate.after(date)) {
                    result.put(orgId, curDate);
                }
            } else {
                result.put(orgId, curDate);
            }
        }
        return result;
    }

    /**
     * 组织合作关系 查询最晚生效日期
     * @param orgIdSet 组织id
     * @return
     */
    public static Map<Long, Date> getOrgCoopRelLastBsed(Set<Long> orgIdSet) {
        // query returns full objects, so the org is read through the org.id reference. Rows fold
        // to the latest bsed per org, as in the two methods above.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_orgteamcooprel");
        QFilter orgIdFilter = new QFilter("org", "in", orgIdSet);
        orgIdFilter.and(new QFilter("enable", "=", "1"));
        orgIdFilter.and(new QFilter("datastatus", "in", OrgBatchCheckConstants.DATASTATUS_EFFECT_SET));
        orgIdFilter.and(new QFilter("initstatus", "=", "2"));
        DynamicObject[] dynamicObjects = serviceHelper.query("org,bsed", new QFilter[] {orgIdFilter});
        Map<Long, Date> result = Maps.newHashMapWithExpectedSize(orgIdSet.size());
        for (DynamicObject dynamicObject : dynamicObjects) {
            Long orgId = dynamicObject.getLong("org.id");
            Date curDate = dynamicObject.getDate("bsed");
            if (result.containsKey(orgId)) {
                Date date = result.get(orgId);
                if (curDate.after(date)) {
                    result.put(orgId, curDate);
                }
            } else {
                result.put(orgId, curDate);
            }
        }
        return result;
    }

    /**
     * 调用员工服务获取在职的所有员工，获取组织下的在职人员map (key:行政组织id, value：行政组织人员集合)
     * @param orgIds  组织id集合
     * @return
     */
    public static Map<Long, List<String>> invokePersonService(Set<Long> orgIds, Long buOrgId) {
        // Reads the system parameter for buOrgId and delegates. When the parameter is true, the
        // overload skips the person lookup entirely.
        boolean allowPersonOnPosDisableParameter = SystemParamHelper.getAllowPersonOnPosDisableParameter(buOrgId);
        return invokePersonService(orgIds, allowPersonOnPosDisableParameter);
    }

    /**
     * 调用员工服务获取在职的所有员工，获取组织下的在职人员map (key:行政组织id, value：行政组织人员集合)
     * @param orgIds  组织id集合
     * @return
     */
    public static Map<Long, List<String>> invokePersonService(Set<Long> orgIds, boolean isAllow) {
        // When isAllow is true, no service call is made and an empty map is returned. Otherwise
        // the person service is called once for all given orgs, with request and response logged.
        // Results are grouped by each person map's adminorg value, which must be a Long. Orgs with
        // no people get no key.
        Map<Long, List<String>> orgIdNameMap = new HashMap<>(16);
        // 不允许存在在岗人员时才查询员工
        if (!isAllow) {
            List<Long> orgIdList = new ArrayList<>(orgIds);
            LOGGER.info("request param:{}", SerializationUtils.toJsonString(orgIdList));
            // 根据组织从员工服务中查询员工
            List<Map<String, Object>> personResult = (List<Map<String, Object>>)HRMServiceHelper.invokeHRMPService("hrpi", "IHRPIPersonService", "getPersonByOrgs", new Object[] {orgIdList, null});
            LOGGER.info("response date:{}", SerializationUtils.toJsonString(personResult));
            // groupingBy rejects null keys, so a person map without an adminorg value makes this
            // throw.
            Map<Long, List<Map<String, Object>>> orgIdPersonMap = personResult.stream().collect(Collectors.groupingBy(personMap -> (Long)personMap.get("adminorg")));
            for (Map.Entry<Long, List<Map<String, Object>>> longListEntry : orgIdPersonMap.entrySet()) {
                List<String> names = getNames(longListEntry.getValue());
                orgIdNameMap.put(longListEntry.getKey(), names);
            }
        }
        return orgIdNameMap;
    }

    /**
     * 从员工Map 获取name字段
     * @param personList
     * @return
     */
    public static List<String> getNames(List<Map<String, Object>> personList) {
        // String.valueOf turns a missing name into the text null rather than skipping the person,
        // so the list has one entry per person.
        List<String> nameList = Lists.newArrayListWithCapacity(personList.size());
        for (Map<String, Object> person : personList) {
            nameList.add(String.valueOf(person.get("name")));
        }
        return nameList;
    }

    /**
     * Example: parent 100, locale zh_CN and name Sales give 100#zh_cn#Sales. The locale is
     * lower-cased so differently cased codes produce the same key, while the name keeps its case.
     */
    public static String generateMultiNameComboKey(long parentId, String locale, String name) {
        return parentId + "#" + locale.toLowerCase() + "#" + name;
    }

    /**
     * Builds one key per locale stored in the name field, all sharing the parent org id. The
     * object needs a parentorg reference, and its name value must be an OrmLocaleValue for the
     * cast to succeed.
     */
    public static Set<String> assembleMultiNameComboKey(DynamicObject dynamicObject) {
        Set<String> orgNameKeySet = new HashSet<>(3);
        long parentOrgId = dynamicObject.getLong("parentorg.id");
        OrmLocaleValue nameOrm = (OrmLocaleValue) dynamicObject.get("name");
        for (String ormKey : nameOrm.keySet()) {
            String multiNameKey = generateMultiNameComboKey(parentOrgId, ormKey, nameOrm.get(ormKey));
            orgNameKeySet.add(multiNameKey);
        }
        return orgNameKeySet;
    }

    /**
     * Maps locale codes to display labels. The two Chinese labels come from localized resources,
     * while English is fixed text.
     */
    public static Map<String, String> assembleMultiName() {
        Map<String, String> map = Maps.newHashMapWithExpectedSize(3);
        map.put("zh_CN",ResManager.loadKDString("简体中文","OrgBatchBillCheckHelper_1","odc-homs-business", new Object[0]));
        map.put("zh_TW",ResManager.loadKDString("繁体中文","OrgBatchBillCheckHelper_2","odc-homs-business", new Object[0]));
        map.put("en_US", "English");
        return map;
    }

    public static boolean isMissingOrgId(Long orgId) {
        // Returns true when the id is null or 0, which marks it as
        // unusable. Callers skip a record when it returns true.
        return orgId == null || orgId.equals(0L);
    }

    /**
     * 根据boId查询状态为“禁用”的orgIdSet
     * @param boIdList
     * @return
     */
    public static Set<Long> queryCurrentDisableOrgIdSet(Set<Long> boIdList) {
        // Looks up the current version of each boid and keeps it only when disabled. The returned
        // values are version ids, not boids.
        HRBaseServiceHelper adminHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        QFilter adminFilter = new QFilter("boid", "in", boIdList);
        adminFilter.and(new QFilter("iscurrentversion", "=", "1"));
        adminFilter.and(new QFilter("enable", "=", "0"));
        DynamicObjectCollection orgColl = adminHelper.queryOriginalCollection("id", new QFilter[] {adminFilter});
        return orgColl.stream().map(dy -> dy.getLong("id")).collect(Collectors.toSet());
    }

    public static Map<Long, DynamicObject> batchQueryOrgDetailInfoById(Set<Long> orgIds) {
        // Empty input returns an empty map without running the detail, coop or four-layer queries.
        if (CollectionUtils.isEmpty(orgIds)) {
            return Maps.newHashMapWithExpectedSize(0);
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        DynamicObject[] dynamicObjects = serviceHelper.loadDynamicObjectArray(new QFilter[] {new QFilter("id", "in", orgIds)});
        // Details are keyed by id. The coop and group/company/department values added below are
        // written onto these loaded objects in memory only; nothing is saved here.
        Map<Long, DynamicObject> orgDetailInfoMap = Arrays.stream(dynamicObjects).collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy));
        // 设置合作关系相关信息
        Map<Long, List<DynamicObject>> orgCoopInfoMap = queryOrgCoopInfoByOrgTeamId(orgIds);
        // Coop relations are copied into the detail's cooprelentryentity under renamed fields:
        // coopreltype becomes coopreltyp, sourcevid becomes cooprelid and bsed becomes
        // ceffectdate. constructOrgCoopInfo reads these names. Relations of orgs with no loaded
        // detail are dropped.
        orgCoopInfoMap.forEach((orgId, orgCoopInfos) -> {
            Optional.ofNullable(orgDetailInfoMap.get(orgId)).ifPresent(dy -> {
                DynamicObjectCollection collection = dy.getDynamicObjectCollection("cooprelentryentity");
                for (DynamicObject coopInfo : orgCoopInfos) {
                    DynamicObject object = new DynamicObject(collection.getDynamicObjectType());
                    object.set("coopreltyp", coopInfo.getDynamicObject("coopreltype"));
                    object.set("cooporgteam", coopInfo.getDynamicObject("cooporgteam"));
                    object.set("cooprelid", coopInfo.getLong("sourcevid"));
                    object.set("ceffectdate", coopInfo.getDate("bsed"));
                    collection.add(object);
                }
            });
        });
        // 设置集团、公司、部门信息
        Map<Long, OrgBatchCheck4LayerModelBO> org4LayerModelBOMap = batchQueryOrgCompDepGroupInfo(orgIds);
        // For each field key in INFOCHG_CHECK_COMPANY_GROUP_FIELD, a non-null value from the
        // four-layer BO overwrites the detail field. A null value leaves the loaded value
        // untouched.
        org4LayerModelBOMap.forEach((orgId, org4LayerModel) -> {
            Optional.ofNullable(orgDetailInfoMap.get(orgId)).ifPresent(org -> {
                for (String fieldKey : OrgBatchCheckConstants.INFOCHG_CHECK_COMPANY_GROUP_FIELD) {
                    Optional.ofNullable(org4LayerModel.getPropValue(fieldKey)).ifPresent(fieldVal -> org.set(fieldKey, fieldVal));
                }
            });
        });
        return orgDetailInfoMap;
    }

    /**
     * Selects current, enabled relations whose type is not 1010 and groups them by org id.
     * queryAdminOrgColl selects exactly type 1010, so the two methods never return the same
     * relation.
     */
    private static Map<Long, List<DynamicObject>> queryOrgCoopInfoByOrgTeamId(Set<Long> orgIds) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_orgteamcooprel");
        QFilter qFilter = new QFilter("org", "in", orgIds);
        qFilter.and("iscurrentversion", "=", "1");
        qFilter.and("enable", "=", "1");
        qFilter.and("coopreltype", "!=", 1010L);
        DynamicObject[] dynamicObjects = serviceHelper.query("sourcevid,org,cooporgteam,coopreltype,bsed", new QFilter[]{qFilter} );
        return Arrays.stream(dynamicObjects).collect(Collectors.groupingBy(dy -> dy.getLong("org.id")));
    }

    /**
     * 根据组织boId集合<br/>
     * 查询最新集团信息、公司信息、部门信息
     * @param orgIds
     * @return
     */
    public static Map<Long, OrgBatchCheck4LayerModelBO> batchQueryOrgCompDepGroupInfo(Set<Long> orgIds) {
        if (CollectionUtils.isEmpty(orgIds)) {
            return Maps.newHashMapWithExpectedSize(0);
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(AdminOrgHisDynKey.ADMIN_GROUP_KEY.getDynKey());
        // One filter (current version, enabled, data status 1) is reused for the group, company
        // and department entities, which all reference the org through adminorg.
        QFilter qFilter = new QFilter("adminorg", "in", orgIds);
        qFilter.and("iscurrentversion", "=", "1");
        qFilter.and("enable", "=", "1");
        qFilter.and("datastatus", "=", "1");

        Map<Long, OrgBatchCheck4LayerModelBO> map = Maps.newHashMapWithExpectedSize(orgIds.size());
        // "组织id,集团远景,集团使命"
        DynamicObject[] groupInfo = serviceHelper.query("adminorg,groupvision,groupmission", new QFilter[] {qFilter});
        // Group rows create the BO with mission and vision. A second group row for the same org
        // replaces the first.
        for (DynamicObject object : groupInfo) {
            long orgId = object.getLong("adminorg.id");
            ILocaleString groupVision = object.getLocaleString("groupvision");
            ILocaleString groupMission = object.getLocaleString("groupmission");
            map.put(orgId, new OrgBatchCheck4LayerModelBO(orgId, groupMission, groupVision));
        }
        serviceHelper = new HRBaseServiceHelper(AdminOrgHisDynKey.ADMIN_COMPANY_KEY.getDynKey());
        // "组织id,公司类型,所属行业"
        DynamicObject[] companyInfo = serviceHelper.query("adminorg,companytype,industrytype", new QFilter[] {qFilter});
        for (DynamicObject object : companyInfo) {
            long orgId = object.getLong("adminorg.id");
            DynamicObject companyTypeDyn = object.getDynamicObject("companytype");
            DynamicObject industryTypeDyn = object.getDynamicObject("industrytype");
            // computeIfAbsent creates a BO from the org id when the org had no group row, so
            // company and department values merge into one BO per org. Optional.of always holds a
            // value here, so the setters always run.
            Optional.of(map.computeIfAbsent(orgId, OrgBatchCheck4LayerModelBO::new)).ifPresent(orgBatchCheck4LayerModelBO -> {
                orgBatchCheck4LayerModelBO.setCompanyType(companyTypeDyn);
                orgBatchCheck4LayerModelBO.setIndustryType(industryTypeDyn);
            });
        }
        serviceHelper = new HRBaseServiceHelper(AdminOrgHisDynKey.ADMIN_DEPARTMENT_KET.getDynKey());
        // "组织id,部门类型"
        DynamicObject[] orgDepartmentInfo = serviceHelper.query("adminorg,departmenttype", new QFilter[] {qFilter});
        for (DynamicObject object : orgDepartmentInfo) {
            long orgId = object.getLong("adminorg.id");
            DynamicObject departmentType = object.getDynamicObject("departmenttype");
            Optional.of(map.computeIfAbsent(orgId, OrgBatchCheck4LayerModelBO::new)).ifPresent(orgBatchCheck4LayerModelBO -> {
                orgBatchCheck4LayerModelBO.setDepartmentType(departmentType);
            });
        }
        return map;
    }

    /**
     * 根据boIds查询生效或待生效状态下失效日期不早于指定日期的禁用组织的orgBoIds
     * @param boIdSet
     * @param effectDate
     * @return
     */
    public static Set<Long> queryDisableOrgBoIdSet(Set<Long> boIdSet, Date effectDate) {
        // Returns boids of disabled versions in data status 1 or 2 whose end date is on or after
        // effectDate. A version that ended before effectDate does not count, and each boid appears
        // once.
        QFilter adminFilter = new QFilter("boid", "in", boIdSet);
        adminFilter.and(new QFilter("bsled", ">=", effectDate));
        adminFilter.and(new QFilter("enable", "=", "0"));
        adminFilter.and(new QFilter("datastatus", "in", new String[] {"1", "2"}));
        HRBaseServiceHelper adminHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        DynamicObjectCollection orgColl = adminHelper.queryOriginalCollection("boid", new QFilter[] {adminFilter});
        return orgColl.stream().map(dy -> dy.getLong("boid")).collect(Collectors.toSet());
    }

    /**
     * 查询本单据变更范围为“信息变更”的组织
     * @param currentBillId
     * @return
     */
    public static Map<Long, DynamicObject> queryCurBillInfoChgOrgs(Long currentBillId) {
        // Keys are the admin org boids of the bill's info-change entries. Collectors.toMap throws
        // IllegalStateException if two such entries share a boid.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("homs_batchorgentity");
        QFilter qFilter = new QFilter("billid", "=", currentBillId);
        qFilter.and("changetype", "=", OrgBatchChgBillConstants.CHANGE_TYPE_INFO);
        DynamicObject[] dynamicObjects = serviceHelper.loadDynamicObjectArray(new QFilter[] {qFilter});
        return Stream.of(dynamicObjects).collect(Collectors.toMap(dy -> dy.getLong("adminorg.boid"), dy -> dy));
    }

    /**
     * Looks only at non-current versions ('0') that are enabled, initialized and in an effective
     * data status, sorted by bsed descending. groupingBy keeps that order inside each list. Boids
     * with no such version are absent from the result.
     */
    public static Map<Long, Long> queryNewBoIdOrgIdMap(Set<Long> boIdSet) {
        QFilter adminFilter = new QFilter("boid", "in", boIdSet);
        adminFilter.and(new QFilter("datastatus", "in", OrgBatchCheckConstants.DATASTATUS_EFFECT_SET));
        adminFilter.and(new QFilter("enable", "=", "1"));
        adminFilter.and(new QFilter("initstatus", "=", "2"));
        adminFilter.and(new QFilter("iscurrentversion", "=", '0'));
        HRBaseServiceHelper adminHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        DynamicObjectCollection orgColl = adminHelper.queryOriginalCollection("boid,id",new QFilter[]{adminFilter}, "bsed desc");
        Map<Long, List<DynamicObject>> orgGroupMap = orgColl.stream().collect(Collectors.groupingBy(dy -> dy.getLong("boid")));
        Map<Long, Long> boIdOrgIdMap = Maps.newHashMapWithExpectedSize(orgColl.size());
        for (Map.Entry<Long, List<DynamicObject>> entry : orgGroupMap.entrySet()) {
            // Element 0 is the version with the latest bsed. Example: versions starting on days 9
            // and 4 map the boid to the day-9 version's id.
            Long orgId = entry.getValue().get(0).getLong("id");
            boIdOrgIdMap.put(entry.getKey(), orgId);
        }
        return boIdOrgIdMap;
    }

    /**
     * Selects non-current coop relations of type 1010 whose interval contains effectDate, meaning
     * bsed on or before it and bsled on or after it. Each becomes a CycleOrgBean with data source
     * admin, in the form containsCycle walks.
     */
    public static List<CycleOrgBean> queryAdminOrgColl(Date effectDate) {
        QFilter adminFilter = new QFilter("enable", "=", "1");
        adminFilter.and(new QFilter("datastatus", "in", OrgBatchCheckConstants.DATASTATUS_EFFECT_SET));
        adminFilter.and(new QFilter("initstatus", "=", "2"));
        adminFilter.and(new QFilter("iscurrentversion", "=", '0'));
        adminFilter.and(new QFilter("bsled", ">=", effectDate));
        adminFilter.and(new QFilter("bsed", "<=", effectDate));
        adminFilter.and("coopreltype", "=", 1010L);
        HRBaseServiceHelper adminHelper = new HRBaseServiceHelper("haos_orgteamcooprel");
        DynamicObjectCollection orgColl = adminHelper.queryOriginalCollection("org,cooporgteam,bsed,bsled", new QFilter[] {adminFilter});
        List<CycleOrgBean> result = Lists.newArrayListWithCapacity(orgColl.size());
        for (DynamicObject dy : orgColl) {
            Long orgId = dy.getLong("org");
            Long coopOrgId = dy.getLong("cooporgteam");
            // Rows whose org or coop org id is null or 0 are dropped, so every bean has both ends
            // of its link.
            if (isMissingOrgId(orgId) || isMissingOrgId(coopOrgId)) {
                continue;
            }
            CycleOrgBean cycleOrg = new CycleOrgBean();
            cycleOrg.setOrgId(orgId);
            cycleOrg.setCoopOrgId(coopOrgId);
            cycleOrg.setBsed(dy.getDate("bsed"));
            cycleOrg.setBsled(dy.getDate("bsled"));
            cycleOrg.setDataSource("admin");
            result.add(cycleOrg);
        }
        return result;
    }

    /**
     * With isTime false every pair counts as overlapping, which turns containsCycle into a plain
     * graph walk. With isTime true the intervals must share time strictly. A bean ending on day 10
     * and one starting on day 10 do not overlap, while days 1 to 10 and 5 to 20 do.
     */
    public static boolean isTimeOverlap(boolean isTime,CycleOrgBean checkOrg, CycleOrgBean coopOrg ) {
        // a.bsed<b.bsled and a.bsled>b.bsed
        if (isTime) {
            return checkOrg.getBsed().before(coopOrg.getBsled()) && checkOrg.getBsled().after(coopOrg.getBsed());
        }
        return true;
    }

    /**
     * Depth-first walk from checkOrg along coop links: for a popped bean, the beans filed under
     * its coop org id are its successors. recordSet marks each bean once, so no bean is expanded
     * twice and the loop ends. A cycle is found when a reachable bean that overlaps its
     * predecessor links back to checkOrg's org id and also overlaps checkOrg. In that case the
     * deque is returned; otherwise the result is null.
     */
    public static Deque<CycleOrgBean> containsCycle(CycleOrgBean checkOrg, Map<Long, List<CycleOrgBean>> orgIdNodesMap,boolean isTime) {
        Deque<CycleOrgBean> stack = new ArrayDeque<>();
        // The initial capacity is eight times the map size. It only sizes the set and does not
        // bound the walk.
        Set<CycleOrgBean> recordSet = Sets.newHashSetWithExpectedSize(orgIdNodesMap.size()<<3);
        stack.push(checkOrg);
        Long checkOrgId = checkOrg.getOrgId();
        boolean hasCycle = false;
        while (!hasCycle && !stack.isEmpty()) {
            CycleOrgBean current = stack.pop();
	        Long coopId = current.getCoopOrgId();
            // An org id with no filed beans yields an empty list, which ends that branch.
            List<CycleOrgBean> coopNodeList = orgIdNodesMap.getOrDefault(coopId, new ArrayList<>(48));
	        for (CycleOrgBean coopOrg : coopNodeList) {
                // recordSet.add runs first, so a bean is marked visited even when it fails the
                // overlap check, and it is not tried again from another path. Visited status
                // depends on CycleOrgBean's equals and hashCode.
                if (recordSet.add(coopOrg) && isTimeOverlap(isTime,current,coopOrg)) {
                    if (checkOrgId.equals(coopOrg.getCoopOrgId()) && isTimeOverlap(isTime,checkOrg,coopOrg)) {
                        hasCycle = true;
                        stack.push(coopOrg);
                        break;
                    }
                    // current is pushed back below each successor, so after the loop the stack
                    // interleaves current and its successors. The topmost successor is popped
                    // next. When a cycle is found, the closing bean is pushed and sits on top of
                    // the returned deque.
                    stack.push(current);
                    stack.push(coopOrg);
                }
	        }
        }
        return hasCycle ? stack : null;
    }

    /**
     * 判断校验时间是否在有效期内或早于生效日期
     * @param checkDate
     * @param dynamicObject
     * @return
     */
    public static boolean isExistsHisInterval(Date checkDate, DynamicObject dynamicObject) {
        // Compares by day only. Returns true when checkDate falls within bsed to bsled, both ends
        // included, or lies before bsed. Example with bsed day 5 and bsled day 10: day 3 and day 7
        // give true, day 11 gives false.
        Date bsed = dynamicObject.getDate("bsed");
        Date bsled = dynamicObject.getDate("bsled");
        if (HRDateTimeUtils.dayBefore(bsed, checkDate) && HRDateTimeUtils.dayBefore(checkDate, bsled)
            || HRDateTimeUtils.dayEquals(checkDate, bsed) || HRDateTimeUtils.dayEquals(checkDate, bsled)) {
            return true;
        }
        if (HRDateTimeUtils.dayBefore(checkDate, bsed)) {
            return true;
        }
        return false;
    }

    public static List<OrgBatchCheckDto> queryAdminOrgLocaleNames(Set<Long> parentBoIdSet, Date effectDate) {
        // Returns one DTO per org and locale row joined from the locale table. Rows cover enabled,
        // initialized orgs in data status 1 or 2 under the given parents whose end date is on or
        // after effectDate. An org with three locale names gives three DTOs.
        List<OrgBatchCheckDto> result = Lists.newArrayListWithExpectedSize(10);
        StringBuilder sb = new StringBuilder();
        sb.append("select a.fboid,a.fparentid,b.flocaleid,b.fname ")
            .append("from t_haos_adminorg a ").append("left join t_haos_adminorg_l b on b.fid = a.fid ")
            .append("where a.fparentid in (");
        // One ? is written per parent boid, and deleteCharAt then removes the comma after the last
        // one. This requires a non-empty set.
        parentBoIdSet.forEach(id -> sb.append('?').append(','));
        sb.deleteCharAt(sb.length() - 1);
        sb.append(')');
        sb.append(" and a.fdatastatus in ('1','2') ")
            .append(" and a.fenable = '1' ")
            .append(" and a.finitstatus = '2' ")
            .append(" and a.fbsled >= ?");
        // Bind order matches the placeholders: the parent boids first, then effectDate for the
        // final ?.
        List<Object> params = Lists.newArrayListWithExpectedSize(parentBoIdSet.size() + 1);
        params.addAll(parentBoIdSet);
        params.add(effectDate);
        try(DataSet ds = HRDBUtil.queryDataSet("queryAdminOrgLocaleNames",new DBRoute("haos"),sb.toString(), params.toArray())) {
            for (Row data: ds) {
                OrgBatchCheckDto checkDto = new OrgBatchCheckDto();
                checkDto.setOrgBoId(data.getLong("fboid"));
                checkDto.setParentOrgId(data.getLong("fparentid"));
                checkDto.setLocaleId(data.getString("flocaleid"));
                checkDto.setName(data.getString("fname"));
                result.add(checkDto);
            }
        }
        return result;
    }

    public static List<OrgBatchCheckDto> queryBillOrgLocaleNames(Set<Long> parentIdSet) {
        // Same per-locale shape as above, but read from entries of bills in status B or D, with no
        // date filter. parentIdSet must be non-empty for the same placeholder reason, and toArray
        // yields the ids in the order forEach wrote the ? marks.
        List<OrgBatchCheckDto> result = Lists.newArrayListWithExpectedSize(10);
        StringBuilder sb = new StringBuilder();
        sb.append("select a.fbillno,b.fadminorgid,b.fparentid,c.flocaleid,c.fname, b.fadminorgboid, b.fnumber ")
            .append("from t_homs_orgchgbill a ").append("left join t_homs_orgchgbillentry b on b.fid = a.fid ")
            .append("left join t_homs_orgchgbillentry_l c on c.fentryid = b.fentryid ")
            .append("where a.fbillstatus in('B','D') ")
            .append("and b.fparentid in (");
        parentIdSet.forEach(id -> sb.append('?').append(','));
        sb.deleteCharAt(sb.length()-1);
        sb.append(')');
        try(DataSet ds = HRDBUtil.queryDataSet("queryBillOrgLocaleNames",new DBRoute("haos"),sb.toString(), parentIdSet.toArray())) {
            for (Row data: ds) {
                OrgBatchCheckDto checkDto = new OrgBatchCheckDto();
                checkDto.setOrgId(data.getLong("fadminorgid"));
                checkDto.setOrgBoId(data.getLong("fadminorgboid"));
                checkDto.setNumber(data.getString("fnumber"));
                checkDto.setBillNo(data.getString("fbillno"));
                checkDto.setParentOrgId(data.getLong("fparentid"));
                checkDto.setLocaleId(data.getString("flocaleid"));
                checkDto.setName(data.getString("fname"));
                result.add(checkDto);
            }
        }
        return result;
    }

    /**
     * Builds a bean that starts on effectDate and runs to the far-future end date, so it overlaps
     * every later period in isTimeOverlap. If parsing fails, the end falls back to the current
     * time assigned just above.
     */
    public static CycleOrgBean assembleCycleOrg(Long orgId, Long coopOrgId, Date effectDate) {
        CycleOrgBean cycleOrg = new CycleOrgBean();
        cycleOrg.setOrgId(orgId);
        cycleOrg.setCoopOrgId(coopOrgId);
        cycleOrg.setBsed(effectDate);
        Date bsled = new Date();
        try {
            bsled = HRDateTimeUtils.parseDate("2999-12-31", "yyyy-MM-dd");
        } catch (ParseException e) {
            LOGGER.error("parseDate error:", e);
        }
        cycleOrg.setBsled(bsled);
        return cycleOrg;
    }

    /**
     * 组装时间跨度字符串 -至今
     * @param startTime
     * @param endTime
     * @return
     */
    public static String getTimeSpan(Date startTime, Date endTime) {
        // Null dates are only logged; the method still goes on to format them.
        if (startTime==null || endTime==null) {
            LOGGER.info("kd.hr.homs.business.service.helper.OrgBatchBillCheckHelper.getTimeSpan startTime [{}], endTime: [{}]", startTime, endTime);
        }
        // An end date equal to lastDate prints the to-now label, giving start-to-now for
        // open-ended periods. Any other end date is formatted as yyyy-MM-dd.
        String toNow = ResManager.loadKDString("至今","OrgBatchDisableCheckServiceImpl_9","odc-homs-business", new Object[0]);
        return HRDateTimeUtils.format(startTime, "yyyy-MM-dd")
            + "-" + ( lastDate.equals(endTime) ? toNow : HRDateTimeUtils.format(endTime, "yyyy-MM-dd"));
    }

    /**
     * 获取父组织行政组织类型参数
     * @param parentBoIds
     * @return
     */
    public static Map<Long, OrgLevel4ModelCheckServiceImpl.OrgAboveLevel4ModelParam> getParentAdminStdTypeByBoId(Set<Long> parentBoIds, Date effectDate) {
        // Loads enabled, initialized, effective versions of the parent boids whose interval
        // contains effectDate, then keeps those that isExistsHisInterval accepts. Each kept row
        // maps its boid to a parameter of false, its admin org type id, effectDate and its own
        // bsled. A later row for the same boid overwrites an earlier one.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        QFilter qFilter = new QFilter("boid", "in", parentBoIds);
        qFilter.and(new QFilter("initstatus", "=", "2"));
        qFilter.and(new QFilter("datastatus", "in", OrgBatchCheckConstants.DATASTATUS_EFFECT_SET));
        qFilter.and(new QFilter("enable", "=", "1"));
        qFilter.and(new QFilter("bsled", ">=", effectDate));
        qFilter.and(new QFilter("bsed", "<=", effectDate));
        DynamicObject[] dynamicObjects = serviceHelper.loadDynamicObjectArray(new QFilter[] {qFilter});
        Map<Long, OrgLevel4ModelCheckServiceImpl.OrgAboveLevel4ModelParam> result = new HashMap<>();
        for (DynamicObject dy : dynamicObjects) {
            // 判断生效日期是否在 dy 的有效期内或之前
            boolean existsHisInterval = isExistsHisInterval(effectDate, dy);
            if (existsHisInterval) {
                result.put(dy.getLong("boid"), new OrgLevel4ModelCheckServiceImpl.OrgAboveLevel4ModelParam(false, dy.getDynamicObject("adminorgtype").getLong("id")
                    , effectDate, dy.getDate("bsled")));
            }
        }
        return result;
    }

    /**
     * Keeps the input keys and reduces each list of child objects to the set of their boids, so
     * repeated versions of one child collapse to a single boid.
     */
    public static Map<Long, Set<Long>> getParentOrgIdOrgIdSetMap(Map<Long, List<DynamicObject>> parentOrgIdOrgDynamicMap) {
        Map<Long, Set<Long>> parentOrgIdOrgIdSetMap = Maps.newHashMapWithExpectedSize(16);
        for (Map.Entry<Long, List<DynamicObject>> entry : parentOrgIdOrgDynamicMap.entrySet()) {
            List<DynamicObject> dyList = entry.getValue();
            Set<Long> orgBoIdSet = Sets.newHashSetWithExpectedSize(dyList.size());
            for (DynamicObject dy : dyList) {
                orgBoIdSet.add(dy.getLong("boid"));
            }
            parentOrgIdOrgIdSetMap.put(entry.getKey(), orgBoIdSet);
        }
        return parentOrgIdOrgIdSetMap;
    }

    /**
     * For each parent key, maps every child boid to its name in brackets and records the latest
     * bsled among the children. The local lastDate starts at the epoch and hides the static field
     * of the same name, so an empty list leaves the end time at the epoch. Example: children
     * ending on days 10 and 30 give day 30. A boid listed twice keeps the name from its last
     * occurrence.
     */
    public static Map<Long, EnableSubValidate> getParentOrg2SubNames(Map<Long, List<DynamicObject>> parentOrgIdOrgDynamicMap) {
        Map<Long, EnableSubValidate> parentOrg2SubNames = Maps.newHashMapWithExpectedSize(parentOrgIdOrgDynamicMap.size());
        for (Map.Entry<Long, List<DynamicObject>> entry : parentOrgIdOrgDynamicMap.entrySet()) {
            List<DynamicObject> value = entry.getValue();
            EnableSubValidate enableSubValidate = new EnableSubValidate();
            Map<Long, String> boidToNames = Maps.newHashMapWithExpectedSize(parentOrgIdOrgDynamicMap.size());
            Date lastDate = new Date(0);
            for (DynamicObject dynamicObject : value) {
                boidToNames.put(dynamicObject.getLong("boid"),"[" + dynamicObject.getString("name") + "]");
                Date bsled = dynamicObject.getDate("bsled");
                if (bsled.after(lastDate)) {
                    lastDate = bsled;
                }
            }
            enableSubValidate.setEndTime(lastDate);
            enableSubValidate.setBoidToNames(boidToNames);
            parentOrg2SubNames.put(entry.getKey(), enableSubValidate);
        }
        return parentOrg2SubNames;
    }

    /**
     * 存在作用范围内有效待生效的子组织
     */
    public static class EnableSubValidate {
        // key: 子组织boid value：子组织名称
        private Map<Long, String> boidToNames;
        // 有效待生效子组织最晚失效日期
        private Date endTime;

        public Map<Long, String> getBoidToNames() {
            return boidToNames;
        }

        public void setBoidToNames(Map<Long, String> boidToNames) {
            this.boidToNames = boidToNames;
        }

        public Date getEndTime() {
            return endTime;
        }

        public void setEndTime(Date endTime) {
            this.endTime = endTime;
        }
    }

}
