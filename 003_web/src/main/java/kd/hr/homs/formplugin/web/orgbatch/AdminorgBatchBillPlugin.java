/*
 * Form plugin for the batch org adjustment bill. Before an operation runs it may ask for a
 * confirmation, and after it runs it opens selection, detail or effect-confirm pages. It also
 * guards closing the bill and switching the responsible unit while adjustment rows exist. Bind,
 * property change, confirm, closed and custom events go to service objects built from the current
 * view for each event. Confirms carry a callback id that the confirm callback service acts on, and
 * a page cache flag under that id lets a confirmed save or submit pass beforeDoOperation once.
 */
package kd.hr.homs.formplugin.web.orgbatch;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.homs.business.service.helper.AdminOrgBatchChgHelper;
import kd.hr.homs.business.service.helper.OrgBatchBillCheckHelper;
import kd.hr.homs.business.service.validcommon.BillEntryHelperEnum;
import kd.hr.homs.business.service.batchservice.AdminOrgBatchBillAfterBindDataService;
import kd.hr.homs.business.service.batchservice.AdminOrgBatchBillClosedCallBackService;
import kd.hr.homs.business.service.batchservice.AdminOrgBatchBillConfirmCallBackService;
import kd.hr.homs.business.service.batchservice.AdminOrgBatchBillCustomEventService;
import kd.hr.homs.business.service.batchservice.AdminOrgBatchBillPropertyChangedService;

/**
 * 批量组织调整单表单插件：把表单事件交给对应的批量调整单服务处理
 */
public class AdminorgBatchBillPlugin extends HRDataBaseEdit {

    /**
     * 停用组织存在在职人员时，操作对应的确认回调id（确认后由确认回调服务记下同意并重新执行该操作）
     */
    private static final Map<String, String> DISABLE_WITH_PERSON_CONFIRM_MAP = new HashMap<String, String>() {
        {
            // Only these three keys get the in-service-person check; any other key maps to null
            // and falls through to the row-deletion branches.
            put("save", "allowDisableSaveWithPerson");
            put("donothing_submit", "allowDisableSubmitWithPerson");
            put("donothing_submiteffect", "allowDisableSubmitEffectWithPerson");
        }
    };

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
        String callBackId = DISABLE_WITH_PERSON_CONFIRM_MAP.get(operateKey);
        if (callBackId != null) {
            // 已确认过则放行一次
            if ("true".equals(getView().getPageCache().get(callBackId))) {
                // The flag is removed before returning, so the next run of the same operation is
                // checked again.
                getView().getPageCache().remove(callBackId);
                return;
            }
            // The operation is cancelled only when a dialog was shown; with no disable rows or no
            // staffed org, it runs without a prompt.
            if (showDisableWithPersonConfirm(callBackId)) {
                args.setCancel(true);
            }
        } else if (operateKey.startsWith("del_row_")) {
            // This method does not cancel the operation here. The callback id is the operation key
            // itself, so each row action has its own id.
            ConfirmCallBackListener listener = new ConfirmCallBackListener(operateKey, this);
            getView().showConfirm(ResManager.loadKDString("删除后将不可恢复，是否确认删除该行？", "AdminorgBatchBillPlugin_3", "odc-homs-formplugin"),
                    MessageBoxOptions.OKCancel, listener);
        } else if ("del_rows".equals(operateKey)) {
            String currentTab = getView().<Tab>getControl("tabapentry").getCurrentTab();
            // The prefix is the tab key after its first underscore, so abc_def gives def. A key
            // without an underscore is kept whole because indexOf returns -1, and a null tab gives
            // an empty prefix.
            String prefix = currentTab == null ? "" : currentTab.substring(currentTab.indexOf('_') + 1);
            String entryName = BillEntryHelperEnum.getEntryNameByPrefix(prefix);
            // An unknown prefix or an empty selection only shows a tip; the operation is not
            // cancelled.
            if (HRStringUtils.isEmpty(entryName) || getView().<EntryGrid>getControl(entryName).getSelectRows().length == 0) {
                getView().showTipNotification(ResManager.loadKDString("请选择要删除的行", "AdminorgBatchBillPlugin_5", "odc-homs-formplugin"));
                return;
            }
            ConfirmCallBackListener listener = new ConfirmCallBackListener("del_rows", this);
            getView().showConfirm(ResManager.loadKDString("删除后将不可恢复，是否确认删除选中的行？", "AdminorgBatchBillPlugin_4", "odc-homs-formplugin"),
                    MessageBoxOptions.OKCancel, listener);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        super.afterDoOperation(eventArgs);
        String operateKey = eventArgs.getOperateKey();
        switch (operateKey) {
            // Only these four keys open a page here, and the key is passed on unchanged so the
            // helper can pick which one.
            case "add":
            case "parent":
            case "infochg":
            case "disable":
                // 新增先选组织类型，其余打开组织列表选择组织
                AdminOrgBatchChgHelper.openViewForm(getView(), operateKey, getPluginName(), null);
                break;
            // The text after the underscore, info or parent, chooses the detail, and the bill's
            // view status is passed along with it.
            case "operationdetail_info":
            case "operationdetail_parent":
                // 打开焦点行的信息变更/上级调整明细页面，返回后回填分录
                AdminOrgBatchBasePlugin.entryEntityMore(getModel(), getView(), operateKey.substring(operateKey.indexOf('_') + 1), getView().getStatus());
                break;
            case "donothing_submiteffect":
                // The effect confirm appears only after a successful submit-and-effect.
                if (eventArgs.getOperationResult().isSuccess()) {
                    ConfirmCallBackListener listener = new ConfirmCallBackListener("effect_confirm", this);
                    getView().showConfirm(ResManager.loadKDString("提交并生效后组织调整将立即生效，是否继续？", "AdminorgBatchBillPlugin_2", "odc-homs-formplugin"),
                            MessageBoxOptions.OKCancel, listener);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // 未保存的单据已有调整记录时，确认后清除调整记录再关闭
        if ("true".equals(getView().getPageCache().get("isCancelOver")) || !hasEntryRows()) {
            // A true isCancelOver flag in the page cache, or a bill with no rows in any entry,
            // closes without asking.
            return;
        }
        HRBaseServiceHelper billHelper = new HRBaseServiceHelper("homs_orgbatchchgbill");
        // A bill whose id is already stored in homs_orgbatchchgbill counts as saved and closes
        // freely; only an unsaved bill with rows is held.
        if (billHelper.queryOne("id", new QFilter("id", "=", getModel().getDataEntity().getLong("id"))) != null) {
            return;
        }
        e.setCancel(true);
        ConfirmCallBackListener listener = new ConfirmCallBackListener("close_bill", this);
        getView().showConfirm(ResManager.loadKDString("单据未保存，关闭后本单已调整的组织数据将被清除，是否继续？", "AdminorgBatchBillPlugin_9", "odc-homs-formplugin"),
                MessageBoxOptions.OKCancel, listener);
    }

    /**
     * 停用页签中的组织存在在职人员时弹出确认框，返回是否已弹出
     */
    private boolean showDisableWithPersonConfirm(String callBackId) {
        DynamicObjectCollection disableEntry = getModel().getEntryEntity("entryentity_disable");
        if (disableEntry.isEmpty()) {
            return false;
        }
        Map<Long, String> boId2NameMap = new HashMap<>(disableEntry.size());
        for (DynamicObject disableRow : disableEntry) {
            // The map is keyed by boid, so rows for the same org collapse into one entry that
            // keeps the last row's name.
            boId2NameMap.put(disableRow.getLong("disable_adminorg.boid"), disableRow.getString("disable_adminorg.name"));
        }
        Map<Long, List<String>> orgIdPersonMap = OrgBatchBillCheckHelper.invokePersonService(new HashSet<>(boId2NameMap.keySet()), false);
        List<String> orgNames = new ArrayList<>();
        for (Map.Entry<Long, String> boId2Name : boId2NameMap.entrySet()) {
            // An org counts as staffed only when the list returned for its boid is non-null and
            // non-empty.
            if (orgIdPersonMap.get(boId2Name.getKey()) != null && !orgIdPersonMap.get(boId2Name.getKey()).isEmpty()) {
                // Names are bracketed and comma-joined, giving for example [Sales],[East], in
                // HashMap order rather than row order.
                orgNames.add("[" + boId2Name.getValue() + "]");
            }
        }
        if (orgNames.isEmpty()) {
            return false;
        }
        ConfirmCallBackListener listener = new ConfirmCallBackListener(callBackId, this);
        getView().showConfirm(String.format(ResManager.loadKDString("%s下存在在职人员，是否确认停用？", "AdminorgBatchBillPlugin_1", "odc-homs-formplugin"),
                String.join(",", orgNames)), MessageBoxOptions.OKCancel, listener);
        return true;
    }

    /**
     * Stops at the first entry that has a row; returns false only when every entry named by
     * BillEntryHelperEnum is empty.
     */
    private boolean hasEntryRows() {
        for (String entryName : BillEntryHelperEnum.getAllEntryName()) {
            if (!getModel().getEntryEntity(entryName).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // A new service is built from the view for each event; this class keeps no instance fields
        // of its own.
        new AdminOrgBatchBillAfterBindDataService(getView()).afterBindData(e);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs changedArgs) {
        super.propertyChanged(changedArgs);
        if ("org".equals(changedArgs.getProperty().getName())) {
            // 已有调整记录时切换主管责任单位需确认，取消则恢复原单位
            if (hasEntryRows()) {
                DynamicObject newOrg = (DynamicObject) changedArgs.getChangeSet()[0].getNewValue();
                DynamicObject oldOrg = (DynamicObject) changedArgs.getChangeSet()[0].getOldValue();
                // Both unit ids are packed as new@old, with null for a missing side (for example
                // 200@100 or null@100), so the del_unit_org callback receives both values.
                String customValue = (newOrg == null ? "null" : String.valueOf(newOrg.getLong("id"))) + "@"
                        + (oldOrg == null ? "null" : String.valueOf(oldOrg.getLong("id")));
                ConfirmCallBackListener listener = new ConfirmCallBackListener("del_unit_org", this);
                getView().showConfirm(ResManager.loadKDString("切换主管责任单位后，本单已调整的组织数据将被清除，是否继续？", "AdminorgBatchBillPlugin_12", "odc-homs-formplugin"),
                        "", MessageBoxOptions.OKCancel, ConfirmTypes.Default, listener, null, customValue);
            }
        }
        // The property-changed service runs for every property, org included, even after the
        // confirm above was shown.
        AdminOrgBatchBillPropertyChangedService service = new AdminOrgBatchBillPropertyChangedService(getView());
        // 确认框的回调回到本插件
        service.setCloseCallBackPlugin(this);
        service.propertyChanged(changedArgs);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        new AdminOrgBatchBillConfirmCallBackService(getView()).confirmCallBack(event);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        AdminOrgBatchBillClosedCallBackService service = new AdminOrgBatchBillClosedCallBackService(getView());
        // 子页面关闭后回调到本插件
        service.setPluginName(getPluginName());
        service.closedCallBack(closedCallBackEvent);
    }

    @Override
    public void customEvent(CustomEventArgs evt) {
        super.customEvent(evt);
        AdminOrgBatchBillCustomEventService service = new AdminOrgBatchBillCustomEventService(getView());
        service.setPluginName(getPluginName());
        // This service gets this plugin as its callback target as well as the plugin name; the
        // closed-callback service gets only the name.
        service.setCloseCallBackPlugin(this);
        service.customEvent(evt);
    }
}
