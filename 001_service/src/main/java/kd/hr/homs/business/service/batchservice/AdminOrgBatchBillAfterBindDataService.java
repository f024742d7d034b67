/*
 * Fills the batch org change bill form after its data is bound. It makes sure the bill has an id,
 * sets element visibility by bill status, clears every change-scene entry grid and refills each
 * grid from stored homs_batchorgentity rows grouped by change type, then sets tab titles, fixed
 * columns and edit mode. When the org field differs from the org id held in the page cache, it
 * deletes the bill's stored entries and the master data of the orgs those entries added.
 * Visibility calls flag the model as changed, so afterBindData resets that flag last.
 */
package kd.hr.homs.business.service.batchservice;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.FieldTip;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.servicehelper.OrgBatchBillHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.helper.AdminOrgBatchChgHelper;
import kd.hr.homs.business.service.orgbatch.strategy.AdminOrgBatchViewStrategyContext;
import kd.hr.homs.business.service.utils.OrgChgUtil;
import kd.hr.homs.business.service.validcommon.BillEntryHelperEnum;
import kd.hr.homs.common.constants.batchchg.OrgBatchChgBillConstants;

public class AdminOrgBatchBillAfterBindDataService extends AdminOrgBatchBillBaseService{

    public AdminOrgBatchBillAfterBindDataService(IFormView view) {
        super(view);
    }
    /**
     * Columns read for each stored entry; grid values are taken from these properties using the
     * entry field names that BillEntryHelperEnum gives for each change type.
     */
    private static String SELECT_ENTRY_FIELDE = "id, number, adminorg, name, simplename, adminorgtype, parentorg, oriparentorg, establishmentdate, changescene, changetype, changereason, corporateorg, "
            + "changedescription, adminorglayer, adminorgfunction, companyarea, city, workplace, tobedisableflag,org, safetype,safelevel";
    
    /**
     * The id is ensured first because the status lookup, the entry query and the org-change
     * cleanup all filter by bill id. Grids are cleared before they are refilled so that a repeated
     * bind does not add rows next to the ones already shown.
     */
    public void afterBindData(EventObject e) {
    	genBillIdIfNotExist();// 没生成就自己生成
        handleViewElement();
        deleteAllEntryData();// 将分录表格行数据先删除
        updateAllChangeSceneEntry();
        updateAllTabPageText();
        fixColumn();
        pageShowDetail();// 暂存状态或在工作流中打开时设置为编辑状态并隐藏右侧面板
        deleteAddEntryIfChangeOrg();
        changeOrgFiledTip();
        /**
         * setVisible等调用会使界面模型的数据变更标识变为true，这里重置为false
         */
        getModel().setDataChanged(false);
    }

    /**
     * Shows a success-state tip on the org field.
     */
    private void changeOrgFiledTip(){
        FieldTip orgTip = new FieldTip();
        orgTip.setFieldKey("org");
        orgTip.setSuccess(true);
        getView().showFieldTip(orgTip);
    }

    /**
     * On the first bind that sees an org, its id is cached as a string. A later bind with a
     * different org id deletes every stored entry of this bill, clears the grids, shows the
     * no-entry panel, updates the cache and deletes the master data of orgs created by add-type
     * entries. A null org leaves the cache as it is.
     */
    private void deleteAddEntryIfChangeOrg(){
        String orgCache = getView().getPageCache().get("orgCache");
        Object org = getModel().getValue("org");
        if(Objects.isNull(orgCache)){
            if(Objects.nonNull(org)){
                DynamicObject dy = (DynamicObject) org;
                getView().getPageCache().put("orgCache",dy.getLong("id")+"");
            }
        }else{
            if(Objects.nonNull(org)){
                DynamicObject dy = (DynamicObject) org;
                String newId = dy.getLong("id")+"";
                if(!orgCache.equals(newId)) {
                    long billId = getModel().getDataEntity().getLong("id");
                    HRBaseServiceHelper orgChgBillEntryHelper = new HRBaseServiceHelper("homs_batchorgentity");
                    QFilter billIdFilter = new QFilter("billid", "=", billId);
                    // The entries are read before deleteByFilter removes them, because the
                    // add-type org ids are collected from this array afterwards.
                    DynamicObject[] orgChgBillEntryDynArr = orgChgBillEntryHelper.query("id, number, changetype,adminorg", new QFilter[] {billIdFilter});
                    orgChgBillEntryHelper.deleteByFilter(new QFilter[] {billIdFilter});
                    deleteAllEntryData();
                    // For example, stored entries with change types add, add and parent yield the
                    // two adminorg ids of the add entries.
                    List<Long> addOrgIdList = Arrays.stream(orgChgBillEntryDynArr)
                            .filter(dyn -> dyn.getLong("changetype.id") == OrgBatchChgBillConstants.CHANGE_TYPE_ADD.longValue())
                            .map(dyn -> dyn.getLong("adminorg.id")).collect(Collectors.toList());
                    getView().getPageCache().put("orgCache", newId);
                    getView().setVisible(Boolean.TRUE, new String[]{"noentrydata_flex"});
                    // The cache is already updated and the panel shown, so with no add-type
                    // entries nothing else remains to do.
                    if(addOrgIdList.size() == 0){
                        return;
                    }
                    AdminOrgBatchChgHelper.delAddMaster(addOrgIdList);
                }
            }
        }

    }

    /**
     * An id of 0 means none is assigned yet; a generated id is set on the model so that the later
     * queries by billid have a key.
     */
    private void genBillIdIfNotExist() {
        long billId = getModel().getDataEntity().getLong("id");
        if (billId == 0L) {
            // 如果还没有生成billId, 生成 billId
            billId = ORM.create().genLongId("homs_orgbatchchgbill");
            getModel().setValue("id", billId);
        }

    }

    /**
     * 处理视图元素
     * 按单据状态处理相关视图元素可见与否
     */
    private void handleViewElement() {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("homs_orgbatchchgbill");
        DynamicObject dynamicObject = serviceHelper.queryOne("billstatus", new QFilter("id","=",getModel().getDataEntity().getLong("id")));

        // The status of the stored bill is preferred; when no bill with this id is stored, the
        // status on the model is used.
        String billStatus = dynamicObject != null ? dynamicObject.getString("billstatus") : getModel().getDataEntity().getString("billstatus");
        AdminOrgBatchViewStrategyContext.handleViewElementByAuditStatus(billStatus, getView());
    }

    /**
     * Only the model's grid rows are removed; stored homs_batchorgentity rows are untouched.
     */
    private void deleteAllEntryData() {
        Arrays.stream(BillEntryHelperEnum.values()).forEach(entryEum -> {
            getModel().deleteEntryData(entryEum.getEntryName());
        });
    }

    /**
     * 更新所有变更场景的分录
     */
    private void updateAllChangeSceneEntry() {
    	// The entries are read in sequence order, and the long names of all their parent and
    	// original parent orgs are looked up in one call. Then, for each change type, one
    	// TableValueSetter gets its columns and row values and all its rows are created in one
    	// batch.
    	Long billId = getModel().getDataEntity().getLong("id");
        HRBaseServiceHelper batchOrgEntityHelper = new HRBaseServiceHelper("homs_batchorgentity");
        QFilter billIdFilter = new QFilter("billid", "=", billId);
        DynamicObject[] batchOrgEntryEntityDynArr = batchOrgEntityHelper.query(SELECT_ENTRY_FIELDE, new QFilter[] {billIdFilter}, "sequence asc");
        Map<Long, String> orgId4LongNameMap = getOrgBoId4LongNameMap(batchOrgEntryEntityDynArr);

        // Each change type fills its own grid, so the order in which the groups are visited does
        // not affect the result.
        Map<Long, List<DynamicObject>> changeTypeForBillDynMap = setTabApVisibleAndReturnChangeSceneColl(batchOrgEntryEntityDynArr);
        for(Map.Entry<Long, List<DynamicObject>> longListEntry : changeTypeForBillDynMap.entrySet()) {
        	Long changeTypeId = longListEntry.getKey();
        	List<String> entryFields = BillEntryHelperEnum.getEntryListByChangeType(changeTypeId);
        	TableValueSetter tableValueSetter = new TableValueSetter();
        	String prefix = setTableValueSetterField(changeTypeId, entryFields, tableValueSetter);
            setTableValueSetterValue(longListEntry, entryFields, tableValueSetter, prefix, orgId4LongNameMap);
            batchCreateNewEntryRow(tableValueSetter, prefix);
        }
        // The no-entry panel is only hidden here; showing it is left to the org-change cleanup.
        if(batchOrgEntryEntityDynArr.length > 0){
            getView().setVisible(Boolean.FALSE, new String[]{"noentrydata_flex"});
        }
    }

    

    /**
     * 按变更场景设置tab页可见与否以及填充变更场景Collection数据结构
     * 
     * @param batchOrgEntryEntityDynArr
     * @return
     */
    private Map<Long, List<DynamicObject>> setTabApVisibleAndReturnChangeSceneColl(
            DynamicObject[] batchOrgEntryEntityDynArr) {
        // With no entries all four tabs are hidden, and the empty map makes the caller's loop do
        // nothing.
        if (HRArrayUtils.isEmpty(batchOrgEntryEntityDynArr)) {
            getView().setVisible(Boolean.FALSE, new String[] {"tabpageap_add"});
            getView().setVisible(Boolean.FALSE, new String[] {"tabpageap_parent"});
            getView().setVisible(Boolean.FALSE, new String[] {"tabpageap_info"});
            getView().setVisible(Boolean.FALSE, new String[] {"tabpageap_disable"});
            return Maps.newHashMap();
        } else {
        	return setVisibleByChangeScene(batchOrgEntryEntityDynArr);
        }
    }
    
    /**
     * Columns are registered in entry field order: id keeps its name, and every other field gets
     * the change type's prefix, so prefix parent with field name gives parent_name. The add grid
     * gets an extra add_adminorg column, filled per row in setTableValueSetterValue.
     */
    private String setTableValueSetterField(Long changeSceneId, List<String> entryFields, TableValueSetter tableValueSetter) {
        String prefix = BillEntryHelperEnum.getPrefixByChangeTypeId(changeSceneId);
        entryFields.forEach(entryField -> {
            if ("id".equals(entryField)) {
                tableValueSetter.addField(entryField);
            } else {
                tableValueSetter.addField(spliceTwoStringByUnderLine(prefix, entryField));
            }
        });
        if ("add".equals(prefix)) {
            tableValueSetter.addField(spliceTwoStringByUnderLine(prefix, "adminorg"));
        }
        return prefix;
    }
    
    private void setTableValueSetterValue(Map.Entry<Long, List<DynamicObject>> changeTypeDynObjList, List<String> entryFields,
    		TableValueSetter tableValueSetter, String prefix, Map<Long, String> orgId4LongNameMap) {
        List<DynamicObject> batchOrgEntryEntityDynList = changeTypeDynObjList.getValue();
        // The row index i is the position within this change type's list, which keeps the query's
        // sequence order because groupingBy keeps encounter order within each group.
        for (int i = 0; i < batchOrgEntryEntityDynList.size(); i++) {
        	for (String entryField : entryFields) {
                switch (entryField) {
                    case "id":
                        tableValueSetter.set("id", batchOrgEntryEntityDynList.get(i).get("id"), i);
                        break;
                    // In the parent grid this column shows the original parent's long name; in
                    // every other grid it shows the current parent's long name.
                    case "oriparentorg_name":
                        if ("parent".equals(prefix)) {
                            Long oriParentOrgId = HRDyObjectPropUtil.getIdLongObject(batchOrgEntryEntityDynList.get(i).getDynamicObject("oriparentorg"));
                            tableValueSetter.set(spliceTwoStringByUnderLine(prefix, entryField),
                            		orgId4LongNameMap.get(oriParentOrgId), i);
                        } else {
                            Long parentOrgId = HRDyObjectPropUtil.getIdLongObject(batchOrgEntryEntityDynList.get(i).getDynamicObject("parentorg"));
                            tableValueSetter.set(spliceTwoStringByUnderLine(prefix, entryField),
                            		orgId4LongNameMap.get(parentOrgId), i);
                        }
                        break;
                    case "parentorg_name":// 单独处理变更后的上级组织名
                        Long parentOrgId = HRDyObjectPropUtil.getIdLongObject(batchOrgEntryEntityDynList.get(i).getDynamicObject("parentorg"));
                        tableValueSetter.set(spliceTwoStringByUnderLine(prefix, entryField),
                        		orgId4LongNameMap.get(parentOrgId), i);
                        break;
                    default:
                        // Reference values are stored as their id through getValue; plain values
                        // are stored as read.
                        tableValueSetter.set(spliceTwoStringByUnderLine(prefix, entryField), getValue(batchOrgEntryEntityDynList.get(i).get(entryField)), i);
                        break;
                }
        	}
        	// Each add row also gets the adminorg id in the extra column registered in
        	// setTableValueSetterField.
        	if ("add".equals(prefix)) {
                tableValueSetter.set(spliceTwoStringByUnderLine(prefix, 
                		"adminorg"), batchOrgEntryEntityDynList.get(i).getLong("adminorg.id"), i);
            }
        }
    }
    
    private Map<Long, String> getOrgBoId4LongNameMap(DynamicObject[] batchOrgEntryEntityDynArr) {
        Set<Long> idSet = getId2BoIdForPrarentOrgMap(batchOrgEntryEntityDynArr);
        // Long names are looked up as of the modifytime of the bill in the view returned by
        // OrgChgUtil.getView, and the result is keyed by org id.
        Date modifyTime = OrgChgUtil.getView(getView()).getModel().getDataEntity().getDate("modifytime");
        return OrgBatchBillHelper.getOrgLongNameByFid(idSet, modifyTime);
    }

    /**
     * 获得需要查询长名称的上级组织、原上级组织id集合
     *
     */
    private Set<Long> getId2BoIdForPrarentOrgMap(DynamicObject[] batchOrgEntryEntityDynList) {
        // Each entry contributes at most two ids, hence the capacity; the set keeps a parent
        // shared by several entries only once.
        Set<Long> idSet = Sets.newHashSetWithExpectedSize(2 * batchOrgEntryEntityDynList.length);
        for (DynamicObject batchOrgEntryEntityDyn : batchOrgEntryEntityDynList) {
            if (Objects.nonNull(batchOrgEntryEntityDyn.getDynamicObject("parentorg"))) {
                idSet.add(batchOrgEntryEntityDyn.getLong("parentorg.id"));
            }
            if (Objects.nonNull(batchOrgEntryEntityDyn.getDynamicObject("oriparentorg"))) {
                idSet.add(batchOrgEntryEntityDyn.getLong("oriparentorg.id"));
            }
        }
        return idSet;
    }

    private Long getBoIdLongObject(DynamicObject dy) {
        return null == dy ? null : dy.getLong("boid");
    }

    private String spliceTwoStringByUnderLine(String oneString, String otherString) {
        return oneString + "_" + otherString;
    }

    /**
     * For example, an adminorgtype reference becomes its id, while a string or a date is returned
     * unchanged.
     */
    private Object getValue(Object object) {
        if (object instanceof DynamicObject) {
            return ((DynamicObject) object).get("id");
        }
        return object;
    }

    private Map<Long, List<DynamicObject>> setVisibleByChangeScene(DynamicObject[] batchOrgEntryEntityDyns) {
    	// Rows are grouped by changetype.id. Only change types that occur get a setVisible call;
    	// tabs of absent types keep their previous visibility.
    	Map<Long, List<DynamicObject>> changeTypeForBillDynMap = Arrays.stream(batchOrgEntryEntityDyns)
                .collect(Collectors.groupingBy(dyn -> dyn.getLong("changetype.id")));
        for (Map.Entry<Long, List<DynamicObject>> entry : changeTypeForBillDynMap.entrySet()) {
            Long changeScene = entry.getKey();
            List<DynamicObject> entryEntityList = entry.getValue();
            boolean visibleFlag = entryEntityList != null && entryEntityList.size() > 0;
            getView().setVisible(visibleFlag, new String[] { getTabPageApFlagByChangeScene(changeScene) });
        }
        
        return changeTypeForBillDynMap;
    }

    /**
     * 按变更场景获取tab页的容器key，使其设置可见与否
     *
     * @param changeScene
     * @return
     */
    private String getTabPageApFlagByChangeScene(long changeScene) {
        // Any id other than add, parent or info maps to the disable tab.
        if (OrgBatchChgBillConstants.CHANGE_SCENE_ADD.equals(changeScene)) {
            return "tabpageap_add";
        } else if(OrgBatchChgBillConstants.CHANGE_SCENE_PARENT.equals(changeScene)) {
            return "tabpageap_parent";
        } else if(OrgBatchChgBillConstants.CHANGE_SCENE_INFO.equals(changeScene)) {
            return "tabpageap_info";
        } else {
            return "tabpageap_disable";
        }
    }

    /**
     * Rows are created between beginInit and endInit on the model, then the grid named
     * entryentity_ plus the prefix (for example entryentity_add) is refreshed so the view shows
     * the new rows.
     */
    private void batchCreateNewEntryRow(TableValueSetter tableValueSetter, String prefix) {
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        model.beginInit();
        model.batchCreateNewEntryRow(spliceTwoStringByUnderLine("entryentity", prefix), tableValueSetter);
        model.endInit();
        getView().updateView(spliceTwoStringByUnderLine("entryentity", prefix));
    }

    private void updateAllTabPageText() {
        // Collecting into a set means an operate key shared by several enum values sets its tab
        // only once.
        Set<String> operateKeySet = Arrays.stream(BillEntryHelperEnum.values()).map(BillEntryHelperEnum::getOperateKey).collect(Collectors.toSet());
        operateKeySet.forEach(opKey -> {
            AdminOrgBatchChgHelper.setTabPageTextAndVisible(opKey, getView());
        });
    }

    private void fixColumn() {
        BillEntryHelperEnum.getAllEntryName().forEach(entry -> {
            EntryGrid entryGrid = getView().getControl(entry);
            // Grid names must contain an underscore: entryentity_add yields the prefix add.
            String prefix = entry.split("_")[1];
            entryGrid.setColumnProperty("operationcolumnap" + "_" + prefix, "isFixed", true);
            entryGrid.setColumnProperty("operationdetail" + "_" + prefix, "isFixed", true);
            // The add grid pins its number and name columns; every other grid pins its adminorg
            // column.
            if(HRStringUtils.equals(prefix, "add")) {
                entryGrid.setColumnProperty(prefix + "_number", "isFixed", true);
                entryGrid.setColumnProperty(prefix + "_name", "isFixed", true);
            } else {
                entryGrid.setColumnProperty(prefix + "_adminorg", "isFixed", true);
            }
        });
    }

    private void pageShowDetail() {
    	String billStatus = getModel().getDataEntity().getString("billstatus");
    	/**
         * 父页面为工作流页面时，视为在工作流中打开
         */
    	IFormView parentView = getView().getParentView();
        // Status A, or a parent view whose entity id contains wf_, switches the form to edit mode
        // and hides the right panel.
        if ("A".equals(billStatus) || (null != parentView && parentView.getEntityId().contains("wf_"))) {
            getView().setStatus(OperationStatus.EDIT);
            SplitContainer splitContainerAp = this.getView().getControl("splitcontainerap");
            splitContainerAp.hidePanel(SplitDirection.right, true);
        }
    }

}
