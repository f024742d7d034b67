/*
 * Checks that the effective date of a non-add organisation change row is not earlier than the
 * dates it depends on. These are the parent's establishment date for parent adjustments, the
 * latest current effective date of the adjusted org info, and the first effective date of each
 * collaboration team. check reads each date from the row or from helper queries and adds one
 * CalibratorBean per failed rule. getCoopOrgInfo pairs the fetched teams with their rows and
 * returns those that start after the effective date.
 */
package kd.hr.homs.business.service.orgfast;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.login.utils.DateUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.helper.AdminOrgFastChgHelper;
import kd.hr.homs.business.service.helper.OrgBatchBillCheckHelper;
import kd.hr.homs.business.service.validcommon.IOrgBatchBillCheckService;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckCacheModel;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckDto;
import kd.hr.homs.common.enums.EntryEntityEnum;
import kd.hr.homs.common.model.CalibratorBean;

/**
 * 文 件 名 ：FastOrgEffectDateCheckServiceImpl
 * 描    述 ：生效日期校验
 */
public class FastOrgEffectDateCheckServiceImpl implements IOrgBatchBillCheckService {

    @Override
    public List<CalibratorBean> check(DynamicObject targetObject, OrgBatchCheckCacheModel cacheModel) {
        List<CalibratorBean> result = Lists.newArrayListWithCapacity(3);
        String changeType = cacheModel.getChangeType();
        // 新增时不验证
        if(HRStringUtils.equals(changeType, EntryEntityEnum.addEntry.getChangeType())){
            // Add rows skip every date rule.
            return result;
        }

        // 当前变动生效日期
        Date effdt = targetObject.getDate("effdt");
        // 上级行政组织的成立日期
        Date effectDateOfParent = targetObject.getDate("parentorg.establishmentdate");

        // The parent rule applies only to parent adjustments and is skipped when the parent has no
        // establishment date. All rules below call effdt.before, so the row must carry an
        // effective date.
        if(HRStringUtils.equals(changeType, EntryEntityEnum.parentEntry.getChangeType()) && !Objects.isNull(effectDateOfParent)) {
            // Date.before is strict, so an effective date on the same day as the establishment
            // date passes.
            if(effdt.before(effectDateOfParent)){
                CalibratorBean calibratorBean = new CalibratorBean("FastOrgEffectDateCheckServiceImpl_1",
                        "组织调整生效日期不能早于上级行政组织的成立日期%s，请修改", new Object[]{DateUtils.formatDate(effectDateOfParent)});
                result.add(calibratorBean);
            }
        }

        // 组织信息判断
        Map<Long, Date> orgIdBsedMap = Maps.newHashMapWithExpectedSize(16);
        // The map is keyed by boid with the row's bsed as its value, and the result is read back
        // by the same boid. If no date comes back for it, this rule is skipped.
        Long orgBoId = targetObject.getLong("adminorg.boid");
        orgIdBsedMap.put(orgBoId, targetObject.getDate("adminorg.bsed"));
        // 当前信息行的最新生效日期
        Map<Long, Date> orgInfoLatestBsedMap = OrgBatchBillCheckHelper.getOrgInfoLatestBsed(orgIdBsedMap);
        Date lastEffect = orgInfoLatestBsedMap.get(orgBoId);
        if(!Objects.isNull(lastEffect) && effdt.before(lastEffect)){
            CalibratorBean calibratorBean = new CalibratorBean("FastOrgEffectDateCheckServiceImpl_2",
                    "组织调整生效日期不能早于所调整内容当前生效日期%s，请修改", new Object[]{DateUtils.formatDate(lastEffect)});
            result.add(calibratorBean);
        }

        // 协作组织生效日期
        DynamicObjectCollection cooprelentryentity = targetObject.getDynamicObjectCollection("cooprelentryentity");
        // Collects the team id of every collaboration row so that all teams are fetched in one
        // call.
        List<Long> collect = cooprelentryentity.stream()
                .map(coop -> coop.getLong("cooporgteam.id"))
                .collect(Collectors.toList());
        DynamicObject[] coopInfoByIds = AdminOrgFastChgHelper.getCoopInfoByIds(collect);
        List<OrgBatchCheckDto> coopOrgInfo = getCoopOrgInfo(cooprelentryentity, coopInfoByIds, effdt);
        for (OrgBatchCheckDto dto : coopOrgInfo) {
            CalibratorBean calibratorBean = new CalibratorBean("FastOrgEffectDateCheckServiceImpl_3",
                    "组织调整生效日期不能早于协作类型为[%1$s]的协作组织[%2$s]的最早生效日期%3$s，请修改",
                    new Object[]{dto.getOrgCoopTypeName(), dto.getOrgName(), DateUtils.formatDate(dto.getOrgBsed())});
            result.add(calibratorBean);
        }
        return result;
    }

    /**
     * Returns one DTO per fetched team whose first effective date is after effdt. Each DTO carries
     * that date, the team name and the collaboration type name taken from the matching row.
     */
    public static List<OrgBatchCheckDto> getCoopOrgInfo(DynamicObjectCollection cooprelentryentity, DynamicObject[] dynamicObjects, Date effdt) {
        // Maps each fetched team id to the row that references it; if several rows reference the
        // same team, the last one in the collection wins.
        Map<Long, DynamicObject> itToCooprels = Maps.newHashMapWithExpectedSize(cooprelentryentity.size());
        for (DynamicObject dy : dynamicObjects) {
            for (DynamicObject dyc : cooprelentryentity) {
                if (dyc.getLong("cooporgteam.id") == dy.getLong("id")) {
                    itToCooprels.put(dy.getLong("id"), dyc);
                }
            }
        }

        List<OrgBatchCheckDto> result =  Lists.newArrayListWithCapacity(10);
        for (DynamicObject dy : dynamicObjects) {
            Date coopBsed = dy.getDate("firstbsed");
            String coopOrgName = dy.getString("name");
            // For example, a team whose first effective date is one day after effdt is reported,
            // while one starting on effdt itself is not. Teams without a first effective date are
            // ignored.
            if (coopBsed != null && effdt.before(coopBsed)) {
                OrgBatchCheckDto dto = new OrgBatchCheckDto();
                dto.setOrgBsed(coopBsed);
                dto.setOrgName(coopOrgName);
                // The type name comes from the row paired with this team in the map built above.
                dto.setOrgCoopTypeName(itToCooprels.get(dy.getLong("id")).getString("coopreltyp.name"));
                result.add(dto);
            }
        }
        return result;
    }


}
