/*
 * Handles the closing of message boxes on the batch admin-org change bill form, choosing its
 * action by the callback id that was given when the box was shown. Depending on that id it saves
 * and then submits the bill for effect, deletes one or several entry rows along with their stored
 * entry records, clears the whole bill, undoes an adjustment whose ids and row indexes were left
 * in the page cache, or puts back a field value after a Cancel. Any event that does not return
 * early then passes through changeOrgConfirm, which refills or resets an entry row after an org
 * pick, and disableOrgConfirm, which sets a page-cache flag and runs a save or submit operation
 * again. The page cache carries the state between the code that opened each box and this handler.
 */
package kd.hr.homs.business.service.batchservice;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.operation.OperationServiceImpl;
import kd.hr.haos.business.servicehelper.OrgBatchBillHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.helper.AdminOrgBatchChgHelper;
import kd.hr.homs.business.service.helper.AdminOrgMagicHelper;
import kd.hr.homs.business.service.utils.OrgChgUtil;
import kd.hr.homs.business.service.validcommon.BillEntryHelperEnum;
import kd.hr.homs.common.constants.batchchg.OrgBatchChgBillConstants;

public class AdminOrgBatchBillConfirmCallBackService extends AdminOrgBatchBillBaseService {
    private static final Log LOGGER = LogFactory.getLog(AdminOrgBatchBillConfirmCallBackService.class);
    /**
     * Maps each disable-confirmation callback id to the operation key that is run once the user
     * answers Yes; before that operation runs, the callback id itself is written to the page cache
     * as "true".
     */
    private static final Map<String, String> ALLOW_DISABLE_OPERATE_MAP = new HashMap<String, String>() {
        {
            put("allowDisableSaveWithPerson", "save");
            put("allowDisableSubmitWithPerson", "donothing_submit");
            put("allowDisableSubmitEffectWithPerson", "donothing_submiteffect");

        }
    };

    public AdminOrgBatchBillConfirmCallBackService(IFormView view) {
        super(view);
    }

    /**
     * The if/else chain below picks at most one branch, but changeOrgConfirm and disableOrgConfirm
     * still run afterwards for every event that no branch returned from, and each of them checks
     * the callback id on its own.
     */
    public void confirmCallBack(MessageBoxClosedEvent event) {
        String callBackId = event.getCallBackId();
        if ("effect_confirm".equals(callBackId) && event.getResult() == MessageBoxResult.Yes) {

            // The bill is saved through "save_new" with validation skipped and the operate key set
            // to the submit-effect key. Only if that save succeeds are attachments copied and
            // "submiteffect" run; a failed save shows its result and stops there.
            OperationServiceImpl opImpl = new OperationServiceImpl();
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("ignoreValidation", "true");
            // The same one-element array holding the current bill entity is passed to both the
            // save and the effect operation.
            DynamicObject[] dyns = new DynamicObject[]{this.getView().getModel().getDataEntity(true)};
            operateOption.setVariableValue("operateKey", "donothing_submiteffect");
            OperationResult saveOperationResult = opImpl.localInvokeOperation("save_new", dyns, operateOption);
            if (saveOperationResult.isSuccess()) {
                AdminOrgBatchChgHelper.saveAttachment(this.getView());
                // 保存成功再把附件抄送一下
                OperateOption effectOperateOption = OperateOption.create();
                effectOperateOption.setVariableValue("ignoreValidation", "true");
                OperationResult submitEffctOperationResult = opImpl.localInvokeOperation("submiteffect", dyns, effectOperateOption);
                if (submitEffctOperationResult.isSuccess()) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("提交并生效成功", "AdminOrgBatchBillConfirmCallBackService_0", "odc-homs-business", new Object[0]));
                    this.getView().updateView();
                    this.getView().getParentView().updateView();
                    // Clears the dirty flag only after both this view and the parent view have
                    // been refreshed from the successful effect.
                    this.getModel().setDataChanged(false);
                } else {
                    this.getView().showOperationResult(submitEffctOperationResult);
                }
            } else {
                this.getView().showOperationResult(saveOperationResult);
            }
        } else {
            // An id of the form "del_row_<suffix>" deletes the focused row of entry
            // "entryentity_<suffix>". For example, "del_row_add" leaves the suffix "add" after
            // skipping the 8 characters of "del_row_", which gives the entry "entryentity_add".
            if (callBackId.startsWith("del_row_")) {
                if (event.getResult() == MessageBoxResult.Cancel) {
                    return;
                }
                String postFix = callBackId.substring(8);
                String entryEntityName = this.spliceTwoStringByUnderLine("entryentity", postFix);
                EntryGrid strategyEntryGrid = this.getView().getControl(entryEntityName);
                // The row comes from the grid's focus row, so it has to be the row the user
                // confirmed. Its stored record in homs_batchorgentity is deleted by id before the
                // row is removed from the model.
                int row = strategyEntryGrid.getEntryState().getFocusRow();
                DynamicObject entryEntityDyn = this.getModel().getDataEntity(true).getDynamicObjectCollection(entryEntityName).get(row);
                Long addDyId = entryEntityDyn.getLong("id");
                HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("homs_batchorgentity");
                // 删除id
                hrBaseServiceHelper.deleteOne(addDyId);
                this.getModel().deleteEntryRow(entryEntityName, row);
                AdminOrgBatchChgHelper.setTabPageTextAndVisible(postFix, getView());
                // Only rows in the new-org entry created org master data. The org id is read from
                // the row object captured before deleteEntryRow, so removing the row first does
                // not lose it.
                if (entryEntityName.equals("entryentity_add")) {
                    // 删除本次新增组织的主数据
                    Long orgId = entryEntityDyn.getLong("add_adminorg");
                    List<Long> orgIds = Lists.newArrayListWithCapacity(1);
                    orgIds.add(orgId);
                    AdminOrgBatchChgHelper.delAddMaster(orgIds);
                }
                this.getView().showSuccessNotification(ResManager.loadKDString("删除成功", "AdminorgBatchBillPlugin_19", "odc-homs-formplugin"));
                AdminOrgBatchChgHelper.activeHasDataEntryAfterDelete(postFix, getView());
                return;
            }

            // Deletes several rows on the tab currently shown. The part of the tab key after its
            // first underscore is the prefix; a key such as "x_add" gives "add", which
            // BillEntryHelperEnum turns into an entry name.
            if ("del_rows".equals(callBackId)) {
                if (event.getResult() == MessageBoxResult.Cancel) {
                    return;
                }
                String currentTab = this.getView().<Tab>getControl("tabapentry").getCurrentTab();
                int index = currentTab.indexOf('_');
                String prefix = currentTab.substring(index + 1);
                String entryName = BillEntryHelperEnum.getEntryNameByPrefix(prefix);
                EntryGrid coopRelEntryGrid = this.getView().getControl(entryName);
                int[] selectRows = coopRelEntryGrid.getSelectRows();
                HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("homs_batchorgentity");
                List<Long> entryIdList = Lists.newArrayListWithExpectedSize(selectRows.length);
                // For new orgs, validateHasChildOrgAndDelete holds back any selected org that
                // still has a lower org in this bill. If nothing is left to delete, the method
                // returns with no success message and no stored deletion.
                if ("add".equals(prefix)) {
                    List<Long> orgIds = Lists.newArrayListWithExpectedSize(selectRows.length);
                    int[] deleteRows = this.validateHasChildOrgAndDelete();
                    if (deleteRows.length == 0) {
                        return;
                    }
                    for (int row : deleteRows) {
                        // Ids are read before deleteEntryRows runs, because deleting rows shifts
                        // the indexes of the rows that remain.
                        entryIdList.add(this.getModel().getEntryEntity(entryName).get(row).getLong("id"));
                        orgIds.add(this.getModel().getEntryEntity(entryName).get(row).getLong("add_adminorg"));
                    }
                    this.getModel().deleteEntryRows(entryName, deleteRows);
                    AdminOrgBatchChgHelper.delAddMaster(orgIds);
                } else {
                    DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(entryName);
                    // For the other tabs every selected row is deleted. The ids are collected
                    // first for the same reindexing reason.
                    entryIdList = Arrays.stream(selectRows)
                            .mapToObj(row -> entryEntity.get(row).getLong("id")).collect(Collectors.toList());
                    this.getModel().deleteEntryRows(entryName, selectRows);
                }
                this.getView().showSuccessNotification(ResManager.loadKDString("删除成功", "AdminorgBatchBillPlugin_19", "odc-homs-formplugin"));
                // Stored entry records are deleted after the model rows are removed, using the ids
                // captured before that removal.
                hrBaseServiceHelper.delete(entryIdList.toArray(new Long[0]));
                AdminOrgBatchChgHelper.setTabPageTextAndVisible(prefix, getView());
                AdminOrgBatchChgHelper.activeHasDataEntryAfterDelete(prefix, getView());
                return;
            }
            // "close_bill" and "del_unit_org" share the code that clears the bill. Cancel on
            // close_bill does nothing, while Cancel on del_unit_org puts back the previous org
            // value.
            if ("close_bill".equals(callBackId) || "del_unit_org".equals(callBackId)) {
                if ("close_bill".equals(callBackId) && event.getResult() == MessageBoxResult.Cancel) {
                    return;
                }
                if ("del_unit_org".equals(callBackId) && event.getResult() == MessageBoxResult.Cancel) {
                    // The custom value is split on "@" and its second part holds the previous org.
                    // The literal text "null" means there was none, and in that case the field is
                    // left unchanged.
                    String customVaule = event.getCustomVaule();
                    String[] split = customVaule.split("@");
                    String oldValue = split[1];
                    if (!"null".equals(oldValue)) {
                        // beginInit/endInit wrap the reset so the old value is written while the
                        // model is in init mode rather than as an ordinary edit.
                        this.getModel().beginInit();
                        this.getModel().setValue("org", oldValue);
                        this.getView().updateView("org");
                        this.getModel().endInit();
                    }
                    return;
                }
                // A page-cache value of "0" under "isList" sends the view back to the list before
                // the bill data is cleared.
                if ("0".equals(this.getView().getPageCache().get("isList"))) {
                    AdminOrgMagicHelper.returnToList(this.getView());
                }
                this.getModel().deleteEntryData("entryentity_add");
                this.getModel().deleteEntryData("entryentity_info");
                this.getModel().deleteEntryData("entryentity_parent");
                this.getModel().deleteEntryData("entryentity_disable");
                long billId = this.getModel().getDataEntity().getLong("id");
                HRBaseServiceHelper orgChgBillEntryHelper = new HRBaseServiceHelper("homs_batchorgentity");

                // Stored entries are queried by bill id before they are deleted with the same
                // filter, so the org ids of entries of the add change type are still on hand when
                // their master data is deleted.
                QFilter billIdFilter = new QFilter("billid", "=", billId);
                DynamicObject[] orgChgBillEntryDynArr = orgChgBillEntryHelper.query("id, number, changetype,adminorg", new QFilter[]{billIdFilter});
                orgChgBillEntryHelper.deleteByFilter(new QFilter[]{billIdFilter});
                List<Long> addOrgIdList = Arrays.stream(orgChgBillEntryDynArr)
                        .filter(dyn -> dyn.getLong("changetype.id") == OrgBatchChgBillConstants.CHANGE_TYPE_ADD.longValue())
                        .map(dyn -> dyn.getLong("adminorg.id"))
                        .collect(Collectors.toList());
                AdminOrgBatchChgHelper.delAddMaster(addOrgIdList);
                // del_unit_org stops here and leaves the form open. close_bill sets "isCancelOver"
                // in the page cache and then invokes close.
                if ("del_unit_org".equals(callBackId)) {
                    return;
                }
                getView().getPageCache().put("isCancelOver", "true");
                getView().invokeOperation("close");

            } else if ("undo_adjustment".equals(callBackId) && MessageBoxResult.Yes.getValue() == event.getResult().getValue()) {
                IPageCache pageCache = getView().getPageCache();
                String adjustmentAdd = pageCache.get("undo_adjustment_add_id");
                List<Long> addIdList = JSONObject.parseArray(adjustmentAdd, Long.class);
                String adjustmentChange = pageCache.get("undo_adjustment_change_id");
                List<Long> changeIds = JSONObject.parseArray(adjustmentChange,Long.class);
                HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("homs_batchorgentity");
                // Both deletions run in a new transaction. Any exception is logged and marks the
                // transaction for rollback, and the model rows are removed afterwards whichever
                // way the transaction ended.
                TXHandle txHandle = TX.requiresNew();

                try {
                    if (!CollectionUtils.isEmpty(addIdList)) {
                        LOGGER.info(String.format("==UNDO_ADJUSTMENT==addNumberList:%s", addIdList));
                        AdminOrgBatchChgHelper.delAddMaster(addIdList);
                    }
                    if (!CollectionUtils.isEmpty(changeIds)) {
                        LOGGER.info(String.format("==UNDO_ADJUSTMENT==changeIds:%s", changeIds));
                        hrBaseServiceHelper.deleteByFilter(new QFilter[]{new QFilter("id", "in", changeIds)});
                    }
                } catch (Exception exception) {
                    LOGGER.error(exception);
                    txHandle.markRollback();
                } finally {
                    txHandle.close();
                }
                deleteEntryRows(pageCache);
                AdminOrgMagicHelper.refreshOrgCubeView(getView(), callBackId, "update");
                AdminOrgBatchChgHelper.setTabPageTextAndVisible("add", getView());
                AdminOrgBatchChgHelper.activeHasDataEntryAfterDelete("add", getView());
            } else if ("adminOrgType".equals(callBackId)) {
                if (event.getResult() == MessageBoxResult.Yes) {
                    return;
                }
                String[] customValue = event.getCustomVaule().split("#");
                String tag = customValue[2];
                EntryGrid strategyEntryGrid = this.getView().getControl("entryentity_" + tag);
                int row = strategyEntryGrid.getEntryState().getFocusRow();
                DynamicObject entryEntityDyn = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity_" + tag).get(row);
                HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_adminorgtype");
                entryEntityDyn.set(tag + "_" + "adminorgtype", helper.queryOne(customValue[0]));
                this.getView().updateView("entryentity_" + tag);
            }
        }
        // Reached by every event that did not return above, including the ones already handled by
        // a branch.
        this.changeOrgConfirm(event, callBackId);
        this.disableOrgConfirm(event, callBackId);
    }

    /**
     * Does nothing unless the answer was Yes and the callback id is a key of
     * ALLOW_DISABLE_OPERATE_MAP. In that case the flag is cached first and then the mapped
     * operation is invoked.
     */
    private void disableOrgConfirm(MessageBoxClosedEvent messageBoxClosedEvent, String callBackId) {
        if (messageBoxClosedEvent.getResult() != MessageBoxResult.Yes) {
            return;
        }
        if (ALLOW_DISABLE_OPERATE_MAP.containsKey(callBackId)) {
            this.getView().getPageCache().put(callBackId, "true");
            String callKey = ALLOW_DISABLE_OPERATE_MAP.get(callBackId);
            if (callKey != null) {
                this.getView().invokeOperation(ALLOW_DISABLE_OPERATE_MAP.get(callBackId));
            }
        }
    }

    /**
     * Returns the model row indexes of the selected new-org rows that may be deleted. A selected
     * org is held back when its struct number occurs inside the struct long number of an org that
     * stays: the unselected new orgs and the parent orgs named in the parent-change entry. Every
     * held-back org is reported in one operation result.
     */
    private int[] validateHasChildOrgAndDelete() {
        EntryGrid strategyEntryGrid = this.getView().getControl("entryentity_add");
        int[] rows = strategyEntryGrid.getSelectRows();
        List<Long> toBeDeleteAdminOrgIdList = Lists.newArrayListWithExpectedSize(rows.length);
        List<DynamicObject> toBeDeleteAdminOrgDynList = Lists.newArrayListWithExpectedSize(rows.length);
        List<Long> otherAdminOrgIdList = Lists.newArrayListWithExpectedSize(rows.length);
        int count = this.getModel().getEntryEntity("entryentity_add").getRowCount();
        List<Integer> rowList = Arrays.stream(rows).boxed().collect(Collectors.toList());
        // Each row of the add entry goes to the selected list or to the others, depending on
        // whether its index is among the grid's selected rows.
        for (int i = 0; i < count; i++) {
            DynamicObject dynamicObject = this.getModel().getEntryEntity("entryentity_add").get(i);
            long adminOrgId = dynamicObject.getLong("add_adminorg");
            if (rowList.contains(i)) {
                toBeDeleteAdminOrgIdList.add(adminOrgId);
                toBeDeleteAdminOrgDynList.add(dynamicObject);
            } else {
                otherAdminOrgIdList.add(adminOrgId);
            }
        }

        HRBaseServiceHelper adminDetailHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        QFilter toBeDeleteAdminOrgIdFilter = new QFilter("id", "in", toBeDeleteAdminOrgIdList);
        // Struct numbers of the selected orgs are looked up in haos_adminorgdetail and keyed by
        // struct number, which is what the containment test below matches on.
        DynamicObject[] toBeDeleteOrgDyns = adminDetailHelper.query("id, structnumber", new QFilter[]{toBeDeleteAdminOrgIdFilter});
        Map<String, Long> structNumber2IdMap = Maps.newHashMapWithExpectedSize(toBeDeleteOrgDyns.length);
        Arrays.stream(toBeDeleteOrgDyns).forEach(dyn -> {
            long id = dyn.getLong("id");
            if(toBeDeleteAdminOrgIdList.contains(id)) {
                structNumber2IdMap.put(dyn.getString("structnumber"), id);
            }
        });

        DynamicObjectCollection parentEntryEntity = this.getModel().getEntryEntity("entryentity_parent");
        List<Long> parentOrgIdList = parentEntryEntity.stream()
                .map(entryEntity -> entryEntity.getLong("parent_parentorg.id"))
                .collect(Collectors.toList());
        QFilter idFilter = new QFilter("id", "in", parentOrgIdList);
        // Parent entries hold detail ids, so these ids are turned into boid values before the
        // struct table is filtered on "adminorg". The ids of unselected new orgs are added to that
        // set directly.
        DynamicObject[] adminOrgDetailDyns = adminDetailHelper.query("id, boid", new QFilter[]{idFilter});
        Set<Long> parentOrgBoIdList = Arrays.stream(adminOrgDetailDyns).map(dyn -> dyn.getLong("boid")).collect(Collectors.toSet());

        HRBaseServiceHelper adminOrgStructHelper = new HRBaseServiceHelper("haos_adminorgstruct");
        parentOrgBoIdList.addAll(otherAdminOrgIdList);
        QFilter adminOrgIdFilter = new QFilter("adminorg", "in", parentOrgBoIdList);
        DynamicObject[] adminOrgStructDyns = adminOrgStructHelper.query("structlongnumber", new QFilter[]{adminOrgIdFilter});
        Set<String> structLongnNumberSet = Arrays.stream(adminOrgStructDyns)
                .map(dyn -> dyn.getString("structlongnumber"))
                .collect(Collectors.toSet());

        Set<Long> doNotdeleteAdminOrgIdSet = Sets.newHashSetWithExpectedSize(toBeDeleteAdminOrgIdList.size());
        for (Map.Entry<String, Long> stringLongEntry : structNumber2IdMap.entrySet()) {
            String key = stringLongEntry.getKey();
            for (String structLongNumber : structLongnNumberSet) {
                // This is a plain substring test. For example, the key "0102" matches any
                // remaining long number that contains "0102", and the org behind that key is then
                // held back.
                if (structLongNumber.contains(key)) {
                    doNotdeleteAdminOrgIdSet.add(stringLongEntry.getValue());
                }
            }
        }

        OperationResult operationResult = new OperationResult();
        operationResult.setSuccess(true);
        // The result starts as successful with the bill count set to the number of selected rows.
        // It is switched to failed, and shown, only if at least one org is held back.
        operationResult.setBillCount(rows.length);
            for (DynamicObject toBeDeleteAdminOrgDyn : toBeDeleteAdminOrgDynList) {
            long toBeDeleteAdminOrgId = toBeDeleteAdminOrgDyn.getLong("add_adminorg");
            if (doNotdeleteAdminOrgIdSet.contains(toBeDeleteAdminOrgId)) {
                OperateErrorInfo operateInfo = new OperateErrorInfo("100000", ErrorLevel.Error, toBeDeleteAdminOrgId);
                operateInfo.setErrorLevel(ErrorLevel.FatalError.name());
                operateInfo.setMessage(String.format(Locale.ROOT,
                    ResManager.loadResFormat("%s在本单有下层组织，不允许删除",
                        "AdminorgBatchBillPlugin_6", "odc-homs-formplugin", new Object[0]), toBeDeleteAdminOrgDyn.getString("add_name")));
                    operationResult.setSuccess(false);
                    operationResult.addErrorInfo(operateInfo);
            } else {
                operationResult.addSuccessPkId(toBeDeleteAdminOrgId);
            }
        }
        if (!operationResult.isSuccess()) {
            this.getView().showOperationResult(operationResult, ResManager.loadResFormat("删除", "AdminorgBatchBillPlugin_8", "odc-homs-formplugin", new Object[0]));
        }
        // Indexes are rebuilt by scanning the whole add entry by org id. Any row whose org was
        // selected and not held back is returned, in ascending row order.
        List<Integer> deleteRowIndexList = Lists.newArrayListWithExpectedSize(toBeDeleteAdminOrgDynList.size());
        DynamicObjectCollection addEntryEntity = this.getModel().getEntryEntity("entryentity_add");
        for (int i = 0; i < addEntryEntity.size(); i++) {
            long adminOrgId = addEntryEntity.get(i).getLong("add_adminorg");
            if(toBeDeleteAdminOrgIdList.contains(adminOrgId) && !doNotdeleteAdminOrgIdSet.contains(adminOrgId)) {
                deleteRowIndexList.add(i);
            }
        }
        return deleteRowIndexList.stream().mapToInt(Integer::intValue).toArray();
    }

    /**
     * Runs for ids of the form "select_org_<prefix>", where the prefix is whatever follows those
     * 11 characters. An answer other than Yes puts back the org stored under "orgOld" in the page
     * cache, or clears the field if that value is empty.
     */
    private void changeOrgConfirm(MessageBoxClosedEvent messageBoxClosedEvent, String callBackId) {
        // 选择组织确定
        if (callBackId.startsWith("select_org_")) {
            String prefix = callBackId.substring(11);
            String prefixLine = prefix + "_";
            HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_adminorgf7");
            // 不变更
            if (messageBoxClosedEvent.getResult() != MessageBoxResult.Yes) {
                EntryGrid entryGrid = this.getView().getControl("entryentity_" + prefix);
                int row = entryGrid.getEntryState().getFocusRow();
                DynamicObject entryEntityDyn = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity_" + prefix).get(row);
                String orgOld = this.getView().getPageCache().get("orgOld");
                if (HRStringUtils.isNotEmpty(orgOld)) {
                    QFilter filter = new QFilter("id", "=", Long.parseLong(orgOld));
                    DynamicObject org = helper.queryOne("id,name,number", filter.toArray());
                    entryEntityDyn.set((prefixLine + "adminorg"), org);
                } else {
                    entryEntityDyn.set(prefixLine + "adminorg", null);
                }
                this.getView().updateView("entryentity_" + prefix);
                return;
            }

            // On Yes, the focused row gets a freshly generated homs_batchorgentity id and is
            // refilled from the haos_adminorgf7 record of the newly chosen org.
            DynamicObject entryEntityDyn = AdminOrgBatchChgHelper.getFocusEntry(prefix, getView());
            long orgId = entryEntityDyn.getLong(prefixLine + "adminorg.id");
            QFilter filter = new QFilter("id", "=", orgId);
            DynamicObject org = helper.queryOne("id,number,name,parentorg,simplename,adminorgtype,establishmentdate,corporateorg,tobedisableflag,adminorglayer,adminorgfunction,companyarea,city,workplace", filter.toArray());
            long entryId = ORM.create().genLongId("homs_batchorgentity");
            entryEntityDyn.set("id", entryId);
            entryEntityDyn.set(prefixLine + "number", org.getString("number"));
            entryEntityDyn.set(prefixLine + "name", org.getLocaleString("name"));
            // The original parent's long name is worked out as of the modify time of the bill held
            // by the view returned by OrgChgUtil.getView.
            Date modifyTime = OrgChgUtil.getView(this.getView()).getModel().getDataEntity().getDate("modifytime");
            entryEntityDyn.set(prefixLine + "oriparentorg_name", OrgBatchBillHelper.getOrgLongName(org.getLong("parentorg.id"), modifyTime));
            entryEntityDyn.set(prefixLine + "simplename", org.getLocaleString("simplename"));
            entryEntityDyn.set(prefixLine + "establishmentdate", org.getDate("establishmentdate"));
            entryEntityDyn.set(prefixLine + "corporateorg", org.getDynamicObject("corporateorg"));
            entryEntityDyn.set(prefixLine + "adminorglayer", org.getDynamicObject("adminorglayer"));
            entryEntityDyn.set(prefixLine + "adminorgfunction", org.getDynamicObject("adminorgfunction"));
            entryEntityDyn.set(prefixLine + "companyarea", org.getDynamicObject("companyarea"));
            entryEntityDyn.set(prefixLine + "city", org.getDynamicObject("city"));
            entryEntityDyn.set(prefixLine + "workplace", org.getDynamicObject("workplace"));
            // For the parent change scene the new-parent fields are cleared. Other scenes copy the
            // org's current parent as a historical object, and reason and description are always
            // reset.
            if (HRStringUtils.equals("parent", prefix)) {
                entryEntityDyn.set(prefixLine + "parentorg", null);
                entryEntityDyn.set(prefixLine + "parentorg_name", null);
            } else {
                entryEntityDyn.set(prefixLine + "parentorg", AdminOrgBatchChgHelper.getHisDynamicObject(org.getLong("parentorg.id")));
            }
            entryEntityDyn.set(prefixLine + "adminorgtype", org.getDynamicObject("adminorgtype"));
            entryEntityDyn.set(prefixLine + "tobedisableflag", org.getString("tobedisableflag"));
            entryEntityDyn.set(prefixLine + "changescene", AdminOrgBatchChgHelper.getChangeSceneObj(prefix));
            entryEntityDyn.set(prefixLine + "changereason", null);
            entryEntityDyn.set(prefixLine + "changedescription", null);
            this.getView().updateView("entryentity_" + prefix);
        }
    }

    /**
     * Cached add indexes are 1-based, so each is reduced by one; for example, [1,3] deletes model
     * rows 0 and 2.
     */
    private void deleteEntryRows(IPageCache pageCache) {
        String indexAdd = pageCache.get("undo_adjustment_add_index");
        List<Integer> indexAdds = JSONObject.parseArray(indexAdd, Integer.class);
        if (!CollectionUtils.isEmpty(indexAdds)) {
            int[] indexArray = new int[indexAdds.size()];
            int index = 0;
            for (Integer add : indexAdds) {
                indexArray[index++] = add.intValue() - 1;
            }
            this.getModel().deleteEntryRows("entryentity_add", indexArray);
            AdminOrgBatchChgHelper.setTabPageTextAndVisible("add", getView());
            getView().updateView("entryentity_add");
        }
        // Each cached change-scene string holds a scene code followed by ";" and then a 1-based
        // row index. Strings containing "1020;", "1030;" or "1040;" go to the parent, info and
        // disable entries respectively.
        String indexChange = pageCache.get("undo_adjustment_change_scene");
        List<String> indexChanges = JSONObject.parseArray(indexChange, String.class);
        List<String> parent = indexChanges.stream().filter(ch -> ch.contains("1020;")).collect(Collectors.toList());
        List<String> info = indexChanges.stream().filter(ch -> ch.contains("1030;")).collect(Collectors.toList());
        List<String> delete = indexChanges.stream().filter(ch -> ch.contains("1040;")).collect(Collectors.toList());
        deleteRows(parent, "entryentity_parent", "parent");
        deleteRows(info, "entryentity_info", "info");
        deleteRows(delete, "entryentity_disable", "disable");
    }

    /**
     * Parses the index after ";" in each string and converts it to 0-based, so "1030;4" removes
     * row 3. An empty or null list leaves the entry and its tab untouched.
     */
    private void deleteRows(List<String> parent, String entryName, String opKeyPrefix) {
        if (!CollectionUtils.isEmpty(parent)) {
            int[] indexArray = new int[parent.size()];
            int index = 0;
            for (String pa : parent) {
                String[] split = pa.split(";");
                indexArray[index++] = Integer.parseInt(split[1]) - 1;
            }
            this.getModel().deleteEntryRows(entryName, indexArray);
            AdminOrgBatchChgHelper.setTabPageTextAndVisible(opKeyPrefix, getView());
            getView().updateView(entryName);
        }
    }

    private String spliceTwoStringByUnderLine(String oneString, String otherString) {
        return oneString + "_" + otherString;
    }
}
