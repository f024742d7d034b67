/*
 * Drives the edit form of an organization change request: binding puts enabled records into view
 * status, lays out fields by the standard admin-org type, and clears the responsible unit ("org")
 * when the user lacks permission on it. A change to the admin-org type or to the responsible unit
 * is not accepted silently. propertyChanged stores the previous value in the page cache and opens
 * a confirm dialog, and confirmCallBack then either commits the change by clearing dependent
 * fields or restores the cached value. beforeF7Select narrows lookups by permission, by the chosen
 * unit and by the org hierarchy. beforeDoOperation rechecks permission on save.
 */
package kd.hr.homs.formplugin.web.orgdifftemp;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.hr.haos.business.util.OrgPermHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillEdit;
import kd.hr.homs.business.service.orgdifftemp.OrgDiffTempHelper;
import kd.hr.homs.common.constants.orgdifftemp.OrgDiffTempConstants;

/**
 * <p>
 *
 * @desc 行政组织变更申请单(单据)-编辑插件
 * </p>
 */

public class OrgDiffTempEditPlugin extends HRCoreBaseBillEdit implements BeforeF7SelectListener, OrgDiffTempConstants {

    /**
     * Page-cache key for the admin-org type id in force before the latest change, so that a
     * cancelled confirm can restore it; 0 stands for no previous type.
     */
    private static final String PAGE_CACHE_KEY_OLD_ORGTYPE = "orgTypeOld";
    /**
     * Page-cache key for the standard type id last accepted; orgTypeChange compares the new
     * standard type against it to decide whether a confirm is needed.
     */
    private static final String PAGE_CACHE_KEY_ORGTYPE_STD = "orgTypeStd";
    /**
     * Callback id that lets confirmCallBack tell the type-change dialog apart from the
     * responsible-unit dialog.
     */
    private static final String CALLBACK_ID_SELECT_ORGTYPE = "select_orgtype";

    /**
     * Serves both as the page-cache key for the responsible unit id held before a change and as
     * the callback id of that change's confirm dialog.
     */
    public static final String MASTER_ORG = "masterOrg";

    @Override
    public void beforeBindData(EventObject e) {
        //数据是不是启用的.是的话就查看，反之编辑
        String enable = getModel().getDataEntity().getString("enable");
        // A stored value of "1" switches the form to view status before binding, so an enabled
        // record opens read-only; any other value keeps the status the form was opened with.
        if ("1".equals(enable)){
            this.getView().getFormShowParameter().setStatus(OperationStatus.VIEW);
        }

        //设置界面提示文字
        OrgDiffTempHelper.setTips(this.getView());
    }

    @Override
    public void afterBindData(EventObject e) {
        //设置行政组织类别：标准树结构中的第一层亮，其他灰
        OrgDiffTempHelper.setAdminorgType(this.getView());

        //设置是否可以编辑:如果orgid在模型中有权限，显示赋值，反之清空
        DynamicObject dataEntity = this.getView().getModel().getDataEntity();
        // The bound id is cached for the save check in beforeDoOperation, and it stays cached even
        // if the permission check below clears the field; an empty id caches nothing.
        String orgId = dataEntity.getString("org.id");
        if (HRStringUtils.isNotEmpty(orgId)){
            this.getPageCache().put("orgId", orgId);
        }
        // Requires adminorgtype to be set at bind time, since getLong is called on the result; the
        // standard type id, not the type itself, picks the visible fields and anchors.
        DynamicObject orgType = dataEntity.getDynamicObject("adminorgtype");
        long adminOrgTypeStd = orgType.getLong("adminorgtypestd.id");
        //设置原行政组织对应的字段高亮或不可见
        OrgDiffTempHelper.setOrgInfoViewByType(adminOrgTypeStd, this.getView());

        //锚点控制
        OrgDiffTempHelper.anchorCtlByType((int) adminOrgTypeStd, this.getView());

        //设置撤前是否影响的功能
        OrgDiffTempHelper.setIndexBefore(this.getView());

        //设置撤并预计截止时间是否可编辑
        OrgDiffTempHelper.setToBeDisableDateEnable(this.getView());

        //权限过滤
        HasPermOrgResult hasHrOrgResult = OrgPermHelper.getHRPermOrg(RequestContext.get().getCurrUserId(), "homs", "homs_orgdifftemp", "47150e89000000ac");
        // Users with all-org permission skip this check; for everyone else, a bound unit that is
        // not in their permitted list is cleared from the form.
        if (!hasHrOrgResult.hasAllOrgPerm()){
            List<Long> permOrgs = hasHrOrgResult.getHasPermOrgs();
            if (HRStringUtils.isNotEmpty(orgId) && !permOrgs.contains(Long.parseLong(orgId))){
                this.getModel().setValue("org", null);
            }
        }

        // Marks the model unchanged, so the values set programmatically during binding do not
        // count as user edits.
        getModel().setDataChanged(false);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs changedArgs) {
        // Each case below reads only the first entry of the change set.
        String fieldKey = changedArgs.getProperty().getName();
        switch (fieldKey) {
            case "adminorgtype":
                orgTypeChange(changedArgs);
                break;
            case "companyarea":
                OrgDiffTempHelper.propChgForCountryArea(changedArgs, this.getModel());
                break;
            case "city":
                OrgDiffTempHelper.propChgForCity(changedArgs, this.getModel());
                break;
            case "tobedisableflag":
                OrgDiffTempHelper.propChgForToBeDiableFlag(changedArgs, this.getView());
                break;
            case "parentorg":
                OrgDiffTempHelper.propChgForParentOrg(changedArgs, this.getView());
                break;
            case "org":
                ChangeData changeData = changedArgs.getChangeSet()[0];
                DynamicObject newDy = (DynamicObject) changeData.getNewValue();
                DynamicObject oldDy = (DynamicObject) changeData.getOldValue();
                // Read before the put below, so masterOrg holds the id cached by an earlier change
                // or confirm, not the old value of this change.
                String masterOrg = this.getPageCache().get(MASTER_ORG);
                // A first selection on an empty unit field, with nothing cached yet, is taken
                // without a prompt.
                if (oldDy == null) {
                    if (masterOrg == null){
                        return;
                    }
                } else {
                    Long orgIDOld = oldDy.getLong("id");
                    this.getPageCache().put(MASTER_ORG, String.valueOf(orgIDOld));
                }
                // Clearing the unit asks nothing; the old id is already cached for a later
                // comparison.
                if (newDy == null) {
                    //主管责任单位* 被删除
                    return;
                }
                Long orgIdNew = newDy.getLong("id");

                // Example: the field changes from 10 to 20 with nothing cached, so "10" is cached
                // and null differs from "20", and the dialog opens. Cancelling restores 10, which
                // fires this case again with masterOrg "10" equal to "10", so no second prompt
                // appears.
                if (!HRStringUtils.equals(masterOrg, String.valueOf(orgIdNew))){
                    //弹框提示是否切换
                    ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener(MASTER_ORG, this);
                    // The answer is handled in confirmCallBack under the MASTER_ORG callback id.
                    this.getView().showConfirm(ResManager.loadKDString("\u5207\u6362\u4e3b\u7ba1\u8d23\u4efb\u5355\u4f4d\u540e\uff0c\u9875\u9762\u5c06\u91cd\u65b0\u663e\u793a\u5bf9\u5e94\u7684\u4fe1\u606f\uff0c\u539f\u6765\u7684\u4fe1\u606f\u5c06\u88ab\u6e05\u7a7a\uff0c\u662f\u5426\u7ee7\u7eed\uff1f",
                            "OrgDiffTempListPlugin_2", "odc-homs-formplugin",new Object[0]), MessageBoxOptions.OKCancel, confirmCallBackListener);
                }
                break;

            default:
                break;
        }

    }


    /**
     * 行政组织类型变更
     *
     * @param changedArgs
     */
    private void orgTypeChange(PropertyChangedArgs changedArgs) {
        // Returns early when the type was cleared or when no standard type has been cached yet, so
        // no prompt is shown in those cases.
        String oldOrgTypeStd = this.getPageCache().get(PAGE_CACHE_KEY_ORGTYPE_STD);
        if (changedArgs.getChangeSet()[0].getNewValue() == null || HRStringUtils.isEmpty(oldOrgTypeStd)) {

            return;
        }

        // The model already holds the new type at this point. Two types that share a standard type
        // id (for example both 1010) keep the same layout, so no confirm is needed.
        Long orgTypeStd = this.getModel().getDataEntity().getDynamicObject("adminorgtype").getLong("adminorgtypestd.id");
        String orgTypeStdStr = String.valueOf(orgTypeStd);
        if (oldOrgTypeStd.equals(orgTypeStdStr)) {
            return;
        }
        DynamicObject adminOrgTypeDyn = (DynamicObject) changedArgs.getChangeSet()[0].getOldValue();
        // An empty previous type is recorded as 0, which confirmCallBack turns back into null.
        long orgTypeOld = adminOrgTypeDyn == null ? 0 : adminOrgTypeDyn.getLong("id");
        this.getPageCache().put(PAGE_CACHE_KEY_OLD_ORGTYPE, String.valueOf(orgTypeOld));

        ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener(CALLBACK_ID_SELECT_ORGTYPE, this);
        this.getView().showConfirm(ResManager.loadKDString("\u5207\u6362\u884c\u653f\u7ec4\u7ec7\u7c7b\u578b\u540e\uff0c\u9875\u9762\u5c06\u91cd\u65b0\u663e\u793a\u5bf9\u5e94\u7684\u4fe1\u606f\uff0c\u539f\u6765\u7684\u4fe1\u606f\u5c06\u88ab\u6e05\u7a7a\uff0c\u662f\u5426\u7ee7\u7eed\uff1f",
                "AdminorgFastChgPlugin_1", "odc-homs-formplugin",new Object[0]), MessageBoxOptions.OKCancel, confirmCallBackListener);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        // Compares callBackId without a null guard, so every dialog opened with this listener must
        // carry an id.
        if (callBackId.equals(CALLBACK_ID_SELECT_ORGTYPE)) {
            int result = event.getResult().getValue();
            final int value = MessageBoxResult.Yes.getValue();
            // Only a result equal to MessageBoxResult.Yes commits the switch; any other result
            // reverts it.
            if (result == value) {
                //切换行政组织类型
                Long adminOrgTypeId = this.getModel().getDataEntity().getLong("adminorgtype.id");

                // Records the accepted type id, as a string, among the form's custom show
                // parameters.
                this.getView().getFormShowParameter().setCustomParam("adminorgtype.id", String.valueOf(adminOrgTypeId));
                // The supplementary fields are cleared before the layout is redrawn for the new
                // standard type.
                cleanAddOrgInfo();
                DynamicObject adminOrgTypeDyn = this.getModel().getDataEntity().getDynamicObject("adminorgtype");
                Long adminOrgTypeStd = adminOrgTypeDyn.getLong("adminorgtypestd.id");


                // Caching the new standard id makes later type changes compare against it.
                this.getPageCache().put(PAGE_CACHE_KEY_ORGTYPE_STD, String.valueOf(adminOrgTypeStd));

                //设置行政组织对应的字段高亮或不可见
                OrgDiffTempHelper.setOrgInfoViewByType(adminOrgTypeStd, this.getView());
            } else {
                // Reverting fires propertyChanged again, but the restored type has the cached
                // standard id, or is null, so orgTypeChange returns without another prompt.
                Long orgTypeId = Long.valueOf(this.getPageCache().get(PAGE_CACHE_KEY_OLD_ORGTYPE));
                this.getModel().setValue("adminorgtype", orgTypeId.equals(0L) ? null : orgTypeId);
            }
        } else if (callBackId.equals(MASTER_ORG)) {//切换主管责任单位, 重新设置其他单位
            int result = event.getResult().getValue();
            final int value = MessageBoxResult.Yes.getValue();

            if (result == value) {
                //切换主管责任单位
                this.getView().getPageCache().put(MASTER_ORG, String.valueOf(getModel().getDataEntity().getLong("org.id")));
                BASE_DATA_MAP.forEach((k, v) -> {
                    this.getModel().setValue(v, null);
                });
            } else {
                // Restoring the cached unit fires the org case again; a cached 0 becomes null.
                Long masterOrgId = Long.valueOf(this.getPageCache().get(MASTER_ORG));
                this.getModel().setValue("org", masterOrgId.equals(0L) ? null : masterOrgId);
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // beforeF7Select handles the city, parentorg and org lookups and every field named in
        // BASE_DATA_MAP; each of these controls must exist on the form.
        BasedataEdit city = getView().getControl("city");
        city.addBeforeF7SelectListener(this);
        BasedataEdit parentOrg = getView().getControl("parentorg");
        parentOrg.addBeforeF7SelectListener(this);
        //设置组织过滤信息
        for (String baseName : BASE_DATA_MAP.values()) {
            BasedataEdit basedataEdit = getView().getControl(baseName);
            basedataEdit.addBeforeF7SelectListener(this);
        }

        BasedataEdit org = getView().getControl("org");
        org.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldName = beforeF7SelectEvent.getProperty().getName();
        //过滤：主管责任单位，只能选择有权限的组织
        if (HRStringUtils.equals(fieldName, "org")) {
            ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            listShowParameter.setFormId("bos_listf7");
            listShowParameter.setCaption(ResManager.loadKDString("\u7ec4\u7ec7\u8d23\u4efb\u89c4\u5212\u5355\u4f4d",
                    "OrgDiffTempEditPlugin_1", "odc-homs-formplugin",new Object[0]));
            // The unit lookup opens as bos_listf7 and lists only records with fishrod true,
            // further limited to permitted ids unless the user has all-org permission; the return
            // skips the switch below.
            QFilter filter = new QFilter("fishrod", "=", Boolean.TRUE);
            //权限控制
            HasPermOrgResult hasHrOrgResult = OrgPermHelper.getHRPermOrg(RequestContext.get().getCurrUserId(), "homs", "homs_orgdifftemp", "47150e89000000ac");
            if (!hasHrOrgResult.hasAllOrgPerm()){
                List<Long> hasPermOrgs = hasHrOrgResult.getHasPermOrgs();
                filter.and("id", "in", hasPermOrgs);
            }

            listShowParameter.setLookUp(true);
            listShowParameter.setShowTitle(false);
            listShowParameter.getListFilterParameter().getQFilters().add(filter);
            return;
        } else if (BASE_DATA_MAP.containsValue(fieldName)) {
            //根据选择的主管责任单位设置基础资料的过滤
            DynamicObject orgDy = getModel().getDataEntity().getDynamicObject("org");
            // A base-data field is filtered by the chosen unit. Its entity id is found by looking
            // up the BASE_DATA_MAP key whose value is this field name. With no unit chosen, an
            // error is shown and the lookup is cancelled.
            if (orgDy != null) {
                String entityId = BASE_DATA_MAP.keySet().stream().filter(key -> HRStringUtils.equals(BASE_DATA_MAP.get(key), fieldName)).findFirst().orElse("");
                QFilter filter = BaseDataServiceHelper.getBaseDataFilter(entityId, orgDy.getLong("id"));
                ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                listShowParameter.getListFilterParameter().getQFilters().add(filter);
            } else {
                //未选择主管责任单位时，提示先选择
                this.getView().showErrorNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u4e3b\u7ba1\u8d23\u4efb\u5355\u4f4d",
                        "AdminorgFastChgPlugin_31", "odc-homs-formplugin",new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
        }

        // Base-data fields that passed the branch above also reach this switch and fall to
        // default.
        switch (fieldName) {
            case "city":
                OrgDiffTempHelper.setCityF7Filter(beforeF7SelectEvent, this.getModel());
                break;
            case "parentorg":
                ListShowParameter formShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
                formShowParameter.setShowUsed(false);
                formShowParameter.setShowApproved(false);
                // The parent lookup excludes every current-version haos_adminorgdetail row whose
                // enable is "0", and also the record's own id and any frozen rows.
                long id = this.getView().getModel().getDataEntity().getLong("id");
                HRBaseServiceHelper adminOrgDetailHelper = new HRBaseServiceHelper("haos_adminorgdetail");
                QFilter enableFilter = new QFilter("enable", "=", "0");
                QFilter isCurrentVersionFilter = new QFilter("iscurrentversion", "=", "1");
                DynamicObject[] adminOrgDetailDyns = adminOrgDetailHelper.query("id", new QFilter[]{enableFilter, isCurrentVersionFilter});
                List<Long> disableIdList = Arrays.stream(adminOrgDetailDyns).map(dyn -> dyn.getLong("id")).collect(Collectors.toList());
                //排除当前id，自己不能作为自己的父级
                disableIdList.add(id);
                beforeF7SelectEvent.getCustomQFilters().add(new QFilter("id","not in",disableIdList));
                beforeF7SelectEvent.getCustomQFilters().add(new QFilter("isfreeze","=","0"));
            default:
                break;
        }

    }

    /**
     * 清空补充的组织信息
     */
    private void cleanAddOrgInfo() {
        // The six fields are cleared through setValue, so propertyChanged fires for each, but none
        // of these names has a case there.
        this.getModel().setValue("companytype", null);
        this.getModel().setValue("industrytype", null);
        this.getModel().setValue("groupvision", null);
        this.getModel().setValue("groupleader", null);
        this.getModel().setValue("groupmission", null);
        this.getModel().setValue("departmenttype", null);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate =(AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // Only save is checked, and only against the org id cached at bind time, not the current
        // field value. An empty cached id or all-org permission lets save proceed. Otherwise an id
        // outside the permitted list shows an error, cancels the save, clears the dirty flag and
        // closes the view.
        if (HRStringUtils.equals(operateKey, "save")){
            String orgId = this.getPageCache().get("orgId");
            if (HRStringUtils.isEmpty(orgId)) {
                return;
            }
            HasPermOrgResult hasHrOrgResult = OrgPermHelper.getHRPermOrg(RequestContext.get().getCurrUserId(), "homs", "homs_orgdifftemp", "47150e89000000ac");
            if (hasHrOrgResult.hasAllOrgPerm()){
                return;
            }
            List<Long> permOrgs = hasHrOrgResult.getHasPermOrgs();
            if (!permOrgs.contains(Long.parseLong(orgId))){
                this.getView().showErrorNotification(ResManager.loadKDString("\u8be5\u6570\u636e\u5df2\u65e0\u6743\u9650\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458",
                        "OrgDiffTempEditPlugin_0", "odc-homs-formplugin",new Object[0]));
                args.setCancel(true);
                this.getModel().setDataChanged(false);
                this.getView().close();
            }
        }
    }
}
