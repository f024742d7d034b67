/*
 * Drives a bill form that disables a batch of administrative organizations, one grid row per
 * organization. On first binding it reads the ids passed in as "selectRowIds", loads those
 * organizations into "entryentity" and takes the bill's organization from the first loaded row.
 * That organization, kept in the org field, is written to the bill's "org" field, which scopes the
 * automatic choice of change scene; the org field itself scopes the automatic choice of change
 * reason. Scene and reason are linked: a new scene clears the reason and refills it when only one
 * enabled reason fits, and both pickers are narrowed to matching records. Row deletion runs in two
 * steps, an operation that opens a confirmation and a callback that deletes once the user answers
 * Yes.
 */
package kd.hr.homs.formplugin.web.adminorg;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.TipsSupport;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.servicehelper.OrgBatchBillHelper;
import kd.hr.haos.business.util.BaseDataHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.helper.AdminOrgBatchChgHelper;
import kd.hr.homs.business.service.helper.AdminOrgFastChgHelper;

/**
 * 单据化批量停用插件
 */
public class AdminorgFastDisableBillPlugin extends AbstractFormPlugin implements ClickListener, BeforeF7SelectListener {
    private static final String BILL_CHANGE_SCENE = "billchangescene";//变动场景字段标识
    private static final String BILL_CHANGE_REASON = "billchangereason";//变动原因字段标识
    /**
     * Business-unit id of the bill: 0 means not yet known. addDisableRow sets it from the first
     * loaded organization and never resets it, so later rows do not change it; afterBindData and
     * propertyChanged read it.
     */
    private long org = 0;

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // With no scene chosen yet, the reason field starts disabled; propertyChanged enables it
        // once a scene is picked.
        if(Objects.isNull(this.getModel().getValue(BILL_CHANGE_SCENE))){
            getView().setEnable(Boolean.FALSE, BILL_CHANGE_REASON);
        }
        setTips();
    }

    /**
     * 变动场景自动填充
     */
    private void setChangeSence(){
        // Fills the scene only when it is empty, and only when the query finds exactly one audited
        // ("C"), enabled scene of the bill's change type within the bill organization's base-data
        // scope; zero or several matches leave the field for the user.
        DynamicObject changeSence = (DynamicObject)this.getModel().getDataEntity().getDynamicObject(BILL_CHANGE_SCENE);
        if(changeSence == null){
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_changescene");
            QFilter statusFilter = new QFilter("status", "=", "C");
            QFilter enableFilter = new QFilter("enable", "=", '1');
            QFilter changeTyeFilter = new QFilter("orgchangetype.id", "=", this.getModel().getDataEntity().getLong("billchangetype.id"));
            // The cast needs "org" already filled; afterBindData calls this only after writing org
            // into that field.
            QFilter buFilter = BaseDataHelper.getBaseDataFilter("haos_changescene",((DynamicObject)this.getModel().getValue("org")).getLong("id"));
            DynamicObject[] changeSceneDyns = serviceHelper.loadDynamicObjectArray(statusFilter, enableFilter, changeTyeFilter, buFilter);
            if(changeSceneDyns != null && changeSceneDyns.length == 1){
                this.getModel().setValue(BILL_CHANGE_SCENE, changeSceneDyns[0]);
                DynamicObjectCollection dynamicObjectCollection = changeSceneDyns[0].getDynamicObjectCollection("changereason");
                // The reason is filled only when the chosen scene lists exactly one reason, and
                // only after the scene itself is set.
                if(dynamicObjectCollection.size() == 1){
                    this.getModel().setValue(BILL_CHANGE_REASON, dynamicObjectCollection.get(0).getDynamicObject("fbasedataid"));
                }
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The round trip through JSON turns the custom parameter into a List<Long> whatever
        // numeric type the opener put in it, e.g. [1001, 1002] becomes two Long ids.
        List<Long> selectRowIdS = JSONArray.parseArray(
                JSON.toJSONString(this.getView().getFormShowParameter().getCustomParam("selectRowIds")),Long.class);
        // Rows are prefilled only when the grid is empty, so a bill that already has rows keeps
        // them.
        if(this.getModel().getDataEntity().getDynamicObjectCollection("entryentity").size() == 0){
            addDisableRow(selectRowIdS);
            // org stays 0 when no organization was loaded, and then neither the organization nor
            // the scene is defaulted.
            if(org!=0){
                this.getModel().setValue("org",org);
                this.getView().updateView("org");
                setChangeSence();
            }
            this.getModel().setDataChanged(true);
        }
        // Runs in both branches, so the form opens with its data-changed flag cleared even after
        // rows were prefilled.
        this.getModel().setDataChanged(false);
    }

    /**
     * One F7 listener serves scene, reason and "adminorg"; beforeF7Select has no branch for
     * "adminorg", so that picker gets no extra filter.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit changeScene = this.getView().getControl(BILL_CHANGE_SCENE);
        changeScene.addBeforeF7SelectListener(this);

        BasedataEdit changeReason = this.getView().getControl(BILL_CHANGE_REASON);
        changeReason.addBeforeF7SelectListener(this);

        BasedataEdit adminorg = this.getView().getControl("adminorg");
        adminorg.addBeforeF7SelectListener(this);

        Toolbar distool = this.getView().getControl("advcontoolbarap");
        distool.addItemClickListener(this);
    }

    /**
     * Second half of row deletion: afterDoOperation opens the dialog with id "del_row" or
     * "delrows", and rows are removed here only on Yes.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        if (callBackId.equals("del_row")) {
            int result = event.getResult().getValue();
            if (result == MessageBoxResult.Yes.getValue()) {
                AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
                EntryGrid strategyEntryGrid = this.getView().getControl("entryentity");
                // The focus row is read when the dialog closes, not when it opened.
                int focusRow = strategyEntryGrid.getEntryState().getFocusRow();
                model.deleteEntryRows("entryentity", new int[]{focusRow});
            }
        } else if(callBackId.equals("delrows")){
            int result = event.getResult().getValue();
            if (result == MessageBoxResult.Yes.getValue()) {
                AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
                EntryGrid strategyEntryGrid = this.getView().getControl("entryentity");
                // The selected rows are read at answer time as well; all of them are deleted in
                // one call.
                int[] selectRows = strategyEntryGrid.getSelectRows();
                model.deleteEntryRows("entryentity", selectRows);
            }
        }
    }

    /**
     * Handles the list picker opened under the action id "disable": the primary keys of the rows
     * it returns are cast to Long and appended as new grid rows after the existing ones.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String action = event.getActionId();
        if (action.equals("disable")) {
            if (null != event.getReturnData()) {
                ListSelectedRowCollection selectRowColl = (ListSelectedRowCollection)event.getReturnData();
                // A null result or an empty selection adds nothing.
                if(selectRowColl.size() > 0){
                    List<Long> orgIds = new ArrayList<>();
                    selectRowColl.forEach((row)-> {
                        orgIds.add((Long)row.getPrimaryKeyValue());
                    });
                    addDisableRow(orgIds);
                }
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs changedArgs) {
        String propertyName = changedArgs.getProperty().getName();
        if(propertyName.equals(BILL_CHANGE_SCENE)){
            // Cleared on every scene change, including a change to empty, so the reason never
            // belongs to a previous scene.
            this.getModel().setValue(BILL_CHANGE_REASON, null);
            if(Objects.nonNull(changedArgs.getChangeSet()[0].getNewValue())){
                this.getView().setEnable(Boolean.TRUE, BILL_CHANGE_REASON);
                // Collects the ids of the reasons the scene allows from its multi-value
                // "changereason" entries.
                Set<Long> changeReasonSet = ((DynamicObject)changedArgs.getChangeSet()[0].getNewValue()).getDynamicObjectCollection("changereason")
                        .stream().map(dyn-> dyn.getLong("fbasedataid.id")).collect(Collectors.toSet());
                HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_orgchangereason");
                // Keeps only enabled reasons within org's base-data scope; the reason is set only
                // when exactly one remains, e.g. a scene listing 3 reasons of which 1 is enabled
                // fills that one.
                DynamicObject[] dynamicObjects = helper.loadDynamicObjectArray(new QFilter("id", "in", changeReasonSet),
                        BaseDataHelper.getBaseDataFilter("haos_orgchangereason", org), new QFilter("enable", "=", "1"));
                if(dynamicObjects.length == 1){
                    this.getModel().setValue(BILL_CHANGE_REASON, dynamicObjects[0]);
                }
            }
        }
    }

    /**
     * 新增行数据
     * @param orgIds
     */
    private void addDisableRow(List<Long> orgIds){
        // Loads the organizations for the given ids; if none are found the grid is left unchanged.
        DynamicObjectCollection orgDys = AdminOrgFastChgHelper.getOrgDyCollectionByIds(orgIds);
        if(!CollectionUtils.isEmpty(orgDys)){
            // Business-object ids key the company, group and department lookups below.
            List<Long> orgBoids = orgDys.stream().map(dyn->dyn.getLong("boid")).collect(Collectors.toList());
            // Values in each addRow array are matched to these 32 fields by position, so a field
            // added, removed or moved here must be changed in the same place in addRow.
            TableValueSetter vs = new TableValueSetter(new String[0]);
            vs.addField("adminorg", new Object[0]);
            vs.addField("entry_org",new Object[0]);
            vs.addField("adminorgtype", new Object[0]);
            vs.addField("parentorg", new Object[0]);
            vs.addField("parentorg_name", new Object[0]);
            vs.addField("oriparentorg", new Object[0]);
            vs.addField("name", new Object[0]);
            vs.addField("simplename", new Object[0]);
            vs.addField("number", new Object[0]);
            vs.addField("tobedisableflag", new Object[0]);
            vs.addField("tobedisabledate", new Object[0]);
            vs.addField("establishmentdate", new Object[0]);
            vs.addField("corporateorg", new Object[0]);
            vs.addField("adminorglayer", new Object[0]);
            vs.addField("adminorgfunction", new Object[0]);
            vs.addField("companyarea", new Object[0]);
            vs.addField("city", new Object[0]);
            vs.addField("workplace", new Object[0]);
            vs.addField("detailaddress", new Object[0]);
            vs.addField("index", new Object[0]);
            vs.addField("description", new Object[0]);
            vs.addField("companytype", new Object[0]);
            vs.addField("industrytype",new Object[0]);
            vs.addField("groupvision",new Object[0]);
            vs.addField("groupleader",new Object[0]);
            vs.addField("groupmission",new Object[0]);
            vs.addField("departmenttype",new Object[0]);
            vs.addField("positioning", new Object[0]);
            vs.addField("mainduty", new Object[0]);
            vs.addField("safelevel", new Object[0]);
            vs.addField("safetype", new Object[0]);
            vs.addField("safedescription", new Object[0]);

            // Each map holds extra attributes only for organizations of that kind; a missing key
            // gives null in the matching columns.
            Map<Long, DynamicObject> companyMap = AdminOrgFastChgHelper.getCompanyMap(orgBoids,"1");
            Map<Long, DynamicObject> groupMap = AdminOrgFastChgHelper.getGroupMap(orgBoids,"1");
            Map<Long, DynamicObject> departmentMap = AdminOrgFastChgHelper.getDepartmentMap(orgBoids,"1");

            for(DynamicObject dy : orgDys){
                Long orgBoId = dy.getLong("boid");
                // The bill organization is taken from the first row only.
                if(org == 0){
                    org = dy.getLong("org");
                }
                // parentorg gets the value from AdminOrgBatchChgHelper.getHisId, while
                // oriparentorg keeps the raw parent id, and parentorg_name is the parent's long
                // name at the current date.
                vs.addRow(new Object[]{
                        dy.getLong("id"), dy.get("org"), dy.getLong("adminorgtype.id"),
                        AdminOrgBatchChgHelper.getHisId(dy.getLong("parentorg.id")),
                        OrgBatchBillHelper.getOrgLongName(dy.getLong("parentorg.id"),new Date()), dy.getLong("parentorg.id"),
                        dy.get("name"), dy.get("simplename"), dy.get("number"), dy.get("tobedisableflag"), dy.get("tobedisabledate"),
                        dy.get("establishmentdate"), dy.get("corporateorg"), dy.get("adminorglayer"), dy.get("adminorgfunction"),
                        dy.get("companyarea"), dy.get("city"), dy.get("workplace"), dy.get("detailaddress"),
                        dy.get("index"), dy.get("description"),companyMap.containsKey(orgBoId) ? companyMap.get(orgBoId).get("companytype") : null,
                        companyMap.containsKey(orgBoId) ? companyMap.get(orgBoId).get("industrytype") : null,
                        groupMap.containsKey(orgBoId) ? groupMap.get(orgBoId).get("groupvision") : null,
                        groupMap.containsKey(orgBoId) ? groupMap.get(orgBoId).get("groupleader") : null,
                        groupMap.containsKey(orgBoId) ? groupMap.get(orgBoId).get("groupmission") : null,
                        departmentMap.containsKey(orgBoId) ? departmentMap.get(orgBoId).get("departmenttype") : null,
                        dy.get("positioning"), dy.get("mainduty"), dy.get("safelevel"), dy.get("safetype"), dy.get("safedescription")
                });
            }
            // All rows are created in one batch call rather than row by row.
            AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
            model.batchCreateNewEntryRow("entryentity", vs);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        // Scenes are limited to those whose organization change type equals the bill's change
        // type.
        if (HRStringUtils.equals(fieldKey, BILL_CHANGE_SCENE)) {
            QFilter changeTyeFilter = new QFilter("orgchangetype.id", "=", this.getModel().getDataEntity().getLong("billchangetype.id"));
            beforeF7SelectEvent.getCustomQFilters().add(changeTyeFilter);
        } else if(HRStringUtils.equals(fieldKey, BILL_CHANGE_REASON)){
            DynamicObject billchangescene = (DynamicObject)this.getModel().getValue(BILL_CHANGE_SCENE);
            // With no scene chosen the reason picker gets no filter; beforeBindData starts that
            // field disabled when the form opens without a scene.
            if(Objects.nonNull(billchangescene)){
                Set<Long> changeReasonSet = billchangescene.getDynamicObjectCollection("changereason")
                        .stream().map(dyn-> dyn.getLong("fbasedataid.id")).collect(Collectors.toSet());
                QFilter changeReasonFilter = new QFilter("id","in", changeReasonSet);
                beforeF7SelectEvent.getCustomQFilters().add(changeReasonFilter);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        super.afterDoOperation(eventArgs);
        OperationResult result = eventArgs.getOperationResult();
        // Dialogs open only after a successful operation, or when no result was returned.
        if((ObjectUtils.isEmpty(result) || result.isSuccess())){
            String operateKey = eventArgs.getOperateKey();
            if (HRStringUtils.equals(operateKey, "deleteentry")) {
                ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("del_row", this);
                // The single-row delete always reports a count of 1, and deletion waits for the
                // "del_row" callback.
                this.getView().showConfirm(ResManager.loadKDString("删除选中的%s条数据后将无法恢复，确定要删除吗？", "AdminorgBatchBillPlugin_8",
                                "odc-homs-formplugin",new Object[]{"1"}), MessageBoxOptions.OKCancel, ConfirmTypes.Delete, confirmCallBackListener);

            } else if(HRStringUtils.equals(operateKey, "delrows")){
                EntryGrid entryGrid = this.getView().getControl("entryentity");
                int length = entryGrid.getSelectRows().length;
                // With nothing selected an error is shown and no dialog opens, so confirmCallBack
                // is never reached.
                if (length == 0) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请选择要执行的数据", "AdminorgBatchChgPlugin_9","odc-homs-formplugin",new Object[0]));
                    return;
                }
                ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("delrows", this);
                // The count shown is the number of selected rows, e.g. 3 selected rows shows 3.
                this.getView().showConfirm(ResManager.loadKDString("删除选中的%s条数据后将无法恢复，确定要删除吗？", "AdminorgBatchBillPlugin_8",
                                "odc-homs-formplugin",new Object[]{length}), MessageBoxOptions.OKCancel, ConfirmTypes.Delete, confirmCallBackListener);
            }
        }
    }

    private void setTips(){
        Tips tips = new Tips();
        // Asks the HR common service for prompt texts configured for this form and panel, passing
        // the current bill data.
        List<String> tipsStr = (List<String>)HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSService",
                "queryPromptForString", new Object[]{"homs_orgfastchgdisable", "flexpanelap1", this.getModel().getDataEntity()});
        // When the service returns no text, no tip is added.
        if (!CollectionUtils.isEmpty(tipsStr)) {
            // Only the first returned text is used; it appears on hover over the "labelap" label
            // without a confirm button.
            tips.setContent(new LocaleString((String)tipsStr.get(0)));
            tips.setType("text");
            tips.setTriggerType("hover");
            tips.setIsConfirm(Boolean.FALSE);
            tips.setShowIcon(Boolean.TRUE);
            final TipsSupport control = (TipsSupport)this.getControl( "labelap");
            control.addTips(tips);
        }
    }
}
