/*
 * Validates one imported row that adds a new administrative organization. It runs a fixed sequence
 * of shared checks on the ImportCommonValidator passed to the constructor and joins all their
 * error beans into one list. The row itself is read from ImportValidationModel.rowData.
 */
package kd.hr.homs.formplugin.web.impo.impvalidator;

import java.util.Arrays;
import java.util.List;

import kd.hr.homs.common.constants.impo.ImportConstants;
import kd.hr.homs.common.model.CalibratorBean;

public class OrgAddImportValidator implements IValidator<ImportValidationModel> {

	private ImportCommonValidator importCommonValidator;
	public OrgAddImportValidator(ImportCommonValidator importCommonValidator){
		this.importCommonValidator = importCommonValidator;
	}

	@Override
	public List<CalibratorBean> validate(ImportValidationModel importValidationModel, Object... args) {
		// The list returned by the required-field check becomes the accumulator, so that method
		// must return a mutable list. Unlike the change validators, adding a new organization also
		// requires establishmentdate.
		List<CalibratorBean> calibratorBeanList = importCommonValidator.validateNotNullableProp(ImportValidationModel.rowData.get(), Arrays.asList("name","number","adminorgtype","establishmentdate","adminorg","parentorg"));
		calibratorBeanList.addAll( importCommonValidator.baseDataWithBuCheck(importValidationModel));
		calibratorBeanList.addAll(importCommonValidator.orgNameAndNumberCheck(importValidationModel));
		// CHANGE_TYPE_ADD_NEW is passed here and to validateChangeInfo below, so these shared
		// checks apply the rules for adding a new organization.
		calibratorBeanList.addAll(importCommonValidator.doParentOrgCheck(importValidationModel, ImportConstants.CHANGE_TYPE_ADD_NEW));
		calibratorBeanList.addAll(importCommonValidator.validateCoopRelLoop(importValidationModel));
		calibratorBeanList.addAll(importCommonValidator.validateEstablishmentDate(importValidationModel));
		calibratorBeanList.addAll(importCommonValidator.validateOrg4LayerModel(importValidationModel));
		calibratorBeanList.addAll(importCommonValidator.validateChangeInfo(importValidationModel,ImportConstants.CHANGE_TYPE_ADD_NEW));
		calibratorBeanList.addAll( importCommonValidator.validateCompanyAreaCity(importValidationModel));
		calibratorBeanList.addAll( importCommonValidator.validateIndex());
		calibratorBeanList.addAll(importCommonValidator.validateFiledTextLength(ImportCommonValidator.getTextLenNeedCheckProps()));
		// No check short-circuits, so a single row can come back with errors from several checks
		// at once.
		return calibratorBeanList;
	}
}
