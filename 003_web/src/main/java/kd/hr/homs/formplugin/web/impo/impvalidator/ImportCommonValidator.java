/*
 * Runs the shared row checks for a multi-sheet import of organisation change bills and batch-add
 * bills. Each public method reads the row from ImportValidationModel.rowData.get() and returns, or
 * appends to, a list of CalibratorBean messages, each holding a resource key, a format text and
 * its arguments. The ImportValidationModel argument supplies the lookups: stored organisation
 * records keyed by id, in-flight bill and change-type maps, the permission result, and number and
 * name sets under each parent. Many checks branch on the row's main entity, treating
 * "homs_batchorgentityadd" as creating organisations and any other entity as changing the existing
 * one in the "adminorg" field. Loop checks and four-layer-model checks go to the two validators
 * given to the constructor.
 */
package kd.hr.homs.formplugin.web.impo.impvalidator;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.time.LocalDate;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.DateUtils;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.service.adminorg.bean.Pair;
import kd.hr.haos.common.constants.MultiLangEnum;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.helper.OrgBatchBillCheckHelper;
import kd.hr.homs.business.service.orgbatch.OrgBatchBaseDataWithBuCheckServiceImpl;
import kd.hr.homs.common.constants.impo.ImportConstants;
import kd.hr.homs.common.model.CalibratorBean;
import kd.hr.homs.common.model.OrgNameBean;
import kd.hr.homs.formplugin.web.impo.MultiSheetImportHelper;
import kd.hr.homs.formplugin.web.impo.importdata.MultiSheetRowData;

/**
 * 组织变动单据导入通用校验
 */
public class ImportCommonValidator {

    /**
     * Used only to log a missing stored organisation record in validatePermWithBu.
     */
    private static final Log logger = LogFactory.getLog(ImportCommonValidator.class);
    /**
     * 需要检查文本长度的属性
     */
    private static List<String> textLenNeedCheckProps = Lists.newArrayList("changedescription", "number", "name",
            "simplename", "description", "positioning", "mainduty", "safedescription", "detailaddress",
            "groupvision", "groupmission");

    /**
     * Delegate that validateCoopRelLoop forwards to; it is set once by the constructor.
     */
    private OrgCoopRelLoopValidator coopRelLoopValidator;
    /**
     * Delegate that validateOrg4LayerModel forwards to.
     */
    private Org4LayerModelValidator org4LayerModelValidator;

    /**
     * Takes the two delegate validators; a null one only fails when its forwarding method is
     * called.
     */
    public ImportCommonValidator(OrgCoopRelLoopValidator coopRelLoopValidator, Org4LayerModelValidator org4LayerModelValidator) {
        this.coopRelLoopValidator = coopRelLoopValidator;
        this.org4LayerModelValidator = org4LayerModelValidator;
    }

    /**
     * Returns the shared static list itself, so a caller that adds to it changes the columns seen
     * by every later caller.
     */
    public static List<String> getTextLenNeedCheckProps() {
        return textLenNeedCheckProps;
    }

    /**
     * 校验组织数据行：
     *   1、组织权限校验
     *   2、主管责任单位校验
     *   3、是否存在在途单据
     */
    public List<CalibratorBean> validateOrg(ImportValidationModel importValidationModel, Long changeTypeId) {
        List<CalibratorBean> errorList = Lists.newArrayListWithCapacity(4);
        MultiSheetRowData rowData = ImportValidationModel.rowData.get();
        DynamicObject orgDyn = rowData.getOpEntity().getDynamicObject("adminorg");
        // A row without a resolved adminorg gets no messages here, because all three checks need
        // the organisation's id.
        if (orgDyn == null) return errorList;
        //组织权限校验
        if (!validatePerm(importValidationModel, orgDyn.getLong("id"))) {
            // The organisation is shown as number/name, for example A01/Sales.
            errorList.add(
                    new CalibratorBean("ImportCommonValidator_15", "行政组织[%s]不在用户权限范围内，请修改",
                            new Object[] { orgDyn.getString("number") + "/" + orgDyn.getString("name") }));
        }
        //组织主管责任单位校验
        if (!validatePermWithBu(importValidationModel, orgDyn)) {
            // validatePermWithBu returns false both when the permission result is missing and when
            // the stored owning unit differs, so this one message covers both cases.
            errorList.add(new CalibratorBean("ImportCommonValidator_27",
                    "只能调整主管责任单位为[%s]的行政组织",
                    new Object[] { importValidationModel.getOrgName() }));
        }
        //是否存在在途单据
        validateInOtherChg(importValidationModel, orgDyn, errorList, changeTypeId);
        return errorList;
    }

    /**
     * 校验协作关系是否成环
     */
    public List<CalibratorBean> validateCoopRelLoop(ImportValidationModel importValidationModel) {
        // Forwards the whole model to the loop validator and returns its messages as they are.
        return coopRelLoopValidator.validate(importValidationModel);
    }

    /**
     * 校验文本字段长度
     */
    public List<CalibratorBean> validateFiledTextLength(List<String> textLenCheckProps) {
        List<CalibratorBean> errorList = Lists.newArrayListWithCapacity(1);
        // The converted row entity is read, and its type supplies each property's metadata.
        DynamicObject opEntity = ImportValidationModel.rowData.get().getOpEntity();
        DynamicObjectType objectType = opEntity.getDynamicObjectType();
        textLenCheckProps.forEach(prop -> {
            // Each name in textLenCheckProps must be a property of the row entity's type and of a
            // text kind, because the cast below assumes a TextProp.
            DynamicProperty property = objectType.getProperty(prop);
            String propChValue = "", propEnValue = "";
            // Multi-language fields are checked in both the zh_CN and en values; plain text fields
            // only fill propChValue, so propEnValue stays empty and the en check is skipped.
            if (property instanceof MuliLangTextProp) {
                propChValue = opEntity.getLocaleString(prop).getLocaleValue_zh_CN();
                propEnValue = opEntity.getLocaleString(prop).getLocaleValue_en();
            } else {
                propChValue = opEntity.getString(prop);
            }
            // The limit and the label come from the field metadata, so every language of a field
            // shares one maximum length.
            TextProp textProp = (TextProp)property;
            int maxLenth = textProp.getMaxLenth();
            String propDisplayName = textProp.getDisplayName().getLocaleValue();
            // Example: with maxLenth 50, a 51-character Chinese value adds one message naming the
            // field with the suffix .zh_CN and the limit 50; an empty value is never reported.
            if (HRStringUtils.isNotEmpty(propChValue) && propChValue.length() > maxLenth) {
                errorList.add(new CalibratorBean("ImportCommonValidator_0",
                        "%s内容超长，只支持填写%s",
                        new Object[] { propDisplayName + ".zh_CN", maxLenth }));
            }
            if (HRStringUtils.isNotEmpty(propEnValue) && propEnValue.length() > maxLenth) {
                errorList.add(new CalibratorBean("ImportCommonValidator_0",
                        "%s内容超长，只支持填写%s",
                        new Object[] { propDisplayName + ".en_US", maxLenth }));
            }
        });

        return errorList;
    }

    /**
     * 校验排序号
     */
    public List<CalibratorBean> validateIndex() {
        List<CalibratorBean> errorList = Lists.newArrayListWithCapacity(1);
        MultiSheetRowData curRowData = ImportValidationModel.rowData.get();
        String index = curRowData.getOpEntity().getString("index");
        // A row without an index value has nothing to check.
        if (null == index) {
            return errorList;
        }
        // The raw text from the sheet is read as well, so that a decimal part the user typed can
        // be detected.
        JSONObject importData =curRowData.getBillData().getData().getJSONObject("data").getJSONObject(curRowData.getMainEntity());
        long indexValue = Long.parseLong(index);
        // One message object serves every failure, so a row gets this message at most once
        // whatever the cause.
        CalibratorBean bean = new CalibratorBean("ImportCommonValidator_1", "排序号只能填写1-99999之间的整数", new Object[0]);
        String indexStr = importData.getString("index");
        // decimalNum is the digits after the dot parsed as a number, or -1 when there is no dot;
        // any dot, even in 12.0 (giving 0), therefore counts as a decimal.
        long decimalNum = indexStr.contains(".") ? Long.parseLong(indexStr.split("\\.")[1]) : -1L;
        // Trace: 12 passes; 12.5 is in range but decimalNum is 5, so it fails; 0 and 100000 fail
        // the range test.
        if (indexValue >= 1L && indexValue <= 99999L) {
            if (decimalNum >= 0L) {
                errorList.add(bean);
            }
        } else {
            errorList.add(bean);
        }
        return errorList;
    }

    /**
     * 校验行政组织所在国家地区与城市一致性
     */
    public List<CalibratorBean> validateCompanyAreaCity(ImportValidationModel importValidationModel) {
        List<CalibratorBean> errorList = Lists.newArrayListWithCapacity(2);
        DynamicObject countryareaDo = ImportValidationModel.rowData.get().getOpEntity().getDynamicObject("companyarea");
        DynamicObject cityDo = ImportValidationModel.rowData.get().getOpEntity().getDynamicObject("city");
        // Both the country/region and the city must be filled; otherwise there is nothing to
        // compare.
        if (countryareaDo == null || cityDo == null) return errorList;
        // cityCompanyareaMapDB maps a city id to the country/region id it belongs to in the stored
        // data.
        Long cityCountryId = importValidationModel.cityCompanyareaMapDB.get(cityDo.getLong("id"));
        long countryId = countryareaDo.getLong("id");
        // The message is added only when the city's country is known, the row's country id is
        // non-zero and the two ids differ.
        if (cityCountryId != null && countryId != 0 && cityCountryId != countryId) {
            errorList.add(new CalibratorBean("ImportCommonValidator_2",
                    "所在城市[%s]不属于国家地区[%s]，请修改",
                    new Object[] {cityDo.getString("name"), countryareaDo.getString("name")}));
        }
        return errorList;
    }

    /**
     * 校验行政组织成立日期与变动单的生效日期和当前行政组织之间的一致性
     */
    public List<CalibratorBean> validateEstablishmentDate (ImportValidationModel importValidationModel) {
        List<CalibratorBean> errorList = Lists.newArrayListWithCapacity(1);
        DynamicObject opEntity = ImportValidationModel.rowData.get().getOpEntity();
        Date establishmentdate = opEntity.getDate("establishmentdate");
        // For batch-add rows the establishment date must not fall after the bill's effective date;
        // both are turned into LocalDate values, so only the day counts and equal days pass.
        if (HRStringUtils.equals(ImportValidationModel.rowData.get().getMainEntity(), "homs_batchorgentityadd")) {
            Optional.ofNullable(establishmentdate).ifPresent(date -> {
                LocalDate LocalEstablishDate = LocalDate.parse(DateUtils.formatDate(date));
                LocalDate localEffDate = LocalDate.parse(DateUtils.formatDate(importValidationModel.getEffDate()));
                if (LocalEstablishDate.isAfter(localEffDate)) {
                    errorList.add(new CalibratorBean("ImportCommonValidator_18",
                            "成立日期不能晚于组织调整生效日期", new Object[0]));
                }
            });
            // Batch-add rows stop here; the check below applies to rows that change an existing
            // organisation.
            return errorList;
        }
        // 成立日期只支持新增
        DynamicObject curOrg = opEntity.getDynamicObject("adminorg");
        // For change rows a filled establishment date must equal the stored one; the check is
        // skipped when the organisation, the imported date or the stored date is missing.
        if (Objects.nonNull(curOrg) && Objects.nonNull(establishmentdate)) {
            LocalDate newEstablishDate = LocalDate.parse(DateUtils.formatDate(establishmentdate));
            // curBatchChgOrgInfoInDB holds the stored record of each organisation changed in this
            // batch, keyed by id; an entry is expected for every resolved adminorg.
            DynamicObject curOrgOldInfo = importValidationModel.curBatchChgOrgInfoInDB.get(curOrg.getLong("id"));
            Date oldEstablishDate = curOrgOldInfo.getDate("establishmentdate");
            Optional.ofNullable(oldEstablishDate).ifPresent(date -> {
                LocalDate localEffDate = LocalDate.parse(DateUtils.formatDate(date));
                if (!newEstablishDate.isEqual(localEffDate)) {
                    errorList.add(new CalibratorBean("ImportCommonValidator_23",
                            "成立日期不允许修改", new Object[0]));
                }
            });
        }
        return errorList;
    }

    /**
     * 校验组织四层模型一致性
     */
    public List<CalibratorBean> validateOrg4LayerModel(ImportValidationModel importValidationModel) {
        // Forwards to the four-layer model validator and returns its messages.
        return org4LayerModelValidator.doValidation(importValidationModel);
    }

    /**
     * Reports an organisation that already appears in an in-flight bill. The change type is found
     * first in applyingChgTypeOrgMap, and only when one is found is the bill number looked up in
     * billNoOrgMap; the message names that bill and the change type's name from getChangeTypeInfo.
     */
    private void validateInOtherChg(ImportValidationModel importValidationModel, DynamicObject curOrg, List<CalibratorBean> errorList, Long changeTypeId) {
        Long orgId = curOrg.getLong("id");
        Long sceneTypeId = this.getSceneTypeByChgSceneOrg(importValidationModel.applyingChgTypeOrgMap, orgId);
        // 0 is the not-found value from getSceneTypeByChgSceneOrg, so an organisation in no
        // in-flight change is accepted.
        if (sceneTypeId.equals(0L)) return; //没有找到
        String billNo = "";
        // The first bill whose organisation set contains the id is taken; with several bills the
        // map's iteration order decides which one is named.
        for (Map.Entry<String, Set<Long>> entry : importValidationModel.billNoOrgMap.entrySet()) {
            if (entry.getValue().contains(orgId)) {
                billNo = entry.getKey();
                break;
            }
        }
        // An organisation listed under a change type but under no bill number gives no message.
        if (!HRStringUtils.isEmpty(billNo)) {
            errorList.add(new CalibratorBean("ImportCommonValidator_3",
                    "%s/%s已存在单据[%s]的%s中，不允许同时对组织进行多种变动操作",
                    new Object[]{curOrg.getString("number"), curOrg.getString("name"), billNo, ((DynamicObject)importValidationModel.getChangeTypeInfo().get(sceneTypeId)).getString("name")}));
        }
    }

    /**
     * Returns the key of the first entry whose organisation set contains orgId, or 0 when the map
     * is empty or no set contains it. Example: with the map {3 → {5, 7}}, orgId 7 gives 3 and
     * orgId 9 gives 0.
     */
    private Long getSceneTypeByChgSceneOrg(Map<Long, Set<Long>> chgSceneOrgMap, Long orgId) {
        Long sceneTypeId = 0L;
        if (CollectionUtils.isEmpty(chgSceneOrgMap)) return sceneTypeId;
        for (Map.Entry<Long, Set<Long>> entry : chgSceneOrgMap.entrySet()) {
            if (entry.getValue().contains(orgId)) {
                sceneTypeId = entry.getKey();
                break;
            }
        }
        return sceneTypeId;
    }

    /**
     * 变动信息：校验变动场景是否属于当前变动类型、变动原因是否否属于变动场景
     */
    public List<CalibratorBean> validateChangeInfo(ImportValidationModel importValidationModel, Long changeTypeId) {
        // The scene step runs first because it supplies the allowed reasons of the chosen scene.
        // That collection is null whenever the scene column is absent, set to null, blank or of
        // another change type, and the reason step then works with it.
        List<CalibratorBean> errorList = Lists.newArrayListWithCapacity(2);
        //校验变动场景
        DynamicObjectCollection changeReasons = validateChangeScene(importValidationModel, errorList, changeTypeId);
        //校验变动原因
        validateChangeReason(importValidationModel, errorList, changeReasons, changeTypeId);
        return errorList;
    }

    /**
     * excel中是否存在该属性字段
     */
    private boolean notExistsField(MultiSheetRowData rowData, String fieldName) {
        // A column missing from the raw sheet JSON and a column holding JSON null both count as
        // not existing.
        JSONObject importData = rowData.getBillData().getData().getJSONObject("data").getJSONObject(rowData.getMainEntity());
        return importData.get(fieldName) == null ? true : false;
    }

    private DynamicObjectCollection validateChangeScene(ImportValidationModel importValidationModel, List<CalibratorBean> errorList, Long changeTypeId) {
        // null is returned on every path except a valid scene of the expected change type.
        DynamicObjectCollection changeReasons = null;
        MultiSheetRowData rowData = ImportValidationModel.rowData.get();
        // A sheet without the column skips the scene check entirely.
        if (notExistsField(rowData, "changescene")) return changeReasons;
        // A scene cell holding the text "null" yields the not-empty message, which is passed on to
        // the caller's list.
        List<CalibratorBean> list = validateNotNullableProp(rowData, Collections.singletonList("changescene"));
        if (!CollectionUtils.isEmpty(list)) {
            errorList.addAll(list);
            return changeReasons;
        }
        //变动场景未填写非法性通过
        DynamicObject changeScene = (DynamicObject)ImportValidationModel.rowData.get().getOpEntity().get("changescene");
        // A blank cell leaves the scene unset, which is accepted.
        if (changeScene == null) return changeReasons;
        // The scene's orgchangetype must be the change type of the sheet; the message shows that
        // type's localized name.
        if (!changeTypeId.equals(changeScene.getLong("orgchangetype.id"))) {
            errorList.add(new CalibratorBean("ImportCommonValidator_7",
                    "需填写变动类型为[%s]的变动场景，请修改",
                    new Object[] {((DynamicObject)importValidationModel.getChangeTypeInfo().get(changeTypeId)).getLocaleString("name").getLocaleValue()}));
            return changeReasons;
        }
        // The scene's changereason collection lists the reasons allowed for it, and
        // validateChangeReason matches against it.
        changeReasons = (DynamicObjectCollection)changeScene.get("changereason");
        return changeReasons;
    }

    private void validateChangeReason(ImportValidationModel importValidationModel, List<CalibratorBean> errorList, DynamicObjectCollection changeReasons, Long changeTypeId) {
        MultiSheetRowData rowData = ImportValidationModel.rowData.get();
        if (notExistsField(rowData, "changereason")) return;
        List<CalibratorBean> list = validateNotNullableProp(rowData, Collections.singletonList("changereason"));
        // A reason cell holding the text "null" ends the check here without adding the not-empty
        // message to errorList.
        if (!CollectionUtils.isEmpty(list)) return;
        //变动原因未填写非法性校验通过
        DynamicObject changeReasonDo = (DynamicObject)ImportValidationModel.rowData.get().getOpEntity().get("changereason");
        // A blank reason cell is accepted.
        if (changeReasonDo == null) return;
        String changeTypeName = ((DynamicObject)importValidationModel.getChangeTypeInfo()
                .get(changeTypeId)).getLocaleString("name").getLocaleValue();
        // When the allowed-reason collection is empty, any filled reason is rejected, and the
        // message is filled with the change type's localized name.
        if (CollectionUtils.isEmpty(changeReasons)) {
            errorList.add(new CalibratorBean("ImportCommonValidator_9",
                    "需填写变动场景为[%s]关联的的变动原因，请修改",
                    new Object[] { changeTypeName }));
            return;
        }
        boolean exists = false;
        // Each entry of the collection holds the reason under fbasedataid; the filled reason
        // passes as soon as its id equals one of them.
        for (DynamicObject changeReason : changeReasons) {
            if (changeReason.getDynamicObject("fbasedataid").getLong("id") == changeReasonDo.getLong("id")) {
                exists = true;
                break;
            }
        }
        if (!exists) {
            errorList.add(new CalibratorBean("ImportCommonValidator_9",
                    "需填写变动场景为[%s]关联的的变动原因，请修改",
                    new Object[] { changeTypeName }));
        }
    }

    /**
     * 校验属性是否允许为空
     */
    public List<CalibratorBean> validateNotNullableProp(MultiSheetRowData curRowData, List<String> props) {
        // Works on the raw sheet JSON, not the converted entity, because it must see the literal
        // text "null" that marks a cleared value.
        JSONObject data = curRowData.getBillData().getData().getJSONObject("data");
        JSONObject importData = data.getJSONObject(curRowData.getMainEntity());//将变动单或批量新增单数据转JSON
        DynamicObject opEntity = curRowData.getOpEntity();
        DataEntityPropertyCollection properties = opEntity.getDynamicObjectType().getProperties();
        List<CalibratorBean> result = Lists.newArrayListWithCapacity(2);
        // Each prop must be a property of the row entity's type, because its display name is used
        // in the message.
        props.forEach(prop -> {
            IDataEntityProperty property = (IDataEntityProperty)properties.get(prop);
            // Columns not in the sheet, or holding JSON null, are skipped.
            if (importData.get(prop) == null) return;
            AtomicBoolean isSetToNull = new AtomicBoolean(false);
            // 基础资料字段
            if (property instanceof BasedataProp) {
                DynamicObject dynamicObject = (DynamicObject)opEntity.getDynamicObject(prop);
                JSONObject jsonObject = (JSONObject)importData.getJSONObject(prop);
                if (dynamicObject == null && jsonObject != null) {
                    isSetToNull.set(true);
                    jsonObject.forEach((key, value) -> {
                        if (HRStringUtils.equals(key, "importprop")) {
                            return;
                        }
                        if (!HRStringUtils.equalsIgnoreCase("null", String.valueOf(value))) {
                            isSetToNull.set(false);
                        }
                    });
                }
                // 多语字段
            } else if (property instanceof MuliLangTextProp) {
                // A multi-language field starts as empty and stays so when its JSON object is
                // missing or empty, or when every language value is the text "null".
                isSetToNull.set(true);
                JSONObject jsonObject = (JSONObject)importData.getJSONObject(prop);
                if (jsonObject != null && !jsonObject.isEmpty()) {
                    jsonObject.forEach((code, val) -> {
                        if (!HRStringUtils.equalsIgnoreCase("null", jsonObject.getString(code))) {
                            isSetToNull.set(false);
                        }
                    });
                }
                // 文本字段
            } else if (HRStringUtils.equalsIgnoreCase("null", importData.getString(prop))) {
                // A plain field is flagged only by the literal text "null", compared without
                // regard to case.
                isSetToNull.set(true);
            }
            // At most one message is added per prop.
            if (isSetToNull.get()) {
                result.add(new CalibratorBean("ImportCommonValidator_10",
                        "%s不能设置为空", new Object[] { property.getDisplayName() }));
            }
        });
        return result;
    }

    public List<CalibratorBean> orgNameAndNumberCheck(ImportValidationModel importValidationModel) {
        List<CalibratorBean> result = Lists.newArrayListWithCapacity(2);
        // The new number comes from importValidationOrgBO.get(); when it is null or the text
        // "null", all three number checks are skipped and only the name check runs.
        String newNumber = ImportValidationModel.importValidationOrgBO.get().getNewNumber();
        MultiSheetRowData curRowData = ImportValidationModel.rowData.get();
        //调整后行政组织编码检查
        if (newNumber != null && !HRStringUtils.equalsIgnoreCase("null", newNumber)) {
            Map<String, List<DynamicObject>> curBatchNewNumberExistInDb = importValidationModel.getCurBatchNewNumberExistInDb();
            //已存在行政组织编码检查
            if (curBatchNewNumberExistInDb.containsKey(newNumber)) {
                boolean numberExist = false;
                // The reference date is the bill's effective date, or the establishment date for
                // batch-add rows, and falls back to the current time when it is null.
                Date effDate = importValidationModel.getEffDate();
                if (HRStringUtils.equals(curRowData.getMainEntity(), "homs_batchorgentityadd")) {
                    effDate = curRowData.getOpEntity().getDate("establishmentdate");
                }
                if (Objects.isNull(effDate)) {
                    effDate = new Date();
                }
                List<DynamicObject> numbers = curBatchNewNumberExistInDb.get(newNumber);
                // Example: a record whose bsled is on or after the reference date makes the number
                // taken; once every record has ended before the reference date, the number is free
                // to reuse.
                for (DynamicObject number : numbers) {
                    Date endDate = number.getDate("bsled");
                    if (effDate.compareTo(endDate) <= 0) {
                        numberExist = true;
                        break;
                    }
                }
                // Batch-add rows are rejected on any live match; change rows only when the new
                // number differs from the organisation's old number, so keeping its own number is
                // allowed.
                if (numberExist && HRStringUtils.equals(curRowData.getMainEntity(), "homs_batchorgentityadd")) {
                    result.add(new CalibratorBean("ImportCommonValidator_13", "行政组织编码[%s]已存在，请修改",
                            new Object[]{newNumber}));
                } else if (numberExist
                        && !HRStringUtils.equals(newNumber, ImportValidationModel.importValidationOrgBO.get().getOldNumber())) {
                    result.add(new CalibratorBean("ImportCommonValidator_19", "调整后行政组织编码[%s]已存在，请修改",
                            new Object[]{newNumber}));
                }
            }
            //在途单据中行政组织编码检查
            if (importValidationModel.applyingOrgNumbers.contains(newNumber)) {
                // applyingOrgNumbers holds numbers used by in-flight bills, and the same split
                // between batch-add and change rows applies.
                if (HRStringUtils.equals(curRowData.getMainEntity(), "homs_batchorgentityadd")) {
                    result.add(new CalibratorBean("ImportCommonValidator_14", "行政组织编码[%s]已存在在途单据中，请修改",
                            new Object[]{newNumber}));
                } else if (!HRStringUtils.equals(newNumber,
                        ImportValidationModel.importValidationOrgBO.get().getOldNumber())) {
                    result.add(new CalibratorBean("ImportCommonValidator_20", "调整后行政组织编码[%s]已存在在途单据中，请修改",
                            new Object[]{newNumber}));
                }
            }
            // bosOrgNumbers holds numbers already present in the platform's organisation and
            // business unit data, again with the batch-add and change split.
            if (importValidationModel.bosOrgNumbers.contains(newNumber)) {
                if (HRStringUtils.equals(curRowData.getMainEntity(), "homs_batchorgentityadd")) {
                    result.add(new CalibratorBean("ImportCommonValidator_17",
                            "行政组织编码[%s]在【系统服务云-基础服务-组织管理-行政组织/业务单元】中已存在，请修改",
                            new Object[]{newNumber}));
                } else if (!HRStringUtils.equals(newNumber,
                        ImportValidationModel.importValidationOrgBO.get().getOldNumber())) {
                    result.add(new CalibratorBean("ImportCommonValidator_21",
                            "调整后行政组织编码[%s]在【系统服务云-基础服务-组织管理-行政组织/业务单元】中已存在，请修改",
                            new Object[]{newNumber}));
                }
            }
        }

        //批量新增同一上级行政组织下是否存在同名行政组织
        if (HRStringUtils.equals(curRowData.getMainEntity(), "homs_batchorgentityadd")) {
            // Batch-add rows are checked against every name under the parent; change rows go to
            // the variant that lets the organisation keep its own current name.
            addOrgNameExistCheck(importValidationModel, result);
        } else {
            infoOrgNameExistCheck(importValidationModel, result);
        }
        return result;
    }

    private void addOrgNameExistCheck(ImportValidationModel importValidationModel, List<CalibratorBean> errorList) {
        MultiSheetRowData curRowData = ImportValidationModel.rowData.get();
        // The parent comes from the row's parentorg; when that is empty on a non-batch-add row
        // with an adminorg, the stored parent of that organisation is used instead.
        DynamicObject parentOrg = curRowData.getOpEntity().getDynamicObject("parentorg");
        long parentOrgId = 0;
        if (parentOrg != null) {
            parentOrgId = parentOrg.getLong("id");
        } else if (!HRStringUtils.equals(curRowData.getMainEntity(),
                "homs_batchorgentityadd") && curRowData.getOpEntity().getDynamicObject("adminorg") != null) {
            long orgId = curRowData.getOpEntity().getLong("adminorg.id");
            parentOrg = (DynamicObject)importValidationModel.curBatchChgOrgInfoInDB.get(orgId)
                    .getDynamicObject("parentorg");
            if (Objects.nonNull(parentOrg)) {
                parentOrgId = parentOrg.getLong("id");
            }
        }
        // Without a resolved parent (id 0) no name check runs.
        if (parentOrgId != 0L) {
            // Both lookups are keyed by parent id and then by language code; stored names carry an
            // end date, while in-flight names are plain strings.
            Map<String, Set<OrgNameBean>> nameMultiLangMap = importValidationModel.curBatchUnderParentOrgNameSetMap.get(parentOrgId);
            Map<String, Set<String>> applyingNameMultiLangMap = importValidationModel.applyingOrgNameUnderParent.get(parentOrgId);
            ILocaleString nameLocaleString = curRowData.getOpEntity().getLocaleString("name");
            DynamicObject finalParentOrg = parentOrg;
            nameLocaleString.forEach((code, nameVal) -> {
                // The GLang entry of the locale string is skipped, so only real language codes are
                // compared.
                if (HRStringUtils.equalsIgnoreCase("GLang", code)) {
                    return;
                }
                if (nameMultiLangMap != null) {
                    Set<OrgNameBean> nameSet = nameMultiLangMap.get(code);
                    if (nameSet != null) {
                        // The reference date follows the same rule as the number check: effective
                        // date, establishment date for batch-add rows, or the current time.
                        Date effDate = importValidationModel.getEffDate();
                        if (HRStringUtils.equals("homs_batchorgentityadd", curRowData.getMainEntity())) {
                            effDate = curRowData.getOpEntity().getDate("establishmentdate");
                        }
                        if (effDate == null) {
                            effDate = new Date();
                        }
                        for (OrgNameBean orgNameBean : nameSet) {
                            // A stored organisation with the same name in this language clashes
                            // while its bsled is on or after the reference date.
                            if (HRStringUtils.equals(nameVal, orgNameBean.getName()) && effDate
                                    .compareTo(orgNameBean.getBsled()) <= 0) {
                                errorList.add(new CalibratorBean("ImportCommonValidator_11",
                                        "[%1$s]下已存在%2$s名称[%3$s]的行政组织，请修改",
                                        new Object[]{finalParentOrg.getString("name"), MultiLangEnum.getName(code), nameVal}));
                                // Only the first stored clash in a language is reported; the other
                                // languages are still checked.
                                break;
                            }
                        }
                    }
                }
                // In-flight names clash on any equal value, with no date test, and add a separate
                // message.
                if (applyingNameMultiLangMap != null) {
                    Set<String> nameSet = applyingNameMultiLangMap.get(code);
                    if (nameSet != null && nameSet.contains(nameVal)) {
                        errorList.add(new CalibratorBean("ImportCommonValidator_12",
                                "在途单据中[%1$s]下已存在%2$s名称[%3$s]的行政组织，请修改",
                                new Object[]{finalParentOrg.getString("name"), MultiLangEnum.getName(code), nameVal}));
                    }
                }
            });
        }
    }

    /**
     * Runs the same parent and name checks as addOrgNameExistCheck, except that a language value
     * equal to the organisation's current name in that language is never reported, so an unchanged
     * name does not clash with itself.
     */
    private void infoOrgNameExistCheck(ImportValidationModel importValidationModel, List<CalibratorBean> errorList) {
        MultiSheetRowData curRowData = ImportValidationModel.rowData.get();
        DynamicObject parentOrg = curRowData.getOpEntity().getDynamicObject("parentorg");
        long parentOrgId = 0;
        if (parentOrg != null) {
            parentOrgId = parentOrg.getLong("id");
        } else if (!HRStringUtils.equals(curRowData.getMainEntity(),
                "homs_batchorgentityadd") && curRowData.getOpEntity().getDynamicObject("adminorg") != null) {
            long orgId = curRowData.getOpEntity().getLong("adminorg.id");
            parentOrg = (DynamicObject)importValidationModel.curBatchChgOrgInfoInDB.get(orgId)
                    .getDynamicObject("parentorg");
            if (Objects.nonNull(parentOrg)) {
                parentOrgId = parentOrg.getLong("id");
            }
        }
        if (parentOrgId != 0L) {
            Map<String, Set<OrgNameBean>> nameMultiLangMap = importValidationModel.curBatchUnderParentOrgNameSetMap.get(parentOrgId);
            Map<String, Set<String>> applyingNameMultiLangMap = importValidationModel.applyingOrgNameUnderParent.get(parentOrgId);
            ILocaleString nameLocaleString = curRowData.getOpEntity().getLocaleString("name");
            // The row must name an existing organisation, because its current names are the values
            // exempt from the clash checks.
            if (curRowData.getOpEntity().getDynamicObject("adminorg") == null) {
                return;
            }
            DynamicObject finalParentOrg = parentOrg;
            ILocaleString oldNameLocaleString = curRowData.getOpEntity().getDynamicObject("adminorg").getLocaleString("name");
            nameLocaleString.forEach((code, nameVal) -> {
                if (HRStringUtils.equalsIgnoreCase("GLang", code)) {
                    return;
                }
                // oldName is the organisation's current name for this language code and may be
                // null when that language has no value.
                String oldName = oldNameLocaleString.get(code);
                if (nameMultiLangMap != null) {
                    Set<OrgNameBean> nameSet = nameMultiLangMap.get(code);
                    if (nameSet != null) {
                        Date effDate = importValidationModel.getEffDate();
                        if (HRStringUtils.equals("homs_batchorgentityadd", curRowData.getMainEntity())) {
                            effDate = curRowData.getOpEntity().getDate("establishmentdate");
                        }
                        if (effDate == null) {
                            effDate = new Date();
                        }
                        for (OrgNameBean orgNameBean : nameSet) {
                            if (HRStringUtils.equals(nameVal, orgNameBean.getName()) && effDate
                                    .compareTo(orgNameBean.getBsled()) <= 0 && !HRStringUtils.equals(nameVal, oldName)) {
                                errorList.add(new CalibratorBean("ImportCommonValidator_11",
                                        "[%1$s]下已存在%2$s名称[%3$s]的行政组织，请修改",
                                        new Object[]{finalParentOrg.getString("name"), MultiLangEnum.getName(code), nameVal}));
                                break;
                            }
                        }
                    }
                }
                if (applyingNameMultiLangMap != null) {
                    Set<String> nameSet = applyingNameMultiLangMap.get(code);
                    if (nameSet != null && nameSet.contains(nameVal) && !HRStringUtils.equals(nameVal, oldName)) {
                        errorList.add(new CalibratorBean("ImportCommonValidator_12",
                                "在途单据中[%1$s]下已存在%2$s名称[%3$s]的行政组织，请修改",
                                new Object[]{finalParentOrg.getString("name"), MultiLangEnum.getName(code), nameVal}));
                    }
                }
            });
        }
    }
    /**
     * 校验权限
     */
    public boolean validatePerm(ImportValidationModel importValidationModel, Long orgId) {
        // A missing permission result gives false; all-organisation permission gives true whatever
        // orgId is; otherwise the id must be in the authorised set. Example: authorised {10, 11}
        // with orgId 12 gives false.
        boolean flag = false;
        AuthorizedOrgResult permResult = importValidationModel.getPermResult();
        if (permResult == null ) {
            return flag;
        }
        if (permResult.isHasAllOrgPerm())
        {
            return true;
        }
        // A null or empty authorised set denies every organisation.
        flag = !CollectionUtils.isEmpty(permResult.getHasPermOrgs()) &&
                permResult.getHasPermOrgs().contains(orgId);
        return flag;
    }

    /**
     * 校验主管责任单位
     */
    public boolean validatePermWithBu(ImportValidationModel importValidationModel, DynamicObject parentOrg) {
        // The passed record can be any organisation: validateOrg passes the row's own
        // organisation, doParentOrgCheck the parent. Its owning unit is read from the stored
        // record in curBatchChgOrgInfoInDB, not from the row.
        boolean flag = false;
        long org = importValidationModel.getOrg();
        AuthorizedOrgResult permResult = importValidationModel.getPermResult();
        if (permResult == null) {
            return  flag;
        }
        // A missing stored record is logged and treated as a failure.
        DynamicObject dynamicObject = importValidationModel.curBatchChgOrgInfoInDB.get(parentOrg.getLong("id"));
        if ( dynamicObject == null) {
            logger.error(" importValidationModel.curBatchChgOrgInfoInDB can not find org info");
            return flag;
        }
        long buId = dynamicObject.getLong("org.id");
        // An unset owning unit (0) is accepted; otherwise it must equal the model's org. Example:
        // with model org 100, a stored org.id of 100 or 0 passes and 200 fails.
        if (buId == 0 || buId == org) {
            return true;
        }
        return false;
    }

    /**
     *  属性值是否发生了改变
     */
    public void whetherPropChangedCheck(ImportValidationModel importValidationModel, List<CalibratorBean> errorList) {
        MultiSheetRowData curRowData = ImportValidationModel.rowData.get();
        DynamicObject opEntity = curRowData.getOpEntity();
        DynamicObject curOrg = opEntity.getDynamicObject("adminorg");
        // Only rows naming an existing organisation are checked.
        if (curOrg == null) return;
        // Old values come from this batch's stored record, and its type decides which imported
        // columns can be compared.
        DynamicObject oldOrgInfo = importValidationModel.curBatchChgOrgInfoInDB.get(curOrg.getLong("id"));
        ImportBillData billData = curRowData.getBillData();
        JSONObject importData = billData.getData().getJSONObject("data").getJSONObject(curRowData.getMainEntity());
        DynamicObjectType dynamicObjectType = oldOrgInfo.getDynamicObjectType();

        // 有字段发生变化, true
        AtomicBoolean hashChanged = new AtomicBoolean(false);
        // Walks the imported columns of the main entity and stops comparing once one change is
        // found; the lambda can only share the flag through the AtomicBoolean.
        importData.forEach((prop, data) -> {
            if (hashChanged.get()) return;
            // adminorg identifies the row and changedescription only describes the change, so
            // neither counts as a change.
            if (HRStringUtils.equals(prop, "adminorg") ||
                    HRStringUtils.equals(prop, "changedescription")) return;
            // Columns that are not properties of the stored type are ignored.
            if (hasProp(dynamicObjectType, prop)) {
                DynamicProperty property = dynamicObjectType.getProperty(prop);
                if (property instanceof BasedataProp) {
                    // A base-data field with no stored value counts as changed as soon as its
                    // column appears, whatever was imported.
                    if (oldOrgInfo.getDynamicObject(prop) == null) {
                        hashChanged.set(true);
                        return;
                    }
                    // Otherwise both records are compared with OrgBatchBillCheckHelper.dynIsSame,
                    // and a difference marks the change.
                    if (!OrgBatchBillCheckHelper.dynIsSame(opEntity.getDynamicObject(prop),
                            oldOrgInfo.getDynamicObject(prop))) {
                        hashChanged.set(true);
                    }
                } else if (property instanceof MuliLangTextProp) {
                    // The imported multi-language value is read as a map from language code to
                    // text; a language counts as changed when its text differs from the stored
                    // text, or is "null" while stored text exists.
                    Map<String, String> multiLangData = (Map<String, String>)data;
                    ILocaleString oldLocaleString = oldOrgInfo.getLocaleString(prop);
                    Optional.of(multiLangData)
                            .ifPresent(impMultiLangData -> impMultiLangData.forEach((code, val) -> {
                                if (HRStringUtils.equalsIgnoreCase(val, "null")
                                        && HRStringUtils.isNotEmpty(oldLocaleString.get(code))
                                        || !HRStringUtils.equals(val, oldLocaleString.get(code))) {
                                    hashChanged.set(true);
                                }
                            }));
                } else {
                    // Other fields compare the converted value with the stored value as strings.
                    String curPropValue = opEntity.getString(prop);
                    String oldPropValue = oldOrgInfo.getString(prop);
                    if (!HRStringUtils.equals(curPropValue, oldPropValue)) {
                        hashChanged.set(true);
                    }
                }
            }
        });
        // No compared column differed, so the row would change nothing.
        if (!hashChanged.get()) {
            errorList.add(new CalibratorBean("ImportCommonValidator_22",
                    "行政组织信息未发生任何变化", new Object[0]));
        }
    }

    /**
     * Applies the same per-language rule as the multi-language branch above and returns the flag;
     * a null map gives false.
     */
    private boolean isMultiLangeFieldPropChanged(ILocaleString oldLocaleString, Map<String, String> multiLangData) {
        AtomicBoolean hashChanged = new AtomicBoolean(false);
        if (null != multiLangData) {
            multiLangData.forEach((code, val) -> {
                if (HRStringUtils.equalsIgnoreCase(val, "null")
                        && HRStringUtils.isNotEmpty(oldLocaleString.get(code))
                        || !HRStringUtils.equals(val, oldLocaleString.get(code))) {
                    hashChanged.set(true);
                }
            });
        }
        return hashChanged.get();
    }

    /**
     * Scans the type's property names for an exact, case-sensitive match.
     */
    private boolean hasProp(DynamicObjectType dynamicObjectType, String prop) {
        return dynamicObjectType.getProperties().stream()
                .map(IMetadata::getName).anyMatch(p -> p.equals(prop));
    }

    /**
     * 校验上级行政组织
     */
    public List<CalibratorBean> doParentOrgCheck(ImportValidationModel importValidationModel, Long changeTypeId) {
        DynamicObject parentOrg = (DynamicObject)ImportValidationModel.rowData.get().getOpEntity()
                .getDynamicObject("parentorg");
        // The parent number and name as typed come from importValidationOrgBO and are used when
        // parentorg did not resolve to a record.
        String parentOrgName = ImportValidationModel.importValidationOrgBO.get().getParentOrgName();
        String parentOrgNumber = ImportValidationModel.importValidationOrgBO.get().getParentOrgNumber();
        List<CalibratorBean> errorList = Lists.newArrayListWithCapacity(1);
        // A resolved parent goes through the checks below, each adding its own message, so one row
        // can collect several.
        if (parentOrg != null) {
            long parentOrgId = parentOrg.getLong("id");
            //上级行政组织在途停用校验
            Set<Long> orgIdSet = importValidationModel.applyingChgTypeOrgMap.get(ImportConstants.CHANGE_TYPE_DISABLE);
            // applyingChgTypeOrgMap is keyed by change type; its disable entry lists organisations
            // being disabled in in-flight bills.
            if (orgIdSet != null && orgIdSet.contains(parentOrgId)) {
                errorList.add(new CalibratorBean("ImportCommonValidator_25",
                        "上级行政组织存在在途单停用业务，请修改",
                        new Object[0]));
            }
            //上级行政组织停用校验
            if (importValidationModel.stopUseOrgInCurExcel.contains(parentOrgId)) {
                // stopUseOrgInCurExcel holds ids disabled elsewhere in this same import.
                errorList.add(new CalibratorBean("ParentChgImportValidator_0",
                        "上级行政组织在本单已停用，请修改",
                        new Object[0]));
            }
            //上级行政组织权限校验
            if (!validatePerm(importValidationModel, parentOrgId)) {
                errorList.add(
                        new CalibratorBean("ParentChgImportValidator_3",
                                "上级行政组织[%s]不在用户权限范围内，请修改",
                                new Object[] { parentOrgNumber + "/"
                                        + parentOrg.getString("name") }));
            }
            //主管责任单位校验
            if (!validatePermWithBu(importValidationModel, parentOrg)) {
                errorList.add(new CalibratorBean("ParentChgImportValidator_3",
                        "上级行政组织需填写主管责任单位为[%s]的行政组织,请修改",
                        new Object[] { importValidationModel.getOrgName() }));
            }
            //上级行政组织填写值未变化
            if (!ImportConstants.CHANGE_TYPE_PARENT.equals(changeTypeId)) return errorList;
            // Only the parent change type reaches this point. The stored parent id is compared, so
            // choosing the current parent again is rejected.
            DynamicObject curOrg = ImportValidationModel.rowData.get().getOpEntity().getDynamicObject("adminorg");
            if (curOrg != null) {
                long oldParentOrgId = importValidationModel.curBatchChgOrgInfoInDB.get(curOrg.getLong("id"))
                        .getLong("parentorg.id");
                if (parentOrgId == oldParentOrgId) {
                    errorList.add(new CalibratorBean("ParentChgImportValidator_2",
                            "调整后上级行政组织未变化", new Object[0]));
                }
            }
        } else if (HRStringUtils.isNotEmpty(parentOrgNumber)
                && !HRStringUtils.equalsIgnoreCase("null", parentOrgNumber)) {
            //存在性校验
            Pair<String, String> pair = null;
            // For an unresolved parent with a typed number, the number must match an organisation
            // in newAddOrgNumberNamePairMap, found by scanning its number/name key pairs.
            for (Pair<String, String> numberNamePair : importValidationModel.newAddOrgNumberNamePairMap.keySet()) {
                if (HRStringUtils.equals(parentOrgNumber, numberNamePair.getKey())) {
                    pair = numberNamePair;
                    break;
                }
            }
            // No match means the typed number refers to no usable organisation, and the name check
            // is skipped.
            if (pair == null) {
                errorList.add(new CalibratorBean("ParentChgImportValidator_1",
                        "上级行政组织已停用或不存在，请修改",
                        new Object[0]));
                return errorList;
            }
            //属性匹配校验
            if (!HRStringUtils.isEmpty(parentOrgName) && !HRStringUtils
                    .equals(pair.getValue(), parentOrgName)) {
                // A typed name, when given, must equal the name paired with that number.
                errorList.add(
                        new CalibratorBean("ImportCommonValidator_24",
                                "上级行政组织的编码和名称不匹配",
                                new Object[0]));
            }
        }
        // Rows with neither a resolved parent nor a typed number other than "null" reach this
        // point without messages.
        return errorList;
    }

    /**
     * 校验与主管责任单位相关的基础资料字段是否符合规则
     */
    public List<CalibratorBean> baseDataWithBuCheck(ImportValidationModel importValidationModel) {
        List<CalibratorBean> errorList = Lists.newArrayListWithCapacity(1);
        MultiSheetRowData multiSheetRowData = ImportValidationModel.rowData.get();
        DynamicObject opEntity = multiSheetRowData.getOpEntity();
        // type2EntityType pairs a row field name with an entity key; getEntity2BaseData gives, for
        // each entity key, the set of allowed ids, and the message names the model's org as the
        // scope.
        MultiSheetImportHelper.type2EntityType.forEach((key, value) -> {
            // Each field's id is read through the key.id path; an unset field yields 0.
            long id = opEntity.getLong(key +".id");
            // Unset fields are skipped, and a filled one must appear in the allowed set for its
            // entity.
            if (id != 0L && !((Set<?>)importValidationModel.getEntity2BaseData().get(value)).contains(id)) {
                    // The field's kind is a localized label looked up with the description and
                    // resource key registered for that field name.
                    String type = ResManager.loadKDString((String)OrgBatchBaseDataWithBuCheckServiceImpl.descriptionMap.get(key),
                            (String)OrgBatchBaseDataWithBuCheckServiceImpl.resourceMap.get(key), "odc-homs-business", new Object[0]);
                    errorList.add(
                            new CalibratorBean("ImportCommonValidator_26", "[%s][%s]不在[%s]使用范围内",
                                    new Object[] { type, opEntity.getString(key + ".name"), importValidationModel.getOrgName() }));
            }
        });
        return errorList;
    }
}
