package kd.hr.homs.opplugin.web.validate.position;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 * The rules of a position bill. Each check returns its message, or "" when the rule holds.
 */
public class PositionBillValidatorServiceHelper {

    private static final String SYSTEM_TYPE = "odc-homs-opplugin";

    /**
     * 上级岗位不能是不可用岗位
     *
     * @param parentPosition 上级岗位
     * @param positionName 岗位名称
     */
    public String validateParentPositionEnable(DynamicObject parentPosition, String positionName) {
        // A disabled parent ("0") is not available; having no parent is allowed.
        if (Objects.nonNull(parentPosition) && "0".equals(parentPosition.getString("enable"))) {
            return String.format(Locale.ROOT, ResManager.loadKDString("%1$s：上级岗位[%2$s]不可用，请修改。", "PositionBillValidatorServiceHelper_0", SYSTEM_TYPE),
                    positionName, parentPosition.getString("name"));
        }
        return "";
    }

    /**
     * 生效日期不能早于岗位的设立日期
     *
     * @param bsed 生效日期
     * @param establishmentDate 设立日期
     */
    public String validateBSedAndEstablishmentDate(Date bsed, Date establishmentDate) {
        // Either date missing passes the check.
        if (Objects.nonNull(bsed) && Objects.nonNull(establishmentDate) && HRDateTimeUtils.dayBefore(bsed, establishmentDate)) {
            return ResManager.loadKDString("生效日期不能早于设立日期，请修改。", "PositionBillValidatorServiceHelper_1", SYSTEM_TYPE);
        }
        return "";
    }

    /**
     * 生效日期不能晚于自动分配日期
     *
     * @param bsed 生效日期
     * @param assignDate 自动分配日期
     */
    public String validateBSedLessAssignDate(Date bsed, Date assignDate) {
        // Compared by day, so an effective date on the assignment day passes.
        if (Objects.nonNull(bsed) && Objects.nonNull(assignDate) && HRDateTimeUtils.dayBefore(assignDate, bsed)) {
            return String.format(Locale.ROOT, ResManager.loadKDString("生效日期不能晚于%s，请修改。", "PositionBillValidatorServiceHelper_2", SYSTEM_TYPE),
                    HRDateTimeUtils.format(assignDate, "yyyy-MM-dd"));
        }
        return "";
    }

    /**
     * 生效日期不能早于已生效行政组织的设立日期
     *
     * @param bsed 生效日期
     * @param adminOrg 行政组织
     */
    public String validateBSedAndAdminOrgEstablishmentDate(Date bsed, DynamicObject adminOrg) {
        // No date or no org passes without querying the store.
        if (Objects.isNull(bsed) || Objects.isNull(adminOrg)) {
            return "";
        }
        // The establishment date is read from the stored admin org, since the reference may not
        // carry it.
        HRBaseServiceHelper adminOrgHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        DynamicObject adminOrgDetail = adminOrgHelper.queryOne("establishmentdate,name", new QFilter("id", "=", adminOrg.getLong("id")).toArray());
        // An org id that is not in the store passes.
        if (Objects.isNull(adminOrgDetail)) {
            return "";
        }
        Date establishmentDate = adminOrgDetail.getDate("establishmentdate");
        // A stored org without an establishment date passes.
        if (Objects.nonNull(establishmentDate) && HRDateTimeUtils.dayBefore(bsed, establishmentDate)) {
            return String.format(Locale.ROOT, ResManager.loadKDString("生效日期不能早于行政组织[%1$s]的设立日期%2$s，请修改。", "PositionBillValidatorServiceHelper_3", SYSTEM_TYPE),
                    adminOrgDetail.getString("name"), HRDateTimeUtils.format(establishmentDate, "yyyy-MM-dd"));
        }
        return "";
    }

    /**
     * 组织不能为空
     *
     * @param org 组织
     */
    public String validateOrgNotNull(DynamicObject org) {
        if (Objects.isNull(org)) {
            return ResManager.loadKDString("组织不能为空，请填写。", "PositionBillValidatorServiceHelper_4", SYSTEM_TYPE);
        }
        return "";
    }

    /**
     * 当前用户须拥有岗位所属组织的权限
     *
     * @param org 组织
     * @param posHasPermOrg 当前用户有权限的组织
     */
    public String validateOrgHasPerm(DynamicObject org, HasPermOrgResult posHasPermOrg) {
        // An empty org is reported by validateOrgNotNull, not here.
        if (Objects.isNull(org) || posHasPermOrg.hasAllOrgPerm()) {
            return "";
        }
        // The permitted list is read only when the user lacks all-org permission.
        if (!posHasPermOrg.getHasPermOrgs().contains(org.getLong("id"))) {
            return String.format(Locale.ROOT, ResManager.loadKDString("无组织[%s]的权限，请修改。", "PositionBillValidatorServiceHelper_5", SYSTEM_TYPE),
                    org.getString("name"));
        }
        return "";
    }

    /**
     * 汇报类型必录
     *
     * @param reportType 汇报类型
     */
    public String validateMustForReportType(DynamicObject reportType) {
        if (Objects.isNull(reportType)) {
            return ResManager.loadKDString("汇报类型不能为空，请填写。", "PositionBillValidatorServiceHelper_6", SYSTEM_TYPE);
        }
        return "";
    }

    /**
     * 目标工作角色必录
     *
     * @param targetWorkRole 目标工作角色
     */
    public String validateMustForTargetWorkRole(DynamicObject targetWorkRole) {
        if (Objects.isNull(targetWorkRole)) {
            return ResManager.loadKDString("目标工作角色不能为空，请填写。", "PositionBillValidatorServiceHelper_7", SYSTEM_TYPE);
        }
        return "";
    }

    /**
     * 目标工作角色须可用
     *
     * @param targetWorkRole 目标工作角色
     * @param reportType 汇报类型
     */
    public String validateTargetWorkRoleEnable(DynamicObject targetWorkRole, DynamicObject reportType) {
        // An empty role is reported by validateMustForTargetWorkRole, not here.
        if (Objects.nonNull(targetWorkRole) && "0".equals(targetWorkRole.getString("enable"))) {
            // A missing report type shows as an empty name in the message.
            return String.format(Locale.ROOT, ResManager.loadKDString("汇报类型[%1$s]的目标工作角色[%2$s]不可用，请修改。", "PositionBillValidatorServiceHelper_8", SYSTEM_TYPE),
                    Objects.isNull(reportType) ? "" : reportType.getString("name"), targetWorkRole.getString("name"));
        }
        return "";
    }

    /**
     * 汇报类型不能重复
     *
     * @param reportTypeIds 已出现的汇报类型id，本次的汇报类型id会加入其中
     * @param reportType 汇报类型
     */
    public String validateReportTypeUnique(List<Long> reportTypeIds, DynamicObject reportType) {
        // With no report type, nothing is checked or recorded.
        if (Objects.isNull(reportType)) {
            return "";
        }
        long reportTypeId = reportType.getLong("id");
        // The caller keeps one list per bill across calls. The first use of an id passes and is
        // recorded; later uses fail. Example: ids 7, 9, 7 give one message, on the third.
        if (reportTypeIds.contains(reportTypeId)) {
            return String.format(Locale.ROOT, ResManager.loadKDString("汇报类型[%s]重复，请修改。", "PositionBillValidatorServiceHelper_9", SYSTEM_TYPE),
                    reportType.getString("name"));
        }
        reportTypeIds.add(reportTypeId);
        return "";
    }

    /**
     * 生效日期早于当前日期时，上级岗位不能修改
     *
     * @param parentId 单据上的上级岗位id
     * @param oldParentId 岗位当前的上级岗位id
     */
    public String validateParentIsModifier(long parentId, long oldParentId) {
        // Only the ids are compared; the caller decides whether the effective date is before
        // today. Both 0 counts as unchanged.
        if (parentId != oldParentId) {
            return ResManager.loadKDString("生效日期早于当前日期时，不能修改上级岗位，请修改。", "PositionBillValidatorServiceHelper_10", SYSTEM_TYPE);
        }
        return "";
    }

    /**
     * 岗位编码不能与其他岗位重复
     *
     * @param boid 岗位boid
     * @param number 岗位编码
     * @param positionIds 使用该编码的岗位id
     */
    public String validateNumberUnique(long boid, String number, Set<Long> positionIds) {
        // An empty set means no position holds the number.
        if (CollectionUtils.isEmpty(positionIds)) {
            return "";
        }
        // The number may stay on the position itself; any other position holding it is a clash.
        boolean usedByOther = positionIds.stream().anyMatch(id -> id != boid);
        if (usedByOther) {
            return String.format(Locale.ROOT, ResManager.loadKDString("%s:编码已存在，请修改。", "PositionBillValidatorServiceHelper_11", SYSTEM_TYPE), number);
        }
        return "";
    }
}
