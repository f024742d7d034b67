/*
 * Builds plain key/value maps that describe an administrative organization for disable and change
 * messages. Version records come from haos_adminorgdetail and bill entry rows from
 * homs_batchorgentity. Disable queries map one version record by its fid. Change queries load a
 * bill entry, load the version its adminorg.id points to, and return a "beforeChgInfo" map built
 * from that version beside an "afterChgInfo" map built from the entry. Each side carries a
 * teamCoopRelModelList of coopTypeId/coopTeamId pairs: the before side takes haos_orgteamcooprel
 * rows valid on the version's bsed, and the after side takes homs_batchentrycoop rows of the entry
 * plus one fixed parent pair. Structure long numbers are read from haos_adminorgstruct.
 */
package kd.odc.homs.mservice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.service.adminorg.bean.TeamCoopRelBO;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.odc.homs.mservice.api.IHAOSAdminOrgMsgQueryService;

/**
 * The class holds no fields, so every method works only from its arguments and the queries it
 * issues on each call.
 */
public class IHAOSAdminOrgMsgQueryServiceImpl implements IHAOSAdminOrgMsgQueryService {
    /**
     * Builds the disable detail in three steps: the common fields from getResultMap, then
     * positioning, duty and category ids, then the cooperation relations valid on the version's
     * start date bsed. The version from getAdminorgByFid is used as loaded, so fid must identify
     * an existing haos_adminorgdetail record.
     */
    @Override
    public Map<String, Object> orgDisableMsgQueryDetail(Long fid) {
        // 根据基础信息fid取组织版本
        DynamicObject dynamicObject = getAdminorgByFid(fid);
        // 组织boid
        Long orgid = dynamicObject.getLong("boid");
        // The "orgid" key carries the boid read from the version, not the fid passed in.
        Map<String, Object> resultMap = getResultMap(dynamicObject, orgid);
        resultMap.put("positioning",dynamicObject.getString("positioning"));
        resultMap.put("mainduty",dynamicObject.getString("mainduty"));
        resultMap.put("safelevelid",dynamicObject.getLong("safelevel.id"));
        resultMap.put("safetypeid", dynamicObject.getLong("safetype.id"));
        resultMap.put("adminorglayerid",dynamicObject.getLong("adminorglayer.id"));
        resultMap.put("adminorgfunctionid",dynamicObject.getLong("adminorgfunction.id"));
        // 兼岗兼职关系
        Set<Long> orgids = new HashSet<>();
        // A one-element set is built because getBeforeOrgCoopRel queries by a set of org ids and
        // groups its results per org.
        orgids.add(orgid);
        Map<Long, List<TeamCoopRelBO>> longListMap = getBeforeOrgCoopRel(orgids, dynamicObject.getDate("bsed"));
        // 生效日期生效的兼岗兼职关系
        List<TeamCoopRelBO> teamCoopRelBOS = longListMap.getOrDefault(orgid, new ArrayList<>());
        List<Map<String,Object>> teamCoopRellist = new ArrayList<>();
        // Each TeamCoopRelBO is reduced to a two-key map, so callers see only the type id and team
        // id.
        teamCoopRelBOS.forEach(teamcooprelbo -> {
            Map<String,Object> map = new HashMap<>();
            map.put("coopTypeId",teamcooprelbo.getCoopTypeId());
            map.put("coopTeamId",teamcooprelbo.getCoopTeamId());
            teamCoopRellist.add(map);
        });
        resultMap.put("teamCoopRelModelList",teamCoopRellist);
        return resultMap;
    }

    /**
     * 获取Map
     * @param dynamicObject 行政组织版本动态实体
     * @param orgid 组织boid id对应字段
     * @return map
     */
    private Map<String, Object> getResultMap(DynamicObject dynamicObject, Long orgid) {
        // Shared by both disable queries. It holds the keys the two result maps have in common,
        // and each caller adds its own extras afterwards. Reference fields are read through their
        // ".id" paths as longs.
        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put("orgid",orgid);
        resultMap.put("number",dynamicObject.getString("number"));
        resultMap.put("name",dynamicObject.getString("name"));
        resultMap.put("parentorgid",dynamicObject.getLong("parentorg.id"));
        resultMap.put("adminorgtypeid",dynamicObject.getLong("adminorgtype.id"));
        resultMap.put("belongcompanyid",dynamicObject.getLong("belongcompany.id"));
        resultMap.put("corporateorgid",dynamicObject.getLong("corporateorg.id"));
        resultMap.put("companyareaid",dynamicObject.getLong("companyarea.id"));
        resultMap.put("cityid",dynamicObject.getLong("city.id"));
        resultMap.put("workplaceid",dynamicObject.getLong("workplace.id"));
        resultMap.put("tobedisableflag",dynamicObject.getString("tobedisableflag"));
        return resultMap;
    }

    /**
     * Effect variant of the disable query. It returns an empty map when no version matches fid;
     * otherwise it returns the common fields plus the "enable" string.
     */
    @Override
    public Map<String, Object> orgDisableEffectMsgQueryDetail(Long fid) {
        // 根据基础信息fid取组织版本
        DynamicObject dynamicObject = getAdminorgByFid(fid);
        if (dynamicObject == null) {
            return new HashMap<>(0);
        }
        // 组织boid
        Long orgid = dynamicObject.getLong("boid");
        Map<String, Object> resultMap = getResultMap(dynamicObject, orgid);
        resultMap.put("enable",dynamicObject.getString("enable"));
        return resultMap;
    }

    /**
     * Change-info query for a bill entry given by its own id. The before side comes from the
     * stored version and the after side from the entry, and both are extended with positioning and
     * mainduty. The entry must exist, and its adminorg.id must name a version record.
     */
    @Override
    public Map<String, Map<String, Object>> orgInfoChgQueryDetail(Long billid, Long entryid) {
        DynamicObject entrybo = getEntryBoByEntryId(billid, entryid);
        // adminorg.id on the entry is used as the haos_adminorgdetail id, which is the key
        // getAdminorgByFid filters on.
        long fid = entrybo.getLong("adminorg.id");
        // 修改前
        DynamicObject dynamicObject = getAdminorgByFid(fid);
        Map<String, Object> beforeChgInfo = getBeforeChgInfo(dynamicObject);
        beforeChgInfo.put("positioning",dynamicObject.getString("positioning"));
        beforeChgInfo.put("mainduty",dynamicObject.getString("mainduty"));
        // 修改后
        Map<String,Object> afterChgInfo = getAfterChgInfo(entrybo);
        afterChgInfo.put("positioning",entrybo.getString("positioning"));
        afterChgInfo.put("mainduty",entrybo.getString("mainduty"));
        Map<String,Map<String,Object>> result = new HashMap<>();
        result.put("beforeChgInfo",beforeChgInfo);
        result.put("afterChgInfo",afterChgInfo);
        return result;
    }

    /**
     * Effect variant keyed by bill id and org boid instead of entry id. It returns an empty map
     * when getEntryBo finds nothing or receives a zero id. The after side also reports "fid",
     * taken from the entry's afterbaseinfoid.
     */
    @Override
    public Map<String, Map<String, Object>> orgInfoChgEffectQueryDetail(Long billid, Long boid) {
        DynamicObject entrybo = getEntryBo(billid, boid);
        if (entrybo == null) {
            return new HashMap<>(0);
        }
        long fid = entrybo.getLong("adminorg.id");
        // 修改前
        DynamicObject dynamicObject = getAdminorgByFid(fid);
        Map<String, Object> beforeChgInfo = getBeforeChgInfo(dynamicObject);
        beforeChgInfo.put("belongcompanyid",dynamicObject.getLong("belongcompany.id"));
        beforeChgInfo.put("adminorglayerid",dynamicObject.getLong("adminorglayer.id"));
        beforeChgInfo.put("adminorgfunctionid",dynamicObject.getLong("adminorgfunction.id"));
        // 修改后
        Map<String,Object> afterChgInfo = getAfterChgInfo(entrybo);
        // afterbaseinfoid is the value reported as the after-change version fid.
        afterChgInfo.put("fid",entrybo.getLong("afterbaseinfoid"));
        afterChgInfo.put("belongcompanyid",dynamicObject.getLong("belongcompany.id"));
        afterChgInfo.put("adminorglayerid",entrybo.getLong("adminorglayer.id"));
        afterChgInfo.put("adminorgfunctionid",entrybo.getLong("adminorgfunction.id"));
        Map<String,Map<String,Object>> result = new HashMap<>();
        result.put("beforeChgInfo",beforeChgInfo);
        result.put("afterChgInfo",afterChgInfo);
        return result;
    }

    /**
     * Parent-change query by entry id. Beyond the common fields, both sides carry layer, function,
     * positioning and mainduty, so a caller can compare the two maps key by key.
     */
    @Override
    public Map<String, Map<String, Object>> orgParentChgQueryDetail(Long billid, Long entryid) {
        DynamicObject entrybo = getEntryBoByEntryId(billid, entryid);
        long fid = entrybo.getLong("adminorg.id");
        // 修改前
        DynamicObject dynamicObject = getAdminorgByFid(fid);
        Map<String, Object> beforeChgInfo = getBeforeChgInfo(dynamicObject);
        beforeChgInfo.put("adminorglayerid",dynamicObject.getLong("adminorglayer.id"));
        beforeChgInfo.put("adminorgfunctionid",dynamicObject.getLong("adminorgfunction.id"));
        beforeChgInfo.put("positioning",dynamicObject.getString("positioning"));
        beforeChgInfo.put("mainduty",dynamicObject.getString("mainduty"));
        // 修改后
        Map<String,Object> afterChgInfo = getAfterChgInfo(entrybo);
        afterChgInfo.put("positioning",entrybo.getString("positioning"));
        afterChgInfo.put("mainduty",entrybo.getString("mainduty"));
        afterChgInfo.put("adminorglayerid",entrybo.getLong("adminorglayer.id"));
        afterChgInfo.put("adminorgfunctionid",entrybo.getLong("adminorgfunction.id"));
        Map<String,Map<String,Object>> result = new HashMap<>();
        result.put("beforeChgInfo",beforeChgInfo);
        result.put("afterChgInfo",afterChgInfo);
        return result;
    }

    /**
     * Effect variant of the parent-change query. It loads the before version (adminorg.id) and the
     * after version (afterbaseinfoid) together, then adds belongcompany and a structure long
     * number to both sides.
     */
    @Override
    public Map<String, Map<String, Object>> orgParentChgEffectQueryDetail(Long billid, Long boid) {
        DynamicObject entrybo = getEntryBo(billid, boid);
        if (entrybo == null) {
            return new HashMap<>(0);
        }
        long fid = entrybo.getLong("adminorg.id");
        long afterbaseinfoid = entrybo.getLong("afterbaseinfoid");
        // 修改前
        Map<Long, DynamicObject> map = getAdminorgChgByFids(new Long[]{fid,afterbaseinfoid});
        DynamicObject dynamicObjectBefore = map.get(fid);
        Map<String, Object> beforeChgInfo = getBeforeChgInfo(dynamicObjectBefore);
        beforeChgInfo.put("belongcompanyid",dynamicObjectBefore.getLong("belongcompany.id"));
        // The before structure long number is the haos_adminorgstruct row for the version's boid
        // that is valid on the version's bsed.
        beforeChgInfo.put("structlongnumber",getStructlongnumber(dynamicObjectBefore.getLong("boid")
                ,dynamicObjectBefore.getDate("bsed")));
        beforeChgInfo.put("adminorglayerid",dynamicObjectBefore.getLong("adminorglayer.id"));
        beforeChgInfo.put("adminorgfunctionid",dynamicObjectBefore.getLong("adminorgfunction.id"));
        beforeChgInfo.put("positioning",dynamicObjectBefore.getString("positioning"));
        beforeChgInfo.put("mainduty",dynamicObjectBefore.getString("mainduty"));
        // 修改后
        Map<String,Object> afterChgInfo = getAfterChgInfo(entrybo);
        // belongcompany for the after side is read from the after version record, not from the
        // entry.
        afterChgInfo.put("belongcompanyid",map.get(afterbaseinfoid).getLong("belongcompany.id"));
        afterChgInfo.put("fid",entrybo.getLong("afterbaseinfoid"));
        afterChgInfo.put("positioning",entrybo.getString("positioning"));
        afterChgInfo.put("mainduty",entrybo.getString("mainduty"));
        afterChgInfo.put("adminorglayerid",entrybo.getLong("adminorglayer.id"));
        afterChgInfo.put("adminorgfunctionid",entrybo.getLong("adminorgfunction.id"));
        // The after structure long number is found by the entry's afterstructid rather than by
        // date.
        afterChgInfo.put("structlongnumber",getAfterStructLongNumber(entrybo));
        Map<String,Map<String,Object>> result = new HashMap<>();
        result.put("beforeChgInfo",beforeChgInfo);
        result.put("afterChgInfo",afterChgInfo);
        return result;
    }

    /**
     * 查找基础信息修改前后字段
     * @param fids 查询字段
     * @return 动态实体map
     */
    private Map<Long, DynamicObject> getAdminorgChgByFids(Long[] fids) {
        // The field list matches getAdminorgByFid, so maps built from records of either method
        // read the same fields.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_adminorgdetail");
        QFilter filter = new QFilter("id", "in", fids);
        DynamicObject[]  dynamicObjects = helper.queryOriginalArray("id, boid,number,name,parentorg.id, adminorgtype.id,"
                + "belongcompany.id,corporateorg.id,companyarea.id, city.id,workplace.id, tobedisableflag, positioning,"
                + "mainduty,safelevel.id,safetype.id, adminorglayer.id, adminorgfunction.id, enable, bsed, bsled", filter.toArray());
        // Records are keyed by their id, and ids that are not found are simply absent from the
        // map. Collectors.toMap would throw IllegalStateException if two records shared an id.
        return Arrays.stream(dynamicObjects).collect(Collectors.toMap(dy -> dy.getLong("id"), Function.identity()));
    }

    /**
     * 通过修改后的结构id查找对应的结构层级长编码
     * @param entrybo entrybo
     * @return String 结构层级长编码
     */
    private String getAfterStructLongNumber(DynamicObject entrybo) {
        // The struct row is found by its primary id alone, with no date or status filter.
        long afterstructid = entrybo.getLong("afterstructid");
        HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_adminorgstruct");
        DynamicObject structDy = helper.queryOriginalOne("structlongnumber", new QFilter("id", "=", afterstructid));
        return structDy.getString("structlongnumber");
    }

    /**
     * 通过行政组织boid和生效日期查找对应的结构层级长编码
     * @param boid 行政组织boid
     * @param bsed 生效日期
     * @return String 结构层级长编码
     */
    private String getStructlongnumber(long boid,Date bsed) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_adminorgstruct");
        // Selects the struct row of the org whose validity range contains bsed, inclusive at both
        // ends. For example, a row valid from day A to day B matches a bsed equal to A or to B.
        // Rows must also have status code 1 or 2 and enable "1".
        QFilter filter = new QFilter("adminorg", "=", boid);
        filter.and(new QFilter("bsed", "<=", bsed));
        filter.and(new QFilter("bsled", ">=", bsed));
        filter.and(new QFilter("datastatus", "in", new String[]{"1", "2"}));
        filter.and(new QFilter("enable", "=", "1"));
        DynamicObject dynamicObject = helper.queryOriginalOne("structlongnumber", filter.toArray());
        return dynamicObject.getString("structlongnumber");
    }


    /**
     * 通过单据id和行政组织boid查找单据的entry字段
     * @param billid bill id
     * @param boid boid id
     * @return 行政组织动态实体
     */
    private DynamicObject getEntryBo(long billid, long boid) {
        // Both ids must be nonzero; a zero id returns null, which the effect queries turn into an
        // empty map. The Long arguments are unboxed at the call, so a null argument throws
        // NullPointerException before this check.
        if (billid != 0 && boid != 0) {
            QFilter billidFilter = new QFilter("billid", "=", billid);
            // The entry is matched through adminorg.boid, so callers need no entry id.
            // loadDynamicObject returns a single object for the combined bill and org filters.
            QFilter entryidFilter = new QFilter("adminorg.boid", "=", boid);
            HRBaseServiceHelper entryHelp = new HRBaseServiceHelper("homs_batchorgentity");
            DynamicObject entrybo = entryHelp.loadDynamicObject(new QFilter[]{billidFilter,entryidFilter});
            return entrybo;
        }
        return null;
    }

    /**
     * 通过单据id和entryid查找单据的entry字段
     * @param billid bill id
     * @param entryid entryid id
     * @return 行政组织动态实体
     */
    private DynamicObject getEntryBoByEntryId(Long billid, Long entryid) {
        QFilter billidFilter = new QFilter("billid", "=", billid);
        // The entry is matched by its primary id within the given bill, and both filters must
        // hold.
        QFilter entryidFilter = new QFilter("id", "=", entryid);
        HRBaseServiceHelper entryHelp = new HRBaseServiceHelper("homs_batchorgentity");
        DynamicObject entrybo = entryHelp.loadDynamicObject(new QFilter[]{billidFilter,entryidFilter});
        return entrybo;
    }

    /**
     * 查询修改后entry中对应的字段
     * @param entrybo 行政组织实体
     * @return Map mapkey为字段id，value为字段值
     */
    private Map<String, Object> getAfterChgInfo(DynamicObject entrybo) {
        // Keys mirror getBeforeChgInfo except "fid", which callers add where needed, so the before
        // and after maps line up key by key.
        Map<String, Object> afterChgMap = new HashMap<>();
        afterChgMap.put("number",entrybo.getString("number"));
        afterChgMap.put("name",entrybo.getString("name"));
        afterChgMap.put("parentorgid",entrybo.getLong("parentorg.id"));
        afterChgMap.put("adminorgtypeid",entrybo.getLong("adminorgtype.id"));
        afterChgMap.put("corporateorgid",entrybo.getLong("corporateorg.id"));
        afterChgMap.put("companyareaid",entrybo.getLong("companyarea.id"));
        afterChgMap.put("cityid",entrybo.getLong("city.id"));
        afterChgMap.put("workplaceid",entrybo.getLong("workplace.id"));
        afterChgMap.put("tobedisableflag",entrybo.getString("tobedisableflag"));
        afterChgMap.put("safelevelid",entrybo.getLong("safelevel.id"));
        afterChgMap.put("safetypeid",entrybo.getLong("safetype.id"));
        entrybo.getLong("adminorg.boid");
        // 兼岗兼职关系
        Map<Long, Long> afterOrgCoopRel = getAfterOrgCoopRel(entrybo.getLong("id"), entrybo.getLong("parentorg.boid"));

        List<Map<String,Object>> teamCoopRelBOList = new ArrayList<>();
        // The list follows the HashMap's iteration order, so its order is not tied to any index
        // field. The before relations do keep their index inside TeamCoopRelBO.
        afterOrgCoopRel.forEach((coopTypeId,coopTeamId) -> {
            Map<String,Object> map = new HashMap<>();
            map.put("coopTypeId",coopTypeId);
            map.put("coopTeamId",coopTeamId);
            teamCoopRelBOList.add(map);
        });
        afterChgMap.put("teamCoopRelModelList",teamCoopRelBOList);
        return afterChgMap;
    }

    /**
     * 查询修改前基础信息中对应的字段
     * @param  dynamicObject 行政组织版本实体
     * @return Map mapkey为字段id，value为字段值
     */
    private Map<String, Object> getBeforeChgInfo(DynamicObject dynamicObject) {
        // Produces the same keys as getAfterChgInfo plus "fid" (the version id), so each change
        // query can compare the two maps directly.
        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put("fid",dynamicObject.getLong("id"));
        resultMap.put("number",dynamicObject.getString("number"));
        resultMap.put("name",dynamicObject.getString("name"));
        resultMap.put("parentorgid",dynamicObject.getLong("parentorg.id"));
        resultMap.put("adminorgtypeid",dynamicObject.getLong("adminorgtype.id"));
        resultMap.put("corporateorgid",dynamicObject.getLong("corporateorg.id"));
        resultMap.put("companyareaid",dynamicObject.getLong("companyarea.id"));
        resultMap.put("cityid",dynamicObject.getLong("city.id"));
        resultMap.put("workplaceid",dynamicObject.getLong("workplace.id"));
        resultMap.put("tobedisableflag",dynamicObject.getString("tobedisableflag"));
        resultMap.put("safelevelid",dynamicObject.getLong("safelevel.id"));
        resultMap.put("safetypeid",dynamicObject.getLong("safetype.id"));
        // 兼岗兼职关系
        Set<Long> orgids = new HashSet<>();
        // Relations are looked up by boid rather than by version id, because haos_orgteamcooprel
        // rows are filtered on "org" against boids.
        Long boid = dynamicObject.getLong("boid");
        orgids.add(boid);
        // The bsed of this version decides which relation rows count as the state before the
        // change.
        Map<Long, List<TeamCoopRelBO>> longListMap = getBeforeOrgCoopRel(orgids, dynamicObject.getDate("bsed"));
        // 生效日期生效的兼岗兼职关系
        List<TeamCoopRelBO> teamCoopRelBOS = longListMap.getOrDefault(boid, new ArrayList<>());

        List<Map<String,Object>> teamCoopRellist = new ArrayList<>();
        teamCoopRelBOS.forEach(teamcooprelbo -> {
            Map<String,Object> map = new HashMap<>();
            map.put("coopTypeId",teamcooprelbo.getCoopTypeId());
            map.put("coopTeamId",teamcooprelbo.getCoopTeamId());
            teamCoopRellist.add(map);
        });
        resultMap.put("teamCoopRelModelList",teamCoopRellist);
        return resultMap;
    }

    /**
     * 根据基础数据fid取组织版本详情
     * @param fid 基础数据fid
     * @return 动态实体
     */
    public DynamicObject getAdminorgByFid(Long fid) {
        // Single-record lookup by version id. The field list covers every field the result maps
        // read, so a new key needs its field added here and in getAdminorgChgByFids.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_adminorgdetail");
        QFilter filter = new QFilter("id", "=", fid);
        DynamicObject dynamicObject = helper.queryOriginalOne("id, boid,number,name,parentorg.id, adminorgtype.id,"
                + "belongcompany.id,corporateorg.id,companyarea.id, city.id,workplace.id, tobedisableflag, "
                + "positioning,mainduty,safelevel.id,safetype.id, adminorglayer.id, adminorgfunction.id, "
                + "enable, bsed, bsled", filter);
        return dynamicObject;
    }

    /**
     * 获取配备的中间状态的数据
     *
     * @param orgIdSet 组织id
     * @param bsed 当前组织生效日期
     * @return 原始的兼岗兼职关系
     */
    public static Map<Long, List<TeamCoopRelBO>> getBeforeOrgCoopRel(Set<Long> orgIdSet, Date bsed) {
        // Loads the relation rows for all given orgs and groups them into lists keyed by org.id.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_orgteamcooprel");
        QFilter filter = new QFilter("org", "in", orgIdSet);
        // Rows must have status code 1 or 2, enable "1" and iscurrentversion "0", and their
        // validity range must contain bsed inclusively.
        filter.and("datastatus", "in", new String[]{"1", "2"});
        filter.and("enable", "=", "1");
        filter.and("iscurrentversion", "=", "0");
        filter.and("bsed", "<=", bsed);
        filter.and("bsled", ">=", bsed);

        DynamicObject[] dynamicObjects = serviceHelper.loadDynamicObjectArray(new QFilter[]{filter});
        // The map is presized to the number of orgs, which is the largest number of keys it can
        // receive.
        Map<Long, List<TeamCoopRelBO>> oldOrgTeamCoopRelMap = new HashMap<>(orgIdSet.size());
        for (DynamicObject dynamicObject : dynamicObjects) {
            long orgTeamId = dynamicObject.getLong("org.id");
            long coopTypeId = dynamicObject.getLong("coopreltype.id");
            long coopTeamId = dynamicObject.getLong("cooporgteam.id");
            int index = dynamicObject.getInt("index");
            long boId = dynamicObject.getLong("boid");
            TeamCoopRelBO teamCoopRelBO = new TeamCoopRelBO(orgTeamId, coopTypeId, coopTeamId, index);
            teamCoopRelBO.setBoId(boId);
            // The loaded row is kept on the BO next to the ids copied out of it.
            teamCoopRelBO.setOldTeamCoopRelDyn(dynamicObject);
            // A list with capacity 4 is created on the first row for an org, and putting it back
            // again is harmless for an existing list. For example, rows for orgs 5, 5 and 7 give
            // {5:[r1,r2], 7:[r3]}.
            List<TeamCoopRelBO> teamCoopRelBOS = oldOrgTeamCoopRelMap.get(orgTeamId);
            if (Objects.isNull(teamCoopRelBOS)) {
                teamCoopRelBOS = new ArrayList<>(4);
            }
            teamCoopRelBOS.add(teamCoopRelBO);
            oldOrgTeamCoopRelMap.put(orgTeamId, teamCoopRelBOS);
        }
        return oldOrgTeamCoopRelMap;
    }

    /**
     * 获取配备的中间状态的数据
     *
     * @param boid boid
     * @param bsed boid生效日期
     * @return 关系数据
     */
    public static Map<Long, Long> getEffectAfterOrgCoopRel(Long boid, Date bsed) {
        // Uses the same filter as getBeforeOrgCoopRel for one org, plus initstatus "2", but
        // flattens the result to coopTypeId → coopTeamId.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_orgteamcooprel");
        QFilter filter = new QFilter("org", "=", boid);
        filter.and("datastatus", "in", new String[]{"1", "2"});
        filter.and("enable", "=", "1");
        filter.and("iscurrentversion", "=", "0");
        filter.and("initstatus", "=", "2");
        filter.and("bsed", "<=", bsed);
        filter.and("bsled", ">=", bsed);
        DynamicObject[] dynamicObjects = serviceHelper.loadDynamicObjectArray(new QFilter[]{filter});
        Map<Long, Long> map = new HashMap<>(dynamicObjects.length);
        for (DynamicObject dynamicObject : dynamicObjects) {
            long coopTypeId = dynamicObject.getLong("coopreltype.id");
            long coopTeamId = dynamicObject.getLong("cooporgteam.id");
            // If two rows share a type id, the later row overwrites the earlier one, so each type
            // keeps a single team.
            map.put(coopTypeId,coopTeamId);
        }
        return map;
    }

    /**
     * 查询修改后兼职兼岗关系
     * @param entryid 分录id
     * @param parentboid 上级组织boid
     * @return map
     */
    public static Map<Long, Long> getAfterOrgCoopRel(Long entryid,Long parentboid) {
        // After-change relations are rows in homs_batchentrycoop matched by entryid; the type id
        // is read from the coopreltyp field.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("homs_batchentrycoop");
        QFilter filter = new QFilter("entryid", "=", entryid);
        DynamicObject[] dynamicObjects = serviceHelper.loadDynamicObjectArray(new QFilter[]{filter});
        // The extra 1 in the capacity leaves room for the fixed key added after the loop.
        Map<Long, Long> map = new HashMap<>(dynamicObjects.length + 1);
        for (DynamicObject dynamicObject : dynamicObjects) {
            long coopTypeId = dynamicObject.getLong("coopreltyp.id");
            long coopTeamId = dynamicObject.getLong("cooporgteam.id");
            map.put(coopTypeId,coopTeamId);
        }
        // 将系统添加的默认所属兼职关系上级组织放入兼职关系map中
        map.put(1010L,parentboid);
        return map;
    }
}
