/*
 * Base validator for position bills. validate builds the helper and reads the entities, then for
 * each bill runs a fixed series of checks followed by the validateOther hook. After all bills it
 * calls validatePostProcessor once with the whole batch. Each check asks the helper for a message
 * and turns any non-empty one into a fatal error on that bill's row. Checks do not stop at the
 * first failure, so one bill can collect several errors.
 */
package kd.hr.homs.opplugin.web.validate.position;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.permission.api.HasPermOrgResult;
import kd.hrmp.hbpm.business.utils.PositionPermissionUtil;
import kd.hrmp.hbpm.business.utils.PositionUtils;

public class PositionBillValidator extends AbstractValidator {

    /**
     * Set at the start of validate and shared with subclasses; it is null until validate has run.
     */
    public ExtendedDataEntity[] dataEntities;
    /**
     * A new instance is created on each validate call, so subclass hooks may use it only when
     * called from validate.
     */
    public PositionBillValidatorServiceHelper positionBillValidatorServiceHelper;

    @Override
    public void validate() {
        positionBillValidatorServiceHelper = new PositionBillValidatorServiceHelper();
        dataEntities = getDataEntities();
        // An empty batch returns here, so neither hook is called at all.
        if (ArrayUtils.isEmpty(dataEntities)) {
            return;
        }
        // The user's permitted organizations are fetched once per batch and reused for every bill.
        HasPermOrgResult posHasPermOrg = PositionPermissionUtil.getPosHasPermOrg();
        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject positionBill = data.getDataEntity();
            // 校验上级岗位不能是不可用岗位
            validateParentPositionEnable(positionBill,  data);

            // 校验生效日期和设立日期
            validateBSedAndEstablishmentDate(positionBill,  data);

            // 校验生效日期晚于自动分配日期
            validateBSedLessAssignDate(positionBill,  data);

            // 校验生效日期不能早于已生效行政组织的设立日期
            validateBSedAndAdminOrgEstablishmentDate(positionBill,  data);

            // 校验组织单元不能为空
            validateOrgNotNull(positionBill,  data);

            // 校验当前用户对组织的权限
            validateOrgHasPerm(positionBill, data, posHasPermOrg);

            // 校验表体汇报类型与目标工作角色
            validateEntryEntity(positionBill, data);

            // Empty by default; subclasses add per-bill checks here.
            validateOther(positionBill, data);

        }
        // Runs after every bill has passed the per-row checks, so subclasses can make one batch
        // query, as the save and change validators do.
        validatePostProcessor(dataEntities);
    }

    /**
     * 扩展校验
     * @param positionBill
     * @param data
     */
    protected void validateOther(DynamicObject positionBill, ExtendedDataEntity data) {

    }

    /**
     * 个性化校验
     * @param dataEntities
     */
    protected void validatePostProcessor(ExtendedDataEntity[] dataEntities) {
    }


    //region 校验上级岗位是否可用

    /**
     * 校验上级岗位不能是不可用岗位。
     * @param positionBill 岗位变动
     * @param data 行错误对象
     */
    private void validateParentPositionEnable(DynamicObject positionBill, ExtendedDataEntity data) {
        DynamicObject parentPosition = positionBill.getDynamicObject("parent");
        // The parent may be absent; the bill's name is passed so the helper can use it in its
        // message.
        String msg = positionBillValidatorServiceHelper.validateParentPositionEnable( parentPosition,positionBill.getString("name"));
        if (StringUtils.isNotEmpty(msg)) {
            addFatalErrorMessage(data, msg);
        }
    }

    //endregion

    //region 校验生效日期与设立日期

    /**
     * 校验生效日期不能早于岗位的设立日期。
     * @param positionBill 岗位变动
     * @param data 行错误对象
     */
    private void validateBSedAndEstablishmentDate(DynamicObject positionBill,  ExtendedDataEntity data) {
        String msg = positionBillValidatorServiceHelper.validateBSedAndEstablishmentDate(positionBill.getDate("bsed"), positionBill.getDate("establishmentdate"));
        if (StringUtils.isNotEmpty(msg)) {
            addFatalErrorMessage(data, msg);
        }
    }

    //endregion

    //region 校验生效日期与自动分配日期

    /**
     * 校验生效日期晚于自动分配日期
     * @param positionBill 岗位变动
     * @param data 行错误对象
     */
    private void validateBSedLessAssignDate(DynamicObject positionBill, ExtendedDataEntity data) {

        // The current date is passed as the date the effective date is compared with.
        String msg = positionBillValidatorServiceHelper.validateBSedLessAssignDate(positionBill.getDate("bsed"),PositionUtils.getCurrentDate());

        if (StringUtils.isNotEmpty(msg)) {
            addFatalErrorMessage(data, msg);
        }
    }
    //endregion

    //region 校验生效日期与行政组织的设立日期

    /**
     * 校验生效日期不能早于已生效行政组织的设立日期
     * 1.bosed<now
     * @param positionBill 岗位变动
     * @param data 行错误对象
     */
    private void validateBSedAndAdminOrgEstablishmentDate(DynamicObject positionBill, ExtendedDataEntity data) {
        // Only back-dated bills are compared with the administrative organization's establishment
        // date; bills effective today or later skip this check.
        if(positionBill.getDate("bsed").before(PositionUtils.getCurrentDate())){
            String msg = positionBillValidatorServiceHelper.validateBSedAndAdminOrgEstablishmentDate(positionBill.getDate("bsed"),positionBill.getDynamicObject("adminorg"));
            if (StringUtils.isNotEmpty(msg)) {
                addFatalErrorMessage(data, msg);
            }
        }

    }

    //endregion

    //region 组织单元不能为空

    /**
     * 组织不能为空
     * @param positionBill 岗位变动
     * @param data 行错误对象
     */
    private void validateOrgNotNull(DynamicObject positionBill, ExtendedDataEntity data) {
        // The same org field is read again for the permission check below, so a missing org can
        // raise both messages.
        String msg = positionBillValidatorServiceHelper.validateOrgNotNull(positionBill.getDynamicObject("org"));
        if (StringUtils.isNotEmpty(msg)) {
            addFatalErrorMessage(data, msg);
        }
    }

    //endregion

    //region 岗位对应组织单元的权限

    /**
     * 校验当前用户是否对岗位变动里的组织拥组织的权限
     * @param positionBill 岗位变动
     * @param data 行错误对象
     */
    private void validateOrgHasPerm(DynamicObject positionBill, ExtendedDataEntity data, HasPermOrgResult posHasPermOrg) {
        String msg = positionBillValidatorServiceHelper.validateOrgHasPerm(positionBill.getDynamicObject("org"), posHasPermOrg);
        if (StringUtils.isNotEmpty(msg)) {
            addFatalErrorMessage(data, msg);
        }
    }
    //endregion

    // region 校验表体 目标工作角色 与 汇报类型

    private void validateEntryEntity(DynamicObject positionBill, ExtendedDataEntity data) {
        DynamicObjectCollection entryEntity = positionBill.getDynamicObjectCollection("entryentity");
        // A bill with a null or empty entry list skips all entry checks.
        if(entryEntity == null || entryEntity.size() <= 0){
            return;
        }
        // 汇报类型ID 集合 用于校验汇报类型不能重复
        List<Long> reportTypeIds = Lists.newArrayListWithExpectedSize(8);
        for (DynamicObject entity : entryEntity) {
            DynamicObject reportType = entity.getDynamicObject("reporttype");
            DynamicObject targetWorkRole = entity.getDynamicObject("targetworkrole");
            // 校验汇报类型必录
            String reportTypeMessage = positionBillValidatorServiceHelper.validateMustForReportType(reportType);
            // Errors from entry rows are all attached to the bill's row, and the loop goes on, so
            // one bad row can add several messages.
            if (StringUtils.isNotEmpty(reportTypeMessage)){
                addFatalErrorMessage(data,reportTypeMessage);
            }
            // 校验目标工作角色必录
            String targetWorkRoleMessage = positionBillValidatorServiceHelper.validateMustForTargetWorkRole(targetWorkRole);
            if (StringUtils.isNotEmpty(targetWorkRoleMessage)){
                addFatalErrorMessage(data,targetWorkRoleMessage);
            }
            // 校验目标工作角色启用.
            String targetWorkRoleEnableMessage = positionBillValidatorServiceHelper.validateTargetWorkRoleEnable(targetWorkRole, reportType);
            if (StringUtils.isNotEmpty(targetWorkRoleEnableMessage)){
                addFatalErrorMessage(data,targetWorkRoleEnableMessage);
            }
            // 校验汇报类型不能重复
            String targetWorkRoleUniqueMessage = positionBillValidatorServiceHelper.validateReportTypeUnique(reportTypeIds, reportType);
            if (StringUtils.isNotEmpty(targetWorkRoleUniqueMessage)){
                addFatalErrorMessage(data,targetWorkRoleUniqueMessage);
            }
        }
    }



    //endregion
}
