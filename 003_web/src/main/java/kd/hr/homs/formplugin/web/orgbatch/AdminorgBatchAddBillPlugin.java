/*
 * Drives the form for one entry that adds an administrative org to a batch bill. Before binding, a
 * new entry gets defaults from the opening parameters (bill id, generated org id, org type,
 * parent, effective date), while an edited entry reads its stored type. Either way, the type's
 * standard id is cached as "orgTypeStd" and fields are shown to match it. A type change that
 * alters the standard goes through a confirm dialog, whose callback either clears the old
 * standard's fields or restores the old type. After a successful save-and-new, the entry id is
 * left in the parent view's cache so the next entry copies change scene, reason and description.
 */
package kd.hr.homs.formplugin.web.orgbatch;

import java.text.ParseException;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hr.haos.business.servicehelper.OrgBatchBillHelper;
import kd.hr.haos.business.util.BaseDataHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.helper.AdminOrgBatchChgHelper;
import kd.hr.homs.business.service.helper.AdminOrgFastChgHelper;
import kd.hr.homs.business.service.utils.OrgChgUtil;

public class AdminorgBatchAddBillPlugin extends AbstractFormPlugin implements ClickListener, BeforeF7SelectListener {

    private static final String ORG_TYPE = "adminorgtype";
    private static final String PARENT = "parentorg";
    private static final Log logger = LogFactory.getLog(AdminorgBatchAddBillPlugin.class);


    /**
     * Pairs each entry entity key with a string prefix.
     */
    public static Map<String, String> tobeDisabledEntryMap = new HashMap<String, String>() {
        {
            put("entryentity_info", "info_");
            put("entryentity_parent", "parent_");
        }
    };


    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        //处理界面加载时的数据
        long entityId = this.getModel().getDataEntity().getLong("id");
        // An id of 0 means an entry not yet saved, since afterBindData only assigns the id later.
        // This branch needs the adminOrgTypeId custom param, because toString on an absent value
        // throws.
        if (entityId == 0) {
            // 新增，处理界面默认显示的行政类型数据
            String adminOrgTypeId = this.getView().getFormShowParameter().getCustomParam("adminOrgTypeId").toString();
            Long billId = (Long) this.getView().getFormShowParameter().getCustomParam("billid");
            this.getModel().setValue("billid", billId);
            // 组织id为空时生成新的组织id
            long orgId = this.getModel().getDataEntity().getLong("orgid");
            // Keeps an existing orgid so that rebinding does not replace it.
            if (orgId == 0) {
                this.getModel().setValue("orgid", ORM.create().genLongId("haos_adminorgdetail"));
            }
            HRBaseServiceHelper serviceTypeHelper = new HRBaseServiceHelper("haos_adminorgtype");
            QFilter typeFilter = new QFilter("id", "=", Long.valueOf(adminOrgTypeId));
            DynamicObject orgType = serviceTypeHelper.queryOne("id,adminorgtypestd",typeFilter);

            Long adminOrgTypeStd = orgType.getLong("adminorgtypestd.id");
            // Stored as a string: orgTypeChange compares the new standard against it, and
            // cleanAddOrgInfo reads it to decide which fields to clear.
            this.getPageCache().put("orgTypeStd", String.valueOf(adminOrgTypeStd));
            AdminOrgBatchChgHelper.setOrgInfoViewByType(adminOrgTypeStd, this.getView());
            this.getModel().setValue(ORG_TYPE, Long.valueOf(adminOrgTypeId));
        } else {
            //编辑
            DynamicObject orgType = this.getModel().getDataEntity().getDynamicObject(ORG_TYPE);
            Long adminOrgTypeStd = orgType.getLong("adminorgtypestd.id");
            this.getPageCache().put("orgTypeStd", String.valueOf(adminOrgTypeStd));
            AdminOrgBatchChgHelper.setOrgInfoViewByType(adminOrgTypeStd, this.getView());
        }

        // The parentId param must be a String. The parent's long name is resolved as of the
        // modifytime on the view that OrgChgUtil.getView returns.
        if (!HRStringUtils.isEmpty((String) this.getView().getFormShowParameter().getCustomParam("parentId"))) {
            this.getModel().setValue(PARENT,Long.valueOf((String)this.getView().getFormShowParameter().getCustomParam("parentId")));
            //设置父组织及其长名称
            Date modifyTime = OrgChgUtil.getView(this.getView()).getModel().getDataEntity().getDate("modifytime");
            this.getModel().setValue("parentorg_name",OrgBatchBillHelper.getOrgLongName(Long.valueOf((String)this.getView().getFormShowParameter().getCustomParam("parentId")), modifyTime));
        }

        // 设置生效日期：成立日期为空时取业务事件列表的生效日期，否则取成立日期
        Date establishmentDate = this.getModel().getDataEntity().getDate("establishmentdate");
        try {
            // Only an empty establishment date with a given billBsed takes billBsed. Otherwise
            // bsed takes the establishment date, so it is set to null when both are missing. A
            // billBsed that is not yyyy-MM-dd is logged and bsed is left unchanged.
            Date billBsed = this.getView().getFormShowParameter().getCustomParam("billBsed") == null? null: HRDateTimeUtils.parseDate(this.getView().getFormShowParameter().getCustomParam("billBsed").toString(),"yyyy-MM-dd");

            if (establishmentDate == null && billBsed != null) {
                this.getModel().setValue("bsed", billBsed);
            } else {
                this.getModel().setValue("bsed", establishmentDate);
            }
        } catch(ParseException parseException) {
            logger.error("kd.hr.homs.formplugin.web.orgbatch.AdminorgBatchAddBillPlugin Exception " ,parseException);
        }
        //设置组织编号
        setOrgNumber();
        //带出上一次新增条目的变更场景、变更原因、变更说明
        setLastTimeAddOrgInfo();
        //标记界面数据未修改
        this.getModel().setDataChanged(false);
    }

    /**
     * @description：设置组织编号
     */
    private void setOrgNumber(){
        // Without an org the number is locked. With no code rule for haos_adminorghr under this
        // org, the enable state is left as it was. With a rule, the number is editable only if the
        // rule allows changes, and an empty number is then filled from the rule.
        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
        if (org == null) {
            this.getView().setEnable(false, "number");
            return;
        }
        long orgid = org.getLong("id");
        boolean codeRuleExists = CodeRuleServiceHelper.isExist("haos_adminorghr", this.getModel().getDataEntity(), String.valueOf(orgid));
        if (codeRuleExists) {
            boolean rst = CodeRuleServiceHelper.isModifiable("haos_adminorghr", this.getModel().getDataEntity(), String.valueOf(org.getLong("id")));
            if (rst) {
                this.getView().setEnable(true, "number");
                //如果编码为空，则自动获取编码
                if (StringUtils.isEmpty(this.getModel().getDataEntity().getString("number"))) {
                    String orgNumber = CodeRuleServiceHelper.getNumber("haos_adminorghr", this.getModel().getDataEntity(), String.valueOf(org.getLong("id")));

                    this.getModel().setValue("number", orgNumber);
                }
            } else {
                this.getView().setEnable(false, "number");
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // Runs after beforeBindData, so the new-entry check there still saw id 0. The id set here
        // is the one afterDoOperation later hands to the parent view.
        long orgId = this.getModel().getDataEntity().getLong("id");
        if (orgId == 0) {
            this.getModel().setValue("id", ORM.create().genLongId("haos_adminorgdetail"));
        }
        //设置父组织长名称
        Date modifyTime = OrgChgUtil.getView(this.getView()).getModel().getDataEntity().getDate("modifytime");
        // Also covers edited entries, which open without a parentId param but already hold a
        // parent.
        if (this.getModel().getDataEntity().getDynamicObject(PARENT) != null) {
            this.getModel().setValue("parentorg_name",OrgBatchBillHelper.getOrgLongName(this.getModel().getDataEntity().getDynamicObject(PARENT).getLong("id"), modifyTime));
        }
        // The setValue calls above mark the model dirty, so the flag is reset to keep an untouched
        // form from counting as modified.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs changedArgs) {
        //处理属性变化
        String fieldKey = changedArgs.getProperty().getName();
        // Only the first row of the change set is read.
        switch (fieldKey) {
            case "establishmentdate":
                this.setEstablishmentDateToBsed((Date) changedArgs.getChangeSet()[0].getNewValue());
                break;
            case ORG_TYPE:
                this.orgTypeChange(changedArgs);
                break;
            case PARENT:
                this.orgParentChange(changedArgs);
                break;

            default:
                break;
        }
    }


    /**
     * @description：父组织变化的处理
     * @param changedArgs:
     */
    private void orgParentChange(PropertyChangedArgs changedArgs){
        // 父部门变化，且机构信息内的工作地还没有数据，则自动填上
        if (changedArgs.getChangeSet()[0].getNewValue() != null && this.getModel().getDataEntity().getDynamicObject("companyarea") == null) {

            // Runs only while companyarea is empty. It then copies companyarea, city and workplace
            // from the new parent by id, overwriting any city or workplace already entered.
            DynamicObject parentOrgDy = (DynamicObject) changedArgs.getChangeSet()[0].getNewValue();
            this.getModel().setValue("companyarea", HRDyObjectPropUtil.getIdLongObject(parentOrgDy.getDynamicObject("companyarea")));
            this.getModel().setValue("city", HRDyObjectPropUtil.getIdLongObject(parentOrgDy.getDynamicObject("city")));
            this.getModel().setValue("workplace", HRDyObjectPropUtil.getIdLongObject(parentOrgDy.getDynamicObject("workplace")));
        }
    }

    /**
     * @description：组织类型发生变化的处理
     * @param changedArgs:
     */
    private void orgTypeChange(PropertyChangedArgs changedArgs){
        // 提示信息：切换行政组织类型后，页面将重新显示对应的信息，原来的信息将被清空，是否继续
        String oldOrgTypeStd = this.getPageCache().get("orgTypeStd");
        // Clearing the type does nothing, and the cached standard keeps its old value.
        if (changedArgs.getChangeSet()[0].getNewValue() == null) {
            return;
        }
        Long orgTypeStd = this.getModel().getDataEntity().getDynamicObject(ORG_TYPE).getLong("adminorgtypestd.id");
        String orgTypeStdStr = String.valueOf(orgTypeStd);

        //组织类型标准变化时才需要确认
        if (!oldOrgTypeStd.equals(orgTypeStdStr)) {
            DynamicObject orgType = (DynamicObject) changedArgs.getChangeSet()[0].getOldValue();
            // A missing old type is recorded as 0, which confirmCallBack turns back into an empty
            // field.
            Long orgTypeOld = orgType == null ? 0L : orgType.getLong("id");
            this.getPageCache().put("orgtypeOld", String.valueOf(orgTypeOld));
            // The callback id must match the one tested in confirmCallBack.
            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("select_orgtype", this);
            this.getView().showConfirm(ResManager.loadKDString("切换行政组织类型后，页面将重新显示对应的信息，原来的信息将被清空，是否继续？", "AdminorgFastChgPlugin_1", "odc-homs-formplugin", new Object[0]), MessageBoxOptions.OKCancel,confirmCallBackListener);
        }
    }

    /**
     * 成立日期变化时，同步填充生效日期
     * @param date
     */
    private void setEstablishmentDateToBsed(Date date) {
        // Clearing the establishment date leaves bsed as it was.
        if (date != null) {
            this.getModel().setValue("bsed", date);
        }
    }



    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both F7 fields send their selection events to beforeF7Select.
        BasedataEdit orgtype = this.getView().getControl(ORG_TYPE);
        orgtype.addBeforeF7SelectListener(this);
        BasedataEdit parent = this.getView().getControl(PARENT);
        parent.addBeforeF7SelectListener(this);

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // For the type field, the cache is refreshed from the current value before the user picks,
        // so orgTypeChange compares against the type shown at that moment.
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        //处理f7字段过滤
        if (HRStringUtils.equals(fieldKey, ORG_TYPE) && this.getModel().getDataEntity().getDynamicObject(ORG_TYPE) != null) {
            //行政组织类型
            Long orgTypeStd = this.getModel().getDataEntity().getDynamicObject(ORG_TYPE).getLong("adminorgtypestd.id");
            this.getPageCache().put("orgTypeStd", String.valueOf(orgTypeStd));
        }

        if (HRStringUtils.equals(fieldKey, PARENT)) {

            // The parent list is limited by boid to the permitted orgs unless the user holds
            // permission on all orgs. When the entry has an org, it is also limited by the
            // base-data filter BaseDataHelper builds for that org.
            AuthorizedOrgResult orgAuth = AdminOrgFastChgHelper.getOrgAuth(getView());
            // 无全部组织权限时设置过滤条件
            if (!orgAuth.isHasAllOrgPerm()) {
                beforeF7SelectEvent.getCustomQFilters().add(new QFilter("boid", "in", orgAuth.getHasPermOrgs()));
            }
            // 设置父组织的过滤条件
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            if (org != null) {
                QFilter baseDataFilter = BaseDataHelper.getAdminOrgBaseDataFilter("haos_adminorgdetail", Collections.singletonList((Long) org.getLong("id")));
                beforeF7SelectEvent.getCustomQFilters().add(baseDataFilter);
            }

        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);

        //选择切换组织类型后,清空原有字段数据，重新设置显示字段
        if (event.getCallBackId().equals("select_orgtype")) {
            // On Yes, the new type id is written back into the adminOrgTypeId param so a later
            // rebind uses it, and then fields are cleared.
            int result = event.getResult().getValue();
            if (result == MessageBoxResult.Yes.getValue()) {
                Long orgTypeId = this.getModel().getDataEntity().getLong(ORG_TYPE + ".id");
                this.getView().getFormShowParameter().setCustomParam("adminOrgTypeId", String.valueOf(orgTypeId));
                this.cleanAddOrgInfo();
            } else {
                // Restoring the old type fires propertyChanged again. Because the cache still
                // holds the old standard, the standards match and no second dialog opens.
                Long orgTypeId = Long.valueOf(this.getPageCache().get("orgtypeOld"));
                this.getModel().setValue(ORG_TYPE, orgTypeId.equals(0L) ? null : orgTypeId);
            }
        }
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        super.afterDoOperation(eventArgs);
        OperationResult result = eventArgs.getOperationResult();
        // A failed operation stops here, while a missing result is treated as success.
        if (!ObjectUtils.isEmpty(result) && !result.isSuccess()) {
            return;
        }
        // Picked up once by setLastTimeAddOrgInfo when the next new entry opens.
        if (HRStringUtils.equals(eventArgs.getOperateKey(), "saveandnew")) {
            this.getView().getParentView().getPageCache().put("lastTimeAddEntryId", String.valueOf(this.getModel().getDataEntity().getLong("id")));
        }
    }

    /**
     * 切换行政类型时的设置，清空行政组织信息页签中多组信息字段的值
     */
    private void cleanAddOrgInfo() {
        // Traced cases: from 1010 to 1020, groupvision and groupmission are cleared but
        // companytype and industrytype are kept. From 1020 to 1010, nothing is cleared. From 1040,
        // departmenttype is cleared. Any other old standard clears nothing.
        String oldAdminOrgTypeStd = this.getPageCache().get("orgTypeStd");
        DynamicObject orgType = this.getModel().getDataEntity().getDynamicObject(ORG_TYPE);
        Long adminOrgTypeStd = orgType.getLong("adminorgtypestd.id");
        if (StringUtils.equals(oldAdminOrgTypeStd, String.valueOf(1010L))) {
            if (!adminOrgTypeStd.equals(1020L)) {
                this.getModel().setValue("companytype", null);
                this.getModel().setValue("industrytype", null);
            }
            this.getModel().setValue("groupvision", null);
            this.getModel().setValue("groupmission", null);
        } else if (StringUtils.equals(oldAdminOrgTypeStd, String.valueOf(1020L))) {
            if (!adminOrgTypeStd.equals(1010L)) {
                this.getModel().setValue("companytype", null);
                this.getModel().setValue("industrytype", null);
            }
        } else if (StringUtils.equals(oldAdminOrgTypeStd, String.valueOf(1040L))) {
            this.getModel().setValue("departmenttype", null);
        }
        // Updated only after clearing, so that the next type change is compared with the standard
        // now shown.
        this.getPageCache().put("orgTypeStd", String.valueOf(adminOrgTypeStd));
        //设置组织字段显示
        AdminOrgBatchChgHelper.setOrgInfoViewByType(adminOrgTypeStd, this.getView());
    }

    /**
     * 打开新增组织界面时，获取上一次条目中的变更场景，变更原因，变更说明
     */
    private void setLastTimeAddOrgInfo() {
        // Nothing is copied unless a save-and-new stored an entry id in the parent view's cache.
        String orgIdStr = this.getView().getParentView().getPageCache().get("lastTimeAddEntryId");
        if (HRStringUtils.isEmpty(orgIdStr)) {
            return;
        }
        Long lastTimeAddEntryId = Long.valueOf(orgIdStr);

        HRBaseServiceHelper billHelper = new HRBaseServiceHelper("homs_batchorgentity");
        // Looks up the saved homs_batchorgentity row by that id. If the row is not found, the
        // fields keep their values.
        DynamicObject addOrgDy = billHelper.queryOne("changescene,changereason,changedescription",lastTimeAddEntryId);
        if (addOrgDy != null) {
            this.getModel().setValue("changescene", addOrgDy.getDynamicObject("changescene"));
            this.getModel().setValue("changereason", addOrgDy.getDynamicObject("changereason"));
            this.getModel().setValue("changedescription", addOrgDy.get("changedescription"));
        }
        // The key is removed even when no row is found, so only the next entry opened copies these
        // values.
        this.getView().getParentView().getPageCache().remove("lastTimeAddEntryId");
    }

}
