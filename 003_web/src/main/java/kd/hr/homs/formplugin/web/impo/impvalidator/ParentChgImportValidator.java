/*
 * Validates one imported row that moves an organization under a new parent. It runs the shared
 * checks for CHANGE_TYPE_PARENT, including the parent-loop check, and joins every error bean into
 * one list.
 */
package kd.hr.homs.formplugin.web.impo.impvalidator;

import java.util.Arrays;
import java.util.List;

import kd.hr.homs.common.constants.impo.ImportConstants;
import kd.hr.homs.common.model.CalibratorBean;

public class ParentChgImportValidator implements IValidator<ImportValidationModel> {

    private ImportCommonValidator importCommonValidator;

    public ParentChgImportValidator(ImportCommonValidator importCommonValidator) {
        this.importCommonValidator = importCommonValidator;
    }

    @Override
    public List<CalibratorBean> validate(ImportValidationModel importValidationModel, Object... args) {
        // validateOrg with CHANGE_TYPE_PARENT supplies the accumulator list. Later checks append
        // to it, so it must be mutable.
        List<CalibratorBean> calibratorBeanList = importCommonValidator.validateOrg(importValidationModel, ImportConstants.CHANGE_TYPE_PARENT);
        // establishmentdate is not required here, unlike when a new organization is added.
        calibratorBeanList.addAll(importCommonValidator.validateNotNullableProp(ImportValidationModel.rowData.get(), Arrays.asList("name","number","adminorgtype","adminorg","parentorg")));
        calibratorBeanList.addAll(importCommonValidator.baseDataWithBuCheck(importValidationModel));
        calibratorBeanList.addAll(importCommonValidator.orgNameAndNumberCheck(importValidationModel));
        // The parent check receives CHANGE_TYPE_PARENT, so it applies the rules for moving an
        // organization rather than adding one.
        calibratorBeanList.addAll(importCommonValidator.doParentOrgCheck(importValidationModel, ImportConstants.CHANGE_TYPE_PARENT));
        calibratorBeanList.addAll(importCommonValidator.validateEstablishmentDate(importValidationModel));
        // The loop check runs because this change sets a new parent, which could make the chain
        // circular.
        calibratorBeanList.addAll(importCommonValidator.validateCoopRelLoop(importValidationModel));
        calibratorBeanList.addAll(importCommonValidator.validateOrg4LayerModel(importValidationModel));
        calibratorBeanList.addAll(importCommonValidator.validateChangeInfo(importValidationModel, ImportConstants.CHANGE_TYPE_PARENT));
        calibratorBeanList.addAll(importCommonValidator.validateCompanyAreaCity(importValidationModel));
        calibratorBeanList.addAll( importCommonValidator.validateIndex());
        calibratorBeanList.addAll(importCommonValidator.validateFiledTextLength(ImportCommonValidator.getTextLenNeedCheckProps()));
        // Every check runs regardless of earlier failures, so a row can report several errors
        // together.
        return calibratorBeanList;
    }
}
