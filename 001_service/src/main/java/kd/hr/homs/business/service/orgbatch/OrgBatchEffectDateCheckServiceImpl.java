/*
 * Checks the effective date of an org batch-adjustment bill against dates held for each row, and
 * returns one CalibratorBean message per violation. check first calls initOrgInfo, which fills two
 * instance fields from the cache model's enabled org list: the latest effective date for each org
 * business id, and the cooperating orgs whose first effective date is after the bill date. It then
 * walks every entry collection except the disable entry and runs four checks on each row, all
 * adding to one result list. The fields are overwritten on each call, so the row checks rely on
 * initOrgInfo having run earlier in the same call, and concurrent calls on one instance would mix
 * their state.
 */
package kd.hr.homs.business.service.orgbatch;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.login.utils.DateUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.common.constants.TeamCoopRelConstants;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.helper.OrgBatchBillCheckHelper;
import kd.hr.homs.business.service.validcommon.IOrgBatchBillCheckService;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckCacheModel;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckDto;
import kd.hr.homs.common.enums.EntryEntityEnum;
import kd.hr.homs.common.model.CalibratorBean;

/**
 * @Description 校验各页签组织的生效日期是否合法：不能早于本组织成立日期、上级组织成立日期、组织当前生效日期及协作组织的最早生效日期
 */
public class OrgBatchEffectDateCheckServiceImpl implements IOrgBatchBillCheckService {

    /**
     * Maps an org business id to its current latest effective date; empty when no enabled org had
     * a non-null, non-zero boid.
     */
    private Map<Long, Date> orgInfoLatestBsedMap;
    /**
     * Cooperating-org records already limited to those whose first effective date is after the
     * bill date, so any record for an entry id is itself a violation.
     */
    private List<OrgBatchCheckDto> coopOrgInfo;


    @Override
    public List<CalibratorBean> check(DynamicObject targetObject, OrgBatchCheckCacheModel cacheModel) {
        Date effdt = targetObject.getDate("effdt");
        // Going through the formatted string drops the time of day, so the checks compare whole
        // calendar dates; LocalDate.parse needs an ISO yyyy-MM-dd string here.
        LocalDate localEffdt = LocalDate.parse(DateUtils.formatDate(effdt));
        //组装管理范围内组织信息
        initOrgInfo(cacheModel.getOwnEnableOrgList(), effdt);
        // Maps each entry key to the tab display name used as the %1$s message argument.
        Map<String, String> multiEntryNameMap = OrgBatchBillCheckHelper.assembleMultiEntryName();
        List<CalibratorBean> result = new ArrayList<>();
        List<String> entryKeys = EntryEntityEnum.getEntryKeys();
        for (String entryKey : entryKeys) {
            // Disable-entry rows are skipped entirely, so none of the four checks applies to them.
            if (HRStringUtils.equals(entryKey, EntryEntityEnum.disableEntry.getEntryKey())) {
                continue;
            }
            DynamicObjectCollection orgColl = targetObject.getDynamicObjectCollection(entryKey);
            String entryName = multiEntryNameMap.get(entryKey);
            // The four checks run independently, so a single row can collect several messages.
            for (DynamicObject dynamicObject : orgColl) {
                //当前页签组织的生效日期不能早于组织自身的成立日期
                checkEstablishmentdate(entryName, localEffdt, dynamicObject, result);
                //当前页签组织的生效日期不能早于上级组织的成立日期
                checkParentOrgEstablishmentdate(entryName, entryKey, localEffdt, dynamicObject, result);
                //当前页签组织的生效日期不能早于组织当前的生效日期
                checkOrgInfoLatestBsed(entryName, entryKey, localEffdt, dynamicObject, result);
                // 当前页签组织不早于协作类型非人员归属的协作组织的最早生效日期
                checkCoopOrgEstablishmentdate(entryName, entryKey, dynamicObject, result);
            }
        }
        return result;
    }

    private void checkEstablishmentdate(String entryName, LocalDate localEffdt, DynamicObject dynamicObject, List<CalibratorBean> result) {
        String localEstablishmentdate = DateUtils.formatDate(dynamicObject.getDate("establishmentdate"));
        String originalName = null;
        if (dynamicObject.get("adminorg") instanceof DynamicObject) {
            originalName = dynamicObject.getDynamicObject("adminorg").getString("name");
        }
        // For example, bill date 2024-03-01 and establishment date 2024-03-05 add a message
        // showing 2024-03-05; equal dates pass.
        if (localEffdt.isBefore(LocalDate.parse(localEstablishmentdate))) {
            result.add(new CalibratorBean("OrgBatchEffectDateCheckServiceImpl_1", "[%1$s]页签下[%2$s]：组织调整生效日期不能早于本行政组织的成立日期%3$s，请修改",
                    new Object[]{entryName, originalName != null ? originalName : dynamicObject.get("name"), localEstablishmentdate}));
        }
    }

    private void checkParentOrgEstablishmentdate(String entryName, String entryKey, LocalDate localEffdt,  DynamicObject dynamicObject, List<CalibratorBean> result) {
        //组织信息修改页签不校验上级组织的成立日期
        if (HRStringUtils.equals(entryKey, EntryEntityEnum.infoEntry.getEntryKey())) {
            return;
        }
        String originalName = null;
        if (dynamicObject.get("adminorg") instanceof DynamicObject) {
            originalName = dynamicObject.getDynamicObject("adminorg").getString("name");
        }
        //上级行政组织的成立日期
        Date effectDateOfParent = dynamicObject.getDate("parentorg.establishmentdate");
        // The parent's establishment date is read through the dotted path
        // parentorg.establishmentdate on the row itself.
        String effectDateOfParentStr = DateUtils.formatDate(effectDateOfParent);
        //上级组织无成立日期时不校验
        if(effectDateOfParentStr != null && localEffdt.isBefore(LocalDate.parse(effectDateOfParentStr))){
            result.add(new CalibratorBean("OrgBatchEffectDateCheckServiceImpl_2", "[%1$s]页签下[%2$s]：组织调整生效日期不能早于上级行政组织的成立日期%3$s，请修改",
                new Object[]{entryName, originalName != null ? originalName : dynamicObject.get("name"), effectDateOfParentStr}));
        }
    }

    private void checkOrgInfoLatestBsed(String entryName, String entryKey, LocalDate localEffdt, DynamicObject dynamicObject, List<CalibratorBean> result) {
        //如果当前页签是增机构页签，没有自身组织的生效日期修改
        if (HRStringUtils.equals(entryKey, EntryEntityEnum.addEntry.getEntryKey())) {
            return;
        }
        String originalName = null;
        if (dynamicObject.get("adminorg") instanceof DynamicObject) {
            originalName = dynamicObject.getDynamicObject("adminorg").getString("name");
        }

        // The row's org is looked up by adminorg.boid, the same key initOrgInfo used to build
        // orgInfoLatestBsedMap.
        Long orgBoId = dynamicObject.getLong("adminorg.boid");
        String lastEffectStr = DateUtils.formatDate(orgInfoLatestBsedMap.get(orgBoId));
        // Orgs with no formatted latest date are not compared, so this check adds nothing for
        // them.
        if(HRStringUtils.isNotEmpty(lastEffectStr)){
            LocalDate lastEffect = LocalDate.parse(lastEffectStr);
            //当前页签组织的生效日期不能早于组织当前的生效日期
            if(localEffdt != null && localEffdt.isBefore(lastEffect)){
                // For example, a current effective date of 2024-06-01 with bill date 2024-05-15
                // adds a message showing 2024-06-01.
                result.add(new CalibratorBean("OrgBatchEffectDateCheckServiceImpl_3", "[%1$s]页签下[%2$s]：组织调整生效日期不能早于所调整内容当前生效日期%3$s，请修改",
                        new Object[]{entryName, originalName != null ? originalName : dynamicObject.get("name"), lastEffectStr}));

            }
        }

    }

    /**
     * 当前行页签组织的生效日期不早于协作类型非人员归属的协作组织的最早生效日期。
     * @param entryName 页签名称
     * @param entryKey 当前页签标识
     * @param dynamicObject 页签当前行实体属性
     * @param result 校验结果
     */
    private void checkCoopOrgEstablishmentdate(String entryName, String entryKey, DynamicObject dynamicObject, List<CalibratorBean> result) {
        // 增机构页签不校验
        if (HRStringUtils.equals(entryKey, EntryEntityEnum.addEntry.getEntryKey())) {
            return;
        }
        String originalName = null;
        if (dynamicObject.get("adminorg") instanceof DynamicObject) {
            originalName = dynamicObject.getDynamicObject("adminorg").getString("name");
        }
        // Matched against the entryid column of homs_batchentrycoop, which getCoopOrgInfo copied
        // into each record.
        Long entryId = dynamicObject.getLong("id");
        // No date comparison is needed because getCoopOrgInfo already filtered by date; each
        // matching record adds its own message, so a row with two late cooperating orgs gets two.
        for (OrgBatchCheckDto dto : coopOrgInfo) {
            if (!entryId.equals(dto.getEntryId())) {
                continue;
            }
            // Reports the cooperating org's first effective date, as %5$s, as the earliest allowed
            // date.
            String coopBesdStr = DateUtils.formatDate(dto.getOrgBsed());
            result.add(new CalibratorBean("OrgBatchEffectDateCheckServiceImpl_4",
                    "[%1$s]页签下[%2$s]：组织调整生效日期不能早于协作类型为[%3$s]的协作组织[%4$s]的最早生效日期%5$s，请修改",
                    new Object[]{entryName, originalName != null ? originalName : dynamicObject.get("name"), dto.getOrgCoopTypeName(),
                            dto.getOrgNameObj(), coopBesdStr}));
        }
    }

    private void initOrgInfo(List<OrgBatchCheckDto> ownEnableOrgList, Date effdt) {
        Map<Long, Date> orgIdBsedMap = Maps.newHashMapWithExpectedSize(16);
        // Sized to the org list, since each record adds its entry id.
        Set<Long> entryIdSet = Sets.newHashSetWithExpectedSize(ownEnableOrgList.size());

        for (OrgBatchCheckDto dto : ownEnableOrgList) {
            Long orgBoId = dto.getOrgBoId();
            if (!Objects.isNull(orgBoId) && orgBoId != 0) {
                orgIdBsedMap.put(orgBoId, effdt);
            }
            entryIdSet.add(dto.getEntryId());
        }
        // When no usable business id remains, both fields are reset to empty collections without
        // any query, so the latest-date and cooperating-org checks report nothing on this call.
        if (CollectionUtils.isEmpty(orgIdBsedMap)) {
            orgInfoLatestBsedMap = Maps.newHashMapWithExpectedSize(1);
            coopOrgInfo = Lists.newArrayListWithCapacity(1);
        } else {
            // Every map value is the same bill date, passed with each org id to the latest-date
            // query.
            orgInfoLatestBsedMap = OrgBatchBillCheckHelper.getOrgInfoLatestBsed(orgIdBsedMap);
            coopOrgInfo = getCoopOrgInfo(entryIdSet, effdt);
        }

    }

    /**
     * 查询各分录下协作类型非人员归属的协作组织，
     * 返回最早生效日期晚于调整生效日期的协作组织信息
     *
     * @param entryIdSet 分录id集合
     * @param effdt 调整生效日期
     * @return 生效日期晚于调整生效日期的协作组织信息
     */
    public static List<OrgBatchCheckDto> getCoopOrgInfo(Set<Long> entryIdSet, Date effdt) {
        List<OrgBatchCheckDto> result = Lists.newArrayListWithCapacity(10);
        HRBaseServiceHelper entryHelper = new HRBaseServiceHelper("homs_batchentrycoop");
        // The filter limits rows to the bill's entry ids and excludes the affiliation cooperation
        // type, so that type can never cause a message.
        QFilter entryFilter = new QFilter("entryid", "in", entryIdSet);
        // 排除人员归属类型的协作关系
        entryFilter.and(new QFilter("coopreltyp", "<>", TeamCoopRelConstants.AFFILIATION_ID));
        // Only the four fields read below are fetched.
        DynamicObjectCollection coopOrgColl = entryHelper.queryOriginalCollection(
                "entryid,cooporgteam.firstbsed,cooporgteam.name,coopreltyp.name", new QFilter[]{entryFilter});
        // The outer loop over entry ids groups the results by the set's iteration order; each
        // fetched row matches at most one id, so no record is duplicated.
        for(Long entryId : entryIdSet){
            for (DynamicObject dy : coopOrgColl) {
                Long coopEntryId = dy.getLong("entryid");
                Date coopBsed = dy.getDate("cooporgteam.firstbsed");
                Object coopOrgName = dy.get("cooporgteam.name");
                // 调整生效日期早于协作组织最早生效日期时记录
                if (entryId.equals(coopEntryId) && Objects.nonNull(coopBsed) && effdt.before(coopBsed)) {
                    OrgBatchCheckDto dto = new OrgBatchCheckDto();
                    dto.setEntryId(coopEntryId);
                    dto.setOrgBsed(coopBsed);
                    dto.setOrgNameObj(coopOrgName);
                    dto.setOrgCoopTypeName(dy.getString("coopreltyp.name"));
                    result.add(dto);
                }
            }
        }
        // May be empty; the caller stores it in coopOrgInfo, where the row check finds records by
        // entry id.
        return result;
    }

}
