/*
 * Static query and load helpers over the admin-org entities (master data, structure, sort code,
 * company, department, group, business file, org team, team structure and cooperation relation)
 * and the batch bill entries. The "His" methods read history versions through
 * createHisVersionFilter(bsed), while most load methods read only current versions through
 * createCurrentVersionFilter(). Most queries also add createInitFinishedFilter(). The two
 * struct-long-number lookups run one broad query and then narrow the rows in memory with a
 * PatriciaTrie. Each call builds fresh filters, but the static helpers are shared.
 */
package kd.hr.homs.business.service.batcheffect;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.service.adminorg.AdminOrgHisDynKey;
import kd.hr.haos.common.util.tree.TreeAssistUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;
import kd.hr.homs.business.service.helper.OrgBatchValidateHelper;

import org.apache.commons.collections4.trie.PatriciaTrie;

/**
 * haso模型hr组织HR组织（历史表）
 */
public class QueryHelper {
    /**
     * Shared by queryHisStructByStructLongNumber and queryHisStructByOrgBoId, so both return rows
     * of the same shape; bsed, bsled, datastatus and iscurrentversion let callers tell the
     * versions of one org apart.
     */
    public static final String HIS_STRUCT_QUERY_FIELDS
            = "id,boid, adminorg.id, structlongnumber,level, bsed, bsled, datastatus, iscurrentversion";

    /**
     * Each helper is bound to one entity, built once when the class loads, and shared by every
     * call.
     */
    private static HRBaseServiceHelper MASTER_DATA =
            new HRBaseServiceHelper(AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey());
    private static HRBaseServiceHelper STRUCT =
            new HRBaseServiceHelper(AdminOrgHisDynKey.ADMIN_STRUCT_KEY.getDynKey());
    private static HRBaseServiceHelper SORT_CODE =
            new HRBaseServiceHelper(AdminOrgHisDynKey.ADMIN_SORT_KEY.getDynKey());
    private static HRBaseServiceHelper COMPANY =
            new HRBaseServiceHelper(AdminOrgHisDynKey.ADMIN_COMPANY_KEY.getDynKey());
    private static HRBaseServiceHelper DEPARTMENT =
            new HRBaseServiceHelper(AdminOrgHisDynKey.ADMIN_DEPARTMENT_KET.getDynKey());
    private static HRBaseServiceHelper GROUP =
            new HRBaseServiceHelper(AdminOrgHisDynKey.ADMIN_GROUP_KEY.getDynKey());
    private static HRBaseServiceHelper BUSINESS_FILE =
            new HRBaseServiceHelper("haos_orgbusinessfile");
    /**
     * Same instance the batch validation helper uses, so loadBillEntry and updateBillEntryData act
     * on the entity it validates.
     */
    private static HRBaseServiceHelper BILL_ENTRY_HELPER = OrgBatchValidateHelper.BATCHORGENTITY_HELPER;
    private static HRBaseServiceHelper ORG_TEAM = new HRBaseServiceHelper("haos_adminorgteam");
    private static HRBaseServiceHelper ORG_TEAM_STRUCT = new HRBaseServiceHelper("haos_adminorgstructure");
    private static HRBaseServiceHelper CO_OP_RELATION = new HRBaseServiceHelper("haos_orgteamcooprel");

    /**
     * Single property list used by generateEmptySubEntityMasterDy to build a type that carries
     * only id.
     */
    private static List<String> PROPERTIES = Collections.singletonList("id");


    /**
     * 根据原数据，查询历史架构、历史版本
     *
     * @param orgBoIdList
     * @return
     */
    public static DynamicObject[] queryHisStruct4InitCascade(List<Long> orgBoIdList, Date bsed) {
        // Keeps structure rows of the given orgs that fall in the history window for bsed and have
        // finished initialisation.
        QFilter adminOrgFilter = new QFilter("adminorg", "in", orgBoIdList);
        return STRUCT.queryOriginalArray("id, adminorg.id, structlongnumber, bsed, bsled,iscurrentversion", new QFilter[]{adminOrgFilter, createHisVersionFilter(bsed), createInitFinishedFilter()});
    }

    public static DynamicObject[] queryHisOrgByVid(List<Long> orgIdList) {
        QFilter vidFilter = new QFilter("id", "in", orgIdList);
        return MASTER_DATA.queryOriginalArray("id, boid, adminorgtype.adminorgtypestd.id, belongcompany.id", new QFilter[]{vidFilter});
    }

    /**
     * 查询历史构
     *
     * @param equalsStructLongNumberList 精确(查询自身)
     * @param likeStructLongNumberList   模糊(查询自身以及子)
     * @return
     */
    public static DynamicObject[] queryHisStructByStructLongNumber(Set<String> equalsStructLongNumberList, Set<String> likeStructLongNumberList, Date bsed) {
        // Exact numbers are reduced to their last segment after the final "!", e.g. "A!B!C"
        // becomes "C"; a value with no "!" is kept whole because lastIndexOf returns -1. Matching
        // adminorg.structnumber on that segment widens the query, and the trie below narrows it
        // back.
        Set<String> equalsStructNumberList = equalsStructLongNumberList.stream().map(structLongNumber -> structLongNumber.substring(structLongNumber.lastIndexOf("!") + 1)).collect(Collectors.toSet());

        QFilter structNumberJoinFilter = new QFilter("adminorg.structnumber", "in", equalsStructNumberList);
        // Each like number must be at least 12 characters long, otherwise the substring in
        // getCommonPrefixStructLongNumberList throws.
        List<String> commonPrefixStructLongNumberList = getCommonPrefixStructLongNumberList(likeStructLongNumberList);
        // The reduction starts from the always-false 1!=1 filter and ORs one prefix filter onto it
        // per group. With an empty like set, this side matches nothing and only the struct-number
        // filter selects rows.
        QFilter structLongNumberLikeFilter = commonPrefixStructLongNumberList.stream().map(likeStructLongNumber -> new QFilter("structlongnumber", "like", likeStructLongNumber + "%")).reduce(create1NotEquals1Filter(), (qFilter, qFilter2) -> qFilter.or(qFilter2));

        DynamicObject[] structDynObjArr = STRUCT.queryOriginalArray(
                HIS_STRUCT_QUERY_FIELDS,
                new QFilter[]{structLongNumberLikeFilter.or(structNumberJoinFilter), createHisVersionFilter(bsed), createInitFinishedFilter()});

        // Rows are keyed by struct long number with list values, and the merge function combines
        // rows sharing a key. One long number can have several history versions, so no row is
        // lost.
        PatriciaTrie<List<DynamicObject>> dynamicObjectPatriciaTrie = Arrays.stream(structDynObjArr).collect(Collectors.toMap(dyn -> dyn.getString("structlongnumber"),
                MethodHelper.listMapper(), MethodHelper.listAddAllMerger(), PatriciaTrie::new));
        Map<String, List<DynamicObject>> structLongNumberVsStructDy = new HashMap<>();
        likeStructLongNumberList.forEach(structLongNumber -> {
            // prefixMap returns every key starting with this number, i.e. the node and its
            // descendants. Rows the shorter common prefix pulled in from sibling branches are
            // dropped here.
            SortedMap<String, List<DynamicObject>> stringDynamicObjectSortedMap = dynamicObjectPatriciaTrie.prefixMap(structLongNumber);
            structLongNumberVsStructDy.putAll(stringDynamicObjectSortedMap);
        });
        equalsStructLongNumberList.forEach(structLongNumber -> {
            // Every exact number must appear among the queried rows: a missing key makes get
            // return null, and get(0) then throws.
            List<DynamicObject> dynamicObject = dynamicObjectPatriciaTrie.get(structLongNumber);
            // Keyed by the row's own long number, so a node also reached through a like prefix
            // overwrites its entry instead of appearing twice.
            structLongNumberVsStructDy.put(dynamicObject.get(0).getString("structlongnumber"), dynamicObject);
        });
        // Flattens the version lists into one array; order follows HashMap iteration and carries
        // no meaning.
        return structLongNumberVsStructDy.values().stream().flatMap(Collection::stream).toArray(DynamicObject[]::new);
    }

    private static List<String> getCommonPrefixStructLongNumberList(Set<String> likeStructLongNumberList) {
        // Like numbers are grouped by their first 12 characters. Each group is passed to
        // TreeAssistUtils.getCommonPrefixStructLongNumber, and the result becomes one like
        // pattern, so the query has one prefix per group rather than one per number.
        return likeStructLongNumberList.stream().collect(Collectors.groupingBy(structLongNumber -> structLongNumber.substring(0, 12))).values().stream()
                .map(TreeAssistUtils::getCommonPrefixStructLongNumber).collect(Collectors.toList());
    }

    /**
     * 查询历史组织架构数据
     *
     * @param orgBoIdList
     * @param bsed
     * @return
     */
    public static DynamicObject[] queryHisStructByOrgBoId(List<Long> orgBoIdList, Date bsed) {
        // Unlike the long-number lookup, this selects every history version of the given orgs
        // directly by org id.
        QFilter boIdFilter = new QFilter("adminorg.id", "in", orgBoIdList);

        return STRUCT.queryOriginalArray(
                HIS_STRUCT_QUERY_FIELDS,
                new QFilter[]{boIdFilter, createHisVersionFilter(bsed), createInitFinishedFilter()});
    }

    public static DynamicObject[] queryHisMasterDataByOrgBoId(List<Long> orgBoIdList, Date bsed) {
        // Master data is matched on its own boid, while structure and sort code rows are matched
        // on adminorg.id.
        QFilter boIdFilter = new QFilter("boid", "in", orgBoIdList);

        return MASTER_DATA.queryOriginalArray(
                "id,boid,parentorg.id,index,structnumber,belongcompany.id,adminorgtype.adminorgtypestd.id, iscurrentversion,bsed,bsled,datastatus",
                new QFilter[]{boIdFilter, createHisVersionFilter(bsed), createInitFinishedFilter()});
    }

    public static DynamicObject[] queryHisSortCodeByOrgBoId(List<Long> orgBoIdList, Date bsed) {
        QFilter boIdFilter = new QFilter("adminorg.id", "in", orgBoIdList);

        return SORT_CODE.queryOriginalArray(
                "id,boid,sortcode,adminorg.id,bsed,bsled, iscurrentversion,datastatus",
                new QFilter[]{boIdFilter, createHisVersionFilter(bsed), createInitFinishedFilter()});
    }

    /**
     * Returns current structure rows whose parent is in pBoIdList but whose own org is not in
     * boIdList. The aliases expose the columns as adminorg.id and parentorg.id for callers.
     */
    public static DynamicObject[] queryStructByParent4CountSub(List<Long> pBoIdList, List<Long> boIdList) {
        QFilter parentFilter = new QFilter("parentorg", "in", pBoIdList);
        QFilter adminOrgFilter = new QFilter("adminorg", "not in", boIdList);
        return STRUCT.queryOriginalArray("adminorg as adminorg.id, parentorg as parentorg.id",
                new QFilter[]{parentFilter, adminOrgFilter, createCurrentVersionFilter(), createInitFinishedFilter()});
    }

    /**
     * 按billId加载单据分录
     *
     * @param billId
     * @return
     */
    public static DynamicObject[] loadBillEntry(long billId) {
        // Uses load rather than queryOriginal, so the entries can be edited and saved with
        // updateBillEntryData.
        return BILL_ENTRY_HELPER.loadDynamicObjectArray(new QFilter[]{new QFilter("billid", "=", billId)});
    }

    public static DynamicObject[] queryOrgTeamEstDateByVid(Set<Long> idSet) {
        // An empty or null set returns an empty array without running a query.
        if (CollectionUtils.isEmpty(idSet)) {
            return new DynamicObject[0];
        }
        return ORG_TEAM.queryOriginalArray("firstbsed, boid", new QFilter[]{new QFilter("id", "in", idSet)});
    }


    public static DynamicObject[] queryInitFieldsByVid(Set<Long> idSet) {
        // Same empty-input guard as queryOrgTeamEstDateByVid; ids here are version ids matched on
        // id, not boid.
        if (CollectionUtils.isEmpty(idSet)) {
            return new DynamicObject[0];
        }
        return MASTER_DATA.queryOriginalArray("boid, initstatus, initbatch, initdatasource", new QFilter[]{new QFilter("id", "in", idSet)});

    }

    public static DynamicObject[] queryStructByParent4InitCascade(List<Long> orgBoIdList) {
        QFilter adminOrgFilter = new QFilter("adminorg", "in", orgBoIdList);
        // Current-version counterpart of queryHisStruct4InitCascade, returning only org id and
        // long number.
        return STRUCT.queryOriginalArray("adminorg.id, structlongnumber", new QFilter[]{adminOrgFilter, createCurrentVersionFilter(), createInitFinishedFilter()});
    }

    /**
     * @param equalsStructLongNumberList 精确(查询自身)
     * @param likeStructLongNumberList   模糊(查询自身以及子)
     * @return
     */
    public static DynamicObject[] loadStructByStructLongNumber(List<String> equalsStructLongNumberList, List<String> likeStructLongNumberList) {
        // Same last-segment reduction as the history variant, but over lists of current versions.
        Set<String> equalsStructNumberList = equalsStructLongNumberList.stream().map(structLongNumber -> structLongNumber.substring(structLongNumber.lastIndexOf("!") + 1)).collect(Collectors.toSet());

        QFilter structNumberJoinFilter = new QFilter("adminorg.structnumber", "in", equalsStructNumberList);
        // One common prefix covers all like numbers here, whereas the history variant groups them
        // by their first 12 characters first.
        String commonPrefixStructLongNumber = TreeAssistUtils.getCommonPrefixStructLongNumber(likeStructLongNumberList);
        QFilter structLongNumberlikeFilter = new QFilter("structlongnumber", "like", commonPrefixStructLongNumber + "%");

        DynamicObject[] structDynObjArr = STRUCT.loadDynamicObjectArray(
                new QFilter[]{structLongNumberlikeFilter.or(structNumberJoinFilter), createCurrentVersionFilter(), createInitFinishedFilter()});

        // Unlike the history variant, each key keeps a single row; when two rows share a long
        // number, the merge function keeps the first.
        PatriciaTrie<DynamicObject> dynamicObjectPatriciaTrie = Arrays.stream(structDynObjArr).collect(Collectors.toMap(dyn -> dyn.getString("structlongnumber"),
                dyn -> dyn, (value, value2) -> value, PatriciaTrie::new));
        Map<String, DynamicObject> structLongNumberVsStructDy = new HashMap<>();
        likeStructLongNumberList.forEach(structLongNumber -> {
            SortedMap<String, DynamicObject> stringDynamicObjectSortedMap = dynamicObjectPatriciaTrie.prefixMap(structLongNumber);
            structLongNumberVsStructDy.putAll(stringDynamicObjectSortedMap);
        });
        equalsStructLongNumberList.forEach(structLongNumber -> {
            // A missing exact number yields null here, and the next line then throws.
            DynamicObject dynamicObject = dynamicObjectPatriciaTrie.get(structLongNumber);
            structLongNumberVsStructDy.put(dynamicObject.getString("structlongnumber"), dynamicObject);
        });
        return structLongNumberVsStructDy.values().toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] loadMasterDataByOrgBoId(List<Long> orgBoIdList) {
        // Current, initialised master data rows, loaded in full so they can be modified.
        QFilter boIdFilter = new QFilter("boid", "in", orgBoIdList);

        return MASTER_DATA.loadDynamicObjectArray(
                new QFilter[]{boIdFilter, createCurrentVersionFilter(), createInitFinishedFilter()});
    }


    public static DynamicObject[] loadStructByOrgBoId(List<Long> orgBoIdList) {
        QFilter boIdFilter = new QFilter("adminorg.id", "in", orgBoIdList);

        return STRUCT.loadDynamicObjectArray(
                new QFilter[]{boIdFilter, createCurrentVersionFilter(), createInitFinishedFilter()});
    }

    public static DynamicObject[] loadSortCodeByOrgBoId(List<Long> orgBoIdList) {
        QFilter boIdFilter = new QFilter("adminorg.id", "in", orgBoIdList);

        return SORT_CODE.loadDynamicObjectArray(
                new QFilter[]{boIdFilter, createCurrentVersionFilter(), createInitFinishedFilter()});
    }

    public static DynamicObject[] loadCompanyByOrgBoId(List<Long> orgBoIdList) {
        QFilter boIdFilter = new QFilter("adminorg.id", "in", orgBoIdList);

        return COMPANY.loadDynamicObjectArray(
                new QFilter[]{boIdFilter, createCurrentVersionFilter(), createInitFinishedFilter()});
    }

    public static DynamicObject[] loadDepartmentByOrgBoId(List<Long> orgBoIdList) {
        QFilter boIdFilter = new QFilter("adminorg.id", "in", orgBoIdList);

        return DEPARTMENT.loadDynamicObjectArray(
                new QFilter[]{boIdFilter, createCurrentVersionFilter(), createInitFinishedFilter()});
    }

    public static DynamicObject[] loadGroupByOrgBoId(List<Long> orgBoIdList) {
        QFilter boIdFilter = new QFilter("adminorg.id", "in", orgBoIdList);

        return GROUP.loadDynamicObjectArray(
                new QFilter[]{boIdFilter, createCurrentVersionFilter(), createInitFinishedFilter()});
    }

    /**
     * Builds a new helper for the given entity name on each call, so any entity can be loaded by
     * id.
     */
    public static DynamicObject[] loadById(String entityName, Set<Long> ids) {
        return new HRBaseServiceHelper(entityName).loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", ids)});
    }

    public static DynamicObject[] loadBusinessFileByOrgBoId(List<Long> orgBoIdList) {
        QFilter adminOrgFilter = new QFilter("adminorg.id", "in", orgBoIdList);

        return BUSINESS_FILE.loadDynamicObjectArray(
                new QFilter[]{adminOrgFilter, createCurrentVersionFilter(), createInitFinishedFilter()});
    }

    public static DynamicObject[] loadOrgTeamByOrgBoId(List<Long> orgBoIdList) {
        QFilter boIdFilter = new QFilter("boid", "in", orgBoIdList);

        return ORG_TEAM.loadDynamicObjectArray(
                new QFilter[]{boIdFilter, createCurrentVersionFilter(), createInitFinishedFilter()});
    }

    public static DynamicObject[] loadOrgTeamStructByOrgBoId(List<Long> orgBoIdList) {
        // Team structure rows are matched on orgteam against the given ids.
        QFilter orgTeamFilter = new QFilter("orgteam", "in", orgBoIdList);

        return ORG_TEAM_STRUCT.loadDynamicObjectArray(
                new QFilter[]{orgTeamFilter, createCurrentVersionFilter(), createInitFinishedFilter()});
    }

    public static DynamicObject[] loadCoopRelationByOrgBoId(List<Long> orgBoIdList, QFilter enableFilter) {
        // The cooperation relation points at the org through org.id. The caller's enableFilter is
        // applied as a fourth condition.
        QFilter adminOrgFilter = new QFilter("org.id", "in", orgBoIdList);

        return CO_OP_RELATION.loadDynamicObjectArray(
                new QFilter[]{adminOrgFilter, createCurrentVersionFilter(), createInitFinishedFilter(), enableFilter});
    }

    public static void updateBillEntryData(DynamicObject[] billEntryData) {
        BILL_ENTRY_HELPER.update(billEntryData);
    }

    public static DynamicObject generateEmptySubEntityMasterDy(long id) {
        // The master data sub type is limited to the id property, so the new object carries only
        // the given id.
        DynamicObjectType subDataEntityType = EntityMetadataCache.getSubDataEntityType(MASTER_DATA.getEntityName(), PROPERTIES);
        DynamicObject adminOrg = new DynamicObject(subDataEntityType);
        adminOrg.set("id", id);
        return adminOrg;
    }

    public static DynamicObject generateEmptyStructDy() {
        // Blank objects come from the same helpers the load methods use, so they match the loaded
        // rows' entity types.
        return STRUCT.generateEmptyDynamicObject();
    }

    public static DynamicObject generateEmptySortCodeDy() {
        return SORT_CODE.generateEmptyDynamicObject();
    }

    public static QFilter create1NotEquals1Filter() {
        // Always false; used as the starting value when ORing filters together.
        return new QFilter("1", "!=", 1);
    }

    public static QFilter create1Equals1Filter() {
        // Always true; a neutral starting value for ANDing filters.
        return new QFilter("1", "=", 1);
    }

    public static QFilter createInitFinishedFilter() {
        // Added to most queries here, so rows whose initialisation has not finished stay hidden.
        return new QFilter("initstatus", "=", "2");
    }

    public static QFilter createCurrentVersionFilter() {
        // Restricts rows to the current version, in contrast to the history window below.
        return new QFilter("iscurrentversion", "=", "1");
    }

    public static QFilter createHisVersionFilter(Date bsed) {
        // Keeps versions whose end date bsled is on or after bsed, so versions that ended before
        // the date are excluded. Their status must also be one of effecting, invalided or temp.
        return new QFilter("bsled", ">=", bsed).and(new QFilter("datastatus", "in", new String[]{
                EnumHisDataVersionStatus.EFFECTING.getStatus(),
                EnumHisDataVersionStatus.INVALIDED.getStatus(),
                EnumHisDataVersionStatus.TEMP.getStatus()}));
    }
}
