/*
 * Loads one existing administrative organisation, whose id arrives as the "selectRowId" custom
 * parameter, into a fast-change form: the main info group, the company, team and department
 * groups, and a cooperation-relation entry grid. The page cache links the event handlers:
 * "orgBoid" is stored on load and read when the type picker opens, and "isChangeOrgType" is set to
 * "true" by beforeF7Select and consumed by propertyChanged. A type change therefore runs in a set
 * order: pick through F7, then propertyChanged asks for confirmation if the standard type differs,
 * then confirmCallBack applies the new type or restores the old one. Deleting cooperation rows
 * also goes through a confirmation, with callback id "del_row".
 */
package kd.hr.homs.formplugin.web.adminorg;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.servicehelper.OrgBatchBillHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.homs.business.service.helper.AdminOrgBatchChgHelper;
import kd.hr.homs.business.service.helper.AdminOrgFastChgHelper;
import kd.hr.homs.common.constants.batchchg.OrgBatchChgBillConstants;

/**
 * Form plugin that listens for toolbar clicks and for base-data pickers opening; the extra
 * interface contributes no members that are used directly in this class.
 */
public class AdminorgFastChgInfoBillPlugin extends AbstractFormPlugin implements ClickListener, BeforeF7SelectListener, OrgBatchChgBillConstants {

    /**
     * 绑定数据前初始化表单的锚点及信息组
     *
     * @param e 事件对象
     */
    @Override
    public void beforeBindData(EventObject e) {
        // Runs before afterBindData, so the anchors and info groups exist before afterBindData
        // fills in values and hides anchors by org type.
        super.beforeBindData(e);
        // 给表单上的锚点、信息组、子信息组的值以及锚点变化后的事件处理赋值(显示隐藏)
        AdminOrgFastChgHelper.getBUFieldItemInfo(this.getView());
    }

    @Override
    public void afterBindData(EventObject e) {
        // The caller must pass "selectRowId"; if it is absent, toString throws, and a non-numeric
        // value makes Long.valueOf throw NumberFormatException.
        super.afterBindData(e);
        // 获取点击快速变更行政组织主页面的行政组织行下ID
        String orgIdStr = getView().getFormShowParameter().getCustomParam("selectRowId").toString();
        Long orgId = Long.valueOf(orgIdStr);
        setOrgInfoToPage(orgId);
        AdminOrgFastChgHelper.setChangeScence(this.getModel());
        // Reset last, because every setValue during loading marks the model dirty and the form
        // would otherwise open as already edited.
        this.getModel().setDataChanged(false);
    }

    /**
     * [页面赋值]
     * 从行政组织信息下取出行政组织信息赋值到页面上
     *
     * @param orgId 行政组织ID
     */
    private void setOrgInfoToPage(Long orgId) {
        //初始化组织标志位为false
        getPageCache().put("isChangeOrgType", "false");
        // The org record must carry an admin org type, because its standard type id is read
        // straight away to choose which anchors are shown.
        DynamicObject orgMasterInfo = AdminOrgFastChgHelper.getOrgDyById(orgId);
        DynamicObject orgType = orgMasterInfo.getDynamicObject("adminorgtype");
        Long adminorgtypestd = orgType.getLong("adminorgtypestd.id");
        //boid-缓存第二次用
        getPageCache().put("orgBoid", orgMasterInfo.getLong("boid") + "");
        // 根据组织类型控制锚点显示
        AdminOrgFastChgHelper.getAnchorItemsByBillType(adminorgtypestd, this.getView());
        // The boid, not the org id, is the key for the department, company, team and cooperation
        // lookups below, and its cached string copy is compared with the root org id when the type
        // picker opens.
        long orgBoId = orgMasterInfo.getLong("boid");
        //查询当前有效版本组织挂载的部门
        DynamicObject orgDeptInfo = AdminOrgBatchChgHelper.getDepartment(orgBoId);
        //查询当前有效版本组织挂载的公司
        DynamicObject orgCompanyInfo = AdminOrgBatchChgHelper.getCompany(orgBoId);
        //查询当前有效版本组织挂载的团队
        DynamicObject orgGroupInfo = AdminOrgBatchChgHelper.getGroup(orgBoId);
        //查询全部生效中的协作关系
        DynamicObject[] orgCoopInfoArr = AdminOrgBatchChgHelper.getOldOrgCoopArr(orgBoId);
        //显示协作关系
        setCoopInfo(orgCoopInfoArr);

        // 将行政组织的信息赋值到页面上来
        // 设置行政组织信息组的信息
        this.getModel().setValue("adminorg", orgId);
        this.getModel().setValue("org", orgMasterInfo.get("org"));
        this.getModel().setValue("adminorgtype", orgMasterInfo.getLong("adminorgtype.id"));
        // The parent id is stored only after AdminOrgBatchChgHelper.getHisId maps it, while
        // parentorg_name uses the raw parent id and today's date to build the long name.
        this.getModel().setValue("parentorg", AdminOrgBatchChgHelper.getHisId(orgMasterInfo.getLong("parentorg.id")));
        this.getModel().setValue("name", orgMasterInfo.get("name"));
        this.getModel().setValue("number", orgMasterInfo.get("number"));
        this.getModel().setValue("simplename", orgMasterInfo.getLocaleString("simplename"));
        this.getModel().setValue("parentorg_name", OrgBatchBillHelper.getOrgLongName(orgMasterInfo.getLong("parentorg.id"), new Date()));
        this.getModel().setValue("establishmentdate", orgMasterInfo.get("establishmentdate"));
        this.getModel().setValue("corporateorg", orgMasterInfo.get("corporateorg"));
        this.getModel().setValue("tobedisableflag", orgMasterInfo.get("tobedisableflag"));
        this.getModel().setValue("tobedisabledate", orgMasterInfo.get("tobedisabledate"));
        this.getModel().setValue("adminorglayer", orgMasterInfo.get("adminorglayer.id"));
        this.getModel().setValue("adminorgfunction", orgMasterInfo.get("adminorgfunction"));
        this.getModel().setValue("belongcompany", orgMasterInfo.get("belongcompany"));
        this.getModel().setValue("companyarea", orgMasterInfo.get( "companyarea"));
        this.getModel().setValue("city", orgMasterInfo.get("city"));
        this.getModel().setValue("workplace",orgMasterInfo.get("workplace"));
        this.getModel().setValue("detailaddress",orgMasterInfo.get("detailaddress"));
        // A sort index outside 1..99999 is replaced by one derived from the sibling orgs; see
        // getOrgIndex.
        this.getModel().setValue("index",getOrgIndex(orgMasterInfo.getInt("index"),orgMasterInfo));
        this.getModel().setValue("description",orgMasterInfo.get("description"));
        this.getModel().setValue("positioning",orgMasterInfo.get("positioning"));
        this.getModel().setValue("mainduty",orgMasterInfo.get("mainduty"));
        this.getModel().setValue("safelevel",orgMasterInfo.get("safelevel"));
        this.getModel().setValue("safetype",orgMasterInfo.get("safetype"));
        this.getModel().setValue("safedescription",orgMasterInfo.get("safedescription"));

        // 设置公司信息组的信息
        if (orgCompanyInfo != null) {
            this.getModel().setValue("companytype", orgCompanyInfo.get("companytype"));
            this.getModel().setValue("industrytype", orgCompanyInfo.get("industrytype"));
        }else{
            // Cleared explicitly when the org has no company record, so the company group shows
            // empty rather than keeping earlier values.
            this.getModel().setValue("companytype", null);
            this.getModel().setValue("industrytype", null);
        }
        // 设置团队信息组的信息
        if (orgGroupInfo != null) {
            this.getModel().setValue("groupvision", orgGroupInfo.get("groupvision"));
            this.getModel().setValue("groupmission", orgGroupInfo.get("groupmission"));
        }else{
            this.getModel().setValue("groupvision", null);
            this.getModel().setValue("groupmission", null);

        }
        // 设置部门信息组的信息
        if (orgDeptInfo != null) {
            this.getModel().setValue("departmenttype", orgDeptInfo.get("departmenttype"));
        }else {
            this.getModel().setValue("departmenttype", null);
        }
    }

    //显示协作关系
    private void setCoopInfo(DynamicObject[] orgCoopInfoArr) {
        // The array must not be null. When it is empty, nothing is added, but the dirty flag below
        // is still reset.
        if (orgCoopInfoArr.length > 0) {
            // Columns are declared in the same order as the values in each row array: relation
            // type id, cooperating org id, source relation id.
            TableValueSetter vs = new TableValueSetter();
            // 设置表单标识
            vs.addField("coopreltyp");
            vs.addField("cooporgteam");
            vs.addField("cooprelid");
            for (DynamicObject coop : orgCoopInfoArr) {
                // 设置数据，跳过类型为1010的协作关系
                if (coop.getLong("coopreltype.id") != 1010L){
                    Object[] data = new Object[]{coop.getDynamicObject("coopreltype") != null ? coop.getLong("coopreltype.id") : null,
                            coop.getDynamicObject("cooporgteam") != null ? coop.getLong("cooporgteam.id") : null,
                            coop.get("id")};
                    vs.addRow(data);
                }
            }
            AbstractFormDataModel model = (AbstractFormDataModel) getModel();
            // The rows are created in bulk between beginInit and endInit, in init mode. updateView
            // then repaints the grid with the new rows.
            model.beginInit();
            model.batchCreateNewEntryRow("cooprelentryentity",vs);
            model.endInit();
            getView().updateView("cooprelentryentity");
        }
        this.getModel().setDataChanged(false);
    }

    //获取组织升序号 1-99999
    private int getOrgIndex(Integer index,DynamicObject orgMasterInfo) {
        // Only an index outside 1..99999 is recomputed. Because getInt returns a primitive, the
        // null check never matches here.
        if (index == null || index < 1 || index > 99999){
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgdetail");
            // 去重-同父级组织同序号
            QFilter qFilter = new QFilter("parentorg", "=", orgMasterInfo.getLong("parentorg.id"))
                    .and("id", "!=", orgMasterInfo.getLong("id"))
                    .and("iscurrentversion", "=", "1");
            DynamicObjectCollection dynamicObjects = serviceHelper.queryOriginalCollection("id,parentorg.id,index", qFilter.toArray());
            // The result ends as one more than the largest sibling index, whatever the loop order.
            // Example: siblings 3, 7, 5 give 1→4, then 4→8, and 5 leaves it at 8. With no siblings
            // the result is 1.
            index = 1;
            if (!CollectionUtils.isEmpty(dynamicObjects)) {
                for (DynamicObject dy :dynamicObjects) {
                    //升序号不重复
                    if (dy.getInt("index") >= index && index < 100000){
                        index = dy.getInt("index") + 1;
                    }
                }
            }
        }
        return  index;
    }

    /**
     * 字段值改变事件
     *
     * @param changedArgs 值改变参数
     */
    @Override
    public void propertyChanged(PropertyChangedArgs changedArgs) {
        // 获取发生变化的字段
        String fieldKey = changedArgs.getProperty().getName();
        // Only the admin org type field has a handler; changes to other fields are ignored here.
        switch (fieldKey) {
            case "adminorgtype":
                adminOrgTypeChanged(changedArgs);
                break;
            default:
        }
    }

    /**
     * Click events come from the "advcontoolbarap" toolbar registered in registerListener. Only
     * "tb_del" is handled, and the actual removal waits for the "del_row" confirmation.
     */
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if ("tb_del".equals(evt.getItemKey())) {
            EntryGrid cooprelEntryGrid = this.getView().getControl("cooprelentryentity");
            int length = cooprelEntryGrid.getSelectRows().length;
            if (length > 0) {
                //弹窗确认
                ConfirmCallBackListener deleteEntryCallBackListener = new ConfirmCallBackListener("del_row", this);
                // The number of selected rows is substituted into the prompt's %s placeholder.
                this.getView().showConfirm(ResManager.loadKDString("你已选中%s条记录，删除后将不可恢复，是否继续？", "AdminorgFastChgPlugin_0", "odc-homs-formplugin", new Object[]{length}), MessageBoxOptions.OKCancel, deleteEntryCallBackListener);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请选中一行再进行操作", "AdminorgFastChgPlugin_4", "odc-homs-formplugin", new Object[0]));
            }
        }
    }

    //编辑行政组织类型，确认切换事件
    private void adminOrgTypeChanged(PropertyChangedArgs changedArgs) {
        //通过标志位判断是否切换组织类型，暂不支持从下拉输入的修改
        if ("true".equals(getPageCache().get("isChangeOrgType"))){
            // The flag is cleared before any setValue below or in confirmCallBack, so the
            // propertyChanged those calls fire again does not open a second confirmation.
            getPageCache().put("isChangeOrgType", "false");
            //修改后获取组织类型
            DynamicObject newValue = (DynamicObject) changedArgs.getChangeSet()[0].getNewValue();
            //新值为空时恢复原值
            if (newValue == null) {
                // A cleared type is put back to the old value without asking. The flag is already
                // false, so this re-entry does nothing.
                this.getModel().setValue("adminorgtype",changedArgs.getChangeSet()[0].getOldValue());
                return;
            }
            //修改前获取组织类型
            DynamicObject orgType = (DynamicObject) changedArgs.getChangeSet()[0].getOldValue();
            //比较修改前后是否同级，是否需要弹出确认提示框
            if (orgType == null || orgType.getLong("adminorgtypestd.id") != newValue.getLong("adminorgtypestd.id")) {
                //原组织类型的id，取消时回调中用于还原
                Long orgTypeOld =  orgType != null ? orgType.getLong("id") : 0;
                //字段确认回调监听器
                ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("adminorgtype", this);
                //弹出确认提示框
                getView().showConfirm(ResManager.loadKDString("切换行政组织类型后，可能会导致本组织及其下级组织的所属公司发生变化，是否确定继续？", "AdminOrgBatchBasePlugin_0", "odc-homs-formplugin", new Object[0]),
                        "", MessageBoxOptions.OKCancel, ConfirmTypes.Default,confirmCallBackListener,null,String.valueOf(orgTypeOld));
            }
        }
    }

    /**
     * 切换行政组织类型时候的变化
     *
     * @param orgType 组织类型id
     */
    private void setOrgTypeInfo(int orgType) {
        // Receives the standard type id of the newly chosen org type, not the org type's own id.
        AdminOrgBatchChgHelper.anchorCtlByType(orgType, this.getView());
        AdminOrgBatchChgHelper.setOrgInfoViewByType((long) orgType, this.getView());
        // Company, team and department fields are cleared because they belonged to the groups
        // shown for the previous type.
        this.getModel().setValue("companytype", null);
        this.getModel().setValue("industrytype", null);
        this.getModel().setValue("groupvision", null);
        this.getModel().setValue("groupmission", null);
        this.getModel().setValue("departmenttype", null);
    }

    /**
     * 确认弹框返回结果事件
     *
     * @param event 返回结果事件
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        int result = event.getResult().getValue();
        this.getView().getFormShowParameter();
        // 点击确认按钮时
        switch (event.getCallBackId()) {
            case "adminorgtype":
                if (result == MessageBoxResult.Yes.getValue()) {
                    // 改了组织类型
                    setOrgTypeInfo(this.getModel().getDataEntity().getDynamicObject("adminorgtype").getInt("adminorgtypestd.id"));
                    //设置所属公司，改变组织类型后，清空并处理
                    AdminOrgFastChgHelper.setBelongCompany(this.getView());
                } else {
                    // 点击取消按钮时则设置组织类型值为原值
                    long orgTypeId = Long.parseLong(event.getCustomVaule());
                    this.getModel().setValue("adminorgtype", orgTypeId == 0 ? null : orgTypeId);
                }
                break;
            case "del_row":
                // 点击确认按钮时
                if (event.getResult().getValue() == MessageBoxResult.Yes.getValue()) {
                    // The selection is read again when the user confirms, not taken from the
                    // moment the prompt opened.
                    EntryGrid strategyEntryGrid = this.getView().getControl("cooprelentryentity");
                    int[] rows = strategyEntryGrid.getSelectRows();
                    this.getModel().deleteEntryRows("cooprelentryentity", rows);
                }
                break;
            default:
        }
    }

    /**
     * 注册插件监听
     *
     * @param e event对象
     */
    @Override
    public void registerListener(EventObject e) {
        // Each picker registered here is handled in beforeF7Select; the toolbar registration
        // routes tb_del to itemClick.
        super.registerListener(e);
        // F7 选择前事件
        BasedataEdit city = this.getView().getControl("city");
        city.addBeforeF7SelectListener(this);
        // F7 选择前事件
        BasedataEdit orgType = this.getView().getControl("adminorgtype");
        orgType.addBeforeF7SelectListener(this);

        // F7 选择前事件
        BasedataEdit cooporgteam = this.getView().getControl("cooporgteam");
        cooporgteam.addBeforeF7SelectListener(this);
        this.addItemClickListeners("advcontoolbarap");
        // F7 选择前事件
        BasedataEdit coopreltyp = this.getView().getControl("coopreltyp");
        coopreltyp.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // 获取发生变化的字段
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        switch (fieldKey) {
            case "adminorgtype":
                //获取根节点的id
                long rootId = ((DynamicObject) this.getModel().getValue("org")).getLong("id");
                String orgBoid = getPageCache().get("orgBoid");
                if (orgBoid.equals(rootId +"")) {
                    List<Long> adminArgType = new ArrayList<>();
                    adminArgType.add(1010L);
                    adminArgType.add(1020L);
                    beforeF7SelectEvent.getCustomQFilters().add(new QFilter("adminorgtypestd.id", "in", adminArgType));
                }
                //编辑行政组织时候监听
                getPageCache().put("isChangeOrgType", "true");
                break;
            case "city":
                beforeF7SelectEvent.getFormShowParameter().setCaption(ResManager.loadKDString("所在城市", "AdminorgFastChgPlugin_10", "odc-homs-formplugin", new Object[0]));
                DynamicObject compantarea = this.getModel().getDataEntity().getDynamicObject("companyarea");
                // Cities are filtered by the chosen country only when one is set.
                // setCustomQFilters replaces any filters already on the event.
                if (compantarea != null && compantarea.getLong("id") != 0) {
                    QFilter qFilter = new QFilter("country", "=", compantarea.getLong("id"));
                    List<QFilter> qFilters = new ArrayList<>();
                    qFilters.add(qFilter);
                    beforeF7SelectEvent.setCustomQFilters(qFilters);
                }
                break;
            case "cooporgteam":
                beforeF7SelectEvent.getFormShowParameter().setCaption(ResManager.loadKDString("协作组织", "AdminorgFastChgPlugin_6", "odc-homs-formplugin", new Object[0]));
                break;
            case "coopreltyp":
                //过滤出固定数据类型的协作关系类型
                setCoopTypeFilter(beforeF7SelectEvent);
                break;
            default:
        }
    }

    /**
     * 协作关系类型过滤：排除1010及协作关系分录中已选的类型
     * @param beforeF7SelectEvent
     */
    private void setCoopTypeFilter(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Allows only relation types whose orgteamtype values include 1010. The id list then
        // excludes type 1010 itself and every type already chosen in the entry, so one type cannot
        // appear in two rows.
        QFilter coopreltypQf = new QFilter("orgteamtype.fbasedataid", "in", 1010);
        List<Long> typeIds = new ArrayList<>();
        typeIds.add(1010L);
        beforeF7SelectEvent.getCustomQFilters().add(coopreltypQf);
        // Reads the entry from the full data entity, so rows added or edited on the page count
        // toward the exclusion list.
        DynamicObjectCollection dynamicObjects = this.getModel().getDataEntity(true).getDynamicObjectCollection("cooprelentryentity");
        if (!CollectionUtils.isEmpty(dynamicObjects)) {
            dynamicObjects.forEach(dynamicObject -> {
                if (dynamicObject != null && dynamicObject.getDynamicObject("coopreltyp") != null) {
                    typeIds.add(dynamicObject.getLong("coopreltyp.id"));
                }
            });
        }
        beforeF7SelectEvent.getCustomQFilters().add(new QFilter("id", "not in", typeIds));
    }
}
