/*
 * Collects and checks the collaboration relations on a batch organization adjustment bill.
 * queryAndBuildCheckData reads the bill's rows and sorts them into added, parent-change and
 * info-change groups. It also queries the effective relations, the in-progress relations from
 * bills in status B or D, and an effective-date map, and packs all of this into an
 * OrgValidateParametersBean. checkOrgDisabled and checkSameTypeCollaborationUnique check the team
 * status of each row and look for repeated relation types. checkCollaborationCycle turns the bill
 * rows, effective data and in-progress data into CycleCheckBean records, each with a target, a
 * parent, a type and a date range. It then runs a stack-based walk from each bill record and
 * returns every chain that leads back to its starting organization over overlapping dates.
 */
package kd.hr.homs.business.service.helper;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.DateUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.hr.hbp.business.dao.factory.HRBaseDaoFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.homs.business.service.helper.bean.CycleCheckBean;
import kd.hr.homs.business.service.orgbatch.OrgValidateParametersBean;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckDto;

import org.apache.commons.collections4.CollectionUtils;

/**
 * All members are static and the class keeps no mutable state, so the helper is used without an
 * instance.
 */
public class OrgBatchValidateHelper {

    private static final String BSED = "bsed";
    private static final String BSLED = "bsled";

    /**
     * These three values are the keys of the inner map built by checkOrgDisabled: disabled by this
     * bill, already disabled, and being disabled by another in-progress bill.
     */
    public final static String OWN_BILL_DISABLE = "own_bill_disable";
    public final static String DISABLE ="disable";
    public final static String DISABLEING = "disableing";

    public final static HRBaseServiceHelper ORGBATCHCHGBILL_HELPER = new HRBaseServiceHelper("homs_orgbatchchgbill");

    public final static HRBaseServiceHelper BATCHORGENTITY_HELPER = new HRBaseServiceHelper("homs_batchorgentity");

    public final static HRBaseServiceHelper ORGTEAMCOOPREL_HELPER = new HRBaseServiceHelper("haos_orgteamcooprel");

    public final static HRBaseServiceHelper ADMIN_ORG_TEAM_HELPER = new HRBaseServiceHelper("haos_adminorgteam");

    public final static HRBaseServiceHelper ADMIN_ORG = new HRBaseServiceHelper("haos_adminorgdetail");

    private static final Log LOG = LogFactory.getLog(OrgBatchValidateHelper.class);
    public static final String COOP_REL_ENTRY_ENTITY = "cooprelentryentity";
    private static final String ADMINORG = "adminorg";
    /**
     * 协作组织字段编码
     */
    private static final String COOP_ORG_TEAM = "cooporgteam";
    /**
     * 批量调整单组织协作实体关系类型编码
     */
    private static final String COOPRELTYP = "coopreltyp";
    /**
     * 组织协作关系实体协作关系类型编码
      */
    private static final String COOP_REL_TYPE = "coopreltype";
    /**
     * 新增组织1010
     */
    public final static Long ADD = 1010L;
    /**
     * 调整上级组织1020
     */
    public final static Long PARENT = 1020L;
    /**
     * 变更信息1030
     */
    public final static Long INFO = 1030L;
    /**
     * 撤销协作关系
     */
    public final static Long DELETE = 1040L;

    /**
     * 变动事由字段
     */
    public final static String CHANGESCENE_ID = "changescene.orgchangetype.id";

    private static final String COOPRELTYP_ID = "coopreltyp.id";

    private static final String COOPORGTEAM_BOID = "cooporgteam.boid";

    /**
     * Far-future date parsed once when the class loads; checkCollaborationCycle uses it as the
     * open end of every bill and in-progress range, and as the start date when no effective date
     * is given.
     */
    private static Date DEFAULT_END_DATE = DateUtils.parseDateTime("2999-12-31", "yyyy-MM-dd");

    /**
     * 获取单据中的组织协作关系并分类，即新增、上级、变更信息
     * @param entity 实体
     * @param billId 单据id
     * @param effectdate 生效日期
     * @param entryentityDisable 停用的组织
     * @return 校验所需的参数
     */
    public static OrgValidateParametersBean queryAndBuildCheckData(DynamicObject entity, Long billId, Date effectdate, List<Long> entryentityDisable){
        long start = System.currentTimeMillis();
        // Loads every row of the bill, together with its collaboration sub-entries, in a single
        // query keyed by billid.
        DynamicObject[] datas = BATCHORGENTITY_HELPER
                .query("name,sequence,changescene,adminorg,cooprelentryentity.coopreltyp,cooprelentryentity.cooporgteam,cooprelentryentity.cooprelteamclass",
                        new QFilter[]{new QFilter("billid", "=", billId)});
        // Rows are split by change-scene type id; rows with any other scene, such as 1040, appear
        // in none of the three lists and so are left out of allEntity.
        List<DynamicObject> entryentityAdd = Arrays.stream(datas).filter(dynamicObject1 -> ADD.equals(dynamicObject1.getLong(CHANGESCENE_ID))).collect(Collectors.toList());
        List<DynamicObject> entryentityParent = Arrays.stream(datas).filter(dynamicObject1 -> PARENT.equals(dynamicObject1.getLong(CHANGESCENE_ID))).collect(Collectors.toList());
        List<DynamicObject> entryentityInfo = Arrays.stream(datas).filter(dynamicObject1 -> INFO.equals(dynamicObject1.getLong(CHANGESCENE_ID))).collect(Collectors.toList());
        // The capacity guesses about eight collaboration sub-entries per row (<< 3); it only
        // presizes the list and does not limit it.
        List<DynamicObject> coopRelEntryEntity = Lists.newArrayListWithCapacity((entryentityAdd.size() + entryentityParent.size() + entryentityInfo.size()) << 3);
        List<DynamicObject> allEntity =  Lists.newArrayListWithCapacity(entryentityAdd.size() + entryentityParent.size() + entryentityInfo.size());
        allEntity.addAll(entryentityAdd);
        allEntity.addAll(entryentityParent);
        allEntity.addAll(entryentityInfo);
        for (DynamicObject dynamicObject : allEntity) {
            DynamicObjectCollection cooprelentryentity = dynamicObject.getDynamicObjectCollection(COOP_REL_ENTRY_ENTITY);
            coopRelEntryEntity.addAll(cooprelentryentity);
        }
        // Relation type ids from every sub-entry on the bill; they narrow the effective-data query
        // to relevant types only.
        List<Long> typeList = coopRelEntryEntity.stream().map(dy-> dy.getLong(COOPRELTYP_ID)).collect(Collectors.toList());
        // When the entity being validated is itself a batch-org row, its on-screen sub-entries may
        // not be saved yet, so their types are added as well.
        if(entity.getDataEntityType().getName().contains("homs_batchorgentity")){
            DynamicObjectCollection dynamicObjectCollection = entity.getDynamicObjectCollection(COOP_REL_ENTRY_ENTITY);
            List<Long> currentPageCoopType = dynamicObjectCollection.stream()
                    .map(dy -> dy.getLong(COOPRELTYP_ID)).collect(Collectors.toList());
            typeList.addAll(currentPageCoopType);
        }
        long step1End = System.currentTimeMillis();
        Date today = new Date();
        // 先查询出batch单中的所有有效的协作信息
        DynamicObject[] effectiveData = queryEffectiveData(ORGTEAMCOOPREL_HELPER, typeList, formatDate(today), formatDate(effectdate == null ? today : effectdate));
        long step2End = System.currentTimeMillis();

        Long[] needCheckSence = new Long[]{PARENT, INFO, DELETE};
        // 查询出当前所有报呈批的批量组织调整的组织协作
        List<OrgBatchCheckDto> orgBatchCheckDtos = OrgBatchBillCheckHelper.queryBillOrgList();
        // Maps each admin-org boid to the number of a pending bill that holds it; if two bills
        // share a boid, the later DTO in the list wins.
        Map<Long, String> orgBoidToBillNo = Maps.newHashMapWithExpectedSize(orgBatchCheckDtos.size());
        for (OrgBatchCheckDto dto : orgBatchCheckDtos) {
            orgBoidToBillNo.put(dto.getAdminOrgBoid(), dto.getBillNo());
        }

        // In-progress relations are rows of bills in status B or D whose change type is parent
        // change, info change or revoke.
        DynamicObject[] inProgressDataAll = HRBaseDaoFactory.getInstance("homs_cooprelquery")
                .query("changetype,homs_orgbatchchgbill.effdt,coopreltyp,cooporgteam,adminorg,homs_orgbatchchgbill.billstatus",
                        new QFilter[]{new QFilter("homs_orgbatchchgbill.billstatus", "in", new String[]{"B", "D"}),new QFilter("changetype", "in", needCheckSence)});
        // The returned map is keyed by collaboration detail id and gives the effective date of the
        // bill that holds it; packageInProgressData uses it to date in-progress records.
        Map<Long, Date> effdtMap = getLongDateMap(needCheckSence, inProgressDataAll);
        // Revoke rows (1040) are kept apart so that checkOrgDisabled can treat their orgs as being
        // disabled; all other rows feed the cycle check.
        List<DynamicObject> inProgressDeleteData = Arrays.stream(inProgressDataAll).filter(dynamicObject1 -> DELETE.equals(dynamicObject1.getLong("changetype.id"))).collect(Collectors.toList());
        List<DynamicObject> inProgressData = Arrays.stream(inProgressDataAll).filter(dynamicObject1 -> !DELETE.equals(dynamicObject1.getLong("changetype.id"))).collect(Collectors.toList());
        long step3End = System.currentTimeMillis();
        OrgValidateParametersBean orgValidateParametersBean = new OrgValidateParametersBean(entity, allEntity, entryentityAdd, entryentityParent, entryentityInfo, entryentityDisable, effectiveData);
        orgValidateParametersBean.setInProgressData(inProgressData);
        orgValidateParametersBean.setInProgressDeleteData(inProgressDeleteData);
        orgValidateParametersBean.setEffectdate(effectdate);
        orgValidateParametersBean.setAllCoopRelEntryEntity(coopRelEntryEntity);
        orgValidateParametersBean.setEffdtMap(effdtMap);
        orgValidateParametersBean.setOrgBoidToBillNo(orgBoidToBillNo);
        // Four elapsed-time logs in milliseconds: loading the bill rows, the effective query, the
        // in-progress queries, and building the bean.
        LOG.info(String.format("==queryAndBuildCheckData== step1:%s", step1End - start));
        LOG.info(String.format("==queryAndBuildCheckData== step2:%s", step2End - step1End));
        LOG.info(String.format("==queryAndBuildCheckData== step3:%s", step3End - step2End));
        LOG.info(String.format("==queryAndBuildCheckData== step4:%s", System.currentTimeMillis() - step3End));
        return orgValidateParametersBean;
    }

    /**
     * Runs raw SQL on the hr route over the bill header, the bill entry and the collaboration
     * detail table, limited to status B or D and change types 1020 and 1030.
     */
    private static Map<Long, Date> getLongDateMap(Long[] needCheckSence, DynamicObject[] inProgressDataAll) {
        StringBuilder selectSql = new StringBuilder();
        selectSql.append("select A.feffdt,C.fdetailid ,B.FCHANGETYPEID,C.fentryid from t_homs_orgchgbill A INNER JOIN t_homs_orgchgbillentry B on A.fid= B.Fid INNER JOIN t_homs_orgchgbillcoop C on B.fentryid=C.fentryid");
        selectSql.append(" where A.fbillstatus in ('B','D') and B.FCHANGETYPEID IN (");
        selectSql.append("1020,1030");
        selectSql.append(")");
        Map<Long, Date> effdtMap = Maps.newHashMap();
        // The row callback fills effdtMap directly, so the method returns the same map the
        // callback writes to; a detail id seen twice keeps the last date read.
        HRDBUtil.query(new DBRoute("hr"), selectSql.toString(), null, rs->{
            while(rs.next()){
                Date effdt = rs.getDate("feffdt");
                long entryid = rs.getLong("fdetailid");
                effdtMap.put(entryid, effdt);
            }

            return effdtMap;
        });
        return effdtMap;
    }

    /**
     * 按分录名称分类协作组织的停用情况：本单停用、已停用、停用中
     * @param entryEntity
     * @param disableEntity
     * @param inProgressDeleteData
     * @return
     */
    public static Map<String, Map<String, List<DynamicObject>>> checkOrgDisabled(List<DynamicObject> entryEntity, List<Long> disableEntity, List<DynamicObject> inProgressDeleteData){
        // The result is keyed by row name and maps to up to three lists keyed by OWN_BILL_DISABLE,
        // DISABLE and DISABLEING; rows with the same name overwrite each other.
        Map<String, Map<String, List<DynamicObject>>> result = Maps.newHashMapWithExpectedSize(3);
        if (CollectionUtils.isEmpty(entryEntity)){
            return result;
        }
        // Holds the admin-org boids of in-progress revoke rows; it stays null when there are none,
        // and the per-team check below is then skipped.
        Set<Long> inProgressDeleteIds = null;
        if (CollectionUtils.isNotEmpty(inProgressDeleteData)){
            inProgressDeleteIds = inProgressDeleteData.stream().map(dy-> dy.getLong("adminorg.boid")).collect(Collectors.toSet());
        }
        // One query for all current-version team records referenced by the rows, keyed by id and
        // looked up by the sub-entry's team boid.
        Map<Long, DynamicObject> coopOrgTeamMaps = getCurrentCoopData(entryEntity);
        for (DynamicObject dynamicObject : entryEntity) {
            List<DynamicObject> disableEdByOwnBill = Lists.newArrayListWithCapacity(entryEntity.size());
            List<DynamicObject> disabledList = Lists.newArrayListWithCapacity(entryEntity.size());
            List<DynamicObject> alreadyDisabledList = Lists.newArrayListWithCapacity(inProgressDeleteData.size());
            Map<String, List<DynamicObject>> preResult = Maps.newHashMapWithExpectedSize(3);
            DynamicObjectCollection coops = dynamicObject.getDynamicObjectCollection(COOP_REL_ENTRY_ENTITY);
            // Each sub-entry is tested against all three conditions separately, so one sub-entry
            // can appear in more than one list.
            for (DynamicObject coop : coops) {
                if (CollectionUtils.isNotEmpty(disableEntity)){
                    LOG.info(String.format("==checkOrgDisabled==disableEntity:%s", disableEntity));
                    if (disableEntity.contains(coop.getLong(COOPORGTEAM_BOID))){
                        disableEdByOwnBill.add(coop);
                    }
                }
                // The own-bill check above runs before this lookup, so a sub-entry with no current
                // team record can still be counted as disabled by this bill, yet is skipped for
                // the other two checks.
                DynamicObject nowCoop = coopOrgTeamMaps.get(coop.getLong(COOPORGTEAM_BOID));
                if (nowCoop == null) {
                    LOG.info(String.format("==checkOrgDisabled== cooporgteam.boid:%s", coop.getLong(COOPORGTEAM_BOID)));
                    continue;
                }
                // An enable value of "0" on the current team record means the team is already
                // disabled.
                if ("0".equals(nowCoop.getString("enable"))){
                    disabledList.add(coop);
                }
                // Compares the team record's own id with the revoke orgs' boids; a match means
                // another pending bill is disabling that team.
                if (inProgressDeleteIds != null){
                    LOG.info(String.format("==checkOrgDisabled==inProgressDeleteIds:%s", inProgressDeleteIds));
                    long teamId = nowCoop.getLong("id");
                    LOG.info(String.format("==checkOrgDisabled==teamId:%s", teamId));
                    if (inProgressDeleteIds.contains(teamId)){
                        alreadyDisabledList.add(coop);
                    }
                }
            }
            if (CollectionUtils.isNotEmpty(disableEdByOwnBill)){
                preResult.put(OWN_BILL_DISABLE, disableEdByOwnBill);
            }
            if(CollectionUtils.isNotEmpty(disabledList)){
                preResult.put(DISABLE, disabledList);
            }
            if(CollectionUtils.isNotEmpty(alreadyDisabledList)){
                preResult.put(DISABLEING, alreadyDisabledList);
            }
            // Every row gets an entry, even one whose inner map is empty because none of its
            // sub-entries were flagged.
            result.put(dynamicObject.getString("name"), preResult);
        }
        return result;
    }

    /**
     * Collects the distinct team boids from all sub-entries and loads the current-version team
     * records that carry those ids.
     */
    private static Map<Long, DynamicObject> getCurrentCoopData(List<DynamicObject> entryEntity) {
        Set<Long> coopOrgTeamIds = Sets.newHashSetWithExpectedSize(entryEntity.size() << 2);
        for (DynamicObject dynamicObject : entryEntity) {
            DynamicObjectCollection coops = dynamicObject.getDynamicObjectCollection(COOP_REL_ENTRY_ENTITY);
            for (DynamicObject coop : coops) {
                coopOrgTeamIds.add(coop.getLong(COOPORGTEAM_BOID));
            }
        }
        QFilter filter = new QFilter("iscurrentversion", "=", "1");
        DynamicObject[] coopOrgTeamDys = ADMIN_ORG_TEAM_HELPER.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", coopOrgTeamIds), filter});
        // Keyed by id so that checkOrgDisabled can find a team by the boid stored on a sub-entry.
        Map<Long, DynamicObject> coopOrgTeamMaps = Arrays.stream(coopOrgTeamDys).collect(Collectors.toMap(dy -> dy.getLong("id"), dy-> dy));
        return coopOrgTeamMaps;
    }

    /**
     * 校验协作关系分录中是否存在协作关系类型相同的重复数据。
     * @param entity
     * @return 重复的明细数据
     */
    public static Set<DynamicObject> checkSameTypeCollaborationUnique(DynamicObject entity){
        DynamicObjectCollection cooprelentryentity = entity.getDynamicObjectCollection(COOP_REL_ENTRY_ENTITY);
        Set<DynamicObject> result = Sets.newHashSetWithExpectedSize(cooprelentryentity.size());
        // Groups sub-entries by relation type id; for example types 7, 7, 9 give groups {7: two
        // rows, 9: one row}.
        Map<Long, List<DynamicObject>> coopRelTypMap = cooprelentryentity.stream()
                .collect(Collectors.groupingBy(item -> item.getLong(COOPRELTYP_ID), Collectors.toList()));
        for (List<DynamicObject> value : coopRelTypMap.values()) {
            // Only groups with more than one row count, and only the first row of each is
            // reported; for 7, 7, 9 the result holds one row.
            if (value.size() > 1){
                // 同一协作关系类型出现多次，记录其中第一条
                result.add(value.get(0));
            }
        }
        return result;
    }


    /**
     * 检查批量编辑中是否存在循环，防止组织互为上级。
     * @param toBeCheckEntity 需要核查的分录
     * @param allEntity 单据中的所有分录
     * @param effectdate 生效日期
     * @return 形成循环的协作关系栈
     */

    public static List<Deque<CycleCheckBean>> checkCollaborationCycle(List<DynamicObject> toBeCheckEntity,
                                                                      List<DynamicObject> allEntity, Date effectdate, List<Long> deleteEntity, boolean checkNew, DynamicObject[] effctiveData, List<DynamicObject> inProgressData, Map<Long, Date> effdtMap) {
        // With nothing to check, an empty list is returned and no query or packaging runs.
        if (CollectionUtils.isEmpty(toBeCheckEntity)){
            return new ArrayList<>(1);
        }

        long start = System.currentTimeMillis();
        int parentRowSize = toBeCheckEntity.size();

        List<Deque<CycleCheckBean>> result = Lists.newArrayListWithCapacity(parentRowSize);
        // The name suggests today, but this is the far-future end date, used as the end of every
        // bill and in-progress range.
        Date today = DEFAULT_END_DATE;
        // Cut to midnight so that range comparisons are done at day level; a null date falls back
        // to the far-future date.
        effectdate = effectdate == null? today: formatDate(effectdate);

        // Every row on the bill becomes a CycleCheckBean here, whatever its change type, dated
        // from the effective date to the far-future end.
        List<CycleCheckBean> otherTwoEntityCoopRel = packageOtherCoopRelData(allEntity, effectdate ,today);
        // 将对应的coopRelEntryEntity 都分类出来
        Map<DynamicObject, List<DynamicObject>> coopRelEntryEntityMap = Maps.newHashMapWithExpectedSize(parentRowSize);
        // Rows with no admin org are skipped and produce no records to check.
        for (DynamicObject dynamicObject : toBeCheckEntity) {
            DynamicObjectCollection coopRelEntryEntity = dynamicObject.getDynamicObjectCollection(COOP_REL_ENTRY_ENTITY);
            DynamicObject org1 = dynamicObject.getDynamicObject(ADMINORG);
            if (org1 == null){
                continue;
            }
            // A copy is used so that name and id can be overwritten without changing the loaded
            // org; the copy also serves as the map key.
            DynamicObject orgDyn = new DynamicObject(org1.getDynamicObjectType());
            HRDynamicObjectUtils.copy(org1, orgDyn);

            orgDyn.set("name",dynamicObject.getString("name"));
            // The id is taken from the bill row, not the org, while boid stays that of the org, so
            // cycle matching by boid is unaffected.
            orgDyn.set("id", dynamicObject.getLong("id"));
            coopRelEntryEntityMap.put(orgDyn, coopRelEntryEntity);
        }

        // Holds one record per collaboration sub-entry of the rows being checked; each becomes a
        // start point for the cycle walk.
        List<CycleCheckBean> currentBillData = Lists.newArrayListWithCapacity(parentRowSize << 3);
        packageCurrentBillData(effectdate, coopRelEntryEntityMap, today, currentBillData);

        // 清空未生效和生效中的数据，只核查单据中的数据
        if (checkNew){
            // With checkNew set, relations from effective and other in-progress data are ignored
            // and only the bill's own records form the graph.
            inProgressData = null;
            effctiveData = null;
        }

        // This one list starts as the value of both effectiveDataList and inProgressDataList;
        // effective records are added straight into it, while in-progress data gets a new list of
        // its own.
        List<CycleCheckBean> emptyList = new ArrayList<>(1);
        List<CycleCheckBean> effectiveDataList = emptyList;

        boolean effectiveDataNotNull = effctiveData != null && effctiveData.length > 0;
        if (effectiveDataNotNull) {
            // Effective relations whose target org already appears on this bill are dropped, so
            // the bill's version replaces the stored one and no org is counted twice.
            List<Long> currentBillOrgId = findWillFailureDateInEffectiveDate(currentBillData, otherTwoEntityCoopRel);

            packageEffectiveData(effctiveData, effectiveDataList, currentBillOrgId);
        }

        boolean inProgressDataNotNull = CollectionUtils.isNotEmpty(inProgressData);
        List<CycleCheckBean> inProgressDataList = emptyList;

        // Returns the list passed in when there is no in-progress data, and a newly filled list
        // otherwise.
        inProgressDataList = packageInProgressData(today, inProgressData, inProgressDataNotNull, inProgressDataList, effdtMap);

        // The merged list contains bill records, effective records, in-progress records and
        // all-row records, in that order; records touching a revoked org are then removed from it
        // before the walk.
        List<CycleCheckBean> allDataList = uninData(effectiveDataList, effectiveDataNotNull, currentBillData, inProgressDataNotNull, inProgressDataList, otherTwoEntityCoopRel);

        // 如果子行中包含在撤销数据中，不用判断循环。
        removeDeleteData(deleteEntity, allDataList);

        long min = System.currentTimeMillis();
        // Cycles are searched only from the bill's records, but each step may go through any
        // record in the merged list.
        checkCycle(result, currentBillData, allDataList);
        LOG.info(String.format("==checkCollaborationCycle== prepareTime:%s", min - start));
        LOG.info(String.format("==checkCollaborationCycle== checkCycleTime:%s", System.currentTimeMillis() - min));
        return result;
    }


    /**
     * Gathers the target org boids of both bill record lists; the same boid can appear more than
     * once, and only list membership is used.
     */
    private static List<Long> findWillFailureDateInEffectiveDate(List<CycleCheckBean> currentBillData, List<CycleCheckBean> otherTwoEntityCoopRel) {
        List<Long> currentBillOrgId = Lists.newArrayListWithCapacity(otherTwoEntityCoopRel.size() + currentBillData.size());
        for (CycleCheckBean currentBillDatum : currentBillData) {
            currentBillOrgId.add(currentBillDatum.getCheckTarget().getLong("boid"));
        }
        for (CycleCheckBean currentBillDatum : otherTwoEntityCoopRel) {
            currentBillOrgId.add(currentBillDatum.getCheckTarget().getLong("boid"));
        }
        // 剔除掉在单据中的数据，否则会出现重复，导致核查产生影响
        return currentBillOrgId;
    }

    /**
     * Turns stored effective relations into records that keep their own start and end dates, cut
     * to midnight, so that time overlap is tested against real validity.
     */
    private static void packageEffectiveData(DynamicObject[] effctiveData, List<CycleCheckBean> effectiveDataList, List<Long> currentBillOrgId) {
        List<DynamicObject> effectList = Arrays.asList(effctiveData)
                .stream()
                .filter(dynamicObject1 -> dynamicObject1.get("org") != null).collect(Collectors.toList());
        for (DynamicObject dynamicObject : effectList) {
            DynamicObject org = dynamicObject.getDynamicObject("org");
            // Skipped when the bill already carries a record for this target org.
            if (currentBillOrgId.contains(org.getLong("boid"))){
                continue;
            }
            // 数据源中存在部分数据无法获取到父级和类型，做剔除，因为肯定不是循环
            DynamicObject parent = dynamicObject.getDynamicObject("cooporgteam");
            DynamicObject type = dynamicObject.getDynamicObject("coopreltype");
            if (parent== null || type == null){
                continue;
            }
            CycleCheckBean cycleCheckBean = new CycleCheckBean();
            cycleCheckBean.setBsed(formatDate(dynamicObject.getDate("bsed")));
            cycleCheckBean.setBsled(formatDate(dynamicObject.getDate("bsled")));
            cycleCheckBean.setCheckTarget(org);
            cycleCheckBean.setParent(parent);
            cycleCheckBean.setCoopType(type);
            cycleCheckBean.setDataSource("effectiveData");
            effectiveDataList.add(cycleCheckBean);
        }
    }

    /**
     * Uses boid on both sides; a record is removed when either its target or its parent is a
     * revoked org, which breaks any chain through that org.
     */
    private static void removeDeleteData(List<Long> deleteOrgBoid, List<CycleCheckBean> allDataList) {
        if (CollectionUtils.isEmpty(deleteOrgBoid)){
            return;
        }
        List<CycleCheckBean> deleteCoopRel = new ArrayList<>(16);
        for (CycleCheckBean bean : allDataList) {
            DynamicObject parent = bean.getParent();
            // Assumes each record has a parent; every packaging method only creates records with a
            // non-null parent.
            if (deleteOrgBoid.contains(bean.getCheckTarget().getLong("boid")) || deleteOrgBoid.contains(parent.getLong("boid"))){
                deleteCoopRel.add(bean);
            }
        }
        if (CollectionUtils.isNotEmpty(deleteCoopRel)){
            allDataList.removeAll(deleteCoopRel);
        }
    }

    /**
     * Groups every record by relation type id, since cycles are only sought among relations of the
     * same type.
     */
    private static void checkCycle(List<Deque<CycleCheckBean>> result, List<CycleCheckBean> currentBillData, List<CycleCheckBean> allDataList) {
        Map<Long, List<CycleCheckBean>> coopRelTypeMap = allDataList
                .stream().collect(Collectors.groupingBy(item -> item.getCoopType().getLong("id"), Collectors.toList()));

        // Each bill record is walked from separately, so a cycle of two bill records can be
        // reported twice, once from each side.
        for (CycleCheckBean coopData : currentBillData) {
            Long coopreltypId = coopData.getCoopType().getLong("id");
            List<CycleCheckBean> sameCoopTypeList = coopRelTypeMap.get(coopreltypId);
            if (CollectionUtils.isEmpty(sameCoopTypeList)){
                continue;
            }
            // The same-type records are grouped by target boid, so the parents of an org are found
            // by looking up that org's boid.
            Map<Long, List<CycleCheckBean>> coopInfoByTime = sameCoopTypeList.stream().collect(Collectors.groupingBy(item -> item.getCheckTarget().getLong("boid"),
                    Collectors.toList()));
            Deque<CycleCheckBean> cycleStack = getCycleStack(coopInfoByTime, coopData);
            if (cycleStack != null){
                result.add(cycleStack);
            }
        }
    }

    /**
     * Records made from this list are marked currentBill, the same as those from
     * packageCurrentBillData, but keep the loaded admin org without the name and id changes.
     */
    private static List<CycleCheckBean> packageOtherCoopRelData(List<DynamicObject> otherTwoEntity, Date effectDate, Date today) {
        if (CollectionUtils.isNotEmpty(otherTwoEntity)){
            List<CycleCheckBean> otherTwoEntityCoopRel = Lists.newArrayListWithCapacity(otherTwoEntity.size() << 3);
            for (DynamicObject dynamicObject : otherTwoEntity) {
                DynamicObject adminOrg = dynamicObject.getDynamicObject(ADMINORG);
                if(adminOrg == null){
                    continue;
                }
                DynamicObjectCollection coopRelEntryEntity = dynamicObject.getDynamicObjectCollection(COOP_REL_ENTRY_ENTITY);
                for (DynamicObject coop : coopRelEntryEntity) {
                    if (coop.getDynamicObject(COOP_ORG_TEAM)  == null || coop.getDynamicObject(COOPRELTYP) == null) {
                        continue;
                    }
                    CycleCheckBean cycleCheckBean = new CycleCheckBean();
                    // Uses the bill's effective date as start and the far-future date as end, so
                    // the relation is treated as valid from then on.
                    cycleCheckBean.setBsed(effectDate);
                    cycleCheckBean.setBsled(today);
                    cycleCheckBean.setCheckTarget(adminOrg);
                    cycleCheckBean.setParent(coop.getDynamicObject(COOP_ORG_TEAM));
                    cycleCheckBean.setCoopType(coop.getDynamicObject(COOPRELTYP));
                    cycleCheckBean.setDataSource("currentBill");
                    otherTwoEntityCoopRel.add(cycleCheckBean);
                }
            }
            return otherTwoEntityCoopRel;
        }
        return new ArrayList<>(0);
    }


    /**
     * Turns relations from other pending bills into records dated from that bill's effective date
     * to the far-future end.
     */
    private static List<CycleCheckBean> packageInProgressData(Date today, List<DynamicObject> inProgressData, boolean inProgressDataNotNull, List<CycleCheckBean> inProgressDataList, Map<Long, Date> effdtMap) {
        if (inProgressDataNotNull){
            inProgressDataList = Lists.newArrayListWithCapacity(inProgressData.size());
            for (DynamicObject inProgressDatum : inProgressData) {
                DynamicObjectCollection cooprelentryentity = inProgressDatum.getDynamicObjectCollection(COOP_REL_ENTRY_ENTITY);
                DynamicObject org = inProgressDatum.getDynamicObject(ADMINORG);
                if (HRObjectUtils.isEmpty(org)) {
                    continue;
                }
                DynamicObject orgDyn = new DynamicObject(org.getDynamicObjectType());
                HRDynamicObjectUtils.copy(org, orgDyn);
                // The id of the org copy is replaced by its boid.
                orgDyn.set("id",org.getLong("boid"));
                for (DynamicObject dynamicObject : cooprelentryentity) {
                    DynamicObject parent = dynamicObject.getDynamicObject("cooporgteam");
                    DynamicObject type = dynamicObject.getDynamicObject("coopreltyp");
                    // Only sub-entries found in effdtMap are used, which limits them to bills of
                    // change type 1020 or 1030 in status B or D, as read by the SQL.
                    if (parent != null && type != null && effdtMap.get(dynamicObject.getLong("id")) != null) {
                        DynamicObject newParent = new DynamicObject(parent.getDynamicObjectType());
                        HRDynamicObjectUtils.copy(parent, newParent);
                        newParent.set("id",org.getLong("boid"));
                        CycleCheckBean cycleCheckBean = new CycleCheckBean();
                        // The date comes from the pending bill, not from this bill, so a relation
                        // that starts later can still overlap the current range.
                        cycleCheckBean.setBsed(formatDate(effdtMap.get(dynamicObject.getLong("id"))));
                        cycleCheckBean.setBsled(today);
                        cycleCheckBean.setCheckTarget(orgDyn);
                        cycleCheckBean.setParent(newParent);
                        cycleCheckBean.setCoopType(type);
                        cycleCheckBean.setDataSource("inProgress");
                        inProgressDataList.add(cycleCheckBean);
                    }
                }
            }
        }
        return inProgressDataList;
    }

    /**
     * Each sub-entry missing its team or type is skipped because it has no parent edge to follow.
     */
    private static void packageCurrentBillData(Date effectdate, Map<DynamicObject, List<DynamicObject>> coopRelEntryEntityMap, Date today, List<CycleCheckBean> currentBillData) {
        // 前端传入的组织协作信息转为CycleCheckBean
        for (Map.Entry<DynamicObject, List<DynamicObject>> dynamicObjectListEntry : coopRelEntryEntityMap.entrySet()) {
            List<CycleCheckBean> cycleCheckBeans = Lists.newArrayListWithCapacity(dynamicObjectListEntry.getValue().size());
            DynamicObject org = dynamicObjectListEntry.getKey();
            for (DynamicObject dynamicObject : dynamicObjectListEntry.getValue()) {
                if (dynamicObject.getDynamicObject("cooporgteam") != null && dynamicObject.getDynamicObject("coopreltyp") != null){
                    CycleCheckBean cycleCheckBean = new CycleCheckBean();
                    cycleCheckBean.setBsed(effectdate);
                    cycleCheckBean.setBsled(today);
                    cycleCheckBean.setCheckTarget(org);
                    cycleCheckBean.setParent(dynamicObject.getDynamicObject("cooporgteam"));
                    cycleCheckBean.setCoopType(dynamicObject.getDynamicObject("coopreltyp"));
                    cycleCheckBean.setDataSource("currentBill");
                    cycleCheckBeans.add(cycleCheckBean);
                }
            }
            currentBillData.addAll(cycleCheckBeans);
        }
    }

    /**
     * The size is worked out first only to presize the list; empty or skipped sources add nothing.
     */
    private static List<CycleCheckBean> uninData(List<CycleCheckBean> effctiveDataList, boolean effctiveDataNotNull, List<CycleCheckBean> currentBillData, boolean inProgressDataNotNull, List<CycleCheckBean> inProgressDataList, List<CycleCheckBean> twoOtherDataList) {
        int size = currentBillData.size();
        if (effctiveDataNotNull){
            size += effctiveDataList.size();
        }
        if (inProgressDataNotNull) {
            size += inProgressDataList.size();
        }
        boolean twoOtherDataNotNull = CollectionUtils.isNotEmpty(twoOtherDataList);
        if (twoOtherDataNotNull){
            size += twoOtherDataList.size();
        }
        List<CycleCheckBean> allDataList = Lists.newArrayListWithCapacity(size);
        allDataList.addAll(currentBillData);
        if (effctiveDataNotNull) {
            allDataList.addAll(effctiveDataList);
        }
        if (inProgressDataNotNull) {
            allDataList.addAll(inProgressDataList);
        }
        if (twoOtherDataNotNull){
            allDataList.addAll(twoOtherDataList);
        }
        return allDataList;
    }

    /**
     * Walks parent links with an explicit stack instead of recursion, following only edges whose
     * date ranges overlap. For example, bill record A→B and stored record B→A with overlapping
     * dates: pop A→B, parent B yields B→A, whose target B is not A, so A→B and B→A are pushed. Pop
     * B→A, parent A yields A→B, whose target equals A, so B→A is pushed and the stack is returned.
     */
    public static Deque<CycleCheckBean> getCycleStack(Map<Long,List<CycleCheckBean>> coopInfoByTime, CycleCheckBean coopData) {


        Deque<CycleCheckBean> stack = new ArrayDeque<>();
        stack.push(coopData);

        // Boid of the start org; meeting it again as the target of a parent record closes the
        // loop.
        Long orgBoId = coopData.getCheckTarget().getLong("boid");
        // Each record is expanded at most once per call, which ends the walk on graphs that loop
        // without going through the start org.
        Set<CycleCheckBean> visited = Sets.newHashSetWithExpectedSize(coopInfoByTime.size());
        boolean hasCycle = false;
        // 判断是否有重复的时间段，如果有取得重复的时间
        long[] overlappingDate = new long[2];
        // The loop ends when the stack runs empty, which means no cycle was found, or as soon as a
        // cycle is found.
        while (!stack.isEmpty() && !hasCycle) {
            //预判断是否已形成循环，一旦发生闭环，所有记录入栈并退出
            CycleCheckBean current = stack.pop();

            // Popping the start record clears the overlap window, so the first comparison uses the
            // start record's own dates.
            if (current == coopData) {
                overlappingDate = new long[2];
            }
            //找到当前节点的双亲
            Long parentId = current.getParent().getLong("boid");
            // Parent records are those whose target boid equals this record's parent boid; with
            // none, the branch ends here.
            List<CycleCheckBean> parents = coopInfoByTime.getOrDefault(parentId, new ArrayList<>(0));
            for (CycleCheckBean parent : parents) {
                // 当前checkBean的上级未遍历过&&有时间重叠，移入当前节点继续循环遍历栈。
                if (visited.add(parent) && hasTimeOverlapping(current, parent, overlappingDate)) {
                    // The stack then holds the path from the start record to the record that
                    // closes the loop, with that last record on top.
                    if (orgBoId.equals(parent.getCheckTarget().getLong("boid"))) {
                        //双亲和自己相同，判定为循环，将此条记录压栈并退出循环
                        hasCycle = true;
                        stack.push(current);
                        break;
                    } else {
                        //双亲不同，将当前节点和父节点压栈，并在下一轮循环中继续
                        stack.push(current);
                        // The current record goes back under its parent so that the path stays on
                        // the stack while the parent branch is explored.
                        stack.push(parent);
                    }
                }
            }
        }
        // A null result means no cycle was found from this record.
        return hasCycle ? stack : null;
    }

    /**
     * Tests whether two closed date ranges overlap, both ends included, and on overlap narrows the
     * shared window to the intersection.
     */
    private static boolean hasTimeOverlapping(CycleCheckBean current, CycleCheckBean dynamicObject, long[] overlappingDate){
        long currentStart = current.getBsed().getTime();
        long currentEnd = current.getBsled().getTime();
        long dyStart = dynamicObject.getBsed().getTime();
        long dyEnd = dynamicObject.getBsled().getTime();
        // 已有重叠时间段时，以重叠时间段作为当前区间继续比较
        if (overlappingDate[0] != 0 && overlappingDate[1] != 0) {
            // Once a window exists, later steps are compared with it rather than with the current
            // record's own dates, so a cycle needs one shared period across the whole chain.
            currentStart = overlappingDate[0];
            currentEnd = overlappingDate[1];
        }
        // For example, current [10, 20] and candidate [15, 30] overlap, and the window becomes
        // [15, 20]; a candidate of [21, 30] against [10, 20] does not overlap.
        boolean result = dyEnd >= currentStart && dyStart <= currentEnd;
        if (result) {
            // The window is stored in the array passed in by the caller, so getCycleStack sees the
            // narrowed range on the next comparison.
            Long repeatTimeStart = Math.max(currentStart, dyStart);
            Long repeatTimeEnd = Math.min(currentEnd, dyEnd);
            overlappingDate[0] = repeatTimeStart;
            overlappingDate[1] = repeatTimeEnd;
        }
        return result;
    }

    /**
     * Finds enabled collaboration relations of the given types whose validity starts by the first
     * date and lasts at least until the second.
     */
    public static DynamicObject[] queryEffectiveData(HRBaseServiceHelper serviceHelper, List<Long> reportcoreltypeIds, Date today, Date effectdate) {
        // 数据状态 启用 启用 + 未生效
        QFilter enableFilter = new QFilter("enable","=","1");
        QFilter typeFilter = new QFilter("coopreltype","in",reportcoreltypeIds);
        // Data status 1 or 2 together with iscurrentversion 0 selects the version rows rather than
        // the current-version row.
        QFilter statusFilter = new QFilter("datastatus","in",new String[]{"1", "2"}).and(new QFilter("iscurrentversion","=","0"));
        // With today and the bill's effective date as bounds, only relations valid throughout that
        // whole span are returned.
        QFilter dateFilter = new QFilter("bsed","<=",today).and(new QFilter("bsled",">=", effectdate));
        return serviceHelper.query("id,bsed,bsled,cooporgteam,cooporgteam.id,cooporgteam.boid,cooporgteam.number,cooporgteam.name,org,org.id,org.boid,org.number,org.name,coopreltype,coopreltype.id,coopreltype.name,coopreltype.number"
                , new QFilter[]{enableFilter, typeFilter, statusFilter, dateFilter});
    }


    /**
     * Removes the time of day by formatting to yyyy-MM-dd and parsing back, which gives midnight
     * in the default time zone.
     */
    public static Date formatDate(Date date){
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        try {
            return format.parse(format.format(date));
        } catch (ParseException e) {
            LOG.error(e);
            // On a parse failure the error is logged and the current time is returned, time of day
            // included.
            return new Date();
        }
    }


    /**
     * Runs one query per entity type for the ids that the base-data filter allows for the given
     * org; an empty collection gives an empty map.
     */
    public static Map<String, Set<Long>> getBaseDataIdsByHrOrgBuID(Collection<String> entityTypes, long orgId) {
        HashMap<String, Set<Long>> result=Maps.newHashMapWithExpectedSize(entityTypes.size());
        entityTypes.forEach(entityType->{
            HRBaseServiceHelper helper=new HRBaseServiceHelper(entityType);
            result.put(entityType, Arrays.stream(helper.query("id", new QFilter[]{BaseDataServiceHelper.getBaseDataFilter(entityType, orgId)}))
                    .map(dy->dy.getLong("id")).collect(Collectors.toSet()));
        });
        return result;
    }
}
