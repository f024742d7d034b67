/*
 * Checks one imported row that disables an administrative organization and returns every error it
 * finds as a CalibratorBean, without stopping at the first. The common checks are delegated to the
 * shared ImportCommonValidator: base data against the business unit, the text length of
 * changedescription, a required adminorg, the org state and the change info. Three checks specific
 * to disabling follow: enabled subordinate orgs, active persons, and applying bills that place an
 * org under this one. The row is read from the thread-local ImportValidationModel.rowData, so
 * validate only works while ImportValidationService has set it for the current row.
 */
package kd.hr.homs.formplugin.web.impo.impvalidator;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.common.constants.impo.ImportConstants;
import kd.hr.homs.common.model.CalibratorBean;

/**
 * 停用校验者
 *
 */
public class DisableChgImportValidator implements IValidator<ImportValidationModel> {

    /**
     * Shared helper holding the checks common to change scenes, set once by the constructor.
     */
    private ImportCommonValidator importCommonValidator;

    public DisableChgImportValidator(ImportCommonValidator importCommonValidator) {
        this.importCommonValidator = importCommonValidator;
    }

    @Override
    public List<CalibratorBean> validate(ImportValidationModel importValidationModel, Object... args) {
        List<CalibratorBean> allList = new ArrayList<>(20);
        allList.addAll(importCommonValidator.baseDataWithBuCheck(importValidationModel));

        allList.addAll(importCommonValidator.validateFiledTextLength(Lists.newArrayList("changedescription")));
        allList.addAll(importCommonValidator.validateNotNullableProp(ImportValidationModel.rowData.get(), Collections.singletonList("adminorg")));
        allList.addAll(importCommonValidator.validateOrg(importValidationModel,ImportConstants.CHANGE_TYPE_DISABLE));
        allList.addAll(importCommonValidator.validateChangeInfo(importValidationModel,ImportConstants.CHANGE_TYPE_DISABLE));
        // Messages are appended in check order, so one row can report all three disable-specific
        // errors together.
        if (validateEnabledChildren(importValidationModel)) {
            allList.add(new CalibratorBean("DisableChgImportValidator_0", "存在启用的下级组织，不允许停用", new Object[0]));
        }
        List<String> personList = getOrgIdPersonList(importValidationModel);
        // The number in the message is the count of person names the model maps to this org.
        if (!CollectionUtils.isEmpty(personList)) {
            allList.add(new CalibratorBean("DisableChgImportValidator_1", "存在%s个在职人员，不允许停用", new Object[]{personList.size()}));
        }
        String billNo = getApplyingSubBillNo(importValidationModel);

        if (HRStringUtils.isNotEmpty(billNo)) {
            allList.add(new CalibratorBean("DisableChgImportValidator_2", "单据[%s]存在启用的下级组织，不允许停用", new Object[]{billNo}));
        }
        return allList;
    }

    /**
     * Collects the numbers of applying bills whose org has this row's org as parent, compared by
     * parentorg.boid; bills of the disable and info change types are skipped. Duplicates are
     * dropped by a substring search in the builder, so bills B1, B2, B1 give "B1、B2". The method
     * returns null when adminorg is empty or when nothing matches.
     */
    private String getApplyingSubBillNo(ImportValidationModel importValidationModel) {
        String billNo = null;
        DynamicObject dy = ImportValidationModel.rowData.get().getOpEntity().getDynamicObject("adminorg");
        if (dy == null) {
            return billNo;
        }
        Collection<OrgInfoVO> dObjectList = importValidationModel.getApplyingChgOrgMap().values();
        //当前待停用组织
        long orgId = dy.getLong("id");
        StringBuilder sb = new StringBuilder();
        DynamicObject subDy;
        String subBillNo = null;
        for (OrgInfoVO dObject : dObjectList) {
            subDy = dObject.getDy();
            Long changeTypeId = subDy.getLong("changetype.id");
            if ((ImportConstants.CHANGE_TYPE_DISABLE).equals(changeTypeId) || ImportConstants.CHANGE_TYPE_INFO.equals(changeTypeId)) {
                continue;
            }
            // 判断申请中组织的父组织是否当前待停用组织
            if (subDy.getLong("parentorg.boid") == orgId) {
                subBillNo = dObject.getBillNo();
                if (sb.indexOf(subBillNo) == -1) {
                    sb.append(subBillNo).append('、');
                }
            }
        }
        if (sb.length() > 0) {
            // Cuts off the separator added after the last number.
            billNo=sb.substring(0, sb.length() - 1);
        }
        return billNo;
    }

    //获取待停用行政组织的在职人员
    private List<String> getOrgIdPersonList(ImportValidationModel importValidationModel) {
        // The person map is loaded once per model from every org disabled in this Excel plus the
        // login org, then looked up by this row's org id. The result is empty when adminorg or the
        // map is empty, and it may be null when the org has no entry.
        List<String> personList = Lists.newArrayList();
        DynamicObject orgDy = ImportValidationModel.rowData.get().getOpEntity().getDynamicObject("adminorg");
        if(orgDy==null){
            return personList;
        }
        Long orgId=orgDy.getLong("id");
        Map<Long, List<String>> personMap=importValidationModel.getOrgIdPersonMap(importValidationModel.stopUseOrgInCurExcel,importValidationModel.getOrg());
        personList = CollectionUtils.isEmpty(personMap) ? personList : personMap.get(orgId);
        return personList;
    }

    /**
     * 判断启用的下级组织
     *
     * @return 是否存在启用的下级组织
     */
    private boolean validateEnabledChildren(ImportValidationModel importValidationModel) {
        // Returns true in two cases. The first is when the org has enabled subordinates in the
        // database that are not all being disabled in the same Excel; for example, enabled {10,
        // 11} with only 10 in the Excel gives i = 1, not 2, so the check fails. The second is when
        // the Excel itself has rows whose parent number is this org's number.
        boolean flag = false;
        DynamicObject orgDyn = ImportValidationModel.rowData.get().getOpEntity().getDynamicObject("adminorg");
        if(orgDyn==null){
            return flag;
        }
        Set<Long> excelSet = importValidationModel.stopUseOrgInCurExcel;//excel里的待停用组织
        long orgId = orgDyn.getLong("id");
        // In this class the argument is always the model's own Excel set, so the single cached
        // load covers every row's org.
        Set<Long> enabledSet = importValidationModel.getDisableAllSubOrgMap(excelSet).get(orgId);//获取该组织启用的所有下级组织Id列表
        if(!CollectionUtils.isEmpty(enabledSet)){
            int i=0;
            for(Long id:enabledSet){
                if(excelSet.contains(id)){
                    i++;
                }
            }
            if(enabledSet.size()!=i){
                flag = true;
                return flag ;
            }
        }

        Set<String> set=importValidationModel.getParentNumberAndChildrenNumberMapInExcel().get(orgDyn.getString("number"));
        if(!CollectionUtils.isEmpty(set)){//excel里该组织的下级组织编码
            flag = true;
            return flag ;
        }
        return flag;
    }

}
