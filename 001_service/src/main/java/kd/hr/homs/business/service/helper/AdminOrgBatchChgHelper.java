/*
 * Static helpers for the batch administrative-organisation change bill. They open and filter the
 * pickers used to add, re-parent, change or disable organisations, and they keep the form in step
 * when area, city, parent or type fields change. Most picker methods combine the same parts:
 * enabled state, history-version and date-range filters, the user's organisation permission from
 * the HR permission service, and exclusion of organisations already in the bill's info, parent and
 * disable entries. Field-change handlers read the first change of a PropertyChangedArgs and route
 * writes through a prefix that selects header fields, the plain entry or a prefixed entry row. A
 * new parent passes a chain of rejection checks against stored data, in-flight bills and the
 * bill's own entries before corporate organisation and long name are derived.
 */
package kd.hr.homs.business.service.helper;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AnchorItems;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.form.control.AnchorControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Tab;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.haos.business.servicehelper.OrgBatchBillHelper;
import kd.hr.haos.business.util.BaseDataHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.constants.HRBaseConstants;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.model.AuthorizedOrgTeamResult;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.utils.OrgChgUtil;
import kd.hr.homs.business.service.validcommon.BillEntryHelperEnum;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckDto;
import kd.hr.homs.common.constants.batchchg.OrgBatchChgBillConstants;

import org.apache.commons.lang3.time.DateUtils;

/**
 * Has no instance state and every member is static; the only shared state is the label map,
 * written only in the static block, and the logger.
 */
public class AdminOrgBatchChgHelper implements HRBaseConstants {

    private static final Log log = LogFactory.getLog(AdminOrgBatchChgHelper.class);
    /**
     * Maps each operation key accepted by openViewForm to its localized label; it holds four keys,
     * so any other operation yields null in the error text built from it.
     */
    private static final Map<String, String> changeTypeToLocaleMap = Maps.newHashMapWithExpectedSize(4);
    /**
     * Field list for getOrgDyById; unlike the lists in getOrgDyCollectionByIds and
     * getOrgId2BasicInfoDynMapByIds it carries tobedisabledate and leaves out org.
     */
    private static final String ORG_DETAIL_PROPERTIES = "id,boid,adminorgtype.id,parentorg.id,name,simplename,number,establishmentdate,corporateorg,adminorgfunction,"+
            "companyarea,city,detailaddress,index,description,positioning,mainduty,safelevel,safetype,safedescription,workplace,tobedisableflag,tobedisabledate,adminorglayer";

    static {
        // The labels are resolved once when the class initialises and are then reused by every
        // later call.
        changeTypeToLocaleMap.put("add", ResManager.loadResFormat("组织新设", "AdminOrgBatchChgHelper_1", "odc-homs-business", new Object[0]));
        changeTypeToLocaleMap.put("parent", ResManager.loadResFormat("上级调整", "AdminOrgBatchChgHelper_2", "odc-homs-business", new Object[0]));
        changeTypeToLocaleMap.put("infochg", ResManager.loadResFormat("信息变更", "AdminOrgBatchChgHelper_3", "odc-homs-business", new Object[0]));
        changeTypeToLocaleMap.put("disable", ResManager.loadResFormat("组织停用", "AdminOrgBatchChgHelper_4", "odc-homs-business", new Object[0]));
    }

    /**
     * 获取单据审核状态的显示名称
     */
    public static String getAuditstatusName(String status) {
        // Any code not listed returns an empty string, including A, which openViewForm still
        // treats as editable; status must not be null, because a switch on a null String throws
        // NullPointerException.
        String statusName = "";
        switch (status) {
            case "B":
                statusName = ResManager.loadKDString("已提交", "BillAUDITSTATUS_1", "odc-homs-business", new Object[0]);
                break;
            case "D":
                statusName = ResManager.loadKDString("审批中", "BillAUDITSTATUS_2", "odc-homs-business", new Object[0]);
                break;
            case "C":
                statusName = ResManager.loadKDString("审批通过", "BillAUDITSTATUS_3", "odc-homs-business", new Object[0]);
                break;
            case "E":
                statusName = ResManager.loadKDString("审批不通过", "BillAUDITSTATUS_4", "odc-homs-business", new Object[0]);
                break;
            case "F":
                statusName = ResManager.loadKDString("已废弃", "BillAUDITSTATUS_5", "odc-homs-business", new Object[0]);
                break;
            case "G":
                statusName = ResManager.loadKDString("待重新提交", "BillAUDITSTATUS_6", "odc-homs-business", new Object[0]);
                break;
            case "LD":
                statusName = ResManager.loadKDString("已删除", "BillAUDITSTATUS_7", "odc-homs-business", new Object[0]);
                break;
            default:
                break;
        }
        return statusName;
    }

    /**
     * des:打开指定新增的子页面
     * @param iFormView 当前视图
     * @param operation 指定操作
     * @param pluginName 回调插件名
     */
    public static void openViewForm(IFormView iFormView, String operation, String pluginName, QFilter filter){
        // The main duty unit feeds both the new-organisation template and the picker's base-data
        // filter, so nothing opens until it is filled.
        if (iFormView.getModel().getValue("org") == null){
            iFormView.showTipNotification(ResManager.loadKDString("请先填写主管责任单位", "MainDutyUnitTip", "odc-homs-business", new Object[0]));
            return;
        }

        HRBaseServiceHelper orgBatchChgBillHelper = new HRBaseServiceHelper("homs_orgbatchchgbill");
        // The stored status is reloaded instead of read from the form; when no row exists yet, as
        // for an unsaved bill, the status check is skipped.
        QFilter idFilter = new QFilter("id", QCP.equals, iFormView.getModel().getDataEntity().getLong("id"));
        DynamicObject dynamicObject = orgBatchChgBillHelper.queryOne("id, billstatus", idFilter.toArray());
        if (dynamicObject != null){
            String billStatus = dynamicObject.getString("billstatus");
            // Allowed states are A, G (awaiting resubmission) and D (in approval), plus B
            // (submitted) only when the form was opened from the wftask app; for example an
            // approved bill in C is refused with a message naming its status and the requested
            // operation.
            if (!(billStatus.equals("A") || billStatus.equals("G") ||billStatus.equals("D") ||
                    (billStatus.equals("B") && HRStringUtils.equals(iFormView.getFormShowParameter().getAppId(),"wftask")))){
                String operateLocaleName = changeTypeToLocaleMap.get(operation);
                String auditstatusName = getAuditstatusName(dynamicObject.getString("billstatus"));
                iFormView.showErrorNotification(ResManager.loadKDString("%1$s的单据不能%2$s", "AdminorgBatchChgPlugin_1", "odc-homs-formplugin", new Object[]{
                        auditstatusName, operateLocaleName}));
                return;
            }
        }
        ListShowParameter listShowParameter = new ListShowParameter();

        // The caller's filter goes only on the list parameter, so it affects the parent, infochg
        // and disable pickers but not the add template.
        if(filter != null){
            listShowParameter.getListFilterParameter().getQFilters().add(filter);
        }
        switch (operation){
            case "add":
                // New organisations start from a type-template selector whose result comes back to
                // the plugin under the select_type action; the main duty unit id is passed as a
                // string under master_org.
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setFormId("homs_selectorgtypetpl");
                showParameter.setCloseCallBack(new CloseCallBack(pluginName, "select_type"));
                showParameter.getCustomParams().put("orgFilter", true);
                showParameter.getCustomParams().put("master_org", String.valueOf(iFormView.getModel().getDataEntity().getLong("org.id")));
                iFormView.showForm(showParameter);
                break;
            case "parent":
            case "infochg":
            case "disable":
                // Limits the list to base data visible under the main duty unit; the cast on org
                // is reached only after the first check has confirmed org is set.
                QFilter baseDataFilter = BaseDataHelper.getAdminOrgBaseDataFilter("haos_adminorgdetail", Collections.singletonList(((DynamicObject) iFormView.getModel().getValue("org")).getLong("id")));
                listShowParameter.getListFilterParameter().getQFilters().add(baseDataFilter);

                getAdminorgList(iFormView, operation, listShowParameter);
                // The operation key doubles as the callback action id, so the plugin can tell
                // which kind of change the picked rows are for.
                listShowParameter.setCloseCallBack(new CloseCallBack(pluginName, operation));
                iFormView.showForm(listShowParameter);
                break;
            // Unknown operations open nothing and show no message.
            default:
                break;
        }
    }
    /**
     * des:适用于查询当前组织数据的树列表f7
     * @param iFormView
     * @param operation
     * @param listShowParameter
     */
    public static void getAdminorgList(IFormView iFormView, String operation, ListShowParameter listShowParameter) {
        // Only configures the parameter; openViewForm adds the filters and callback before showing
        // it.
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        listShowParameter.setFormId("haos_orgbatchtreelistf7");
        listShowParameter.setBillFormId("haos_adminorgf7");
        listShowParameter.setCaption(ResManager.loadKDString("行政组织", "AdminorgFastChgPlugin_9", "odc-homs-formplugin", new Object[0]));
        StyleCss cssValue = new StyleCss();
        cssValue.setWidth("960px");
        cssValue.setHeight("620px");
        listShowParameter.getOpenStyle().setInlineStyleCss(cssValue);
        listShowParameter.setLookUp(true);
        listShowParameter.setShowTitle(false);
        // 查询日期取当天零点
        Date date = DateUtils.truncate(new Date(), Calendar.DATE);
        // The tree list receives the truncated date under searchdate; a call at 14:30 passes 00:00
        // of the same day.
        listShowParameter.getCustomParams().put("searchdate", date);
        // Adds the enabled and not-already-in-the-bill filter from setOrgAuth; this method adds no
        // user-permission filter.
        listShowParameter.getListFilterParameter().getQFilters().add(setOrgAuth(iFormView));
    }

    /**
     * des:列表点击
     * @param iFormView
     */
    public static ListShowParameter getExchangeOrgList(IFormView iFormView) {
        // Builds a lookup over enabled organisations under the current main duty unit, valid at
        // the bill's modification time; the filters placed in qFilters are applied together.
        ListShowParameter listShowParameter = new ListShowParameter();

        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        listShowParameter.setFormId("bos_listf7");
        listShowParameter.setBillFormId("haos_adminorgbatch");
        listShowParameter.setCaption(ResManager.loadKDString("行政组织", "AdminorgFastChgPlugin_9", "odc-homs-formplugin", new Object[0]));
        StyleCss cssValue = new StyleCss();
        cssValue.setWidth("1000px");
        cssValue.setHeight("580px");
        listShowParameter.getOpenStyle().setInlineStyleCss(cssValue);
        listShowParameter.setLookUp(true);
        listShowParameter.setShowTitle(false);
        List<QFilter> qFilters = listShowParameter.getListFilterParameter().getQFilters();
        // 启用组织字段
        QFilter enableFilter = new QFilter("enable", QCP.equals, "1");
        // 限定为当前主管责任单位
        enableFilter.and(new QFilter("org", QCP.equals, iFormView.getModel().getDataEntity().getLong("org.id")));

        //构造人员的组织权限
        AuthorizedOrgResult permResult = getOrgAuth(iFormView);
        //非全功能用户
        if (permResult != null && !permResult.isHasAllOrgPerm()) {
            // A null permission result or all-org permission adds no boid restriction; otherwise
            // only permitted boids stay in the enabled filter.
            QFilter authFilter = new QFilter("boid", QCP.in, permResult.getHasPermOrgs());
            // 只保留有权限的组织
            enableFilter.and(authFilter);
        }
        qFilters.add(enableFilter);

        // 非当前版本
        QFilter isCurrentVersion = new QFilter("iscurrentversion", QCP.equals, "0");
        // 查询时候传递当前单据的修改时间即可
        Date effDate = iFormView.getModel().getDataEntity().getDate("modifytime");
        // 开始日期小于等于当前 结束日期大于等于当前
        qFilters.add(new QFilter("bsed", "<=", effDate));
        // Together with the bsed condition the version must cover the bill's modification time;
        // these date bounds are not relaxed for this bill's new organisations.
        qFilters.add(new QFilter("bsled", ">=", effDate));
        // 历史数据状态已生效 已失效
        QFilter dataStatusFilter = new QFilter("datastatus", QCP.in, Arrays.asList(EnumHisDataVersionStatus.EFFECTING.getStatus(), EnumHisDataVersionStatus.INVALIDED.getStatus()));
        // 数据状态为已审核
        QFilter statusFilter = new QFilter("status", QCP.equals, "C");

        // Ids from the add entries are OR-ed into the version, data-status and audit-status
        // filters: an add entry pointing at id 700 lets row 700 through even when iscurrentversion
        // is 1 and status is not C, but it still needs initstatus 2 and the date range.
        DynamicObjectCollection addCollection = iFormView.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity_add");
        if (!CollectionUtils.isEmpty(addCollection)) {
            Set<Long> longSet = addCollection.stream().map(s -> s.getLong("add_adminorg")).collect(Collectors.toSet());
            QFilter currentOrderFilter = new QFilter("id", QCP.in, longSet);
            isCurrentVersion = isCurrentVersion.or(currentOrderFilter);
            dataStatusFilter = dataStatusFilter.or(currentOrderFilter);
            statusFilter = statusFilter.or(currentOrderFilter);
        }

        // initstatus 2 is required of every row, this bill's new organisations included.
        QFilter initStatusFilter = new QFilter("initstatus", QCP.equals, "2");
        qFilters.add(initStatusFilter);

        qFilters.add(isCurrentVersion);
        qFilters.add(dataStatusFilter);
        qFilters.add(statusFilter);

        listShowParameter.setShowApproved(false);
        return listShowParameter;
    }

    /**
     * des:设置组织权限方法
     * @param iFormView
     */
    public static QFilter setOrgAuth(IFormView iFormView) {
        // 启用组织字段
        QFilter qFilter = new QFilter("enable", QCP.equals, "1");
        // 排除本单中已选的组织
        QFilter currentBillOrgFilter = filterCurrentBillOrg(iFormView);
        // The result is enabled organisations minus those already in the info, parent and disable
        // entries; permission is added separately by getExchangeOrgList and setParentFilter.
        qFilter.and(currentBillOrgFilter);
        return qFilter;
    }

    /**
     * Narrows an administrative-organisation F7 to history versions valid today that the bill does
     * not already use: it adds the caller's filter, drops the current value and bill entries, and
     * sets searchdate and caption on the F7's show parameter.
     */
    public static void filterF7Org(IFormView iFormView, BeforeF7SelectEvent event, QFilter filter) {
        log.info("[行政组织F7过滤条件]");
        event.getCustomQFilters().add(filter);
        DynamicObject originalValue = (DynamicObject) event.getOriginalValue();
        // When the field already holds an organisation, that id is excluded so reopening the F7
        // cannot return the same value.
        if (originalValue != null) {
            long currentOrgId = originalValue.getLong("id");
            QFilter orgIdFilter = new QFilter("id", QCP.not_equals, currentOrgId);
            event.getCustomQFilters().add(orgIdFilter);
        }
        // 排除本单中已选的组织
        QFilter currentBillOrgFilter = filterCurrentBillOrg(iFormView);
        // 查询日期取当天零点
        Date date = DateUtils.truncate(new Date(), Calendar.DATE);
        event.getFormShowParameter().getCustomParams().put("searchdate", date);

        event.getCustomQFilters().add(currentBillOrgFilter);

        event.getCustomQFilters().add(new QFilter("iscurrentversion", QCP.equals, "0"));
        // Both bounds use today's midnight, so a version ending before today is excluded while one
        // starting today is included.
        QFilter dateFilter = new QFilter("bsed", "<=", date).and("bsled", ">=", date);
        event.getCustomQFilters().add(dateFilter);
        // 历史数据状态已生效 已失效
        QFilter dataStatusFilter = new QFilter("datastatus", QCP.in, Arrays.asList("1", "2"));
        // initstatus 2 is joined to the data-status filter with AND, so both must hold.
        dataStatusFilter.and(new QFilter("initstatus", QCP.in, "2"));
        event.getCustomQFilters().add(dataStatusFilter);

        event.getFormShowParameter().setCaption(ResManager.loadKDString("行政组织", "AdminorgFastChgPlugin_9", "odc-homs-formplugin", new Object[0]));
    }

    /**
     * Collects the adminorg ids of the info, parent and disable entries and returns a not-in
     * filter on them; add entries are not included.
     */
    public static QFilter filterCurrentBillOrg(IFormView iFormView) {
        List<Long> list = new ArrayList<>();
        DynamicObjectCollection info = new DynamicObjectCollection();
        DynamicObjectCollection parent = new DynamicObjectCollection();
        DynamicObjectCollection disable = new DynamicObjectCollection();

        // On the bill form the entries are its own; on homs_chartparentlist they come from the
        // parent view; any other form contributes no ids.
        if (iFormView.getEntityId().equals("homs_orgbatchchgbill")) {
            info = iFormView.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity_info");
            parent = iFormView.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity_parent");
            disable = iFormView.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity_disable");
        } else if (iFormView.getEntityId().equals("homs_chartparentlist")) {
            info = iFormView.getParentView().getModel().getDataEntity(true).getDynamicObjectCollection("entryentity_info");
            parent = iFormView.getParentView().getModel().getDataEntity(true).getDynamicObjectCollection("entryentity_parent");
            disable = iFormView.getParentView().getModel().getDataEntity(true).getDynamicObjectCollection("entryentity_disable");
        }
        if (info != null){
            list.addAll(info.stream().map(org -> org.getLong("info_adminorg.id")).collect(Collectors.toList()));
        }
        if (parent != null){
            list.addAll(parent.stream().map(org -> org.getLong("parent_adminorg.id")).collect(Collectors.toList()));
        }
        if (disable != null){
            list.addAll(disable.stream().map(org -> org.getLong("disable_adminorg.id")).collect(Collectors.toList()));
        }
        // An empty list still yields a usable filter, a not-equals on a fixed id, so callers can
        // AND the result without a null check.
        if (list.isEmpty()) {
            return new QFilter("id", QCP.not_equals, 20000L);
        }
        return new QFilter("id", QCP.not_in, list);
    }

    /**
     * Asks the HR permission service, by remote invocation, which administrative organisations the
     * current user may see on the batch change bill under one permission item, keyed by
     * adminorgboid; callers treat null or has-all-perm as no restriction and otherwise filter boid
     * by getHasPermOrgs.
     */
    public static AuthorizedOrgResult getOrgAuth(IFormView iFormView) {
        Long userId = RequestContext.get().getCurrUserId();
        String permItemId = "47150e89000000ac";// 权限项
        String appId = "homs";
        AuthorizedOrgResult permResult = (AuthorizedOrgResult) HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSBizDataPermissionService", "getAuthorizedAdminOrgsF7", new Object[]{userId, appId, "homs_orgbatchchgbill", permItemId, "adminorgboid", Boolean.FALSE});
        return permResult;
    }

    /**
     * des:根据ids查询组织的详细信息
     * @param orgIds
     */
    public static DynamicObject[] getOrgDyCollectionByIds(List<Long> orgIds) {
        // Loads detail rows by primary id, not boid, in one query; ids with no row are simply
        // absent from the array.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        QFilter qFilter = new QFilter("id", QCP.in, orgIds);
        DynamicObject[] dynamicObjects = serviceHelper.query("id,boid, adminorgtype.id, parentorg.id, name, simplename, number, establishmentdate, corporateorg, adminorgfunction, companyarea, city, detailaddress, index, description, positioning, mainduty, safelevel, safetype, safedescription, tobedisableflag, adminorglayer,workplace,org", qFilter.toArray());
        return dynamicObjects;
    }
    public static Map<Long, DynamicObject> getOrgId2BasicInfoDynMapByIds(List<Long> orgIdList) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        QFilter qFilter = new QFilter("id", QCP.in, orgIdList);
        // Same lookup as getOrgDyCollectionByIds minus the org field, returned as an id-to-row
        // map; ids with no row have no key.
        DynamicObject[] dynamicObjects = serviceHelper.query("id,boid, adminorgtype.id, parentorg.id, name, simplename, number, establishmentdate, corporateorg, adminorgfunction, companyarea, city, detailaddress, index, description, positioning, mainduty, safelevel, safetype, safedescription, tobedisableflag, adminorglayer, workplace", qFilter.toArray());
        Map<Long, DynamicObject> orgId2DynMap = Arrays.stream(dynamicObjects)
                .collect(Collectors.toMap(dyn -> dyn.getLong("id"), dyn -> dyn));
        return orgId2DynMap;
    }

    /**
     * des:根据id查询组织的详细信息
     * @param orgId
     */
    public static  DynamicObject getOrgDyById(Long orgId){
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        QFilter qFilter = new QFilter("id", QCP.equals, orgId);
        DynamicObject dynamicObject = serviceHelper.queryOne(ORG_DETAIL_PROPERTIES,qFilter.toArray());
        return dynamicObject;
    }
    public static Map<Long,Boolean> getAdminOrg2FlagMap(List<Long> orgIdList) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        QFilter qFilter = new QFilter("id", QCP.in, orgIdList);
        // Maps each found id to its tobedisableflag; ids with no detail row have no key, so
        // callers must not assume every requested id appears.
        DynamicObject[] adminOrgDetails = serviceHelper.query("id, tobedisableflag", qFilter.toArray());
        Map<Long,Boolean> adminOrg2FlagMap = Arrays.stream(adminOrgDetails)
                .collect(Collectors.toMap(dyn -> dyn.getLong("id"), dyn -> dyn.getBoolean("tobedisableflag")));
        return adminOrg2FlagMap;
    }
    /**
     * 查询行政组织当前启用的协作关系
     * @param orgId
     */
    public static DynamicObject[] getOldOrgCoopArr(Long orgId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_orgteamcooprel");
        QFilter filter = new QFilter("org", QCP.equals, orgId);
        filter.and("iscurrentversion", QCP.equals, "1");
        // 资格为启用 且状态为已审核通过
        filter.and("datastatus", QCP.equals,"1");
        filter.and("enable", QCP.equals,"1");
        // Current, enabled relations with datastatus 1 for one organisation, ordered by index
        // ascending; unlike the map variants below, no relation type is left out.
        DynamicObject[] dynamicObjects = serviceHelper.query("id,coopreltype,cooporgteam,cooporgteam.otclassify,bsed", new QFilter[]{filter}, "index asc");
        return dynamicObjects;
    }

    /**
     * 根据行政组织boid集合，查询boid与其当前协作关系的映射
     * @param orgIdList
     */
    public static Map<Long,List<DynamicObject>> getOrgId2CoopDynsMap(List<Long> orgIdList){
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_orgteamcooprel");
        // Groups current, enabled relations by org.id for many organisations in one query and
        // leaves out relation type 1010; an organisation with no relation has no key, so callers
        // need a null check or getOrDefault.
        QFilter filter = new QFilter("org", QCP.in, orgIdList);
        filter.and("coopreltype",QCP.not_equals,1010L);
        filter.and("iscurrentversion", QCP.equals, "1");
        // 资格为启用 且状态为已审核通过
        filter.and("datastatus", QCP.equals,"1");
        filter.and("enable", QCP.equals,"1");
        DynamicObject[] dynamicObjects = serviceHelper.loadDynamicObjectArray(new QFilter[]{filter});
        Map<Long, List<DynamicObject>> orgId2OrgCoopListMap = Arrays.stream(dynamicObjects)
                .collect(Collectors.groupingBy(dyn -> dyn.getLong("org.id")));
        return orgId2OrgCoopListMap;
    }

    public static Map<Long,List<DynamicObject>> getOrgId2CoopDynsMapIngnoreEnabled(Set<Long> orgIdList){
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_orgteamcooprel");
        // Same as getOrgId2CoopDynsMap but without the enable condition, so disabled relations
        // that are current with datastatus 1 are included; it takes a Set of ids.
        QFilter filter = new QFilter("org", QCP.in, orgIdList);
        filter.and("coopreltype",QCP.not_equals,1010L);
        filter.and("iscurrentversion", QCP.equals, "1");
        filter.and("datastatus", QCP.equals,"1");
        DynamicObject[] dynamicObjects = serviceHelper.loadDynamicObjectArray(new QFilter[]{filter});
        Map<Long, List<DynamicObject>> orgId2OrgCoopListMap = Arrays.stream(dynamicObjects)
                .collect(Collectors.groupingBy(dyn -> dyn.getLong("org.id")));
        return orgId2OrgCoopListMap;
    }

    /**
     * des:获取行政组织公司属性
     * @param orgId
     */
    public static DynamicObject getCompany(Long orgId){
        HRBaseServiceHelper companyServiceHelper = new HRBaseServiceHelper("haos_adminorgcompany");
        // Reads the current, enabled company facet matched on adminorg; getGroup and getDepartment
        // follow the same pattern for their facets.
        QFilter companyFilter = new QFilter("adminorg", QCP.equals, orgId)
                .and("iscurrentversion",QCP.equals,"1").and("enable",QCP.equals,"1");
        DynamicObject dynamicObject = companyServiceHelper.queryOne("id,adminorg,companytype,industrytype", companyFilter.toArray());
        return dynamicObject;
    }

    /**
     * 传入行政组织boid列表查询
     * @param orgIdList
     * @return
     */
    public static Map<Long,DynamicObject> getOrgId2CompanyDynMap(List<Long> orgIdList){
        HRBaseServiceHelper companyServiceHelper = new HRBaseServiceHelper("haos_adminorgcompany");
        QFilter companyFilter = new QFilter("adminorg", QCP.in, orgIdList)
                .and("iscurrentversion",QCP.equals,"1").and("enable",QCP.equals,"1");
        DynamicObject[] dynamicObjects = companyServiceHelper.query("id,adminorg,companytype,industrytype", companyFilter.toArray());
        // Batch form of getCompany keyed by adminorg.id; an organisation with no row has no key,
        // and two current enabled rows for one organisation would make Collectors.toMap throw
        // IllegalStateException.
        Map<Long, DynamicObject> orgId2CompanyDynMap = Arrays.stream(dynamicObjects)
                .collect(Collectors.toMap(dyn -> dyn.getLong("adminorg.id"), dyn -> dyn));
        return orgId2CompanyDynMap;
    }

    public static DynamicObject getGroup(Long orgId){
        HRBaseServiceHelper groupServiceHelper = new HRBaseServiceHelper("haos_adminorggroup");
        QFilter groupFilter = new QFilter("adminorg", QCP.equals, orgId)
                .and("iscurrentversion",QCP.equals,"1").and("enable",QCP.equals,"1");
        DynamicObject dynamicObject = groupServiceHelper.queryOne("id,adminorg,groupvision,groupleader,groupmission", groupFilter.toArray());
        return dynamicObject;
    }

    /**
     * 传入行政组织boid列表查询
     * @param orgIdList
     * @return
     */
    public static Map<Long,DynamicObject> getOrgId2GroupDynMap(List<Long> orgIdList){
        HRBaseServiceHelper groupServiceHelper = new HRBaseServiceHelper("haos_adminorggroup");
        QFilter groupFilter = new QFilter("adminorg", QCP.in, orgIdList)
                .and("iscurrentversion",QCP.equals,"1").and("enable",QCP.equals,"1");
        DynamicObject[] dynamicObjects = groupServiceHelper.query("id,adminorg,groupvision,groupleader,groupmission", groupFilter.toArray());
        // Same key and duplicate rule as getOrgId2CompanyDynMap, applied to group rows.
        Map<Long, DynamicObject> orgId2GroupDynMap = Arrays.stream(dynamicObjects)
                .collect(Collectors.toMap(dyn -> dyn.getLong("adminorg.id"), dyn -> dyn));
        return orgId2GroupDynMap;
    }

    /**
     * des:获取行政组织部门属性
     * @param orgId
     */
    public static DynamicObject getDepartment(Long orgId){
        HRBaseServiceHelper departmentServiceHelper = new HRBaseServiceHelper("haos_adminorgdepartment");
        QFilter departmentFilter = new QFilter("adminorg", QCP.equals, orgId)
                .and("iscurrentversion",QCP.equals,"1").and("enable",QCP.equals,"1");
        DynamicObject dynamicObject = departmentServiceHelper.queryOne("id,adminorg,departmenttype", departmentFilter.toArray());
        return dynamicObject;
    }

    /**
     * 传入行政组织boid列表查询
     * @param orgIdList
     * @return
     */
    public static Map<Long,DynamicObject> getOrgId2DepartmentDynMap(List<Long> orgIdList){
        HRBaseServiceHelper departmentServiceHelper = new HRBaseServiceHelper("haos_adminorgdepartment");
        QFilter departmentFilter = new QFilter("adminorg", QCP.in, orgIdList)
                .and("iscurrentversion",QCP.equals,"1").and("enable",QCP.equals,"1");
        DynamicObject[] dynamicObjects = departmentServiceHelper.query("id,adminorg,departmenttype", departmentFilter.toArray());
        // Same key and duplicate rule as getOrgId2CompanyDynMap, applied to department rows.
        Map<Long, DynamicObject> orgId2DepartmentDynMap = Arrays.stream(dynamicObjects)
                .collect(Collectors.toMap(dyn -> dyn.getLong("adminorg.id"), dyn -> dyn));
        return orgId2DepartmentDynMap;
    }

    /**
     * des:根据行政组织类型设置看板和内容信息
     * @param adminOrgTypeId
     * @param iFormView
     */
    public static void setOrgInfoViewByType(Long adminOrgTypeId, IFormView iFormView){
        // All three panels are shown first so a type change undoes what the previous type hid; a
        // type id outside the four handled values leaves all three visible, and adminOrgTypeId
        // must not be null because equals is called on it.
        iFormView.setVisible(Boolean.TRUE, new String[]{"group_flex", "company_flex", "dept_flex"});
        if (adminOrgTypeId.equals(1010L)) {
            // 集团
            iFormView.setVisible(Boolean.FALSE, new String[]{"dept_flex"});
        } else if (adminOrgTypeId.equals(1020L)) {
            // 公司
            iFormView.setVisible(Boolean.FALSE, new String[]{"dept_flex", "group_flex"});
        } else if (adminOrgTypeId.equals(1030L)) {
            // 事业群
            iFormView.setVisible(Boolean.FALSE, new String[]{"dept_flex", "group_flex", "company_flex"});
        } else if (adminOrgTypeId.equals(1040L)) {
            // 部门
            iFormView.setVisible(Boolean.FALSE, new String[]{"group_flex", "company_flex"});
        }
    }

    /**
     * des:获取行政组织及其下级组织的id
     * @param orgId 行政组织id
     */
    public static List<Long> getOrgAndChildren(Long orgId){
        // Delegates entirely to AdminOrgFastChgHelper, so both bill types share one definition of
        // an organisation's subtree.
        return AdminOrgFastChgHelper.getOrgAndChildren(orgId);
    }

    /**
     * @description  据“行政组织类型” 的不同动态锚连接对应所需要的字段
     * @param orgTypeId 组织类型
     * @param iFormView 视图
     */
    public static void anchorCtlByType(int orgTypeId, IFormView iFormView) {
        // Builds anchors in a fixed order: main duty unit, change info and basic info, then
        // type-specific sections, then duty, cooperation and confidentiality. Type 1010 gives
        // eight anchors, 1020 and 1040 seven, 1030 six, and any unlisted type six with no
        // type-specific section.
        AnchorControl anchorCtl = iFormView.getControl("anchorcontrolap");
        List<AnchorItems> anchorItems = new ArrayList<>();
        String org = ResManager.loadKDString("主管责任单位", "AdminOrgBatchChgHelper_5", "odc-homs-business", new Object[0]);
        AnchorItems orgItem = new AnchorItems("flexpanelap", org, null);
        anchorItems.add(orgItem);
        String changeCaption = ResManager.loadKDString("变动信息", "orgBatch_anchor_1", "odc-homs-business", new Object[0]);
        AnchorItems changeItem = new AnchorItems("change_flex", changeCaption, null);
        anchorItems.add(changeItem);
        String baseCaption = ResManager.loadKDString("基本信息", "orgBatch_anchor_12", "odc-homs-business", new Object[0]);
        AnchorItems baseItem = new AnchorItems("info_flex", baseCaption, null);
        anchorItems.add(baseItem);
        String companyCaption = ResManager.loadKDString("公司信息", "orgBatch_anchor_2", "odc-homs-business", new Object[0]);
        // companyItem is built for every type but added only for 1010 and 1020.
        AnchorItems companyItem = new AnchorItems("company_flex", companyCaption, null);
        switch(orgTypeId){
            case 1010:
                String groupCaption = ResManager.loadKDString("集团信息", "orgBatch_anchor_3", "odc-homs-business", new Object[0]);
                AnchorItems groupItem = new AnchorItems("group_flex", groupCaption, null);
                anchorItems.add(companyItem);
                anchorItems.add(groupItem);
                // This method only hides panels and never shows them, so a panel hidden by an
                // earlier call stays hidden; setOrgInfoViewByType resets visibility first.
                iFormView.setVisible(Boolean.FALSE, new String[]{"dept_flex"});
                break;
            case 1020:
                anchorItems.add(companyItem);
                iFormView.setVisible(Boolean.FALSE, new String[]{"dept_flex", "group_flex"});
                break;
            case 1030:
                iFormView.setVisible(Boolean.FALSE, new String[]{"dept_flex", "group_flex", "company_flex"});
                break;
            case 1040:
                String deptCaption = ResManager.loadKDString("部门信息", "orgBatch_anchor_4", "odc-homs-business", new Object[0]);
                AnchorItems deptItem = new AnchorItems("dept_flex", deptCaption
                        , null);
                anchorItems.add(deptItem);
                iFormView.setVisible(Boolean.FALSE, new String[]{"group_flex", "company_flex"});
                break;
            default:
                break;
        }
        String orgDutyCaption = ResManager.loadKDString("组织职责", "orgBatch_anchor_5", "odc-homs-business", new Object[0]);
        AnchorItems orgDutyItem = new AnchorItems("duty_flex", orgDutyCaption, null);
        String collaCaption = ResManager.loadKDString("协作关系", "orgBatch_anchor_6", "odc-homs-business", new Object[0]);
        AnchorItems collaItem = new AnchorItems("coop_flex", collaCaption, null);
        String safeCaption = ResManager.loadKDString("保密信息", "orgBatch_anchor_7", "odc-homs-business", new Object[0]);
        AnchorItems safeItem = new AnchorItems("safe_flex", safeCaption, null);
        anchorItems.add(orgDutyItem);
        anchorItems.add(collaItem);
        anchorItems.add(safeItem);
        anchorCtl.addItems(anchorItems);
        anchorCtl.setHighlight(true);
    }

    /**
     * 设置变动原因的过滤
     *
     * @param beforeF7SelectEvent 事件对象
     * @param model               模型
     * @param prefix              前缀
     * @param isEntry             分录行标识
     */
    public static void setChangeReasonF7Filter(BeforeF7SelectEvent beforeF7SelectEvent, IDataModel model, String prefix, Boolean isEntry) {
        // For entries the scene comes from <prefix>_changescene on the event's row of the entry
        // BillEntryHelperEnum maps from the prefix; otherwise from the header changescene. isEntry
        // must not be null, since it is unboxed.
        DynamicObject changeSceneDyn = null;
        if (isEntry) {
            int row = beforeF7SelectEvent.getRow();
            String changeSceneFieldName = prefix + "_changescene";
            String entryName = BillEntryHelperEnum.getEntryNameByPrefix(prefix);
            DynamicObjectCollection entryEityColl = model.getDataEntity().getDynamicObjectCollection(entryName);
            changeSceneDyn = (DynamicObject) entryEityColl.get(row).getDynamicObject(changeSceneFieldName);
        } else {
            String changeSceneFieldName = "changescene";
            changeSceneDyn = (DynamicObject) model.getValue(changeSceneFieldName);
        }
        // Without a scene no restriction is added; with one, reasons are limited to the ids in the
        // scene's changereason multi-value field, read through fbasedataid.id.
        if (Objects.nonNull(changeSceneDyn)) {
            Set<Long> changeReasonSet = changeSceneDyn.getDynamicObjectCollection("changereason").stream().map(dyn -> dyn.getLong("fbasedataid.id")).collect(Collectors.toSet());
            QFilter changeReasonFilter = new QFilter("id", QCP.in, changeReasonSet);
            beforeF7SelectEvent.getCustomQFilters().add(changeReasonFilter);
        }
    }

    /**
     * des:所在城市的过滤
     * @param beforeF7SelectEvent
     */
    public static void setCityF7Filter(BeforeF7SelectEvent beforeF7SelectEvent, IDataModel model, String countryAreaFieldName) {
        beforeF7SelectEvent.getFormShowParameter().setCaption(ResManager.loadKDString("所在城市",
                "AdminorgFastChgPlugin_10",
                "odc-homs-formplugin", new Object[0]));
        // Cities are narrowed to the country held in countryAreaFieldName on the header; with no
        // area or an area id of 0, no country filter is added.
        DynamicObject compantarea = (DynamicObject) model.getDataEntity().getDynamicObject(countryAreaFieldName);
        if (compantarea != null && compantarea.getLong("id") != 0) {
            QFilter countryFilter = new QFilter("country", QCP.equals, compantarea.getLong("id"));
            beforeF7SelectEvent.getCustomQFilters().add(countryFilter);
        }
    }

    /**
     * des:公司所在城区属性变化处理
     * @param e 事件
     * @param model 数据模型
     * @param workplace 工作地点信息
     */
    public static void propChgForCountryArea(PropertyChangedArgs e, IDataModel model, DynamicObject workplace, String prefix) {
        // Only the first entry of the change set is used, together with its row index.
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        // The city is cleared only when an area was already set, so a first pick of an area keeps
        // an earlier city; entryentity clears city at the row, other prefixes clear <prefix>_city
        // at the row, and no prefix clears the header city.
        if (Objects.nonNull(e.getChangeSet()[0].getOldValue())) {
            if (HRStringUtils.isNotEmpty(prefix)) {
                String cityEntryfieldName = "";
                if (!"entryentity".equals(prefix)) {
                    cityEntryfieldName = prefix + "_" + "city";
                } else {
                    cityEntryfieldName = "city";
                }
                model.setValue(cityEntryfieldName, (Object) null, rowIndex);
            } else {
                model.setValue("city", (Object) null);
            }
        }
        DynamicObject compantarea = (DynamicObject) e.getChangeSet()[0].getNewValue();
        // A workplace is proposed from the new area only when none is passed in; with no city
        // restriction it fills only if the country has exactly one audited, enabled workplace.
        if(Objects.isNull(workplace) && Objects.nonNull(compantarea)) {
            setWorkplace(model, compantarea.getLong("id"), null, prefix, rowIndex);
        }
    }
    /**
     * des:公司所在城市属性变化处理
     * @param e 事件
     * @param model 数据模型
     * @param workplace 工作地点信息
     */
    public static void propChgForCity(PropertyChangedArgs e, IDataModel model, DynamicObject workplace,String prefix) {
        DynamicObject city = (DynamicObject) e.getChangeSet()[0].getNewValue();
        // Clearing the city leaves area and workplace unchanged.
        if(Objects.isNull(city)) {
            return;
        }
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        // The city's country overwrites the area field, with the same prefix routing as the city
        // clearing in propChgForCountryArea.
        if (HRStringUtils.isNotEmpty(prefix)) {
            if ("entryentity".equals(prefix)) {
                model.setValue("companyarea", city.getLong("country.id"), rowIndex);
            } else {
                model.setValue(prefix + "_" + "companyarea", city.getLong("country.id"), rowIndex);
            }
        } else {
            model.setValue("companyarea", city.getLong("country.id"));
        }
        // 根据country和city带出工作地点
        if(Objects.nonNull(workplace)) {
            // Here the proposal runs only when a workplace is passed in, and uses the city plus
            // every division returned by queryCityIdList; the city must carry its country object.
            DynamicObject countryObj = city.getDynamicObject("country");
            List<Long> curCityAndChildCityIds = queryCityIdList(city.getLong("id"));
            setWorkplace(model, countryObj.getLong("id"), curCityAndChildCityIds, prefix, rowIndex);
        }
    }

    /**
     * Filters hbss_workplace by status C, enabled and country, plus city when cityIds is
     * non-empty; for example three workplaces in a country with one inside the chosen city tree
     * gives one match and fills the field, while zero or two leave it untouched.
     */
    private static void setWorkplace(IDataModel model, long countryId,  List<Long> cityIds, String prefix, int rowIndex) {
        // 数据状态为已审核
        QFilter statusFilter = new QFilter("status", QCP.equals, "C");
        QFilter enableFilter = new QFilter("enable", QCP.equals, "1");
        QFilter countryFilter = new QFilter("country", QCP.equals, countryId);
        List<QFilter> list = new ArrayList<>();
        list.add(statusFilter);
        list.add(enableFilter);
        list.add(countryFilter);
        if(!CollectionUtils.isEmpty(cityIds)) {
            list.add(new QFilter("city", QCP.in, cityIds));
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hbss_workplace");
        DynamicObjectCollection cityColl = helper.queryOriginalCollection("id", list.toArray(new QFilter[list.size()]));
        // 仅当唯一匹配时自动带出
        if(!CollectionUtils.isEmpty(cityColl) && cityColl.size() == 1) {
            // Field routing: no prefix writes the header workplace, entryentity writes workplace
            // at the row, and any other prefix writes <prefix>_workplace at the row.
            if (HRStringUtils.isEmpty(prefix)) {
                model.setValue("workplace", cityColl.get(0).get("id"));
            } else {
                if ("entryentity".equals(prefix)) {
                    model.setValue("workplace", cityColl.get(0).get("id"), rowIndex);
                } else {
                    model.setValue(prefix+"_"+"workplace", cityColl.get(0).get("id"), rowIndex);
                }
            }
        }
    }

    /**
     * Reads the city's longnumber, finds enabled divisions matched by the ftlike operator on it
     * and returns their ids; when none match, the list holds the city id alone.
     */
    private static List<Long> queryCityIdList(Long id) {
        HRBaseServiceHelper adminDivisionHelper = new HRBaseServiceHelper("bd_admindivision");
        QFilter idFilter = new QFilter("id", QCP.equals, id);
        DynamicObject longnumberObj = adminDivisionHelper.queryOriginalOne("longnumber", idFilter);
        QFilter qFilter = new QFilter("longnumber", "ftlike", longnumberObj.getString("longnumber")).and(new QFilter("enable", QCP.equals, "1"));
        DynamicObjectCollection collection = adminDivisionHelper.queryOriginalCollection("id", new QFilter[]{qFilter});
        if (!CollectionUtils.isEmpty(collection)) {
            return collection.stream().map(dy -> dy.getLong("id")).collect(Collectors.toList());
        }
        return Lists.newArrayList(id);
    }

    /**
     * des:设置上级行政组织过滤条件
     * @param view 视图
     * @param orgObject 当前行政组织
     * @param event f7选择事件
     */
    public static void setParentFilter(IFormView view, DynamicObject orgObject, BeforeF7SelectEvent event) {
        // Configures the parent F7: candidates need initstatus 2, user permission, must not be the
        // organisation itself or one being disabled in this bill, must be audited history versions
        // valid today, and must lie under the main duty unit's base data.
        DynamicObject dataEntityParent = view.getModel().getDataEntity(true);
        QFilter initStatusFilter = new QFilter("initstatus", QCP.equals, "2");
        event.addCustomQFilter(initStatusFilter);

        QFilter isCurrentVersion = new QFilter("iscurrentversion", QCP.equals, "0");
        DynamicObjectCollection addCollection = dataEntityParent.getDynamicObjectCollection("entryentity_add");

        // add_adminorg is read as a string and parsed, so each add entry must hold a numeric id;
        // these ids form currentOrderFilter, which is OR-ed into the permission, data-status,
        // audit-status and version filters so organisations created in this bill can be chosen as
        // parents.
        Set<String> adminOrgSet = addCollection.stream().map(s -> s.getString("add_adminorg")).collect(Collectors.toSet());
        Set<Long> longSet = adminOrgSet.stream().map(Long::valueOf).collect(Collectors.toSet());
        QFilter currentOrderFilter = new QFilter("id", QCP.in, longSet);

        AuthorizedOrgResult permResult = getOrgAuth(view);
        //非全功能用户
        if (permResult != null && !permResult.isHasAllOrgPerm()) {
            log.info("[非全功能用户过滤条件]");
            QFilter authFilter = new QFilter("boid", QCP.in, permResult.getHasPermOrgs());
            // A permission-limited user still sees this bill's new organisations because the boid
            // filter is OR-ed with them; with full permission or a null result no boid filter is
            // added.
            event.getCustomQFilters().add(authFilter.or(currentOrderFilter));
        }

        // 过滤掉自己
        if (orgObject != null) {
            event.getCustomQFilters().add(new QFilter("id", QCP.not_equals, orgObject.getLong("id")));
        }
        // 过滤掉待停用
        DynamicObjectCollection disableObj = dataEntityParent.getDynamicObjectCollection("entryentity_disable");
        if (!CollectionUtils.isEmpty(disableObj)) {
            // The exclusion compares entry ids (disable_adminorg.id), not boids.
            List<Long> disableId = disableObj.stream().map(obj -> obj.getLong("disable_adminorg.id")).collect(Collectors.toList());
            QFilter disableOrgFilter = new QFilter("id", QCP.not_in, disableId);
            event.getCustomQFilters().add(disableOrgFilter);
        }

        // 生效日期过滤
        Date effDate = DateUtils.truncate(new Date(), Calendar.DATE);
        // Both bounds use today's midnight rather than the bill's modification time used in
        // getExchangeOrgList.
        event.getCustomQFilters().add(new QFilter("bsed", "<=", effDate));
        event.getCustomQFilters().add(new QFilter("bsled", ">=", effDate));
        // 历史数据状态已生效 已失效
        QFilter dataStatusFilter = new QFilter("datastatus", QCP.in, Arrays.asList(EnumHisDataVersionStatus.EFFECTING.getStatus(), EnumHisDataVersionStatus.INVALIDED.getStatus()));
        event.getCustomQFilters().add(dataStatusFilter.or(currentOrderFilter));

        QFilter statusFilter = new QFilter("status", QCP.equals, "C");
        event.getCustomQFilters().add(statusFilter.or(currentOrderFilter));

        event.getCustomQFilters().add(isCurrentVersion.or(currentOrderFilter));

        // The main duty unit must be set, since its value is cast and read without a null check.
        QFilter baseDataFilter = BaseDataHelper.getAdminOrgBaseDataFilter("haos_adminorgdetail", Collections.singletonList(((DynamicObject) view.getModel().getValue("org")).getLong("id")));
        event.getCustomQFilters().add(baseDataFilter);

        // The event's show parameter is cast to ListShowParameter, so this method suits list-based
        // F7s only.
        ListShowParameter formShowParameter = (ListShowParameter) event.getFormShowParameter();
        formShowParameter.setShowApproved(false);
    }

    /**
     * des:上级行政组织属性改变的处理逻辑
     * @param view 视图
     * @param newValue 上级行政组织值
     * @param prefix 前缀，以区分不同的页签
     * @param rowIndex 行号
     */
    public static void propChgForParentOrg(IFormView view, DynamicObject newValue, String prefix, int rowIndex) {
        // Either clears the long name, rejects the new parent, or fills corporate organisation and
        // long name; the first case that applies ends the method.
        IDataModel model = view.getModel();
        if (newValue == null) {
            // An empty prefix gives plain parentorg_name, otherwise <prefix>_parentorg_name; this
            // clear is written without a row index.
            String tag = HRStringUtils.isNotEmpty(prefix) ? prefix + "_" : prefix;
            model.setValue(tag + "parentorg_name",null);
            return;
        }
        // 校验新的上级是否合法
        if (validateParentOrg(view, newValue)) {
            if (HRStringUtils.isNotEmpty(prefix) && "parent".equals(prefix)){
                model.setValue("parent_parentorg", null, rowIndex);
            }else {
                model.setValue("parentorg", null, rowIndex);
            }
            return;
        }
        // Corporate organisation is derived before the long name and depends only on the new
        // parent and the row's organisation type.
        setCorporateOrg(model, newValue, prefix, rowIndex);
        Long adminOrgId = newValue.getLong("id");
        // The long name is computed as of the modification time of the view returned by
        // OrgChgUtil.getView, not the current time.
        Date modifyTime = OrgChgUtil.getView(view).getModel().getDataEntity().getDate("modifytime");
        String orgLongName = OrgBatchBillHelper.getOrgLongName(adminOrgId, modifyTime);
        // Routing here differs from the clearing branch: entryentity writes parentorg_name at the
        // row, any other prefix writes parent_parentorg_name at the row, and no prefix writes the
        // header field.
        if (HRStringUtils.isNotEmpty(prefix)) {
            if ("entryentity".equals(prefix)) {
                model.setValue("parentorg_name", orgLongName, rowIndex);
            }else {
                model.setValue("parent_parentorg_name", orgLongName, rowIndex);
            }
        }else {
            model.setValue("parentorg_name", orgLongName);
        }
    }

    /**
     * des:校验新的上级行政组织是否不可用，依次校验已停用、待停用、在途单据停用、在途单据待停用、本单待停用
     * @param view
     * @param newValue
     */
    private static boolean validateParentOrg(IFormView view, DynamicObject newValue) {
        // Returns true when the parent must be rejected; the first failing check shows one tip and
        // the rest are not run.
        HRBaseServiceHelper orgHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        long parentOrgBoid = newValue.getLong("boid");
        long parentOrgId = newValue.getLong("id");
        QFilter qFilter = new QFilter("boid", "=", parentOrgBoid);
        qFilter.and("iscurrentversion", "=", '1');
        // The current version is found by boid, so the stored checks use its enable and
        // to-be-disabled values rather than those of the picked row; with no current version both
        // stored checks are skipped.
        DynamicObject parent = orgHelper.loadDynamicObject(qFilter);
        // 是否从组织批量变更单据上做的数据
        boolean fromBill = "homs_orgbatchchgbill".equals(view.getEntityId());
        String entityId = view.getEntityId();
        // 是否为批量新设
        boolean isNewOrg = HRStringUtils.equals(entityId, "homs_batchorgentityadd");
        // 禁用逻辑
        if(parent != null){
            if (HRStringUtils.equals(parent.getString("enable"), "0")){
                view.showTipNotification(ResManager.loadKDString("上级行政组织已停用，请修改", "AdminorgBatchBillPlugin_20",
                        "odc-homs-formplugin", new Object[]{newValue.getString("name")}));
                return true;
            }
            // The to-be-disabled check is skipped on homs_batchorgentityinfo, and the message
            // wording depends on whether the form is the batch new-organisation form.
            if (parent.getBoolean("tobedisableflag") && !"homs_batchorgentityinfo".equals(view.getEntityId())) {
                if (isNewOrg) {
                    view.showTipNotification(ResManager.loadKDString("上级行政组织[%s]为待停用组织，不能在该组织下新设组织！",
                            "AdminorgBatchBillPlugin_33", "odc-homs-formplugin", new Object[]{newValue.getString("name")}));
                } else {
                    view.showTipNotification(ResManager.loadKDString("上级行政组织[%s]为待停用组织，不能调整到该组织下！",
                            "AdminorgBatchBillPlugin_34", "odc-homs-formplugin", new Object[]{newValue.getString("name")}));
                }
                return true;
            }
        }
        if (inBillStop(view, newValue, parentOrgBoid, isNewOrg)) {
            return true;
        }
        if (inBillTobeDistable(view, newValue, parentOrgId,isNewOrg)) {
            return true;
        }
        // 校验本单中的待停用设置
        if (view.getParentView() != null){
            if (inThisBillCheck(view, newValue, parentOrgBoid, fromBill, isNewOrg)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rejects a parent whose boid matches an info or parent entry with its to-be-disabled flag
     * set, info entries first; for example an info entry with info_adminorg.boid 500 and
     * info_tobedisableflag true rejects any parent with boid 500. Disable entries are not scanned
     * here.
     */
    private static boolean inThisBillCheck(IFormView view, DynamicObject newValue, long parentOrgBoid, boolean fromBill, boolean isNewOrg) {
        DynamicObjectCollection entryentityInfo;
        if (fromBill) {
            entryentityInfo = view.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity_info");
        } else {
            entryentityInfo = view.getParentView().getModel().getDataEntity(true).getDynamicObjectCollection("entryentity_info");
        }
        for (DynamicObject dyn : entryentityInfo) {
            if (dyn.getLong("info_adminorg.boid") == parentOrgBoid && dyn.getBoolean("info_tobedisableflag")) {
                if (isNewOrg) {
                    view.showTipNotification(String.format(Locale.ROOT,
                            ResManager.loadKDString("上级行政组织[%s]在本单中已设置为待停用组织，不能在该组织下新设组织!", "AdminorgBatchBillPlugin_31",
                                    "odc-homs-formplugin", new Object[0]), newValue.getString("name")));
                } else {
                    view.showTipNotification(String.format(Locale.ROOT,
                            ResManager.loadKDString("上级行政组织[%s]在本单中已设置为待停用组织，不能调整到该组织下!", "AdminorgBatchBillPlugin_32",
                                    "odc-homs-formplugin", new Object[0]), newValue.getString("name")));
                }
                return true;
            }
        }
        DynamicObjectCollection entryentityParent;
        if (fromBill) {
            entryentityParent = view.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity_parent");
        } else {
            entryentityParent = view.getParentView().getModel().getDataEntity(true).getDynamicObjectCollection("entryentity_parent");
        }
        for (DynamicObject dyn : entryentityParent) {
            if (dyn.getLong("parent_adminorg.boid") == parentOrgBoid && dyn.getBoolean("parent_tobedisableflag")) {
                if (isNewOrg) {
                    view.showTipNotification(String.format(Locale.ROOT,
                            ResManager.loadKDString("上级行政组织[%s]在本单中已设置为待停用组织，不能在该组织下新设组织!", "AdminorgBatchBillPlugin_31",
                                    "odc-homs-formplugin", new Object[0]), newValue.getString("name")));
                } else {
                    view.showTipNotification(String.format(Locale.ROOT,
                            ResManager.loadKDString("上级行政组织[%s]在本单中已设置为待停用组织，不能调整到该组织下!", "AdminorgBatchBillPlugin_32",
                                    "odc-homs-formplugin", new Object[0]), newValue.getString("name")));
                }
                return true;
            }
        }
        return false;
    }

    private static boolean inBillTobeDistable(IFormView view, DynamicObject newValue, long parentOrgId, boolean  isNewOrg) {
        // Scans the rows from OrgBatchBillCheckHelper.queryBillOrgList and rejects the parent when
        // one with the same org id, compared by id not boid, has its to-be-disabled flag; that
        // first row's bill number goes into the tip.
        List<OrgBatchCheckDto> orgBatchCheckDtos = OrgBatchBillCheckHelper.queryBillOrgList();
        for (OrgBatchCheckDto dto : orgBatchCheckDtos) {
            if (dto.getOrgId() == parentOrgId && dto.isTobeDisableFlag()) {
                if (isNewOrg) {
                    view.showTipNotification(String.format(Locale.ROOT, ResManager.loadKDString("上级行政组织[%1$s]在在途单据[%2$s]中已设置为待停用组织，不能在该组织下新设组织!",
                                    "AdminorgBatchBillPlugin_29", "odc-homs-formplugin", new Object[0]),
                            newValue.getString("name"), dto.getBillNo()));
                } else {
                    view.showTipNotification(String.format(Locale.ROOT, ResManager.loadKDString("上级行政组织[%1$s]在在途单据[%2$s]中已设置为待停用组织，不能调整到该组织下!",
                                    "AdminorgBatchBillPlugin_30", "odc-homs-formplugin", new Object[0]),
                            newValue.getString("name"), dto.getBillNo()));
                }
                return true;
            }
        }
        return false;
    }

    private static boolean inBillStop(IFormView view, DynamicObject newValue, long parentOrgBoid, boolean isNewOrg) {
        HRBaseServiceHelper billHelper = new HRBaseServiceHelper("homs_orgfastchgdisable");
        String[] auditStausArr = {"B", "D"};
        // Looks for a homs_orgfastchgdisable bill in status B or D (submitted or in approval, as
        // getAuditstatusName names them) with an entry on the parent's boid and change type 1040;
        // any hit rejects the parent and shows that bill's number.
        QFilter billQf = new QFilter("auditstatus", QCP.in, auditStausArr).and(new QFilter("entryentity.adminorg.boid", QCP.equals, parentOrgBoid)).and(new QFilter("entryentity.changetype", QCP.equals, 1040L));
        DynamicObject billDy = billHelper.queryOne("id,billno", billQf.toArray());
        if(billDy != null){
            if (isNewOrg) {
                view.showTipNotification(String.format(Locale.ROOT,
                        ResManager.loadKDString("上级行政组织在在途单据[%s]中做了停用操作，不能在该组织下新设组织，请修改", "AdminorgBatchBillPlugin_23",
                                "odc-homs-formplugin", new Object[0]), billDy.getString("billno")));
            } else {
                view.showTipNotification(String.format(Locale.ROOT,
                        ResManager.loadKDString("上级行政组织在在途单据[%s]中做了停用操作，不能调整到该组织下，请修改", "AdminorgBatchBillPlugin_28",
                                "odc-homs-formplugin", new Object[0]), billDy.getString("billno")));
            }

            return true;
        }
        return false;
    }

    /**
     * 根据组织状况带出主体组织编码
     *
     * @param model
     * @param parentOrg
     */
    private static void setCorporateOrg(IDataModel model, DynamicObject parentOrg, String prefix, int rowIndex) {
        String adminOrgTypeFieldName = "adminorgtype";
        String corporateOrgFieldName = "corporateorg";
        DynamicObject adminOrgTypeDyn = null;
        // The type is read from the row: prefix entryentity uses that collection and unprefixed
        // field names, another prefix adds the prefix to both field names and takes the entry name
        // from BillEntryHelperEnum, and no prefix reads the header.
        if (HRStringUtils.isNotEmpty(prefix)) {
            if ("entryentity".equals(prefix)) {
                adminOrgTypeDyn = (DynamicObject) model.getDataEntity(true).getDynamicObjectCollection(prefix).get(rowIndex).getDynamicObject(adminOrgTypeFieldName);
            } else {
                adminOrgTypeFieldName = prefix + "_" + adminOrgTypeFieldName;
                corporateOrgFieldName = prefix + "_" + corporateOrgFieldName;
                String entryName = BillEntryHelperEnum.getEntryNameByPrefix(prefix);
                adminOrgTypeDyn = (DynamicObject) model.getDataEntity(true).getDynamicObjectCollection(entryName).get(rowIndex).getDynamicObject(adminOrgTypeFieldName);
            }
        } else {
            adminOrgTypeDyn = model.getDataEntity().getDynamicObject(adminOrgTypeFieldName);
        }
        if (adminOrgTypeDyn != null) {
            // The department test uses the type's standard type id, so any type whose standard
            // type is the department constant qualifies; other types leave corporate organisation
            // as it is.
            Long adminOrgTypeStdId = adminOrgTypeDyn.getLong("adminorgtypestd.id");// 借用了标准行政组织类型的id
            // 部门
            if (adminOrgTypeStdId.equals(OrgBatchChgBillConstants.ADMINORGORGTYPE_DEPARTMENT)) {
                // A missing parent or parent id 0 sets corporate organisation to 0; otherwise the
                // parent's current, enabled structure row is looked up by boid, and without one
                // the field is left untouched.
                if (parentOrg != null && parentOrg.getLong("id") != 0) {
                    String selectLongStruct = "id,structlongnumber";
                    HRBaseServiceHelper structServiceHelper = new HRBaseServiceHelper("haos_adminorgstruct");
                    QFilter structQFilter = new QFilter("adminorg", QCP.equals, parentOrg.getLong("boid")).and("enable", QCP.equals, "1").and("iscurrentversion", QCP.equals, "1");
                    DynamicObject longStructDy = structServiceHelper.queryOne(selectLongStruct, structQFilter);
                    if (Objects.isNull(longStructDy)) {
                        return;
                    }
                    String longStruct = longStructDy.getString("structlongnumber");
                    // The structure long number is split on '!' into structure numbers, each
                    // resolved to the current detail row's corporateorg; duplicate structnumbers
                    // among current rows would make Collectors.toMap throw IllegalStateException.
                    String[] adminstructArr = longStruct.split("!");
                    String selectAdminStruct = "id,name,corporateorg,structnumber";
                    HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgdetail");
                    QFilter qFilter = new QFilter("structnumber", QCP.in, adminstructArr).and("iscurrentversion", "=", "1");
                    DynamicObjectCollection dynamicObjects = serviceHelper.queryOriginalCollection(selectAdminStruct, qFilter.toArray());
                    Map<String, Long> map = dynamicObjects.stream().collect(Collectors.toMap(org -> org.getString("structnumber"), org -> org.getLong("corporateorg")));
                    // 自下而上取最近一级已设置的主体组织
                    for (int i = adminstructArr.length - 1; i >= 0; i--) {
                        if (map.containsKey(adminstructArr[i])) {
                            Long corporateorg = map.get(adminstructArr[i]);
                            if (corporateorg != null && !corporateorg.equals(0L)) {
                                // 携带主体组织编号
                                setValue(model, corporateOrgFieldName, corporateorg, prefix, rowIndex);
                                return;
                            }
                        }
                    }
                } else {
                    // 清空主体组织
                    setValue(model, corporateOrgFieldName, 0L, prefix, rowIndex);
                }
            }
        }
    }

    private static void setValue(IDataModel model, String corporateOrgFieldName, Long value, String prefix, int rowIndex) {
        // Header fields are set without a row index; any non-empty prefix, entryentity included,
        // writes at rowIndex.
        if (HRStringUtils.isEmpty(prefix)) {
            model.setValue(corporateOrgFieldName, value);
        } else {
            model.setValue(corporateOrgFieldName, value, rowIndex);
        }
    }

    public static Long getChangeScene(String prefix) {
        DynamicObject dynamicObject = getChangeSceneObj(prefix);
        // Returns 0 instead of null when getChangeSceneObj finds no single default, so callers
        // compare with 0L.
        if (dynamicObject != null) {
            return dynamicObject.getLong("id");
        }
        return 0L;
    }

    /**
     * des:获取默认的变动场景
     */
    public static DynamicObject getChangeSceneObj(String prefix) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_changescene");
        // 数据状态为已审核
        QFilter statusFilter = new QFilter("status", QCP.equals, "C");
        QFilter enableFilter = new QFilter("enable", QCP.equals, '1');
        // The prefix picks the organisation change type through BillEntryHelperEnum; full scene
        // objects are loaded and then filtered in memory.
        Long changeTypeId = BillEntryHelperEnum.getChangeTypeIdByPrefix(prefix);
        QFilter changeTyeFilter = new QFilter("orgchangetype.id", QCP.equals, changeTypeId);
        DynamicObject[] changeSceneDyns = Arrays.stream(serviceHelper.query(new QFilter[]{statusFilter, enableFilter, changeTyeFilter})).filter(dyn -> dyn.getLong("id") != OrgBatchChgBillConstants.CHANGE_SCENE_ENABLE).toArray(DynamicObject[]::new);
        // The enable scene is dropped before counting. A default is returned only when exactly one
        // audited, enabled scene of the change type remains; none or several give null.
        if (changeSceneDyns.length == 1) {
            return changeSceneDyns[0];
        }
        return null;
    }

    /**
     * des:获取所有分录信息
     * @param iFormView 视图
     */
    public static Map<Long, DynamicObject> getEntryInfoMap(IFormView iFormView) {
        // 获取变动组织分录信息
        DynamicObjectCollection addDys = iFormView.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity_add");
        DynamicObjectCollection parentDys = iFormView.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity_parent");
        DynamicObjectCollection infoDys = iFormView.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity_info");
        DynamicObjectCollection disableDys = iFormView.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity_disable");
        // Add entries are keyed by add_adminorg itself and the others by their organisation's
        // boid; collections merge in the order add, parent, info, disable, so a later one
        // overwrites an earlier on the same key, and an organisation with boid 500 in both parent
        // and disable entries maps to its disable row.
        Map<Long, DynamicObject> map = new HashMap<>();

        if (!CollectionUtils.isEmpty(addDys)) {
            addDys.stream().forEach(dynamicObject -> map.put(dynamicObject.getLong("add_adminorg"), dynamicObject));
        }
        if (!CollectionUtils.isEmpty(parentDys)) {
            parentDys.stream().forEach(dynamicObject -> map.put(dynamicObject.getLong("parent_adminorg.boid"), dynamicObject));
        }
        if (!CollectionUtils.isEmpty(infoDys)) {
            infoDys.stream().forEach(dynamicObject -> map.put(dynamicObject.getLong("info_adminorg.boid"), dynamicObject));
        }
        if (!CollectionUtils.isEmpty(disableDys)) {
            disableDys.stream().forEach(dynamicObject -> map.put(dynamicObject.getLong("disable_adminorg.boid"), dynamicObject));
        }
        return map;
    }

    /**
     * des:获取不同分录信息
     * @param iFormView 视图
     * @param prefix 分录前缀
     */
    public static Map<Long, DynamicObject> getEntryInfoMap(IFormView iFormView, String prefix) {
        // Only the parent and info prefixes are read; any other prefix returns an empty map and a
        // null prefix throws NullPointerException. Rows are keyed by their own entry id, not by
        // organisation.
        DynamicObjectCollection dynamicObjects = new DynamicObjectCollection();
        if (prefix.equals("parent")) {
            dynamicObjects = iFormView.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity_parent");
        } else if (prefix.equals("info")) {
            dynamicObjects = iFormView.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity_info");
        }
        Map<Long, DynamicObject> map = new HashMap<>();
        if (!CollectionUtils.isEmpty(dynamicObjects)) {
            dynamicObjects.stream().forEach(dynamicObject -> map.put(dynamicObject.getLong("id"), dynamicObject));
        }
        return map;
    }

    /**
     * des:删除所有维度的新设组织数据，适用于点击重新提取时
     * @param orgIdList 删除的组织id集合
     */
    public static void delAddMaster(List<Long> orgIdList) {
        // 行政管理组织详情
        HRBaseServiceHelper detailHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        // Detail rows are matched by id, while every dependent entity below is matched by its
        // adminorg or org column against the same id list.
        detailHelper.deleteByFilter(new QFilter[]{new QFilter("id", QCP.in, orgIdList)});
        // 行政组织公司
        HRBaseServiceHelper companyHelper = new HRBaseServiceHelper("haos_adminorgcompany");
        QFilter companyQF = new QFilter("adminorg", QCP.in, orgIdList);
        companyHelper.deleteByFilter(companyQF.toArray());
        // 行政组织集团
        HRBaseServiceHelper groupHelper = new HRBaseServiceHelper("haos_adminorggroup");
        // The group, department, structure and sort-code deletes reuse companyQF because these
        // entities also key on adminorg.
        groupHelper.deleteByFilter(companyQF.toArray());
        // 行政组织部门
        HRBaseServiceHelper departmentHelper = new HRBaseServiceHelper("haos_adminorgdepartment");
        departmentHelper.deleteByFilter(companyQF.toArray());
        // 行政组织结构
        HRBaseServiceHelper structHelper = new HRBaseServiceHelper("haos_adminorgstruct");
        structHelper.deleteByFilter(companyQF.toArray());
        // 排序码表
        HRBaseServiceHelper sortCodeHelper = new HRBaseServiceHelper("haos_orgsortcode");
        sortCodeHelper.deleteByFilter(companyQF.toArray());
        // 协作关系
        HRBaseServiceHelper coopRelHelper = new HRBaseServiceHelper("haos_orgteamcooprel");
        QFilter coopRel = new QFilter("org", QCP.in, orgIdList);
        coopRelHelper.deleteByFilter(coopRel.toArray());
    }

    /**
     * des:动态设置页签的text和显示状态
     *
     * @param opKeyPrefix 前缀
     * @param view        视图
     */
    public static void setTabPageTextAndVisible(String opKeyPrefix, IFormView view) {
        // Entry entryentity_<prefix> and page tabpageap_<prefix> pair by prefix; an empty entry
        // hides the page, otherwise the caption is the prefix's pattern from BillEntryHelperEnum
        // formatted with the row count, so three rows put 3 into it.
        DynamicObjectCollection org = view.getModel().getDataEntity(true).getDynamicObjectCollection(spliceTwoStringByUnderLine("entryentity", opKeyPrefix));
        String opKeyTabPageName = "tabpageap" + "_" + opKeyPrefix;
        TabPage tabPageInfo = view.getControl(opKeyTabPageName);
        if (org.size() == 0) {
            view.setVisible(Boolean.FALSE, new String[]{opKeyTabPageName});
        } else {
            tabPageInfo.setText(new LocaleString(String.format(Locale.ROOT,
                    BillEntryHelperEnum.getOperateLocaleNameByPrefix(opKeyPrefix),
                    org.size())));
            view.setVisible(Boolean.TRUE, new String[]{opKeyTabPageName});
        }
    }

    /**
     * des:激活指定页签
     *
     * @param prefix 前缀
     * @param view   视图
     */
    public static void activeTabByPrefix(String prefix, IFormView view) {
        // An empty prefix shows the no-data placeholder; the key tabpageap_ is still passed to
        // activeTab in that case.
        if (HRStringUtils.isEmpty(prefix)) {
            view.setVisible(Boolean.TRUE, new String[]{"noentrydata_flex"});
        } else {
            view.setVisible(Boolean.FALSE, new String[]{"noentrydata_flex"});
        }
        Tab tabAp = view.getControl("tabapentry");
        // When the form has no tabapentry control, activation is skipped.
        if (null != tabAp) {
            String key = "tabpageap" + "_" + prefix;
            tabAp.activeTab(key);
        }
    }

    /**
     * des:根据删除操作后的位置情况，设置处于激活状态的分录
     *
     * @param postFix
     * @param view
     */
    public static void activeHasDataEntryAfterDelete(String postFix, IFormView view) {
        // If the entry still has rows its own tab stays active; otherwise every
        // BillEntryHelperEnum value is scanned without stopping, so the last non-empty entry in
        // enum order wins, and when all are empty the prefix stays empty and the placeholder
        // shows.
        String currentEntryName = BillEntryHelperEnum.getEntryNameByPrefix(postFix);
        DynamicObjectCollection currentEntryEntity = view.getModel().getEntryEntity(currentEntryName);
        // 当前页签已经没数据了，需要激活一个有数据的页签
        if (CollectionUtils.isEmpty(currentEntryEntity)) {
            String hasDataEntryPrefix = "";
            for (BillEntryHelperEnum billEnum : BillEntryHelperEnum.values()) {
                DynamicObjectCollection entryEntity = view.getModel().getEntryEntity(billEnum.getEntryName());
                if (!CollectionUtils.isEmpty(entryEntity)) {
                    hasDataEntryPrefix = billEnum.getOperateKey();
                }
            }
            activeTabByPrefix(hasDataEntryPrefix, view);
        } else {
            activeTabByPrefix(postFix, view);
        }
    }

    /**
     * des:根据两个字符串，拼接出 ‘_’ 连接的字符串
     *
     * @param oneString
     * @param otherString
     * @return
     */
    private static String spliceTwoStringByUnderLine(String oneString, String otherString) {
        return oneString + "_" + otherString;
    }

    /**
     * Returns the focused row of entryentity_<prefix> and also deletes its stored
     * homs_batchorgentity record, resetting the row id to 0 so the row no longer points at the
     * deleted record; a row must be focused, as the focus index is passed straight to get.
     */
    public static DynamicObject getFocusEntry(String prefix, IFormView view) {
        EntryGrid entryGrid = view.getControl("entryentity" + "_" + prefix);
        int row = entryGrid.getEntryState().getFocusRow();
        DynamicObject entryEntityDyn = view.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity" + "_" + prefix).get(row);
        long entityId = entryEntityDyn.getLong("id");
        if (entityId != 0) {
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("homs_batchorgentity");
            serviceHelper.deleteOne(entityId);
            entryEntityDyn.set("id", 0L);
        }
        return entryEntityDyn;
    }

    /**
     * Falls back to boId itself when getHisDynamicObject finds nothing, including when boId is
     * null or 0.
     */
    public static Long getHisId(Long boId) {
        DynamicObject dynamicObject = getHisDynamicObject(boId);
        if (dynamicObject != null) {
            return dynamicObject.getLong("id");
        }
        return boId;
    }

    // 若记录存在历史数据，则获取历史数据
    public static DynamicObject getHisDynamicObject(Long boId) {
        // A null or 0 boid returns null without a query; the validity check uses the current
        // instant, not today's midnight as the F7 filters do.
        if (boId != null && boId != 0L) {
            HRBaseServiceHelper adminOrgHelper = new HRBaseServiceHelper("haos_adminorgdetail");
            // boId符合的数据
            QFilter idFilter = new QFilter("boid", QCP.equals, boId);
            Date effDate = new Date();
            // 非当前版本
            QFilter hisVersionFilter = (new QFilter("iscurrentversion", QCP.equals, "0")).
                    // 日期在记录的生效结束日期之间
                            and(new QFilter("bsed", "<=", effDate).and(new QFilter("bsled", ">=", effDate))).
                    // 数据状态为 已生效||已失效
                            and(new QFilter("datastatus", QCP.in, Arrays.asList(EnumHisDataVersionStatus.EFFECTING.getStatus(), EnumHisDataVersionStatus.INVALIDED.getStatus())));
            return adminOrgHelper.queryOne("id", new QFilter[]{idFilter, hisVersionFilter});

        } else {
            return null;
        }
    }

    /**
     * Checks one fixed permission item for the current user in app homs on the given entity.
     */
    public static boolean getIsHasModifyPerm(String entityName) {
        Long userId = RequestContext.get().getCurrUserId();
        return PermissionServiceHelper.hasSpecificPerm(userId, "homs", entityName, "4715a0df000000ac");
    }

    public static boolean dataExistFromDB(Long id, String entityName) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityName);
        QFilter idFilter = new QFilter("id", QCP.equals, id);
        return helper.isExists(idFilter);
    }

    /**
     * Next sequence for a new entry of one change type in this bill: the highest stored sequence
     * plus one, or 1 when none is stored; stored sequences 1, 2 and 4 give 5, and rows not yet
     * saved are not counted.
     */
    public static int getEntrySeq(IDataModel iDataModel, Long changeType) {
        Long billId = iDataModel.getDataEntity().getLong("id");
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("homs_batchorgentity");
        QFilter qFilter = new QFilter("billid", QCP.equals, billId);
        qFilter.and("changetype", QCP.equals, changeType);
        String order = "sequence desc";
        DynamicObject dynamicObject = hrBaseServiceHelper.queryOne("id,sequence", qFilter.toArray(), order);
        if (dynamicObject == null) {
            return 1;
        }
        return dynamicObject.getInt("sequence") + 1;
    }

    /**
     * Temporary attachments uploaded on the page sit in the page cache as JSON under TampAttCache
     * plus the page id; this binds them to the bill's primary key, so the bill must already have
     * one, and then blanks the entry so a second call saves nothing again.
     */
    public static void saveAttachment(IFormView view) {

        Object pkId = view.getModel().getDataEntity().getPkValue();

        IPageCache cache = (IPageCache) view.getService(IPageCache.class);
        String attachmentCacheKey = "TampAttCache" + view.getPageId();
        String cacheJsonString = cache.get(attachmentCacheKey);
        if (!StringUtils.isEmpty(cacheJsonString)) {
            String appId = view.getFormShowParameter().getFormConfig().getAppId();

            Map<String, Object> attachmentInfo = (Map<String, Object>) SerializationUtils.fromJsonString(cacheJsonString, Map.class);
            AttachmentServiceHelper.saveTempAttachments("homs_orgbatchchgbill", pkId, appId, attachmentInfo);
            cache.put(attachmentCacheKey, "");
        }

    }

    /**
     * des:根据当前主管责任单位，设置协作组织团队F7的过滤
     * @param beforeF7SelectEvent
     * @param iFormView
     */
    public static void setCoopOrgTeamFilter(BeforeF7SelectEvent beforeF7SelectEvent, IFormView iFormView,String metaData,String filed) {
        // Nothing is filtered until the main duty unit is set.
        Object org = iFormView.getModel().getValue("org");
        if(Objects.isNull(org)) {
            return;
        }
        // When the system parameter for this unit allows choosing all organisations, the F7
        // switches to haos_emptyorgteam and the method returns after an optional search filter,
        // skipping permission, classification and version filters.
        boolean chooseAllOrg  = SystemParamHelper.getOrgParameter(((DynamicObject) org).getLong("id"));
        if(chooseAllOrg) {
            beforeF7SelectEvent.getFormShowParameter().setFormId("haos_emptyorgteam");
            QFilter searchFilter = ((BasedataEdit) beforeF7SelectEvent.getSource()).getSearchFilter();
            if(searchFilter == null) {
                return;
            }
            Object searchValue = searchFilter.getValue();
            if(searchValue instanceof String && !HRStringUtils.isEmpty((String) searchValue)) {
                String searchValueString = (String) searchValue;
                // Only the text after the last '#' is matched exactly against name or number:
                // 'abc#T01' searches T01, 'abc#' searches abc because split drops trailing empty
                // strings, and a lone '#' gives an empty array and no filter.
                String[] split = searchValueString.split("#");
                if(split == null || split.length == 0) {
                    return;
                }
                String nameOrNumber = split[split.length - 1];
                QFilter qFilter = new QFilter("name", QCP.equals, nameOrNumber);
                qFilter.or(new QFilter("number", QCP.equals, nameOrNumber));
                beforeF7SelectEvent.getCustomQFilters().add(qFilter);
            }
            return;
        } else if("homs_orgfastchgbill".equals(metaData)) {
            // The fast change bill uses its own team F7 form; other bills keep the default form.
            beforeF7SelectEvent.getFormShowParameter().setFormId("haos_orgfast_orgteamf7");
        }

        // 按组织团队数据权限过滤
        AuthorizedOrgTeamResult authorizedOrgResult = (AuthorizedOrgTeamResult) HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSBizDataPermissionService", "getAuthorizedOrgTeams", new Object[]{RequestContext.get().getCurrUserId(), PermCommonUtil.getAppIdFromSuspectedAppNum("homs"), metaData,"47150e89000000ac",filed});
        if (!authorizedOrgResult.isHasAllOrgPerm()) {
            Map<Long, List<Long>> hasPermOrgTeamMap = authorizedOrgResult.getHasPermOrgTeamMap();
            List<Long> allBoids = Lists.newArrayListWithCapacity(10);
            hasPermOrgTeamMap.forEach((key,val) -> {
                allBoids.addAll(val);
            });
            QFilter allFilter = new QFilter("boid", QCP.in, allBoids);
            beforeF7SelectEvent.getCustomQFilters().add(allFilter);
        }
        // chooseAllOrg is false at this point, since the true case has already returned.
        beforeF7SelectEvent.getFormShowParameter().setCustomParam("chooseAllOrg", chooseAllOrg);


        // Teams are further limited to the three classification constants and then to current,
        // enabled rows.
        List<Long> otClassifyIdList = Arrays.asList(OrgBatchChgBillConstants.OTCLASSIFY_1010, OrgBatchChgBillConstants.OTCLASSIFY_1020, OrgBatchChgBillConstants.OTCLASSIFY_1030);//初始化组织类别
        //组织类别
        QFilter otClassfyIdFilter = new QFilter("otclassify.id", QCP.in, otClassifyIdList);
        beforeF7SelectEvent.addCustomQFilter(otClassfyIdFilter);

        QFilter baseFilter = new QFilter("iscurrentversion", "=", "1");//最新数据
        baseFilter.and(new QFilter("enable", "=", "1"));// 有效的数据
        beforeF7SelectEvent.getCustomQFilters().add(baseFilter);
    }

    /**
     * des:判断是否存在规则
     * @param entityId 实体id
     * @param orgId 组织id
     */
    public static Boolean codeRuleExistFlag(String entityId, long orgId, DynamicObject dynamicObject) {
         return CodeRuleServiceHelper.isExist(entityId, dynamicObject, String.valueOf(orgId));
    }
    /**
     * Asks the code-rule service for size numbers for the entity and organisation, passing a data
     * object built on an empty BillEntityType; returns null when no rule exists, so callers must
     * check.
     */
    public static String[] getNumbers(String entityId, int size, long orgId){
        BillEntityType billEntityType = new BillEntityType();
        DynamicObject dynamicObject = new DynamicObject(billEntityType);
        if(codeRuleExistFlag(entityId, orgId, dynamicObject)){
            return CodeRuleServiceHelper.getBatchNumber(entityId, dynamicObject, String.valueOf(orgId), size);
        }else{
            return null;
        }
    }
    /**
     * des:为了操作记录 日志
     *
     * @param formId 表单id
     */
    public static void addOperateLog(String formId) {
        // Records a discard-failed log entry for the current user, with the app resolved from the
        // form number; name and description are fixed texts, so the entry does not say why
        // discarding failed.
        String appId = BizAppServiceHelp.getAppIdByFormNum(formId);
        ILogService service = (ILogService)ServiceFactory.getService(ILogService.class);
        AppLogInfo appLogInfo = new AppLogInfo();
        appLogInfo.setUserID(RequestContext.get().getCurrUserId());
        appLogInfo.setBizAppID(appId);
        appLogInfo.setBizObjID(formId);
        appLogInfo.setOpName(ResManager.loadKDString("废弃", "AdminOrgBatchChgHelper_6", "odc-homs-business", new Object[0]));
        appLogInfo.setOpDescription(ResManager.loadKDString("废弃失败", "AdminOrgBatchChgHelper_7", "odc-homs-business", new Object[0]));
        service.addLog(appLogInfo);
    }
}
