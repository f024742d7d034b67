/*
 * Checks a bill that enables administrative organizations, adding one error message to the bill
 * for each broken rule rather than stopping at the first. validate does nothing if earlier
 * validators already reported errors; otherwise it passes the first data entity to orgValidate.
 * orgValidate reads the entry rows once to build shared maps keyed by org id, boid and parent id.
 * It then fetches, through helper classes, the latest effective dates, parent type standards,
 * in-progress bills, current org records, sibling names and cooperation orgs. Six per-row checks
 * and one bill-wide in-progress check then run against those maps.
 */
package kd.hr.homs.opplugin.web.orgfast;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.login.utils.DateUtils;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.common.constants.MultiLangEnum;
import kd.hr.haos.common.constants.masterdata.AdminOrgType;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.hr.homs.business.service.helper.AdminOrgBatchChgHelper;
import kd.hr.homs.business.service.helper.AdminOrgFastChgHelper;
import kd.hr.homs.business.service.helper.OrgBatchBillCheckHelper;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckConstants;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckDto;
import kd.hr.homs.common.constants.batchchg.OrgBatchChgBillConstants;

/**
 * 行政组织启用校验器
 */
public class AdminOrgEnableValidator extends HRDataBaseValidator {

    @Override
    public void validate() {
        // Errors already collected by earlier validators in this context suppress every check
        // here, so the user sees those first.
        List<ValidateResult> validateErrors = getValidateContext().getValidateResults().getValidateErrors();
        // A null list and an empty list both count as no earlier errors.
        if (validateErrors != null && validateErrors.size() != 0) {
            return;
        }

        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // 只会有一张单据
        ExtendedDataEntity bill = dataEntities[0];
        // Only index 0 is read, matching the single-bill assumption noted above.
        orgValidate(bill);

    }

    /**
     * 组织详细校验
     *
     * @param bill 单据
     */
    private void orgValidate(ExtendedDataEntity bill) {
        // Each row carries the org to enable (adminorg), its parent (parentorg) and its type
        // (adminorgtype); every later lookup is built from these rows.
        DynamicObjectCollection dynamicObjectCollection = bill.getDataEntity().getDynamicObjectCollection(
                "entryentity");

        // Rows are keyed by boid here, so a boid appearing twice keeps only the id from the later
        // row.
        Map<Long, Long> boidToId = new HashMap<>(dynamicObjectCollection.size());
        // Keyed by boid, not by id, holding the row's adminorg.bsed; effectCheck later looks up
        // the helper's result by the same boid.
        Map<Long, Date> orgIdBsedMap = Maps.newHashMapWithExpectedSize(dynamicObjectCollection.size());
        Map<Long, String> orgIdToName = Maps.newHashMapWithExpectedSize(dynamicObjectCollection.size());
        Set<Long> parentBoids = Sets.newHashSetWithExpectedSize(dynamicObjectCollection.size());
        Map<Long, String> parentIdToName = Maps.newHashMapWithExpectedSize(dynamicObjectCollection.size());
        // Holds the parent's type id, not its standard id; the conversion to standard id happens
        // after the type query below.
        Map<Long, Long> orgIdToParentAdminTypeId = Maps.newHashMapWithExpectedSize(dynamicObjectCollection.size());
        // 收集组织相关信息并分类
        Map<Long, Set<Long>> parentToChildren = new HashMap<>();
        // Child id to parent id, used by parentEnabledCheck to find each row's parent in
        // parentMap.
        Map<Long, Long> childrenToParent = new HashMap<>();
        // This single pass fills every map above, so later steps never re-read the rows.
        dynamicObjectCollection.stream().forEach(entry -> {
            DynamicObject adminorg1 = entry.getDynamicObject("adminorg");
            // The set is fetched or created and then put back, so new parents are stored too; rows
            // (parent 10, child 1) and (parent 10, child 2) end as {10: [1, 2]}.
            Set<Long> orDefault = parentToChildren.getOrDefault(entry.getLong("parentorg.id"), new HashSet<>());
            orDefault.add(adminorg1.getLong("id"));
            // 收集所有上级行政组织boid，用于校验重名
            parentBoids.add(entry.getLong("parentorg.boid"));
            // 组织id和上级行政组织类型id的map
            orgIdToParentAdminTypeId.put(adminorg1.getLong("id"),
                    entry.getLong("parentorg.adminorgtype.id"));

            parentToChildren.put(entry.getLong("parentorg.id"), orDefault);
            // Parent names are used only in the in-progress disable message.
            parentIdToName.put(entry.getLong("parentorg.id"), entry.getString("parentorg.name"));
            orgIdBsedMap.put(adminorg1.getLong("boid"), entry.getDate("adminorg.bsed"));
            childrenToParent.put(adminorg1.getLong("id"), entry.getLong("parentorg.id"));

            boidToId.put(adminorg1.getLong("boid"), adminorg1.getLong("id"));
            orgIdToName.put(adminorg1.getLong("id"), adminorg1.getString("name"));
        });

        // 查询组织最晚的生效日期
        Map<Long, Date> orgInfoLatestBsedMap = OrgBatchBillCheckHelper.getOrgInfoLatestBsed(orgIdBsedMap);

        // 查询行政组织类型标准id
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgtype");
        // Queries the parent type records so that each parent type id can be mapped to its
        // standard id.
        QFilter idFilter = new QFilter("id", "in", orgIdToParentAdminTypeId.values());
        Map<Long, DynamicObject> parentAdminIdToAdminStdId = serviceHelper.queryOriginalCollection("id,"
                + "adminorgtypestd.id", new QFilter[]{idFilter}).stream().collect(Collectors.toMap(entry -> entry
                .getLong("id"), entry -> entry));

        Map<Long, Long> orgIdToParentAdminTypeStdId = Maps.newHashMapWithExpectedSize(orgIdToParentAdminTypeId.size());
        // Chains org id to parent type id to standard id; every parent type id must be returned by
        // the query above, since get would otherwise yield null before getLong.
        orgIdToParentAdminTypeId.forEach((id, typeId) -> orgIdToParentAdminTypeStdId.put(id, parentAdminIdToAdminStdId.get(typeId).getLong("adminorgtypestd.id")));

        // 查询在途单据的组织数据
        List<OrgBatchCheckDto> orgBatchCheckDtos = OrgBatchBillCheckHelper.queryBillOrgList();

        // 查询本单据组织的上级行政组织信息
        Map<Long, DynamicObject> parentMap = AdminOrgFastChgHelper
                .getOrgDyCollectionByIds(new ArrayList<>(parentToChildren.keySet()))
                .stream().collect(Collectors.toMap(entry -> entry.getLong("id"), dy -> dy));

        // 查询行政组织模式名称映射
        Map<String, String> adminOrgTypeNameMap = OrgBatchBillCheckHelper.queryAdminOrgTypeNameMap(bill.getDataEntity().getLong("org.id"));
        // 查询模式标准id映射
        Map<Long, Long> orgTypeStdIdMap = OrgBatchBillCheckHelper.queryOrgTypeTypeStdIdMap();

        // 查询本单据组织的有效数据
        Map<Long, DynamicObject> boidToOrg = AdminOrgFastChgHelper.getOrgDyCollectionByIds(new ArrayList<>(boidToId.keySet()))
                .stream().collect(Collectors.toMap(dy -> dy.getLong("boid"), dy -> dy));

        // 生效日期
        Date effdtDate = bill.getDataEntity().getDate("effdt");

        // 查询上级组织下当前生效的行政组织和单据组织的多语言名称
        List<OrgBatchCheckDto> adminOrgList = OrgBatchBillCheckHelper.queryAdminOrgLocaleNames(Sets.newHashSet(parentBoids), effdtDate);
        // Unlike adminOrgList, which is queried by parent boids, this list is queried by parent
        // ids, so repeatedNameCheck compares against the bill's own parent records.
        List<OrgBatchCheckDto> billOrgList = OrgBatchBillCheckHelper.queryBillOrgLocaleNames(Sets.newHashSet(parentToChildren.keySet()));

        // Keyed by the bill's boids; cooperEffectCheck reads it with each row's adminorg boid.
        Map<Long, List<DynamicObject>> orgBoIdToCoop = AdminOrgBatchChgHelper.getOrgId2CoopDynsMapIngnoreEnabled(boidToId.keySet());

        // A second read of in-progress bills; this one feeds the parent type check, while
        // orgBatchCheckDtos feeds enabledInwayCheck.
        List<OrgBatchCheckDto> checkDtoList = OrgBatchBillCheckHelper.queryBillOrgList();
        // 遍历所有单据详情，组织详细信息校验
        for (DynamicObject dyn : dynamicObjectCollection) {

            // Each check below only adds messages, so one row can collect several errors and all
            // rows are always checked.
            DynamicObject adminorg = dyn.getDynamicObject("adminorg");
            Long orgId = adminorg.getLong("id");

            // 1.组织已启用，不允许再次启用
            orgEnabledCheck(bill, adminorg, boidToOrg);

            // 2.父级组织已停用，不能启用
            parentEnabledCheck(bill, boidToId, orgIdToName, orgIdToName.keySet(), childrenToParent, parentMap, orgId);

            // 3.组织同一层级下多重指定语言环境名称不重复
            repeatedNameCheck(bill, dyn, adminOrgList, billOrgList);

            // 4. 父级行政组织级别行政组织模式校验
            parentLevel4ModelCheck(bill, dyn, checkDtoList, orgTypeStdIdMap, adminOrgTypeNameMap, orgIdToParentAdminTypeStdId);
            // 5. 生效日期
            effectCheck(bill, orgInfoLatestBsedMap, effdtDate, adminorg);
            // 6. 组织生效日期不能早于协作组织
            cooperEffectCheck(bill, effdtDate, orgBoIdToCoop, adminorg);
        }

        // 在途检验、未生效动作校验
        enabledInwayCheck(bill, orgIdToName, parentToChildren, orgBatchCheckDtos, parentIdToName);
    }

    /**
     * 6
     * 组织生效日期不能早于协作组织 所有有效记录中生效日期最大的那个
     *
     * @param bill           单据
     * @param effdtDate      生效日期
     * @param orgBoIdToCoop  组织下所有的协作组织
     * @param adminorg       行政组织
     */
    private void cooperEffectCheck(ExtendedDataEntity bill, Date effdtDate,
                                   Map<Long, List<DynamicObject>> orgBoIdToCoop, DynamicObject adminorg) {

        // 协作组织
        List<DynamicObject> dynamicObjects = orgBoIdToCoop.get(adminorg.getLong("boid"));
        // An org with no cooperation records has nothing to compare against.
        if (Objects.isNull(dynamicObjects)) {
            return;
        }
        // Each cooperation record is compared on its own, so a date earlier than three records
        // produces three messages.
        for (DynamicObject dy : dynamicObjects) {
            Date coopBsed = dy.getDate("cooporgteam.bsed");
            // Records without a start date cannot bound the effective date and are skipped.
            if (coopBsed == null) {
                continue;
            }
            // before is strict, so an effective date equal to the cooperation start date passes.
            if (effdtDate.before(coopBsed)) {
                this.addErrorMessage(bill, String.format(Locale.ROOT, ResManager.loadKDString("组织调整生效日期不能早于协作类型为[%1$s]的协作组织[%2$s]的最早生效日期%3$s，请修改",
                        "FastOrgEffectDateCheckServiceImpl_3",
                        "odc-homs-opplugin", new Object[0]), dy.getString("coopreltype.name"),
                        dy.getString("cooporgteam.name"),
                        DateUtils.formatDate(coopBsed)));
            }
        }
    }

    /**
     * 5 效验生效日期
     * 不能早于所调整内容当前生效日期
     *
     * @param bill             单据
     * @param orgInfoLatestBsedMap 组织信息最新生效日期
     * @param effdtDate        生效日期
     * @param adminorg         行政组织
     */
    private void effectCheck(ExtendedDataEntity bill, Map<Long, Date> orgInfoLatestBsedMap, Date effdtDate, DynamicObject adminorg) {

        // Looked up by boid, the same key orgIdBsedMap was built with before it was handed to the
        // helper.
        Date lastEffect = orgInfoLatestBsedMap.get(adminorg.getLong("boid"));
        // With no recorded latest date there is no lower bound to enforce.
        if (Objects.isNull(lastEffect)) {
            return;
        }

        // Equal dates pass; only a strictly earlier effective date is rejected.
        if (effdtDate.before(lastEffect)) {
            String message = String.format(Locale.ROOT, ResManager.loadKDString(
                    "%1$s：生效日期不能早于所调整内容当前生效日期%2$s，请修改",
                    "AdminOrgDisableValidator_2", "odc-homs-opplugin", new Object[]{}),
                    adminorg.getString("name"),
                    DateUtils.formatDate(lastEffect));
            addErrorMessage(bill, message);
        }
    }

    /**
     * 4  父级行政组织级别行政组织模式校验
     * -  行政组织对应的标准模式为集团的  上级行政组织对应标准模式须在集团允许的上级范围内
     * -  行政组织对应的标准模式为单位的  上级行政组织对应标准模式须在单位允许的上级范围内
     * -  在途单据中的上级行政组织同样校验
     *
     * @param bill               单据
     * @param dynamicObject      当前组织详情
     * @param billOrgList        单据有效行政组织集合
     * @param orgTypeStdIdMap    行政组织类型和模式标准的map
     * @param adminOrgTypeNameMap 行政组织模式名称映射
     * @param orgIdToParentAdminTypeStdId    组织和上级行政组织模式标准的map
     */
    private void parentLevel4ModelCheck(ExtendedDataEntity bill, DynamicObject dynamicObject,
                                        List<OrgBatchCheckDto> billOrgList, Map<Long, Long> orgTypeStdIdMap,
                                        Map<String, String> adminOrgTypeNameMap, Map<Long, Long> orgIdToParentAdminTypeStdId) {

        // The org's own type comes from the row, and its standard id decides which parent rule
        // applies.
        DynamicObject orgtype = dynamicObject.getDynamicObject("adminorgtype");
        long orgtypeStdId = orgtype.getLong("adminorgtypestd.id");
        String orgTypeName = orgtype.getString("name");

        // 上级行政组织模式标准
        Long parentOrgtypeStdId = orgIdToParentAdminTypeStdId.get(dynamicObject.getLong("adminorg.id"));
        // Only the GROUP and COMPANY standards are constrained; any other standard skips both
        // branches without a message.
        if (AdminOrgType.GROUP.getId() == orgtypeStdId && !OrgBatchCheckConstants.LEVEL4_ABOVE_GROUP.contains(parentOrgtypeStdId)) {
            // The message lists the allowed parent types through the level4_above_group entry of
            // the name map, which is queried per the bill's org.
            addErrorMessage(bill, String.format(ResManager.loadKDString("行政组织类型[%1$s]的上级行政组织类型只能为%2$s，请修改",
                    "AdminOrgEnableValidator_6", "odc-homs-opplugin", new Object[]{}),
                    orgTypeName, adminOrgTypeNameMap.get("level4_above_group")));
        } else if (AdminOrgType.COMPANY.getId() == orgtypeStdId && !OrgBatchCheckConstants.LEVEL4_ABOVE_COMPANY.contains(parentOrgtypeStdId)) {
            addErrorMessage(bill, String.format(ResManager.loadKDString("行政组织类型[%1$s]的上级行政组织类型只能为%2$s，请修改",
                    "AdminOrgEnableValidator_6", "odc-homs-opplugin", new Object[]{}),
                    orgTypeName, adminOrgTypeNameMap.get("level4_above_company")));
        }

        // Compared with Long.equals below, so an in-progress row with a null org id never matches.
        Long parentId = dynamicObject.getLong("parentorg.id");

        // 在途单据中的上级行政组织类型校验
        billOrgList.forEach(dto -> {
            if (parentId.equals(dto.getOrgId())) {
                Long parentStdId = orgTypeStdIdMap.get(dto.getOrgTypeId());
                // return inside the lambda skips only this row, acting as continue; a type without
                // a known standard is not checked.
                if (Objects.isNull(parentStdId)) {
                    return;
                }
                if (AdminOrgType.GROUP.getId() == orgtypeStdId && !OrgBatchCheckConstants.LEVEL4_ABOVE_GROUP.contains(parentStdId)) {
                    addErrorMessage(bill, String.format(ResManager.loadKDString("行政组织类型[%1$s]的上级行政组织类型只能为%2$s，目前有在途单[%3$s]数据不满足，请修改",
                            "AdminOrgEnableValidator_7", "odc-homs-opplugin", new Object[]{}),
                            orgTypeName, adminOrgTypeNameMap.get("level4_above_group"), dto.getBillNo()));
                } else if (AdminOrgType.COMPANY.getId() == orgtypeStdId && !OrgBatchCheckConstants.LEVEL4_ABOVE_COMPANY.contains(parentStdId)) {
                    addErrorMessage(bill, String.format(ResManager.loadKDString("行政组织类型[%1$s]的上级行政组织类型只能为%2$s，目前有在途单[%3$s]数据不满足，请修改",
                            "AdminOrgEnableValidator_7", "odc-homs-opplugin", new Object[]{}),
                            orgTypeName, adminOrgTypeNameMap.get("level4_above_company"), dto.getBillNo()));
                }
            }
        });
    }

    /**
     * 1.组织已启用，不允许再次启用
     *
     * @param bill         单据
     * @param adminorg     组织
     * @param boidToOrg    所有组织的有效数据map集合
     */
    private void orgEnabledCheck(ExtendedDataEntity bill, DynamicObject adminorg, Map<Long, DynamicObject> boidToOrg) {

        // 已启用
        if ("1".equals(boidToOrg.get(adminorg.getLong("boid")).getString("enable"))) {
            // Reached when the org's current record has enable "1"; every row's boid must be
            // present in boidToOrg, since get would otherwise return null.
            String message = String.format(Locale.ROOT,
                    ResManager.loadKDString("[%s]：组织已启用，不允许再次启用", "AdminOrgEnableValidator_1",
                            "odc-homs-opplugin", new Object[]{}),
                    adminorg.getString("name"));
            addErrorMessage(bill, message);
        }
    }

    /**
     * 2.父级组织已停用（且不在本单据中一起启用），不能启用
     *
     * @param bill         单据
     * @param boidToId     boid和Id的映射
     * @param orgIdToName  组织id和名称的映射
     * @param oweEnableIds 本单据中要启用的组织id
     * @param childrenToParent 组织和父级组织id的映射
     * @param parentMap 本单据组织的上级行政组织详细信息
     * @param orgId        组织id
     */
    private void parentEnabledCheck(ExtendedDataEntity bill, Map<Long, Long> boidToId, Map<Long, String> orgIdToName,
                                    Set<Long> oweEnableIds, Map<Long, Long> childrenToParent, Map<Long, DynamicObject> parentMap, Long orgId) {

        // The parent comes from the row map built in orgValidate rather than from the entry
        // itself.
        Long parentId = childrenToParent.get(orgId);

        // A parent missing from parentMap is not checked.
        DynamicObject dynamicObject = parentMap.get(parentId);
        // Only enable "0" blocks, and a parent enabled in this same bill is exempt: if parent 10
        // is disabled but also a row of this bill, its child passes.
        if (Objects.nonNull(dynamicObject) && HRStringUtils.equals(dynamicObject.getString("enable"), "0") && !oweEnableIds.contains(parentId)) {
            addErrorMessage(bill, String.format(ResManager.loadKDString("[%s]的上级行政组织已停用，不能启用", "AdminOrgEnableValidator_2", "odc-homs-opplugin", new Object[]{}),
                    orgIdToName.get(orgId)));
        }
    }

    /**
     * 在途检验、未生效动作校验
     *
     * @param bill                单据
     * @param orgIdToName         组织id和名称的映射
     * @param parentToChildren    上级id和下级id的映射
     * @param orgBatchCheckDtos   所有的在途单据
     * @param parentIdToName      上级id和名称的映射
     */
    private void enabledInwayCheck(ExtendedDataEntity bill, Map<Long, String> orgIdToName, Map<Long, Set<Long>> parentToChildren,
                                   List<OrgBatchCheckDto> orgBatchCheckDtos, Map<Long, String> parentIdToName) {
        // Every in-progress row is scanned, but only rows whose org is a parent of an org in this
        // bill matter.
        for (OrgBatchCheckDto dto : orgBatchCheckDtos) {
            Long orgId = dto.getOrgId();
            if (parentToChildren.containsKey(orgId)) {
                //上级行政组织有在途的停用，直接提示，不让启用
                if (OrgBatchChgBillConstants.CHANGE_TYPE_DISABLE.equals(dto.getChangeTypeId())) {
                    // One message for each child of that parent in this bill, repeated for each
                    // in-progress row that disables it.
                    for (Long child : parentToChildren.get(orgId)) {
                        addErrorMessage(bill, String.format(ResManager
                                        .loadKDString("[%1$s]的上级行政组织[%2$s]在申请单[%3$s]中被停用，不允许启用",
                                                "AdminOrgEnableValidator_3",
                                                "odc-homs-opplugin", new Object[]{}), orgIdToName.get(child),
                                parentIdToName.get(orgId), dto.getBillNo()));
                    }
                }
            }
        }
    }

    /**
     * 3. 组织同一层级下多重指定语言环境名称不重复
     *
     * @param bill            单据
     * @param entry           当前组织详情
     * @param adminOrgList    上级组织下当前生效的行政组织名称
     * @param billOrgList     单据有效行政组织集合
     */
    private void repeatedNameCheck(ExtendedDataEntity bill, DynamicObject entry, List<OrgBatchCheckDto> adminOrgList,
                                   List<OrgBatchCheckDto> billOrgList) {

        // The id excludes the org itself from the bill rows, and the boid excludes it from the
        // current records.
        DynamicObject adminorg = entry.getDynamicObject("adminorg");
        Long orgId = adminorg.getLong("id");
        Long orgBoId = adminorg.getLong("boid");

        DynamicObject parentOrg = entry.getDynamicObject("parentorg");
        String parentOrgName = parentOrg.getString("name");

        // 同组织下的过滤集合，且不为组织自身
        Map<String, List<OrgBatchCheckDto>> adminGroupMap = adminOrgList.stream()
                .filter(dto -> !Objects.isNull(dto.getLocaleId()))
                .filter(dto -> !dto.getOrgBoId().equals(orgBoId))
                .collect(Collectors.groupingBy(OrgBatchCheckDto::getLocaleId));
        // 同组织下的过滤集合，且不为组织自身
        Map<String, List<OrgBatchCheckDto>> billGroupMap = billOrgList.stream().
                filter(dto -> !Objects.isNull(dto.getLocaleId()))
                .filter(dto -> !dto.getOrgId().equals(orgId))
                .collect(Collectors.groupingBy(OrgBatchCheckDto::getLocaleId));

        // Each locale of the org's name is checked on its own against siblings in the same locale.
        ILocaleString orgNameLocale = adminorg.getLocaleString("name");
        orgNameLocale.forEach((code, nameVal) -> {
            // The GLang code and blank names are skipped, so empty translations never count as
            // duplicates.
            if (HRStringUtils.equals("GLang", code) || HRStringUtils.isEmpty(nameVal)) {
                return;
            }
            // 当前有效的进行校验
            List<OrgBatchCheckDto> adminDtoList = adminGroupMap.getOrDefault(code, new ArrayList<>(48));
            // The break after the first match limits current records to one message per locale.
            for (OrgBatchCheckDto dto : adminDtoList) {
                if (HRStringUtils.equals(nameVal, dto.getName())) {
                    String format = ResManager.loadKDString("[%1$s]：[%2$s]下已存在语言环境%3$s[%4$s]的下级行政组织，不能启用", "AdminOrgEnableValidator_4", "odc-homs-opplugin", new Object[]{});
                    addErrorMessage(bill, String.format(format,
                            nameVal, parentOrgName, MultiLangEnum.getName(code), nameVal));
                    break;
                }
            }
            // 在途单据的也进行校验
            List<OrgBatchCheckDto> billDtoList = billGroupMap.getOrDefault(code, new ArrayList<>(48));
            // No break here, so each in-progress bill holding the same name in this locale adds
            // its own message.
            billDtoList.forEach(dto -> {
                if (HRStringUtils.equals(nameVal, dto.getName())) {
                    String format = ResManager.loadKDString("[%1$s]：上级行政组织[%2$s]在单据[%3$s]中已存在%4$s名称[%5$s]的下级行政组织，不能启用", "AdminOrgEnableValidator_5", "odc-homs-opplugin", new Object[]{});
                    addErrorMessage(bill, String.format(format,
                            nameVal, parentOrgName, dto.getBillNo(), MultiLangEnum.getName(code), nameVal));
                }
            });
        });
    }
}
