/*
 * Static helpers behind the administrative organization quick-change pages, used by form plugins
 * that are handed an IFormView or AbstractFormPlugin. The pre-check methods run before a change
 * page opens, each showing a tip notification and returning false on the first failed rule; these
 * rules cover permissions, stale versions, data scope, disabled organizations and in-flight bills.
 * The page openers then launch the disable, enable, info-change, parent-change or type-selection
 * page. A close callback carries the chosen result back to the calling plugin under a fixed action
 * key. The query helpers read current-version organization, company, group, department and
 * structure rows for those pages, and the setters fill default model values such as belonging
 * company, change scene and change reason.
 */
package kd.hr.homs.business.service.helper;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AnchorItems;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.ext.form.control.AnchorControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.haos.business.service.adminorg.AdminOrgHisDynKey;
import kd.hr.haos.business.util.BaseDataHelper;
import kd.hr.haos.business.util.OrgPermHelper;
import kd.hr.hbp.business.servicehelper.AppIdServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.model.AuthorizedOrgTeamResult;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.validcommon.BillEntryHelperEnum;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckDto;
import kd.hr.homs.common.constants.batchchg.OrgBatchChgBillConstants;
import kd.hr.homs.common.constants.fastchg.OrgFastChgBillConstants;

/**
 * @Description : 行政组织快速变动form的helper
 */
public class AdminOrgFastChgHelper {

    /**
     * 打开类型节点界面
     *
     * @param iFormView
     * @param adminorgbillnumber
     * @param pluginName
     */
    public static void openTypeViewForm(IFormView iFormView, String adminorgbillnumber, String pluginName, DynamicObject orgDy) {

        // Opens the type-selection page modally and hands it context from the organization focused
        // in the left tree. The tree must have a focus node whose id exists in haos_adminorgdetail
        // with a non-null adminorgtype, since both are dereferenced without checks.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setFormId("homs_selectorgtypetpl");

        TreeView orgTree = (TreeView) iFormView.getControl("treeview");
        Map<String, Object> focusNode = orgTree.getTreeState().getFocusNode();
        HRBaseServiceHelper orgDetailHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        DynamicObject haosAdminOrgDetail = orgDetailHelper.queryOne(Long.valueOf(focusNode.get("id").toString()));
        DynamicObject parentOrgType = haosAdminOrgDetail.getDynamicObject("adminorgtype");
        // The parent type is passed as the id of the standard type behind the organization's type,
        // converted to a string.
        String parentAdminOrgType = String.valueOf(parentOrgType.getLong("adminorgtypestd.id"));
        showParameter.setCustomParam("parentOrgType", parentAdminOrgType);
        showParameter.setCustomParam("adminorgbillnumber", adminorgbillnumber);
        showParameter.setCustomParam("enable", haosAdminOrgDetail.getString("enable"));
        // The auth flag is true only when the focused organization passes isOrgAuth against the
        // current user's admin-org permission result.
        showParameter.setCustomParam("auth", isOrgAuth(getOrgAuth(iFormView), Long.valueOf(focusNode.get("id").toString())));
        // 提供当前操作组织给组织类型修改界面 校验组织类型隔离
        AuthorizedOrgResult orgAuth = getOrgAuth(iFormView);
        // 人力云有权限看到的组织
        HasPermOrgResult hrPermOrg = OrgPermHelper.getHRPermOrg();
        // The master_org choice has three tiers. With full permission on both sides, the caller's
        // orgDy business unit is used. Otherwise the focused detail's own business unit is used,
        // but only if its boid is authorized and orgDy's unit is an HR-permitted unit. In every
        // other case the master_org value already stored in the page cache is passed through
        // unchanged.
        if (orgAuth.isHasAllOrgPerm() && hrPermOrg.hasAllOrgPerm()) {
            showParameter.setCustomParam("master_org", String.valueOf(orgDy.getLong("org.id")));
        } else {
            Set<Long> authIdSet = new HashSet<>(orgAuth.getHasPermOrgs());
            Set<Long> hrPermOrgSet = new HashSet<>(hrPermOrg.getHasPermOrgs());
            // 主数据有权限 且 在人力云 人力主数据中心有维护 就使用当前行的组织
            if (authIdSet.contains(haosAdminOrgDetail.get("boid")) && hrPermOrgSet.contains(orgDy.getLong("org.id"))) {
                showParameter.setCustomParam("master_org", String.valueOf(haosAdminOrgDetail.getLong("org.id")));
            } else {
                // 否则使用默认的组织（主数据中心的默认在人力云中不一定有值）
                showParameter.setCustomParam("master_org", iFormView.getPageCache().get("master_org"));
            }
        }
        showParameter.setCustomParam("orgFilter", Boolean.TRUE);


        // The returned value reaches the plugin named pluginName with action key selectOrgType, so
        // that plugin's close handler must test for exactly this key.
        showParameter.setCloseCallBack(new CloseCallBack(pluginName, "selectOrgType"));
        iFormView.showForm(showParameter);
    }

    /**
     * Asks the hrcs data-permission service which administrative organizations the current user
     * may access for haos_adminorgdetail. The app id is resolved from the page that opened the
     * view, so the answer depends on the entry application.
     */
    public static AuthorizedOrgResult getOrgAuth(IFormView iFormView) {
        String appId;

        Long userId = RequestContext.get().getCurrUserId();
        // This permission item literal is also used by checkInfoChgBefore, keeping both checks on
        // the same permission item.
        String permItemId = "47150e89000000ac";
        String entityNumber = "haos_adminorgdetail";
        boolean needDecryptFieldData = false;
        AuthorizedOrgResult permResult;
        appId = getAppIdWithDealThirdApp(iFormView.getFormShowParameter(), "haos_adminorgdetail");
        // The result is cast, not checked, so the remote method must return an
        // AuthorizedOrgResult. Field data is requested undecrypted, and the final flag is passed
        // as true.
        permResult = (AuthorizedOrgResult) HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSBizDataPermissionService",
                "getAuthorizedAdminOrgs", new Object[]{userId, appId, entityNumber, permItemId, needDecryptFieldData, true});
        return permResult;
    }

    /**
     * Converts the opening page's app number into an app id and lets AppIdServiceHelper map it to
     * the app whose permissions apply to the given entity.
     */
    private static String getAppIdWithDealThirdApp(FormShowParameter showParameter, String entityNumber) {
        String entryAppId = getAppIdFromShowParam(showParameter);
        return AppIdServiceHelper.getPermAppId(entryAppId, entityNumber);
    }


    /**
     * Returns null in two cases: when the show parameter has no app number, or when the metadata
     * cache has no app for that number. Callers pass that null on unchanged.
     */
    public static String getAppIdFromShowParam(FormShowParameter showParameter) {
        String appNumber = showParameter.getAppId();
        if (HRStringUtils.isEmpty(appNumber)) {
            return null;
        }
        AppInfo appInfo = AppMetadataCache.getAppInfo(appNumber);
        if (appInfo != null) {
            return appInfo.getId();
        }
        return null;
    }

    /**
     * 跳转到单据界面
     *
     * @param iFormView
     * @param orgId
     * @param orgName
     */
    public static void openChgParentBillPage(IFormView iFormView, Long orgId, String orgName) {
        // Opens the parent-change bill in a new main tab for one organization. The tab caption is
        // the localized prefix formatted with orgName.
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setFormId("homs_orgfastchgparent");
        showParameter.setCustomParam("orgid", orgId);
        String caption = String.format(ResManager.loadKDString("行政组织-%s", "AdminorgDetailListPlugin_24", "odc-homs-formplugin"), orgName);
        showParameter.setCaption(caption);
        iFormView.showForm(showParameter);
    }

    /**
     * Opens the disable page modally with the chosen organization ids. The closing result comes
     * back to the calling plugin under action key stopuse_callback.
     */
    public static void showDisableInfoPage(AbstractFormPlugin that, List<Long> orgIds){
        BillShowParameter formShowParameter = new BillShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setFormId("homs_orgfastchgdisable");
        formShowParameter.setCustomParam("selectRowIds", orgIds);
        formShowParameter.setCloseCallBack(new CloseCallBack(that.getPluginName(), "stopuse_callback"));
        that.getView().showForm(formShowParameter);
    }

    /**
     * Mirror of showDisableInfoPage for the enable page; the result returns under action key
     * enable_callback.
     */
    public static void showEnableInfoPage(AbstractFormPlugin that, List<Long> orgIds) {
        BillShowParameter formShowParameter = new BillShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setFormId("homs_orgfastchgenable");
        formShowParameter.setCustomParam("selectRowIds", orgIds);
        formShowParameter.setCloseCallBack(new CloseCallBack(that.getPluginName(), "enable_callback"));
        that.getView().showForm(formShowParameter);
    }

    /**
     * Runs the info-change pre-checks in a fixed order: specific permission, stale version, data
     * scope, enabled state, then bills in progress. It stops at the first failure with a tip and
     * returns false, and returns true only after every check passes.
     */
    public static boolean checkInfoChgBefore(IFormView that, Long orgId) {
        boolean hasSpecificPerm = PermissionServiceHelper.hasSpecificPerm(RequestContext.get().getCurrUserId(),
                "homs", "homs_orgfastchginfo", "47150e89000000ac");
        if (!hasSpecificPerm){
            that.showTipNotification(ResManager.loadKDString("您没有信息变更的权限",
                    "AdminorgDetailListPlugin_15", "odc-homs-formplugin"));
            return false;
        }

        // Loads the current version of the same business object, so the next line can tell whether
        // orgId still points at the latest data.
        DynamicObject orgDy = getNowOrgDyById(orgId);
        // The current version's sourcevid must equal the id the caller holds. If they differ, the
        // organization was changed after the list was loaded, and the user must refresh first.
        if (orgId != orgDy.getLong("sourcevid")){
            that.showTipNotification(ResManager.loadKDString("对不起，%s已被更改，您需要重新刷新，基于该组织的最新信息操作",
                    "AdminorgDetailListPlugin_25", "odc-homs-formplugin",
                    orgDy.getString("name")));
            return false;
        }

        DynamicObject org = getOrgDyById(orgId);
        AuthorizedOrgResult orgAuth = getOrgAuth(that);
        // A user without full permission is blocked only when a permitted-org list exists and
        // lacks this boid. A null list lets this check pass.
        if (!orgAuth.isHasAllOrgPerm() && Objects.nonNull(orgAuth.getHasPermOrgs()) &&
                !orgAuth.getHasPermOrgs().contains(org.getLong("boid"))) {
            that.showTipNotification(ResManager.loadKDString("未分配数据范围",
                    "OrgDiffTreeList_1", "odc-homs-formplugin"));
            return false;
        }
        // Looks up the row whose id equals this organization's boid and blocks the change when its
        // enable value is "0".
        DynamicObject orgDyById = getOrgDyById(org.getLong("boid"));
        if (HRStringUtils.equals(orgDyById.getString("enable"),"0")){
            that.showTipNotification(ResManager.loadKDString("组织已停用，不能进行信息项变更",
                    "AdminorgDetailListPlugin_11", "odc-homs-formplugin"));
            return false;
        }

        // Scans all organizations already held in batch-change bills. A match on orgId with a
        // non-empty bill number means another bill is pending, and the tip names the organization,
        // the bill and the entry kind for its change type.
        List<OrgBatchCheckDto> orgBatchCheckDtos = OrgBatchBillCheckHelper.queryBillOrgList();
        for (OrgBatchCheckDto dto : orgBatchCheckDtos) {
            if (orgId.equals(dto.getOrgId()) && !HRStringUtils.isEmpty(dto.getBillNo())) {
                that.showTipNotification(String.format(ResManager.
                                loadKDString("[%1$s]已存在单据[%2$s]的[%3$s]中,请先等单据生效后再操作",
                                        "AdminorgDetailListPlugin_12",
                                        "odc-homs-formplugin"), org.getString("name")
                        , dto.getBillNo(), BillEntryHelperEnum.getEntryDescriptionByChangeType(dto.getChangeTypeId())));
                return false;
            }
        }

        return true;
    }

    /**
     * Only the first selected row is used. The selection must be non-empty, and its primary key
     * must be a Long because it is cast directly.
     */
    public static void showChangeInfoPage(AbstractFormPlugin that, ListSelectedRowCollection selectedRows) {
        String orgName = selectedRows.get(0).getName();
        BillShowParameter formShowParameter = new BillShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setFormId("homs_orgfastchginfo");
        // The page receives the row id as selectRowId, and its close result returns under action
        // key infochg_callback.
        formShowParameter.setCustomParam("selectRowId", (Long) selectedRows.get(0).getPrimaryKeyValue());
        String caption = String.format(ResManager.loadKDString("行政组织-%s", "FastAdminOrgInfoChange_1", "odc-homs-business"), orgName);
        formShowParameter.setCaption(caption);
        formShowParameter.setCloseCallBack(new CloseCallBack(that.getPluginName(), "infochg_callback"));
        that.getView().showForm(formShowParameter);
    }

    /**
     * 检查Org能否进行停用进行上级调整
     *
     * @param orgBoId
     * @param iFormView
     * @return
     */
    public static boolean checkOrgBillStatus(Long orgBoId, IFormView iFormView) {
        // Checks whether a pending disable bill already holds this business object and so blocks a
        // parent change.
        HRBaseServiceHelper billHelper = new HRBaseServiceHelper("homs_orgfastchgdisable");
        String[] auditStausArr = new String[]{"B", "D"};
        // Only bills whose billstatus is B or D are considered, and the bill must have an entry
        // for this boid.
        QFilter billQf = new QFilter("billstatus", "in", auditStausArr);
        billQf.and(new QFilter("entryentity.adminorg.boid", "=", orgBoId));
        // queryOne yields one matching bill, so when several bills qualify only that one is
        // inspected. With no bill, the method returns true.
        DynamicObject billDy = billHelper.queryOne("id,billno,entryentity.adminorg,entryentity.changetype", billQf.toArray());
        if (billDy != null) {
            DynamicObjectCollection entryentity = billDy.getDynamicObjectCollection("entryentity");
            for (DynamicObject orgChgDy : entryentity) {
                // The bill may hold entries for other organizations, so each entry is filtered to
                // this boid before its change type is read.
                if (orgChgDy.getLong("adminorg.boid") == orgBoId) {
                    // A disable entry gives its own message. Info and parent entries give a
                    // message naming the organization, bill and change type. Any other change type
                    // lets the check pass.
                    if (orgChgDy.getLong("changetype.id") == OrgBatchChgBillConstants.CHANGE_TYPE_DISABLE) {
                        iFormView.showTipNotification(String.format(Locale.ROOT,
                                ResManager.loadKDString("在途单据[%s]已停用该组织，不能进行上级调整", "AdminorgFastChgPlugin_24",
                                        "odc-homs-formplugin"), billDy.getString("billno")));
                        return false;
                    }
                    if (orgChgDy.getLong("changetype.id") == OrgBatchChgBillConstants.CHANGE_TYPE_INFO ||
                            orgChgDy.getLong("changetype.id") == OrgBatchChgBillConstants.CHANGE_TYPE_PARENT) {
                        iFormView.showTipNotification(String.format(Locale.ROOT,
                                ResManager.loadKDString("[%1$s]已存在单据[%2$s] 的[%3$s]中，请先等单据生效后再进行操作",
                                        "AdminorgFastChgPlugin_25",
                                        "odc-homs-formplugin"),
                                orgChgDy.getString("adminorg.name"), billDy.getString("billno"), orgChgDy.getString("changetype.name")));

                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Same as showChangeInfoPage but driven by an explicit id and name, and it registers no close
     * callback, so the caller gets nothing back when the page closes.
     */
    public static void openChgInfoBillPage(IFormView iFormView, Long orgId, String orgName) {
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setFormId("homs_orgfastchginfo");
        showParameter.setCustomParam("selectRowId", orgId);
        String caption = String.format(ResManager.loadKDString("行政组织-%s", "FastAdminOrgInfoChange_1", "odc-homs-business"), orgName);
        showParameter.setCaption(caption);
        iFormView.showForm(showParameter);
    }


    /**
     * 根据行政组织id列表获取行政组织dy集合
     *
     * @param orgIds
     */
    public static DynamicObjectCollection getOrgDyCollectionByIds(List<Long> orgIds) {
        // Fetches the listed detail fields for every id in orgIds in one query. Ids with no
        // matching row are simply absent from the collection.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        QFilter qFilter = new QFilter("id", "in", orgIds);
        DynamicObjectCollection collection = serviceHelper.queryOriginalCollection("id,boid,org," +
                        "adminorgtype.id,parentorg.id,name,simplename,number,tobedisableflag,tobedisabledate,establishmentdate,corporateorg" +
                        ",adminorglayer,adminorgfunction,companyarea,city,detailaddress,index,enable,description," +
                        "positioning,mainduty,safelevel,safetype,safedescription,workplace",qFilter.toArray());
        return collection;
    }

    /**
     * 根据行政组织id获取行政组织dy
     *
     * @param orgId
     */
    public static DynamicObject getOrgDyById(Long orgId) {
        // Loads one detail row by primary key, with the type standard and belongcompany included.
        // The caller must handle a missing row itself.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        QFilter qFilter = new QFilter("id", "=", orgId);
        DynamicObject dynamicObject = serviceHelper.queryOne("id,boid,org," +
                        "adminorgtype.id,adminorgtype.adminorgtypestd,parentorg.id,name,simplename,number,establishmentdate,corporateorg" +
                        ",enable,adminorglayer,adminorgfunction,companyarea,city,detailaddress,index,description,tobedisableflag, tobedisabledate," +
                        "positioning,mainduty,safelevel,safetype,safedescription,workplace,enable,belongcompany", qFilter.toArray());
        return dynamicObject;
    }

    /**
     * 根据行政组织id列表获取行政组织公司Map
     *
     * @param orgIds
     * @param enable
     */
    public static Map<Long, DynamicObject> getCompanyMap(List<Long> orgIds, String enable) {
        // Returns current-version company rows keyed by their adminorg id, filtered by the given
        // enable value, such as "1".
        HRBaseServiceHelper companyServiceHelper = new HRBaseServiceHelper("haos_adminorgcompany");
        QFilter companyFilter = new QFilter("adminorg", "in", orgIds).and("iscurrentversion", "=", "1").
                and("enable", "=", enable);
        DynamicObjectCollection companyDyCollection = companyServiceHelper.
                queryOriginalCollection("id,sourcevid,adminorg,companytype,industrytype", companyFilter.toArray());
        // Collectors.toMap throws IllegalStateException if two returned rows share an adminorg.
        // Ids with no company row have no key in the map.
        Map<Long, DynamicObject> companyMap = companyDyCollection.stream().collect(Collectors.toMap(dy -> dy.getLong("adminorg"), dy -> dy));
        return companyMap;
    }

    /**
     * 根据行政组织id列表获取行政组织集团Map
     *
     * @param orgIds
     * @param enable
     */
    public static Map<Long, DynamicObject> getGroupMap(List<Long> orgIds, String enable) {
        // Group counterpart of getCompanyMap, keyed by adminorg and restricted to current versions
        // with the given enable value.
        HRBaseServiceHelper groupServiceHelper = new HRBaseServiceHelper("haos_adminorggroup");
        QFilter groupFilter = new QFilter("adminorg", "in", orgIds).and("iscurrentversion", "=", "1")
                .and("enable", "=", enable);
        DynamicObjectCollection groupDyCollection = groupServiceHelper.
                queryOriginalCollection("id,sourcevid,adminorg,groupvision,groupmission,groupleader", groupFilter.toArray());
        // Like the company map, two rows with the same adminorg make toMap throw instead of
        // picking one.
        Map<Long, DynamicObject> groupMap = groupDyCollection.stream().collect(Collectors.toMap(dy -> dy.getLong("adminorg"), dy -> dy));
        return groupMap;
    }

    /**
     * 根据行政组织id列表获取行政组织部门Map
     *
     * @param orgIds
     * @param enable
     */
    public static Map<Long, DynamicObject> getDepartmentMap(List<Long> orgIds, String enable) {
        // Department counterpart of getCompanyMap, keyed by adminorg and restricted to current
        // versions with the given enable value.
        HRBaseServiceHelper departmentServiceHelper = new HRBaseServiceHelper("haos_adminorgdepartment");
        QFilter departmentFilter = new QFilter("adminorg", "in", orgIds).and("iscurrentversion", "=", "1")
                .and("enable", "=", enable);
        DynamicObjectCollection departmentDyCollection = departmentServiceHelper.
                queryOriginalCollection("id,sourcevid,adminorg,departmenttype", departmentFilter.toArray());
        Map<Long, DynamicObject> departmentMap = departmentDyCollection.stream().collect(Collectors.toMap(dy -> dy.getLong("adminorg"), dy -> dy));
        return departmentMap;
    }

    /**
     *根据行政组织id获取行政组织公司类型
     *
     * @param orgId
     */
    public static DynamicObject getCompany(Long orgId) {
        // Single-organization form of the company lookup, fixed to current version and enable "1".
        // An organization with no such row yields whatever queryOne returns for no match.
        HRBaseServiceHelper companyServiceHelper = new HRBaseServiceHelper("haos_adminorgcompany");
        QFilter companyFilter = new QFilter("adminorg", "=", orgId).and("iscurrentversion", "=", "1").
                and("enable", "=", "1");
        DynamicObject dynamicObject = companyServiceHelper.
                queryOne("id,adminorg,companytype,industrytype", companyFilter.toArray());
        return dynamicObject;
    }

    /**
     *根据行政组织id获取行政组织集团
     *
     * @param orgId
     */
    public static DynamicObject getGroup(Long orgId) {
        // Single-organization group lookup with the same current-version and enable "1" filter as
        // getCompany.
        HRBaseServiceHelper groupServiceHelper = new HRBaseServiceHelper("haos_adminorggroup");
        QFilter groupFilter = new QFilter("adminorg", "=", orgId).and("iscurrentversion", "=", "1")
                .and("enable", "=", "1");
        DynamicObject dynamicObject = groupServiceHelper.queryOne("id,adminorg,groupvision,groupmission,groupleader", groupFilter.toArray());
        return dynamicObject;
    }

    /**
     *根据行政组织id获取行政组织部门
     *
     * @param orgId
     */
    public static DynamicObject getDepartment(Long orgId) {
        // Single-organization department lookup with the same current-version and enable "1"
        // filter as getCompany.
        HRBaseServiceHelper departmentServiceHelper = new HRBaseServiceHelper("haos_adminorgdepartment");
        QFilter departmentFilter = new QFilter("adminorg", "=", orgId).and("iscurrentversion", "=", "1")
                .and("enable", "=", "1");
        DynamicObject dynamicObject = departmentServiceHelper.
                queryOne("id,adminorg,departmenttype", departmentFilter.toArray());
        return dynamicObject;
    }

    /**
     * 将根组织默认写入表体的隶属单位
     *
     * @param iFormView
     */
    public static void getBUFieldItemInfo(IFormView iFormView) {
        // Fills the bill's org field with the root organization unit id. setChangeScence depends
        // on org being set before it can pick a default.
        iFormView.getModel().setValue("org", OrgUnitServiceHelper.getRootOrgId());
    }

    /**
     * 根据单据上的行政组织类型加载对应的锚点
     *
     * @param adminOrgTypeId
     * @param iFormView
     */
    public static void getAnchorItemsByBillType(Long adminOrgTypeId, IFormView iFormView) {
        // Builds the anchor bar in display order: org, change info and basic info first, then the
        // type-specific anchors, then duty, cooperation and secrecy. The form must contain a
        // control named anchorcontrolap.
        List<AnchorItems> anchorItems = new ArrayList<>();
        // All three type panels are shown first, and each branch then hides the ones it does not
        // need. For a type id outside the four handled values, all three panels stay visible but
        // get no anchors.
        iFormView.setVisible(true, "group_flex", "company_flex", "dept_flex");
        AnchorItems orgItems = new AnchorItems("orgflex"
                , ResManager.loadKDString("主管责任单位", "AdminOrgBatchChgHelper_5",
                "odc-homs-business"), null);
        anchorItems.add(orgItems);
        AnchorItems anchorItems1 = new AnchorItems("change_flex"
                , ResManager.loadKDString("变动信息", "AdminorgFastChgPlugin_11",
                "odc-homs-formplugin"), null);
        AnchorItems anchorItems2 = new AnchorItems("info_flex"
                , ResManager.loadKDString("基本信息", "AdminorgFastChgPlugin_12",
                "odc-homs-formplugin"), null);
        anchorItems.add(anchorItems1);
        anchorItems.add(anchorItems2);
        // The id must be non-null, since equals is called on it. 1010 adds company and group
        // anchors and hides the department panel. 1020 adds only company and hides department and
        // group. 1030 adds none and hides all three. 1040 adds only department and hides group and
        // company.
        if (adminOrgTypeId.equals(1010L)) {
            AnchorItems anchorItems7 = new AnchorItems("company_flex"
                    , ResManager.loadKDString("公司信息", "AdminorgFastChgPlugin_13",
                    "odc-homs-formplugin"), null);
            AnchorItems anchorItems8 = new AnchorItems("group_flex"
                    , ResManager.loadKDString("集团信息", "AdminorgFastChgPlugin_14",
                    "odc-homs-formplugin"), null);
            anchorItems.add(anchorItems7);
            anchorItems.add(anchorItems8);
            iFormView.setVisible(false, "dept_flex");
        } else if (adminOrgTypeId.equals(1020L)) {
            AnchorItems anchorItems9 = new AnchorItems("company_flex"
                    , ResManager.loadKDString("公司信息", "AdminorgFastChgPlugin_13",
                    "odc-homs-formplugin"), null);
            anchorItems.add(anchorItems9);
            iFormView.setVisible(false, new String[]{"dept_flex", "group_flex"});
        } else if (adminOrgTypeId.equals(1030L)) {
            iFormView.setVisible(false, new String[]{"dept_flex", "group_flex", "company_flex"});
        } else if (adminOrgTypeId.equals(1040L)) {
            AnchorItems anchorItems10 = new AnchorItems("dept_flex"
                    , ResManager.loadKDString("部门信息", "AdminorgFastChgPlugin_16",
                    "odc-homs-formplugin"), null);
            anchorItems.add(anchorItems10);
            iFormView.setVisible(false, new String[]{"group_flex", "company_flex"});
        }
        AnchorItems anchorItems3 = new AnchorItems("duty_flex"
                , ResManager.loadKDString("组织职责", "AdminorgFastChgPlugin_17",
                "odc-homs-formplugin"), null);
        AnchorItems anchorItems4 = new AnchorItems("coop_flex"
                , ResManager.loadKDString("协作信息", "AdminorgFastChgPlugin_18",
                "odc-homs-formplugin"), null);
        AnchorItems anchorItems5 = new AnchorItems("safe_flex"
                , ResManager.loadKDString("保密信息", "AdminorgFastChgPlugin_19",
                "odc-homs-formplugin"), null);
        anchorItems.add(anchorItems3);
        anchorItems.add(anchorItems4);
        anchorItems.add(anchorItems5);
        AnchorControl anchorCtl = (AnchorControl) iFormView.getControl("anchorcontrolap");
        anchorCtl.addItems(anchorItems);
        // Highlighting is switched on after the items are added, so the anchor for the section in
        // view is marked as the user scrolls.
        anchorCtl.setHighlight(Boolean.TRUE);
    }

    /**
     * 获取包括行政组织以及其下属组织机构id列表
     *
     * @param orgId
     */
    public static List<Long> getOrgAndChildren(Long orgId) {
        // Returns the organization plus all of its descendants, limited to current and enabled
        // structure rows. For example, with code 001!002 the filter matches 001!002 and
        // 001!002!005, but not 001!0021.
        List<Long> orgIds = new ArrayList<>();
        // 通过组织获取haos_adminorgstruct中的结构长编码
        HRBaseServiceHelper structServiceHelper = new HRBaseServiceHelper("haos_adminorgstruct");
        QFilter structFilter = new QFilter("adminorg", "=", orgId).and("iscurrentversion", "=", "1");
        DynamicObject dynamicObject = structServiceHelper.
                queryOne("id,adminorg,structlongnumber", structFilter.toArray());
        // 根据structlongnumber查询组织结构
        if (dynamicObject != null) {
            // Matches the current, enabled struct rows whose long code is this org's code or starts
            // with it and a separator. That covers the org itself and all of its descendants. If
            // the org has no current struct row, the method returns an empty list instead of failing.
            QFilter allFilter = new QFilter("structlongnumber", "=", dynamicObject.getString("structlongnumber")).
                    or("structlongnumber", "like", dynamicObject.getString("structlongnumber") + "!%");
            // The enable filter applies to every match, including the organization itself, so a
            // disabled root is left out of its own list.
            DynamicObjectCollection dynamicObjects = structServiceHelper.
                    queryOriginalCollection("id,adminorg", new QFilter[] {allFilter, new QFilter("iscurrentversion", "=", "1"), new QFilter("enable", "=", "1")});
            dynamicObjects.forEach(dy -> {
                orgIds.add(dy.getLong("adminorg"));
            });

        }
        return orgIds;
    }


    /**
     * 设置组织所属公司
     *
     * @param view
     */
    public static void setBelongCompany(IFormView view) {
        // Derives belongcompany from the bill's type standard and parent. A bill without
        // adminorgtype is left unchanged, as is a type outside the four handled standards.
        IDataModel model = view.getModel();
        DynamicObject orgTypeDy = model.getDataEntity().getDynamicObject("adminorgtype");
        DynamicObject parentDy = model.getDataEntity().getDynamicObject("parentorg");
        if (orgTypeDy != null) {
            Long typestd = orgTypeDy.getLong("adminorgtypestd.id");
            // For a group or company type, the organization is its own belonging company, so the
            // bill's adminorg is copied in.
            if (OrgFastChgBillConstants.ID_ORGTYPE_GROUP.equals(typestd) || OrgFastChgBillConstants.ID_ORGTYPE_COMPANY.equals(typestd)) {
                // 集团或者公司
                model.setValue("belongcompany", view.getModel().getDataEntity().getDynamicObject("adminorg"));
                // Only the add page has belongcompany_name. There it takes the bill's name,
                // because the new organization has no stored name yet.
                if (view.getEntityId().equals("homs_orgfastchgadd")) {
                    model.setValue("belongcompany_name", model.getDataEntity().getString("name"));
                }
            } else if (OrgFastChgBillConstants.ID_ORGTYPE_REGION.equals(typestd) ||
                    OrgFastChgBillConstants.ID_ORGTYPE_DEPARTMENT.equals(typestd)) {
                // 地区或者部门
                if (parentDy != null) {
                    // For a region or department type, the parent's belongcompany is inherited.
                    // Nothing is set when there is no parent. On the add page, the parent must
                    // already carry a belongcompany, since its name is read directly.
                    DynamicObject parentBelongCompany = parentDy.getDynamicObject("belongcompany");
                    model.setValue("belongcompany", parentBelongCompany);
                    if (view.getEntityId().equals("homs_orgfastchgadd")) {
                        model.setValue("belongcompany_name", parentBelongCompany.getString("name"));
                    }
                }
            }
        }
    }

    /**
     * 返回组织下未包含在当前操作组织中的启用子组织，按上级组织分组
     */
    @SuppressWarnings("unchecked")
    public static Map<Long, Map<Long, String>> enabledChildren(Set<Long> orgIdSet) {
        // For each parent id in orgIdSet, collects enabled child organizations that are not
        // themselves in the set, as boid-to-name maps. For example, with set {A, B}, where A has
        // children B and C, the result is {A: {C: nameC}}.
        Map<Long, Map<Long, String>> parentOrgIdOrgIdSetMap = Maps.newHashMapWithExpectedSize(16);
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        QFilter orgIdFilter = new QFilter("parentorg", "in", orgIdSet);
        // Only rows with datastatus "1", enable "1" and initstatus "2" count as enabled children
        // here.
        orgIdFilter.and(new QFilter("datastatus", "=", "1"));
        orgIdFilter.and(new QFilter("enable", "=", "1"));
        orgIdFilter.and(new QFilter("initstatus", "=", "2"));
        // Children that are also in the set are excluded, because they are part of the same
        // operation and need no warning.
        orgIdFilter.and("boid", "not in", orgIdSet);
        DynamicObjectCollection orgColl = serviceHelper.queryOriginalCollection("boid,parentorg,name", new QFilter[]{orgIdFilter});
        // An empty query result returns the empty map, never null.
        if (CollectionUtils.isEmpty(orgColl)) {
            return parentOrgIdOrgIdSetMap;
        }
        // Rows are grouped by parent id, and each group becomes one boid-to-name map. A repeated
        // boid under one parent keeps the last name seen.
        Map<Long, List<DynamicObject>> orgIdOrgMap = (Map<Long, List<DynamicObject>>) orgColl.stream().collect(
                Collectors.groupingBy(dy -> dy.getLong("parentorg")));
        for (Map.Entry<Long, List<DynamicObject>> entry : orgIdOrgMap.entrySet()) {
            List<DynamicObject> dyList = entry.getValue();
            Map<Long, String> boidToName = Maps.newHashMapWithExpectedSize(dyList.size());
            for (DynamicObject dy : dyList) {
                boidToName.put(dy.getLong("boid"), dy.getString("name"));
            }
            parentOrgIdOrgIdSetMap.put(entry.getKey(), boidToName);
        }
        return parentOrgIdOrgIdSetMap;
    }


    /**
     * orgId是否存在authorizedOrgResult的权限中
     *
     * @param authorizedOrgResult
     * @return
     */
    public static boolean isOrgAuth(AuthorizedOrgResult authorizedOrgResult, Long orgId) {
        // Access requires both the business-data permission and HR cloud organization permission.
        // Full permission on both sides returns true without any query.
        HasPermOrgResult hrPermOrg = OrgPermHelper.getHRPermOrg();
        if (authorizedOrgResult.isHasAllOrgPerm() && hrPermOrg.hasAllOrgPerm()) {
            return true;
        }
        // Otherwise the organization row is loaded by primary key. Its boid must be in the
        // authorized list, and its org.id must be in the HR-permitted list. For example, if the
        // boid is allowed but the business unit is not, the result is false.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey());
        DynamicObject adminOrgDynObj = serviceHelper.queryOne(orgId);
        return authorizedOrgResult.getHasPermOrgs().contains(adminOrgDynObj.getLong("boid"))
                && hrPermOrg.getHasPermOrgs().contains(adminOrgDynObj.getLong("org.id"));
    }

    /*
     * 获取最新主数据dy
     * */
    public static DynamicObject getNowOrgDyById(Long orgId) {
        // Resolves any version id to the current version of the same business object in two
        // queries: first the boid of orgId, then the row with that boid and iscurrentversion '1'.
        // orgId must exist, since the first result is used without a null check.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        QFilter qFilter = new QFilter("id","=",orgId);
        DynamicObject orgBoIdDy = serviceHelper.queryOne("id,boid", qFilter.toArray());
        QFilter boIdQF = new QFilter("boid", "=", orgBoIdDy.getLong("boid"));
        boIdQF.and(new QFilter("iscurrentversion", "=", '1'));
        // sourcevid is fetched so that checkInfoChgBefore can compare it with the id the caller
        // held.
        DynamicObject dynamicObject = serviceHelper.queryOne("id,boid,adminorgtype.id," +
                "adminorgtype.adminorgtypestd,parentorg.id,name,simplename,number,establishmentdate," +
                "corporateorg,enable,adminorglayer,adminorgfunction,companyarea,city,detailaddress," +
                "index,description,positioning,mainduty,safelevel,safetype,safedescription,workplace," +
                "enable,belongcompany,sourcevid", boIdQF.toArray());
        return dynamicObject;
    }

    /**
     *根据组织团队id列表获取组织团队
     */

    public static DynamicObject[] getCoopInfoByIds(List<Long> ids){
        // Loads full organization-team objects for the ids, not just selected fields, so every
        // property is available to the caller.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgteam");
        QFilter qFilter = new QFilter("id", "in", ids);
        return serviceHelper.loadDynamicObjectArray(new QFilter[]{qFilter});
    }

    /**
      默认变动场景
     */
    public static void setChangeScence(IDataModel model) {
        // The base-data filter below is built from the org field, so no default scene can be
        // chosen until org is set.
        if(model.getValue("org") == null){
            return;
        }
        DynamicObject changeSence = model.getDataEntity().getDynamicObject("changescene");
        // Defaults are filled only when no scene is set, so a scene already chosen is never
        // overwritten.
        if(changeSence == null){
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_changescene");
            QFilter statusFilter = new QFilter("status","=","C");
            QFilter enableFilter = new QFilter("enable","=",'1');
            // Candidate scenes must have status C, be enabled, match the bill's change type, and
            // be visible to the bill's business unit.
            QFilter changeTyeFilter =  new QFilter("orgchangetype.id", "=", model.getDataEntity().getLong("changetype.id"));
            QFilter buFilter = BaseDataHelper.getBaseDataFilter("haos_changescene", ((DynamicObject)model.getValue("org")).getLong("id"));
            DynamicObject[] changeSceneDyns = serviceHelper.loadDynamicObjectArray(new QFilter[]{statusFilter,enableFilter, changeTyeFilter,buFilter});
            // The enable scene is always dropped before counting. A default is set only when exactly
            // one candidate remains. With zero or several candidates, the field stays empty for
            // the user to choose.
            List<DynamicObject> changeLists =  Arrays.stream(changeSceneDyns).filter(dyn -> dyn.getLong("id") != OrgBatchChgBillConstants.CHANGE_SCENE_ENABLE).collect(Collectors.toList());
            if(changeLists != null && changeLists.size() == 1){
                setDefaultValue(changeLists.get(0), model);
            }
        }
    }

    /**
     * Sets the scene, then narrows its configured change reasons to those enabled and visible to
     * the bill's org. A reason is filled only when exactly one remains, so zero or several leave
     * changereason for the user.
     */
    private static void setDefaultValue(DynamicObject dynamicObject,IDataModel model) {
        model.setValue("changescene", dynamicObject);
        // The reasons are held in a multi-select base-data collection, so each row's
        // fbasedataid.id gives the reason id.
        Set<Long> changeReasonSet = dynamicObject.getDynamicObjectCollection("changereason").stream()
                .map(dyn -> dyn.getLong("fbasedataid.id")).collect(Collectors.toSet());
        HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_orgchangereason");
        DynamicObject[] dynamicObjects = helper.loadDynamicObjectArray(new QFilter[]{new QFilter("id","in", changeReasonSet),
                BaseDataHelper.getBaseDataFilter("haos_orgchangereason", ((DynamicObject)model.getValue("org")).getLong("id")),
                new QFilter("enable","=", "1")});
        if(dynamicObjects.length == 1){
            model.setValue("changereason", dynamicObjects[0]);
        }
    }


    /**
     * Asks the hrcs data-permission service which organization teams the current user may access
     * for the given entity and property. The app id is derived from the homs app number, and a
     * separate permission item literal is used from the admin-org checks.
     */
    public static AuthorizedOrgTeamResult getAuthorizedOrgTeams(String entityNumber, String propKey) {
        AuthorizedOrgTeamResult permResult = (AuthorizedOrgTeamResult) HRMServiceHelper.invokeHRMPService(
                "hrcs",
                "IHRCSBizDataPermissionService",
                "getAuthorizedOrgTeams",
                new Object[]{RequestContext.get().getCurrUserId(),
                        PermCommonUtil.getAppIdFromSuspectedAppNum("homs"), entityNumber,
                        "47156aff000000ac", propKey});
        return permResult;
    }
}
