/*
 * Validates one imported row that changes an organization's information without moving it. It runs
 * the shared checks for CHANGE_TYPE_INFO, then two local checks against the organization's stored
 * record in curBatchChgOrgInfoInDB. The first local check rejects any parent change. The second
 * requires a root organization to keep a type from the four-level company group.
 */
package kd.hr.homs.formplugin.web.impo.impvalidator;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.homs.business.service.helper.OrgBatchBillCheckHelper;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckConstants;
import kd.hr.homs.common.constants.impo.ImportConstants;
import kd.hr.homs.common.model.CalibratorBean;

public class OrgInfoChgImportValidator implements IValidator<ImportValidationModel> {
	private ImportCommonValidator importCommonValidator;

	public OrgInfoChgImportValidator(ImportCommonValidator importCommonValidator) {
		this.importCommonValidator = importCommonValidator;
	}

	@Override
	public List<CalibratorBean> validate(ImportValidationModel importValidationModel, Object... args) {
		// validateOrg with CHANGE_TYPE_INFO supplies the accumulator list. establishmentdate is
		// not required here, and no loop check runs, since the parent must stay the same.
		List<CalibratorBean> calibratorBeanList = importCommonValidator.validateOrg(importValidationModel, ImportConstants.CHANGE_TYPE_INFO);
		calibratorBeanList.addAll(importCommonValidator.validateNotNullableProp(ImportValidationModel.rowData.get(), Arrays.asList("name", "number", "adminorgtype", "adminorg", "parentorg")));
		calibratorBeanList.addAll(importCommonValidator.baseDataWithBuCheck(importValidationModel));
		calibratorBeanList.addAll(importCommonValidator.orgNameAndNumberCheck(importValidationModel));
		calibratorBeanList.addAll(importCommonValidator.validateEstablishmentDate(importValidationModel));
		calibratorBeanList.addAll(importCommonValidator.validateOrg4LayerModel(importValidationModel));
		calibratorBeanList.addAll(importCommonValidator.validateChangeInfo(importValidationModel, ImportConstants.CHANGE_TYPE_INFO));
		calibratorBeanList.addAll(importCommonValidator.validateCompanyAreaCity(importValidationModel));
		calibratorBeanList.addAll(importCommonValidator.validateIndex());
		calibratorBeanList.addAll(importCommonValidator.validateFiledTextLength(ImportCommonValidator.getTextLenNeedCheckProps()));
		// 检查父级行政组织不能修改
		calibratorBeanList.addAll(doParentOrgCheck(importValidationModel));
		// 检查根行政组织
		calibratorBeanList.addAll(doRootOrgTypeCheck(importValidationModel));
		return calibratorBeanList;
	}

	/**
	 * Compares the row's parent id with the parent id stored for that organization. An empty row
	 * parent or organization skips the check.
	 */
	private List<CalibratorBean> doParentOrgCheck(ImportValidationModel importValidationModel) {
		DynamicObject parentOrg = ImportValidationModel.rowData.get().getOpEntity().getDynamicObject("parentorg");
		List<CalibratorBean> errorList = Lists.newArrayListWithCapacity(1);
		if (parentOrg == null) {
			return errorList;
		}
		long parentOrgId = parentOrg.getLong("id");
		DynamicObject curOrg = ImportValidationModel.rowData.get().getOpEntity().getDynamicObject("adminorg");
		if (curOrg == null) {
			return errorList;
		}
		// Assumes curBatchChgOrgInfoInDB has an entry for the organization's id. The comparison is
		// by id, so any different parent, even one with the same name, is rejected.
		long oldParentOrgId = importValidationModel.curBatchChgOrgInfoInDB.get(curOrg.getLong("id")).getLong("parentorg.id");
		if (parentOrgId != oldParentOrgId) {
			errorList.add(new CalibratorBean("OrgInfoChgImportValidator_1", "信息变更不允许调整上级行政组织", new Object[0]));
		}
		return errorList;
	}

	private List<CalibratorBean> doRootOrgTypeCheck(ImportValidationModel importValidationModel) {
		DynamicObject opEntity = ImportValidationModel.rowData.get().getOpEntity();
		List<CalibratorBean> errorList = Lists.newArrayListWithCapacity(1);
		// adminorg表存在的对象查询
		long orgID = opEntity.getLong("adminorg.id");
		// 行政组织是否存在
		if (orgID == 0) {
			// An adminorg id of 0 means the row names no existing organization, so there is
			// nothing to compare.
			return errorList;
		}
		DynamicObject dynamicObject = importValidationModel.curBatchChgOrgInfoInDB.get(orgID);
		// Only an organization stored without a parent, that is a root, continues to the type
		// check.
		if (dynamicObject == null || dynamicObject.getString("parentorg") != null) {
			return errorList;
		}
		// 修改的是根组织，此处校验根组织的行政组织类型是否是4级模型下的行政组织
		Long orgTypeId = opEntity.getLong("adminorgtype.id");
		// The row's adminorgtype id must be in LEVEL4_COMPANY_GROPU. The message lists the allowed
		// types through groupCompanyStr.
		if (!OrgBatchCheckConstants.LEVEL4_COMPANY_GROPU.contains(orgTypeId)) {
			errorList.add(new CalibratorBean("OrgChgFeasibleCheckServiceImpl_9", "根组织的行政组织类型只能为[%s]", new Object[]{OrgBatchBillCheckHelper.groupCompanyStr()}));
		}
		return errorList;
	}
}
