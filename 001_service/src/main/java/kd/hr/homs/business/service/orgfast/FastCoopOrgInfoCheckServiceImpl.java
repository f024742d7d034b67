/*
 * Checks the cooperation entries of one fast org-change target and returns CalibratorBean errors,
 * or an empty list when there are no entries. check loads effective cooperation relations from the
 * org team cooperation entity, and pending-bill rows through plain SQL, and splits each source
 * into affiliation edges and cooperation edges. Depending on the change type, it runs
 * affiliationCheck for parent cycles and cooprelCheck on each entry for cooperation cycles. Each
 * entry is also checked for a cooperation org that is disabled, either in the database or in a
 * pending disable bill, and for a repeated relation type. Cycle detection itself is done by
 * OrgBatchBillCheckHelper.containsCycle.
 */
package kd.hr.homs.business.service.orgfast;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Date;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.helper.OrgBatchBillCheckHelper;
import kd.hr.homs.business.service.validcommon.CycleOrgBean;
import kd.hr.homs.business.service.validcommon.IOrgBatchBillCheckService;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckCacheModel;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckConstants;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckDto;
import kd.hr.homs.common.constants.batchchg.OrgBatchChgBillConstants;
import kd.hr.homs.common.enums.EntryEntityEnum;
import kd.hr.homs.common.model.CalibratorBean;

/**
 * 单个快速转组织校验 - 组织协作
 */
public class FastCoopOrgInfoCheckServiceImpl implements IOrgBatchBillCheckService {

    /**
     * Errors are collected into one list and never thrown. One entry can add several messages, one
     * for each rule it fails, and messages appear in entry order.
     */
    @Override
    public List<CalibratorBean> check(DynamicObject targetObject, OrgBatchCheckCacheModel cacheModel) {
        List<CalibratorBean> result = Lists.newArrayListWithCapacity(10);
        DynamicObjectCollection cooprelentryColl = targetObject.getDynamicObjectCollection("cooprelentryentity");
        // With no cooperation entries there is nothing to check, so the method returns before any
        // query runs.
        if (CollectionUtils.isEmpty(cooprelentryColl)) {
            return result;
        }
        String changeType = cacheModel.getChangeType();
        Long orgBoId = targetObject.getLong("adminorg.boid");
        Date effectDate = targetObject.getDate("effdt");
        // 组织数据
        List<CycleOrgBean> adminAffiliationList = Lists.newArrayListWithExpectedSize(10);
        List<CycleOrgBean> adminCoopList = Lists.newArrayListWithExpectedSize(10);
        List<CycleOrgBean> adminCycleOrgList = queryAdminCoopOrgColl(effectDate);
        // Rows of type 1010 go to the affiliation list that affiliationCheck reads. Every other
        // type goes to the list that cooprelCheck groups by type.
        adminCycleOrgList.forEach(coop -> {
            // 从库过滤归属行政组织，内存中区分
            if (1010L == coop.getCoopTypeId().longValue()) {
                adminAffiliationList.add(coop);
            } else {
                adminCoopList.add(coop);
            }
        });
        // 在途单据组织数据
        List<CycleOrgBean> billAffiliationList = Lists.newArrayListWithExpectedSize(10);
        // This call fills billAffiliationList as a side effect while returning the cooperation
        // rows, so it must run before affiliationCheck reads that list.
        List<CycleOrgBean> billCoopList = queryBillOrgCoopList(billAffiliationList);
        // 校验行政归属
        if (HRStringUtils.equals(changeType, EntryEntityEnum.parentEntry.getChangeType())) {
            // The parent-cycle check runs only for the parent-entry change type.
            affiliationCheck(targetObject, adminAffiliationList, billAffiliationList, result);
        }
        // 协作组织的boid集合
        Set<Long> cooporgBoIdSet = cooprelentryColl.stream()
            .map(dy -> dy.getLong("cooporgteam.boid"))
            .collect(Collectors.toSet());
        // 在库组织下停用的boid
        Set<Long> disableOrgBoIdSet = OrgBatchBillCheckHelper.queryDisableOrgBoIdSet(cooporgBoIdSet, effectDate);
        // 在途单据的停用的组织的boid和在途单据编号的映射关系
        Map<Long, String> orgIdBillNoMap = cacheModel.getBillOrgList().stream()
            .filter(dto -> OrgBatchChgBillConstants.CHANGE_TYPE_DISABLE.equals(dto.getChangeTypeId()))
            .collect(Collectors.toMap(OrgBatchCheckDto::getAdminOrgBoid, OrgBatchCheckDto::getBillNo, (v1, v2) -> v2));

        // 同一协作关系类型不可重复
        Set<Long> coopreltypIdSet = Sets.newHashSetWithExpectedSize(cooprelentryColl.size() * 3);
        // The checks for each entry have no early exit. For example, an org that is disabled in
        // the database and also disabled in a pending bill produces both messages for that entry.
        cooprelentryColl.forEach(dy -> {
            DynamicObject coopreltypDy = dy.getDynamicObject("coopreltyp");
            String coopreltypName = coopreltypDy.getString("name");
            DynamicObject cooporgteamDy = dy.getDynamicObject("cooporgteam");
            Long cooporgId = cooporgteamDy.getLong("id");
            Long cooporgBoId = dy.getLong("cooporgteam.boid");
            String cooporgteamName = cooporgteamDy.getString("name");
            // disableOrgBoIdSet comes from one query covering the boids of all entries, so each
            // entry only does a set lookup.
            if (disableOrgBoIdSet.contains(cooporgBoId)) {
                result.add(new CalibratorBean("FastCoopOrgInfoCheckServiceImpl_3", "[%s]对应的协作组织[%s]已停用，请修改", new Object[]{coopreltypName, cooporgteamName}));
            }
            // orgIdBillNoMap holds only pending bills of the disable change type. If two such
            // bills disable the same boid, the merge keeps the later one, so the message names a
            // single bill.
            if (orgIdBillNoMap.containsKey(cooporgBoId)) {
                result.add(new CalibratorBean("FastCoopOrgInfoCheckServiceImpl_4", "[%s]对应的协作组织[%s]在在途单据[%s]中已停用，请修改", new Object[]{coopreltypName, cooporgteamName, orgIdBillNoMap.get(cooporgBoId)}));
            }
            // 重复的协作关系校验
            if (!coopreltypIdSet.add(coopreltypDy.getLong("id"))) {
                // Set.add returns false for a type already seen. With types X, Y, X, only the
                // third entry reports a repeat, and the first X passes.
                result.add(new CalibratorBean("FastCoopOrgInfoCheckServiceImpl_5", "[%s]协作关系出现重复，请修改", new Object[]{coopreltypName}));
            }
            // Builds an edge from the target org's boid to the cooperation org's id, dated by the
            // target's effective date. The same edge is tested against both effective data and
            // pending data.
            CycleOrgBean cycleOrg = OrgBatchBillCheckHelper.assembleCycleOrg(orgBoId, cooporgId, effectDate);
            // Cooperation cycles are checked only for parent-entry and info-entry changes.
            if (HRStringUtils.equals(changeType, EntryEntityEnum.parentEntry.getChangeType()) ||
                    HRStringUtils.equals(changeType, EntryEntityEnum.infoEntry.getChangeType())) {
                cooprelCheck(cycleOrg, dy, adminCoopList, billCoopList, result);
            }
        });
        return result;
    }


    /**
     * 校验行政归属变化成环
     *
     * @param targetObject          目标dy
     * @param adminAffiliationList  生效的关系
     * @param billAffiliationList   在在途单据中的关系
     * @param result                输出错误结果
     */
    public static void affiliationCheck(DynamicObject targetObject, List<CycleOrgBean> adminAffiliationList,
                                        List<CycleOrgBean> billAffiliationList, List<CalibratorBean> result) {
        // The check against effective data builds its edge from boids, while the check against
        // pending bills below builds it from ids.
        Long orgBoId = targetObject.getLong("adminorg.boid");
        Long parentBoId = targetObject.getLong("parentorg.boid");
        Date effectDate = targetObject.getDate("effdt");
        CycleOrgBean adminBean = OrgBatchBillCheckHelper.assembleCycleOrg(orgBoId, parentBoId, effectDate);
        // 以行政组织id为键，上级组织的集合为值
        Map<Long, List<CycleOrgBean>> adminAffiliationMap = adminAffiliationList.stream()
                .collect(Collectors.groupingBy(CycleOrgBean::getOrgId, Collectors.toList()));
        // Grouping by org id gives each org its list of parent edges, and containsCycle walks that
        // map from adminBean. A non-empty deque means a cycle was found; null or empty means none.
        Deque<CycleOrgBean> adminCycleOrgs = OrgBatchBillCheckHelper.containsCycle(adminBean, adminAffiliationMap, true);
        if (!CollectionUtils.isEmpty(adminCycleOrgs)) {
            result.add(new CalibratorBean("FastCoopOrgInfoCheckServiceImpl_1", "不能选择自己或自己的下级行政组织为上级行政组织，请修改"));
        }
        Long orgId = targetObject.getLong("adminorg.id");
        Long parentId = targetObject.getLong("parentorg.id");
        CycleOrgBean billBean = OrgBatchBillCheckHelper.assembleCycleOrg(orgId, parentId, effectDate);
        // 以行政组织id为键，上级组织的集合为值
        Map<Long, List<CycleOrgBean>> billAffiliationMap = billAffiliationList.stream()
                .collect(Collectors.groupingBy(CycleOrgBean::getOrgId, Collectors.toList()));
        // 校验行政归属上下级关系成环
        Deque<CycleOrgBean> billCycleOrgs = OrgBatchBillCheckHelper.containsCycle(billBean, billAffiliationMap, false);
        if (!CollectionUtils.isEmpty(billCycleOrgs)) {
            // Each involved bill number is listed once, joined by commas, in HashSet order, which
            // is not fixed.
            Set<String> billNoSet = billCycleOrgs.stream().map(CycleOrgBean::getBillNo).collect(Collectors.toSet());
            String billNoStr = String.join(",", billNoSet);
            result.add(new CalibratorBean("FastCoopOrgInfoCheckServiceImpl_2", "不能选择在途单据[%s]中自己的下级行政组织为上级行政组织，请修改", billNoStr));
        }
    }

    /**
     * 校验组织协作是否成环
     *
     * @param cycleOrg          组织协作关系
     * @param coopOrgDy         组织协作dy
     * @param adminCoopList     已生效的协作数据
     * @param billCoopList      在途单据中的数据
     * @param result            校验结果
     */
    private void cooprelCheck(CycleOrgBean cycleOrg, DynamicObject coopOrgDy, List<CycleOrgBean> adminCoopList,
                              List<CycleOrgBean> billCoopList, List<CalibratorBean> result) {
        Long coopTypeId = coopOrgDy.getLong("coopreltyp.id");
        String coopreltypName = coopOrgDy.getString("coopreltyp.name");
        Map<Long, List<CycleOrgBean>> adminCoopTypeIdBeanMap;
        {
            // 从已生效的组织协作中过滤出该协作关系类型的数据
            adminCoopTypeIdBeanMap = adminCoopList.stream()
                    .collect(Collectors.groupingBy(CycleOrgBean::getCoopTypeId, Collectors.toList()));
            // The grouping is rebuilt on every call, which means once per entry. Only relations of
            // this entry's type take part, so a loop that spans different types is not reported.
            List<CycleOrgBean> adminCycleOrgList = adminCoopTypeIdBeanMap.get(coopTypeId);
            if (!CollectionUtils.isEmpty(adminCycleOrgList)) {
                // 以行政组织id为键，上级组织的集合为值
                Map<Long, List<CycleOrgBean>> adminCoopMap = adminCycleOrgList.stream()
                        .collect(Collectors.groupingBy(CycleOrgBean::getOrgId, Collectors.toList()));
                // Effective relations are keyed by org id.
                Deque<CycleOrgBean> adminCycleOrgs = OrgBatchBillCheckHelper.containsCycle(cycleOrg, adminCoopMap, true);
                if (!CollectionUtils.isEmpty(adminCycleOrgs)) {
                    result.add(new CalibratorBean("FastCoopOrgInfoCheckServiceImpl_6", "[%s]协作关系出现协作循环，请修改", coopreltypName));
                }
            }
        }
        {
            Map<Long, List<CycleOrgBean>> billCoopTypeIdBeanMap;
            // 从在途单据中,过滤协作关系类型
            billCoopTypeIdBeanMap = billCoopList.stream()
                    .collect(Collectors.groupingBy(CycleOrgBean::getCoopTypeId, Collectors.toList()));
            // groupingBy rejects null keys. queryBillOrgCoopList keeps only rows with a non-null
            // type, so this grouping never meets a null key.
            List<CycleOrgBean> billCycleOrgList = billCoopTypeIdBeanMap.get(coopTypeId);
            if (!CollectionUtils.isEmpty(billCycleOrgList)) {
                // 以行政组织boid为键，协作关系的集合为值
                Map<Long, List<CycleOrgBean>> billCoopMap = billCycleOrgList.stream()
                        .collect(Collectors.groupingBy(CycleOrgBean::getOrgBoid, Collectors.toList()));
                // Pending relations are keyed by org boid instead, and their cooperation org is
                // the team boid taken from the joined org team table.
                Deque<CycleOrgBean> billCycleOrgs = OrgBatchBillCheckHelper.containsCycle(cycleOrg, billCoopMap, false);
                if (!CollectionUtils.isEmpty(billCycleOrgs)) {
                    Set<String> billNoSet = billCycleOrgs.stream().map(CycleOrgBean::getBillNo).collect(Collectors.toSet());
                    String billNoStr = String.join(",", billNoSet);
                    result.add(new CalibratorBean("FastCoopOrgInfoCheckServiceImpl_7", "[%s]协作关系和在途单据[%s]的协作关系构成协作循环，请修改", coopreltypName, billNoStr));
                }
            }

        }
    }

    /**
     * 查询 已生效 的组织协作
     * - 可用、数据状态为生效、初始化状态为2、结束日期大于等于校验单据中的生效日期
     *
     * @return List
     */
    public static List<CycleOrgBean> queryAdminCoopOrgColl(Date effectDate) {
        QFilter adminFilter = new QFilter("enable", "=", "1");
        adminFilter.and(new QFilter("datastatus", "in", OrgBatchCheckConstants.DATASTATUS_EFFECT_SET));
        adminFilter.and(new QFilter("initstatus", "=", "2"));
        adminFilter.and(new QFilter("iscurrentversion", "=", Character.valueOf('0')));
        adminFilter.and(new QFilter("bsled", ">=", effectDate));
        HRBaseServiceHelper adminHelper = new HRBaseServiceHelper("haos_orgteamcooprel");
        DynamicObjectCollection orgColl = adminHelper.queryOriginalCollection("org,coopreltype,cooporgteam,bsed,bsled",
                new QFilter[]{adminFilter});
        List<CycleOrgBean> result = Lists.newArrayListWithCapacity(orgColl.size());
        for (DynamicObject dy : orgColl) {
            // The original-collection query returns these reference fields as plain ids, which is
            // why they are read with getLong.
            Long orgId = dy.getLong("org");
            Long coopOrgId = dy.getLong("cooporgteam");
            Long coopTypeId = dy.getLong("coopreltype");
            // Rows that the helper flags as lacking any of the three ids are dropped, so only
            // complete edges reach the grouping.
            if (OrgBatchBillCheckHelper.isMissingOrgId(orgId) || OrgBatchBillCheckHelper.isMissingOrgId(coopOrgId) ||
                    OrgBatchBillCheckHelper.isMissingOrgId(coopTypeId)) {
                continue;
            }
            CycleOrgBean cycleOrg = new CycleOrgBean();
            cycleOrg.setOrgId(orgId);
            cycleOrg.setCoopOrgId(coopOrgId);
            cycleOrg.setCoopTypeId(coopTypeId);
            cycleOrg.setBsed(dy.getDate("bsed"));
            cycleOrg.setBsled(dy.getDate("bsled"));
            result.add(cycleOrg);
        }
        return result;
    }

    /**
     * 查询 在途单据 的组织协作关系
     * 单据状态：B、D
     *
     * @return List
     * @param affiliationList 行政归属
     */
    public static List<CycleOrgBean> queryBillOrgCoopList(List<CycleOrgBean> affiliationList) {
        List<CycleOrgBean> result = Lists.newArrayListWithExpectedSize(10);
        StringBuilder sb = new StringBuilder();
        // The left joins keep every entry of a matching bill. An entry with no cooperation rows
        // still returns one row with null cooperation columns, and such rows feed only the
        // affiliation list.
        sb.append("select a.fbillno,b.fadminorgboid,b.fadminorgid,b.fparentid,c.fteamcoopreltypeid,c.forgteamid,d.fboid ")
                .append(" from t_homs_orgchgbill a ")
                .append(" left join t_homs_orgchgbillentry b on b.fid = a.fid ")
                .append(" left join t_homs_orgchgbillcoop c on c.fentryid = b.fentryid ")
                .append(" left join t_haos_orgteam d on  d.fid = c.forgteamid")
                .append(" where a.fbillstatus in('B','D')");
        // The SQL takes no parameters, so null is passed. Try-with-resources closes the DataSet
        // even if reading a row fails.
        try (DataSet ds = HRDBUtil.queryDataSet("queryBillOrgCoopList",
                new DBRoute("haos"), sb.toString(), null)) {
            Set<Long> orgIdSet = Sets.newHashSetWithExpectedSize(10);
            for (Row data : ds) {
                CycleOrgBean cycleOrg = new CycleOrgBean();
                cycleOrg.setBillNo(data.getString("fbillno"));
                cycleOrg.setOrgId(data.getLong("fadminorgid"));
                cycleOrg.setOrgBoid(data.getLong("fadminorgboid"));
                // The cooperation org is stored by the boid of the joined org team row, not by the
                // team id held in the cooperation row.
                cycleOrg.setCoopOrgId(data.getLong("fboid"));
                cycleOrg.setCoopTypeId(data.getLong("fteamcoopreltypeid"));
                // Only rows that carry a cooperation type become cooperation edges.
                if (cycleOrg.getCoopTypeId() != null) {
                    result.add(cycleOrg);
                }
                // Only one affiliation edge is made per admin org id across all pending bills: the
                // first row seen wins. With no ORDER BY, which bill that is depends on the
                // database's row order.
                if (orgIdSet.add(data.getLong("fadminorgid"))) {
                    CycleOrgBean affiliationOrg = new CycleOrgBean();
                    affiliationOrg.setBillNo(data.getString("fbillno"));
                    affiliationOrg.setOrgId(data.getLong("fadminorgid"));
                    // For affiliation beans the coop org field carries the parent org id, so the
                    // same bean type also models parent edges.
                    affiliationOrg.setCoopOrgId(data.getLong("fparentid"));
                    affiliationList.add(affiliationOrg);
                }
            }
        }
        return result;
    }
}
