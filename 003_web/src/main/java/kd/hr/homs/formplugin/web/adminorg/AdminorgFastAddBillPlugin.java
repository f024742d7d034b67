/*
 * Drives a quick-add form that creates one administrative organization from a parent batch-change
 * page. On bind, it fills defaults from custom parameters (managing unit, org type, parent org),
 * from the entry last saved with save-and-new, and from code rules, change scenes and prompt tips.
 * The page cache holds the current managing unit and org type standard. Change handlers compare
 * new values against them, and the confirmation callbacks either clean dependent fields or restore
 * the earlier value. Save assigns a primary key when none exists, and save-and-new passes the
 * saved entry id back through the parent page cache.
 */
package kd.hr.homs.formplugin.web.adminorg;

import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FieldTip;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.TipsSupport;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hr.haos.business.util.BaseDataHelper;
import kd.hr.haos.business.util.OrgPermHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.helper.AdminOrgBatchChgHelper;
import kd.hr.homs.business.service.helper.AdminOrgFastChgHelper;
import kd.hr.homs.business.service.helper.OrgBatchValidateHelper;

/**
 * Registered as the F7 listener for the org type and parent org fields, and receives the confirm
 * dialogs it opens through ConfirmCallBackListener with this as the target.
 */
public class AdminorgFastAddBillPlugin extends AbstractFormPlugin implements ClickListener, BeforeF7SelectListener {

    /**
     * Key of the org type field, used for the model value, the F7 control and the property-changed
     * case.
     */
    private static final String ORGTYPE = "adminorgtype";
    // 上级行政组织字段
    private static final String PARENT = "parentorg";
    /**
     * Fields that get a hover prompt in setTips. Each key doubles as the control key that the tip
     * is attached to.
     */
    private static final String[] TIPS_ARR = new String[]{"effdt", "number", "adminorgtype", "establishmentdate"};
    // 携带的字段key
    private static final Set<String> BASE_ARR = Sets.newHashSet("changescene", "changereason", "adminorgtype",
            "belongcompany", "adminorglayer", "adminorgfunction", "companytype", "departmenttype", "coopreltyp", "safelevel", "safetype", "corporateorg");
    /**
     * Maps each base-data field to the entity whose usable ids are fetched for the chosen managing
     * unit. Its values are passed as a whole to OrgBatchValidateHelper in cleanOrgBaseInfo, and
     * its keys are looked up per field there.
     */
    private static final Map<String, String> type2EntityType = new HashMap<String, String>() {
        {
            put("adminorgtype", "haos_adminorgtype");
            put("adminorglayer", "haos_adminorglayer");
            put("adminorgfunction", "haos_adminorgfunction");
            put("safelevel", "haos_safelevel");
            put("safetype", "haos_safetype");
            put("companytype", "haos_companytype");
            put("departmenttype", "haos_departmenttype");
            put("changereason", "haos_orgchangereason");
            put("changescene", "haos_changescene");
            put("corporateorg", "hbss_lawentity");
            put("coopreltyp", "haos_teamcoopreltype");
        }

    };

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        // The managing-unit cache is cleared before org is set below, so orgPropertyChanged finds
        // no cached value during this default fill and shows no switch confirmation. The cache is
        // written again near the end of this method.
        getPageCache().remove("masterOrg");
        this.getView().getPageCache().put("isMasterOrg", "false");
        String masterOrg = (String) this.getView().getFormShowParameter().getCustomParam("master_org");
        HasPermOrgResult hrPermOrg = OrgPermHelper.getHRPermOrg();
        Set<Long> hrPermOrgSet = new HashSet<>(hrPermOrg.getHasPermOrgs());
        // The passed managing unit is kept only when the user holds all-org HR permission or has
        // that org in the permitted set. For example, "100" with permitted set {100, 200} sets org
        // 100, while set {200} without all-org permission leaves org empty.
        if (StringUtils.isEmpty(masterOrg)
                || (!hrPermOrg.hasAllOrgPerm() && !hrPermOrgSet.contains(Long.parseLong(masterOrg)))) {
            this.getModel().setValue("org", null);
        } else {
            this.getModel().setValue("org", Long.parseLong(masterOrg));
        }
        // Must run after org is set, because the code rule is chosen by the org id.
        setOrgNumber();

        // Requires the adminOrgTypeId custom parameter. Its standard type is cached as orgTypeStd,
        // which propertyChanged and cleanAddOrgInfo later compare against.
        String adminOrgTypeId = getView().getFormShowParameter().getCustomParam("adminOrgTypeId").toString();
        HRBaseServiceHelper serviceTypeHelper = new HRBaseServiceHelper("haos_adminorgtype");
        QFilter typeFilter = new QFilter("id", QCP.equals, Long.valueOf(adminOrgTypeId));
        DynamicObject orgType = serviceTypeHelper.queryOne("id,adminorgtypestd", typeFilter);
        Long adminorgtypestd = orgType.getLong("adminorgtypestd.id");
        this.getPageCache().put("orgTypeStd", String.valueOf(adminorgtypestd));

        this.getModel().setValue(ORGTYPE, Long.valueOf(adminOrgTypeId));
        // Requires the parentorg custom parameter as a numeric string.
        long parentOrgId = Long.parseLong((String) this.getView().getFormShowParameter().getCustomParam(PARENT));
        // Restores the change scene, reason and description from the last save-and-new entry
        // before the parent org is set.
        setLastTimeAddOrgInfo();
        this.getModel().setValue(PARENT, Long.valueOf(parentOrgId));
        // Stores "0" when no managing unit was passed. The org confirm callback turns 0 back into
        // an empty org when the user cancels.
        this.getPageCache().put("masterOrg", StringUtils.isEmpty(masterOrg) ? "0" : masterOrg);
        AdminOrgBatchChgHelper.setOrgInfoViewByType(adminorgtypestd, getView());
        setTips();
        setChangeScenes();
    }

    /**
     * Picks a default change scene only when a managing unit is set and no scene has been filled
     * already, for example by setLastTimeAddOrgInfo.
     */
    private void setChangeScenes() {
        if (this.getModel().getValue("org") == null) {
            return;
        }
        DynamicObject changeSence = this.getModel().getDataEntity().getDynamicObject("changescene");
        if (changeSence == null) {
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_changescene");
            QFilter statusFilter = new QFilter("status", QCP.equals, "C");
            QFilter enableFilter = new QFilter("enable", QCP.equals, '1');
            // Limits scenes to the bill's change type, and to those with status C and enabled that
            // the managing unit may use.
            QFilter changeTyeFilter = new QFilter("orgchangetype.id", QCP.equals, this.getModel().getDataEntity().getLong("changetype.id"));
            QFilter buFilter = BaseDataHelper.getBaseDataFilter("haos_changescene", ((DynamicObject) this.getModel().getValue("org")).getLong("id"));
            DynamicObject[] changeSceneDyns = serviceHelper.loadDynamicObjectArray(new QFilter[]{statusFilter, enableFilter, changeTyeFilter, buFilter});
            // Id 1070 is left out before counting. A default is set only when exactly one scene
            // remains, so zero or several matches leave the field empty.
            List<DynamicObject> changeLists = Arrays.stream(changeSceneDyns).filter(dyn -> dyn.getLong("id") != 1070L).collect(Collectors.toList());
            if (changeLists != null && changeLists.size() == 1) {
                setDefaultValue(changeLists.get(0));
            }
        }
    }

    /**
     * Sets the scene, then defaults the change reason the same way: exactly one usable reason is
     * needed.
     */
    private void setDefaultValue(DynamicObject dynamicObject) {
        this.getModel().setValue("changescene", dynamicObject);
        // The scene's reasons are a multi-select collection, so each row's fbasedataid holds the
        // reason id.
        Set<Long> changeReasonSet = dynamicObject.getDynamicObjectCollection("changereason").stream().map(dyn -> dyn.getLong("fbasedataid.id")).collect(Collectors.toSet());
        HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_orgchangereason");
        // Reasons are kept only if they are listed on the scene, usable by the managing unit and
        // enabled. If several match, the reason stays empty.
        DynamicObject[] dynamicObjects = helper.loadDynamicObjectArray(new QFilter[]{new QFilter("id", QCP.in, changeReasonSet), BaseDataHelper.getBaseDataFilter("haos_orgchangereason", ((DynamicObject) this.getModel().getValue("org")).getLong("id")), new QFilter("enable", QCP.equals, "1")});
        if (dynamicObjects.length == 1) {
            this.getModel().setValue("changereason", dynamicObjects[0]);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        changeOrgFiledTip();
    }

    /**
     * 恢复主管责任单位字段提示
     */
    private void changeOrgFiledTip() {
        // A success-state tip on org replaces any error tip that was shown for that field earlier.
        FieldTip orgTip = new FieldTip();
        orgTip.setFieldKey("org");
        orgTip.setSuccess(true);
        this.getView().showFieldTip(orgTip);

    }

    /**
     * 根据主管责任单位的编码规则取编码，并控制编码是否可编辑
     */
    private void setOrgNumber() {
        // With no managing unit there is no code rule to apply, so the number is locked until an
        // org is chosen.
        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
        if (org == null) {
            this.getView().setEnable(false, new String[]{"number"});
            return;
        }
        long orgid = org.getLong("id");
        // The org id is passed as the code rule's organization. If a rule exists, the number is
        // generated and editing follows the rule's modifiable flag. If not, the number is cleared
        // and left for manual entry.
        boolean codeRuleExists = CodeRuleServiceHelper.isExist("haos_adminorghr", this.getModel().getDataEntity(), String.valueOf(orgid));
        if (codeRuleExists) {
            String orgNumber = CodeRuleServiceHelper.getNumber("haos_adminorghr", this.getModel().getDataEntity(),
                    String.valueOf(org.getLong("id")));
            this.getModel().setValue("number", orgNumber);

            if (CodeRuleServiceHelper.isModifiable("haos_adminorghr", this.getModel().getDataEntity(),
                    String.valueOf(org.getLong("id")))) {
                this.getView().setEnable(true, new String[]{"number"});
            } else {
                this.getView().setEnable(false, new String[]{"number"});
            }
        } else {
            this.getModel().setValue("number", null);
            this.getView().setEnable(true, new String[]{"number"});
        }
    }

    private void setLastTimeAddOrgInfo() {
        // The entry id is placed in the parent view's cache by afterDoOperation after a successful
        // save-and-new. It is removed at the end, so only the next form opened uses it.
        String orgIdStr = this.getView().getParentView().getPageCache().get("lastTimeAddEntryId");
        if (HRStringUtils.isEmpty(orgIdStr))
            return;
        Long lastTimeAddEntryId = Long.valueOf(orgIdStr);
        HRBaseServiceHelper billHelper = new HRBaseServiceHelper("homs_batchorgentity");
        DynamicObject addOrgDy = billHelper.queryOne("changescene,changereason,changedescription,org", lastTimeAddEntryId);
        if (addOrgDy != null) {
            this.getModel().setValue("changescene", addOrgDy.getDynamicObject("changescene"));
            this.getModel().setValue("changereason", addOrgDy.getDynamicObject("changereason"));
            this.getModel().setValue("changedescription", addOrgDy.get("changedescription"));
            // Writes the previous entry's managing unit back into the master_org custom parameter.
            this.getView().getFormShowParameter().setCustomParam("master_org", String.valueOf(addOrgDy.getLong("org.id")));
        }
        this.getView().getParentView().getPageCache().remove("lastTimeAddEntryId");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs changedArgs) {
        final String fieldKey = changedArgs.getProperty().getName();
        switch (fieldKey) {
            case "establishmentdate":
                // A non-null establishment date also becomes the effective date. A cleared date
                // leaves effdt unchanged.
                setEstablishmentdateToEffdt((Date) changedArgs.getChangeSet()[0].getNewValue());
                break;
            case "adminorgtype":
                // orgTypeStd still holds the standard from before this change, recorded at bind,
                // in beforeF7Select, or after a confirmed switch.
                String oldOrgTypeStd = this.getPageCache().get("orgTypeStd");
                if (changedArgs.getChangeSet()[0].getNewValue() == null) {
                    // An emptied org type ends the whole handler, so the belong-company step that
                    // follows is skipped too.
                    return;
                }
                Long orgTypeStd = this.getModel().getDataEntity().getDynamicObject(ORGTYPE).getLong("adminorgtypestd.id");
                String orgTypeStdStr = String.valueOf(orgTypeStd);
                // A confirmation is needed only when the standard type differs. For example,
                // switching between two types that share standard 1040 asks nothing. The old type
                // id, or 0 if there was none, is cached so a cancel can restore it.
                if (!oldOrgTypeStd.equals(orgTypeStdStr)) {
                    DynamicObject orgType = (DynamicObject) changedArgs.getChangeSet()[0].getOldValue();
                    Long orgTypeOld = orgType == null ? 0L : orgType.getLong("id");
                    this.getPageCache().put("orgtypeOld", String.valueOf(orgTypeOld));
                    ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("select_orgtype", this);
                    this.getView().showConfirm(ResManager.loadKDString("切换行政组织类型后，页面将重新显示对应的信息，原来的部分信息将被清空，是否继续？", "AdminorgFastChgPlugin_26", "odc-homs-formplugin"), MessageBoxOptions.OKCancel, confirmCallBackListener);
                }
            // With no break above, an org type change continues here, so belong company is
            // recomputed after every non-empty type change.
            case "name":
                AdminOrgFastChgHelper.setBelongCompany(this.getView());
                break;
            case "org":
                orgPropertyChanged(changedArgs);
                break;
            default:
                break;
        }
    }

    private void orgPropertyChanged(PropertyChangedArgs changedArgs) {
        ChangeData changeData = changedArgs.getChangeSet()[0];
        DynamicObject newDy = (DynamicObject) changeData.getNewValue();

        DynamicObject oldDy = (DynamicObject) changeData.getOldValue();

        // Read before the confirm dialog, because the cache entry is overwritten below with the
        // old org id.
        String masterOrg = (String) this.getPageCache().get("masterOrg");

        if (changedArgs.getChangeSet()[0].getNewValue() == null) {
            return;
        }
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("homs_orgbatchchgbill");
        // Once the bill already exists in storage, changing the managing unit asks nothing and
        // cleans nothing.
        boolean exists = hrBaseServiceHelper.isExists(this.getModel().getDataEntity().getLong("id"));
        if (exists) {
            return;
        }
        Long orgIdNew = newDy.getLong("id");
        // A confirmation is shown only when a cached managing unit exists and differs from the new
        // one. For example, with cache "100" and new org 200, the cache becomes the old id so that
        // a cancel can put it back.
        if (StringUtils.isNotEmpty(masterOrg)
                && !StringUtils.equals(masterOrg, String.valueOf(orgIdNew))) {
            Long orgIDOld = oldDy == null ? 0L : oldDy.getLong("id");
            this.getPageCache().put("masterOrg", String.valueOf(orgIDOld));
            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("masterOrg", this);
            this.getView().showConfirm(ResManager.loadKDString(" 切换主管责任单位后，将清除上级行政组织以及该组织不可使用的基础资料信息，是否确认切换？", "AdminorgFastChgPlugin_30", "odc-homs-formplugin"), MessageBoxOptions.OKCancel, confirmCallBackListener);
        }
    }

    /**
     * 成立日期有值时，同步为生效日期
     */
    private void setEstablishmentdateToEffdt(Date date) {
        if (date != null) {
            this.getModel().setValue("effdt", date);
        }
    }

    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both F7 fields route to beforeF7Select below.
        BasedataEdit orgtype = (BasedataEdit) this.getView().getControl(ORGTYPE);
        orgtype.addBeforeF7SelectListener(this);
        BasedataEdit parent = (BasedataEdit) this.getView().getControl(PARENT);
        parent.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldKey = beforeF7SelectEvent.getProperty().getName();

        if (HRStringUtils.equals(fieldKey, ORGTYPE)) {
            // Records the current type's standard before the picker opens, so propertyChanged
            // compares the picked type against it.
            if (this.getModel().getDataEntity().getDynamicObject(ORGTYPE) != null) {
                Long orgTypeStd = this.getModel().getDataEntity().getDynamicObject(ORGTYPE).getLong("adminorgtypestd.id");
                this.getPageCache().put("orgTypeStd", String.valueOf(orgTypeStd));
            }
        } else if (HRStringUtils.equals(fieldKey, PARENT)) {
            // The parent org picker offers only records with status C whose history version is
            // effecting or invalided.
            QFilter dataStatusFilter = new QFilter("datastatus", QCP.in, Arrays.asList(EnumHisDataVersionStatus.EFFECTING.getStatus(), EnumHisDataVersionStatus.INVALIDED.getStatus()));
            QFilter statusFilter = new QFilter("status", QCP.equals, "C");
            beforeF7SelectEvent.getCustomQFilters().add(statusFilter);
            beforeF7SelectEvent.getCustomQFilters().add(dataStatusFilter);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        int result = event.getResult().getValue();
        if (event.getCallBackId().equals("select_orgtype")) {
            if (result == MessageBoxResult.Yes.getValue()) {
                // On Yes, the new type id is written to the adminOrgTypeId parameter. Then fields
                // specific to the old standard are cleared and the layout and belong company are
                // refreshed.
                Long orgTypeId = this.getModel().getDataEntity().getLong("adminorgtype.id");
                this.getView().getFormShowParameter().setCustomParam("adminOrgTypeId", String.valueOf(orgTypeId));
                cleanAddOrgInfo();
                AdminOrgFastChgHelper.setBelongCompany(this.getView());
            } else {
                // On cancel, the old type is restored, with 0 meaning empty. The restore fires
                // propertyChanged again, but orgTypeStd was not updated, so no second dialog
                // appears.
                Long orgTypeId = Long.valueOf(this.getPageCache().get("orgtypeOld"));
                this.getModel().setValue(ORGTYPE, orgTypeId.equals(Long.valueOf(0L)) ? null : orgTypeId);
            }

        } else if (event.getCallBackId().equals("masterOrg")) {
            if (result == MessageBoxResult.Yes.getValue()) {
                // On Yes, the new org id becomes the cached managing unit. Dependent data is then
                // cleaned and the number is regenerated for the new unit's code rule.
                this.getView().getPageCache().put("masterOrg", String.valueOf(this.getModel().getDataEntity().getLong("org.id")));
                cleanOrgBaseInfo();
                setOrgNumber();
            } else {
                // On cancel, the cache holds the old org id placed there by orgPropertyChanged.
                // Restoring it compares equal to the cache, so no second dialog appears. A 0
                // clears org instead.
                Long masterOrgId = Long.valueOf(this.getPageCache().get("masterOrg"));
                this.getModel().setValue("org", masterOrgId.equals(Long.valueOf(0L)) ? null : masterOrgId);
            }

        }
    }

    /**
     * 切换主管责任单位，清除上级行政组织以及包含该组织不可使用的基础资料信息
     */
    private void cleanOrgBaseInfo() {

        this.getView().getModel().setValue(PARENT, null);

        // Fetches, for the new managing unit, the usable ids of every mapped base-data entity in a
        // single call.
        Map<String, Set<Long>> baseDataIdsByHrOrgBuID = OrgBatchValidateHelper
                .getBaseDataIdsByHrOrgBuID(type2EntityType.values(), this.getModel().getDataEntity().getLong("org.id"));
        for (String baseName : BASE_ARR) {

            Set<Long> baseSet = baseDataIdsByHrOrgBuID.get(type2EntityType.get(baseName));

            // The cooperation relation type sits on entry rows, so each row is checked and cleared
            // by row index.
            if (StringUtils.equals(baseName, "coopreltyp")) {
                DynamicObjectCollection cooprelentryentity = this.getModel().getDataEntity(true).getDynamicObjectCollection("cooprelentryentity");
                if (cooprelentryentity.size() > 0) {
                    for (int i = 0; i < cooprelentryentity.size(); i++) {
                        DynamicObject dynamicObject = cooprelentryentity.get(i);
                        Long baseId = HRDyObjectPropUtil.getIdLongObject(dynamicObject.getDynamicObject(baseName));
                        // When no id set is returned for an entity, the value is cleared
                        // regardless of what it holds.
                        if (baseSet != null) {
                            if (!baseSet.contains(baseId)) {
                                this.getModel().setValue(baseName, null, i);
                            }
                        } else {
                            this.getModel().setValue(baseName, null, i);
                        }
                    }
                }
            } else {
                // A header field keeps its value only when its id is in the usable set for the new
                // unit.
                Long baseId = HRDyObjectPropUtil
                        .getIdLongObject(this.getModel().getDataEntity().getDynamicObject(baseName));
                if (baseSet != null) {
                    if (!baseSet.contains(baseId)) {
                        this.getModel().setValue(baseName, null);
                    }
                } else {
                    this.getModel().setValue(baseName, null);
                }
            }

        }
    }

    /**
     * 切换行政组织类型：清空原类型特有的字段，并根据新选择的行政组织类型显示对应的信息。
     */
    private void cleanAddOrgInfo() {
        // Must be read before the cache is overwritten below, because the clearing depends on the
        // previous standard type.
        String oldAdminOrgTypeStd = this.getPageCache().get("orgTypeStd");

        // 经济团体
        if (StringUtils.equals(oldAdminOrgTypeStd, String.valueOf(1010L))) {
            this.getModel().setValue("groupvision", null);
            this.getModel().setValue("groupmission", null);
            // 法律实体
        } else if (StringUtils.equals(oldAdminOrgTypeStd, String.valueOf(1020L))) {
            this.getModel().setValue("companytype", null);
            this.getModel().setValue("industrytype", null);
            // 行政部门
        } else if (StringUtils.equals(oldAdminOrgTypeStd, String.valueOf(1040L))) {
            this.getModel().setValue("departmenttype", null);
        }

        DynamicObject orgType = this.getModel().getDataEntity().getDynamicObject(ORGTYPE);
        // The new standard is cached before the view is laid out, so a later type switch compares
        // against it.
        Long adminOrgTypeStd = orgType.getLong("adminorgtypestd.id");
        this.getPageCache().put("orgTypeStd", String.valueOf(adminOrgTypeStd));

        AdminOrgBatchChgHelper.setOrgInfoViewByType(adminOrgTypeStd, getView());

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {

        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if (HRStringUtils.equals(operateKey, "new")) {
            //新增时，避免数据变更提示框
            getModel().setDataChanged(false);

        } else if (HRStringUtils.equals(operateKey, "save")) {
            // A new bill gets a generated long id under homs_orgfastchgadd before saving, so a
            // null or 0 primary key never reaches the save.
            final Long billId = (Long) this.getView().getModel().getDataEntity().getPkValue();
            if (billId == null || billId == 0L) {
                this.getView().getModel().setValue("id", ORM.create().genLongId("homs_orgfastchgadd"));
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        super.afterDoOperation(eventArgs);
        OperationResult result = eventArgs.getOperationResult();
        // A null operation result is treated as success.
        if (ObjectUtils.isEmpty(result) || result.isSuccess()) {
            if (HRStringUtils.equals(eventArgs.getOperateKey(), "saveandnew")) {
                // Passes the saved entry id to the parent, so the next quick-add form pre-fills
                // scene, reason and description from it.
                this.getView().getParentView().getPageCache().put("lastTimeAddEntryId", String.valueOf(getModel().getDataEntity().getLong("entryid")));
            }
        }


    }


    private void setTips() {
        for (String tipsName : TIPS_ARR) {
            Tips tips = new Tips();
            // Asks the hrcs service for prompt text for each field, using the current data entity.
            // A null or empty reply adds no tip, and only the first returned string is shown.
            List<String> tipsStr = (List<String>) HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSService",
                    "queryPromptForString", new Object[]{"homs_orgfastchgadd", tipsName, this.getModel().getDataEntity()});
            if (CollectionUtils.isEmpty(tipsStr)) {
                continue;
            }
            tips.setContent(new LocaleString(tipsStr.get(0)));
            tips.setType("text");
            tips.setTriggerType("hover");
            tips.setIsConfirm(false);
            tips.setShowIcon(true);
            // Fields without a control on this form are skipped.
            TipsSupport control = (TipsSupport) this.getControl(tipsName);
            if (control != null) {
                control.addTips(tips);

            }
        }


    }


}
