/*
 * Validates rows of the org difference staging table before they are enabled. Lookups shared by
 * all rows are loaded once, up front. These are the ids enabled in this operation, the parents
 * that exist in master data with their standard org types, the staged parents' types keyed by row
 * id, the disabled current-version admin org details, and the user's permitted owning units. Each
 * row then goes through the checks in a fixed order. The enabled, permission and required-field
 * checks stop that row's checks on failure, so the later checks only see rows that passed them.
 */
package kd.hr.homs.opplugin.web.orgdifftemp.validate;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.hr.haos.business.util.OrgPermHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.orgdifftemp.OrgDiffTempHelper;
import kd.hr.homs.common.constants.orgdifftemp.OrgDiffTempConstants;
import kd.hr.homs.common.enums.OrgDiffTempRequiredEnum;

/**
 * Checks each org difference row before it becomes an HR admin org: it is not enabled yet, its
 * required fields are filled, and its parent is an HR org (or is enabled in the same operation)
 * whose type may hold it.
 */
public class OrgDiffTempEnableValidator extends AbstractValidator implements OrgDiffTempConstants {

    @Override
    public void validate() {
        // Every row of the operation goes into enableIdSet, including rows later rejected as
        // already enabled, so a child is accepted when its parent is anywhere in this batch. Rows
        // without a parent add nothing to the parent id set.
        ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();
        // 本次启用的组织
        Set<Long> enableIdSet = Arrays.stream(extendedDataEntities).map(ex -> ex.getDataEntity().getLong("id")).collect(Collectors.toSet());
        // 上级组织
        Set<Long> parentOrgIdSet = Arrays.stream(extendedDataEntities)
                .filter(ex -> Objects.nonNull(ex.getDataEntity().getDynamicObject("parentorg")))
                .map(ex -> ex.getDataEntity().getLong("parentorg.id"))
                .collect(Collectors.toSet());
        // 主数据中已存在的上级组织id
        Set<Long> parentOrgExistFromMasterIdSet = OrgDiffTempHelper.getParentOrgExistFromMasterIdSet(parentOrgIdSet);
        // 主数据中上级组织id - 组织标准类型id
        Map<Long, Long> parentId4TypeStdIdFromMasterMap = OrgDiffTempHelper.getId4ParentOrgTypeStdIdFromMasterMap(extendedDataEntities);
        // 单据id - 暂存表中上级组织的组织标准类型id
        Map<Long, Long> id4ParentOrgTypeStdIdMap = OrgDiffTempHelper.getId4ParentOrgTypeStdIdMap(extendedDataEntities);
        // 禁用状态的组织
        List<Long> disableOrgIdList = getDisableOrgIdList();
        // 主管责任单位权限范围
        HasPermOrgResult hasHrOrgResult = OrgPermHelper.getHRPermOrg(RequestContext.get().getCurrUserId(), "homs", "homs_orgdifftemp", "47150e89000000ac");

        // Per row the order is: already enabled, permission, required fields, then the
        // to-be-disabled, parent and type checks. Those last three all run, and each may add its
        // own error.
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            // An enabled row is already an HR org, so nothing else is checked for it.
            if ("1".equals(dataEntity.getString("enable")) || "E".equals(dataEntity.getString("status"))) {
                this.addErrorMessage(extendedDataEntity, String.format(Locale.ROOT, ResManager.loadKDString("%1$s/%2$s，已启用，不能再次启用，请检查", "OrgDiffTempEnableValidator_01", "odc-homs-opplugin"),
                        dataEntity.getString("number"), dataEntity.getString("name")));
                continue;
            }

            // 主管责任单位权限校验
            if (!this.isHasPermHrOrg(hasHrOrgResult, extendedDataEntity, dataEntity)) {
                continue;
            }

            // Parent checks need the required fields, so a row missing any of them stops here.
            if (!this.requiredCheck(extendedDataEntity)) {
                continue;
            }

            // 是否待停用检查
            this.toBeDisableCheck(extendedDataEntity);

            // 上级组织校验
            this.parentOrgCheck(extendedDataEntity, enableIdSet, disableOrgIdList);

            // 上下级间集团、公司类型校验
            this.orgLevel4ModelCheck(extendedDataEntity, parentOrgExistFromMasterIdSet, parentId4TypeStdIdFromMasterMap, id4ParentOrgTypeStdIdMap);
        }
    }

    /**
     * A user with all-org permission always passes. Otherwise the row's owning unit (org.id) must
     * be in the permitted list. A miss adds an error naming that unit and returns false, and the
     * caller then skips the row's remaining checks.
     */
    private boolean isHasPermHrOrg(HasPermOrgResult hasHrOrgResult, ExtendedDataEntity extendedDataEntity, DynamicObject dataEntity) {
        long orgId = dataEntity.getLong("org.id");
        if (!hasHrOrgResult.hasAllOrgPerm()) {
            List<Long> permOrgs = hasHrOrgResult.getHasPermOrgs();
            if (!permOrgs.contains(orgId)) {
                this.addErrorMessage(extendedDataEntity, String.format(Locale.ROOT, ResManager.loadKDString("主管责任单位[%s]不在用户权限范围内，请修改", "OrgDiffTempEnableValidator_02", "odc-homs-opplugin"),
                        dataEntity.getString("org.name")));
                return false;
            }
        }
        return true;
    }

    /**
     * 必填字段校验
     *
     * @param extendedDataEntity
     * @return 必填字段都已填写
     */
    private boolean requiredCheck(ExtendedDataEntity extendedDataEntity) {
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        // flag is never set back to true, so a single empty field makes the method return false.
        // The loop still goes on and reports every other empty field.
        boolean flag = true;
        // Every missing field adds its own error.
        for (OrgDiffTempRequiredEnum requiredEnum : OrgDiffTempRequiredEnum.values()) {
            if (isEmptyValue(dataEntity, requiredEnum.getFieldCode())) {
                this.addErrorMessage(extendedDataEntity, String.format(Locale.ROOT, ResManager.loadKDString("%s不能为空，请填写后再启用", "OrgDiffTempEnableValidator_03", "odc-homs-opplugin"),
                        requiredEnum.getFieldName()));
                flag = false;
            }
        }
        return flag;
    }

    /**
     * A multi-language text counts as empty when its current-language value is empty.
     */
    private boolean isEmptyValue(DynamicObject dataEntity, String fieldCode) {
        // ILocaleString values are judged by their getString text, not by the object, which cannot
        // be null inside this branch. All other values go to HRObjectUtils.isEmpty.
        Object value = dataEntity.get(fieldCode);
        if (value instanceof ILocaleString) {
            return HRStringUtils.isEmpty(dataEntity.getString(fieldCode));
        }
        return HRObjectUtils.isEmpty(value);
    }

    /**
     * 获取已禁用的组织id集合
     *
     * @return
     */
    private List<Long> getDisableOrgIdList() {
        HRBaseServiceHelper adminOrgDetailHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        QFilter enableFilter = new QFilter("enable", "=", "0");
        // Only current versions with enable 0 are read. An org whose current version is enabled is
        // therefore not in the list, even if an older version was disabled.
        QFilter isCurrentVersionFilter = new QFilter("iscurrentversion", "=", "1");
        // Loaded once per validate call. The haos_adminorgdetail ids returned are matched against
        // parent ids with a linear contains in parentOrgCheck.
        DynamicObject[] adminOrgDetailDyns = adminOrgDetailHelper.query("id", new QFilter[]{enableFilter, isCurrentVersionFilter});
        return Arrays.stream(adminOrgDetailDyns).map(dyn -> dyn.getLong("id")).collect(Collectors.toList());
    }

    /**
     * 上级组织校验
     * 上级组织须已启用（或在本次一起启用），且不能在主数据中已禁用
     *
     * @param extendedDataEntity
     * @param enableIdSet 本次启用的组织id
     * @param disableOrgIdList 主数据中已禁用的组织id
     */
    private void parentOrgCheck(ExtendedDataEntity extendedDataEntity, Set<Long> enableIdSet, List<Long> disableOrgIdList) {
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        long id = dataEntity.getLong("id");
        // This method needs parentorg to be set, because it reads the parent's id with no null
        // check. It is called only for rows that passed requiredCheck.
        DynamicObject parentOrgDyn = dataEntity.getDynamicObject("parentorg");
        long parentOrgId = parentOrgDyn.getLong("id");

        // 上级组织不能填写当前组织
        if (id == parentOrgId) {
            this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("上级组织不能填写当前组织，请修改", "OrgDiffTempEnableValidator_04", "odc-homs-opplugin"));
            // Each parent failure returns at once, so a row gets at most one parent error.
            return;
        }

        // 上级组织在主数据中已存在，但是禁用
        if (disableOrgIdList.contains(parentOrgId)) {
            this.addErrorMessage(extendedDataEntity, String.format(Locale.ROOT, ResManager.loadKDString("上级行政组织[%s]在主数据中已经禁用，请修改", "OrgDiffTempEnableValidator_05", "odc-homs-opplugin"),
                    parentOrgDyn.getString("name")));
            return;
        }

        // 上级组织未启用，且不在本次启用的组织中
        boolean parentEnabled = "1".equals(parentOrgDyn.getString("enable")) || "E".equals(parentOrgDyn.getString("status"));
        // The parent counts as enabled by its own enable flag, by status E, or by being enabled in
        // this operation. For example, if parent P and child C are enabled together, C passes even
        // though P is not yet enabled in staging.
        if (!parentEnabled && !enableIdSet.contains(parentOrgId)) {
            this.addErrorMessage(extendedDataEntity, String.format(Locale.ROOT, ResManager.loadKDString("上级行政组织[%s]未启用，请先启用上级行政组织或与其一起启用", "OrgDiffTempEnableValidator_06", "odc-homs-opplugin"),
                    parentOrgDyn.getString("name")));
        }
    }

    /**
     * 上下级间集团、公司类型校验
     * 上级在主数据中已存在时取主数据的组织类型，否则取暂存表中上级的组织类型
     *
     * @param extendedDataEntity
     * @param parentOrgExistFromMasterIdSet 主数据中已存在的上级组织id
     * @param parentId4TypeStdIdFromMasterMap 主数据中上级组织id - 组织标准类型id
     * @param id4ParentOrgTypeStdIdMap 单据id - 暂存表中上级组织的组织标准类型id
     */
    private void orgLevel4ModelCheck(ExtendedDataEntity extendedDataEntity, Set<Long> parentOrgExistFromMasterIdSet,
                                     Map<Long, Long> parentId4TypeStdIdFromMasterMap, Map<Long, Long> id4ParentOrgTypeStdIdMap) {
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        // The type is followed through adminorgtype to its standard type, so every custom type
        // mapped to the group standard type is treated as a group.
        long curAdminOrgTypeId = dataEntity.getLong("adminorgtype.adminorgtypestd.id");
        long parentOrgId = dataEntity.getLong("parentorg.id");
        // Either map lookup gives null when there is no entry. Null is in neither allowed list, so
        // a group or company row with such a parent fails.
        Long parentOrgTypeStdId;
        if (parentOrgExistFromMasterIdSet.contains(parentOrgId)) {
            parentOrgTypeStdId = parentId4TypeStdIdFromMasterMap.get(parentOrgId);
        } else {
            parentOrgTypeStdId = id4ParentOrgTypeStdIdMap.get(dataEntity.getLong("id"));
        }
        // Only group and company rows are restricted. A company under a company passes, a group
        // under a company fails, and rows of other types accept any parent.
        if (ADMINORG_TYPE_GROUP == curAdminOrgTypeId) {
            if (!Arrays.asList(ADMINORG_TYPE_GROUP, ADMINORG_TYPE_AREA).contains(parentOrgTypeStdId)) {
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("行政组织类型集团的上级行政组织类型只能为集团、区域， 请修改", "OrgDiffTempEnableValidator_07", "odc-homs-opplugin"));
            }
        } else if (ADMINORG_TYPE_CONPANEY == curAdminOrgTypeId) {
            if (!Arrays.asList(ADMINORG_TYPE_GROUP, ADMINORG_TYPE_AREA, ADMINORG_TYPE_CONPANEY).contains(parentOrgTypeStdId)) {
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("行政组织类型公司的上级行政组织类型只能为集团、区域、公司， 请修改", "OrgDiffTempEnableValidator_08", "odc-homs-opplugin"));
            }
        }
    }

    /**
     * 是否待停用 和 待停用日期校验
     *
     * @param extendedDataEntity
     */
    private void toBeDisableCheck(ExtendedDataEntity extendedDataEntity) {
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        // Three cases fail: the flag is set with no date, the flag is set with a date that
        // dayBefore puts before the establishment date, or the flag is unset with a date. An unset
        // flag with no date passes.
        boolean toBeDiableFlag = dataEntity.getBoolean("tobedisableflag");
        Date toBeDisableDate = dataEntity.getDate("tobedisabledate");
        if (toBeDiableFlag && Objects.isNull(toBeDisableDate)) {
            this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("是否待停用为“是”，待停用日期必填，请修改", "OrgDiffTempEnableValidator_09", "odc-homs-opplugin"));
        } else if (toBeDiableFlag && Objects.nonNull(toBeDisableDate)) {
            Date establishmentdate = dataEntity.getDate("establishmentdate");
            if (HRDateTimeUtils.dayBefore(toBeDisableDate, establishmentdate)) {
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("待停用日期必须晚于成立日期，请修改", "OrgDiffTempEnableValidator_10", "odc-homs-opplugin"));
            }
        } else if (!toBeDiableFlag && Objects.nonNull(toBeDisableDate)) {
            this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("是否待停用为“否”，待停用日期为空，请修改", "OrgDiffTempEnableValidator_11", "odc-homs-opplugin"));
        }
    }
}
