/*
 * Handles custom events from an org-chart control on a batch admin-org change bill. Depending on
 * the event, it opens an add, disable, parent-change or info-edit dialog, swaps the chart root, or
 * starts undoing adjustments. The disable, parent and info dialogs open only after a check from
 * AdminOrgBatchChartHelper returns an empty message. Undo flattens the bill's four entry
 * collections into uniform rows and confirms that a selected org has a change. It then records
 * which rows to remove in the page cache and asks for confirmation. Dialog callbacks go to either
 * pluginName or closeCallBackPlugin, so callers set both before events arrive.
 */
package kd.hr.homs.business.service.batchservice;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.helper.AdminOrgBatchChartHelper;
import kd.hr.homs.business.service.helper.AdminOrgBatchChgHelper;
import kd.hr.homs.business.service.helper.OrgBatchValidateHelper;
import kd.hr.homs.business.service.validcommon.OrgBatchBillConverter;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckCacheModel;
import kd.hr.homs.common.model.ChgOrgInfoDto;
import kd.hr.homs.common.model.ChgOrgInfoUndoDto;
import kd.hr.homs.common.model.OrgChartChgRequest;
import kd.hr.homs.common.model.OrgChartChgUndoRequest;

public class AdminOrgBatchBillCustomEventService extends AdminOrgBatchBillBaseService {

    /**
     * Plugin class name used as the close-callback target for the chart list dialogs, the add
     * dialog and the add-row edit page.
     */
    private String pluginName;
    /**
     * Plugin instance that receives close callbacks from the info and parent edit forms and the
     * undo confirmation.
     */
    private IFormPlugin closeCallBackPlugin;

    public void setPluginName(String pluginName) {
        this.pluginName = pluginName;
    }

    public String getPluginName() {
        return pluginName;
    }

    public IFormPlugin getCloseCallBackPlugin() {
        return closeCallBackPlugin;
    }

    public void setCloseCallBackPlugin(IFormPlugin closeCallBackPlugin) {
        this.closeCallBackPlugin = closeCallBackPlugin;
    }

    public AdminOrgBatchBillCustomEventService(IFormView view) {
        super(view);
    }

    /**
     * Only events keyed "customcontrolap" are handled; any other key does nothing. The event args
     * are parsed as a chart change request, and an empty org list ends processing before any
     * branch runs, including undo and exchange_root.
     */
    public void customEvent(CustomEventArgs evt) {
        String key = evt.getKey();
        if ("customcontrolap".equals(key)) {
            String eventName = evt.getEventName();
            OrgChartChgRequest request = JSONObject.parseObject(evt.getEventArgs(), OrgChartChgRequest.class);
            if (CollectionUtils.isEmpty(request.getOrgList())) {
                return;
            }
            // 组织id集合
            List<ChgOrgInfoDto> orgList = request.getOrgList();
            // The set removes duplicate ids before they reach the validation helpers.
            Set<Long> orgIdSet = orgList.stream().map(ChgOrgInfoDto::getOrgId).collect(Collectors.toSet());
            // Only the first org's parent id is used; the add, info_chg and edit_detail branches
            // put it in the page cache under "parentId".
            Long parentId = orgList.get(0).getParentId();
            DynamicObject dataEntity = getView().getModel().getDataEntity(true);
            // A null event name would throw here, because switch on a String calls hashCode on it.
            switch (eventName) {
                case "add_org":
                    getView().getPageCache().put("parentId", String.valueOf(parentId));
                    AdminOrgBatchChgHelper.openViewForm(getView(), "add", getPluginName(), null);
                    break;
                case "disable_org":
                    // A non-empty message blocks the dialog and is shown as a tip instead.
                    String disableMsg = AdminOrgBatchChartHelper.checkDisableOrg(orgIdSet, dataEntity);
                    if (HRStringUtils.isEmpty(disableMsg)) {
                        openChartList("homs_chartdisablelist", "add_orgDisable", orgList);
                    } else {
                        getView().showTipNotification(disableMsg);
                    }
                    break;
                case "parent_chg":
                    String parentMsg = AdminOrgBatchChartHelper.checkParentOrg(orgIdSet, dataEntity);
                    if (HRStringUtils.isEmpty(parentMsg)) {
                        openChartList("homs_chartparentlist", "add_orgParent", orgList);
                    } else {
                        getView().showTipNotification(parentMsg);
                    }
                    break;
                case "info_chg":
                    String infoMsg = AdminOrgBatchChartHelper.checkInfoOrg(orgIdSet, dataEntity);
                    // parentId is cached before the check, so it is written even when the check
                    // fails.
                    getView().getPageCache().put("parentId", String.valueOf(parentId));
                    if (HRStringUtils.isEmpty(infoMsg)) {
                        openChartEditInfo(orgList);
                    } else {
                        getView().showTipNotification(infoMsg);
                    }
                    break;
                case "cancel_operation":
                case "undo_adjustment":
                    // Both event names lead here, and the raw args are parsed again as an undo
                    // request, whose orgs carry nested children.
                    undoAdjustment(evt.getEventArgs());
                    break;
                case "exchange_root":
                    // Single-select list whose close callback goes to a fixed plugin class name
                    // rather than pluginName.
                    ListShowParameter listShowParameter = AdminOrgBatchChgHelper.getExchangeOrgList(getView());
                    listShowParameter.setCloseCallBack(new CloseCallBack(
                            "kd.hr.homs.formplugin.web.orgbatch.AdminorgCubeViewPlugin", "exchange_root"));
                    listShowParameter.setMultiSelect(false);
                    getView().showForm(listShowParameter);
                    break;
                case "edit_detail":
                    getView().getPageCache().put("parentId", String.valueOf(parentId));
                    // Unlike info_chg, this branch opens the editor without running the info
                    // check.
                    openChartEditInfo(orgList);
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * 打开列表页面，选择组织
     */
    private void openChartList(String page, String closeId, List<ChgOrgInfoDto> orgList) {
        BillShowParameter formShowParameter = new BillShowParameter();
        formShowParameter.setFormId(page);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("selectOrg", orgList);
        formShowParameter.setCustomParam("orgFixed", "1");
        formShowParameter.setCustomParam("billid", getModel().getDataEntity().getLong("id"));
        OrgBatchCheckCacheModel cacheModel = loadOwnCheckCache();
        formShowParameter.setCustomParam("cacheModel", cacheModel);
        formShowParameter.setCloseCallBack(new CloseCallBack(getPluginName(), closeId));
        getView().showForm(formShowParameter);
    }

    /**
     * Builds the cache from the bill header (id, effdt, org.id) with operate type 2, then lets
     * OrgBatchBillConverter fill in the rest from the same data entity.
     */
    private OrgBatchCheckCacheModel loadOwnCheckCache() {
        DynamicObject dataEntity = getView().getModel().getDataEntity(true);
        OrgBatchCheckCacheModel cacheModel = new OrgBatchCheckCacheModel();
        cacheModel.setCurrentBillId(dataEntity.getLong("id"));
        cacheModel.setEffectDate(dataEntity.getDate("effdt"));
        cacheModel.setOperateType(2);
        cacheModel.setOrgId(dataEntity.getLong("org.id"));
        OrgBatchBillConverter.processDynamicObject(dataEntity, cacheModel);
        return cacheModel;
    }

    /**
     * 打开编辑页面
     */
    private void openChartEditInfo(List<ChgOrgInfoDto> orgList) {
        Long orgId = orgList.get(0).getOrgId();
        HRBaseServiceHelper adminOrgHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        QFilter idFilter = new QFilter("id", "=", orgId);
        DynamicObject org = adminOrgHelper.queryOriginalOne("boid", idFilter.toArray());
        long orgBoId = org.getLong("boid");
        // 判断组织是否在新增分录中
        DynamicObjectCollection addEntryColl = getModel().getEntryEntity("entryentity_add");
        List<DynamicObject> addEntryList = addEntryColl.stream().filter(addEntry -> addEntry.getLong("add_adminorg") == orgId || addEntry.getLong("add_adminorg") == orgBoId).collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(addEntryList)) {
            // 如果存在，打开新增页面
            openEditAddPageForChart(addEntryList.get(0).getInt("seq") - 1);
        } else {
            // 信息分录
            DynamicObjectCollection infoEntryEntity = getModel().getEntryEntity("entryentity_info");
            List<DynamicObject> entryInfoList = infoEntryEntity.stream().filter(entry -> entry.getLong("info_adminorg.boid") == orgBoId).collect(Collectors.toList());
            // 上级关系分录
            DynamicObjectCollection parentEntryEntity = getModel().getEntryEntity("entryentity_parent");
            List<DynamicObject> entryParentList = parentEntryEntity.stream().filter(entry -> entry.getLong("parent_adminorg.boid") == orgBoId).collect(Collectors.toList());
            // id stays 0 in the blank-form branch, so no primary key is set below.
            long id = 0L;
            BillShowParameter formShowParameter = new BillShowParameter();
            // 信息单据
            if (!CollectionUtils.isEmpty(entryInfoList)) {
                formShowParameter.setFormId("homs_batchorgentityinfo");
                id = entryInfoList.get(0).getLong("id");
                // The matched entry row is passed serialized, so the form gets its values even
                // when no saved record exists.
                formShowParameter.setCustomParam("selectObject", SerializationUtils.toJsonString(entryInfoList.get(0)));
                formShowParameter.setCloseCallBack(new CloseCallBack(closeCallBackPlugin, "add_orgInfo"));
            } else if (!CollectionUtils.isEmpty(entryParentList)) {
                // 父节点单据
                formShowParameter.setFormId("homs_batchorgentityparent");
                id = entryParentList.get(0).getLong("id");
                formShowParameter.setCustomParam("selectObject", SerializationUtils.toJsonString(entryParentList.get(0)));
                formShowParameter.setCloseCallBack(new CloseCallBack(closeCallBackPlugin, "entryentity_parent"));
            } else {
                // 增加信息单据
                formShowParameter.setFormId("homs_batchorgentityinfo");
                formShowParameter.setCustomParam("iscard", "isCardTrue");
                formShowParameter.setCloseCallBack(new CloseCallBack(closeCallBackPlugin, "add_orgInfo"));
            }
            // The primary key is set only when a record with this id exists in
            // homs_batchorgentity. Otherwise the form still receives "id" as a custom parameter.
            if (id != 0L) {
                HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("homs_batchorgentity");
                if (hrBaseServiceHelper.isExists(id)) {
                    formShowParameter.setPkId(id);
                }
            }
            formShowParameter.setCustomParam("id", id);
            formShowParameter.setCustomParam("orgFixed", "1");
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setCustomParam("billid", getModel().getDataEntity().getLong("id"));
            formShowParameter.setCustomParam("orgid", String.valueOf(orgId));
            formShowParameter.setCustomParam("org", getModel().getDataEntity().getLong("org.id"));
            // Called after the other parameters are set, so it can switch the form to view status.
            setEntityStatus(formShowParameter);
            getView().showForm(formShowParameter);
        }
    }

    /**
     * 新增编辑页面
     *
     * @param row 编辑新增行的行号
     */
    private void openEditAddPageForChart(Integer row) {
        // Reads the row from the full data entity and opens that add row's record in add-new
        // status.
        DynamicObject addDy = (DynamicObject) getModel().getDataEntity(true).getDynamicObjectCollection("entryentity_add").get(row);
        Long addDyId = addDy.getLong("id");
        BillShowParameter formShowParameter = new BillShowParameter();
        formShowParameter.setFormId("homs_batchorgentityadd");
        formShowParameter.setPkId(addDyId);
        formShowParameter.setStatus(OperationStatus.ADDNEW);
        formShowParameter.setCloseCallBack(new CloseCallBack(getPluginName(), "add_org"));
        // Must follow setStatus(ADDNEW): if the audit status requires read-only, VIEW has to
        // replace it.
        setEntityStatus(formShowParameter);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(formShowParameter);
    }

    /**
     * Leaves the status as already set when auditstatus is "A" or "G"; any other value forces view
     * status.
     */
    private void setEntityStatus(BillShowParameter formShowParameter) {
        if (!getModel().getDataEntity().getString("auditstatus").equals("A")
                && !getModel().getDataEntity().getString("auditstatus").equals("G")) {
            formShowParameter.setStatus(OperationStatus.VIEW);
        }
    }

    /**
     * 撤销调整
     *
     * @param param 撤销调整参数
     */
    private void undoAdjustment(String param) {
        // Undo flow: gather the selected ids, gather descendant ids, flatten the entries, check
        // that a selected org has a change, then prepare the cache and ask for confirmation.
        OrgChartChgUndoRequest request = JSONObject.parseObject(param, OrgChartChgUndoRequest.class);
        List<ChgOrgInfoUndoDto> orgList = request.getOrgList();
        // The expected size is eight times the org count, for example 3 orgs give 24, to leave
        // room for descendants.
        Set<Long> orgIdSet = Sets.newHashSetWithExpectedSize(orgList.size() << 3);
        Set<Long> childOrgIdList = Sets.newHashSetWithExpectedSize(orgList.size() << 3);
        // 组织ID集合
        for (ChgOrgInfoUndoDto chgOrgInfoDto : orgList) {
            orgIdSet.add(chgOrgInfoDto.getOrgid());
        }
        // 收集子集
        for (ChgOrgInfoUndoDto chgOrgInfoDto : orgList) {
            collectChild(chgOrgInfoDto.getChildren(), childOrgIdList, orgIdSet);
        }
        // Guarantees that the child set holds only orgs that were not themselves selected.
        childOrgIdList.removeAll(orgIdSet);
        // 当前单据数据
        DynamicObject dataEntity = getView().getModel().getDataEntity(true);
        DynamicObjectCollection add = dataEntity.getDynamicObjectCollection("entryentity_add");
        DynamicObjectCollection parent = dataEntity.getDynamicObjectCollection("entryentity_parent");
        DynamicObjectCollection info = dataEntity.getDynamicObjectCollection("entryentity_info");
        DynamicObjectCollection disable = dataEntity.getDynamicObjectCollection("entryentity_disable");
        List<DynamicObject> changeDataList = Lists.newArrayListWithCapacity(add.size() + parent.size() + info.size() + disable.size());
        // Rows are appended in a fixed order: add, parent, info, disable. Each row keeps its own
        // entry seq as index, so indexes repeat across entry types.
        buildChangeDataList(changeDataList, add, parent, info, disable);
        // Rows whose change type id equals OrgBatchValidateHelper.ADD are split from all other
        // changes; the two groups are removed differently later.
        List<DynamicObject> entryEntityAdd = changeDataList.stream().filter(dynamicObject -> OrgBatchValidateHelper.ADD.equals(dynamicObject.getLong("changescene.orgchangetype.id"))).collect(Collectors.toList());
        List<DynamicObject> entryEntityChange = changeDataList.stream().filter(dynamicObject -> !OrgBatchValidateHelper.ADD.equals(dynamicObject.getLong("changescene.orgchangetype.id"))).collect(Collectors.toList());
        // Filled by checkData as a side effect and then reused by dataHandle.
        Set<Long> changeOrgSet = new HashSet<>(changeDataList.size());
        // 数据校验
        if (checkData(orgIdSet, changeDataList, changeOrgSet)) {
            return;
        }
        dataHandle(orgIdSet, entryEntityAdd, entryEntityChange, changeOrgSet, childOrgIdList);

    }

    /**
     * 收集子集
     *
     * @param children
     * @param childOrgIdSet
     * @param orgIdSet
     */
    private void collectChild(List<ChgOrgInfoUndoDto> children, Set<Long> childOrgIdSet, Set<Long> orgIdSet) {
        if (children == null || children.size() == 0) {
            return;
        }
        for (ChgOrgInfoUndoDto child : children) {
            long orgId = child.getOrgid();
            if (orgIdSet.contains(orgId)) {
                continue;
            }
            childOrgIdSet.add(orgId);
            //递归
            collectChild(child.getChildren(), childOrgIdSet, orgIdSet);
        }
    }

    /**
     * 将新增变化数据按照固定顺序放入集合
     *
     * @param changeDataList 排序集合
     * @param add            新增
     * @param parent         上级关系
     * @param info           信息变更
     * @param delete         停用
     */
    private void buildChangeDataList(List<DynamicObject> changeDataList, DynamicObjectCollection add, DynamicObjectCollection parent, DynamicObjectCollection info, DynamicObjectCollection delete) {
        // Each call appends to the same list, so the order of these calls sets the row order.
        buildSingle(changeDataList, add, "add_");
        buildSingle(changeDataList, parent, "parent_");
        buildSingle(changeDataList, info, "info_");
        buildSingle(changeDataList, delete, "disable_");
    }

    /**
     * @param changeDataList 排序集合
     * @param add            新增/上级关系/信息/停用任意一种
     * @param prefix         新增/上级关系/信息/停用分录的前缀
     */
    private void buildSingle(List<DynamicObject> changeDataList, DynamicObjectCollection add,
                             String prefix) {
        // An empty collection returns before any query is made.
        if (add.size() == 0) {
            return;
        }
        HRBaseServiceHelper adminOrgHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        Map<Long, DynamicObject> newOrgMap = Maps.newHashMapWithExpectedSize(add.size());
        if ("add_".equals(prefix)) {
            List<Long> orgId = Lists.newArrayListWithCapacity(add.size());
            for (DynamicObject dynamicObject : add) {
                orgId.add(dynamicObject.getLong(prefix + "adminorg"));
            }
            DynamicObject[] query = adminOrgHelper.query("id,number", new QFilter[]{new QFilter("id", "in", orgId)});
            // Duplicate ids keep the first record. If the query finds nothing, the map is empty
            // and the raw values are copied instead.
            newOrgMap = Arrays.stream(query).collect(Collectors.toMap(dy1 -> dy1.getLong("id"), dy1 -> dy1, (k1, k2) -> k1));
        }
        for (DynamicObject dynamicObject : add) {
            // Each entry row becomes a fresh empty row that is appended first and then filled with
            // the scene, org, parent org, seq as index, and id.
            final DynamicObject dy = OrgBatchValidateHelper.BATCHORGENTITY_HELPER.generateEmptyDynamicObject();
            changeDataList.add(dy);
            dy.set("changescene", dynamicObject.get(prefix + "changescene"));
            if (CollectionUtils.isEmpty(newOrgMap)) {
                dy.set("adminorg", dynamicObject.get(prefix + "adminorg"));
            } else {
                long adminOrgId = dynamicObject.getLong(prefix + "adminorg");
                // With a non-empty map, an id missing from the query result stores null here.
                dy.set("adminorg", newOrgMap.get(adminOrgId));
            }
            dy.set("parentorg", dynamicObject.get(prefix + "parentorg"));
            dy.set("index", dynamicObject.get("seq"));
            dy.set("id", dynamicObject.get("id"));
        }
    }

    /**
     * 校验选中组织是否存在调整记录
     *
     * @return 不存在调整记录时返回true
     */
    private boolean checkData(Set<Long> orgIdSet, List<DynamicObject> changeDataList, Set<Long> changeOrgSet) {
        // Uses adminorg.id when adminorg is a loaded object. If that yields 0, it reads adminorg
        // as a plain id. The set is filled from every row.
        for (DynamicObject dy : changeDataList) {
            long orgId = dy.getLong("adminorg.id");
            if (orgId == 0L) {
                orgId = dy.getLong("adminorg");
            }
            changeOrgSet.add(orgId);
        }
        boolean containsChange = false;
        // One selected org with a change is enough to continue. For example, selecting {10, 20}
        // with rows only for 20 proceeds.
        for (Long orgId : orgIdSet) {
            if (changeOrgSet.contains(orgId)) {
                containsChange = true;
                break;
            }
        }
        if (!containsChange) {
            getView().showErrorNotification(ResManager.loadKDString("请先对选中组织进行调整", "AdminorgBatchBillPlugin_0", "odc-homs-formplugin"));
            return true;
        }
        return false;
    }

    /**
     * 判断子组织中是否存在调整记录，并弹出撤销确认框
     *
     * @param entryEntityAdd 新增分录
     */
    private void dataHandle(Set<Long> orgIdSet, List<DynamicObject> entryEntityAdd, List<DynamicObject> entryEntityChange, Set<Long> changeOrgSet, Set<Long> childOrgIdList) {
        // Keeps only the unselected descendants that have change rows.
        List<Long> childAdjust = childOrgIdList.stream().filter(changeOrgSet::contains).collect(Collectors.toList());
        // Each org may appear only once among add rows. That toMap has no merge function, so a
        // repeated adminorg.id there throws IllegalStateException. Among change rows an org may
        // have several rows (e.g. parent and info); all of them are undone.
        Map<Long, DynamicObject> addMap = entryEntityAdd.stream().collect(Collectors.toMap(dyn -> dyn.getLong("adminorg.id"), dyn -> dyn));
        Map<Long, List<DynamicObject>> changeMap = entryEntityChange.stream().collect(Collectors.groupingBy(dyn -> dyn.getLong("adminorg.id")));
        // The confirm result is reported under "undo_adjustment" to closeCallBackPlugin.
        ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("undo_adjustment", getCloseCallBackPlugin());
        // The size is taken before descendants are added, so the message counts only selected
        // orgs. For example, 2 selected orgs plus 3 adjusted descendants still show 2 while 5 orgs
        // are queued.
        int size = orgIdSet.size();
        if (childAdjust.size() > 0) {
            orgIdSet.addAll(childAdjust);
            // Page-cache entries are written before the confirmation dialog is shown.
            distinguishAddAndChange(orgIdSet, addMap, changeMap);
            getView().showConfirm(String.format(ResManager.loadKDString("你已选中%s个组织，将同时撤销本单中这些组织及其下级组织的调整记录并删除列表分录信息；撤销后将不可恢复，是否继续？", "AdminorgBatchBillPlugin_11", "odc-homs-formplugin"), size), MessageBoxOptions.OKCancel, confirmCallBackListener);
        } else {
            distinguishAddAndChange(orgIdSet, addMap, changeMap);
            getView().showConfirm(String.format(ResManager.loadKDString("你已选中%s个组织，将撤销本单中这些组织的调整记录并删除列表分录信息；撤销后将不可恢复，是否继续？", "AdminorgBatchBillPlugin_10", "odc-homs-formplugin"), size), MessageBoxOptions.OKCancel, confirmCallBackListener);
        }
    }

    /**
     * For each org with an add row, its org id, index and row id are recorded; that row id also
     * goes into the change id list. Each change row then adds its id when nonzero, plus a
     * "changeTypeId;index" string. Both loops follow the same Set iteration order, so the add id
     * and add index lists line up by position.
     */
    private void distinguishAddAndChange(Set<Long> orgIdList, Map<Long, DynamicObject> addMap, Map<Long, List<DynamicObject>> changeMap) {
        List<Long> addListId = Lists.newArrayListWithCapacity(orgIdList.size());
        List<Integer> addListIndex = Lists.newArrayListWithCapacity(orgIdList.size());
        List<Long> changeIdList = Lists.newArrayListWithCapacity(orgIdList.size());
        List<String> changeSceneList = Lists.newArrayListWithCapacity(orgIdList.size());
        for (Long orgId : orgIdList) {
            DynamicObject dynamicObject = addMap.get(orgId);
            if (!HRObjectUtils.isEmpty(dynamicObject)) {
                addListId.add(orgId);
                addListIndex.add(dynamicObject.getInt("index"));
                changeIdList.add(dynamicObject.getLong("id"));
            }
        }
        for (Long orgId : orgIdList) {
            for (DynamicObject dynamicObject : changeMap.getOrDefault(orgId, Collections.emptyList())) {
                long id = dynamicObject.getLong("id");
                // Change rows with id 0 contribute no id, but their scene string is still
                // recorded.
                if (id != 0L) {
                    changeIdList.add(id);
                }
                changeSceneList.add(dynamicObject.getString("changescene.orgchangetype.id") + ";" + dynamicObject.get("index"));
            }
        }
        // All four lists are stored as JSON strings under fixed page-cache keys, replacing any
        // earlier values.
        getView().getPageCache().put("undo_adjustment_add_id", JSONObject.toJSONString(addListId));
        getView().getPageCache().put("undo_adjustment_add_index", JSONObject.toJSONString(addListIndex));
        getView().getPageCache().put("undo_adjustment_change_id", JSONObject.toJSONString(changeIdList));
        getView().getPageCache().put("undo_adjustment_change_scene", JSONObject.toJSONString(changeSceneList));
    }
}
