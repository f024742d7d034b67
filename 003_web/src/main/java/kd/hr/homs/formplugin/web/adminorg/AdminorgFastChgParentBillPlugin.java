/*
 * Form plugin that loads one administrative organization into a quick-change form and lets the
 * user pick a new parent, type or target organization. On binding, the "orgid" custom parameter is
 * passed to setOrgInfoToPage, which fills the header fields and the collaboration entry from
 * helper lookups. Switching organization or type follows a fixed order across calls:
 * beforeF7Select sets a page-cache flag, propertyChanged reads and clears it and saves the old
 * value, then opens a confirmation. confirmCallBack either applies the new choice or writes the
 * saved value back. The flags "isChangeOrg" and "isChangeOrgType" keep changes made by code from
 * opening prompts.
 */
package kd.hr.homs.formplugin.web.adminorg;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.servicehelper.OrgBatchBillHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.helper.AdminOrgBatchChgHelper;
import kd.hr.homs.business.service.helper.AdminOrgFastChgHelper;

/**
 * @desc 行政组织编辑页面扩展
 */

public class AdminorgFastChgParentBillPlugin extends AbstractFormPlugin implements ClickListener, BeforeF7SelectListener, UploadListener {

    private static final Log logger = LogFactory.getLog(AdminorgFastChgParentBillPlugin.class);

    @Override
    public void remove(UploadEvent evt) {
        // Only the first entry of the removed URLs is used; its "uid" is matched against the
        // attachment number.
        LinkedHashMap<String, Object> attachmentInfo = (LinkedHashMap) evt.getUrls()[0];
        HRBaseServiceHelper attachmentServiceHelper = new HRBaseServiceHelper("bos_attachment");
        QFilter filter = new QFilter("fbilltype", "=", "haos_adminorgdetail");
        // Attachments are keyed by bill type "haos_adminorgdetail" plus the current "orgid" value,
        // so only this organization's matching attachment row is deleted.
        filter.and("finterid", "=", this.getModel().getDataEntity(true).getString("orgid"));
        filter.and("fnumber", "=", attachmentInfo.get("uid"));
        attachmentServiceHelper.deleteByFilter(new QFilter[]{filter});
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The caller must supply the "orgid" custom parameter as a numeric string; the page is
        // filled from it before the change scene is set.
        String orgIdStr = this.getView().getFormShowParameter().getCustomParam("orgid").toString();
        Long orgId = Long.valueOf(orgIdStr);
        setOrgInfoToPage(orgId);
        AdminOrgFastChgHelper.setChangeScence(this.getModel());
    }

    /**
     * 属性值改变事件
     *
     * @param changedArgs
     */
    @Override
    public void propertyChanged(PropertyChangedArgs changedArgs) {
        String fieldKey = changedArgs.getProperty().getName();
        switch (fieldKey) {
            case "adminorg":// 行政组织
                adminorgChanged(changedArgs);
                break;
            case "adminorgtype":// 组织类型
                // The flag is "true" only after the type picker was opened in beforeF7Select, so
                // type values set by code pass through without a prompt. A cleared (null) new
                // value also skips the prompt.
                if (this.getPageCache().get("isChangeOrgType").equals("true") && changedArgs.getChangeSet()[0].getNewValue() != null) {
                    // The flag is cleared before the dialog opens, so resetting the old value in
                    // confirmCallBack does not raise a second prompt.
                    this.getPageCache().put("isChangeOrgType", "false");
                    DynamicObject orgType = (DynamicObject) changedArgs.getChangeSet()[0].getOldValue();
                    // A missing old type is stored as 0, which confirmCallBack turns back into
                    // null.
                    Long orgTypeOld = orgType != null ? orgType.getLong("id") : 0L;
                    this.getPageCache().put("orgtypeOld", String.valueOf(orgTypeOld));
                    ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("select_orgtype", this);
                    this.getView().showConfirm(ResManager.loadKDString("切换行政组织类型后，可能会导致本组织及其下级组织的所属公司发生变化，是否确定继续？", "AdminorgFastChgPlugin_1", "odc-homs-formplugin", new Object[0]),
                            MessageBoxOptions.OKCancel, confirmCallBackListener);
                }
                break;
            case "coopreltyp"://协作关系类型
                break;
            case "cooporgteam"://协作组织团队
                break;
            default:
                break;
        }
    }

    /**
     * 行政组织变更
     *
     * @param changedArgs
     */
    private void adminorgChanged(PropertyChangedArgs changedArgs) {
        // Same flag pattern as the type field: only a change that began in the organization picker
        // asks for confirmation.
        if (this.getPageCache().get("isChangeOrg").equals("true")) {
            this.getPageCache().put("isChangeOrg", "false");
            DynamicObject org = (DynamicObject) changedArgs.getChangeSet()[0].getOldValue();
            DynamicObject newOrg = (DynamicObject) changedArgs.getChangeSet()[0].getNewValue();
            Long orgOld = org != null ? org.getLong("id") : null;
            // The old id is kept as a string, empty when there was no previous organization, so
            // that a cancelled switch can be undone.
            this.getPageCache().put("orgOld", orgOld == null ? "" : String.valueOf(orgOld));
            // Clearing the field consumes the flag but shows no dialog, so nothing is reloaded.
            if (newOrg != null) {
                ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("select_org", this);
                this.getView().showConfirm(ResManager.loadKDString("切换行政组织后，当前已修改的内容将会丢失，是否继续？", "AdminorgFastChgPlugin_5", "odc-homs-formplugin", new Object[0]),
                        MessageBoxOptions.OKCancel, confirmCallBackListener);
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 上级组织添加F7选择事件
        BasedataEdit parent = this.getView().getControl("parentorg");
        parent.addBeforeF7SelectListener(this);
        BasedataEdit orgType = this.getView().getControl("adminorgtype");
        orgType.addBeforeF7SelectListener(this);
        BasedataEdit adminOrg = this.getView().getControl("adminorg");
        adminOrg.addBeforeF7SelectListener(this);
    }

    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        switch (fieldKey) {
            case "adminorg":
                // A null result or a user with rights to all organizations gets no extra filter;
                // otherwise the picker lists only permitted ids.
                AuthorizedOrgResult permResult = AdminOrgFastChgHelper.getOrgAuth(this.getView());
                if (permResult != null && !permResult.isHasAllOrgPerm()) {
                    QFilter authFilter = new QFilter("id", "in", permResult.getHasPermOrgs());
                    beforeF7SelectEvent.getCustomQFilters().add(authFilter);
                }
                beforeF7SelectEvent.getFormShowParameter().setCaption(ResManager.loadKDString("行政组织", "AdminorgFastChgPlugin_9", "odc-homs-formplugin", new Object[0]));
                // Arms the confirmation handled by adminorgChanged when the user picks a value.
                this.getPageCache().put("isChangeOrg", "true");
                break;
            case "parentorg":
                /**上级组织过滤条件*/
                Long orgBoId = this.getModel().getDataEntity().getLong("adminorg.boid");
                QFilter dataStatusFilter =
                        new QFilter("datastatus", "in", Arrays.asList(EnumHisDataVersionStatus.EFFECTING.getStatus(), EnumHisDataVersionStatus.INVALIDED.getStatus()));
                // Only records with status "C" and a data status of effecting or invalided can be
                // chosen as the parent.
                QFilter statusFilter = new QFilter("status", "=", "C");
                beforeF7SelectEvent.getCustomQFilters().add(statusFilter);
                beforeF7SelectEvent.getCustomQFilters().add(dataStatusFilter);
                // The organization and all its descendants are excluded by boid, so the new parent
                // can never lie inside its own subtree. An empty list adds no exclusion.
                List<Long> orgIds = AdminOrgFastChgHelper.getOrgAndChildren(orgBoId);
                if (!CollectionUtils.isEmpty(orgIds)) {
                    beforeF7SelectEvent.getCustomQFilters().add(new QFilter("boid", "not in", orgIds));
                }
                break;
            case "adminorgtype":
                this.getPageCache().put("isChangeOrgType", "true");
                break;
            default:
                break;
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        int result = event.getResult().getValue();
        switch (event.getCallBackId()) {
            case "select_orgtype":// 切换行政组织类型
                // On Yes the type's standard-type id drives field setup, and the owning company is
                // worked out again because a new type can change it.
                if (result == MessageBoxResult.Yes.getValue()) {
                    // 设置组织类型信息
                    this.setOrgtypeInfo(this.getModel().getDataEntity().getDynamicObject("adminorgtype").getLong("adminorgtypestd.id"));
                    // 设置所属公司
                    AdminOrgFastChgHelper.setBelongCompany(this.getView());
                } else {
                    // On cancel the cached old type is written back: "0" becomes null, any other
                    // value becomes that type id.
                    Long orgTypeId = Long.valueOf(this.getPageCache().get("orgtypeOld"));
                    // The flag is already false from propertyChanged; setting it again keeps the
                    // restore from prompting.
                    this.getPageCache().put("isChangeOrgType", "false");
                    this.getModel().setValue("adminorgtype", orgTypeId == 0L ? null : orgTypeId);
                }
                break;
            case "select_org":
                if (result == MessageBoxResult.Yes.getValue()) {
                    // The model already holds the newly picked organization, so its id is read
                    // from the data entity and the whole page is reloaded from it.
                    Long orgId = this.getModel().getDataEntity().getDynamicObject("adminorg").getLong("id");
                    // 根据所选的行政组织，带入组织信息
                    setOrgInfoToPage(orgId);
                } else { // 未确认，返回旧值
                    // Writes back the cached old id. isChangeOrg is already false, so this change
                    // opens no further dialog.
                    this.getModel().setValue("adminorg", this.getView().getPageCache().get("orgOld"));
                }
                break;
            default:
                break;
        }
    }

    /**
     * 操作执行之前
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // 清空按钮
        if (HRStringUtils.equals(operateKey, "new")) {
            // For the "new" operation the model is marked unchanged before the operation runs.
            this.getModel().setDataChanged(false);
        }
    }

    /**
     * 设置组织类型信息
     *
     * @param orgType
     */
    private void setOrgtypeInfo(Long orgType) {
        // 根据组织类型，初始化指定字段的值并设置字段是否可录入
        AdminOrgFastChgHelper.getAnchorItemsByBillType(orgType, this.getView());

        // 清空相关字段值
        this.getModel().setValue("companytype", null);
        // The company, group and department fields are cleared after the anchor items are applied,
        // because values chosen under the old type may not fit the new one.
        this.getModel().setValue("industrytype", null);
        this.getModel().setValue("groupvision", null);
        this.getModel().setValue("groupleader", null);
        this.getModel().setValue("departmenttype", null);
    }

    /**
     * @param orgId 选中组织ID
     * @Desc 根据行政组织ID，获取组织相关信息并设置相关值
     */
    private void setOrgInfoToPage(Long orgId) {
        // Both flags are reset before any setValue below, so the adminorg and adminorgtype values
        // written here open no confirmation dialogs.
        this.getPageCache().put("isChangeOrgType", "false");
        this.getPageCache().put("isChangeOrg", "false");
        // Old collaboration rows are removed first, so switching organizations never merges two
        // organizations' entries.
        this.getModel().deleteEntryData("cooprelentryentity");
        // 获取指定行政组织信息
        DynamicObject orgMasterInfo = AdminOrgFastChgHelper.getOrgDyById(orgId);

        // The organization record is expected to carry a type; the type's standard id decides
        // which fields are shown before the values are filled in.
        DynamicObject orgType = orgMasterInfo.getDynamicObject("adminorgtype");
        Long adminorgtypestd = orgType.getLong("adminorgtypestd.id");
        // The business-object id, not the version id, is the key for the department, company,
        // group and collaboration lookups.
        long orgBoId = orgMasterInfo.getLong("boid");
        // 根据组织类型，设置字段是否可见
        AdminOrgFastChgHelper.getAnchorItemsByBillType(adminorgtypestd, this.getView());
        // 获取部门信息
        DynamicObject orgDeptInfo = AdminOrgFastChgHelper.getDepartment(orgBoId);
        // 获取公司信息
        DynamicObject orgCompanyInfo = AdminOrgFastChgHelper.getCompany(orgBoId);
        // 获取内部组织信息
        DynamicObject orgGroupInfo = AdminOrgFastChgHelper.getGroup(orgBoId);
        // 获取协作关系
        DynamicObject[] orgCoopInfoArr = AdminOrgBatchChgHelper.getOldOrgCoopArr(orgMasterInfo.getLong("boid"));
        // setCoopInfo ends by marking the model unchanged, but the header values set after it can
        // mark it changed again.
        this.setCoopInfo(orgCoopInfoArr);

        this.getModel().setValue("adminorg", orgId);
        this.getModel().setValue("org", orgMasterInfo.get("org"));
        this.getModel().setValue("adminorgtype", orgMasterInfo.getLong("adminorgtype.id"));
        this.getModel().setValue("parentorgold", orgMasterInfo.getLong("parentorg.id"));
        // The old parent's long name is resolved as of the current date and stored as a read-only
        // reference beside the old parent id.
        String orgLongName = OrgBatchBillHelper.getOrgLongName(orgMasterInfo.getLong("parentorg.id"), new Date());
        this.getModel().setValue("parentorg_nameold", orgLongName);
        // The name is written twice: once as the editable value and once as the "nameold"
        // reference.
        this.getModel().setValue("name", orgMasterInfo.get("name"));
        this.getModel().setValue("nameold", orgMasterInfo.get("name"));
        this.getModel().setValue("simplename", orgMasterInfo.get("simplename"));
        this.getModel().setValue("number", orgMasterInfo.get("number"));
        this.getModel().setValue("tobedisableflag", orgMasterInfo.get("tobedisableflag"));
        this.getModel().setValue("tobedisabledate", orgMasterInfo.get("tobedisabledate"));
        this.getModel().setValue("establishmentdate", orgMasterInfo.get("establishmentdate"));
        this.getModel().setValue("corporateorg", orgMasterInfo.get("corporateorg"));
        this.getModel().setValue("adminorglayer", orgMasterInfo.get("adminorglayer"));
        this.getModel().setValue("adminorgfunction", orgMasterInfo.get("adminorgfunction"));
        this.getModel().setValue("belongcompany", orgMasterInfo.get("belongcompany"));
        this.getModel().setValue("companyarea", orgMasterInfo.get("companyarea"));
        this.getModel().setValue("city", orgMasterInfo.get("city"));
        this.getModel().setValue("detailaddress", orgMasterInfo.get("detailaddress"));
        this.getModel().setValue("workplace", orgMasterInfo.get("workplace"));
        // A stored index outside 1 to 99999 is replaced by a computed one; see getOrgIndex.
        this.getModel().setValue("index", getOrgIndex(orgMasterInfo.getInt("index"), orgMasterInfo));
        this.getModel().setValue("description", orgMasterInfo.get("description"));

        // 公司信息
        if (orgCompanyInfo != null) {
            this.getModel().setValue("companytype", orgCompanyInfo.get("companytype"));
            this.getModel().setValue("industrytype", orgCompanyInfo.get("industrytype"));
        }
        // 内部组织
        if (orgGroupInfo != null) {
            this.getModel().setValue("groupvision", orgGroupInfo.get("groupvision"));
            this.getModel().setValue("groupleader", orgGroupInfo.get("groupleader"));
        }
        // 部门
        if (orgDeptInfo != null) {
            this.getModel().setValue("departmenttype", orgDeptInfo.get("departmenttype"));
        }
        // 履职信息
        this.getModel().setValue("positioning", orgMasterInfo.get("positioning"));
        this.getModel().setValue("mainduty", orgMasterInfo.get("mainduty"));
        this.getModel().setValue("safelevel", orgMasterInfo.get("safelevel"));
        this.getModel().setValue("safetype", orgMasterInfo.get("safetype"));
        this.getModel().setValue("safedescription", orgMasterInfo.get("safedescription"));

    }

    private int getOrgIndex(Integer index, DynamicObject orgMasterInfo) {
        // A stored index between 1 and 99999 is kept unchanged.
        if (index != null && index >= 1 && index <= 99999) {
            return index;
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        // Looks only at current-version siblings under the same parent and skips the organization
        // itself.
        QFilter qFilter =
                new QFilter("parentorg", "=", orgMasterInfo.getLong("parentorg.id")).and("id", "!=", orgMasterInfo.getLong("id")).and("iscurrentversion", "=", "1");
        DynamicObjectCollection dynamicObjects = serviceHelper.queryOriginalCollection("id,parentorg.id,index", qFilter.toArray());
        index = 1;
        if (!CollectionUtils.isEmpty(dynamicObjects)) {
            for (DynamicObject dy : dynamicObjects) {
                // Each sibling index at or above the running value lifts it to that index plus
                // one, so the result is the highest sibling index plus one. Example: siblings 3,
                // 7, 5 give 1→4→8, and 5 is below 8, so the result is 8. With no siblings, or only
                // indexes below 1, the result is 1. Once the running value reaches 100000 it stops
                // growing.
                if (dy.getInt("index") >= index && index < 100000) {
                    index = dy.getInt("index") + 1;
                }
            }
        }
        return index;
    }

    // 设置协作关系
    private void setCoopInfo(DynamicObject[] orgCoopInfoArr) {
        // An empty array adds no rows, but the model is still marked unchanged.
        if (orgCoopInfoArr.length > 0) {
            TableValueSetter vs = new TableValueSetter();
            vs.addField("coopreltyp");// 协作关系类型
            vs.addField("cooporgteam");// 协作组织团队
            vs.addField("cooprelid");// 协作关系ID
            for (DynamicObject coop : orgCoopInfoArr) {
                // Rows whose collaboration type id is 1010 are not copied into the entry.
                if (coop.getLong("coopreltype.id") != 1010) {
                    // Empty type or team references become null cells; "cooprelid" keeps the
                    // source record id so each row stays linked to its existing relation.
                    vs.addRow(coop.getDynamicObject("coopreltype") != null ? coop.getLong("coopreltype.id") : null,
                            coop.getDynamicObject("cooporgteam") != null ? coop.getLong("cooporgteam.id") : null, coop.get("id"));
                }
            }
            AbstractFormDataModel model = ((AbstractFormDataModel) this.getModel());
            // Rows are created in bulk inside beginInit/endInit, and updateView then redraws the
            // grid with them.
            model.beginInit();
            model.batchCreateNewEntryRow("cooprelentryentity", vs);
            model.endInit();
            this.getView().updateView("cooprelentryentity");
        }
        // Marks the freshly loaded entry as unchanged, so loading does not count as a user edit.
        this.getModel().setDataChanged(false);
    }
}
