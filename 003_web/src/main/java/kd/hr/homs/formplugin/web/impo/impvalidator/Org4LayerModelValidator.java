/*
 * Checks one imported administrative-organization row against a four-layer type model of GROUP,
 * COMPANY, REGION and DEPARTMENT. doValidation first resolves the row's own type through
 * validateWithParent, which also tests the parent's type. It then tests the row's children found
 * in the Excel batch, in the database and in pending change documents, and finally rejects fields
 * that the row's type must leave empty. Each check appends a CalibratorBean to one shared result
 * list, after type ids have been mapped to standard ids and compared with the static allowed-type
 * sets. The map of pending children by parent is built once per instance, on the first
 * doValidation call.
 */
package kd.hr.homs.formplugin.web.impo.impvalidator;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.service.adminorg.bean.Pair;
import kd.hr.haos.common.constants.MultiLangEnum;
import kd.hr.haos.common.constants.masterdata.AdminOrgType;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.common.model.CalibratorBean;
import kd.hr.homs.formplugin.web.impo.importdata.MultiSheetRowData;

/**
 * 四层模型校验器(组织关系)
 */
public class Org4LayerModelValidator {
    /**
     * 集团允许的上级行政组织类型
     */
    private static final Set<AdminOrgType> LAYER4_ABOVE_GROUP = Sets.newHashSet(AdminOrgType.GROUP, AdminOrgType.REGION);
    /**
     * 公司允许的上级行政组织类型
     */
    private static final Set<AdminOrgType> LAYER4_ABOVE_COMPANY = Sets.newHashSet(AdminOrgType.GROUP, AdminOrgType.COMPANY, AdminOrgType.REGION);
    /**
     * 公司允许的下级行政组织类型
     */
    private static final Set<AdminOrgType> LAYER4_LOWER_COMPANY = Sets.newHashSet(AdminOrgType.COMPANY, AdminOrgType.REGION, AdminOrgType.DEPARTMENT);
    /**
     * 部门允许的下级行政组织类型
     */
    private static final Set<AdminOrgType> LAYER4_LOWER_DEPT = Sets.newHashSet(AdminOrgType.REGION, AdminOrgType.DEPARTMENT);
    /**
     * 相关联的在途单
     * key: parent boid
     * value: org
     */
    private Map<Long, List<DynamicObject>> applyingChgOrgUnderParent;

    /**
     * Guards init so the grouping runs only once; the map built from the first model passed in is
     * then reused by every later call on this instance, whatever model is supplied.
     */
    private boolean initiated = false;

    /**
     * 延迟加载，只在第一次参与校验时进行加载
     */
    private synchronized void init(ImportValidationModel importValidationModel) {
        // Checking and setting the flag inside the synchronized method keeps two concurrent first
        // calls from both building the map.
        if (!initiated) {
            initiated = true;
            // Groups pending change documents by their parent's boid, so validateWithChildren can
            // fetch all pending children of an organization with one lookup.
            applyingChgOrgUnderParent = importValidationModel.getApplyingChgOrgMap().values().stream().
                    map(OrgInfoVO::getDy).collect(Collectors.groupingBy(orgInfo -> orgInfo.getLong("parentorg.boid")));
        }
    }

    /**
     * 组织-行政组织关系校验，具体校验条件如下：
     * 1.当前行政组织类型的上级限制条件(包括在途单中上级组织的类型)
     * 2.当前组织的下级组织在Excel中的限制条件
     * 3.当前组织的下级组织在数据库中限制条件，只校验不是已经存在于当前批次的下级，以及在途单中的下级
     * 4.根据行政组织类型校验不应填写的属性
     */
    public List<CalibratorBean> doValidation(ImportValidationModel importValidationModel) {
        // 延迟加载
        init(importValidationModel);
        // Holds every message for this row; an empty list returned means the row passed.
        List<CalibratorBean> validateResult = Lists.newArrayListWithCapacity(2);
        // A null result means no type could be resolved for the row, and then neither the child
        // checks nor the field check run, since both need the row's type.
        DynamicObject curOrgType = this.validateWithParent(importValidationModel, validateResult);
        if (curOrgType != null) {
            this.validateWithChildren(importValidationModel, validateResult, curOrgType);
            this.relatedInfoFillCheck(importValidationModel,validateResult,curOrgType);
        }
        return validateResult;
    }

    private void relatedInfoFillCheck(ImportValidationModel importValidationModel,List<CalibratorBean> validateResult,DynamicObject curOrgType) {
        // Maps the row's type id to its standard id, which is what AdminOrgType.getById works
        // with.
        Long curOrgTypeStdId = importValidationModel.getOrgTypeAndTypeStdMap().get(curOrgType.getLong("id"));
        AdminOrgType orgType = AdminOrgType.getById(curOrgTypeStdId);
        List<String> errorFillProp = Lists.newArrayListWithCapacity(2);
        //数据校验
        MultiSheetRowData rowData = ImportValidationModel.rowData.get();
        // The raw imported values for the row's main entity, used to see which cells were actually
        // filled rather than what the entity resolved.
        JSONObject importExcelData = rowData.getBillData().getData().getJSONObject("data").getJSONObject(rowData.getMainEntity());
        DynamicObjectType dynamicObjectType = rowData.getOpEntity().getDynamicObjectType();

        // Cases fall through on purpose, so lower types also get the higher types' forbidden
        // fields. REGION is checked for companytype, industrytype, groupvision, groupmission and
        // departmenttype, and DEPARTMENT for the first four. COMPANY is checked for groupvision,
        // groupmission and departmenttype, and GROUP only for departmenttype.
        switch (orgType) {
            case DEPARTMENT:
            case REGION:
                shouldNotFillPropCheck(dynamicObjectType, Lists.newArrayList("companytype","industrytype"),importExcelData,errorFillProp);
            case COMPANY:
                shouldNotFillPropCheck(dynamicObjectType, Lists.newArrayList("groupvision","groupmission"),importExcelData,errorFillProp);
            case GROUP:
                // DEPARTMENT falls through to here as well but may fill departmenttype, so it is
                // excluded.
                if(orgType != AdminOrgType.DEPARTMENT){
                    shouldNotFillPropCheck(dynamicObjectType, Lists.newArrayList("departmenttype"),importExcelData,errorFillProp);
                }
                break;
            default:
                break;
        }
        // All forbidden fields found are reported together: a REGION row filling companytype and
        // groupvision yields a single message listing both display names.
        if (!CollectionUtils.isEmpty(errorFillProp)) {
            validateResult.add(new CalibratorBean("Org4LayerModelValidator_4", "行政组织类型为%s不能填写%s", new Object[]{curOrgType.getString("name"),errorFillProp.toString()}));
        }
    }

    /**
     * Appends the display name of each listed property that holds a real value in the imported
     * JSON; the literal text null, in any letter case, counts as empty.
     */
    private void shouldNotFillPropCheck(DynamicObjectType dynamicObjectType,List<String> propNames,JSONObject importExcelData,List<String> errorFillProp){
        for(String propName : propNames){
            Object propValue = importExcelData.get(propName);
            // An absent key means the column was not in the sheet, so it cannot be wrongly filled.
            if(propValue == null){
                continue;
            }
            boolean haveValue = false;
            DynamicProperty property = dynamicObjectType.getProperty(propName);
            if(property instanceof BasedataProp){
                // Base-data cells are objects whose importprop entry names the key holding the
                // typed-in value, so that key is read rather than the object itself.
                JSONObject baseDataPropData = importExcelData.getJSONObject(propName);
                String importProp = baseDataPropData.getString("importprop");
                String value = baseDataPropData.getString(importProp);
                if(!HRStringUtils.equalsIgnoreCase("null",value)){
                    haveValue = true;
                }
            }else if(property instanceof MuliLangTextProp){
                JSONObject multiLangPropData = importExcelData.getJSONObject(propName);
                // A multi-language cell counts as filled when any one language code carries a
                // value.
                for(MultiLangEnum multiLangEnum : MultiLangEnum.values()){
                    //任意一种语言有值,表示填写了
                    if(!HRStringUtils.equalsIgnoreCase("null",multiLangPropData.getString(multiLangEnum.getCode()))){
                        haveValue = true;
                        break;
                    }
                }
            }else{
                // Plain values are compared by their string form, so a number or boolean also
                // counts as filled.
                if(!HRStringUtils.equalsIgnoreCase("null",String.valueOf(propValue))){
                    haveValue = true;
                }
            }
            if(haveValue){
                errorFillProp.add(property.getDisplayName().getLocaleValue());
            }
        }
    }

    /**
     * Resolves a row's administrative-organization type. A type set on the row wins; otherwise,
     * for an existing organization, the stored type from the batch's database snapshot is used.
     */
    private DynamicObject getCurOrgAdminOrgType(MultiSheetRowData sheetRowData,
                                                Map<Long, DynamicObject> curBatchChgOrgInfoInDB) {
        DynamicObject opEntity = sheetRowData.getOpEntity();
        DynamicObject adminOrgType = opEntity.getDynamicObject("adminorgtype");

        DynamicObject curOrg = null;
        // Rows of the add sheet describe new organizations, so they have no existing organization
        // to fall back on.
        if (!HRStringUtils.equals(sheetRowData.getMainEntity(), "homs_batchorgentityadd")) {
            curOrg = opEntity.getDynamicObject("adminorg");
        }

        JSONObject importData = sheetRowData.getBillData().getData().getJSONObject("data")
                .getJSONObject(sheetRowData.getMainEntity());
        // With neither a type nor an existing organization there is nothing to resolve.
        if (curOrg == null && adminOrgType == null) {
            return null;
        }
        if(adminOrgType != null){
            return adminOrgType;
        }
        // Reached only when curOrg is set and the row has no type. If the sheet has no
        // adminorgtype cell, the type is unchanged and is taken from the database record. If the
        // cell exists but resolved to nothing, null is returned and the type checks are skipped.
        JSONObject orgType = importData.getJSONObject("adminorgtype");
        if (orgType == null) {
            DynamicObject curOldInfo = curBatchChgOrgInfoInDB.get(curOrg.getLong("id"));
            return curOldInfo.getDynamicObject("adminorgtype");
        } else {
            return null;
        }
    }

    /**
     * 行政组织类型对应上级行政组织类型的校验
     */
    private DynamicObject validateWithParent(ImportValidationModel importValidationModel, List<CalibratorBean> calibratorBeanList) {
        MultiSheetRowData sheetRowData = ImportValidationModel.rowData.get();

        // 当前组织管理组织类型
        DynamicObject curAdminOrgType = getCurOrgAdminOrgType(sheetRowData, importValidationModel.curBatchChgOrgInfoInDB);
        // Without a resolved type the remaining checks are skipped, and doValidation sees null.
        if (curAdminOrgType == null) {
            return curAdminOrgType;
        }
        Long adminOrgTypeStd = importValidationModel.getOrgTypeAndTypeStdMap().get(curAdminOrgType.getLong("id"));

        // 从Excel和数据库中分别找上级组织，确定上级组织及上级行政组织类型
        DynamicObject parentOrg = sheetRowData.getOpEntity().getDynamicObject("parentorg");

        Long parentAdminOrgTypeStd = null;
        // 本行指定了上级组织
        if (parentOrg != null) {
            parentAdminOrgTypeStd = getParentOrgTypeStd(importValidationModel, parentOrg);
        }
        // 本行未指定上级组织，从Excel和数据库中查找
        else {
            // 新增组织未指定上级时不校验
            if (HRStringUtils.equals("homs_batchorgentityadd", sheetRowData.getMainEntity())) {
                return curAdminOrgType;
            }
            // For changed organizations with no parent on the row, the pair gives the parent's
            // standard type and, when it was read from the database, the parent itself.
            Pair<Long, DynamicObject> pair = getParentOrgTypeStd(sheetRowData, importValidationModel);
            if (pair != null) {
                parentAdminOrgTypeStd = pair.getKey();
                parentOrg = pair.getValue();
            }
        }
        // An undetermined parent type means the relation cannot be judged, so no message is added,
        // but the row's type is still returned for the later checks.
        if (parentAdminOrgTypeStd == null) {
            return curAdminOrgType;
        }

        List<String> parentOrgTypeShouldBe = Lists.newArrayListWithCapacity(4);
        // Fills parentOrgTypeShouldBe with the allowed parent type names only when the relation
        // fails, so the list is ready for the message.
        boolean haveFaultRelation = this.haveFaultRelationWithParentCheck(adminOrgTypeStd, parentAdminOrgTypeStd, importValidationModel.getOrgTypeStdIdAndTypeNameMap(), parentOrgTypeShouldBe);
        if (haveFaultRelation) {
            calibratorBeanList.add(new CalibratorBean("Org4LayerModelValidator_0", "行政组织类型[%s]的上级行政组织类型只能为%s，请修改",
                    new Object[]{curAdminOrgType.getString("name"), parentOrgTypeShouldBe.toString()}));
        }

        // parentOrg stays null when the parent was identified only by number in the Excel batch;
        // there is then no id for looking up a pending change.
        if (parentOrg == null) {
            return curAdminOrgType;
        }

        // 上级组织存在在途单时，按在途单中的行政组织类型再校验一次
        OrgInfoVO applyingChgParentOrg = importValidationModel.getApplyingChgOrgMap().get(parentOrg.getLong("id"));
        if (applyingChgParentOrg == null) {
            return curAdminOrgType;
        }
        long typeId = applyingChgParentOrg.getDy().getLong("adminorgtype.id");
        Long changedParentOrgTypeStd = importValidationModel.orgTypeAndTypeStdMap.get(typeId);

        // The check is repeated only when the pending type differs, so the same problem is not
        // reported twice; the cleared list receives the allowed names again for the second
        // message.
        if (!parentAdminOrgTypeStd.equals(changedParentOrgTypeStd)) {
            parentOrgTypeShouldBe.clear();
            haveFaultRelation = this.haveFaultRelationWithParentCheck(adminOrgTypeStd, changedParentOrgTypeStd,
                    importValidationModel.getOrgTypeStdIdAndTypeNameMap(),
                    parentOrgTypeShouldBe);
            if (haveFaultRelation) {
                calibratorBeanList.add(new CalibratorBean("Org4LayerModelValidator_1", "行政组织类型[%s]的上级行政组织类型只能为%s，目前有在途单数据不满足，请修改",
                        new Object[]{curAdminOrgType.getString("name"), parentOrgTypeShouldBe.toString()}));
            }
        }
        // Every path after the row's type is resolved returns that type, whether or not a message
        // was added.
        return curAdminOrgType;
    }


    /**
     * Finds the parent's standard type for a changed organization whose row names no parent. The
     * type is returned together with the parent object when that object came from the database,
     * and null is returned when no parent can be found.
     */
    private Pair<Long, DynamicObject> getParentOrgTypeStd(MultiSheetRowData sheetRowData, ImportValidationModel importValidationModel) {

        Long parentAdminOrgTypeStd = null;
        DynamicObject parentOrg = null;
        DynamicObject curOrg = sheetRowData.getOpEntity().getDynamicObject("adminorg");

        JSONObject importData = sheetRowData.getBillData().getData().getJSONObject("data").getJSONObject(sheetRowData.getMainEntity());

        // 上级组织在Excel中
        JSONObject parenOrgData = importData.getJSONObject("parentorg");
        // No parent cell in the sheet means the parent is unchanged, so it is read from the
        // organization's stored record.
        if (parenOrgData == null) {
            if (curOrg == null) {
                return null;
            }
            DynamicObject curOldInfo = importValidationModel.curBatchChgOrgInfoInDB.get(curOrg.getLong("id"));
            parentOrg = curOldInfo.getDynamicObject("parentorg");
            if (Objects.isNull(parentOrg)) {
                return null;
            }

            //上级组织在本批次Excel中时，以Excel中的组织类型为准
            DynamicObject parentOrgType = null;
            String parentNumber = parentOrg.getString("number");
            // The parent may itself be retyped in this batch, and its Excel row then overrides the
            // stored type.
            if (importValidationModel.getCurExcelOrgCache().containsKey(parentNumber)) {
                MultiSheetRowData parentRowData = importValidationModel.getCurExcelOrgCache().get(parentNumber);
                DynamicObject parentOpEntity = parentRowData.getOpEntity();
                parentOrgType = parentOpEntity.getDynamicObject("adminorgtype");
            }

            if (Objects.isNull(parentOrgType)) {
                parentOrgType = parentOrg.getDynamicObject("adminorgtype");
            }

            if (parentOrgType != null) {
                long parentAdminOrgType = parentOrgType.getLong("id");
                parentAdminOrgTypeStd = importValidationModel.orgTypeAndTypeStdMap.get(parentAdminOrgType);
            }
        } else {
            // A parent cell exists although no parent object was resolved on the row, so the
            // parent is looked up by number among the batch's rows only.
            String parentOrgNumber = parenOrgData.getString("number");

            if (parentOrgNumber == null) {
                return null;
            }

            // If the number is not in the batch, the pair carries a null type and the caller skips
            // the check.
            if (importValidationModel.curExcelOrgCache.containsKey(parentOrgNumber)) {
                MultiSheetRowData parentRowData = importValidationModel.getCurExcelOrgCache().get(parentOrgNumber);
                DynamicObject orgType = parentRowData.getOpEntity().getDynamicObject("adminorgtype");
                if (orgType == null) {
                    return null;
                }
                parentAdminOrgTypeStd = importValidationModel.orgTypeAndTypeStdMap.get(orgType.getLong("id"));
            }
        }
        // In the Excel branch the parent object stays null, so the caller also skips the
        // pending-document check.
        return new Pair<>(parentAdminOrgTypeStd, parentOrg);
    }

    /**
     * 组织调整无法直接拿到父组织类型，以excel数据为准，excel不存在取数据库
     */
    private Long getParentOrgTypeStd(ImportValidationModel importValidationModel, DynamicObject parentOrg) {

        // Example: a parent with number P whose batch row resolved a DEPARTMENT type gives
        // DEPARTMENT's standard id. If P's row has no type cell, the result stays null here, and
        // the database record below supplies the type.
        Long parentAdminOrgTypeStd = null;
        MultiSheetRowData parentOrgInCurExcel = importValidationModel.curExcelOrgCache.get(parentOrg.getString("number"));
        if (parentOrgInCurExcel != null) {
            DynamicObject newParentOrgType = parentOrgInCurExcel.getOpEntity().getDynamicObject("adminorgtype");

            JSONObject importData = parentOrgInCurExcel.getBillData().getData().getJSONObject("data").getJSONObject(parentOrgInCurExcel.getMainEntity());
            JSONObject orgTypeJsonObject = importData.getJSONObject("adminorgtype");
            // A type cell that failed to resolve leaves the parent's type unknown, so null is
            // returned and validateWithParent skips the check.
            if (orgTypeJsonObject != null && newParentOrgType == null) {
                return null;
            }

            if (newParentOrgType != null) {
                parentAdminOrgTypeStd = importValidationModel.orgTypeAndTypeStdMap.get(newParentOrgType.getLong("id"));
            }
        }

        // 请注意不能有else，因为 curExcel 存在数据无法完整处理
        if (parentAdminOrgTypeStd == null) {
            // Requires the parent to be present in curBatchChgOrgInfoInDB; the standard id is read
            // through the adminorgtype reference in one path expression.
            DynamicObject parentOrgInfo = importValidationModel.curBatchChgOrgInfoInDB.get(parentOrg.getLong("id"));
            parentAdminOrgTypeStd = parentOrgInfo.getLong("adminorgtype.adminorgtypestd.id");
        }
        return parentAdminOrgTypeStd;
    }

    /**
     * 行政组织与上级关系检测, 返回true说明关系错误
     */
    private boolean haveFaultRelationWithParentCheck(Long adminOrgTypeStd, Long parentAdminOrgTypeStd,
                                                    Map<Long, List<String>> orgTypeStdIdAndTypeNameMap,
                                                    List<String> parentOrgTypeShouldBe) {
        // Only GROUP and COMPANY rows have parent restrictions, so for REGION or DEPARTMENT rows
        // this returns false.
        AdminOrgType curOrgType = AdminOrgType.getById(adminOrgTypeStd);
        AdminOrgType parentOrgType = AdminOrgType.getById(parentAdminOrgTypeStd);
        boolean haveFaultRelation = false;
        // Example: a GROUP under a COMPANY parent fails the first branch. A COMPANY under a
        // DEPARTMENT parent fails the second branch, and the names of the types mapped to GROUP,
        // COMPANY and REGION are collected for the message.
        if (curOrgType == AdminOrgType.GROUP && !LAYER4_ABOVE_GROUP.contains(parentOrgType)) {
            haveFaultRelation = true;
            for (AdminOrgType orgType : LAYER4_ABOVE_GROUP) {
                long typeStdId = orgType.getId();
                // Standard types with no names in the map add nothing; names come in the HashSet's
                // iteration order, which is not fixed.
                if (orgTypeStdIdAndTypeNameMap.get(typeStdId) != null) {
                    parentOrgTypeShouldBe.addAll(orgTypeStdIdAndTypeNameMap.get(typeStdId));
                }
            }
        } else if (curOrgType == AdminOrgType.COMPANY && !LAYER4_ABOVE_COMPANY.contains(parentOrgType)) {
            haveFaultRelation = true;
            for (AdminOrgType orgType : LAYER4_ABOVE_COMPANY) {
                long typeStdId = orgType.getId();
                if (orgTypeStdIdAndTypeNameMap.get(typeStdId) != null) {
                    parentOrgTypeShouldBe.addAll(orgTypeStdIdAndTypeNameMap.get(typeStdId));
                }
            }
        }
        return haveFaultRelation;
    }

    /**
     * 当前行政组织类型对应下级行政组织类型的校验
     */
    private void validateWithChildren(ImportValidationModel importValidationModel, List<CalibratorBean> calibratorBeanList, final DynamicObject curOrgType) {
        MultiSheetRowData sheetRowData = ImportValidationModel.rowData.get();
        DynamicObject opEntity = sheetRowData.getOpEntity();
        DynamicObject curOrg = opEntity.getDynamicObject("adminorg");
        String chgOrNewOrgNumber = null;
        // The organization's number links it to its children in the batch: for new organizations
        // it is the number typed on the row, for changes it is the existing organization's number.
        if (HRStringUtils.equals(sheetRowData.getMainEntity(), "homs_batchorgentityadd")) {
            chgOrNewOrgNumber = opEntity.getString("number");
        } else if (curOrg != null) {
            chgOrNewOrgNumber = curOrg.getString("number");
        }

        DynamicObject finalCurOrg = curOrg;
        // Without a number, none of the three child checks run.
        Optional.ofNullable(chgOrNewOrgNumber).ifPresent(orgNumber -> {
            // 1.下级组织在Excel中，我们只判断是否符合条件即可
            Set<String> childNumberSet = importValidationModel.getParentNumberAndChildrenNumberMapInExcel().get(orgNumber);
            Set<String> childOrgTypeShouldBe = Sets.newHashSetWithExpectedSize(4);
            Long curOrgTypeStdId = importValidationModel.orgTypeAndTypeStdMap.get(curOrgType.getLong("id"));
            if (!CollectionUtils.isEmpty(childNumberSet)) {

                for (String number : childNumberSet) {
                    MultiSheetRowData childRowData = importValidationModel.curExcelOrgCache.get(number);
                    // Each child's type is resolved the same way as the row's own, so a child
                    // retyped in the batch is judged by its new type.
                    DynamicObject childAdminOrgType = this.getCurOrgAdminOrgType(childRowData, importValidationModel.curBatchChgOrgInfoInDB);
                    if (childAdminOrgType != null) {
                        // Stops at the first bad child; the collected names describe the allowed
                        // types rather than the offending child, so one message covers all
                        // children.
                        if (haveFaultRelationWithChildrenCheck(childAdminOrgType.getLong("id"), curOrgTypeStdId, importValidationModel, childOrgTypeShouldBe)) {
                            break;
                        }
                    }
                }
                // A non-empty set means some child failed, because names are added only on a
                // failure.
                if (!CollectionUtils.isEmpty(childOrgTypeShouldBe)) {
                    calibratorBeanList.add(new CalibratorBean("Org4LayerModelValidator_2", "行政组织类型[%s]的下级行政组织类型只能为%s，请修改",
                            new Object[]{curOrgType.getString("name"), childOrgTypeShouldBe.toString()}));
                }
            }

            // New organizations have no children in the database or in pending documents.
            if (finalCurOrg == null) {
                return;
            }
            // 2.再找下级组织在数据库中
            long curOrgId = finalCurOrg.getLong("id");
            List<DynamicObject> childDynList = importValidationModel.getCurBatchOrgChildrenMap().get(curOrgId);
            boolean haveIllegalRelation = false;
            if (!CollectionUtils.isEmpty(childDynList)) {

                // Drops children that also appear in the batch, since step 1 already judged them
                // by their new types; this changes the list held in the model's map itself.
                childDynList.removeIf(dynamicObject -> importValidationModel.getCurExcelOrgCache().containsKey(dynamicObject.getString("number")));
                childOrgTypeShouldBe.clear();

                for (DynamicObject childOrg : childDynList) {
                    Long childOrgTypeId = childOrg.getLong("adminorgtype.id");
                    //如果下级组织类型为空，那么可以不管了
                    if(childOrgTypeId == 0L){
                        continue;
                    }
                    haveIllegalRelation = haveFaultRelationWithChildrenCheck(childOrgTypeId, curOrgTypeStdId, importValidationModel, childOrgTypeShouldBe);
                    if (haveIllegalRelation) {
                        break;
                    }
                }

                if (haveIllegalRelation) {
                    calibratorBeanList.add(new CalibratorBean("Org4LayerModelValidator_2", "行政组织类型[%s]的下级行政组织类型只能为%s，请修改",
                            new Object[]{curOrgType.getString("name"), childOrgTypeShouldBe.toString()}));
                }
            }

            // 3.在途单在本批次组织变更下
            childOrgTypeShouldBe.clear();
            haveIllegalRelation = false;
            if (CollectionUtils.isEmpty(applyingChgOrgUnderParent)) {
                return;
            }
            // Pending children are looked up with the organization's id as the parent key of the
            // map built in init.
            List<DynamicObject> changingChildren = applyingChgOrgUnderParent.get(curOrgId);
            if (Objects.isNull(changingChildren)) {
                return;
            }
            for (DynamicObject child : changingChildren) {
                Long childOrgTypeId = child.getLong("adminorgtype.id");
                haveIllegalRelation = haveFaultRelationWithChildrenCheck(childOrgTypeId, curOrgTypeStdId, importValidationModel, childOrgTypeShouldBe);
                if (haveIllegalRelation) {
                    break;
                }
            }

            if (haveIllegalRelation) {
                calibratorBeanList.add(new CalibratorBean("Org4LayerModelValidator_3", "行政组织类型[%s]的下级行政组织类型只能为%s，目前有在途单数据不满足，请修改",
                        new Object[]{curOrgType.getString("name"), childOrgTypeShouldBe.toString()}));
            }
        });
    }


    /**
     * Converts the child's type id to a standard id and tests it against the allowed set for the
     * parent row's standard type; GROUP and REGION parents accept any child.
     */
    private boolean haveFaultRelationWithChildrenCheck(Long childOrgTypeId,
                                                      Long curOrgTypeStdId,
                                                      ImportValidationModel importValidationModel,
                                                      Set<String> childOrgTypeShouldBe) {
        Long childOrgTypeStdId = importValidationModel.orgTypeAndTypeStdMap.get(childOrgTypeId);
        boolean haveFaultRelation = false;
        // COMPANY accepts COMPANY, REGION and DEPARTMENT children, so only a GROUP child fails.
        // DEPARTMENT accepts REGION and DEPARTMENT, so a GROUP or COMPANY child fails. Example: a
        // DEPARTMENT with a COMPANY child returns true and adds the names for REGION and
        // DEPARTMENT.
        if (AdminOrgType.getById(curOrgTypeStdId) == AdminOrgType.COMPANY && !LAYER4_LOWER_COMPANY.contains(AdminOrgType.getById(childOrgTypeStdId))) {
            for (AdminOrgType adminOrgType : LAYER4_LOWER_COMPANY) {
                // Unlike the parent check, this adds each allowed type's name list without a null
                // test, so each allowed standard type must be present in the map.
                childOrgTypeShouldBe.addAll((Collection<String>) importValidationModel.getOrgTypeStdIdAndTypeNameMap().get(adminOrgType.getId()));
            }
            haveFaultRelation = true;
        } else if (AdminOrgType.getById(curOrgTypeStdId) == AdminOrgType.DEPARTMENT && !LAYER4_LOWER_DEPT.contains(AdminOrgType.getById(childOrgTypeStdId))) {
            for (AdminOrgType adminOrgType : LAYER4_LOWER_DEPT) {
                childOrgTypeShouldBe.addAll(importValidationModel.orgTypeStdIdAndTypeNameMap.get(adminOrgType.getId()));
            }
            haveFaultRelation = true;
        }
        return haveFaultRelation;
    }
}
