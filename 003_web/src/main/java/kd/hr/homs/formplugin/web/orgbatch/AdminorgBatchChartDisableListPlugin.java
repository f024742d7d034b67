/*
 * Form plugin for an entry grid of administrative organizations to be disabled, opened from a
 * parent view. On binding it fills the grid from the "selectOrg" parameter, reusing values already
 * in the parent's entries. While editing it filters the three lookup fields and asks before an
 * organization switch is applied, keeping the previous organization id in the page cache "orgId"
 * between the change event and the confirm callback. Row deletes go through a confirm dialog, and
 * a successful save returns the whole entry collection to the parent view.
 */
package kd.hr.homs.formplugin.web.orgbatch;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.util.BaseDataHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.helper.AdminOrgBatchChgHelper;
import kd.hr.homs.business.service.orgbatch.OrgBatchBillChartListHelper;
import kd.hr.homs.common.constants.batchchg.OrgBatchChgBillConstants;
import kd.hr.homs.common.enums.EntryEntityEnum;
import kd.hr.homs.common.model.ChgOrgInfoDto;

/**
 * 组织批量调整单-停用-新增/编辑界面
 *
 */
public class AdminorgBatchChartDisableListPlugin extends AbstractFormPlugin implements ClickListener, BeforeF7SelectListener {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        //设置分录，行政组织
        JSONArray orgJson = (JSONArray)getView().getFormShowParameter().getCustomParam("selectOrg");
        if(orgJson!=null){
            List<ChgOrgInfoDto> orgList = JSON.parseArray(orgJson.toJSONString(),ChgOrgInfoDto.class);
            setOrgEntryEntity(orgList);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Rows filled during binding would otherwise count as user edits and could trigger an
        // unsaved-changes prompt on close.
        getModel().setDataChanged(false);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit changeSceneForParent = this.getView().getControl("changescene");
        changeSceneForParent.addBeforeF7SelectListener(this);
        BasedataEdit adminOrgForParent = this.getView().getControl("adminorg");
        adminOrgForParent.addBeforeF7SelectListener(this);
        BasedataEdit changeReasonForParent = this.getView().getControl("changereason");
        changeReasonForParent.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        int rowIndex = beforeF7SelectEvent.getRow();
        DynamicObjectCollection entryDynColl =  this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        DynamicObject focusEntryDyn = entryDynColl.get(rowIndex);
        switch (fieldKey){
            //组织变动场景
            case "changescene":
                // 设置组织变动类型过滤条件
                QFilter changeTyeFilter = new QFilter("orgchangetype.id","=",focusEntryDyn.getLong("changetype.id"));
                beforeF7SelectEvent.getCustomQFilters().add(changeTyeFilter);
                break;
                //行政组织
            case "adminorg":
                // The helper receives the parent view, so its filtering can depend on the parent
                // form's state, and the base-data filter added next limits choices to the row's
                // org.
                AdminOrgBatchChgHelper.filterF7Org(getView().getParentView(),beforeF7SelectEvent,null);
                beforeF7SelectEvent.getCustomQFilters().add(BaseDataHelper.getAdminOrgBaseDataFilter("haos_adminorgdetail", Collections.singletonList(focusEntryDyn.getDynamicObject("org").getLong("id"))));
                break;
                //变动原因
            case "changereason":
                    OrgBatchBillChartListHelper.setChangeReasonF7Filter(beforeF7SelectEvent, rowIndex, this.getView());
            break;
        }
    }

    /**
     * Rows already in the parent's entries, matched by boid, keep their id, scene, reason,
     * description and org. Only the other rows get newly generated ids.
     */
    private void setOrgEntryEntity(List<ChgOrgInfoDto> orgList){
        List<Long> orgIds = new ArrayList<>();
        orgList.forEach(orgInfo->orgIds.add(orgInfo.getOrgId()));
        DynamicObject[] dynamicObjects = AdminOrgBatchChgHelper.getOrgDyCollectionByIds(orgIds);
        Long billid = (Long)getView().getFormShowParameter().getCustomParam("billid");
        // Queried before the empty check, so the lookup runs even when no organization is found.
        DynamicObject[] disableChangesceneDys = getChangesceneByChgType(OrgBatchChgBillConstants.CHANGE_SCENE_DISABLE);
        if(dynamicObjects.length > 0 ) {

            //组织数据加载到分录
            TableValueSetter vs = new TableValueSetter();
            vs.addField("id");
            vs.addField("adminorg");
            vs.addField("parentorg");
            vs.addField("adminorgtype");
            vs.addField("tobedisableflag");
            vs.addField("changescene");
            vs.addField("changereason");
            vs.addField("changedescription");
            vs.addField("index");
            vs.addField("billid");
            vs.addField("org");

            Map<Long, DynamicObject> entrtyMap = AdminOrgBatchChgHelper.getEntryInfoMap(getView().getParentView());
            int length = dynamicObjects.length;
            // Length starts as the number of organizations and shrinks to those whose boid is not
            // in the parent entries. Example: three organizations with one already present gives
            // length 2.
            if(!CollectionUtils.isEmpty(entrtyMap)){
                Set<Long> boIdSet = Arrays.stream(dynamicObjects).map(dy -> dy.getLong("boid")).collect(Collectors.toSet());
                boIdSet.removeAll(entrtyMap.keySet());
                length = boIdSet.size();
            }
            long[] ids = new long[length];
            if(length > 0 ) {
                // Ids are generated only when there is at least one new row, so an all-existing
                // selection allocates nothing.
                ids = ORM.create().genLongIds("homs_batchorgentity", length);
            }
            for (DynamicObject dy : dynamicObjects) {
                boolean isInEntry= entrtyMap.containsKey(dy.getLong("boid"));
                DynamicObject disableEntity = entrtyMap.get(dy.getLong("boid"));

                // New rows take ids from the end of the array with ids[--length]. With length 2
                // the first new row gets ids[1] and the second ids[0]. A default change scene is
                // set only when exactly one disable scene exists; otherwise it stays null.
                vs.addRow(
                        isInEntry?disableEntity.getLong("id"):ids[--length],
                        dy.getLong("id"),
                        dy.getDynamicObject("parentorg")!=null?dy.getLong("parentorg.id"):null,
                        dy.getDynamicObject("adminorgtype")!=null?dy.getLong("adminorgtype.id"):null,
                        dy.getString("tobedisableflag"),
                        isInEntry? HRDyObjectPropUtil.getIdLongObject(disableEntity.getDynamicObject("disable_changescene")):disableChangesceneDys.length == 1?disableChangesceneDys[0].getLong("id"):null,
                        isInEntry? HRDyObjectPropUtil.getIdLongObject(disableEntity.getDynamicObject("disable_changereason")):null,
                        isInEntry?disableEntity.getString("disable_changedescription"):null,
                        dy.getInt("index"),
                        billid,
                        isInEntry?HRDyObjectPropUtil.getIdLongObject(disableEntity.getDynamicObject("disable_org")):HRDyObjectPropUtil.getIdLongObject(dy.getDynamicObject("org")));
            }
            AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
            // Creating rows between beginInit and endInit loads them without the per-field change
            // handling in propertyChanged, so no confirm dialog or reason reset is triggered.
            model.beginInit();
            model.batchCreateNewEntryRow("entryentity", vs);
            model.endInit();
            // The grid is refreshed explicitly because the rows were loaded in init mode.
            this.getView().updateView("entryentity");
            OrgBatchBillChartListHelper.setFieldEnable(this.getView());
        }
    }

    /**
     * Returns every change scene whose org change type equals the given id, or an empty array when
     * none match.
     */
    public DynamicObject[] getChangesceneByChgType(Long chgTypeId){
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper ("haos_changescene");
        QFilter qFilter = new QFilter("orgchangetype","=",chgTypeId);
        return hrBaseServiceHelper.query(qFilter.toArray());
    }

    @Override
    public void propertyChanged(PropertyChangedArgs changedArgs) {
        String fieldKey = changedArgs.getProperty().getName();
        // Only the first change in the set is handled; its row index and new value drive both
        // cases.
        int rowIndex = changedArgs.getChangeSet()[0].getRowIndex();
        Object objectNew = changedArgs.getChangeSet()[0].getNewValue();
        switch (fieldKey){
            case "adminorg":
                String oldOrgId = getPageCache().get("orgId");
                if(changedArgs.getChangeSet()[0].getNewValue() != null) {
                    DynamicObject dynamicObject = (DynamicObject) changedArgs.getChangeSet()[0].getNewValue();
                    Long orgId = dynamicObject.getLong("id");
                    String orgIdStr = String.valueOf(orgId);
                    // The cache holds the organization to fall back to. When the cancel branch
                    // writes that id back, the new id equals the cached one and no second prompt
                    // appears.
                    if (!HRStringUtils.equals(orgIdStr, oldOrgId)) {
                        DynamicObject orgDy = (DynamicObject)changedArgs.getChangeSet()[0].getOldValue();
                        // An empty previous value is cached as 0, since the cache stores strings
                        // only.
                        Long orgOld = orgDy == null? 0L : orgDy.getLong("id");
                        getPageCache().put("orgId", String.valueOf(orgOld));
                        // 正式开始执行主逻辑 跳出框提醒用户
                        ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("select_org", this);
                        this.getView().showConfirm(ResManager.loadKDString("切换行政组织后，当前已修改的内容将会丢失，是否继续","AdminorgFastChgPlugin_5", "odc-homs-formplugin"), MessageBoxOptions.OKCancel, confirmCallBackListener);
                    }
                }
                break;
            case "changescene":
                // A new scene invalidates any chosen reason, so the reason is cleared and
                // re-enabled. It is disabled again only when the scene itself was cleared.
                getView().setEnable(true,rowIndex,"changereason");
                getModel().setValue("changereason",null,rowIndex);
                if(Objects.isNull(objectNew)){
                    getView().setEnable(false,rowIndex,"changereason");
                }
                break;
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        super.afterDoOperation(eventArgs);
        String key = eventArgs.getOperateKey();
        switch (key) {
            //删除一条 - 删除分录
            case "delete_one":
                // The confirm uses the operation key as its callback id, which confirmCallBack
                // matches to choose single-row or multi-row deletion.
                openDelConfirm(key, 1);
                break;
            //批量删除 - 删除分录
            case "delete_all":
                EntryGrid entryGrid = this.getView().getControl("entryentity");
                // With no selected rows, openDelConfirm shows a tip instead of a dialog.
                openDelConfirm(key, entryGrid.getSelectRows().length);
                break;
            case "save":
                //保存成功后将分录数据返回父页面
                if (eventArgs.getOperationResult().isSuccess()) {
                    // Happens only after a successful save; the data-changed flag is then reset so
                    // closing the form does not ask again.
                    this.getView().returnDataToParent(this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity"));
                    getModel().setDataChanged(false);
                }
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();

        if (HRStringUtils.equals(callBackId, "delete_one")) {
            EntryGrid entryGrid = this.getView().getControl("entryentity");
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                // Deletes the focused row at the time the dialog closes, not a row captured when
                // the delete was requested.
                int row = entryGrid.getEntryState().getFocusRow();
                getModel().deleteEntryRow("entryentity", row);
            }
        } else if (HRStringUtils.equals(callBackId, "delete_all")) {
            EntryGrid entryGrid = this.getView().getControl("entryentity");
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                int[] rows = entryGrid.getEntryState().getSelectedRows();
                getModel().deleteEntryRows("entryentity", rows);
            }
        }else if (HRStringUtils.equals(callBackId, "select_org")) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                // On confirmation the focused row is reloaded for the new organization and the
                // cached fallback id is dropped.
                updateEntryEntity();
                getPageCache().remove("orgId");
            }else {
                EntryGrid entryGrid = this.getView().getControl("entryentity");
                int row = entryGrid.getEntryState().getFocusRow();
                // 取缓存值回写
                String orgId = getPageCache().get("orgId");
                // Otherwise the focused row is set back to the cached id. That change re-enters
                // propertyChanged, but the ids match so no prompt follows.
                getModel().setValue("adminorg", Long.valueOf(orgId), row);
            }
        }
    }

    /**
     * Reloads the organization on the focused row and overwrites its parent org, org type and
     * to-be-disabled flag. The scene, reason and description keep their values.
     */
    private void updateEntryEntity() {
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        int row = entryGrid.getEntryState().getFocusRow();

        DynamicObject adminorgDy = ((DynamicObject)getModel().getDataEntity(true).getDynamicObjectCollection("entryentity").get(row)).getDynamicObject("adminorg");
        Long orgId = adminorgDy.getLong("id");
        DynamicObject dy = AdminOrgBatchChgHelper.getOrgDyById(orgId);

        this.getModel().setValue("parentorg", dy.getDynamicObject("parentorg")!=null?dy.getLong("parentorg.id"):null, row);
        this.getModel().setValue("adminorgtype", dy.getDynamicObject("adminorgtype")!=null?dy.getLong("adminorgtype.id"):null, row);
        this.getModel().setValue("tobedisableflag", dy.getString("tobedisableflag"), row);
        // Unlike the calls above, this one passes no row index.
        this.getModel().setValue("billid", getView().getFormShowParameter().getCustomParam("billid"));
    }

    private void openDelConfirm(String deleteKey, int number) {
        // Zero means nothing was selected, which shows a tip instead of a dialog; the count also
        // fills the %s in the confirm message.
        if (number > 0) {
            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener(deleteKey, this);
            this.getView().showConfirm(
                    ResManager.loadKDString("删除选中的%s条数据后将无法恢复，确定要删除吗？", "AdminorgBatchChgPlugin_8", "odc-homs-formplugin", number),
                    MessageBoxOptions.OKCancel, ConfirmTypes.Delete, confirmCallBackListener);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据", "AdminorgBatchChgPlugin_9", "odc-homs-formplugin"));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = ((FormOperate) args.getSource());
        // Runs before every operation. It passes the "cacheModel" parameter as a JSON string and
        // the disable entry key as operation variables, so server-side operation code can read
        // both.
        Object cacheModel = getView().getFormShowParameter().getCustomParams().get("cacheModel");
        formOperate.getOption().setVariableValue("cacheModel",SerializationUtils.toJsonString(cacheModel));
        formOperate.getOption().setVariableValue("entryKey", EntryEntityEnum.disableEntry.getEntryKey());
    }
}
