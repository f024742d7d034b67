/*
 * Handles what comes back when a popup opened from the batch administrative-organization change
 * bill closes, and writes that result into the bill's entry grids for added orgs, info changes,
 * parent changes and disables. closedCallBack routes each action id to one handler. Most handlers
 * either query the selected orgs or read the popup's returned rows, fill a TableValueSetter whose
 * field order matches its addRow order, and then insert the rows between beginInit and endInit
 * before calling updateView. Afterwards, setFieldEnable and the tab helpers adjust the new rows,
 * and for the non-list layout the tree or chart is refreshed. State shared through the page cache
 * ("isList", "parentId", "lastTimeAddEntryId") and through the bill's modifytime links the
 * handlers; modifytime fixes which dated long name is shown for parent orgs.
 */
package kd.hr.homs.business.service.batchservice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.servicehelper.OrgBatchBillHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.helper.AdminOrgBatchChgHelper;
import kd.hr.homs.business.service.helper.AdminOrgMagicHelper;
import kd.hr.homs.business.service.utils.OrgChgUtil;
import kd.hr.homs.business.service.validcommon.BillEntryHelperEnum;
import kd.hr.homs.common.constants.batchchg.OrgBatchChgBillConstants;

/**
 * Service the bill form hands its closed-callback events to; every model and view access goes
 * through the form view given to the base service, so one instance serves one bill form.
 */
public class AdminOrgBatchBillClosedCallBackService extends AdminOrgBatchBillBaseService {

    /**
     * Plugin name that openAddOrgPage registers as the receiver of the "add_org" close callback;
     * it stays null until setPluginName is called, so the owner must set it before a "select_type"
     * callback can open the add form.
     */
    private String pluginName;

    public String getPluginName() {
        return pluginName;
    }

    public void setPluginName(String pluginName) {
        this.pluginName = pluginName;
    }

    /**
     * Keeps the bill form view in the base service; every handler below reads the bill model and
     * page cache and refreshes grids through it.
     */
    public AdminOrgBatchBillClosedCallBackService(IFormView view) {
        super(view);
    }

    /**
     * Dispatches on the popup's action id. A switch on a String throws NullPointerException for a
     * null id, and any id not listed falls through to default and changes nothing.
     */
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            // "add_org" is the callback that openAddOrgPage registers, so this branch runs each
            // time the add form closes, with or without return data; the add grid is rebuilt from
            // stored rows every time.
            case "add_org":
                // 在新增分录中添加新增组织的需要信息
                updateAddEntryEntity();
                // 设置调整原因的可编辑性
                setFieldEnable("add");
                // Runs after the rebuild and after setFieldEnable, so the tab helpers see the
                // freshly loaded add rows.
                AdminOrgBatchChgHelper.setTabPageTextAndVisible("add", this.getView());
                // Called after the add grid has been rebuilt, so the helper works from its current
                // contents when deciding which entry to activate.
                AdminOrgBatchChgHelper.activeHasDataEntryAfterDelete("add", this.getView());
                // The cached "isList" value "0" marks the non-list layout; only there is the
                // partial refresh of the org view done, matching the check in openAddOrgPage.
                if (HRStringUtils.equals("0", getView().getPageCache().get("isList"))) {
                    Object returnData = closedCallBackEvent.getReturnData();
                    if (returnData != null) {
                        // The return value is turned into text and parsed with Long.valueOf, so it
                        // must be a numeric id; anything else throws NumberFormatException.
                        AdminOrgMagicHelper.refreshPartOfView(getView(), Collections.singletonList(Long.valueOf(returnData.toString())), actionId, "update");
                    }
                }
                // 如果弹窗回调时lastTimeAddEntryId有值，就再次执行新增
                Object lastTimeAddOrgId = getView().getPageCache().get("lastTimeAddEntryId");
                // While "lastTimeAddEntryId" is still cached, the "add" operation is invoked again
                // and another add cycle starts; openAddOrgPage removes the key when the type
                // picker closes without a choice, which ends the repeat.
                if (lastTimeAddOrgId != null) {
                    this.getView().invokeOperation("add");
                }
                break;
            case "infochg":
                // 当点击确定的时候
                if (null != closedCallBackEvent.getReturnData()) {
                    // Adds the orgs picked in the info-change selector as new info rows.
                    infoChgF7Return(closedCallBackEvent);
                }
                break;
            case "disable":
                // 当点击确定的时候
                if (null != closedCallBackEvent.getReturnData()) {
                    // Adds the orgs picked in the disable selector as new disable rows.
                    disableF7Return(closedCallBackEvent);
                }
                break;
            case "select_type":
                // 根据选择的行政组织类型打开新增页面
                openAddOrgPage(closedCallBackEvent);
                break;
            case "parent":
                if (null != closedCallBackEvent.getReturnData()) {
                    // selectOrgRow回调后插入entryEntity
                    entryEntityF7Return(closedCallBackEvent);
                }
                break;
            case "entryentity_parent":
                // 编辑弹窗返回数据后处理并刷新视图
                saveReturn(closedCallBackEvent.getReturnData(), "entryentity_parent");
                if (HRStringUtils.equals("0", getView().getPageCache().get("isList"))) {
                    // tree刷新
                    AdminOrgMagicHelper.refreshOrgCubeView(getView(), "parent_chg", "update");
                }
                break;
            case "entryentity_info":
                // Same update-or-insert as the branch above, but without the tree refresh.
                saveReturn(closedCallBackEvent.getReturnData(), "entryentity_info");
                break;
            case "add_orgDisable":
                // Returned disable entries update existing disable rows by org or are added as new
                // ones.
                addOrgDisableEntity(closedCallBackEvent);
                break;
            case "add_orgParent":
                // Parent edits may also turn rows into info changes, so this path touches the
                // info, parent and add grids.
                updateOrgParentEntity(closedCallBackEvent);
                break;
            case "add_orgInfo":
                // Saves an edited info row and reloads the add grid, whose parent names can depend
                // on it.
                addOrgInfoEntity(closedCallBackEvent);
                break;
            default:
                break;
        }
    }

    /**
     * description: 将弹窗的新增行政组织添加进分录实体
     *
     */
    private void updateAddEntryEntity() {
        // Reads the add-type change rows stored for this bill, which the add form saves into
        // homs_batchorgentityadd; the grid shows these stored rows, not anything held in the
        // popup.
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("homs_batchorgentityadd");
        String selectSql = "id,number,name,simplename,adminorgtype,parentorg,establishmentdate,corporateorg," +
                "changescene,changereason,changedescription,adminorglayer,adminorgfunction,companyarea," +
                "city,workplace,adminorg,org,safelevel,safetype";
        // The bill id together with the add change type selects exactly this bill's add rows; the
        // "sequence asc" order puts them in the order that openAddOrgPage assigned through
        // getEntrySeq.
        Long billId = getModel().getDataEntity().getLong("id");
        QFilter qFilter = new QFilter("billid", "=", billId)
                .and(new QFilter("changetype", "=", OrgBatchChgBillConstants.CHANGE_TYPE_ADD));
        DynamicObject[] addOrgDyArr = hrBaseServiceHelper.query(selectSql, qFilter.toArray(), "sequence asc");
        // Distinct parent ids are gathered so that one getOrgLongNameByFid call resolves every
        // parent name; rows without a parent org add nothing to the set.
        Set<Long> parentIds = new HashSet<>();
        for (int i = 0; i < addOrgDyArr.length; i++) {
            if (addOrgDyArr[i].getDynamicObject("parentorg") != null) {
                parentIds.add(HRDyObjectPropUtil.getIdLongObject(addOrgDyArr[i].getDynamicObject("parentorg")));
            }
        }
        // Long names are resolved as of the bill's modifytime, read from the view that
        // OrgChgUtil.getView returns, so a parent renamed later still shows its name at that time.
        Date modifyTime = OrgChgUtil.getView(this.getView()).getModel().getDataEntity().getDate("modifytime");
        Map<Long, String> longNameMap = OrgBatchBillHelper.getOrgLongNameByFid(parentIds, modifyTime);
        // All existing add rows are removed first, so the grid is replaced rather than appended
        // to; an empty query result leaves it empty.
        getModel().deleteEntryData("entryentity_add");
        // 21 columns; the values in each addRow below are matched to them by position, so
        // inserting or moving a field here requires the same change in the addRow argument list.
        TableValueSetter vs = new TableValueSetter();
        vs.addField("id");
        vs.addField("add_number");
        vs.addField("add_name");
        vs.addField("add_simplename");
        vs.addField("add_adminorgtype");
        vs.addField("add_parentorg");
        vs.addField("add_parentorg_name");
        vs.addField("add_establishmentdate");
        vs.addField("add_corporateorg");
        vs.addField("add_changescene");
        vs.addField("add_changereason");
        vs.addField("add_changedescription");
        vs.addField("add_adminorglayer");
        vs.addField("add_adminorgfunction");
        vs.addField("add_companyarea");
        vs.addField("add_city");
        vs.addField("add_workplace");
        vs.addField("add_adminorg");
        vs.addField("add_org");
        vs.addField("add_safelevel");
        vs.addField("add_safetype");

        // Reference columns are stored as ids through getIdLongObject; a parent whose id is absent
        // from longNameMap gets a null parent name.
        for (DynamicObject addOrgDy : addOrgDyArr) {
            vs.addRow(
                    addOrgDy.getLong("id"),
                    addOrgDy.getString("number"),
                    addOrgDy.get("name"),
                    addOrgDy.getString("simplename"),
                    HRDyObjectPropUtil.getIdLongObject(addOrgDy.getDynamicObject("adminorgtype")),
                    HRDyObjectPropUtil.getIdLongObject(addOrgDy.getDynamicObject("parentorg")),
                    //上级组织名称取单据修改时间对应的长名称
                    longNameMap.get(HRDyObjectPropUtil.getIdLongObject(addOrgDy.getDynamicObject("parentorg"))),
                    addOrgDy.getDate("establishmentdate"),
                    HRDyObjectPropUtil.getIdLongObject(addOrgDy.getDynamicObject("corporateorg")),
                    HRDyObjectPropUtil.getIdLongObject(addOrgDy.getDynamicObject("changescene")),
                    HRDyObjectPropUtil.getIdLongObject(addOrgDy.getDynamicObject("changereason")),
                    addOrgDy.get("changedescription"),
                    HRDyObjectPropUtil.getIdLongObject(addOrgDy.getDynamicObject("adminorglayer")),
                    HRDyObjectPropUtil.getIdLongObject(addOrgDy.getDynamicObject("adminorgfunction")),
                    HRDyObjectPropUtil.getIdLongObject(addOrgDy.getDynamicObject("companyarea")),
                    HRDyObjectPropUtil.getIdLongObject(addOrgDy.getDynamicObject("city")),
                    HRDyObjectPropUtil.getIdLongObject(addOrgDy.getDynamicObject("workplace")),
                    HRDyObjectPropUtil.getIdLongObject(addOrgDy.getDynamicObject("adminorg")),
                    HRDyObjectPropUtil.getIdLongObject(addOrgDy.getDynamicObject("org")),
                    HRDyObjectPropUtil.getIdLongObject(addOrgDy.getDynamicObject("safelevel")),
                    HRDyObjectPropUtil.getIdLongObject(addOrgDy.getDynamicObject("safetype")));
        }
        // The cast exposes beginInit, batchCreateNewEntryRow and endInit; the batch insert sits
        // between beginInit and endInit, the same bracket the other inserts in this class use.
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        model.beginInit();
        model.batchCreateNewEntryRow("entryentity_add", vs);
        model.endInit();
        // Sends the rebuilt add grid to the client; the model change alone does not redraw it.
        getView().updateView("entryentity_add");
    }

    /**
     * description: 设置分录属性
     *
     */
    private void setFieldEnable(String prefix) {
        // Maps a prefix such as "info" to its entry name through BillEntryHelperEnum, then locks
        // the change-reason cell of each row whose change scene is empty. For "info", a row with a
        // null info_changescene gets info_changereason disabled. Rows that do have a scene are not
        // re-enabled here.
        String entryName = BillEntryHelperEnum.getEntryNameByPrefix(prefix);
        DynamicObjectCollection entryEntityColl = getModel().getEntryEntity(entryName);
        for (int i = 0; i < entryEntityColl.size(); i++) {
            // 如果变动场景为空，就把调整原因设为锁定
            String changeSceneFieldName = prefix + "_changescene";
            Object changeScene = ((DynamicObject) entryEntityColl.get(i)).get(changeSceneFieldName);
            if (Objects.isNull(changeScene)) {
                String changeReasonFieldName = prefix + "_changereason";
                // Row index i of the collection is the grid row the lock applies to, so the lock
                // relies on the collection and the grid having the same row order.
                getView().setEnable(Boolean.FALSE, i, new String[] {changeReasonFieldName});
            }
        }
    }

    /**
     * Joins two parts with an underscore, for example "entryentity" and "parent" give
     * "entryentity_parent"; the prefixed entry and field names below are built this way.
     */
    private String spliceTwoStringByUnderLine(String oneString, String otherString) {
        return oneString + "_" + otherString;
    }

    /**
     * description: 对f7参照界面返回的数据做处理
     *
     */
    private void infoChgF7Return(ClosedCallBackEvent closedCallBackEvent) {
        // 得到f7界面返回的数据
        ListSelectedRowCollection selectRowColl = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
        // A null or empty selection leaves the grid and tabs untouched.
        if (selectRowColl != null && selectRowColl.size() > 0) {
            // The selected rows' primary keys are the org ids used to query haos_adminorgf7.
            List<Object> list = selectRowColl.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
            HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_adminorgf7");
            QFilter filter = new QFilter("id", "in", list);
            String selectSql = "id,number,name,parentorg,simplename,adminorgtype,establishmentdate," +
                    "corporateorg,tobedisableflag,adminorglayer,adminorgfunction,companyarea,city,workplace,safelevel,safetype";
            // No order is given to the query, so new rows follow the query's result order rather
            // than the order of selection.
            DynamicObject[] orgArr = helper.query(selectSql, filter.toArray());
            // 组装分录
            TableValueSetter vs = new TableValueSetter();
            vs.addField("id");
            vs.addField("info_adminorg");
            vs.addField("info_number");
            vs.addField("info_name");
            vs.addField("info_parentorg");
            vs.addField("info_oriparentorg_name");
            vs.addField("info_simplename");
            vs.addField("info_adminorgtype");
            vs.addField("info_establishmentdate");
            vs.addField("info_corporateorg");
            vs.addField("info_tobedisableflag");
            vs.addField("info_changescene");
            vs.addField("info_changereason");
            vs.addField("info_changedescription");
            vs.addField("info_adminorglayer");
            vs.addField("info_adminorgfunction");
            vs.addField("info_companyarea");
            vs.addField("info_city");
            vs.addField("info_workplace");
            vs.addField("info_org");
            vs.addField("info_safelevel");
            vs.addField("info_safetype");
            // As in updateAddEntryEntity, parent long names are taken as of the bill's modifytime.
            Date modifyTime = OrgChgUtil.getView(this.getView()).getModel().getDataEntity().getDate("modifytime");
            // Parent ids are deduplicated into a set so getOrgLongNameByFid is called once for the
            // whole selection.
            Set<Long> parentOrgIdSet = Arrays.stream(orgArr).map(org -> org.getLong("parentorg.id")).collect(Collectors.toSet());
            Map<Long, String> id2LongNameMap = OrgBatchBillHelper.getOrgLongNameByFid(parentOrgIdSet, modifyTime);
            // Each new info row carries the bill header's org rather than anything from the
            // selected org.
            Long billOrgId = HRDyObjectPropUtil.getIdLongObject(getModel().getDataEntity().getDynamicObject("org"));
            // The default change scene for info rows; change reason and description start null,
            // and if this scene is null, setFieldEnable later locks the reason cell of these rows.
            Long changeScene = AdminOrgBatchChgHelper.getChangeScene("info");
            // Reserves one new homs_batchorgentity id per queried org, so each grid row has its id
            // before the bill is saved; entryIds[i] goes with orgArr[i].
            long[] entryIds = ORM.create().genLongIds("homs_batchorgentity", orgArr.length);
            for (int i = 0; i < orgArr.length; i++) {
                DynamicObject org = orgArr[i];
                long entryId = entryIds[i];
                vs.addRow(entryId,
                        //info_adminorg基础组织
                        org.getLong("id"),
                        //info_number
                        org.getString("number"),
                        //info_name
                        org.getLocaleString("name"),
                        //info_parentorg,上级组织取历史版本id
                        org.getDynamicObject("parentorg") != null ? AdminOrgBatchChgHelper.getHisId(org.getLong("parentorg.id")) : null,
                        //info_oriparentorg_name上级组织名称
                        org.getDynamicObject("parentorg") != null ? id2LongNameMap.get(org.getLong("parentorg.id")) : null,
                        //info_simplename
                        org.getLocaleString("simplename"),
                        //info_adminorgtype
                        org.getDynamicObject("adminorgtype") != null ? org.getLong("adminorgtype.id") : null,
                        //info_establishmentdate
                        org.getDate("establishmentdate"),
                        //info_corporateorg
                        org.getDynamicObject("corporateorg") != null ? org.getLong("corporateorg.id") : null,
                        //info_tobedisableflag
                        org.getString("tobedisableflag"),
                        //info_changescene
                        changeScene,
                        //info_changereason
                        null,
                        //info_changedescription
                        null,
                        //info_adminorglayer
                        org.getDynamicObject("adminorglayer") != null ? org.getLong("adminorglayer.id") : null,
                        //info_adminorgfunction
                        org.getDynamicObject("adminorgfunction") != null ? org.getLong("adminorgfunction.id") : null,
                        //info_companyarea
                        org.getDynamicObject("companyarea") != null ? org.getLong("companyarea.id") : null,
                        //info_city
                        org.getDynamicObject("city") != null ? org.getLong("city.id") : null,
                        //info_workplace
                        org.getDynamicObject("workplace") != null ? org.getLong("workplace.id") : null,
                        //info_org
                        billOrgId,
                        //info_safelevel
                        org.getDynamicObject("safelevel") != null ? org.getLong("safelevel.id") : null,
                        //info_safetype
                        org.getDynamicObject("safetype") != null ? org.getLong("safetype.id") : null);
            }
            // Rows are appended to the existing info rows; nothing here checks whether a selected
            // org already has an info row.
            AbstractFormDataModel model = (AbstractFormDataModel) getModel();
            model.beginInit();
            model.batchCreateNewEntryRow("entryentity_info", vs);
            model.endInit();
            getView().updateView("entryentity_info");
            // 设置调整原因的可编辑性
            setFieldEnable("info");
            // 设置tab页标题和分录展示
            AdminOrgBatchChgHelper.setTabPageTextAndVisible("info", this.getView());
            // Switches to the info tab so the user sees the rows just added.
            AdminOrgBatchChgHelper.activeTabByPrefix("info", this.getView());
        }
    }

    /**
     * description:对失效参照界面返回的数据做操作
     *
     */
    private void disableF7Return(ClosedCallBackEvent closedCallBackEvent) {
        // 得到f7界面返回的数据
        ListSelectedRowCollection selectRowColl = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
        // As with info changes, an empty or null selection does nothing.
        if (selectRowColl != null && selectRowColl.size() > 0) {
            List<Object> list = selectRowColl.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
            // Disable rows need only parent, type and the to-be-disabled flag, so only those
            // fields are queried, here from haos_adminorgdetail.
            HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_adminorgdetail");
            QFilter filter = new QFilter("id", "in", list);
            DynamicObject[] orgArr = helper.query("id,parentorg,adminorgtype,tobedisableflag", filter.toArray());
            // Parent ids are deduplicated and resolved to long names at the bill's modifytime in
            // one call.
            Set<Long> parentOrgIdSet = Arrays.stream(orgArr).map(org -> org.getLong("parentorg.id")).collect(Collectors.toSet());
            Date modifyTime = OrgChgUtil.getView(this.getView()).getModel().getDataEntity().getDate("modifytime");
            Map<Long, String> id2LongNameMap = OrgBatchBillHelper.getOrgLongNameByFid(parentOrgIdSet, modifyTime);
            // Default scene for disable rows; reason and description start empty, just as on the
            // info path.
            Long changeScene = AdminOrgBatchChgHelper.getChangeScene("disable");
            // 10 columns, in the same order as the values in the addRow below.
            TableValueSetter vs = new TableValueSetter();
            vs.addField("id");
            vs.addField("disable_adminorg");
            vs.addField("disable_parentorg");
            vs.addField("disable_oriparentorg_name");
            vs.addField("disable_adminorgtype");
            vs.addField("disable_tobedisableflag");
            vs.addField("disable_changescene");
            vs.addField("disable_changereason");
            vs.addField("disable_changedescription");
            vs.addField("disable_org");
            Long billOrgId = HRDyObjectPropUtil.getIdLongObject(getModel().getDataEntity().getDynamicObject("org"));
            // One new entry id is generated per queried org, paired by index with orgArr.
            long[] entryIds = ORM.create().genLongIds("homs_batchorgentity", orgArr.length);
            for (int i = 0; i < orgArr.length; i++) {
                DynamicObject org = orgArr[i];
                long entryId = entryIds[i];
                vs.addRow(entryId,
                        //disable_adminorg
                        org.get("id"),
                        //disable_parentorg
                        org.getDynamicObject("parentorg") != null ? AdminOrgBatchChgHelper.getHisId(org.getLong("parentorg.id")) : null,
                        //disable_oriparentorg_name
                        org.getDynamicObject("parentorg") != null ? id2LongNameMap.get(org.getLong("parentorg.id")) : null,
                        //disable_adminorgtype
                        org.getDynamicObject("adminorgtype") != null ? org.getLong("adminorgtype.id") : null,
                        //disable_tobedisableflag
                        org.getString("tobedisableflag"),
                        //disable_changescene
                        changeScene,
                        //disable_changereason
                        null,
                        //disable_changedescription
                        null,
                        //disable_org
                        billOrgId);
            }
            // Appends the disable rows inside the init bracket and then refreshes the disable
            // grid.
            AbstractFormDataModel model = (AbstractFormDataModel) getModel();
            model.beginInit();
            model.batchCreateNewEntryRow("entryentity_disable", vs);
            model.endInit();
            getView().updateView("entryentity_disable");
            // 设置调整原因的可编辑性
            setFieldEnable("disable");
            // 设置tab页标题和分录展示
            AdminOrgBatchChgHelper.setTabPageTextAndVisible("disable", this.getView());
            // Brings the disable tab forward after the new rows are shown.
            AdminOrgBatchChgHelper.activeTabByPrefix("disable", this.getView());
        }
    }

    /**
     * Second step of adding an org: once a type is chosen, opens the modal add form, whose close
     * lands in the "add_org" branch of closedCallBack.
     */
    private void openAddOrgPage(ClosedCallBackEvent closedCallBackEvent) {
        // Null return data means the type picker closed without a choice; clearing
        // "lastTimeAddEntryId" stops the "add_org" branch from invoking "add" again.
        if (closedCallBackEvent.getReturnData() == null) {
            getView().getPageCache().remove("lastTimeAddEntryId");
            return;
        }
        // The form id matches the entity that updateAddEntryEntity later reads, so rows saved by
        // this form appear in the add grid.
        BillShowParameter formShowParameter = new BillShowParameter();
        formShowParameter.setFormId("homs_batchorgentityadd");
        // 设置打开方式
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // 传入billId
        formShowParameter.setCustomParam("billid", getModel().getDataEntity().getLong("id"));
        // 传入生效时间
        formShowParameter.setCustomParam("billBsed", getModel().getDataEntity().getDate("effdt"));
        // Routes the add form's close back to the plugin named by pluginName under action
        // "add_org"; this works only if setPluginName was called earlier.
        formShowParameter.setCloseCallBack(new CloseCallBack(this.getPluginName(), "add_org"));
        // The chosen org type id is passed as text.
        formShowParameter.setCustomParam("adminOrgTypeId",
                String.valueOf(closedCallBackEvent.getReturnData()));
        // 不是列表界面才放
        if (HRStringUtils.equals("0", getView().getPageCache().get("isList"))) {
            // The cached "parentId" is passed only in the non-list layout, matching the "isList"
            // check used elsewhere.
            formShowParameter.setCustomParam("parentId", getView().getPageCache().get("parentId"));
        }
        // The bill header's org is passed along for the new org.
        formShowParameter.setCustomParam("org", getModel().getDataEntity().getLong("org.id"));
        // getEntrySeq supplies the sequence for the next add entry; updateAddEntryEntity sorts by
        // this sequence when it reloads the grid.
        int sequence = AdminOrgBatchChgHelper.getEntrySeq(getModel(), OrgBatchChgBillConstants.CHANGE_TYPE_ADD);
        formShowParameter.setCustomParam("sequence", sequence);
        getView().showForm(formShowParameter);
    }

    /**
     * description: tree树中弹出的增加界面
     *
     */
    private void entryEntityF7Return(ClosedCallBackEvent event) {
        // 得到f7界面返回的数据
        ListSelectedRowCollection selectRowColl = (ListSelectedRowCollection) event.getReturnData();
        // closedCallBack calls this only with non-null return data, so the collection is not
        // null-checked here.
        List<Object> list = selectRowColl.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
        HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_adminorgf7");
        QFilter filter = new QFilter("id", "in", list);
        // boid is queried because the original parent's long name below is looked up through
        // parentorg.boid.
        String selectSql = "id,boid,number,name,parentorg,simplename,adminorgtype,establishmentdate," +
                "corporateorg,tobedisableflag,adminorglayer,adminorgfunction,companyarea,city,workplace,safelevel,safetype";
        DynamicObject[] orgArr = helper.query(selectSql, filter.toArray());
        // Every column name below is "parent_" plus a suffix, so the grid written is
        // entryentity_parent.
        String prefix = "parent";
        TableValueSetter vs = new TableValueSetter();
        vs.addField("id");
        // 23 suffixes plus "id" give 24 columns; the addRow below fills them by position.
        Stream<String> fields = Stream.of("adminorg", "number", "name", "oriparentorg", "oriparentorg_name", "parentorg",
                "parentorg_name", "simplename", "adminorgtype", "establishmentdate", "corporateorg", "tobedisableflag",
                "changescene", "changereason", "changedescription", "adminorglayer", "adminorgfunction", "companyarea", "city",
                "workplace", "org", "safelevel", "safetype");
        fields.forEach(s -> vs.addField(prefix + "_" + s));
        // Default scene for parent-change rows; reason and description start null.
        Long changeScene = AdminOrgBatchChgHelper.getChangeScene("parent");
        Long billOrgId = HRDyObjectPropUtil.getIdLongObject(getModel().getDataEntity().getDynamicObject("org"));
        long[] entryIds = ORM.create().genLongIds("homs_batchorgentity", orgArr.length);
        for (int i = 0; i < orgArr.length; i++) {
            DynamicObject org = orgArr[i];
            long entryId = entryIds[i];
            // 原上级组织显示长名称
            Date modifyTime = OrgChgUtil.getView(this.getView()).getModel().getDataEntity().getDate("modifytime");
            // The org's current parent goes into oriparentorg and oriparentorg_name, while the new
            // parent columns (parentorg, parentorg_name) start null for the user to fill.
            vs.addRow(entryId,
                    org.get("id"),
                    org.getString("number"),
                    org.getLocaleString("name"),
                    getDynamicObjectId(org, "parentorg"),
                    OrgBatchBillHelper.getOrgLongName(org.getLong("parentorg.boid"), modifyTime),
                    null,
                    null,
                    org.getLocaleString("simplename"),
                    getDynamicObjectId(org, "adminorgtype"),
                    org.getDate("establishmentdate"),
                    getDynamicObjectId(org, "corporateorg"),
                    org.getString("tobedisableflag"),
                    changeScene,
                    null,
                    null,
                    //adminorglayer
                    org.getDynamicObject("adminorglayer") != null ? org.getLong("adminorglayer.id") : null,
                    getDynamicObjectId(org, "adminorgfunction"),
                    getDynamicObjectId(org, "companyarea"),
                    getDynamicObjectId(org, "city"),
                    getDynamicObjectId(org, "workplace"),
                    billOrgId,
                    getDynamicObjectId(org, "safelevel"),
                    getDynamicObjectId(org, "safetype"));
        }
        // Writes into entryentity_parent through the shared helper, which also refreshes the grid.
        batchCreateNewEntryRow(vs, "parent");
        // 设置调整原因的可编辑性
        setFieldEnable("parent");
        AdminOrgBatchChgHelper.setTabPageTextAndVisible("parent", this.getView());
        AdminOrgBatchChgHelper.activeTabByPrefix("parent", this.getView());
    }

    /**
     * Returns null when the reference is empty, otherwise the referenced id read through the
     * "key.id" path, so the callers need no null checks of their own.
     */
    private Long getDynamicObjectId(DynamicObject org, String key) {
        return org.getDynamicObject(key) != null ? org.getLong(key + ".id") : null;
    }


    /**
     * Inserts the rows into "entryentity_" plus the prefix within the init bracket and refreshes
     * that grid; for example, prefix "info" targets entryentity_info.
     */
    private void batchCreateNewEntryRow(TableValueSetter tableValueSetter, String prefix) {
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        model.beginInit();
        model.batchCreateNewEntryRow(spliceTwoStringByUnderLine("entryentity", prefix), tableValueSetter);
        model.endInit();
        getView().updateView(spliceTwoStringByUnderLine("entryentity", prefix));
    }

    /**
     * description: 把从弹窗获取的数据插入到表格分录中
     *
     */
    private void saveReturn(Object data, String entryEntityInfo) {
        // Only a Map is handled; null or any other type of return data changes nothing.
        if (data instanceof Map) {
            // The map's "id" is the entry-row id that the popup edited.
            Map<String, Object> map = (Map<String, Object>) data;
            DynamicObjectCollection info = getModel().getDataEntity(true).getDynamicObjectCollection(entryEntityInfo);
            // The "id" value must be a Long: another type throws ClassCastException, and a missing
            // id throws NullPointerException when unboxed.
            Optional<DynamicObject> changeEntry = info.stream().filter(entry -> entry.getLong("id") == ((Long) map.get("id")).longValue())
                    .findFirst();
            if (changeEntry.isPresent()) {
                DynamicObject dynamicObject = changeEntry.get();
                // Every key of the map is written onto the matched row, so each key must be a
                // field of that entry; the updateView that follows redraws it.
                map.keySet().forEach(item -> dynamicObject.set(item, map.get(item)));
                getView().updateView(entryEntityInfo);
            } else {
                // No row has that id, so a new one is built. Its fields come from the info-change
                // list, with "info_" added to each name except "id", and the row is always
                // inserted into entryentity_info.
                TableValueSetter vs = new TableValueSetter();
                // The addRow below supplies values in a fixed order, so this list must keep that
                // same order: id, adminorg, number, name, and so on.
                List<String> infoEntryFieldsList = BillEntryHelperEnum.getEntryListByChangeType(OrgBatchChgBillConstants.CHANGE_SCENE_INFO);
                infoEntryFieldsList.forEach(field -> {
                    if ("id".equals(field)) {
                        vs.addField(field);
                    } else {
                        vs.addField(spliceTwoStringByUnderLine("info", field));
                    }
                });
                vs.addRow(
                        //id
                        map.get("id"),
                        //info_adminorg
                        getLongId(map.get("info_adminorg")),
                        //info_number
                        map.get("info_number"),
                        //info_name
                        map.get("info_name"),
                        //info_parentorg
                        AdminOrgBatchChgHelper.getHisId(((Long) getLongId(map.get("info_parentorg")))),
                        //info_oriparentorg_name
                        map.get("info_oriparentorg_name"),
                        //info_simplename
                        map.get("info_simplename"),
                        //info_adminorgtype
                        getLongId(map.get("info_adminorgtype")),
                        //info_establishmentdate
                        map.get("info_establishmentdate"),
                        //info_corporateorg
                        getLongId(map.get("info_corporateorg")),
                        //info_tobedisableflag
                        map.get("info_tobedisableflag"),
                        //info_changescene
                        getLongId(map.get("info_changescene")),
                        //info_changereason
                        getLongId(map.get("info_changereason")),
                        //info_changedescription
                        map.get("info_changedescription"),
                        //info_adminorglayer
                        getLongId(map.get("info_adminorglayer")),
                        //info_adminorgfunction
                        getLongId(map.get("info_adminorgfunction")),
                        //info_companyarea
                        getLongId(map.get("info_companyarea")),
                        //info_city
                        getLongId(map.get("info_city")),
                        //info_workplace
                        getLongId(map.get("info_workplace")),
                        //info_org
                        getLongId(map.get("info_org")),
                        //info_safelevel
                        getLongId(map.get("info_safelevel")),
                        //info_safetype
                        getLongId(map.get("info_safetype")));
                // Inserts the single built row into the info grid inside the init bracket and
                // refreshes it.
                AbstractFormDataModel model = (AbstractFormDataModel) getModel();
                model.beginInit();
                model.batchCreateNewEntryRow("entryentity_info", vs);
                model.endInit();
                getView().updateView("entryentity_info");
            }
        }
    }

    /**
     * description: 动态对象取其id，其他值原样返回
     *
     */
    private Object getLongId(Object mapValue) {
        // Returns null for null, the id of a DynamicObject, and any other value unchanged, so a
        // raw id or text in the map passes straight through.
        if (Objects.isNull(mapValue)) {
            return null;
        }
        if (mapValue instanceof DynamicObject) {
            return ((DynamicObject) mapValue).getLong("id");
        }
        return mapValue;
    }

    /**
     * description: 点确定，添加、编辑失效分录
     *
     */
    private void addOrgDisableEntity(ClosedCallBackEvent closedCallBackEvent) {
        // 得到编辑界面返回的数据
        DynamicObjectCollection dynamicObjects = (DynamicObjectCollection) closedCallBackEvent.getReturnData();
        // Return data must be a DynamicObjectCollection; a null or empty one leaves the disable
        // grid alone.
        if (!CollectionUtils.isEmpty(dynamicObjects)) {
            DynamicObjectCollection disable = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity_disable");
            // Existing disable rows keyed by their org id. Collectors.toMap throws
            // IllegalStateException when two rows share an org, so the grid must hold at most one
            // row per org.
            Map<Long, DynamicObject> disableOrgEntryMap = disable.stream().collect(Collectors.toMap(obj -> obj.getLong("disable_adminorg.id"), obj -> obj));
            Set<Long> disableOrgIdSet = disableOrgEntryMap.keySet();
            // Splits the returned entries by whether their org already has a disable row: TRUE
            // means update, FALSE means add. For example, with orgs 10 and 20 in the grid and
            // entries for 20 and 30 returned, 20 is updated and 30 is added. groupingBy creates
            // only the keys that occur, so either list may be absent.
            Map<Boolean, List<DynamicObject>> disableEntryMap = dynamicObjects.stream().collect(Collectors.groupingBy(entry -> disableOrgIdSet.contains(entry.getLong("adminorg.id"))));
            //更新失效分录
            updateOrgDisableEntry(disableOrgEntryMap, disableEntryMap);
            //新增失效数据
            addOrgDisableEntry(disableEntryMap);
            // One refresh after both steps shows the updated and the added disable rows together.
            getView().updateView("entryentity_disable");
            AdminOrgBatchChgHelper.setTabPageTextAndVisible("disable", this.getView());
            // 更新子级失效列
            List<Long> disableEntryIdList = dynamicObjects.stream().map(item -> item.getLong("id")).collect(Collectors.toList());
            AdminOrgMagicHelper.refreshPartOfView(getView(), disableEntryIdList, "disable_org", "update");
        }
    }

    /**
     * Copies only scene, reason, description and org from each returned entry onto the existing
     * row of the same org; the parent, type and flag columns keep their old values.
     */
    private void updateOrgDisableEntry(Map<Long, DynamicObject> disableOrgEntryMap, Map<Boolean, List<DynamicObject>> disableEntryMap) {
        List<DynamicObject> updateDisableEntry = disableEntryMap.get(Boolean.TRUE);
        if (!CollectionUtils.isEmpty(updateDisableEntry)) {
            updateDisableEntry.forEach(entry -> {
                long disableAdminOrgId = entry.getLong("adminorg.id");
                // The TRUE group holds only orgs taken from the map's keys, so this lookup finds a
                // row.
                DynamicObject object = disableOrgEntryMap.get(disableAdminOrgId);
                //变动场景
                object.set("disable_changescene", entry.getDynamicObject("changescene"));
                //调整原因
                object.set("disable_changereason", entry.getDynamicObject("changereason"));
                //变动描述
                object.set("disable_changedescription", entry.get("changedescription"));
                //单据主组织
                object.set("disable_org", entry.getDynamicObject("org"));
            });
        }
    }

    /**
     * Adds disable rows for returned entries whose org had none. Each row keeps the returned
     * entry's own id rather than a freshly generated one, and the bill header's org fills
     * disable_org.
     */
    private void addOrgDisableEntry(Map<Boolean, List<DynamicObject>> disableEntryMap) {
        List<DynamicObject> addDisableEntry = disableEntryMap.get(Boolean.FALSE);
        if (!CollectionUtils.isEmpty(addDisableEntry)) {
            TableValueSetter vs = new TableValueSetter();
            vs.addField("id");
            vs.addField("disable_adminorg");
            vs.addField("disable_parentorg");
            vs.addField("disable_oriparentorg_name");
            vs.addField("disable_adminorgtype");
            vs.addField("disable_tobedisableflag");
            vs.addField("disable_changescene");
            vs.addField("disable_changereason");
            vs.addField("disable_changedescription");
            vs.addField("disable_org");
            // Parent ids are deduplicated so one getOrgLongNameByFid call at the bill's modifytime
            // names all parents.
            Set<Long> parentIds = new HashSet<>();
            for (int i = 0; i < addDisableEntry.size(); i++) {
                if (addDisableEntry.get(i).getDynamicObject("parentorg") != null) {
                    parentIds.add(addDisableEntry.get(i).getDynamicObject("parentorg").getLong("id"));
                }
            }
            Date modifyTime = OrgChgUtil.getView(this.getView()).getModel().getDataEntity().getDate("modifytime");
            Map<Long, String> longNameMap = OrgBatchBillHelper.getOrgLongNameByFid(parentIds, modifyTime);
            for (DynamicObject org : addDisableEntry) {
                vs.addRow(org.getLong("id"),
                        //disable_adminorg
                        HRDyObjectPropUtil.getIdLongObject(org.getDynamicObject("adminorg")),
                        //disable_parentorg
                        org.getDynamicObject("parentorg") != null ? AdminOrgBatchChgHelper.getHisId(org.getLong("parentorg.id")) : null,
                        //disable_oriparentorg_name
                        longNameMap.get(HRDyObjectPropUtil.getIdLongObject(org.getDynamicObject("parentorg"))),
                        //disable_adminorgtype
                        HRDyObjectPropUtil.getIdLongObject(org.getDynamicObject("adminorgtype")),
                        //disable_tobedisableflag
                        org.getString("tobedisableflag"),
                        //disable_changescene
                        HRDyObjectPropUtil.getIdLongObject(org.getDynamicObject("changescene")),
                        //disable_changereason
                        HRDyObjectPropUtil.getIdLongObject(org.getDynamicObject("changereason")),
                        //disable_changedescription
                        org.get("changedescription"),
                        //disable_org
                        getModel().getDataEntity().getLong("org.id"));
            }
            // The caller addOrgDisableEntity refreshes the grid afterwards, so no updateView is
            // done here.
            AbstractFormDataModel model = (AbstractFormDataModel) getModel();
            model.beginInit();
            model.batchCreateNewEntryRow("entryentity_disable", vs);
            model.endInit();
        }
    }

    /**
     * description: 编辑更改了父级的组织
     *
     */
    private void updateOrgParentEntity(ClosedCallBackEvent closedCallBackEvent) {
        // Return data must be a DynamicObjectCollection of edited entries, each carrying its
        // change type; nothing happens when it is null or empty.
        DynamicObjectCollection dynamicObjects = (DynamicObjectCollection) closedCallBackEvent.getReturnData();
        // The order matters: rows whose change type switched are deleted first, so an entry that
        // moved from info to parent leaves the info grid before the parent grid gains or updates
        // it. The add grid is reloaded last because parents shown there may have changed.
        if (!CollectionUtils.isEmpty(dynamicObjects)) {
            // 删除不再有效的分录数据
            deleteHisEntryEntity(dynamicObjects);
            // 将编辑界面返回的数据，修改grid分录-父组织分录
            updateChartParentToParentEntry(dynamicObjects);
            // 将编辑界面返回的数据，修改grid分录-基础组织信息分录
            updateChartParentToInfoEntry(dynamicObjects);
            // 设置tab页标题和分录展示--info
            AdminOrgBatchChgHelper.setTabPageTextAndVisible("info", this.getView());
            // 设置tab页标题和分录展示--parent
            AdminOrgBatchChgHelper.setTabPageTextAndVisible("parent", this.getView());
            // 设置tab页标题和分录展示--add
            AdminOrgBatchChgHelper.setTabPageTextAndVisible("add", this.getView());
            AdminOrgBatchChgHelper.activeHasDataEntryAfterDelete("add", this.getView());
            // 处理弹框分录数据，父级id发生了变化
            updateAddEntryEntity();
            // 更新tree
            AdminOrgMagicHelper.refreshOrgCubeView(this.getView(), "parent_chg", "update");
        }
    }

    /**
     * Applies returned parent-change entries to entryentity_parent, changing existing rows by
     * entry id and collecting the rest as new rows.
     */
    private void updateChartParentToParentEntry(DynamicObjectCollection dynamicObjects) {
        String prefix = "parent";
        TableValueSetter vs = getTableVsByPrefix(prefix);
        // 已有的上级调整分录，key:分录id
        Map<Long, DynamicObject> parentEntryInfoMap = AdminOrgBatchChgHelper.getEntryInfoMap(this.getView(), prefix);
        // New parent names are shown as long names at the bill's modifytime.
        Date modifyTime = OrgChgUtil.getView(this.getView()).getModel().getDataEntity().getDate("modifytime");
        for (DynamicObject org : dynamicObjects) {
            // Entries of any other change type are skipped; getLong returns a primitive, so the
            // constant is compared through longValue.
            if (org.getLong("changetype.id") != OrgBatchChgBillConstants.CHANGE_TYPE_PARENT.longValue()) {
                continue;
            }
            // 分录中已存在则更新
            if (parentEntryInfoMap.containsKey(org.getLong("id"))) {
                DynamicObject entryEntityDyn = parentEntryInfoMap.get(org.getLong("id"));
                entryEntityDyn.set(prefix + "_number", org.getString("number"));
                entryEntityDyn.set(prefix + "_name", org.getString("name"));
                entryEntityDyn.set(prefix + "_simplename", org.getLocaleString("simplename"));
                entryEntityDyn.set(prefix + "_establishmentdate", org.getDate("establishmentdate"));
                entryEntityDyn.set(prefix + "_corporateorg", org.getDynamicObject("corporateorg"));
                entryEntityDyn.set(prefix + "_adminorglayer", org.getDynamicObject("adminorglayer"));
                entryEntityDyn.set(prefix + "_adminorgfunction", org.getDynamicObject("adminorgfunction"));
                entryEntityDyn.set(prefix + "_companyarea", org.getDynamicObject("companyarea"));
                entryEntityDyn.set(prefix + "_city", org.getDynamicObject("city"));
                entryEntityDyn.set(prefix + "_workplace", org.getDynamicObject("workplace"));
                entryEntityDyn.set(prefix + "_parentorg", org.getDynamicObject("parentorg"));
                // The new parent's name is recomputed as its long name, not copied from the popup.
                entryEntityDyn.set(prefix + "_parentorg_name", OrgBatchBillHelper.getOrgLongName(org.getLong("parentorg.id"), modifyTime));
                entryEntityDyn.set(prefix + "_changescene", HRDyObjectPropUtil.getIdLongObject(org.getDynamicObject("changescene")));
                entryEntityDyn.set(prefix + "_changereason", HRDyObjectPropUtil.getIdLongObject(org.getDynamicObject("changereason")));
                entryEntityDyn.set(prefix + "_changedescription", org.getString("changedescription"));
                // The org is taken from the bill header rather than from the returned entry.
                entryEntityDyn.set(prefix + "_org", getModel().getDataEntity().getDynamicObject("org"));
                entryEntityDyn.set(prefix + "_safelevel", org.getDynamicObject("safelevel"));
                entryEntityDyn.set(prefix + "_safetype", org.getDynamicObject("safetype"));
            } else {
                // 否则新增分录行
                vs.addRow(
                        //id
                        org.getLong("id"),
                        //parent_adminorg
                        HRDyObjectPropUtil.getIdLongObject(org.getDynamicObject("adminorg")),
                        //parent_number
                        org.getString("number"),
                        //parent_name
                        org.get("name"),
                        //parent_oriparentorg_name
                        OrgBatchBillHelper.getOrgLongName(org.getLong("old_parentorg.id"), modifyTime),
                        //parent_parentorg
                        HRDyObjectPropUtil.getIdLongObject(org.getDynamicObject("parentorg")),
                        //parent_parentorg_name
                        org.get("parentorg_name"),
                        //parent_simplename
                        org.get("simplename"),
                        //parent_adminorgtype
                        HRDyObjectPropUtil.getIdLongObject(org.getDynamicObject("adminorgtype")),
                        //parent_establishmentdate
                        org.getDate("establishmentdate"),
                        //parent_corporateorg
                        HRDyObjectPropUtil.getIdLongObject(org.getDynamicObject("corporateorg")),
                        //parent_tobedisableflag
                        org.getString("tobedisableflag"),
                        //parent_changescene
                        HRDyObjectPropUtil.getIdLongObject(org.getDynamicObject("changescene")),
                        //parent_changereason
                        HRDyObjectPropUtil.getIdLongObject(org.getDynamicObject("changereason")),
                        //parent_changedescription
                        org.get("changedescription"),
                        //parent_adminorglayer
                        HRDyObjectPropUtil.getIdLongObject(org.getDynamicObject("adminorglayer")),
                        //parent_adminorgfunction
                        HRDyObjectPropUtil.getIdLongObject(org.getDynamicObject("adminorgfunction")),
                        //parent_companyarea
                        HRDyObjectPropUtil.getIdLongObject(org.getDynamicObject("companyarea")),
                        //parent_city
                        HRDyObjectPropUtil.getIdLongObject(org.getDynamicObject("city")),
                        //parent_workplace
                        HRDyObjectPropUtil.getIdLongObject(org.getDynamicObject("workplace")),
                        //parent_org
                        HRDyObjectPropUtil.getIdLongObject(org.getDynamicObject("org")),
                        //parent_safelevel
                        HRDyObjectPropUtil.getIdLongObject(org.getDynamicObject("safelevel")),
                        //parent_safetype
                        HRDyObjectPropUtil.getIdLongObject(org.getDynamicObject("safetype")));
            }
        }
        // Runs even when every entry was changed in place; its updateView is what shows those
        // changes in the parent grid.
        batchCreateNewEntryRow(vs, prefix);
    }

    /**
     * Builds the column list for "parent" or "info" rows: 22 columns, plus parentorg_name only for
     * "parent". The addRow calls in updateChartParentToParentEntry and
     * updateChartParentToInfoEntry depend on this order.
     */
    private TableValueSetter getTableVsByPrefix(String prefix) {
        TableValueSetter vs = new TableValueSetter();
        vs.addField("id");
        vs.addField(spliceTwoStringByUnderLine(prefix, "adminorg"));
        vs.addField(spliceTwoStringByUnderLine(prefix, "number"));
        vs.addField(spliceTwoStringByUnderLine(prefix, "name"));
        vs.addField(spliceTwoStringByUnderLine(prefix, "oriparentorg_name"));
        vs.addField(spliceTwoStringByUnderLine(prefix, "parentorg"));
        if (prefix.equals("parent")) {
            vs.addField(spliceTwoStringByUnderLine(prefix, "parentorg_name"));
        }
        vs.addField(spliceTwoStringByUnderLine(prefix, "simplename"));
        vs.addField(spliceTwoStringByUnderLine(prefix, "adminorgtype"));
        vs.addField(spliceTwoStringByUnderLine(prefix, "establishmentdate"));
        vs.addField(spliceTwoStringByUnderLine(prefix, "corporateorg"));
        vs.addField(spliceTwoStringByUnderLine(prefix, "tobedisableflag"));
        vs.addField(spliceTwoStringByUnderLine(prefix, "changescene"));
        vs.addField(spliceTwoStringByUnderLine(prefix, "changereason"));
        vs.addField(spliceTwoStringByUnderLine(prefix, "changedescription"));
        vs.addField(spliceTwoStringByUnderLine(prefix, "adminorglayer"));
        vs.addField(spliceTwoStringByUnderLine(prefix, "adminorgfunction"));
        vs.addField(spliceTwoStringByUnderLine(prefix, "companyarea"));
        vs.addField(spliceTwoStringByUnderLine(prefix, "city"));
        vs.addField(spliceTwoStringByUnderLine(prefix, "workplace"));
        vs.addField(spliceTwoStringByUnderLine(prefix, "org"));
        vs.addField(spliceTwoStringByUnderLine(prefix, "safelevel"));
        vs.addField(spliceTwoStringByUnderLine(prefix, "safetype"));
        return vs;
    }

    /**
     * Applies returned info-change entries to entryentity_info, changing existing rows by entry id
     * and adding the rest.
     */
    private void updateChartParentToInfoEntry(DynamicObjectCollection dynamicObjects) {
        String prefix = "info";
        TableValueSetter vs = getTableVsByPrefix(prefix);
        // 已有的信息变动分录，key:分录id
        Map<Long, DynamicObject> parentEntryInfoMap = AdminOrgBatchChgHelper.getEntryInfoMap(this.getView(), prefix);
        for (DynamicObject org : dynamicObjects) {
            // Only entries whose change type is an info change are handled here; the parent path
            // takes the rest.
            if (org.getLong("changetype.id") != OrgBatchChgBillConstants.CHANGE_TYPE_INFO.longValue()) {
                continue;
            }
            // 分录中已存在则用弹窗返回的字段更新
            if (parentEntryInfoMap.containsKey(org.getLong("id"))) {
                DynamicObject entryEntityDyn = parentEntryInfoMap.get(org.getLong("id"));
                entryEntityDyn.set(prefix + "_number", org.getString("number"));
                entryEntityDyn.set(prefix + "_name", org.getString("name"));
                entryEntityDyn.set(prefix + "_simplename", org.getLocaleString("simplename"));
                entryEntityDyn.set(prefix + "_establishmentdate", org.getDate("establishmentdate"));
                entryEntityDyn.set(prefix + "_corporateorg", org.getDynamicObject("corporateorg"));
                entryEntityDyn.set(prefix + "_adminorglayer", org.getDynamicObject("adminorglayer"));
                entryEntityDyn.set(prefix + "_adminorgfunction", org.getDynamicObject("adminorgfunction"));
                entryEntityDyn.set(prefix + "_companyarea", org.getDynamicObject("companyarea"));
                entryEntityDyn.set(prefix + "_city", org.getDynamicObject("city"));
                entryEntityDyn.set(prefix + "_workplace", org.getDynamicObject("workplace"));
                entryEntityDyn.set(prefix + "_parentorg", org.getDynamicObject("parentorg"));
                // Here the original-parent column gets the parent's plain name, not a dated long
                // name as on the parent path.
                entryEntityDyn.set(prefix + "_oriparentorg_name", org.getDynamicObject("parentorg") != null ? org.getDynamicObject("parentorg").getString("name") : null);
                entryEntityDyn.set(prefix + "_changescene", HRDyObjectPropUtil.getIdLongObject(org.getDynamicObject("changescene")));
                entryEntityDyn.set(prefix + "_changereason", HRDyObjectPropUtil.getIdLongObject(org.getDynamicObject("changereason")));
                entryEntityDyn.set(prefix + "_changedescription", org.getString("changedescription"));
                entryEntityDyn.set(prefix + "_org", HRDyObjectPropUtil.getIdLongObject(org.getDynamicObject("org")));
            } else {
                // New info row in the 22-column order of getTableVsByPrefix("info"), with the
                // parent's name taken through HRDyObjectPropUtil.getName.
                vs.addRow(
                        //id
                        org.getLong("id"),
                        //info_adminorg
                        HRDyObjectPropUtil.getIdLongObject(org.getDynamicObject("adminorg")),
                        //info_number
                        org.getString("number"),
                        //info_name
                        org.get("name"),
                        //info_oriparentorg_name
                        HRDyObjectPropUtil.getName(org.getDynamicObject("parentorg")),
                        //info_parentorg
                        HRDyObjectPropUtil.getIdLongObject(org.getDynamicObject("parentorg")),
                        //info_simplename
                        org.get("simplename"),
                        //info_adminorgtype
                        HRDyObjectPropUtil.getIdLongObject(org.getDynamicObject("adminorgtype")),
                        //info_establishmentdate
                        org.getDate("establishmentdate"),
                        //info_corporateorg
                        HRDyObjectPropUtil.getIdLongObject(org.getDynamicObject("corporateorg")),
                        //info_tobedisableflag
                        org.getString("tobedisableflag"),
                        //info_changescene
                        HRDyObjectPropUtil.getIdLongObject(org.getDynamicObject("changescene")),
                        //info_changereason
                        HRDyObjectPropUtil.getIdLongObject(org.getDynamicObject("changereason")),
                        //info_changedescription
                        org.get("changedescription"),
                        //info_adminorglayer
                        HRDyObjectPropUtil.getIdLongObject(org.getDynamicObject("adminorglayer")),
                        //info_adminorgfunction
                        HRDyObjectPropUtil.getIdLongObject(org.getDynamicObject("adminorgfunction")),
                        //info_companyarea
                        HRDyObjectPropUtil.getIdLongObject(org.getDynamicObject("companyarea")),
                        //info_city
                        HRDyObjectPropUtil.getIdLongObject(org.getDynamicObject("city")),
                        //info_workplace
                        HRDyObjectPropUtil.getIdLongObject(org.getDynamicObject("workplace")),
                        //info_org
                        HRDyObjectPropUtil.getIdLongObject(org.getDynamicObject("org")),
                        //info_safelevel
                        HRDyObjectPropUtil.getIdLongObject(org.getDynamicObject("safelevel")),
                        //info_safetype
                        HRDyObjectPropUtil.getIdLongObject(org.getDynamicObject("safetype")));
            }
        }
        // Runs even when every entry was changed in place; its updateView refreshes the info grid.
        batchCreateNewEntryRow(vs, prefix);
    }

    /**
     * description: 编辑更改了基本信息的分录行
     *
     */
    private void addOrgInfoEntity(ClosedCallBackEvent closedCallBackEvent) {
        // The edit popup returns a Map, which saveReturn writes into the info grid.
        Object returnData = closedCallBackEvent.getReturnData();
        saveReturn(returnData, "entryentity_info");
        // Refreshes the info tab after the row is saved.
        AdminOrgBatchChgHelper.setTabPageTextAndVisible("info", this.getView());
        // 编辑基础信息的时候更新新增组织父级成员名称
        updateAddEntryEntity();
        // The cast needs a Map holding an "id"; its text is parsed with Long.valueOf for the
        // partial "info_chg" refresh.
        if(returnData != null){
            AdminOrgMagicHelper.refreshPartOfView(getView(), Collections.singletonList(Long.valueOf(((Map)returnData).get("id").toString())),"info_chg", "update");
        }
    }

    /**
     * description: 删除无效的分录数据
     *
     */
    private void deleteHisEntryEntity(DynamicObjectCollection dynamicObjects) {
        // Row indexes are recorded for both grids before anything is deleted, so all deletions use
        // the original positions.
        DynamicObjectCollection infoDys = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity_info");
        // key:分录id, value: 行号
        Map<Long, Integer> infoMap = new HashMap<>(infoDys.size());
        for (int i = 0; i < infoDys.size(); i++) {
            infoMap.put(infoDys.get(i).getLong("id"), i);
        }
        // Row indexes in the parent grid, recorded the same way.
        DynamicObjectCollection parentDys = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity_parent");
        // key:分录id, value: 行号
        Map<Long, Integer> parentMap = new HashMap<>(infoDys.size());
        for (int i = 0; i < parentDys.size(); i++) {
            parentMap.put(parentDys.get(i).getLong("id"), i);
        }
        List<Integer> infoDelRows = new ArrayList<>();
        List<Integer> parentDelRows = new ArrayList<>();
        // An entry now typed as a parent change that is still in the info grid loses its info row,
        // and one now typed as an info change loses its parent row; in the example above, entry 5
        // returned as a parent change removes index 2 from the info grid.
        for (DynamicObject orgDy : dynamicObjects) {
            // 如果在信息变动分录中存在且当前为上级调整，从信息变动分录中移去
            if (infoMap.containsKey(orgDy.getLong("id")) && OrgBatchChgBillConstants.CHANGE_TYPE_PARENT.equals(orgDy.getLong("changetype.id"))) {
                // 记录需要删除的分录index
                infoDelRows.add(infoMap.get(orgDy.getLong("id")));
            }
            // 如果在上级调整分录中存在且当前为信息变动，从上级调整分录中移去
            if (parentMap.containsKey(orgDy.getLong("id")) && OrgBatchChgBillConstants.CHANGE_TYPE_INFO.equals(orgDy.getLong("changetype.id"))) {
                // 记录需要删除的分录index
                parentDelRows.add(parentMap.get(orgDy.getLong("id")));
            }
        }
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        // Both deletions are done within one init bracket.
        model.beginInit();

        // deleteEntryRows is only called when there is at least one row to remove.
        if (infoDelRows.size() > 0) {
            int[] infoArr = infoDelRows.stream().mapToInt(Integer::valueOf).toArray();
            model.deleteEntryRows("entryentity_info", infoArr);
        }

        // Parent rows are removed the same way, only when any were found.
        if (parentDelRows.size() > 0) {
            int[] parentArr = parentDelRows.stream().mapToInt(Integer::valueOf).toArray();
            model.deleteEntryRows("entryentity_parent", parentArr);
        }
        model.endInit();
        // Both grids are redrawn even when nothing was deleted.
        getView().updateView("entryentity_info");
        getView().updateView("entryentity_parent");
    }
}
