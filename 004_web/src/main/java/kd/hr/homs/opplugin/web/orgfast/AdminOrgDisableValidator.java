/*
 * Validates a fast batch disable bill for administrative organizations. It gathers ids, boids and
 * effective dates from every entry row. With these it runs bulk lookups for the latest version
 * dates, people still in post, in-transit bills, current organization rows and enabled children.
 * Each entry row is then checked against six rules. Every failed rule adds its own error to the
 * bill, so one run reports all problems rather than stopping at the first.
 */
package kd.hr.homs.opplugin.web.orgfast;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.login.utils.DateUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.hr.homs.business.service.helper.AdminOrgFastChgHelper;
import kd.hr.homs.business.service.helper.OrgBatchBillCheckHelper;
import kd.hr.homs.business.service.validcommon.BillEntryHelperEnum;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckDto;
import kd.hr.homs.opplugin.web.help.AdminFastChgSaveHelper;

/**
 * @description：行政组织批量停用-快速批量停用-校验
 */
public class AdminOrgDisableValidator extends HRDataBaseValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // Only the first data entity is validated, so the array must hold at least one bill.
        ExtendedDataEntity bill = dataEntities[0];
        orgValidate(bill);
    }

    private void orgValidate(ExtendedDataEntity bill) {
        DynamicObjectCollection entryentityCollection = bill.getDataEntity().getDynamicObjectCollection("entryentity");
        // Base-data checks come first; each returned bean becomes one error message, and
        // validation continues regardless.
        AdminFastChgSaveHelper.baseDataWithBuCheck(bill, entryentityCollection).forEach(bean -> addErrorMessage(bill, bean.getMessage("odc-homs-business")));
        Map<Long, Date> orgIdBsedMap = Maps.newHashMapWithExpectedSize(entryentityCollection.size());
        // 组织本身要停用的boId
        Set<Long> ownDisableBoIdSet = Sets.newHashSetWithExpectedSize(entryentityCollection.size());
        // adminOrgIds
        Set<Long> adminOrgIds = Sets.newHashSetWithExpectedSize(entryentityCollection.size());
        // Builds lookup keys once: adminOrgIds uses adminorg.id, while the date map and
        // own-disable set use adminorg.boid; later checks pick the matching key type.
        entryentityCollection.stream().forEach(dyn -> {
            adminOrgIds.add(dyn.getLong("adminorg.id"));
            orgIdBsedMap.put(dyn.getLong("adminorg.boid"), dyn.getDate("adminorg.bsed"));
            ownDisableBoIdSet.add(dyn.getLong("adminorg.boid"));
        });
        // 获取当前组织最新版本的生效日期
        Map<Long, Date> orgInfoLatestBsedMap = OrgBatchBillCheckHelper.getOrgInfoLatestBsed(orgIdBsedMap);
        // 校验在职人员
        Map<Long, List<String>> orgIdPersonMap = OrgBatchBillCheckHelper.invokePersonService(orgIdBsedMap.keySet(), bill.getDataEntity().getLong("org.id"));
        List<OrgBatchCheckDto> orgBatchCheckDtos = OrgBatchBillCheckHelper.queryBillOrgList();
        // Maps an entry's org id to an in-transit bill whose parent org is that id; when several
        // bills share a parent, the last one in the list is kept.
        Map<Long, OrgBatchCheckDto> parentToInWayChildren = new HashMap<>(16);
        for (OrgBatchCheckDto dto : orgBatchCheckDtos) {
            Long parentOrgBoId = dto.getParentOrgId();
            if (adminOrgIds.contains(parentOrgBoId)) {
                parentToInWayChildren.put(parentOrgBoId, dto);
            }

        }
        // 校验在途单据
        List<Long> inWaryOrgIds = new ArrayList<>();
        Map<Long, OrgBatchCheckDto> orgIdToOrgBatchCheckDto = new HashMap<>(16);
        for (OrgBatchCheckDto dto : orgBatchCheckDtos) {
            if (adminOrgIds.contains(dto.getOrgId())) {
                // Same list, matched on the bill's own org id; the map keeps the last dto per org,
                // while the list may hold an id more than once.
                orgIdToOrgBatchCheckDto.put(dto.getOrgId(), dto);
                inWaryOrgIds.add(dto.getOrgId());
            }
        }
        // Current organization rows keyed by boid, used by adminDisabledCheck to read the stored
        // enable flag.
        Map<Long, DynamicObject> boidToOrg = AdminOrgFastChgHelper.getOrgDyCollectionByIds(new ArrayList<>(ownDisableBoIdSet)).stream().collect(Collectors.toMap(dy -> dy.getLong("boid"), dy -> dy));
        // 获取子组织，不校验停用的组织在途情况
        Map<Long, List<DynamicObject>> parentToChildren = enabledChildren(orgIdBsedMap.keySet());
        // 下级启用中的管理组织
        Map<Long, Set<Long>> parentOrgIdOrgIdSetMap = OrgBatchBillCheckHelper.getParentOrgIdOrgIdSetMap(parentToChildren);
        Map<Long, OrgBatchBillCheckHelper.EnableSubValidate> parentOrg2SubNames = OrgBatchBillCheckHelper.getParentOrg2SubNames(parentToChildren);
        // 主单生效日期
        Date effdtDate = bill.getDataEntity().getDate("effdt");
        // Each entry runs all six checks independently, so one entry can produce several errors.
        for (DynamicObject dy : entryentityCollection) {
            // 行政组织id
            Long orgId = dy.getLong("adminorg.id");
            DynamicObject adminorgDy = dy.getDynamicObject("adminorg");
            String orgNumber = adminorgDy.getString("number");
            String orgName = adminorgDy.getString("name");
            Long orgBoid = adminorgDy.getLong("boid");
            // 停用限制
            adminDisabledCheck(bill, adminorgDy, orgName, boidToOrg);
            //人员在职限制
            personCheck(bill, orgName, orgIdPersonMap.get(adminorgDy.getLong("boid")));
            //在途单据限制
            inWayBillCheck(bill, inWaryOrgIds, orgIdToOrgBatchCheckDto, orgName, orgId);
            //下级启用中的组织限制
            subAdminEnableCheck(bill, ownDisableBoIdSet, orgName, parentOrgIdOrgIdSetMap.get(orgBoid), parentOrg2SubNames.get(orgBoid));
            // 下级管理组织在途限制
            inWayBillSubAdminCheck(bill, orgName, parentToInWayChildren.get(orgId));
            // 生效日期 < 有效版本组织明细-生效日期
            effectDataCheck(bill, effdtDate, orgNumber, orgInfoLatestBsedMap.get(orgBoid));
        }

    }

    /**
     * 主单生效日期不能早于有效版本-生效日期
     *
     * @param effdtDate 主单生效日期
     * @param orgNumber 组织编码
     * @param lastEffect 最新生效的的组织版本生效日期
     */
    private void effectDataCheck(ExtendedDataEntity bill, Date effdtDate, String orgNumber, Date lastEffect) {
        // The comparison is strict; for example, an effdt two days before the latest version date
        // fails, while an equal date passes.
        if (!Objects.isNull(lastEffect) && effdtDate.before(lastEffect)) {
            String message = String.format(Locale.ROOT, ResManager.loadKDString("%1$s：生效日期不能早于所调整内容当前生效日期%2$s，请修改", "AdminOrgDisableValidator_2", "odc-homs-opplugin", new Object[0]), orgNumber, DateUtils.formatDate(lastEffect));
            addErrorMessage(bill, message);
        }
    }

    /**
     * 在途单据子层级管理组织校验: 直接下级管理组织在在途单据中的组织，不允许停用。
     */
    private void inWayBillSubAdminCheck(ExtendedDataEntity bill, String orgName, OrgBatchCheckDto orgBatchCheckDto) {
        // A non-null dto means some in-transit bill has this organization as its parent org.
        if (!Objects.isNull(orgBatchCheckDto)) {
            String message = String.format(Locale.ROOT, ResManager.loadKDString("[%1$s]：在途单据[%2$s]存在其下级组织，不允许停用", "AdminOrgDisableValidator_9", "odc-homs-opplugin", new Object[0]), orgName, orgBatchCheckDto.getBillNo());
            addErrorMessage(bill, message);
        }
    }

    /**
     * 存在下级启用中的管理组织 , 不允许停用
     * @param children 所有的下级
     */
    private void subAdminEnableCheck(ExtendedDataEntity bill, Set<Long> ownDisableBoIdSet, String orgName, Set<Long> children, OrgBatchBillCheckHelper.EnableSubValidate enableSubValidate) {
        // Passes when there are no enabled children, or when every child is also being disabled in
        // this bill; for example, children {5,6} with own set {5,6,7} pass, while children {5,8}
        // fail.
        if (CollectionUtils.isEmpty(children) || ownDisableBoIdSet.containsAll(children)) {
            return;
        }

        String toNow = ResManager.loadKDString("至今", "OrgBatchDisableCheckServiceImpl_9", "odc-homs-business", new Object[0]);
        StringBuilder sb = new StringBuilder();
        // Child names are taken from enableSubValidate and joined with a comma after each name,
        // including the last.
        for (String name : enableSubValidate.getBoidToNames().values()) {
            sb.append(name).append(",");
        }
        // The range starts at the bill effdt; its end shows the "to now" text when it equals
        // OrgBatchBillCheckHelper.lastDate, otherwise it is formatted as yyyy-MM-dd.
        String message = String.format(Locale.ROOT, ResManager.loadKDString("%1$s：[%2$s - %3$s]存在启用中的下级行政组织%4$s 不允许停用，请修改", "AdminOrgDisableValidator_8", "odc-homs-opplugin", new Object[0]), orgName, DateUtils.formatDate(bill.getDataEntity().getDate("effdt"), new Object[]{"yyyy-MM-dd"}), OrgBatchBillCheckHelper.lastDate.equals(enableSubValidate.getEndTime()) ? toNow : DateUtils.formatDate(enableSubValidate.getEndTime(), new Object[]{"yyyy-MM-dd"}), sb.toString());
        addErrorMessage(bill, message);
    }

    /**
     * 存在在途单据 不允许停用
     */
    private void inWayBillCheck(ExtendedDataEntity bill, List<Long> inWaryOrgIds, Map<Long, OrgBatchCheckDto> orgIdToOrgBatchCheckDto, String orgName, Long orgId) {
        // The bill number and entry description come from the dto stored for this org id in
        // orgIdToOrgBatchCheckDto.
        if (!CollectionUtils.isEmpty(inWaryOrgIds) && inWaryOrgIds.contains(orgId)) {
            String message = String.format(Locale.ROOT, ResManager.loadKDString("[%1$s]：已存在单据[%2$s]的[%3$s]中，不允许再次停用", "AdminOrgDisableValidator_7", "odc-homs-opplugin", new Object[0]), orgName, orgIdToOrgBatchCheckDto.get(orgId).getBillNo(), BillEntryHelperEnum.getEntryDescriptionByChangeType(orgIdToOrgBatchCheckDto.get(orgId).getChangeTypeId()));
            addErrorMessage(bill, message);
        }
    }

    /**
     * 人员在职限制
     */
    private void personCheck(ExtendedDataEntity bill, String orgName, List<String> personNames) {
        // Any non-empty name list fails the check; the names themselves are not shown in the
        // message.
        if (!CollectionUtils.isEmpty(personNames)) {
            String message = String.format(Locale.ROOT, ResManager.loadKDString("%s：存在在职人员，不允许停用，请修改", "AdminOrgDisableValidator_6", "odc-homs-opplugin", new Object[0]), orgName);
            addErrorMessage(bill, message);
        }
    }

    /**
     * 行政组织停用限制
     */
    private void adminDisabledCheck(ExtendedDataEntity bill, DynamicObject adminorgDy, String orgName, Map<Long, DynamicObject> boidToOrg) {
        // Reads the enable flag from the current stored row for the entry's boid, not from the
        // entry snapshot; "0" produces the already-disabled error.
        if ("0".equals(boidToOrg.get(adminorgDy.getLong("boid")).getString("enable"))) {
            String message = String.format(Locale.ROOT, ResManager.loadKDString("[%s]：组织已停用，不允许再次停用", "AdminOrgDisableValidator_5", "odc-homs-opplugin", new Object[0]), orgName);
            addErrorMessage(bill, message);
        }
    }


    /**
     * 查询当前生效启用的所有下级组织
     *
     * @param orgIdSet 组织boid
     * @return 按上级组织分组的子组织
     */
    private Map<Long, List<DynamicObject>> enabledChildren(Set<Long> orgIdSet) {
        Map<Long, List<DynamicObject>> parentOrgIdOrgIdSetMap = Maps.newHashMapWithExpectedSize(16);
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        // parentOrgId
        QFilter orgIdFilter = new QFilter("parentorg", "in", orgIdSet);
        orgIdFilter.and(new QFilter("datastatus", "=", "1"));
        orgIdFilter.and(new QFilter("enable", "=", "1"));
        orgIdFilter.and(new QFilter("initstatus", "=", "2"));
        // 排除本身就要停用的组织
        orgIdFilter.and("boid", "not in", orgIdSet);
        DynamicObjectCollection orgColl = serviceHelper.queryOriginalCollection("boid,name,parentorg,bsed,bsled", new QFilter[]{orgIdFilter});
        if (CollectionUtils.isEmpty(orgColl)) {
            // An empty query result yields an empty, modifiable map instead of a grouped one.
            return parentOrgIdOrgIdSetMap;
        }
        // Groups rows by parent org value; parents with no matching children get no key, so
        // callers see null for them.
        return orgColl.stream().collect(Collectors.groupingBy(dy -> dy.getLong("parentorg")));

    }


}
