/*
 * Handles the front-end events of an org chart page's two custom controls, customcontrolap and
 * customcontrolap1. It opens F7 pickers, the card editor, the personal style panel and the admin
 * org detail page, then in closedCallBack turns each picker's selection into a payload. That
 * payload is pushed back to a control through OrgChartServiceHelper.setSimpleDataForCustomControl.
 * The event name handled in customEvent and the action id given to each CloseCallBack tie an
 * opener to its after-handler. Page cache keys carry state between steps: "0" marks the personal
 * style panel as open, "newOrgId" holds the orgs last picked in the org F7, and "cardEditType"
 * survives the modal card edit. Several pickers narrow their filters with permission results when
 * the user lacks access to all orgs.
 */
package kd.hr.homs.formplugin.web.orgchart;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.haos.business.util.OrgPermHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResultWithSub;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.orgchart.OrgChartServiceHelper;
import kd.hr.homs.common.constants.orgchart.OrgChartConstants;
import kd.hr.homs.common.model.ChartStyle;
import kd.hr.homs.common.model.PersonalStyleData;

/**
 *<br> 新组织架构 插件
 */
public class OrgChartViewDetailsPlugin extends OrgChartBase {
    /**
     * Used only by openOrgDetailsView to log the requested boid and date and the version row found
     * for them.
     */
    private static final Log LOG = LogFactory.getLog(OrgChartViewDetailsPlugin.class);

    /**
     * Front-end event name that opens the org detail page; it is the only event name kept as a
     * constant, and the others are string literals in the switch.
     */
    private static final String VIEWDETAILS = "viewdetails";

    /**
     * Dispatches front-end events from the custom controls by event name; unknown names are
     * ignored. Each F7 opener registers a close callback whose action id must match a branch in
     * the closedCallBack of the plug-in it names (the org team pick names OrgChartPlugin), or the
     * selection is silently dropped.
     */
    public void customEvent(CustomEventArgs args) {
        // The raw JSON string is passed unparsed to each handler, because each handler reads its
        // own keys from it.
        String eventArgs = args.getEventArgs();
        String operateName = args.getEventName();
        switch (operateName) {
            case VIEWDETAILS:
                openOrgDetail(eventArgs);
                break;
            case "cardedit":
                openCardEditView(eventArgs);
                break;
            case "openPersonalStyle":
                openPersonalStyle(eventArgs);
                break;
            case "closePersonalStyle":
                // Clears the flag that openPersonalStyle sets, so a later chart style pick reports
                // the personal style panel as closed.
                this.getPageCache().remove("0");
                break;
            case "openPersonalStyleF7":
                openPersonalF7(eventArgs);
                break;
            case "openOrgChartStyleF7":
                // The numeric dimension id is passed straight to
                // OrgChartServiceHelper.getChartStyleIds, which picks the allowed styles for that
                // dimension.
                openOrgChartStyleF7(1010L);
                break;
            case "openAdminOrgTypeF7":
                openAdminOrgTypeF7();
                break;
            case "openTeamCooprelTypeF7":
                // Restricts the cooperation type picker to types linked to the single default
                // classify id.
                openTeamCoopRelTypeF7(Collections.singleton(OrgChartConstants.DEFAULT_OTCCLASSIFY_ID));
                break;
            case "openOrgTeamF7":
                openOrgTeamF7();
                break;
            case "dataRouteKey":
                dataRoute(eventArgs);
                break;
            case "orgChartPermQuery":
                permQuery();
                break;
            case "closeOrgChart":
                getView().close();
                break;
            case "openOrgF7":
                openOrgF7();
                break;
            default:
        }
    }

    private void openOrgF7() {
        // The F7 offers only enabled orgs whose ids are among those returned by
        // OrgChartServiceHelper.getDefaultOrg(), sorted by number.
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter qFilter = new QFilter("id", QCP.in, OrgChartServiceHelper.getDefaultOrg());
        enableFilter.and(qFilter);
        ListShowParameter showParameter = OrgChartServiceHelper.getListShowParameter("bos_org",
                "bos_listf7", enableFilter, "number asc");
        showParameter.setMultiSelect(true);
        showParameter.setCaption(ResManager.loadKDString("主管责任单位", "OrgChartPlugin_24", "odc-homs-formplugin", new Object[0]));
        // The callback is bound to this plug-in, so afterOrgF7Select receives the selection
        // through closedCallBack.
        showParameter.setCloseCallBack(new CloseCallBack(this, "openOrgF7"));
        showParameter.setHasRight(true);
        getView().showForm(showParameter);
    }

    private void permQuery() {
        Map<String, Object> result = new HashMap<>(16);
        // The helper fills the map in place, and the filled map is pushed unchanged to
        // customcontrolap1 under the "orgChartPermQuery" key.
        OrgChartServiceHelper.orgChartPermQuery(result);
        OrgChartServiceHelper.setSimpleDataForCustomControl("orgChartPermQuery", result, getView().getControl("customcontrolap1"));
    }

    /**
     * Relays a string payload from one control to another. routeTarget 1 sends it to
     * customcontrolap, 2 sends it to customcontrolap1, and any other value, such as 3, sends the
     * same {"data": ...} map to both.
     */
    private void dataRoute(String eventArgs) {
        JSONObject parseObject = JSONObject.parseObject(eventArgs);
        Integer routeTarget = parseObject.getInteger("routeTarget");
        String data = parseObject.getString("data");
        // Only the "data" string is forwarded; routeTarget itself is never sent to the controls.
        Map<String, Object> dataInfo = new HashMap<>();
        dataInfo.put("data", data);
        switch (routeTarget) {
            case 1:
                OrgChartServiceHelper.setSimpleDataForCustomControl("dataRouteKey", dataInfo, getView().getControl("customcontrolap"));
                break;
            case 2:
                OrgChartServiceHelper.setSimpleDataForCustomControl("dataRouteKey", dataInfo, getView().getControl("customcontrolap1"));
                break;
            default:
                OrgChartServiceHelper.setSimpleDataForCustomControl("dataRouteKey", dataInfo, getView().getControl("customcontrolap"));
                OrgChartServiceHelper.setSimpleDataForCustomControl("dataRouteKey", dataInfo, getView().getControl("customcontrolap1"));
                break;
        }
    }

    /**
     *
     *
     * 打开行政组织团队F7
     *
     *
     */
    private void openOrgTeamF7() {
        QFilter enableFilter = new QFilter("enable", "=", "1");
        // A user with all-org permission sees every enabled team. Anyone else is limited to teams
        // whose id is in getPermOrgs(this).
        AuthorizedOrgResultWithSub permOrgResultWithSub = getPermOrgResultWithSub(this, getView());
        if (!permOrgResultWithSub.isHasAllOrgPerm()) {
            QFilter permFilter = new QFilter("id", QCP.in, getPermOrgs(this));
            enableFilter.and(permFilter);
        }
        ListShowParameter chartStyleShowParameter = OrgChartServiceHelper.getListShowParameter("haos_adminorgteam",
                "haos_orgteamf7", enableFilter, "number asc");
        // Passes the page's query date so the team list can be read as of that date.
        chartStyleShowParameter.setCustomParam("searchdate", getDate());
        // The callback names OrgChartPlugin by class name rather than this instance. The
        // closedCallBack of this plug-in therefore has no "openOrgTeamF7" branch.
        chartStyleShowParameter.setCloseCallBack(new CloseCallBack(OrgChartPlugin.class.getName(), "openOrgTeamF7"));
        getView().showForm(chartStyleShowParameter);
    }

    /**
     * 打开团队协作关系类型F7
     */
    private void openTeamCoopRelTypeF7(Collection<Long> otclassifyIds) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_teamcoopreltype");
        QFilter filter = new QFilter("enable", QCP.in, Arrays.asList(new String[]{"1","0"}));
        // The load runs before idFilter is added to filter, so it reads every type that passes the
        // enable condition alone.
        DynamicObject[] dynamicObjects = helper.loadDynamicObjectArray(filter.toArray());
        Set<Long> teamCoopRelTypeIds = new HashSet<>();
        for(DynamicObject dynamicObject : dynamicObjects){
            DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("orgteamtype");
            dynamicObjectCollection.forEach(dt -> {
                // A type qualifies when any one of its orgteamtype entries is in the given set.
                // For example, a type with entries [X, Y] and a set {X} qualifies once, and the
                // Set keeps its id only once even if several entries match.
                if (otclassifyIds.contains(dt.getLong("fbasedataid.id"))){
                    teamCoopRelTypeIds.add(dynamicObject.getLong("id"));
                }
            });
        }
        // When no type matches, no id condition is added, so the F7 lists every type that passes
        // the enable filter instead of an empty list.
        if(!CollectionUtils.isEmpty(teamCoopRelTypeIds)){
            QFilter idFilter = new QFilter("id", QCP.in, teamCoopRelTypeIds);
            filter.and(idFilter);
        }
        ListShowParameter chartStyleShowParameter = OrgChartServiceHelper.getListShowParameter("haos_teamcoopreltype",
                "bos_listf7", filter, "number asc");
        chartStyleShowParameter.setCloseCallBack(new CloseCallBack(this, "openTeamCooprelTypeF7"));
        getView().showForm(chartStyleShowParameter);
    }

    /**
     * 打开行政组织类型F7
     */
    private void openAdminOrgTypeF7() {
        // The HR permission result decides whether admin org types are narrowed to those visible
        // to the user's orgs.
        HasPermOrgResult permOrg = OrgPermHelper.getHRPermOrg();
        QFilter filter = new QFilter("status", "=", "C");
        QFilter enableFilter = new QFilter("enable", QCP.in, Arrays.asList(new String[]{"1","0"}));
        filter.and(enableFilter);
        //根据权限加载行政组织类型
        if (!permOrg.hasAllOrgPerm() && !CollectionUtils.isEmpty(permOrg.getHasPermOrgs())) {
            List<Long> hasPermOrgs = permOrg.getHasPermOrgs();
            Set<Long> adminOrgTypeIdSet = new HashSet<>();
            HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_adminorgtype");
            // Runs one query per permitted org. Each query combines the status and enable filter
            // with that org's base-data visibility filter, and the union of the ids found goes
            // into the set.
            hasPermOrgs.forEach(orgId -> {
                QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("haos_adminorgtype", orgId);
                DynamicObject[] query = helper.query(new QFilter[]{filter, orgFilter});
                Stream.of(query).forEach(queryed -> adminOrgTypeIdSet.add(queryed.getLong("id")));
            });
            // Added after the loop so the per-org queries above do not see the id restriction; an
            // empty set still adds this id condition.
            QFilter idFilter = new QFilter("id", QCP.in, adminOrgTypeIdSet);
            filter.and(idFilter);
        }
        ListShowParameter adminOrgShowParameter = OrgChartServiceHelper.getListShowParameter("haos_adminorgtype",
                "bos_listf7", filter, "number asc");
        adminOrgShowParameter.setCloseCallBack(new CloseCallBack(this, "openAdminOrgTypeF7"));
        // Multi-select, which is why afterSelectAdminOrgType sends every selected row instead of
        // only the first.
        adminOrgShowParameter.setMultiSelect(true);
        getView().showForm(adminOrgShowParameter);
    }

    /**
     *
     *
     * 打开个性化样式设置
     *
     *
     */
    private void openPersonalStyle(String eventArgs) {
        // Sets the flag before any lookup, so the panel counts as open even when no default
        // personal style exists. afterSelectChartStyle reads this flag and closePersonalStyle
        // clears it.
        getPageCache().put("0", "1");
        JSONObject jsonObject = JSONObject.parseObject(eventArgs);
        String chartStyleId = jsonObject.getString("chartStyleId");
        // The org ids arrive as a JSON array under "orgs" and are read as strings; together with
        // the chart style id they select the default personal style.
        List<String> orgIds = jsonObject.getJSONArray("orgs").toJavaList(String.class);

        // 存在默认个性化样式配置时，编辑同时前台需要刷新样式
        DynamicObject personalStyle = getDefaultPersonalStyle(chartStyleId, orgIds);
        if (null != personalStyle) {
            String content = personalStyle.getString("content_tag");
            // The style content is stored as JSON in content_tag. The record's own id then
            // overwrites the id in the parsed object, so the front end gets the record's primary
            // key.
            PersonalStyleData personalStyleData = JSONObject.parseObject(content, PersonalStyleData.class);
            personalStyleData.setId(personalStyle.getString("id"));
            Map<String, Object> data = new HashMap<>();
            data.put("data", personalStyleData);
            OrgChartServiceHelper.setSimpleDataForCustomControl("personalStyleData", data, getView().getControl("customcontrolap1"));
        }
    }

    /**
     *
     *
     * 打开样式库F7
     *
     *
     */
    private void openOrgChartStyleF7(Long crtstydimensionId) {
        // getChartStyleIds returns string ids; the user's permission scope and the dimension id
        // together decide which styles are offered.
        AuthorizedOrgResultWithSub permOrgResultWithSub = getPermOrgResultWithSub(this, getView());
        Set<String> chartStyleIds = OrgChartServiceHelper.getChartStyleIds(permOrgResultWithSub, crtstydimensionId);
        QFilter enableFilter = new QFilter("enable", "=", "1");
        List<Long> chartStyleIdList = new ArrayList<>();
        if (!CollectionUtils.isEmpty(chartStyleIds)) {
            // The string ids are converted to Long because the id filter compares against numeric
            // primary keys.
            chartStyleIdList = chartStyleIds.stream().map(Long::parseLong).collect(Collectors.toList());
        }
        // The id condition is added even when chartStyleIdList is empty, so the F7 never falls
        // back to listing every enabled style.
        QFilter idFilter = new QFilter("id", QCP.in, chartStyleIdList);
        enableFilter.and(idFilter);
        ListShowParameter chartStyleShowParameter = OrgChartServiceHelper.getListShowParameter("homs_chartstyle",
                "bos_listf7", enableFilter, "number asc");
        chartStyleShowParameter.setCloseCallBack(new CloseCallBack(this, "openOrgChartStyleF7"));
        getView().showForm(chartStyleShowParameter);
    }

    /**
     *
     *
     * 打开个性化样式F7
     *
     *
     */
    private void openPersonalF7(String eventArgs) {
        JSONObject jsonObject = JSONObject.parseObject(eventArgs);
        String chartStyleId = jsonObject.getString("chartStyleId");
        // Lists the personal styles of one chart style; the chartStyleId string from the event is
        // parsed to a Long for the comparison.
        QFilter idFilter = new QFilter("chartstyle", "=", Long.parseLong(chartStyleId));
        AuthorizedOrgResultWithSub permOrgResultWithSub = getPermOrgResultWithSub(this, getView());
        // Without all-org permission, two conditions must both hold: the style's root org boid is
        // among getPermOrgs(this), and the root org's owning org is among the HR-permitted orgs.
        if (!permOrgResultWithSub.isHasAllOrgPerm()) {
            QFilter rootIdFilter = new QFilter("rootorg.boid", QCP.in, getPermOrgs(this));
            idFilter.and(rootIdFilter);

            HasPermOrgResult hrPermOrg = OrgPermHelper.getHRPermOrg();
            QFilter rootOrgOrgFilter = new QFilter("rootorg.org.id", QCP.in, hrPermOrg.getHasPermOrgs());
            idFilter.and(rootOrgOrgFilter);
        }
        // Applied to every user, so styles whose root org is not enabled are hidden whatever the
        // permission.
        QFilter enableFilter = new QFilter("rootorg.enable", "=", '1');
        idFilter.and(enableFilter);
        ListShowParameter personalStyleShowParameter = OrgChartServiceHelper.getListShowParameter(
                "homs_personalstyle",
                "bos_listf7",
                idFilter, "createtime asc");
        personalStyleShowParameter.setCloseCallBack(new CloseCallBack(this, "openPersonalStyleF7"));
        getView().showForm(personalStyleShowParameter);
    }

    /**
     *
     *
     * 打开组织详情查看
     *
     *
     */
    private void openOrgDetail(String eventArgs) {
        /**判断是否有“行政组织详情”查询权限**/
        String appId = BizAppServiceHelp.getAppIdByFormNum("homs_orgchart");
        // Checks one specific permission of the current user on the homs_orgchart form of its app.
        // Without it the user sees an error notification and the detail page is not opened.
        boolean hasAdminOrgDetailsPerm = PermissionServiceHelper.hasSpecificPerm(RequestContext.get()
                .getCurrUserId(), "11", appId, "homs_orgchart", "2IGF5UN0V4EG"/*行政组织详情*/);
        if (!hasAdminOrgDetailsPerm) {
            getView().showErrorNotification(ResManager.loadKDString(
                    "您没有“行政组织详情”[查询]权限，如有需要，请联系管理员。",
                    "OrgChartViewDetailsPlugin_1", "odc-homs-formplugin", new Object[0]));
        } else {
            openOrgDetailsView(eventArgs);
        }
    }

    private void openOrgDetailsView(String eventArgs) {
        JSONObject jsonObject = JSONObject.parseObject(eventArgs);
        // Reads the business object id and the date from the event JSON; both must be present for
        // the page to open.
        Long boid = jsonObject.getLong("boid");
        Date date = jsonObject.getDate("date");
        LOG.info("OrgChartViewDetailsPlugin boid:{},date:{}", boid, date);
        // Opens nothing when boid is 0, when the date is empty, or when no version of the org is
        // valid on that date. No message is shown in these cases.
        if(boid != 0 && !HRObjectUtils.isEmpty(date)){
            DynamicObject orgInfo = getAdminOrgInfo(boid,date);
            LOG.info("OrgChartViewDetailsPlugin info:{}", orgInfo);
            if (!HRObjectUtils.isEmpty(orgInfo)) {
                // 打开查看的表单服务类参数
                BaseShowParameter showParameter = new BaseShowParameter();
                // Opens in a new main tab. The page's primary key is the version row id found for
                // the date, while currentObjectPKId and boid carry the business object id.
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.setFormId("haos_adminorgdetail");
                showParameter.setCustomParam("hideSafeInfo", "1");
                showParameter.setCustomParam("currentObjectPKId", boid.toString());
                showParameter.setCustomParam("boid", boid.toString());
                showParameter.setCustomParam("searchdate", date);
                showParameter.setPkId(orgInfo.getLong("id"));
                String prefix = ResManager.loadKDString("行政组织", "OrgChartViewDetailsPlugin_0", "odc-homs-formplugin", new Object[0]);
                // The caption is the localized prefix, a hyphen and the version's name, for
                // example prefix + "-" + "Sales Dept".
                showParameter.setCaption(prefix +"-"+ orgInfo.getString("name"));
                showParameter.setHasRight(true);
                getView().showForm(showParameter);
            }
        }
    }

    /**
     * Finds the version of the admin org whose validity range covers the date, with both ends
     * inclusive. A version whose bsed is before the date and whose bsled equals the date still
     * matches. Only id and name are loaded, and queryOne returns one row.
     */
    private DynamicObject getAdminOrgInfo(Long boid,Date date) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_adminorgdetail");
        QFilter boidFilter = new QFilter("boid", QCP.equals,boid);
        QFilter bsedFilter = new QFilter("bsed", QCP.less_equals,date);
        QFilter bsledFilter = new QFilter("bsled", QCP.large_equals,date);
        return helper.queryOne("id,name",
                new QFilter[]{boidFilter,bsedFilter,bsledFilter});
    }

    private void openCardEditView(String eventArgs) {
        JSONObject jsonObject = JSONObject.parseObject(eventArgs);
        // needShowFields is forwarded to the card edit form as a JSON string through a custom
        // parameter.
        JSONObject showFieldMap = jsonObject.getJSONObject("needShowFields");
        // The edit type is kept in the page cache because the modal's close callback carries only
        // the returned data, and afterCardEdit needs the type to send back with it.
        getPageCache().put("cardEditType", jsonObject.get("cardEditType").toString());
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId("homs_cardedit");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, "cardedit"));
        showParameter.setCustomParam("needShowFields", JSONObject.toJSONString(showFieldMap));
        // Only type "add" gets the add caption. Any other value, or a missing type, gets the edit
        // caption.
        if ("add".equals(jsonObject.getString("type"))) {
            showParameter.setCaption(ResManager.loadKDString("卡片新增", "OrgChartPlugin_6", "odc-homs-formplugin", new Object[0]));
        } else {
            showParameter.setCaption(ResManager.loadKDString("卡片编辑", "OrgChartPlugin_7", "odc-homs-formplugin", new Object[0]));
        }
        // The form always opens in edit status, whether the card is being added or edited.
        showParameter.setStatus(OperationStatus.EDIT);
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Each branch matches an action id registered by one of the openers above. Any other
        // action id, including "openOrgTeamF7", falls through and nothing happens.
        String actionId = closedCallBackEvent.getActionId();
        if ("cardedit".equals(actionId)) {
            afterCardEdit(closedCallBackEvent);
        } else if ("openPersonalStyleF7".equals(actionId)) {
            afterSelectPersonalStyle(closedCallBackEvent);
        } else if ("openOrgChartStyleF7".equals(actionId)) {
            afterSelectChartStyle(closedCallBackEvent);
        } else if ("openAdminOrgTypeF7".equals(actionId)) {
            afterSelectAdminOrgType(closedCallBackEvent);
        } else if ("openTeamCooprelTypeF7".equals(actionId)) {
            //团队协作关系类型F7回调
            afterSelectTeamCoopRelType(closedCallBackEvent);
        } else if ("openOrgF7".equals(actionId)) {
            afterOrgF7Select(closedCallBackEvent);
        }
    }

    private void afterOrgF7Select(ClosedCallBackEvent closedCallBackEvent) {
        ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
        // An empty or absent selection, for example when the F7 is closed without choosing, sends
        // nothing and leaves "newOrgId" as it was.
        if (!CollectionUtils.isEmpty(selectedRows)) {
            List<JSONObject> orgTeamInfos = Lists.newArrayListWithExpectedSize(selectedRows.size());
            List<String> orgIds = Lists.newArrayListWithExpectedSize(selectedRows.size());
            selectedRows.forEach(org -> {
                JSONObject orgTeamInfo = new JSONObject();
                // Each id is sent as a string, and the same string goes into orgIds, so the list
                // shown and the cached ids stay in the same order.
                orgTeamInfo.put("id", String.valueOf(org.getPrimaryKeyValue()));
                orgTeamInfo.put("name", org.getName());
                orgTeamInfo.put("number", org.getNumber());
                orgIds.add(org.getPrimaryKeyValue().toString());
                orgTeamInfos.add(orgTeamInfo);
            });
            Map<String, Object> result = new HashMap<>();
            result.put("orgs", orgTeamInfos);
            // Cached as a JSON array, for example ["100","200"] for two picked orgs.
            // afterSelectChartStyle then looks up the default personal style for these orgs
            // instead of "queryOrgId".
            getPageCache().put("newOrgId", JSONObject.toJSONString(orgIds));
            CustomControl customcontrol = (CustomControl)this.getView().getControl("customcontrolap1");
            OrgChartServiceHelper.setSimpleDataForCustomControl("openOrgF7", result,customcontrol);
        }
    }

    private void afterSelectTeamCoopRelType(ClosedCallBackEvent closedCallBackEvent) {
        ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
        if (!CollectionUtils.isEmpty(selectedRows)) {
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_teamcoopreltype");
            // 取第一个处理 单选
            DynamicObject teamCoopRelTypeObj = serviceHelper.queryOne("id,name,number",
                    selectedRows.get(0).getPrimaryKeyValue());
            if (null != teamCoopRelTypeObj) {
                JSONObject teamCoopRelType = new JSONObject();
                teamCoopRelType.put("id", teamCoopRelTypeObj.getString("id"));
                teamCoopRelType.put("name", teamCoopRelTypeObj.getString("name"));
                teamCoopRelType.put("number", teamCoopRelTypeObj.getString("number"));

                Map<String, Object> data = new HashMap<>();
                data.put("data", teamCoopRelType);
                CustomControl customcontrol = (CustomControl)this.getView().getControl("customcontrolap1");
                OrgChartServiceHelper.setSimpleDataForCustomControl("openTeamCooprelTypeF7", data,customcontrol);
            }
        }
    }

    private void afterSelectAdminOrgType(ClosedCallBackEvent closedCallBackEvent) {
        ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
        if (!CollectionUtils.isEmpty(selectedRows)) {
            List<JSONObject> adminOrgTypes = Lists.newArrayListWithExpectedSize(selectedRows.size());
            // Unlike the cooperation type handler, this one uses the id, name and number already
            // on each selected row and makes no further query.
            selectedRows.forEach(selectedRow -> {
                JSONObject adminOrgType = new JSONObject();
                adminOrgType.put("id", selectedRow.getPrimaryKeyValue().toString());
                adminOrgType.put("name", selectedRow.getName());
                adminOrgType.put("number", selectedRow.getNumber());
                adminOrgTypes.add(adminOrgType);
            });
            Map<String, Object> result = new HashMap<>();
            // The list goes under "showAdminOrgTypes", and the event key "openAdminOrgTypeF7"
            // tells the control which picker returned.
            result.put("showAdminOrgTypes", adminOrgTypes);
            CustomControl customcontrol = (CustomControl)this.getView().getControl("customcontrolap1");
            OrgChartServiceHelper.setSimpleDataForCustomControl("openAdminOrgTypeF7", result,customcontrol);
        }
    }

    /**
     *
     *
     * 展示样式库中数据
     *
     *
     */
    private void afterSelectChartStyle(ClosedCallBackEvent closedCallBackEvent) {
        ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
        if (!CollectionUtils.isEmpty(selectedRows)) {
            Map<String, Object> data = new HashMap<>();
            // Only the first selected style is used, and it is remembered as "currentChartStyleId"
            // in the page cache.
            String chartStyleId = selectedRows.get(0).getPrimaryKeyValue().toString();
            getPageCache().put("currentChartStyleId", chartStyleId);
            // Orgs last picked in the org F7 take priority, and "queryOrgId" is the fallback. For
            // example, after picking orgs 100 and 200 the default personal style is looked up for
            // those two.
            String queryOrgIds = getPageCache().get("newOrgId");
            if(StringUtils.isEmpty(queryOrgIds)){
                queryOrgIds = getPageCache().get("queryOrgId");
            }
            List<String> orgIds = JSONObject.parseArray(queryOrgIds, String.class);
            // 存在默认个性化样式配置时，编辑同时前台需要刷新样式
            DynamicObject personalStyle = getDefaultPersonalStyle(chartStyleId, orgIds);
            if (null != personalStyle) {
                String content = personalStyle.getString("content_tag");
                PersonalStyleData personalStyleData = JSONObject.parseObject(content, PersonalStyleData.class);
                personalStyleData.setId(personalStyle.getString("id"));
                data.put("personalStyle", personalStyleData);
                // The personal style panel counts as open only when openPersonalStyle has set the
                // "0" key to "1" and it has not been removed since.
                String isOpenPersonalStyle = getPageCache().get("0");
                if (HRStringUtils.isNotEmpty(isOpenPersonalStyle) && HRStringUtils.equals("1", isOpenPersonalStyle)) {
                    data.put("isOpenPersonalStyle", true);
                } else {
                    data.put("isOpenPersonalStyle", false);
                }
            } else {
                data.put("personalStyle", null);
                data.put("isOpenPersonalStyle", false);
                // With no default personal style the open flag is cleared, so a later pick that
                // finds one reports the panel as closed until openPersonalStyle runs again.
                getPageCache().remove("0");
            }
            // Sent as 1 or 0 alongside personalStyle, so the front end gets an explicit indicator
            // even when personalStyle is null.
            data.put("hasPersonalStyle", (null != personalStyle) ? 1 : 0);
            List<String> chartStyleIds = new ArrayList<>();
            chartStyleIds.add(chartStyleId);
            // getChartStyles takes a list and returns a map keyed by id. It is called with the
            // single selected id, and the value for that id becomes "data".
            Map<String, ChartStyle> chartStyles = OrgChartServiceHelper.getChartStyles(chartStyleIds);
            data.put("data", chartStyles.get(chartStyleId));
            CustomControl customcontrol = (CustomControl)this.getView().getControl("customcontrolap1");
            OrgChartServiceHelper.setSimpleDataForCustomControl("openOrgChartStyleF7", data, customcontrol);
        }
    }

    /**
     *
     *
     * 展示个性化样式库数据
     *
     *
     */
    private void afterSelectPersonalStyle(ClosedCallBackEvent closedCallBackEvent) {
        ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
        if (!CollectionUtils.isEmpty(selectedRows)) {
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("homs_personalstyle");
            // Only the first selected row is used, and the style is read again by its primary key.
            // If it no longer exists, nothing is sent.
            DynamicObject personalStyle = serviceHelper.queryOne("id,name,content,content_tag",
                    selectedRows.get(0).getPrimaryKeyValue());
            if (null != personalStyle) {
                String content = personalStyle.getString("content_tag");
                // As in openPersonalStyle, content_tag holds the style JSON and the record id
                // overwrites the parsed id before it goes to customcontrolap1.
                PersonalStyleData personalStyleData = JSONObject.parseObject(content, PersonalStyleData.class);
                personalStyleData.setId(personalStyle.getString("id"));
                Map<String, Object> data = new HashMap<>();
                data.put("data", personalStyleData);
                CustomControl customcontrol = (CustomControl)this.getView().getControl("customcontrolap1");
                OrgChartServiceHelper.setSimpleDataForCustomControl("personalStyleData", data, customcontrol);
            }
        }
    }

    private void afterCardEdit(ClosedCallBackEvent closedCallBackEvent) {
        // The card edit form's return data is forwarded as is under "data", together with the edit
        // type cached when the modal was opened.
        Map<String, Object> returnData = (Map)closedCallBackEvent.getReturnData();
        String cardEditType = this.getPageCache().get("cardEditType");
        Map<String, Object> data = new HashMap<>();
        data.put("data", returnData);
        data.put("cardEditType", cardEditType);
        // Card edit results go to customcontrolap, while every picker result in this plug-in goes
        // to customcontrolap1.
        CustomControl customcontrol = (CustomControl)this.getView().getControl("customcontrolap");
        OrgChartServiceHelper.setSimpleDataForCustomControl("cardedit", data, customcontrol);
    }
}
