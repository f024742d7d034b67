/*
 * Prefills and manages the entry grid of a fast organization change bill. When the form opens with
 * an empty entry, the ids passed in the "selectRowIds" custom parameter are loaded as
 * administrative organization records. Each record is copied into one entry row, together with its
 * company, group and department extensions. The header org is then set from the first loaded
 * record through the shared orgId field, which addDisableRow writes and afterBindData reads, so
 * the two must run in that order. Row deletion goes through a confirmation dialog whose callback
 * id decides whether the focused row or all selected rows are removed. The change reason picker is
 * narrowed to the reasons listed on the chosen change scene.
 */
package kd.hr.homs.formplugin.web.adminorg;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.servicehelper.OrgBatchBillHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.helper.AdminOrgBatchChgHelper;
import kd.hr.homs.business.service.helper.AdminOrgFastChgHelper;

public class AdminorgFastEnableBillPlugin extends AbstractFormPlugin implements ClickListener, BeforeF7SelectListener {

    /**
     * Org of the first record added by addDisableRow. It stays 0 when no record was loaded, and
     * afterBindData only writes it to the header when it is nonzero.
     */
    private long orgId = 0;

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Runs before binding so that the bill carries a change scene, because beforeF7Select
        // later reads this field and dereferences it.
        setChangeSence();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The custom parameter is serialized back to JSON and parsed again, so whatever numeric
        // list the caller passed becomes a List of Long.
        List<Long> selectRowIdS = JSONArray.parseArray(JSON.toJSONString(getView().getFormShowParameter().getCustomParam("selectRowIds")), Long.class);
        // Prefills only when the entry is empty, so a bill that already holds rows keeps them
        // instead of getting duplicates.
        if (this.getModel().getDataEntity().getDynamicObjectCollection("entryentity").size() == 0) {
            addDisableRow(selectRowIdS);
            // orgId was set inside addDisableRow from the first record. It remains 0 if the ids
            // matched nothing, and the header org is then left untouched.
            if (orgId != 0) {
                this.getModel().setValue("org", orgId);
                this.getView().updateView("org");
            }
            this.getModel().setDataChanged(true);
        }
        // Runs on both paths and overrides the earlier true, so right after binding the model ends
        // marked unchanged, including any prefilled rows.
        this.getModel().setDataChanged(false);
    }


    private void setChangeSence() {
        // The scene is filled only when none is stored, so an existing bill keeps its own scene;
        // 1070L is the id written as the default.
        DynamicObject changeSence = this.getModel().getDataEntity().getDynamicObject("billchangescene");
        if (changeSence == null) {
            this.getModel().setValue("billchangescene", 1070L);
        }

    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Item clicks on this toolbar are routed to this plugin, and the change reason field gets
        // the F7 hook that filters its choices.
        Toolbar distool = this.getView().getControl("advcontoolbarap");
        distool.addItemClickListener(this);
        BasedataEdit changeReasonEdit = this.getView().getControl("billchangereason");
        changeReasonEdit.addBeforeF7SelectListener(this);
    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        // The callback id set in afterDoOperation selects the branch: del_row removes only the
        // grid's focused row, while delrows removes every selected row.
        if (callBackId.equals("del_row")) {
            int result = event.getResult().getValue();
            // Rows are deleted only when the dialog result matches Yes; any other result leaves
            // the entry as it is.
            if (result == MessageBoxResult.Yes.getValue()) {
                AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
                EntryGrid strategyEntryGrid = (EntryGrid) this.getView().getControl("entryentity");
                // The focused row index is read when the dialog closes and is passed as a
                // one-element array.
                int focusRow = strategyEntryGrid.getEntryState().getFocusRow();
                model.deleteEntryRows("entryentity", new int[]{focusRow});
            }
        } else if (callBackId.equals("delrows")) {
            int result = event.getResult().getValue();
            if (result == MessageBoxResult.Yes.getValue()) {
                AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
                EntryGrid strategyEntryGrid = (EntryGrid) this.getView().getControl("entryentity");
                int[] selectRows = strategyEntryGrid.getSelectRows();
                model.deleteEntryRows("entryentity", selectRows);
            }
        }
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        super.afterDoOperation(eventArgs);
        String operateKey = eventArgs.getOperateKey();
        // Both operations only open a confirmation; the deletion itself happens in confirmCallBack
        // once the user answers.
        if (HRStringUtils.equals(operateKey, "deleteentry")) {
            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("del_row", this);
            // The single-row message always fills the count placeholder with 1.
            this.getView().showConfirm(ResManager.loadKDString("删除选中的%s条数据后将无法恢复，确定要删除吗？", "AdminorgBatchBillPlugin_8", "odc-homs-formplugin", "1"), MessageBoxOptions.OKCancel, ConfirmTypes.Delete, confirmCallBackListener);
        } else if (HRStringUtils.equals(operateKey, "delrows")) {
            EntryGrid entryGrid = this.getView().getControl("entryentity");
            int length = entryGrid.getSelectRows().length;
            // With nothing selected the user gets an error and no dialog, so this path never sends
            // a delrows callback with an empty selection.
            if (length == 0) {
                this.getView().showErrorNotification(ResManager.loadKDString("请选择要执行的数据", "AdminorgBatchChgPlugin_9", "odc-homs-formplugin"));
                return;
            }
            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("delrows", this);
            // The count in the message is the number of selected rows, so three selected rows give
            // a message with 3 in the placeholder.
            this.getView().showConfirm(ResManager.loadKDString("删除选中的%s条数据后将无法恢复，确定要删除吗？", "AdminorgBatchBillPlugin_8", "odc-homs-formplugin", length), MessageBoxOptions.OKCancel, ConfirmTypes.Delete, confirmCallBackListener);
        }
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        // Only the change reason field is filtered here; the plugin leaves other F7 fields
        // unrestricted.
        if (HRStringUtils.equals(fieldKey, "billchangereason")) {
            DynamicObject changeSceneDyn = (DynamicObject) this.getModel().getValue("billchangescene");
            // Collects the base data ids from the scene's changereason collection into a set, so
            // duplicates collapse. The picker then offers only reasons whose id is in that set.
            Set<Long> changeReasonSet = changeSceneDyn.getDynamicObjectCollection("changereason").stream().map(dyn -> dyn.getLong("fbasedataid.id")).collect(Collectors.toSet());
            QFilter changeReasonFilter = new QFilter("id", "in", changeReasonSet);
            beforeF7SelectEvent.getCustomQFilters().add(changeReasonFilter);
        }
    }


    private void addDisableRow(List<Long> orgIds) {
        // Loads the records for the passed ids; when none come back, no rows are added and orgId
        // stays 0.
        DynamicObjectCollection orgDys = AdminOrgFastChgHelper.getOrgDyCollectionByIds(orgIds);
        if (!CollectionUtils.isEmpty(orgDys)) {
            // The extension maps below are keyed by boid, not by the record id, so each row looks
            // them up with its boid.
            List<Long> orgBoids = orgDys.stream().map(dyn -> dyn.getLong("boid")).collect(Collectors.toList());
            // Fields are registered in a fixed order, and each row array in the loop must list its
            // 32 values in exactly this order. Adding a field without inserting its value at the
            // same position shifts every later column.
            TableValueSetter vs = new TableValueSetter(new String[0]);
            vs.addField("adminorg", new Object[0]);
            vs.addField("entry_org", new Object[0]);
            vs.addField("adminorgtype", new Object[0]);
            vs.addField("parentorg", new Object[0]);
            vs.addField("parentorg_name", new Object[0]);
            vs.addField("oriparentorg", new Object[0]);
            vs.addField("name", new Object[0]);
            vs.addField("tobedisableflag", new Object[0]);
            vs.addField("simplename", new Object[0]);
            vs.addField("number", new Object[0]);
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
            vs.addField("industrytype", new Object[0]);
            vs.addField("groupvision", new Object[0]);
            vs.addField("groupleader", new Object[0]);
            vs.addField("groupmission", new Object[0]);
            vs.addField("departmenttype", new Object[0]);
            vs.addField("tobedisabledate", new Object[0]);
            vs.addField("positioning", new Object[0]);
            vs.addField("mainduty", new Object[0]);
            vs.addField("safelevel", new Object[0]);
            vs.addField("safetype", new Object[0]);
            vs.addField("safedescription", new Object[0]);
            // Each map is fetched once for all boids rather than per row. An org with no entry in
            // a map gets null for that map's columns.
            Map<Long, DynamicObject> companyMap = AdminOrgFastChgHelper.getCompanyMap(orgBoids, "0");
            Map<Long, DynamicObject> groupMap = AdminOrgFastChgHelper.getGroupMap(orgBoids, "0");
            Map<Long, DynamicObject> departmentMap = AdminOrgFastChgHelper.getDepartmentMap(orgBoids, "0");
            for (DynamicObject dy : orgDys) {
                Long orgBoId = dy.getLong("boid");
                // Only the first record sets orgId, so when records come from several orgs the
                // header takes the first one's org.
                if (orgId == 0) {
                    orgId = dy.getLong("org");
                }
                // adminorg gets the record id and oriparentorg gets the raw parent id. parentorg
                // gets the id that getHisId returns for that parent, and parentorg_name is the
                // parent's long name as of the current date.
                vs.addRow(new Object[]{
                        dy.getLong("id"),
                        dy.get("org"),
                        dy.getLong("adminorgtype.id"),
                        AdminOrgBatchChgHelper.getHisId(dy.getLong("parentorg.id")),
                        OrgBatchBillHelper.getOrgLongName(dy.getLong("parentorg.id"), new Date()),
                        dy.getLong("parentorg.id"),
                        dy.get("name"),
                        dy.get("tobedisableflag"),
                        dy.get("simplename"),
                        dy.get("number"),
                        dy.get("establishmentdate"),
                        dy.get("corporateorg"),
                        dy.get("adminorglayer"),
                        dy.get("adminorgfunction"),
                        dy.get("companyarea"),
                        dy.get("city"),
                        dy.get("workplace"),
                        dy.get("detailaddress"),
                        dy.get("index"),
                        dy.get("description"),
                        companyMap.containsKey(orgBoId) ? companyMap.get(orgBoId).get("companytype") : null,
                        companyMap.containsKey(orgBoId) ? companyMap.get(orgBoId).get("industrytype") : null,
                        groupMap.containsKey(orgBoId) ? groupMap.get(orgBoId).get("groupvision") : null,
                        groupMap.containsKey(orgBoId) ? groupMap.get(orgBoId).get("groupleader") : null,
                        groupMap.containsKey(orgBoId) ? groupMap.get(orgBoId).get("groupmission") : null,
                        departmentMap.containsKey(orgBoId) ? departmentMap.get(orgBoId).get("departmenttype") : null,
                        dy.get("tobedisabledate"),
                        dy.get("positioning"),
                        dy.get("mainduty"),
                        dy.get("safelevel"),
                        dy.get("safetype"),
                        dy.get("safedescription")

                });

            }
            // All rows are created in one batch call after the loop, so the entry changes once
            // rather than once per record.
            AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
            model.batchCreateNewEntryRow("entryentity", vs);
        }

    }

}
