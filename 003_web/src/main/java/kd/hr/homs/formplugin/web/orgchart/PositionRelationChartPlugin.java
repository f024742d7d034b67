/*
 * Backs a custom front-end control that draws a position reporting-relationship chart. On page
 * creation it resolves the user's default filter scheme, or else a fallback root position the user
 * may see, builds the root tree node and pushes it with display parameters to the control. Later
 * user actions arrive as named custom events in customEvent, and each handler answers through
 * setDataToCustomControl under an event name the front end keys on. The current query conditions
 * live as JSON in the page cache under CURRENT_SEARCH_POSITION_ID: afterCreateNewData and
 * queryChart write them, and refresh reads them back. F7 lookups open list forms whose results
 * return through closedCallBack by action id, and the org F7 relies on the openOrgF7 event having
 * first cached queryDate and positionId.
 */
package kd.hr.homs.formplugin.web.orgchart;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterScheme;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.list.query.SchemeQuery;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.haos.business.util.OrgPermHelper;
import kd.hr.hbp.business.servicehelper.AppIdServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.business.servicehelper.QueryEntityServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.model.AuthorizedOrgResultWithSub;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.hbp.formplugin.web.util.perm.HRPermUtil;
import kd.hr.homs.business.service.orgchart.OrgChartServiceHelper;
import kd.hr.homs.business.service.orgchart.PositionRelationServiceHelper;
import kd.hr.homs.common.constants.orgchart.OrgChartConstants;
import kd.hr.homs.common.model.ChartStyle;
import kd.hr.homs.common.model.OrgChartQueryParam;
import kd.hr.homs.common.model.OrgChartTreeNode;
import kd.hr.homs.common.model.SearchChartData;

/**
 * 岗位汇报关系图插件
 */
public class PositionRelationChartPlugin extends HRDynamicFormBasePlugin {
    /**
     * Logger for info messages when a root lookup finds nothing and for errors when a date string
     * cannot be parsed.
     */
    private static final Log LOG = LogFactory.getLog(PositionRelationChartPlugin.class);

    /**
     * Service name passed together with HRCS to invokeHRMPService in both authorized-org lookups,
     * getAuthorizedOrgResult and getPermOrgResultWithSub.
     */
    private static final String IHRCS_PERM_SERVICE = "IHRCSBizDataPermissionService";
    /**
     * Module name of the remote permission service, always paired with IHRCS_PERM_SERVICE in the
     * permission calls here.
     */
    private static final String HRCS = "hrcs";
    /**
     * Select list for position queries through POSITION_HELPER; boid is the value the chart and
     * front end use as the position id, while id is the row key handed to the bill form.
     */
    private static final String POSITION_FIELD = "id,boid,name,number,parent,workrole,workrole,isleader,org";
    /**
     * Data helper for the hbpm_positionhr entity; it is static, so every plugin instance shares
     * it, and the position queries in this class go through it.
     */
    private static final HRBaseServiceHelper POSITION_HELPER = new HRBaseServiceHelper("hbpm_positionhr");

    /**
     * Runs once when the page data is created: builds the initial conditions, picks the root
     * position and sends everything to the custom control under the event name initData.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // 获取当前用户的默认方案
        FilterScheme defaultScheme = OrgChartServiceHelper.getDefaultScheme("homs_positionrelation", RequestContext.get().getUserId());

        // 有设置方案，解析方案参数，查询条件来源于方案
        OrgChartQueryParam orgChartQueryParam = OrgChartServiceHelper.analyzeScheme(defaultScheme);
        //查询条件
        SearchChartData schemeSearchChartData = PositionRelationServiceHelper.getPositionSchemeSearchChartData(orgChartQueryParam);

        // 未设置绘图样式时按优先级匹配绘图样式
        if (schemeSearchChartData.getChartStyleId() == null) {
            // Only fills in a style when the scheme carried none, so a style saved in the scheme
            // is kept as it is.
            setChartStyleId(schemeSearchChartData);
        }

        // 判断常用方案含有的数据是否有效，例如基础资料，有如果删除一些值，此处需要进行特殊处理
        if (defaultScheme != null && !checkSearchChartData(schemeSearchChartData, "initData")) {
            // An invalid default scheme is dropped entirely: the conditions are rebuilt from
            // defaults (null param) and the style is matched again, so the root-position branch
            // below runs instead of the scheme branch. checkSearchChartData has already shown its
            // tip notification by this point.
            defaultScheme = null;
            schemeSearchChartData = PositionRelationServiceHelper.getPositionSchemeSearchChartData(null);
            setChartStyleId(schemeSearchChartData);
        }

        // 设置根节点数据，未使用方案时按默认根岗位展示
        OrgChartTreeNode rootTreeNode = null;
        // Fetched once and reused for both the root lookup and the node building, so both apply
        // the same admin-org data permission.
        AuthorizedOrgResult authorizedOrgResult = getAuthorizedOrgResult();
        // Without a scheme the root comes from getRootNodeDynamic, and its boid is written back so
        // that the cached conditions and the display parameters show that position.
        if (defaultScheme == null) {
            DynamicObject rootDy = getRootNodeDynamic(authorizedOrgResult);
            if (rootDy != null) {
                //设置根树节点数据
                rootTreeNode = PositionRelationServiceHelper.getRootTreeNode(rootDy, schemeSearchChartData, authorizedOrgResult);
                schemeSearchChartData.setPositionId(rootDy.getString("boid"));
            }
        } else {
            // Setting the scheme id lets getQueryShowParams return the scheme itself as
            // showScheme.
            schemeSearchChartData.setSchemeId(defaultScheme.getId());
            // May be null when the scheme's position is outside the permitted orgs or the scheme
            // has no relation types; the control then receives a null positionNodeData.
            rootTreeNode = getRootNodeDynamicByScheme(schemeSearchChartData, authorizedOrgResult);
        }

        //设置展示的查询参数
        Map<String, Object> result = this.getQueryShowParams(schemeSearchChartData);

        //在页面缓存存入当前查询条件对象
        this.getPageCache().put("CURRENT_SEARCH_POSITION_ID", JSONObject.toJSONString(schemeSearchChartData));

        //返回初始化的根节点数据
        result.put("positionNodeData", rootTreeNode);
        // Adds permission flags, such as hasPositionExportPerm, into the same map before it is
        // sent.
        PositionRelationServiceHelper.positionPermQuery(result);
        // Status init marks the first load; every other handler sends status update.
        this.setDataToCustomControl("initData", result, "200", "init");
    }

    /**
     * 通过方案获取岗位关系的根节点数据
     *
     * @param schemeSearchChartData
     * @param authorizedOrgResult
     * @return
     */
    private OrgChartTreeNode getRootNodeDynamicByScheme(SearchChartData schemeSearchChartData, AuthorizedOrgResult authorizedOrgResult) {

        // 查询条件中的岗位boid,主组织为schemeSearchChartData 内机构，数据权限筛选恰当时间点有效的
        QFilter filter = OrgChartServiceHelper.getBaseCommonFilterWithDate(schemeSearchChartData.getDatefield());
        // Long.parseLong needs a numeric id; every caller runs checkSearchChartData first, and
        // that check rejects an empty position id and empty orgs.
        filter.and(new QFilter("boid", "=", Long.parseLong(schemeSearchChartData.getPositionId())));

        // 有设置权限，则添加权限筛选
        if (!authorizedOrgResult.isHasAllOrgPerm()) {
            // Without full org permission, the position's admin org must be one of the permitted
            // orgs.
            List<Long> hasPermOrgs = authorizedOrgResult.getHasPermOrgs();
            filter.and(new QFilter("adminorg", "in", hasPermOrgs));
        }

        //按照方案主管任职机构过滤岗位
        List<Long> orgsIdList = schemeSearchChartData.getOrgs().stream().map(Long::parseLong).collect(Collectors.toList());
        // Scheme orgs are stored as strings and parsed for the filter, e.g. ["100","200"] becomes
        // [100L, 200L].
        filter.and(new QFilter("org", "in", orgsIdList));

        // A single position row is taken as the chart root.
        DynamicObject rootDy = POSITION_HELPER.queryOne(POSITION_FIELD, new QFilter[]{filter});
        // A missing root gives a null node rather than an error; the caller still sends its
        // response.
        if (HRObjectUtils.isEmpty(rootDy)) {
            LOG.info("getRootNodeDynamicByScheme rootDy is null");
            return null;
        }
        // 默认汇报关系类型按根节点构建，其他类型按协作关系类型构建
        List<String> cooprelTypes = schemeSearchChartData.getCoopreltypes();
        // Only the first selected relation type picks the builder: type id "1010" goes to
        // getRootTreeNode, and any other id goes to getRootTreeNodeByCooperationType.
        if (!CollectionUtils.isEmpty(cooprelTypes)) {
            String cooprelTypeId = cooprelTypes.get(0);
            if (HRStringUtils.equals("1010", cooprelTypeId)) {
                return PositionRelationServiceHelper.getRootTreeNode(rootDy, schemeSearchChartData, authorizedOrgResult);
            }
            return PositionRelationServiceHelper.getRootTreeNodeByCooperationType(rootDy, schemeSearchChartData, authorizedOrgResult);
        }
        // An empty type list also returns null, with no notification.
        LOG.info("getRootNodeDynamicByScheme cooprelTypes is null");
        return null;
    }

    /**
     * 按优先级匹配绘图样式，未匹配到时使用公共样式
     *
     * @param schemeSearchChartData
     */
    private void setChartStyleId(SearchChartData schemeSearchChartData) {

        //绘图维度
        AuthorizedOrgResultWithSub permOrgResultWithSub = getPermOrgResultWithSub(this, this.getView());
        // Collects the style ids available to the user's permitted orgs for dimension 1110, the
        // same dimension the style F7 uses.
        Set<String> chartStyleIds = OrgChartServiceHelper.getChartStyleIds(permOrgResultWithSub, Long.parseLong("1110"));
        // Style 1002 is always added, so the style lookup below includes it even when the user has
        // no other styles.
        chartStyleIds.add("1002");
        // 可用的绘图维度对应的绘图样式id，同时填充绘图样式map对象
        Map<String, ChartStyle> chartStyleIdChartStyleMap = OrgChartServiceHelper.getChartStyles(chartStyleIds);
        // The best match is chosen with 1002 as the reference; when nothing matches, style 1002
        // itself is taken from the map.
        ChartStyle matchChartStyle = OrgChartServiceHelper.findBestMatchChartStyle(chartStyleIdChartStyleMap, "1002");
        if (matchChartStyle == null) {
            matchChartStyle = chartStyleIdChartStyleMap.get("1002");
        }
        // The chosen id is the field that checkSearchChartData later requires to be non-empty.
        schemeSearchChartData.setChartStyleId(matchChartStyle.getId());
    }

    /**
     * 组装查询条件的展示参数，初始化、刷新、方案查询共用
     *
     * @param searchChartData
     * @return
     */
    private Map<String, Object> getQueryShowParams(SearchChartData searchChartData) {
        // Builds the map the front end uses to fill its condition panel; the control reads these
        // keys by name.
        Map<String, Object> result = new HashMap<>();
        //设置查询条件日期
        result.put("queryDate", searchChartData.getDatefield());
        //设置查询条件主管任职机构
        result.put("orgs", OrgChartServiceHelper.getOrgInfo(searchChartData.getOrgs()));
        //设置查询条件岗位
        result.put("positionId", PositionRelationServiceHelper.getPositionInfo(searchChartData.getPositionId(), searchChartData.getDatefield()));

        //设置查询条件岗位汇报关系类型
        if (!CollectionUtils.isEmpty(searchChartData.getCoopreltypes())) {
            // Relation type ids are stored as strings and parsed to Long to fetch their display
            // data; when none are selected, an empty list is sent rather than null.
            List<Long> cooprelTypeIds = searchChartData.getCoopreltypes().stream().map(Long::parseLong).collect(Collectors.toList());
            result.put("showCooprelTypes", PositionRelationServiceHelper.getCoopRelTypes(cooprelTypeIds));
        } else {
            result.put("showCooprelTypes", new ArrayList<>());
        }

        //设置岗位图绘图样式
        result.put("MATCH_CHART_STYLE_KEY", OrgChartServiceHelper.getChartStyleById(searchChartData.getChartStyleId()));

        //设置展示结构图层次
        result.put("showLevel", searchChartData.getShowlevel());

        //设置需要展示的过滤方案
        if (!StringUtils.isEmpty(searchChartData.getSchemeId())) {
            // showScheme is the full FilterScheme when a scheme id is set, and is explicitly null
            // otherwise.
            result.put("showScheme", new SchemeQuery().getScheme(searchChartData.getSchemeId()));
        } else {
            result.put("showScheme", null);
        }
        //设置结构图方向
        result.put("orgchartdirection", searchChartData.getOrgchartdirection());
        //查询岗位汇报关系方案
        List<FilterScheme> schemes = OrgChartServiceHelper.getScheme("homs_positionrelation", RequestContext.get().getUserId(), true);
        // Every call also returns the user's current scheme list, so init, refresh and scheme
        // queries all resend it.
        result.put("schemes", schemes);

        return result;

    }

    /**
     * 默认方式获取自定义控件根组织岗位树节点。
     *
     * @param authorizedOrgResult
     * @return
     */
    private DynamicObject getRootNodeDynamic(AuthorizedOrgResult authorizedOrgResult) {
        // The structure helper is used only in the restricted-permission branch.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgstructure");
        // 拥有全部权限时按默认组织取根岗位
        if (authorizedOrgResult.isHasAllOrgPerm()) {
            // With full permission the search tries three progressively looser queries, each
            // limited to the default orgs and valid today and sorted by number: leader positions
            // in admin org 100000, then any position in that admin org, then any position in the
            // default orgs.
            List<Long> defaultOrg = OrgChartServiceHelper.getDefaultOrg();
            QFilter orgFilter = new QFilter("org", "in", defaultOrg);
            QFilter leaderFilter = new QFilter("isleader", "=", "1");
            QFilter adminOrgFilter = new QFilter("adminorg", "=", 100000L);
            // Sorting by number means the lowest-numbered matching position is taken.
            DynamicObject positionDy = POSITION_HELPER.queryOne(POSITION_FIELD, new QFilter[]{adminOrgFilter, orgFilter, leaderFilter, OrgChartServiceHelper.getBaseCommonFilterWithDate(new Date())}, "number");
            if (!HRObjectUtils.isEmpty(positionDy)) {
                return positionDy;
            }
            // 根机构下的非领导岗位
            DynamicObject positionNotLeader = POSITION_HELPER.queryOne(POSITION_FIELD, new QFilter[]{adminOrgFilter, orgFilter,
                    OrgChartServiceHelper.getBaseCommonFilterWithDate(new Date())}, "number");
            if (!HRObjectUtils.isEmpty(positionNotLeader)) {
                return positionNotLeader;
            }
            // 根机构下无岗位时，取默认组织下按编号排序的首个有效岗位
            DynamicObject positionNotRoot = POSITION_HELPER.queryOne(POSITION_FIELD, new QFilter[]{orgFilter, OrgChartServiceHelper.getBaseCommonFilterWithDate(new Date())}, "number");
            if (!HRObjectUtils.isEmpty(positionNotRoot)) {
                return positionNotRoot;
            }
        } else {
            //过滤非权限岗位
            List<Long> hasPermOrgs = authorizedOrgResult.getHasPermOrgs();
            // For restricted users, the permitted admin orgs are looked up in the structure entity
            // to get each org's level.
            QFilter adminOrgFilter = new QFilter("orgteam", "in", hasPermOrgs);
            QFilter currentFilter = new QFilter("iscurrentversion", "=", '1');

            // Only current-version structure rows count, and each row supplies its level and
            // orgteam for the grouping below.
            DynamicObject[] query = serviceHelper.query("id,boid,level,orgteam", new QFilter[]{adminOrgFilter, currentFilter});
            if (query != null && query.length > 0) {
                //按机构层级分组
                Map<Integer, List<Long>> levelToOrgIds = Arrays.stream(query)
                        .collect(Collectors.groupingBy(dy -> dy.getInt("level"), Collectors.mapping(dy -> dy.getLong("orgteam.id"), Collectors.toList())));
                // Example: the groups {3:[a], 1:[b,c], 2:[d]} sort to the levels [1,2,3], so orgs
                // b and c are tried before d, and d before a.
                List<Integer> levelList = new ArrayList<>(levelToOrgIds.keySet());
                Collections.sort(levelList); // 层级排序，升序
                // Returns null when no level yields a position.
                return getPositionRootId(levelToOrgIds, levelList);
            }
        }
        // Reached when all full-permission queries miss, or when a restricted user has no
        // permitted structure rows; callers then send a null root.
        return null;
    }

    /**
     * 岗位默认顺序找到最高层级岗位实体
     *
     * @param levelToOrgIds
     * @param levelList
     * @return
     */
    private DynamicObject getPositionRootId(Map<Integer, List<Long>> levelToOrgIds, List<Integer> levelList) {
        // Empty inputs mean there are no candidate orgs.
        if (CollectionUtils.isEmpty(levelToOrgIds) || CollectionUtils.isEmpty(levelList)) {
            return null;
        }
        // The default orgs are loaded once and reused for every level.
        List<Long> defaultOrg = OrgChartServiceHelper.getDefaultOrg();
        QFilter orgFilter = new QFilter("org", "in", defaultOrg);
        // Levels are walked in the given order, and the first level with any position wins; within
        // a level, leader positions come before non-leader positions.
        for (Integer level : levelList) {
            List<Long> adminOrgIds = levelToOrgIds.get(level);
            QFilter adminOrgFilter = new QFilter("adminorg", "in", adminOrgIds);
            // 岗位默认按照先领导后非领导处理
            QFilter leaderFilter = new QFilter("isleader", "=", "1");
            // 默认组织+当前层级机构+领导岗位
            DynamicObject positionDy = POSITION_HELPER.queryOne(POSITION_FIELD, new QFilter[]{orgFilter, adminOrgFilter, leaderFilter, OrgChartServiceHelper.getBaseCommonFilterWithDate(new Date())}, "number");
            if (!HRObjectUtils.isEmpty(positionDy)) {
                return positionDy;
            }
            // 默认组织+当前层级机构+非领导岗位
            DynamicObject positionNotLeader = POSITION_HELPER.queryOne(POSITION_FIELD, new QFilter[]{orgFilter, adminOrgFilter,
                    OrgChartServiceHelper.getBaseCommonFilterWithDate(new Date())}, "number");
            if (!HRObjectUtils.isEmpty(positionNotLeader)) {
                return positionNotLeader;
            }
        }
        // No level had a position in the default orgs that is valid today.
        return null;
    }

    /**
     * Asks the remote HR permission service which admin orgs the current user may see for entity
     * haos_adminorgdetail and permission item 47150e89000000ac. The result's isHasAllOrgPerm and
     * getHasPermOrgs drive the admin-org filters in the root lookup, the position F7 and the
     * existence check.
     */
    private AuthorizedOrgResult getAuthorizedOrgResult() {
        Long userId = Long.parseLong(RequestContext.get().getUserId());
        String permEntityId = "haos_adminorgdetail";
        String permItemId = "47150e89000000ac";
        // The entity number is mapped to its data entity before it is used to resolve the app id
        // and to call the service.
        permEntityId = QueryEntityServiceHelper.getDataEntityNumber(permEntityId);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String appIdFromShowParam = HRPermUtil.getAppIdFromShowParam(formShowParameter);
        String appId = AppIdServiceHelper.getPermAppId(appIdFromShowParam, permEntityId);
        // Called afresh on each use; this plugin keeps no copy of the result between events.
        AuthorizedOrgResult permResult = (AuthorizedOrgResult) HRMServiceHelper.invokeHRMPService(HRCS, IHRCS_PERM_SERVICE, "getAuthorizedAdminOrgs", new Object[]{userId, appId, permEntityId, permItemId, Boolean.FALSE, Boolean.TRUE});
        return permResult;
    }

    /**
     * Single entry point for front-end events: the event name picks the handler, and unknown names
     * are ignored. Most handlers reply through setDataToCustomControl under the same event name.
     */
    public void customEvent(CustomEventArgs args) {
        String eventArgs = args.getEventArgs();
        String operateName = args.getEventName();
        switch (operateName) {
            case "openOrgF7":
                // The org F7 is a separate form, so the current date and position are parked in
                // the page cache for isExistPositionByOrgs to read when the F7 closes.
                JSONObject jsonObject = (JSONObject) JSONObject.parseObject(eventArgs, JSONObject.class);
                this.getPageCache().put("queryDate", jsonObject.getString("queryDate"));
                this.getPageCache().put("positionId", jsonObject.getString("positionId"));
                this.openOrgsF7();
                break;
            case "openPositionF7":
                this.openPositionF7(eventArgs);
                break;
            case "openOrgChartStyleF7":
                // 1110 is the same drawing dimension that setChartStyleId uses.
                this.openOrgChartStyleF7(1110L);
                break;
            case "searchChartData":
                this.queryChart(eventArgs);
                break;
            case "schemeQueryOrgChart":
                JSONObject schemeObject = (JSONObject) JSONObject.parseObject(eventArgs, JSONObject.class);
                String schemeId = schemeObject.getString("schemeId");
                // Cached so that confirmCallBack knows which scheme to delete if the user accepts
                // the delete prompt.
                this.getPageCache().put("schemeId", schemeId);
                this.queryOrgChartByScheme(schemeId);
                break;
            case "saveOrUpdateScheme":
                this.saveOrUpdateScheme(eventArgs);
                break;
            case "setDefaultScheme":
                this.setDefaultScheme(eventArgs);
                break;
            case "deleteScheme":
                this.deleteScheme(eventArgs);
                break;
            case "viewdetails":
                this.openPositionDetailView(eventArgs);
                break;
            case "closePositionChart":
                this.getView().close();
                break;
            case "refreshPositionChart":
                this.refresh(eventArgs);
                break;
            case "openTeamCooprelTypeF7":
                // Limits the F7 to relation types linked to the default classification id.
                this.openTeamCoopRelTypeF7(Collections.singleton(OrgChartConstants.DEFAULT_OTCCLASSIFY_ID));
                break;
            // 供前端提前校验岗位图导出权限
            case "positionChartPermQuery":
                this.positionChartPermQuery();
                break;
        }
    }

    /**
     * Sends the export permission flags in every case; when the flag is missing it counts as 0,
     * and any value other than 1 also shows an error notification.
     */
    private void positionChartPermQuery() {
        Map<String, Object> result = new HashMap<>();
        PositionRelationServiceHelper.positionPermQuery(result);
        // The flag is expected to be an Integer when present, and the cast unboxes it.
        int hasPositionExportPerm = (Integer) result.getOrDefault("hasPositionExportPerm", 0);
        if (hasPositionExportPerm != 1) {
            this.getView().showErrorNotification(ResManager.loadKDString("无“岗位关系图”的“引出”权限，请联系管理员。", "PositionRelationChartPlugin_16", "hrmp-hbpm-formplugin", new Object[0]));
        }
        this.setDataToCustomControl("positionChartPermQuery", result, "200", "update");
    }

    /**
     * Opens the relation type list, limited to types whose orgteamtype entries point at one of the
     * given classification ids.
     */
    private void openTeamCoopRelTypeF7(Collection<Long> otclassifyIds) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hbpm_reportcoreltype");
        // Both enable values, "1" and "0", are accepted, so types are listed whether enabled or
        // not.
        QFilter filter = new QFilter("enable", "in", Arrays.asList("1", "0"));
        DynamicObject[] dynamicObjects = helper.loadDynamicObjectArray(filter.toArray());
        Set<Long> teamCoopRelTypeIds = new HashSet<>();
        // Loads every type row and checks its orgteamtype entries in memory; one matching entry is
        // enough, and the set drops duplicates.
        for (DynamicObject dynamicObject : dynamicObjects) {
            DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("orgteamtype");
            dynamicObjectCollection.forEach(dy -> {
                if (otclassifyIds.contains(dy.getLong("fbasedataid.id"))) {
                    teamCoopRelTypeIds.add(dynamicObject.getLong("id"));
                }
            });
        }
        // When no type matches, no id filter is added, and the F7 lists every type that passes the
        // enable filter.
        if (!CollectionUtils.isEmpty(teamCoopRelTypeIds)) {
            QFilter idFilter = new QFilter("id", "in", teamCoopRelTypeIds);
            filter.and(idFilter);
        }
        ListShowParameter chartStyleShowParameter = OrgChartServiceHelper.getListShowParameter("hbpm_reportcoreltype", "bos_listf7", filter, "number asc");
        // The action id routes the selection to afterSelectTeamCoopRelType.
        chartStyleShowParameter.setCloseCallBack(new CloseCallBack(this, "openTeamCooprelTypeF7"));
        this.getView().showForm(chartStyleShowParameter);
    }

    /**
     * 刷新
     *
     * @param eventArgs
     */
    private void refresh(String eventArgs) {
        // Uses the cached conditions when present; otherwise it falls back to the default scheme
        // or to the default conditions.
        SearchChartData searchChartData = this.getSearchChartDate();
        Map<String, Object> result = new HashMap<>();
        //岗位根节点数据
        OrgChartTreeNode rootTreeNode = null;
        AuthorizedOrgResult authorizedOrgResult = this.getAuthorizedOrgResult();
        // Valid conditions keep the current query. On failure the tip has already been shown, and
        // default conditions with a newly computed root are used instead.
        if (this.checkSearchChartData(searchChartData, "refreshPositionChart")) {
            rootTreeNode = getRootNodeDynamicByScheme(searchChartData, authorizedOrgResult);
            result = this.getQueryShowParams(searchChartData);
        } else {
            //查询条件校验失败 使用默认条件
            SearchChartData schemeSearchChartData = PositionRelationServiceHelper.getPositionSchemeSearchChartData(null);
            setChartStyleId(schemeSearchChartData);

            DynamicObject rootDy = getRootNodeDynamic(authorizedOrgResult);
            if (rootDy != null) {
                //设置根树节点数据
                rootTreeNode = PositionRelationServiceHelper.getRootTreeNode(rootDy, schemeSearchChartData, authorizedOrgResult);
                // The root's boid becomes the query position, as in afterCreateNewData.
                schemeSearchChartData.setPositionId(rootDy.getString("boid"));
                //设置展示的查询参数
                result = this.getQueryShowParams(schemeSearchChartData);
            }
        }
        //设置自定义控件数据
        result.put("positionNodeData", rootTreeNode);
        // If the fallback found no root, the result holds only the null node and the permission
        // flags.
        PositionRelationServiceHelper.positionPermQuery(result);
        this.setDataToCustomControl("refreshPositionChart", result, "200", "update");

    }

    /**
     * 获取pageCache中的SearchChartDate，如果没有则使用默认方案，如果还未设置方案则使用默认查询条件
     *
     * @return
     */
    private SearchChartData getSearchChartDate() {
        // The cache holds the JSON written by afterCreateNewData or queryChart.
        String searchChartDataStr = this.getPageCache().get("CURRENT_SEARCH_POSITION_ID");
        if (HRStringUtils.isNotEmpty(searchChartDataStr)) {
            return (SearchChartData) JSONObject.parseObject(searchChartDataStr, SearchChartData.class);
        }
        SearchChartData searchChartData = new SearchChartData();
        FilterScheme defaultScheme = OrgChartServiceHelper.getDefaultScheme("homs_positionrelation", RequestContext.get().getUserId());
        // A default scheme's style is kept as parsed and not matched again here, unlike in
        // afterCreateNewData.
        if (defaultScheme != null) {
            OrgChartQueryParam orgChartQueryParam = OrgChartServiceHelper.analyzeScheme(defaultScheme);
            searchChartData = PositionRelationServiceHelper.getPositionSchemeSearchChartData(orgChartQueryParam);
            searchChartData.setSchemeId(defaultScheme.getId());
        } else {
            searchChartData = PositionRelationServiceHelper.getPositionSchemeSearchChartData(null);
            //设置绘图样式
            setChartStyleId(searchChartData);
        }
        return searchChartData;

    }

    /**
     * 打开绘图样式f7过滤页面
     */
    private void openOrgChartStyleF7(long crtstydimensionId) {

        // Lists only enabled styles that are available to the user's permitted orgs for the given
        // dimension.
        AuthorizedOrgResultWithSub permOrgResultWithSub = getPermOrgResultWithSub(this, this.getView());
        Set<String> chartStyleIds = OrgChartServiceHelper.getChartStyleIds(permOrgResultWithSub, crtstydimensionId);
        QFilter enableFilter = new QFilter("enable", "=", "1");
        List<Long> chartStyleIdList = new ArrayList<>();
        // With no available ids, the list stays empty and the id filter is built on an empty list.
        if (!CollectionUtils.isEmpty(chartStyleIds)) {
            chartStyleIdList = chartStyleIds.stream().map(Long::parseLong).collect(Collectors.toList());
        }
        QFilter idFilter = new QFilter("id", "in", chartStyleIdList);
        enableFilter.and(idFilter);
        // 最终以number asc排序
        ListShowParameter chartStyleShowParameter = OrgChartServiceHelper.getListShowParameter("homs_position_chartstyle", "bos_listf7", enableFilter, "number asc");
        // The selection returns through afterSelectChartStyle.
        chartStyleShowParameter.setCloseCallBack(new CloseCallBack(this, "openOrgChartStyleF7"));
        this.getView().showForm(chartStyleShowParameter);
    }

    /**
     * 查询岗位详情
     *
     * @param eventArgs
     */
    private void openPositionDetailView(String eventArgs) {
        // Requires a specific permission item on the homs_positionrelation form for the app that
        // owns it; without it, an error is shown and nothing opens.
        String appId = BizAppServiceHelp.getAppIdByFormNum("homs_positionrelation");
        boolean hasPositionDetailsPerm = PermissionServiceHelper.hasSpecificPerm(RequestContext.get().getCurrUserId(), "11", appId, "homs_positionrelation", "2O23NJWUF=WK");
        if (!hasPositionDetailsPerm) {
            this.getView().showErrorNotification(ResManager.loadKDString("无“岗位关系图”的“查询岗位详情”权限，请联系管理员。", "PositionRelationChartPlugin_15", "hrmp-hbpm-formplugin", new Object[0]));
            return;
        }
        // The event carries the position boid as id and the chart date as date.
        JSONObject jsonObject = JSONObject.parseObject(eventArgs);
        String positionId = jsonObject.getString("id");
        Date date = jsonObject.getDate("date");
        // 按日期查询当前岗位信息
        if (HRStringUtils.isNotEmpty(positionId) && !HRObjectUtils.isEmpty(date)) {
            // Finds the position row valid on that date by its boid; an empty id or a missing date
            // opens nothing.
            QFilter boidFilter = new QFilter("boid", "=", Long.parseLong(positionId));
            DynamicObject dy = POSITION_HELPER.queryOne(POSITION_FIELD, new QFilter[]{boidFilter, OrgChartServiceHelper.getBaseCommonFilterWithDate(date)});
            if (HRObjectUtils.isEmpty(dy)) {
                LOG.info("openPositionDetailView get positionInfo is null");
                return;
            }
            // 传参打开单据详情页面
            BillShowParameter showParameter = new BillShowParameter();
            // Opens homs_positionbill in a new main tab, in view status, keyed by the row id
            // rather than the boid.
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setFormId("homs_positionbill");
            showParameter.setCustomParam("position_chart_hideInfo", "1");
            showParameter.setCustomParam("position", dy.getString("id"));
            showParameter.setCustomParam("operationStatus", "readOnly");
            showParameter.setCustomParam("skiporigin", "hbpm_positionlist");
            showParameter.setCustomParam("hasPositionBill", "false");
            // 岗位详情按日期查询历史
            showParameter.setCustomParam("historyDate", date);
            // The history view covers admin org and parent as of the chart date.
            showParameter.setCustomParam("historyField", "adminorg,parent");
            showParameter.setCustomParam("operationStatus", "showHistory");
            // The caption is formatted with Locale.ROOT and the position name fills the
            // placeholder, e.g. the name Sales Manager gives "岗位 - Sales Manager".
            String message = String.format(Locale.ROOT, ResManager.loadKDString("岗位 - %1$s", "PositionRelationChartPlugin_0", "hrmp-hbpm-formplugin", new Object[0]), dy.getString("name"));
            showParameter.setCaption(message);
            showParameter.setStatus(OperationStatus.VIEW);
            // 是否编辑权限
            showParameter.setHasRight(true);
            this.getView().showForm(showParameter);
        }
    }

    /**
     * 删除过滤方案
     *
     * @param eventArgs
     */
    private void deleteScheme(String eventArgs) {

        // Deletes the scheme by id through the platform container, then resends the refreshed
        // scheme list.
        JSONObject jsonObject = (JSONObject) JSONObject.parseObject(eventArgs, JSONObject.class);
        String schemeId = jsonObject.getString("schemeId");
        FilterContainer filterContainer = OrgChartServiceHelper.getFilterContainer(this.getView(), "homs_positionrelation");
        filterContainer.deleteScheme(schemeId);
        HashMap<String, Object> result = new HashMap<>();
        //返回删除后的方案列表
        List<FilterScheme> schemes = OrgChartServiceHelper.getScheme("homs_positionrelation", RequestContext.get().getUserId(), true);
        result.put("schemes", schemes);
        this.setDataToCustomControl("deleteScheme", result, "200", "update");
    }

    /**
     * 设置默认过滤方案
     *
     * @param eventArgs
     */
    private void setDefaultScheme(String eventArgs) {
        // Marks or unmarks the scheme as default according to isDefault, then returns the
        // refreshed list and that scheme as showScheme.
        JSONObject jsonObject = (JSONObject) JSONObject.parseObject(eventArgs, JSONObject.class);
        String schemeId = jsonObject.getString("schemeId");
        Boolean isDefault = jsonObject.getBoolean("isDefault");
        FilterContainer filterContainer = OrgChartServiceHelper.getFilterContainer(this.getView(), "homs_positionrelation");
        filterContainer.setDefaultScheme(schemeId, isDefault);
        List<FilterScheme> schemes = OrgChartServiceHelper.getScheme("homs_positionrelation", RequestContext.get().getUserId(), true);
        Map<String, Object> result = new HashMap<>();
        //返回设置默认后的方案列表
        result.put("schemes", schemes);

        result.put("showScheme", new SchemeQuery().getScheme(schemeId));
        //设置自定义控件数据
        this.setDataToCustomControl("setDefaultScheme", result, "200", "update");
    }

    /**
     * 保存或者修改过滤方案
     *
     * @param eventArgs 前端参数
     */
    private void saveOrUpdateScheme(String eventArgs) {
        // Builds the platform scheme map from a name, a form and a single row whose FieldName
        // holds the whole query param as JSON with an empty Compare; the matching loop below
        // parses getScheme() straight back into OrgChartQueryParam.
        JSONObject jsonObject = (JSONObject) JSONObject.parseObject(eventArgs, JSONObject.class);
        Map<String, Object> result = new HashMap<>();

        Map<String, Object> filterSchemeMap = new HashMap<>();

        // The name is stored trimmed, so schemeCheck sees the trimmed value.
        filterSchemeMap.put("schemeName", jsonObject.getString("schemeName").trim());
        filterSchemeMap.put("entryEntity", "homs_positionrelation");

        List<Map<String, List<Object>>> schemeRows = new ArrayList<>();
        Map<String, List<Object>> map = new HashMap<>();
        schemeRows.add(map);

        //根据自定义方案换对象转成json存入方案中
        OrgChartQueryParam orgChartQueryParam = jsonObject.getObject("scheme", OrgChartQueryParam.class);
        map.put("FieldName", Collections.singletonList(JSONObject.toJSONString(orgChartQueryParam)));
        map.put("Compare", new ArrayList<>());
        filterSchemeMap.put("scheme", schemeRows);

        // A schemeId turns the save into an update of that scheme; schemeCheck also uses it so a
        // scheme may keep its own name.
        if (!StringUtils.isEmpty(jsonObject.getString("schemeId"))) {
            filterSchemeMap.put("id", jsonObject.getString("schemeId"));
        }
        FilterContainer filterContainer = OrgChartServiceHelper.getFilterContainer(this.getView(), "homs_positionrelation");

        //方案参数有点问题则进行提示
        SearchChartData schemeSearchChartData = OrgChartServiceHelper.getSchemeSearchChartData(orgChartQueryParam);
        // An incomplete scheme shows the empty-field error and is not saved, but the empty result
        // is still sent.
        if (this.checkSearchChartData(schemeSearchChartData, "saveOrUpdateScheme")) {

            //校验方案 通过校验则返回数据 不通过则直接进行页面提示
            if (!this.schemeCheck(filterSchemeMap)) {
                //保存方案
                filterContainer.saveScheme(filterSchemeMap);
                // After saving, the new list is sent, and the saved scheme is found again by name
                // so its id can be attached.
                List<FilterScheme> schemes = OrgChartServiceHelper.getScheme("homs_positionrelation", RequestContext.get().getUserId(), true);
                result.put("schemes", schemes);
                //进行方案匹配 更新当前方案
                for (FilterScheme filterScheme : schemes) {
                    // The first scheme whose name equals the submitted name supplies the id and
                    // showScheme.
                    if (filterScheme.getSchemeName().equals(jsonObject.getString("schemeName"))) {
                        String scheme = filterScheme.getScheme();
                        OrgChartQueryParam positionQueryParam = (OrgChartQueryParam) JSONObject.parseObject(scheme, OrgChartQueryParam.class);
                        SearchChartData searchChartData = OrgChartServiceHelper.getSchemeSearchChartData(positionQueryParam);
                        searchChartData.setSchemeId(filterScheme.getId());
                        // Here showScheme is the map from getQueryShowParams, not a FilterScheme
                        // as in the other responses.
                        Map<String, Object> showParams = this.getQueryShowParams(searchChartData);
                        //设置当前的方案
                        result.put("showScheme", showParams);
                        break;
                    }
                }
            }

        }
        //设置自定义控件数据
        this.setDataToCustomControl("saveOrUpdateScheme", result, "200", "update");
    }

    /**
     * 按查询方案查询岗位关系图
     *
     * @param schemeId
     */
    private void queryOrgChartByScheme(String schemeId) {
        // Loads the saved scheme and validates it under the schemeQueryOrgChart rules, which may
        // prompt to delete it; only then is the root built.
        FilterScheme scheme = new SchemeQuery().getScheme(schemeId);
        Map<String, Object> result = new HashMap<>();
        OrgChartQueryParam schemeOrgChartQueryParam = OrgChartServiceHelper.analyzeScheme(scheme);
        SearchChartData schemeSearchChartData = OrgChartServiceHelper.getSchemeSearchChartData(schemeOrgChartQueryParam);
        // 校验方案参数，包括方案中的岗位是否仍然存在
        if (this.checkSearchChartData(schemeSearchChartData, "schemeQueryOrgChart")) {
            AuthorizedOrgResult authorizedOrgResult = this.getAuthorizedOrgResult();
            // The page cache's current conditions are not changed here, so a later refresh still
            // uses the previously cached conditions.
            schemeSearchChartData.setSchemeId(schemeId);
            OrgChartTreeNode rootTreeNode = this.getRootNodeDynamicByScheme(schemeSearchChartData, authorizedOrgResult);
            //获取当前查询条件呈现方式的前端参数
            result = this.getQueryShowParams(schemeSearchChartData);

            //设置自定义控件数据
            result.put("positionNodeData", rootTreeNode);
            this.setDataToCustomControl("schemeQueryOrgChart", result, "200", "update");
        } else {
            // For an invalid scheme an empty result is sent, while the delete prompt handles what
            // follows.
            this.setDataToCustomControl("schemeQueryOrgChart", result, "200", "update");
        }

    }

    /**
     * Shows the missing-condition message with a "later" button and a "delete now" button; the
     * user's answer comes back to confirmCallBack under schemeQueryCallbackKey.
     */
    private void showSchemeQueryErrorInfo(String errorDesc) {
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("schemeQueryCallbackKey", this);
        Map<Integer, String> btnNameMaps = new HashMap<>();
        // Button labels are keyed by MessageBoxResult value.
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("稍后再说", "PositionRelationChartPlugin_1", "odc-homs-formplugin", new Object[0]));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("立即删除", "PositionRelationChartPlugin_2", "odc-homs-formplugin", new Object[0]));
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        String msg = ResManager.loadKDString("检测到查询方案的条件不存在，无法查询，是否删除方案？", "PositionRelationChartPlugin_3", "odc-homs-formplugin", new Object[0]);
        this.getView().showConfirm(msg, errorDesc, options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);

    }

    /**
     * Handles only the scheme delete prompt: Yes deletes the cached scheme and resends the list
     * with updateSchemeList true, Cancel sends updateSchemeList false, and any other result sends
     * nothing.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        Map<String, Object> result = new HashMap<>();
        if (HRStringUtils.equals("schemeQueryCallbackKey", messageBoxClosedEvent.getCallBackId())) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                // schemeId was cached by the schemeQueryOrgChart event before the scheme was
                // validated.
                String schemeId = this.getPageCache().get("schemeId");
                FilterContainer filterContainer = OrgChartServiceHelper.getFilterContainer(this.getView(), "homs_positionrelation");
                filterContainer.deleteScheme(schemeId);
                List<FilterScheme> schemes = OrgChartServiceHelper.getScheme("homs_positionrelation", RequestContext.get().getUserId(), true);
                result.put("schemes", schemes);
                result.put("updateSchemeList", true);
                //设置自定义控件数据
                this.setDataToCustomControl("dealtScheme", result, "200", "update");
            } else if (messageBoxClosedEvent.getResult() == MessageBoxResult.Cancel) {
                result.put("updateSchemeList", false);
                this.setDataToCustomControl("dealtScheme", result, "200", "update");
            }
        }

    }

    /**
     * 按前端查询条件查询岗位关系图
     *
     * @param eventArgs
     */
    private void queryChart(String eventArgs) {
        // The conditions come straight from the front end as JSON; null or invalid input gets an
        // empty map, after checkSearchChartData has shown the error.
        SearchChartData searchChartData = JSONObject.parseObject(eventArgs, SearchChartData.class);
        Map<String, Object> result = new HashMap<>();
        if (searchChartData == null || !this.checkSearchChartData(searchChartData, "searchChartData")) {
            //设置自定义控件数据
            this.setDataToCustomControl("searchChartData", result, "200", "update");
            return;
        }
        AuthorizedOrgResult authorizedOrgResult = this.getAuthorizedOrgResult();
        OrgChartTreeNode rootNodeDynamicByScheme = this.getRootNodeDynamicByScheme(searchChartData, authorizedOrgResult);

        // Only positionNodeData is returned; the display parameters are not rebuilt.
        result.put("positionNodeData", rootNodeDynamicByScheme);
        // Cached only after validation, so that refresh reruns this query.
        this.getPageCache().put("CURRENT_SEARCH_POSITION_ID", JSONObject.toJSONString(searchChartData));
        //设置自定义控件数据
        this.setDataToCustomControl("searchChartData", result, "200", "update");
    }

    /**
     * 检查查询条件/查询方案的正确性，缺失字段按事件类型进行提示
     *
     * @param searchChartData
     * @param event
     * @return
     */
    private boolean checkSearchChartData(SearchChartData searchChartData, String event) {
        //处理多选项值缺失提示
        StringBuilder sb = new StringBuilder();
        // Each missing required field appends its label, e.g. missing orgs and a missing chart
        // style give “主管责任单位”“结构图样式”, followed by the suffix for the event.
        if (CollectionUtils.isEmpty(searchChartData.getOrgs())) {
            sb.append(ResManager.loadKDString("“主管责任单位”", "PositionRelationChartPlugin_4", "odc-homs-formplugin", new Object[0]));
        }
        if (StringUtils.isEmpty(searchChartData.getPositionId())) {
            sb.append(ResManager.loadKDString("“查询岗位”", "PositionRelationChartPlugin_5", "odc-homs-formplugin", new Object[0]));
        }
        if (StringUtils.isEmpty(searchChartData.getChartStyleId())) {
            sb.append(ResManager.loadKDString("“结构图样式”", "PositionRelationChartPlugin_6", "odc-homs-formplugin", new Object[0]));
        }
        if (CollectionUtils.isEmpty(searchChartData.getCoopreltypes())) {
            sb.append(ResManager.loadKDString("“汇报关系”", "PositionRelationChartPlugin_7", "odc-homs-formplugin", new Object[0]));
        }
        //日期不做校验
        if (sb.length() > 0) {
            //拼接必填项提示
            if (HRStringUtils.equals("saveOrUpdateScheme", event) || HRStringUtils.equals("searchChartData", event)) {
                // For saving and manual search, an error notification says the listed fields are
                // empty.
                String tipMessage = ResManager.loadKDString("不能为空，请检查。", "PositionRelationChartPlugin_8", "odc-homs-formplugin", new Object[0]);
                sb.append(tipMessage);
                this.getView().showErrorNotification(sb.toString());
            } else if (HRStringUtils.equals("schemeQueryOrgChart", event)) {
                // For a scheme query, the missing fields are reported through the delete prompt.
                String tipMessage = ResManager.loadKDString("不存在。", "PositionRelationChartPlugin_9", "odc-homs-formplugin", new Object[0]);
                sb.append(tipMessage);
                showSchemeQueryErrorInfo(sb.toString());

            } else if (HRStringUtils.equals("refreshPositionChart", event) || HRStringUtils.equals("initData", event)) {
                // For refresh and init, a tip says defaults are shown; the callers switch to the
                // default conditions themselves.
                String tipMessage = ResManager.loadKDString("选定的值发生变动，无法正常显示，已为您自动切换到常用过滤条件默认的值进行查看。", "PositionRelationChartPlugin_10", "odc-homs-formplugin", new Object[0]);
                sb.append(tipMessage);
                this.getView().showTipNotification(sb.toString());

            }
            // Any missing field fails the check, whatever the event.
            return false;
        }
        //校验查询岗位在数据权限范围内是否存在，不存在则提示
        if (HRStringUtils.equals("schemeQueryOrgChart", event) || HRStringUtils.equals("initData", event)) {
            // Second stage, run only for scheme queries and init: the position must exist on the
            // condition date within both the admin-org and the HR-org data permissions.
            Date date = searchChartData.getDatefield();
            String positionId = searchChartData.getPositionId();
            QFilter filter = OrgChartServiceHelper.getBaseCommonFilterWithDate(date);
            // 行政组织数据权限
            AuthorizedOrgResult authorizedOrgResult = this.getAuthorizedOrgResult();
            if (!authorizedOrgResult.isHasAllOrgPerm()) {
                List<Long> hasPermOrgs = authorizedOrgResult.getHasPermOrgs();
                filter.and(new QFilter("adminorg", "in", hasPermOrgs));
            }
            // 默认组织数据权限
            HasPermOrgResult permOrg = OrgPermHelper.getHRPermOrg();
            // HR-org permission is checked separately from admin-org permission, and both narrow
            // the same filter.
            if (!permOrg.hasAllOrgPerm()) {
                List<Long> hasPermOrgs = permOrg.getHasPermOrgs();
                filter.and(new QFilter("org", "in", hasPermOrgs));
            }


            // Refresh and manual search skip this existence check; an out-of-scope position there
            // just yields no root.
            filter.and("boid", "=", Long.parseLong(positionId));
            boolean exists = POSITION_HELPER.isExists(new QFilter[]{filter});
            if (!exists) {
                // sb is empty here because the first stage passed, so the message is just the
                // position label plus the suffix.
                if (HRStringUtils.equals("schemeQueryOrgChart", event)) {
                    sb.append(ResManager.loadKDString("“查询岗位”", "PositionRelationChartPlugin_5", "odc-homs-formplugin", new Object[0]));
                    String tipMessage = ResManager.loadKDString("不存在。", "PositionRelationChartPlugin_9", "odc-homs-formplugin", new Object[0]);
                    sb.append(tipMessage);
                    showSchemeQueryErrorInfo(sb.toString());
                    return false;
                } else if (HRStringUtils.equals("initData", event)) {
                    String tipMessage = ResManager.loadKDString("选定的值发生变动，无法正常显示，已为您自动切换到常用过滤条件默认的值进行查看。", "PositionRelationChartPlugin_10", "odc-homs-formplugin", new Object[0]);
                    sb.append(tipMessage);
                    this.getView().showTipNotification(sb.toString());
                    return false;
                }
            }

        }
        return true;
    }

    /**
     * 打开岗位F7，按权限、主管责任单位和日期过滤
     */
    private void openPositionF7(String eventArgs) {
        // Builds the position F7 filter from permissions, the orgs chosen on the chart and the
        // chart date.
        JSONObject jsonObject = (JSONObject) JSONObject.parseObject(eventArgs, JSONObject.class);
        AuthorizedOrgResult authorizedOrgResult = this.getAuthorizedOrgResult();
        // Only enabled positions qualify, limited to the permitted admin orgs.
        QFilter enableQfilter = new QFilter("enable", "=", "1");
        if (!authorizedOrgResult.isHasAllOrgPerm()) {
            enableQfilter.and(new QFilter("adminorg", "in", authorizedOrgResult.getHasPermOrgs()));
        }
        // Org ids arrive as strings and are parsed, e.g. ["100"] becomes 100L; an empty list adds
        // no org filter.
        List<String> orgList = jsonObject.getJSONArray("orgs").toJavaList(String.class);
        if (!CollectionUtils.isEmpty(orgList)) {
            List<Long> orgIds = orgList.stream().map(Long::parseLong).collect(Collectors.toList());
            enableQfilter.and(new QFilter("org", "in", orgIds));
        }

        // A bad date string is logged, and today's date is used instead.
        String queryDate = jsonObject.getString("queryDate");
        Date date = new Date();
        if (HRStringUtils.isNotEmpty(queryDate)) {
            try {
                date = HRDateTimeUtils.parseDate(queryDate, "yyyy-MM-dd");
            } catch (Exception exception) {
                LOG.error("isUpdatePositionByOrgs date error" + queryDate);
            }
            // Date and status filters apply only when a query date was sent; without one, the date
            // passed in the custom params stays today, but the list is not filtered by it.
            enableQfilter.and(PositionRelationServiceHelper.getDateFilterWithDate(date));
            QFilter dataStatusFilter = new QFilter("datastatus", "in", Arrays.asList("1", "2"));
            QFilter initStatusFilter = new QFilter("initstatus", "=", "2");
            // Rows must also have datastatus 1 or 2, initstatus 2 and iscurrentversion "0", the
            // same version flag that isExistPositionByOrgs uses.
            QFilter currentVersionFilter = new QFilter("iscurrentversion", "=", "0");
            enableQfilter.and(dataStatusFilter);
            enableQfilter.and(initStatusFilter);
            enableQfilter.and(currentVersionFilter);
        }
        // Uses the position tree list F7 form, sorted by number.
        ListShowParameter showParameter = OrgChartServiceHelper.getListShowParameter("hbpm_positionhr", "hbpm_positiontreelistf7", enableQfilter, "number asc");
        // 不显示已选数据
        showParameter.setCustomParam("selData", false);
        showParameter.setCustomParam("showEnableDate", "1");
        // Passes the chart date to the F7 form.
        showParameter.setCustomParam("positionChartDate", date);
        // 不使用默认日期，按岗位关系图日期过滤
        showParameter.setCustomParam("useDefaultDate", false);
        showParameter.setCustomParam("effDateFieldType", "effDate");
        // 是否编辑权限
        showParameter.setHasRight(true);

        // The selection returns through afterPositionF7Select.
        showParameter.setCloseCallBack(new CloseCallBack(this, "openPositionF7"));
        this.getView().showForm(showParameter);
    }

    /**
     * Multi-select list of enabled bos_org rows, restricted to the same default orgs that the root
     * lookups use.
     */
    private void openOrgsF7() {
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter qFilter = new QFilter("id", "in", OrgChartServiceHelper.getDefaultOrg());
        enableFilter.and(qFilter);
        ListShowParameter showParameter = OrgChartServiceHelper.getListShowParameter("bos_org", "bos_listf7", enableFilter, "number asc");
        showParameter.setMultiSelect(true);
        showParameter.setCaption(ResManager.loadKDString("主管责任单位", "PositionRelationChartPlugin_11", "odc-homs-formplugin", new Object[0]));
        // Action id openOrgF7 sends the selection to afterOrgF7Select, which reads the positionId
        // and queryDate cached by the openOrgF7 event.
        showParameter.setCloseCallBack(new CloseCallBack(this, "openOrgF7"));
        // 是否编辑权限
        showParameter.setHasRight(true);
        this.getView().showForm(showParameter);
    }


    /**
     * Routes F7 results by the action id given to each CloseCallBack; other ids are ignored.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if ("openOrgF7".equals(actionId)) {
            afterOrgF7Select(closedCallBackEvent);
        } else if ("openPositionF7".equals(actionId)) {
            afterPositionF7Select(closedCallBackEvent);
        } else if ("openOrgChartStyleF7".equals(actionId)) {
            afterSelectChartStyle(closedCallBackEvent);
        } else if ("openTeamCooprelTypeF7".equals(actionId)) {
            afterSelectTeamCoopRelType(closedCallBackEvent);
        }
    }

    /**
     * Only the first selected row is used; when nothing is selected or the row is not found, an
     * empty map is sent.
     */
    private void afterSelectTeamCoopRelType(ClosedCallBackEvent closedCallBackEvent) {
        ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
        Map<String, Object> data = new HashMap<>();
        if (!CollectionUtils.isEmpty(selectedRows)) {
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbpm_reportcoreltype");
            DynamicObject teamCoopRelTypeObj = serviceHelper.queryOne("id,name,number", selectedRows.get(0).getPrimaryKeyValue());
            if (teamCoopRelTypeObj != null) {
                JSONObject teamCoopRelType = new JSONObject();
                teamCoopRelType.put("id", teamCoopRelTypeObj.getString("id"));
                teamCoopRelType.put("name", teamCoopRelTypeObj.getString("name"));
                teamCoopRelType.put("number", teamCoopRelTypeObj.getString("number"));
                data.put("data", teamCoopRelType);
            }
        }
        //设置自定义控件数据
        this.setDataToCustomControl("openTeamCooprelTypeF7", data, "200", "update");

    }

    /**
     * 返回单选的绘图样式基本信息
     *
     * @param closedCallBackEvent
     */
    private void afterSelectChartStyle(ClosedCallBackEvent closedCallBackEvent) {
        // The first selected style is resolved through getChartStyles; with no selection, an empty
        // map is sent.
        ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
        Map<String, Object> result = new HashMap<>();
        if (!CollectionUtils.isEmpty(selectedRows)) {
            // The primary key is turned into a string to match the string keys of the returned
            // style map.
            String chartStyleId = selectedRows.get(0).getPrimaryKeyValue().toString();
            List<String> chartStyleIds = new ArrayList<>();
            chartStyleIds.add(chartStyleId);
            Map<String, ChartStyle> chartStyles = OrgChartServiceHelper.getChartStyles(chartStyleIds);
            result.put("data", chartStyles.get(chartStyleId));
            //设置自定义控件数据
            this.setDataToCustomControl("openOrgChartStyleF7", result, "200", "update");
        } else {
            //设置自定义控件数据
            this.setDataToCustomControl("openOrgChartStyleF7", result, "200", "update");
        }

    }

    /**
     * Returns the chosen position's boid as its id, with number and name taken from the selected
     * row, so later chart queries filter by boid.
     */
    private void afterPositionF7Select(ClosedCallBackEvent closedCallBackEvent) {

        ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
        Map<String, Object> result = new HashMap<>();
        if (!CollectionUtils.isEmpty(selectedRows) && selectedRows.size() > 0) {
            JSONObject positionInfo = new JSONObject();
            // The F7 returns the row's primary key, so the row is queried to read its boid.
            DynamicObject positionDy = POSITION_HELPER.queryOne(POSITION_FIELD, selectedRows.get(0).getPrimaryKeyValue());
            positionInfo.put("id", positionDy.getString("boid"));
            positionInfo.put("number", selectedRows.get(0).getNumber());
            positionInfo.put("name", selectedRows.get(0).getName());
            result.put("positionInfo", positionInfo);
        }
        //设置自定义控件数据
        this.setDataToCustomControl("openPositionF7", result, "200", "update");

    }

    /**
     * Returns every selected org as id, number and name, together with whether the cached query
     * position still belongs to those orgs.
     */
    private void afterOrgF7Select(ClosedCallBackEvent closedCallBackEvent) {
        ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
        Map<String, Object> result = new HashMap<>();
        if (!CollectionUtils.isEmpty(selectedRows)) {
            ArrayList<JSONObject> orgInfos = Lists.newArrayListWithExpectedSize(selectedRows.size());
            List<Long> orgIds = Lists.newArrayListWithExpectedSize(selectedRows.size());
            selectedRows.forEach(org -> {
                JSONObject orgInfo = new JSONObject();
                orgInfo.put("id", String.valueOf(org.getPrimaryKeyValue()));
                orgInfo.put("number", org.getNumber());
                orgInfo.put("name", org.getName());
                orgInfos.add(orgInfo);
                orgIds.add(Long.parseLong(org.getPrimaryKeyValue().toString()));
            });
            result.put("orgs", orgInfos);
            // existPosition is false when the cached position is not among the positions of the
            // chosen orgs on the cached date.
            result.put("existPosition", this.isExistPositionByOrgs(orgIds));
        }
        //设置自定义控件数据-传给前端使用
        this.setDataToCustomControl("openOrgF7", result, "200", "update");

    }

    /**
     * 判断机构可用岗位id是否包含当前岗位id
     */
    private boolean isExistPositionByOrgs(List<Long> orgIds) {
        //岗位
        String positionId = this.getPageCache().get("positionId");
        //日期
        String queryDate = this.getPageCache().get("queryDate");
        // Missing inputs count as existing, so nothing is flagged; this includes a second call
        // after the cache entries have been removed.
        if (CollectionUtils.isEmpty(orgIds) || HRStringUtils.isEmpty(positionId) || HRStringUtils.isEmpty(queryDate)) {
            return true;
        }
        // The cache entries are consumed, so a later org F7 without a fresh openOrgF7 event
        // returns true.
        this.getPageCache().remove("positionId");
        this.getPageCache().remove("queryDate");
        Date date = new Date();
        try {
            // A parse failure is logged, and the check falls back to today.
            date = HRDateTimeUtils.parseDate(queryDate, "yyyy-MM-dd");
        } catch (Exception exception) {
            LOG.error("isUpdatePositionByOrgs date error" + queryDate);
        }
        QFilter orgsFilter = new QFilter("org", "in", orgIds);
        QFilter dateFilter = OrgChartServiceHelper.getBaseCommonFilterWithDate(date);
        QFilter currentFilter = new QFilter("iscurrentversion", "=", "0");
        // Loads every position of those orgs valid on the date with iscurrentversion "0" and
        // compares boids, e.g. a cached id "501" returns true only if some row has boid 501.
        DynamicObject[] query = POSITION_HELPER.query("id,boid", new QFilter[]{orgsFilter, dateFilter, currentFilter});
        if (query != null && query.length > 0) {
            List<Long> idList = Arrays.stream(query).map(dy -> dy.getLong("boid")).collect(Collectors.toList());
            return idList.contains(Long.parseLong(positionId));
        }
        // Orgs with no positions on that date mean the position cannot be among them.
        return false;

    }

    /**
     * 设置自定义控件内的参数值
     *
     * @param dataFlag
     * @param data
     * @param code
     * @param status
     */
    private void setDataToCustomControl(String dataFlag, Map<String, Object> data, String code, String status) {
        // Every response shares one envelope: code, success always true, the payload under data,
        // the event name, a status of init or update, and the current time in milliseconds; it is
        // set on the control customcontrolap.
        Map<String, Object> result = new HashMap<>();
        result.put("code", code);
        result.put("success", true);
        result.put("data", data);
        result.put("eventName", dataFlag);
        result.put("eventStatus", status);
        result.put("time", System.currentTimeMillis());
        //查找自定义控件
        CustomControl customControl = (CustomControl) this.getView().getControl("customcontrolap");
        //调用自定义控件赋值的方法
        customControl.setData(result);
    }

    /**
     * 获取含下级信息的行政组织授权结果
     *
     * @return
     */
    protected AuthorizedOrgResultWithSub getPermOrgResultWithSub(AbstractFormPlugin plugin, IFormView view) {
        // 当前用户ID
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        // Like getAuthorizedOrgResult, but calls getAuthorizedAdminOrgsWithSubInfo and returns
        // sub-org information; only the chart style lookups use it.
        FormShowParameter formShowParameter = view.getFormShowParameter();
        // 权限实体：组织
        String permEntityId = "haos_adminorgdetail";
        // 权限项
        String permItemId = "47150e89000000ac";
        permEntityId = QueryEntityServiceHelper.getDataEntityNumber(permEntityId);
        String appId = this.getAppIdWithDealThirdApp(formShowParameter, permEntityId);
        // Takes one boolean flag, where the plain lookup takes two.
        AuthorizedOrgResultWithSub permResult = (AuthorizedOrgResultWithSub) HRMServiceHelper.invokeHRMPService(HRCS, IHRCS_PERM_SERVICE, "getAuthorizedAdminOrgsWithSubInfo", new Object[]{userId, appId, permEntityId, permItemId, Boolean.TRUE});
        return permResult;
    }

    /**
     * Resolves the app id the same way getAuthorizedOrgResult does inline.
     */
    private String getAppIdWithDealThirdApp(FormShowParameter showParameter, String entityNumber) {
        String entryAppId = HRPermUtil.getAppIdFromShowParam(showParameter);
        return AppIdServiceHelper.getPermAppId(entryAppId, entityNumber);
    }

    /**
     * 校验方案名称，不通过时提示并返回true
     *
     * @param filterSchemeMap
     * @return
     */
    private boolean schemeCheck(Map<String, Object> filterSchemeMap) {
        // Returns true on the first rule that fails, after showing its error: an empty name, more
        // than 100 characters, the reserved default name, or a case-insensitive duplicate.
        Object schemeNameObject = filterSchemeMap.get("schemeName");
        if (HRStringUtils.isEmpty(schemeNameObject.toString().trim())) {
            this.getView().showErrorNotification(ResManager.loadKDString("“方案名称”不能为空，请检查。", "PositionRelationChartPlugin_12", "odc-homs-formplugin", new Object[0]));
            return true;
        }
        // Length counts Java chars, e.g. a 101-character name fails.
        if (schemeNameObject.toString().length() > 100) {
            this.getView().showErrorNotification(ResManager.loadKDString("“方案名称”过长，请控制在100个字符以内。", "PositionRelationChartPlugin_12", "odc-homs-formplugin", new Object[0]));
            return true;
        }
        // The reserved name is loaded in the current language, so the comparison is against the
        // localized text.
        String defaultSchemeName = ResManager.loadKDString("常用条件过滤", "PositionRelationChartPlugin_17", "odc-homs-formplugin", new Object[0]);
        if (HRStringUtils.equals(defaultSchemeName, schemeNameObject.toString().trim())) {
            this.getView().showErrorNotification(ResManager.loadKDString("方案名称不能为“常用条件过滤”，请修改。", "PositionRelationChartPlugin_18", "odc-homs-formplugin", new Object[0]));
            return true;
        }
        List<FilterScheme> schemes = OrgChartServiceHelper.getScheme("homs_positionrelation", RequestContext.get().getUserId(), true);
        for (FilterScheme scheme : schemes) {
            // A scheme with the same name is a duplicate unless it is the one being updated:
            // updating scheme A under its own name passes, while a new scheme named "abc" fails
            // when "ABC" already exists.
            if (schemeNameObject.toString().equalsIgnoreCase(scheme.getSchemeName()) &&
                    (filterSchemeMap.get("id") == null || (filterSchemeMap.get("id") != null
                            && !HRStringUtils.equals(filterSchemeMap.get("id").toString(), scheme.getId())))) {
                this.getView().showErrorNotification(ResManager.loadKDString("方案名称重复，请检查。", "PositionRelationChartPlugin_13", "odc-homs-formplugin", new Object[0]));
                return true;
            }
        }
        return false;
    }
}
