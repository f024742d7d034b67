/*
 * Drives an organization structure chart page: a left tree of administrative org structures plus a
 * chart drawn by two custom controls, "customcontrolap" for chart data and "customcontrolap1" for
 * query-area values, each payload tagged with a dataFlag naming the front-end method to run.
 * Loading starts in afterCreateNewData and continues through customEvent, tree clicks, lazy child
 * queries, the search box and confirm callbacks, most ending in refreshTreeData or nodeClick.
 * State between requests lives in the page cache: current search data, queried org ids, query
 * date, maximum level, matched chart style, and entry "0", which holds "1" while a personal style
 * view is on.
 */
package kd.hr.homs.formplugin.web.orgchart;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterScheme;
import kd.bos.entity.tree.TreeNode;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.filter.FilterContainer;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.query.SchemeQuery;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.dao.IHRBaseDao;
import kd.hr.hbp.business.dao.factory.HRBaseDaoFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResultWithSub;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.helper.SystemParamHelper;
import kd.hr.homs.business.service.orgchart.OrgChartServiceHelper;
import kd.hr.homs.common.constants.orgchart.OrgChartConstants;
import kd.hr.homs.common.enums.OrgChartOperateTypes;
import kd.hr.homs.common.model.ChartOrgInfo;
import kd.hr.homs.common.model.ChartStyle;
import kd.hr.homs.common.model.OrgChartQueryParam;
import kd.hr.homs.common.model.OrgChartTreeNode;
import kd.hr.homs.common.model.PersonalStyleData;
import kd.hr.homs.common.model.SearchChartData;

/**
 * Acts as the tree node query listener of its own left tree, so expanding a node in that tree is
 * answered by queryTreeNodeChildren in this class.
 */
public class OrgChartPlugin extends OrgChartBase implements TreeNodeQueryListener {

    private static final Log LOG = LogFactory.getLog(OrgChartPlugin.class);

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // This registration routes left-tree node expansion to queryTreeNodeChildren; nodes built
        // with empty child lists rely on it to fill in their children later.
        this.getTreeListView().getTreeView().addTreeNodeQueryListener(this);
    }

    /**
     * Initial load: the stored default scheme for "homs_adminorgchart" and the current user is
     * used when checkScheme reports nothing; otherwise the common default search data for today is
     * used and, when a scheme existed but failed, a tip is shown. In both fallback branches the
     * org ids go into "queryOrgId" before the tree is built, because lazy loading, search and
     * queryChart read that entry later to filter org structures.
     */
    public void afterCreateNewData(EventObject e) {
        super.afterBindData(e);
        FilterScheme defaultScheme = OrgChartServiceHelper.getDefaultScheme("homs_adminorgchart", RequestContext.get().getUserId());
        QFilter defaultFilter = OrgChartServiceHelper.getDefaultFilter(new Date());
        if (defaultScheme != null) {
            //存在默认方案方案，本次数据初始化采用默认方案加载
            OrgChartQueryParam orgChartQueryParam = OrgChartServiceHelper.analyzeScheme(defaultScheme);
            //查询参数转换为查询时需要的搜索结构图数据对象
            SearchChartData searchChartData = OrgChartServiceHelper.getSchemeSearchChartData(orgChartQueryParam);
            // Any non-empty text from checkScheme diverts to the default data, so a scheme whose
            // values no longer resolve is not applied at all.
            String error = OrgChartServiceHelper.checkScheme(searchChartData, orgChartQueryParam.getCurrentOrgChartRootNodeId());
            if (HRStringUtils.isNotEmpty(error)) {
                //默认方案的值发生改变或被删除
                searchChartData = OrgChartServiceHelper.getDefaultSearchChartData(new Date());
                this.getView().showTipNotification(ResManager.loadKDString("默认查询方案的值发生变动，无法显示，已为您自动切换到常用过滤条件进行查看。", "OrgChartPlugin_18", "odc-homs-formplugin"));
                //记录查询的组织ID到缓存中，缓存key为queryOrgId
                getPageCache().put("queryOrgId", JSONObject.toJSONString(searchChartData.getOrgs()));
                // Both the filter and the fallback search data are built for the current date, so
                // the left tree and the chart use the same validity date.
                this.refreshTreeData(defaultFilter, "initData", searchChartData);
            } else {
                // The scheme path caches its own search data, org ids and date inside
                // queryOrgChartByScheme, so no cache write happens here.
                queryOrgChartByScheme(orgChartQueryParam, searchChartData, defaultScheme, "initData");
            }
        } else {
            //无需要加载的默认方案，使用默认过滤条件加载
            SearchChartData searchChartData = OrgChartServiceHelper.getDefaultSearchChartData(new Date());
            this.getPageCache().put("queryOrgId", JSONObject.toJSONString(searchChartData.getOrgs()));
            this.refreshTreeData(defaultFilter, "initData", searchChartData);
        }
    }

    /**
     * 重新加载结构图
     *
     * @param qFilter
     * @param dataFlag
     * @param searchChartData
     */
    private void refreshTreeData(QFilter qFilter, String dataFlag, SearchChartData searchChartData) {
        //清空权限缓存
        removePermPageCache(this);
        // The left tree is rebuilt from scratch for the filter and org ids; rootNode is null when
        // no root structure row matches, and setRootNodeToTreeView then shows a placeholder node
        // instead.
        OrgChartTreeNode rootNode = (OrgChartTreeNode) getLeftTreeRootNode(qFilter, searchChartData.getOrgs());
        AuthorizedOrgResultWithSub permOrgResultWithSub = getPermOrgResultWithSub(this, this.getView());

        // With all-org permission, null is passed as the permitted-org list together with the true
        // flag; otherwise the permitted org ids are passed. The node found becomes the focused
        // tree node and, when the search data names no root, the chart root as well.
        OrgChartTreeNode firstPermOrgNode = OrgChartServiceHelper.findFirstPermOrgNode(rootNode, permOrgResultWithSub.isHasAllOrgPerm() ? null : getPermOrgs(this), searchChartData.getOrgs(), permOrgResultWithSub.isHasAllOrgPerm());
        //把左侧树的跟节点添加到左侧树上，展开第一个有权限组织的节点，并定位到该节点
        this.setRootNodeToTreeView(rootNode, firstPermOrgNode);
        //如果查询条件中对应的当前结构根组织为空，则赋值为找到的第一个有权限组织
        if (HRStringUtils.isEmpty(searchChartData.getCurrentOrgChartRootNodeId())) {
            // If no permitted org is found the chart root id stays empty, getRightOrgChartRootNode
            // returns null, and maxLevel is sent as 0 below.
            if (firstPermOrgNode != null) {
                searchChartData.setCurrentOrgChartRootNodeId(firstPermOrgNode.getBoid());
            }

        }
        //获取右侧结构图的根节点
        OrgChartTreeNode orgChartRootNode = this.getRightOrgChartRootNode(qFilter, searchChartData, searchChartData.getCurrentOrgChartRootNodeId());
        // findTreeNode fills in the chart root's child data for the search conditions before the
        // left tree focus moves to the same node.
        if (orgChartRootNode != null) {
            OrgChartServiceHelper.findTreeNode(orgChartRootNode, searchChartData);
            getTreeListView().getTreeView().focusNode(orgChartRootNode);
        }
        // A null scheme param makes getQueryShowParams read values from the current search data;
        // it runs after the chart is built because it reads "MAX_LEVEL_KEY", which the chart
        // builders rewrite.
        Map<String, Object> currentQueryShowParams = getQueryShowParams(null, searchChartData, null);
        if (orgChartRootNode == null) {
            currentQueryShowParams.put("maxLevel", 0);
        }
        // The full payload with the tree data goes to "customcontrolap"; the lighter query-area
        // payload with the empty-node flag and the scheme list goes to "customcontrolap1"
        // afterwards.
        Map<String, Object> result = this.setDataForCustomControl(dataFlag, orgChartRootNode);
        //当前节点是否为空
        currentQueryShowParams.put("currentNodeIsNull", HRObjectUtils.isEmpty(rootNode));
        //查询方案下拉列表
        List<FilterScheme> schemes = OrgChartServiceHelper.getScheme("homs_adminorgchart", RequestContext.get().getUserId(), true);
        currentQueryShowParams.put("schemes", schemes);
        result.putAll(currentQueryShowParams);
        CustomControl customcontrol1 = this.getView().getControl("customcontrolap1");
        OrgChartServiceHelper.setSimpleDataForCustomControl(dataFlag, currentQueryShowParams, customcontrol1);
    }

    /**
     * 将根节点信息设置到左侧组织树上
     *
     * @param rootNode
     * @param firstPermOrgNode
     */
    private void setRootNodeToTreeView(OrgChartTreeNode rootNode, OrgChartTreeNode firstPermOrgNode) {
        // All nodes are removed before the new root is added, so a reload never mixes nodes from a
        // previous filter. When rootNode is present firstPermOrgNode must be non-null, since its
        // id is read without a check; that id also becomes the model's current node and the
        // "CURRENT_NODE_ID" cache entry.
        TreeView treeview = this.getTreeListView().getTreeView();
        treeview.deleteAllNodes();
        if (rootNode != null) {
            treeview.addNode(rootNode);
            //配置根节点到数据模型中，便于查找使用
            this.getTreeModel().setRoot(rootNode);
            this.getTreeModel().setCurrentNodeId(firstPermOrgNode.getId());
            //使树定位到第一个有权限的节点
            this.focusNode(treeview, rootNode, firstPermOrgNode);
            getPageCache().put("CURRENT_NODE_ID", firstPermOrgNode.getId());
        } else {
            // With no root row a placeholder node is shown when the helper returns one; nodeClick
            // and queryTreeNodeChildren return early for NOT_INIT_ROOT_ID and
            // DEFAULT_TREE_MODEL_ROOT_ID.
            OrgChartTreeNode notInitOrgNode = OrgChartServiceHelper.getNotInitOrgNode();
            if (notInitOrgNode != null) {
                treeview.addNode(notInitOrgNode);
            }

        }
    }

    /**
     * 将结构图相关数据设置到结构图自定义控件上
     *
     * @param dataFlag 控制前台js执行何方法的标识
     * @param treeNode 树节点相关数据集合
     * @return
     */
    private Map<String, Object> setDataForCustomControl(String dataFlag, TreeNode treeNode) {
        // Builds the full chart payload: the node under "data", dataFlag under "orgChart", a fixed
        // code "200" with empty error text, a timestamp, the cached maximum level, the matched
        // style and the candidate style list. The style comes from the "MATCH_CHART_STYLE_KEY"
        // entry written by setShowFieldInfos, falling back to style "1001" when nothing is cached.
        // The map is returned so callers can merge further values.
        CustomControl customcontrol = this.getView().getControl("customcontrolap");
        Map<String, Object> data = new HashMap<>();
        data.put("data", treeNode);
        data.put("orgChart", dataFlag);
        data.put("code", "200");
        data.put("errorMessage", "");
        data.put("time", System.currentTimeMillis());
        data.put("maxLevel", this.getPageCache().get("MAX_LEVEL_KEY"));
        ChartStyle chartStyle;
        String chartStyleStr = this.getPageCache().get("MATCH_CHART_STYLE_KEY");
        if (HRStringUtils.isEmpty(chartStyleStr)) {
            //如果缓存中没有值获取默认的样式
            chartStyle = OrgChartServiceHelper.getChartStyleById("1001");
        } else {
            chartStyle = JSONObject.parseObject(this.getPageCache().get("MATCH_CHART_STYLE_KEY"), ChartStyle.class);
        }
        // The chosen style id is recorded under "currentChartStyleId"; an empty string stands for
        // no style found.
        getPageCache().put("currentChartStyleId", chartStyle != null ? chartStyle.getId() : "");
        data.put("MATCH_CHART_STYLE_KEY", chartStyle);
        // "CHART_STYLE_KEY" holds the JSON list of candidate styles cached by getMatchChartStyle;
        // before that list is cached this value may be null.
        data.put("CHART_STYLE_KEY",
                JSONObject.parseArray(this.getPageCache().get("CHART_STYLE_KEY"), ChartStyle.class));
        customcontrol.setData(data);
        return data;
    }

    /**
     * 将简单的数据设置到结构图自定义控件上
     *
     * @param dataFlag 控制前台js执行何方法的标识
     * @param data     数据集合
     */
    private void setSimpleDataForCustomControl(String dataFlag, Map<String, Object> data) {
        // Sends a partial payload only to the chart control "customcontrolap", through the same
        // helper used for the query-area control.
        CustomControl customcontrol = this.getView().getControl("customcontrolap");
        OrgChartServiceHelper.setSimpleDataForCustomControl(dataFlag, data, customcontrol);
    }

    /**
     * 获取初始化查询参数，并将初始化查询参数发送到前台自定义控件，前台通过自定义控件获取参数后把值赋给查询区域控件，使结构图查询区域的所有默认项为筛选条件项
     *
     * @param isQueryPerm     是否查询权限
     * @param orgChartQueryParam
     * @param defaultScheme
     */
    private void getAndSendInitParams(boolean isQueryPerm, OrgChartQueryParam orgChartQueryParam, FilterScheme defaultScheme) {
        // Sends "initParamsKey" to both controls: the query-area control gets the init params
        // merged with the display params, which overwrite clashing keys because they are put last,
        // while the chart control gets only the init params. Display values come from the scheme
        // when one is given, otherwise from getSearchChartData.
        Map<String, Object> initQueryParams = OrgChartServiceHelper.getInitQueryParams(isQueryPerm);
        Map<String, Object> result = new HashMap<>(initQueryParams);
        Map<String, Object> queryShowParams = getQueryShowParams(orgChartQueryParam, this.getSearchChartData(), defaultScheme);
        result.putAll(queryShowParams);
        CustomControl customcontrol1 = this.getView().getControl("customcontrolap1");
        OrgChartServiceHelper.setSimpleDataForCustomControl("initParamsKey", result, customcontrol1);

        CustomControl customcontrol = this.getView().getControl("customcontrolap");
        OrgChartServiceHelper.setSimpleDataForCustomControl("initParamsKey", initQueryParams, customcontrol);
    }

    /**
     * 获取展示的查询参数
     *
     * @param orgChartQueryParam
     * @param searchChartData
     * @param defaultScheme
     * @return
     */
    private Map<String, Object> getQueryShowParams(OrgChartQueryParam orgChartQueryParam, SearchChartData searchChartData, FilterScheme defaultScheme) {
        // Gathers values for the query area; maxLevel defaults to "3" when the cache has none.
        // Without a scheme the values come from the search data; with one they come from the
        // scheme plus the org team shown for its root. showLevel is then capped by maxLevel, so
        // showLevel 5 with maxLevel "4" becomes 4. The result must already hold a numeric
        // "showLevel" at that point, or parsing fails.
        Map<String, Object> result = new HashMap<>();
        String maxLevel = this.getPageCache().get("MAX_LEVEL_KEY");
        maxLevel = HRStringUtils.isEmpty(maxLevel) ? "3" : maxLevel;
        result.put("maxLevel", maxLevel);
        if (orgChartQueryParam == null) {
            Map<String, Object> currentQueryShowParams = getCurrentQueryShowParams(searchChartData);
            result.putAll(currentQueryShowParams);
        } else {
            Map<String, Object> queryShowParamsByScheme = OrgChartServiceHelper.getQueryShowParamsByScheme(orgChartQueryParam, defaultScheme);
            Date queryDate = OrgChartServiceHelper.getQueryDate(orgChartQueryParam);
            // The shown org team for a scheme is looked up at the scheme's own query date and
            // orgs, not at the page's cached date.
            JSONObject showOrgTeam = getShowOrgTeam(orgChartQueryParam.getCurrentOrgChartRootNodeId(), queryDate, orgChartQueryParam.getOrgs());
            result.put("showOrgTeam", showOrgTeam);
            result.putAll(queryShowParamsByScheme);
        }
        result.put("showLevel", Math.min(Integer.parseInt(result.get("showLevel").toString()), Integer.parseInt(maxLevel)));
        return result;
    }

    /**
     * 获取界面当前搜索参数
     *
     * @param searchChartData
     * @return
     */
    private Map<String, Object> getCurrentQueryShowParams(SearchChartData searchChartData) {
        // Builds query-area values from the current search data. The chart style is chosen in
        // order: the explicit style id, then the cached matched style, then style "1001". The
        // personal style follows the same pattern: explicit id first, otherwise the default
        // personal style for the chosen style and orgs, parsed from its "content_tag" JSON.
        Map<String, Object> result = new HashMap<>(16);
        result.put("queryDate", searchChartData.getDatefield());
        ChartStyle chartStyle;
        if (!HRStringUtils.isEmpty(searchChartData.getChartStyleId())) {
            chartStyle = OrgChartServiceHelper.getChartStyleById(searchChartData.getChartStyleId());
        } else {
            String chartStyleStr = this.getPageCache().get("MATCH_CHART_STYLE_KEY");
            if (HRStringUtils.isEmpty(chartStyleStr)) {
                //如果缓存中没有值获取默认的样式
                chartStyle = OrgChartServiceHelper.getChartStyleById("1001");
            } else {
                chartStyle = JSONObject.parseObject(this.getPageCache().get("MATCH_CHART_STYLE_KEY"), ChartStyle.class);
            }
        }
        result.put("MATCH_CHART_STYLE_KEY", chartStyle);
        PersonalStyleData personalStyleData = null;
        if (!HRStringUtils.isEmpty(searchChartData.getPersonalStyleId())) {
            personalStyleData = OrgChartServiceHelper.getPersonalStyleById(searchChartData.getPersonalStyleId());
        } else {
            // When no style was resolved an empty style id is passed to getDefaultPersonalStyle.
            DynamicObject personalStyle = getDefaultPersonalStyle(chartStyle == null ? "" : chartStyle.getId(), searchChartData.getOrgs());
            if (personalStyle != null) {
                String content = personalStyle.getString("content_tag");
                personalStyleData = JSONObject.parseObject(content, PersonalStyleData.class);
                // The row id is copied onto the parsed data so the front end receives the id
                // alongside the stored content.
                personalStyleData.setId(personalStyle.getString("id"));
            }
        }
        result.put("personalStyle", personalStyleData);
        result.put("hasPersonalStyle", personalStyleData != null ? 1 : 0);
        // A null Boolean means the request did not say, so the cached "0" entry decides, with "1"
        // meaning on; the flag is sent as 1 or 0.
        if (searchChartData.isOpenPersonalStyle() != null) {
            result.put("isOpenPersonalStyle", searchChartData.isOpenPersonalStyle() ? 1 : 0);
        } else {
            String isOpenPersonalStyle = this.getPageCache().get("0");
            result.put("isOpenPersonalStyle", "1".equals(isOpenPersonalStyle) ? 1 : 0);
        }

        result.put("showLevel", searchChartData.getShowlevel());
        // Type ids arrive as strings and are parsed to Long before lookup, so a non-numeric id
        // throws NumberFormatException; an empty selection is sent as an empty list rather than
        // left out.
        if (!CollectionUtils.isEmpty(searchChartData.getTeamotclassify())) {
            List<Long> otclassifyIds = searchChartData.getTeamotclassify().stream().map(Long::parseLong).collect(Collectors.toList());
            result.put("showOtclassifys", OrgChartServiceHelper.getOtClassifys(otclassifyIds));
        } else {
            result.put("showOtclassifys", new ArrayList<>());
        }
        if (!CollectionUtils.isEmpty(searchChartData.getAdminorgtypes())) {
            List<Long> adminOrgTypeIds = searchChartData.getAdminorgtypes().stream().map(Long::parseLong).collect(Collectors.toList());
            result.put("showAdminOrgTypes", OrgChartServiceHelper.getAdminOrgTypes(adminOrgTypeIds));
        } else {
            result.put("showAdminOrgTypes", new ArrayList<>());
        }
        if (!CollectionUtils.isEmpty(searchChartData.getCoopreltypes())) {
            List<Long> cooprelTypeIds = searchChartData.getCoopreltypes().stream().map(Long::parseLong).collect(Collectors.toList());
            result.put("showCooprelTypes", OrgChartServiceHelper.getCoopRelTypes(cooprelTypeIds));
        } else {
            result.put("showCooprelTypes", new ArrayList<>());
        }
        result.put("orgchartdirection", searchChartData.getOrgchartdirection());
        if (!HRStringUtils.isEmpty(searchChartData.getSchemeId())) {
            result.put("showScheme", new SchemeQuery().getScheme(searchChartData.getSchemeId()));
        } else {
            result.put("showScheme", null);
        }
        result.put("orgs", OrgChartServiceHelper.getOrgInfo(searchChartData.getOrgs()));
        List<FilterScheme> schemes = OrgChartServiceHelper.getScheme("homs_adminorgchart", RequestContext.get().getUserId(), false);
        result.put("schemes", schemes);
        // showOrgTeam is null when the search data has no current root or that root has no row
        // under the date and org filter.
        JSONObject showOrgTeam = getShowOrgTeam(searchChartData.getCurrentOrgChartRootNodeId(), searchChartData.getDatefield(), searchChartData.getOrgs());
        result.put("showOrgTeam", showOrgTeam);
        return result;

    }

    /**
     * 获取展示的行政组织
     *
     * @param currentOrgId
     * @param queryDate
     * @param orgIds
     * @return
     */
    private JSONObject getShowOrgTeam(String currentOrgId, Date queryDate, List<String> orgIds) {
        // Looks up the structure row of the given root at the query date, limited to the given
        // orgs, and returns its org team boid, name and number as a small JSON object. Returns
        // null for an empty root id or when no row matches; a non-numeric id throws
        // NumberFormatException.
        JSONObject showOrgTeam = null;
        if (!HRStringUtils.isEmpty(currentOrgId)) {
            QFilter defaultFilter = OrgChartServiceHelper.getDefaultFilter(queryDate);
            defaultFilter.and(OrgChartServiceHelper.getOrgFilter(orgIds));
            DynamicObject currentOrgTeam = this.getRootDynByRootId(defaultFilter, Long.parseLong(currentOrgId));
            if (currentOrgTeam != null) {
                JSONObject currentOrgTeamInfo = new JSONObject();
                currentOrgTeamInfo.put("id", currentOrgTeam.getString("orgteam.boid"));
                currentOrgTeamInfo.put("name", currentOrgTeam.getString("name"));
                currentOrgTeamInfo.put("number", currentOrgTeam.getString("number"));
                showOrgTeam = currentOrgTeamInfo;
            }
        }
        return showOrgTeam;
    }

    /**
     * Dispatches front-end events by name; eventArgs carries a JSON string whose shape depends on
     * the event, and unknown names are ignored. "commonConditionQuery" discards the current search
     * data and reloads with today's defaults, the same fallback used at page creation.
     */
    public void customEvent(CustomEventArgs customEventArgs) {
        String eventArgs = customEventArgs.getEventArgs();
        String operateName = customEventArgs.getEventName();
        switch (operateName) {
            case "initParamsKey":
                //初始化参数
                initParams();
                break;
            case "searchChartData":
                //查询组织结构图数据
                queryChart(eventArgs);
                break;
            case "refreshOrgChart":
                //刷新组织结构图数据
                refresh();
                break;
            case "schemeQueryOrgChart":
                //方案查询组织结构图数据
                schemeQuery(eventArgs);
                break;
            case "analyseScheme":
                //分析方案进行查询区域参数赋值
                analyseSchemeById(eventArgs);
                break;
            case "changeQueryCondition":
                //根据查询条件(行政组织、查询日期)获取行政组织的参数进行查询区域显示
                changeQueryCondition(eventArgs);
                break;
            case "commonConditionQuery":
                //根据常用过滤条件重新加载数据
                this.refreshTreeData(OrgChartServiceHelper.getDefaultFilter(new Date()), "commonConditionQuery", OrgChartServiceHelper.getDefaultSearchChartData(new Date()));
                break;
            default:
                break;
        }
    }

    /**
     * 根据参数查询结构图数据
     *
     * @param eventArgs
     */
    private void schemeQuery(String eventArgs) {
        // Loads the scheme chosen in the front end, turns it into search data, and queries with it
        // only when it validates. On failure the id is kept under "schemeId" so confirmCallBack
        // can delete that scheme if the user accepts the prompt raised by validateScheme.
        JSONObject jsonObject = JSONObject.parseObject(eventArgs, JSONObject.class);
        String schemeId = jsonObject.getString("schemeId");
        FilterScheme scheme = new SchemeQuery().getScheme(schemeId);
        OrgChartQueryParam schemeOrgChartQueryParam = OrgChartServiceHelper.analyzeScheme(scheme);
        SearchChartData schemeSearchChartData = OrgChartServiceHelper.getSchemeSearchChartData(schemeOrgChartQueryParam);
        if (validateScheme(schemeSearchChartData)) {
            queryOrgChartByScheme(schemeOrgChartQueryParam, schemeSearchChartData, scheme, "queryTreeNodeData");
        } else {
            this.getPageCache().put("schemeId", schemeId);
        }
    }

    /**
     * 校验方案
     *
     * @param schemeSearchChartData
     * @return
     */
    private boolean validateScheme(SearchChartData schemeSearchChartData) {
        // Collects problems into one text: checkScheme's message plus a no-permission message when
        // the user lacks all-org rights and the scheme's root is not among the permitted orgs.
        // When only checkScheme reported, the final character of its text is dropped. Any
        // remaining text raises the delete-scheme prompt and sends "queryError" with code "500" to
        // both controls, and false is returned.
        String errorDesc = OrgChartServiceHelper.checkScheme(schemeSearchChartData, schemeSearchChartData.getCurrentOrgChartRootNodeId());
        if (!this.getPermOrgResultWithSub(this, this.getView()).isHasAllOrgPerm() && !this.getPermOrgs(this).contains(Long.parseLong(schemeSearchChartData.getCurrentOrgChartRootNodeId()))) {
            String errorInfo = ResManager.loadKDString("组织没权限", "OrgChartPlugin_9", "odc-homs-formplugin");
            errorDesc = errorDesc + errorInfo;
        } else if (HRStringUtils.isNotEmpty(errorDesc)) {
            errorDesc = errorDesc.substring(0, errorDesc.length() - 1);
        }
        if (!HRStringUtils.isEmpty(errorDesc)) {
            this.showSchemeQueryErrorInfo(errorDesc);

            //前台显示错误信息
            CustomControl customcontrol1 = this.getView().getControl("customcontrolap1");
            CustomControl customcontrol = this.getView().getControl("customcontrolap");
            OrgChartServiceHelper.setSimpleDataForCustomControl("queryError", new HashMap<>(), customcontrol1, "500", " ");
            OrgChartServiceHelper.setSimpleDataForCustomControl("queryError", new HashMap<>(), customcontrol, "500", " ");
            return false;
        }
        return true;
    }

    /**
     * 初始化参数
     */
    private void initParams() {
        // Supplies the query area's starting values. The default scheme is used only when
        // checkScheme reports nothing; otherwise the scheme and its parsed params are set to null
        // so getAndSendInitParams falls back to the current search data. When the accepted scheme
        // opens a personal style, the "0" entry is set to "1" for later clicks and queries.
        FilterScheme defaultScheme = OrgChartServiceHelper.getDefaultScheme("homs_adminorgchart", RequestContext.get().getUserId());
        OrgChartQueryParam orgChartQueryParam = OrgChartServiceHelper.analyzeScheme(defaultScheme);
        SearchChartData schemeSearchChartData = OrgChartServiceHelper.getSchemeSearchChartData(orgChartQueryParam);
        if (defaultScheme != null) {
            //存在默认方案方案，本次数据初始化采用默认方案加载
            String error = OrgChartServiceHelper.checkScheme(schemeSearchChartData, orgChartQueryParam.getCurrentOrgChartRootNodeId());
            if (HRStringUtils.isNotEmpty(error)) {
                //默认方案的值发生改变或被删除
                orgChartQueryParam = null;
                defaultScheme = null;
            }
        }
        getAndSendInitParams(true, orgChartQueryParam, defaultScheme);
        if (!HRObjectUtils.isEmpty(orgChartQueryParam)) {
            //orgChartQueryParam不为空时，判断是否开启个性化样式
            if (orgChartQueryParam != null && orgChartQueryParam.isOpenPersonalStyle()) {
                this.getPageCache().put("0", "1");
            }
        }
    }

    /**
     * 切换查询条件执行的方法
     *
     * @param eventArgs
     */
    private void changeQueryCondition(String eventArgs) {
        //切换查询条件时可以进行查询参数变化的条件只是行政组织、查询日期、合作业务
        SearchChartData searchChartData = JSONObject.parseObject(eventArgs, SearchChartData.class);
        // Only orgs, date, cooperation types, style id and current root from the posted data feed
        // the recalculation; the result goes back to the query area under "changeQueryCondition".
        Map<String, Object> result = new HashMap<>();
        getChangeQueryConditionParams(searchChartData.getOrgs(), searchChartData.getDatefield(), searchChartData.getCoopreltypes(), searchChartData.getChartStyleId(), searchChartData.getCurrentOrgChartRootNodeId(), result);
        CustomControl customcontrol1 = this.getView().getControl("customcontrolap1");
        OrgChartServiceHelper.setSimpleDataForCustomControl("changeQueryCondition", result, customcontrol1);
    }

    /**
     * 刷新结构图加载数据
     */
    private void refresh() {
        // Reloads from the current search data. Clearing the root id makes refreshTreeData pick
        // the first permitted org again, and a style that no longer exists is swapped for a
        // matching one before the reload.
        SearchChartData searchChartData = this.getSearchChartData();
        searchChartData.setCurrentOrgChartRootNodeId(null);
        String chartStyleId = this.checkChartStyleExistAndFindMatchChartStyle(searchChartData.getChartStyleId());
        if (!HRStringUtils.isEmpty(chartStyleId)) {
            searchChartData.setChartStyleId(chartStyleId);
        }

        this.refreshTreeData(OrgChartServiceHelper.getDefaultFilter(searchChartData.getDatefield()), "refreshOrgChart", searchChartData);
    }

    /**
     * 分析方案页面将配置好方案参数赋值到查询区域进行显示
     *
     * @param eventArgs
     */
    private void analyseSchemeById(String eventArgs) {
        // Fills the query area from a saved scheme without querying the chart. If checkScheme
        // reports any problem the method returns and sends nothing. The "0" entry follows the
        // scheme: set to "1" when it opens a personal style, removed otherwise.
        Map<String, Object> result = new HashMap<>();
        JSONObject jsonObject = JSONObject.parseObject(eventArgs, JSONObject.class);
        String schemeId = jsonObject.getString("schemeId");
        FilterScheme scheme = new SchemeQuery().getScheme(schemeId);
        OrgChartQueryParam schemeOrgChartQueryParam = OrgChartServiceHelper.analyzeScheme(scheme);
        SearchChartData schemeSearchChartData = OrgChartServiceHelper.getSchemeSearchChartData(schemeOrgChartQueryParam);
        String errorDesc = OrgChartServiceHelper.checkScheme(schemeSearchChartData, schemeOrgChartQueryParam.getCurrentOrgChartRootNodeId());
        if (HRStringUtils.isNotEmpty(errorDesc)) {
            return;
        }
        //判断个性化页面是否打开
        if (schemeOrgChartQueryParam.isOpenPersonalStyle()) {
            this.getPageCache().put("0", "1");
        } else {
            this.getPageCache().remove("0");
        }
        Map<String, Object> queryShowParamsByScheme = OrgChartServiceHelper.getQueryShowParamsByScheme(schemeOrgChartQueryParam, scheme);
        Date queryDate = OrgChartServiceHelper.getQueryDate(schemeOrgChartQueryParam);
        JSONObject showOrgTeam = getShowOrgTeam(schemeOrgChartQueryParam.getCurrentOrgChartRootNodeId(), queryDate, schemeOrgChartQueryParam.getOrgs());
        Object chartStyle = queryShowParamsByScheme.get("MATCH_CHART_STYLE_KEY");
        // When the scheme's display params carry no matched style, an empty map is still sent
        // under "analyseScheme", so the front end gets the event without values.
        if (!HRObjectUtils.isEmpty(chartStyle)) {
            //避免样式被删除等情况直接返回最新的样式数据
            result.put("showOrgTeam", showOrgTeam);
            result.putAll(queryShowParamsByScheme);
        }

        CustomControl customcontrol1 = this.getView().getControl("customcontrolap1");
        OrgChartServiceHelper.setSimpleDataForCustomControl("analyseScheme", result, customcontrol1);
    }

    /**
     * 通过查询方案查询组织结构图
     *
     * @param schemeOrgChartQueryParam
     * @param schemeSearchChartData
     */
    private void queryOrgChartByScheme(OrgChartQueryParam schemeOrgChartQueryParam, SearchChartData schemeSearchChartData, FilterScheme scheme, String dataFlag) {
        // Runs a chart query from a validated scheme. The scheme's search data, org ids and date
        // (as yyyy-MM-dd) are cached first, because later requests such as queryChart and
        // queryTreeNodeChildren read them back. The scheme root's structure row must exist, since
        // its fields are read without a null check.
        this.getPageCache().put("CURRENT_SEARCH_CHART_ID", JSONObject.toJSONString(schemeSearchChartData));
        //记录查询的组织ID到缓存中，缓存key为queryOrgId
        this.getPageCache().put("queryOrgId", JSONObject.toJSONString(schemeSearchChartData.getOrgs()));
        this.getPageCache().put("datefield", HRDateTimeUtils.format(schemeSearchChartData.getDatefield(), "yyyy-MM-dd"));
        QFilter defaultFilter = OrgChartServiceHelper.getSchemeFilter(schemeOrgChartQueryParam);
        defaultFilter.and(OrgChartServiceHelper.getOrgFilter(schemeOrgChartQueryParam.getOrgs()));
        DynamicObject rootDyn = this.getRootDynByRootId(defaultFilter, Long.parseLong(schemeSearchChartData.getCurrentOrgChartRootNodeId()));
        OrgChartTreeNode rootNode = (OrgChartTreeNode) this.getLeftTreeRootNode(OrgChartServiceHelper.getSchemeFilter(schemeOrgChartQueryParam), schemeSearchChartData.getOrgs());
        // The left tree is rebuilt from the scheme filter and focused on its own root, which also
        // satisfies setRootNodeToTreeView's non-null focus rule whenever a root exists.
        this.setRootNodeToTreeView(rootNode, rootNode);
        String selectFields = "id,orgteam.id,orgteam.number number, orgteam.boid ,orgteam.org,orgteam.name name,orgteam.otclassify,structlongnumber,parentorgteam,isleaf,level";
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgstructure");
        // The scheme root may lie deeper than the rebuilt tree reaches; searchBuildTree adds its
        // missing ancestors and siblings only when the node is not already in the tree model.
        this.searchBuildTree(selectFields, serviceHelper, rootDyn, schemeSearchChartData.getOrgs(), schemeSearchChartData.getDatefield());
        // Display params are taken from the scheme, so nodeClick sends these rather than building
        // them from search data.
        Map<String, Object> queryShowParams = getQueryShowParams(schemeOrgChartQueryParam, null, scheme);
        this.nodeClick(rootDyn.getString("orgteam.boid"), this.getTreeListView().getTreeView(), schemeSearchChartData, dataFlag, queryShowParams);
    }

    /**
     * 查询组织结构图相关数据(前台点击查询时)
     *
     * @param eventArgs
     */
    private void queryChart(String eventArgs) {
        // Handles the query button. Missing required fields stop the query with an error, a
        // vanished style is replaced, and the search data is cached. If the date or orgs differ
        // from the cached ones the whole tree reloads with the root cleared; otherwise only the
        // chart for the current root is rebuilt, possibly from a saved personal style.
        SearchChartData searchChartData = JSONObject.parseObject(eventArgs, SearchChartData.class);
        if (checkSearchCharData(searchChartData)) {
            return;
        }
        //结构图样式不存在时查找合适的结构图样式
        String chartStyleId = this.checkChartStyleExistAndFindMatchChartStyle(searchChartData.getChartStyleId());
        if (!HRStringUtils.isEmpty(chartStyleId)) {
            searchChartData.setChartStyleId(chartStyleId);
        }
        getPageCache().put("CURRENT_SEARCH_CHART_ID", JSONObject.toJSONString(searchChartData));
        String queryOrgIds = this.getPageCache().get("queryOrgId");
        List<String> orgIds = JSONObject.parseArray(queryOrgIds, String.class);
        // coreQueryConditionIsChange compares the posted date with getDate and the posted orgs
        // with the "queryOrgId" entry; other fields such as style or show level never force a tree
        // reload.
        boolean isChange = OrgChartServiceHelper.coreQueryConditionIsChange(searchChartData.getDatefield(), this.getDate(), searchChartData.getOrgs(), orgIds);
        if (isChange) {
            //核心条件发生改变
            this.getPageCache()
                    .put("datefield",
                            HRDateTimeUtils.format((searchChartData.getDatefield() != null ? searchChartData.getDatefield() : new Date()), "yyyy-MM-dd"));
            getPageCache().put("queryOrgId", JSONObject.toJSONString(searchChartData.getOrgs()));
            searchChartData.setCurrentOrgChartRootNodeId(null);
            this.refreshTreeData(OrgChartServiceHelper.getDefaultFilter(searchChartData.getDatefield()), "queryTreeNodeData", searchChartData);
        } else {
            String isOpenPersonal = this.getPageCache().get("0");
            OrgChartTreeNode currentNode = null;
            // The personal style path needs both the "0" entry at "1" and a personal style id; it
            // replaces the posted search data with the data saved inside the style, using the
            // style's root org and keeping the posted personal style id.
            if ("1".equals(isOpenPersonal) && !HRStringUtils.isEmpty(searchChartData.getPersonalStyleId())) {
                HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("homs_personalstyle");
                DynamicObject personalStyle = serviceHelper.queryOne("id,name,rootorg,content,content_tag",
                        Long.parseLong(searchChartData.getPersonalStyleId()));
                if (personalStyle != null) {
                    String content = personalStyle.getString("content_tag");
                    PersonalStyleData personalStyleData = JSONObject.parseObject(content, PersonalStyleData.class);
                    personalStyleData.setId(personalStyle.getString("id"));
                    personalStyleData.getSearchChartData().setCurrentOrgChartRootNodeId(personalStyle.getString("rootorg.id"));
                    personalStyleData.getSearchChartData().setPersonalStyleId(searchChartData.getPersonalStyleId());
                    searchChartData = personalStyleData.getSearchChartData();
                    // After the chart is built, the left tree is extended to reach the current
                    // node and focused on it, but only when the node's structure row is found
                    // under the style's date and orgs.
                    TreeNode rootOrgChartData = this.queryRootOrgChartData(searchChartData);
                    currentNode = this.queryCurrentOrgChartData(rootOrgChartData, searchChartData);
                    if (currentNode != null) {
                        String selectFields = "id,orgteam.id,orgteam.number number, orgteam.boid ,orgteam.org,orgteam.name name,orgteam.otclassify,structlongnumber,parentorgteam,isleaf,level";
                        HRBaseServiceHelper structureServiceHelper = new HRBaseServiceHelper("haos_adminorgstructure");
                        QFilter defaultFilter = OrgChartServiceHelper.getDefaultFilter(searchChartData.getDatefield());
                        defaultFilter.and(OrgChartServiceHelper.getOrgFilter(searchChartData.getOrgs()));
                        DynamicObject rootDyn = this.getRootDynByRootId(defaultFilter, Long.parseLong(currentNode.getId()));
                        if (rootDyn != null) {
                            this.searchBuildTree(selectFields, structureServiceHelper, rootDyn, searchChartData.getOrgs(), searchChartData.getDatefield());
                            this.focusNode(this.getTreeListView().getTreeView(), this.getTreeModel().getRoot(), this.getTreeModel().getRoot().getTreeNode(currentNode.getId()));
                        }
                    }
                }
            } else {
                // Without a personal style the chart is rebuilt for the posted root; an empty root
                // id or a node failing the conditions yields a null chart, reported below with
                // maxLevel 0.
                TreeNode rootOrgChartData = this.queryRootOrgChartData(searchChartData);
                currentNode = this.queryCurrentOrgChartData(rootOrgChartData, searchChartData);
            }
            Map<String, Object> queryShowParams = getQueryShowParams(null, searchChartData, null);
            if (currentNode == null) {
                queryShowParams.put("maxLevel", 0);
            }
            //当前节点是否为空
            queryShowParams.put("currentNodeIsNull", HRObjectUtils.isEmpty(currentNode));
            List<FilterScheme> schemes = OrgChartServiceHelper.getScheme("homs_adminorgchart", RequestContext.get().getUserId(), true);
            queryShowParams.put("schemes", schemes);

            // The query area gets the parameters first; the chart control then gets a copy of the
            // same map plus the chart node under "data".
            OrgChartServiceHelper.setSimpleDataForCustomControl("queryTreeNodeData", queryShowParams, this.getView().getControl("customcontrolap1"));
            Map<String, Object> resultMap = new HashMap<>(queryShowParams);
            resultMap.put("data", currentNode);
            this.setSimpleDataForCustomControl("queryTreeNodeData", resultMap);
            resultMap.put("operateType", OrgChartOperateTypes.CONDITION_QUERY.getValue());
        }
    }

    /**
     * 检查搜索数据是否有必填项为空，并提示
     *
     * @param searchChartData
     */
    private boolean checkSearchCharData(SearchChartData searchChartData) {
        // Returns true when the query must stop. Labels for a missing date, admin org types, chart
        // style and orgs are appended in that fixed order, followed by a closing phrase, into one
        // error notification, and both controls receive "queryError" with code "500". Returns
        // false when all four are present.
        String schemeDateFiled = ResManager.loadKDString("“查询日期”", "OrgChartPlugin_14", "odc-homs-formplugin");
        String schemeAdminOrgTypeFiled = ResManager.loadKDString("“行政组织类型”", "OrgChartPlugin_15", "odc-homs-formplugin");
        String schemeChartStyle = ResManager.loadKDString("“结构图样式”", "OrgChartPlugin_21", "odc-homs-formplugin");
        String schemeOrgFiled = ResManager.loadKDString("“主管责任单位”", "OrgChartPlugin_22", "odc-homs-formplugin");
        StringBuilder builder = new StringBuilder();
        if (HRObjectUtils.isEmpty(searchChartData.getDatefield())) {
            builder.append(schemeDateFiled);
        }
        if (CollectionUtils.isEmpty(searchChartData.getAdminorgtypes())) {
            builder.append(schemeAdminOrgTypeFiled);
        }
        if (HRStringUtils.isEmpty(searchChartData.getChartStyleId())) {
            builder.append(schemeChartStyle);
        }
        if (CollectionUtils.isEmpty(searchChartData.getOrgs())) {
            builder.append(schemeOrgFiled);
        }
        if (builder.length() > 0) {
            String tipMessage = ResManager.loadKDString("不能为空，请检查。", "OrgChartPlugin_16", "odc-homs-formplugin");
            builder.append(tipMessage);
            this.getView().showErrorNotification(builder.toString());
            OrgChartServiceHelper.setSimpleDataForCustomControl("queryError", new HashMap<>(), this.getView().getControl("customcontrolap1"), "500",
                    " ");
            OrgChartServiceHelper.setSimpleDataForCustomControl("queryError", new HashMap<>(), this.getView().getControl("customcontrolap"), "500",
                    " ");
            return true;
        }
        return false;
    }

    /**
     * 获取查询条件对应的根节点数据
     *
     * @param searchChartData
     * @return
     */
    private TreeNode queryRootOrgChartData(SearchChartData searchChartData) {
        // Builds the chart subtree for the search data's current root. Returns null when no root
        // id is set or no row matches the date and org filter. Cooperation types without "1010"
        // use the cooperation-relation builder; otherwise the structure builder runs with
        // isLeftTree false. The cooperation type list must be non-null.
        String currentNodeId = searchChartData.getCurrentOrgChartRootNodeId();
        if (HRStringUtils.isEmpty(currentNodeId)) {
            return null;
        }
        QFilter defaultFilter = OrgChartServiceHelper.getDefaultFilter(searchChartData.getDatefield());
        defaultFilter.and(OrgChartServiceHelper.getOrgFilter(searchChartData.getOrgs()));
        DynamicObject rootDyn = this.getRootDynByRootId(defaultFilter, Long.parseLong(currentNodeId));
        OrgChartTreeNode rootNode;
        if (rootDyn == null) {
            rootNode = null;
        } else if (!searchChartData.getCoopreltypes().contains("1010")) {
            //非任职的其他合作关系类型，解析规则需要特殊处理
            rootNode = getOtherCoopRelOrgChartNode(searchChartData, currentNodeId);
        } else {
            rootNode = getOrgChartTreeNode(searchChartData, rootDyn, false);
        }
        return rootNode;
    }

    /**
     * 解析任职合作关系的组织结构图树
     * @param searchChartData
     * @param rootDyn
     * @param isLeftTree
     * @return
     */
    private OrgChartTreeNode getOrgChartTreeNode(SearchChartData searchChartData, DynamicObject rootDyn, boolean isLeftTree) {
        // Loads the structure rows under rootDyn within the computed levels, converts them to
        // nodes and hangs them under the root. The root is the last list element because
        // getOrgChartChildTreeNode appends it after the others. Show-field data and the matched
        // style are applied only for the chart, when isLeftTree is false.
        QFilter defaultFilter = OrgChartServiceHelper.getDefaultFilter(searchChartData.getDatefield());
        DynamicObjectCollection treeViewCollection = this
                .getTreeViewCollection(defaultFilter, rootDyn.getInt("level"), rootDyn.getString("structlongnumber"), isLeftTree, searchChartData.getOrgs());
        List<OrgChartTreeNode> treeNodes = getOrgChartChildTreeNode(defaultFilter, rootDyn, treeViewCollection);
        OrgChartTreeNode rootNode = treeNodes.get(treeNodes.size() - 1);
        OrgChartServiceHelper.addChildNodes(rootNode, treeNodes);
        if (!isLeftTree) {
            this.setShowFieldInfos(treeNodes, searchChartData, rootNode);
        }
        return rootNode;
    }

    /**
     * 获取其他合作关系的树节点
     *
     * @param searchChartData
     * @param currentNodeId
     * @return
     */
    private OrgChartTreeNode getOtherCoopRelOrgChartNode(SearchChartData searchChartData, String currentNodeId) {
        // The cooperation node list starts with the root, so index 0 is taken here, unlike the
        // structure builders whose root is last. The maximum level is derived from the built tree
        // and written to "MAX_LEVEL_KEY", replacing any value left by earlier structure queries.
        List<OrgChartTreeNode> treeNodes = this.getOtherCooprelTypeOrgNodes(searchChartData, currentNodeId);
        OrgChartTreeNode rootNode = treeNodes.get(0);
        this.setShowFieldInfos(treeNodes, searchChartData, rootNode);
        //最大层级的计算
        int mavLevel = OrgChartServiceHelper.calculateLevel(rootNode);
        this.getPageCache().put("MAX_LEVEL_KEY", String.valueOf(mavLevel));
        return rootNode;
    }

    /**
     * 获取其他合作关系类型的子树节点
     *
     * @param orgIdCoopOrgIdsMap
     * @param currentNodeId
     * @return
     */
    private List<OrgChartTreeNode> getOtherCoopRelTypeOrgChartChildTreeNode(Map<Long, Set<Long>> orgIdCoopOrgIdsMap, DynamicObjectCollection treeViewCollection, Long currentNodeId) {
        // Turns cooperation rows into nodes. Rows are keyed by org team boid, and when two rows
        // share a boid the later one wins. The root is wrapped first and buildCoopRelOrgTreeNode
        // adds the related nodes below it. With the all-cooperation system parameter on and no
        // all-org rights, unpermitted orgs can be present, so each node outside the permitted list
        // gets isPermOrg 0.
        Map<Long, ChartOrgInfo> orgTeamIdOrgTypeMap =
                OrgChartServiceHelper.getOrgTeamOrgType(treeViewCollection, this.getDate());
        Map<Long, DynamicObject> orgIdOrgMap = treeViewCollection.stream().collect(Collectors.toMap(dy -> dy.getLong("orgteam.boid"), (dy1) -> dy1, (s1, s2) -> s2));
        List<OrgChartTreeNode> orgChartTreeNodes = new ArrayList<>();
        AuthorizedOrgResultWithSub permOrgResultWithSub = this.getPermOrgResultWithSub(this, this.getView());
        List<Long> permOrgs = new ArrayList<>();
        boolean chartAllCooperationOrgParameter = SystemParamHelper.getChartAllCooperationOrgParameter();
        if (chartAllCooperationOrgParameter && !permOrgResultWithSub.isHasAllOrgPerm()) {
            permOrgs = this.getPermOrgs(this);
        }
        DynamicObject rootOrg = orgIdOrgMap.get(currentNodeId);
        OrgChartTreeNode rootNode = OrgChartServiceHelper.wrapTreeNode(rootOrg, orgTeamIdOrgTypeMap);
        orgChartTreeNodes.add(rootNode);
        OrgChartServiceHelper.buildCoopRelOrgTreeNode(orgIdCoopOrgIdsMap, orgTeamIdOrgTypeMap, orgIdOrgMap, rootNode, orgChartTreeNodes);
        for (OrgChartTreeNode orgChartTreeNode : orgChartTreeNodes) {
            if (chartAllCooperationOrgParameter && !permOrgResultWithSub.isHasAllOrgPerm()) {
                if (!permOrgs.contains(Long.parseLong(orgChartTreeNode.getId()))) {
                    orgChartTreeNode.setIsPermOrg(0);
                }
            }
        }
        return orgChartTreeNodes;
    }

    /**
     * 获取其他合作关系的其他树节点
     *
     * @param searchChartData
     * @param currentNodeId
     * @return
     */
    private List<OrgChartTreeNode> getOtherCooprelTypeOrgNodes(SearchChartData searchChartData, String currentNodeId) {
        // Collects cooperation relations of the chosen types at the query date, keeps those the
        // user may see, and walks them from the current root with findCoopOrgIds, which fills the
        // relation map and the list of reached org ids. Those ids decide which structure rows are
        // loaded and turned into the node list.
        AuthorizedOrgResultWithSub permOrgResultWithSub = this.getPermOrgResultWithSub(this, this.getView());
        DynamicObjectCollection cooperRelDys = OrgChartServiceHelper.getAllCoopRelInfos(searchChartData.getCoopreltypes(), searchChartData.getDatefield());
        boolean chartAllCooperationOrgParameter = SystemParamHelper.getChartAllCooperationOrgParameter();
        Map<Long, Set<Long>> orgIdCoopOrgIdsAllMap = getAcceptCoopRelOrgIds(permOrgResultWithSub, cooperRelDys, chartAllCooperationOrgParameter, searchChartData.getOrgs());
        List<Long> coopRelNodeIds = new ArrayList<>();
        Map<Long, Set<Long>> orgIdCoopOrgIdsMap = new HashMap<>();
        OrgChartServiceHelper.findCoopOrgIds(orgIdCoopOrgIdsAllMap, orgIdCoopOrgIdsMap, coopRelNodeIds, Long.parseLong(currentNodeId));
        QFilter defaultFilter = OrgChartServiceHelper.getDefaultFilter(searchChartData.getDatefield());
        DynamicObjectCollection treeViewCollection = this.getOtherCooprelTypeTreeViewCollection(defaultFilter, coopRelNodeIds);
        List<OrgChartTreeNode> treeNodes = this.getOtherCoopRelTypeOrgChartChildTreeNode(orgIdCoopOrgIdsMap, treeViewCollection, Long.parseLong(currentNodeId));
        return treeNodes;
    }

    /**
     * Maps each cooperating org team id to the set of org ids related to it, keeping only rows
     * whose "org.org" value is among the queried org ids. With all-org rights or the
     * all-cooperation parameter on, no permission check applies; otherwise both ends of a relation
     * must be permitted. Example: rows (org 11, coop 7, org.org "100") and (org 12, coop 7,
     * org.org "200") with orgIds ["100"] give {7: {11}}.
     */
    private Map<Long, Set<Long>> getAcceptCoopRelOrgIds(AuthorizedOrgResultWithSub permOrgResultWithSub, DynamicObjectCollection cooperRelDys, boolean chartAllCooperationOrgParameter, List<String> orgIds) {
        Map<Long, Set<Long>> orgIdCoopOrgIdsMap = new HashMap<>();
        if (permOrgResultWithSub.isHasAllOrgPerm() || chartAllCooperationOrgParameter) {
            for (DynamicObject dObject : cooperRelDys) {
                // A fresh set is made for each row but stored only when the row qualifies, so
                // cooperating teams without a qualifying row never appear as keys.
                Set<Long> coopOrgIds = orgIdCoopOrgIdsMap.getOrDefault(dObject.getLong("cooporgteam.id"), new HashSet<>());
                if (orgIds.contains(dObject.getString("org.org"))) {
                    coopOrgIds.add(dObject.getLong("org.id"));
                    orgIdCoopOrgIdsMap.put(dObject.getLong("cooporgteam.id"), coopOrgIds);
                }
            }
        } else {
            List<Long> permOrgs = this.getPermOrgs(this);
            for (DynamicObject dObject : cooperRelDys) {
                if (permOrgs.contains(dObject.getLong("org.id"))
                        && permOrgs.contains(dObject.getLong("cooporgteam.id"))) {
                    Set<Long> coopOrgIds = orgIdCoopOrgIdsMap.getOrDefault(dObject.getLong("cooporgteam.id"), new HashSet<>());
                    if (orgIds.contains(dObject.getString("org.org"))) {
                        coopOrgIds.add(dObject.getLong("org.id"));
                        orgIdCoopOrgIdsMap.put(dObject.getLong("cooporgteam.id"), coopOrgIds);
                    }
                }
            }
        }
        return orgIdCoopOrgIdsMap;
    }

    /**
     * 获取其他合作关系查询条件对应的树节点数据
     *
     * @param qFilter
     * @param cooprelNodeIds
     * @return
     */
    private DynamicObjectCollection getOtherCooprelTypeTreeViewCollection(QFilter qFilter, List<Long> cooprelNodeIds) {
        // Loads structure rows whose org team boid is among the reached ids under the given date
        // filter, ordered by index and then org team number.
        String selectFields = "orgteam.id,orgteam.boid,orgteam.org,orgteam.name name,orgteam.number number,parentorgteam,isleaf,enable,orgteam.otclassify,level";
        QFilter orgFilter = new QFilter("orgteam.boid", "in", cooprelNodeIds);
        LOG.info("kd.hr.homs.formplugin.web.orgchart.OrgChartPlugin.getTreeViewCollection orgFilter.and(qFilter)={}",
                JSONObject.toJSONString(orgFilter.and(qFilter).toString()));
        IHRBaseDao structInstance = HRBaseDaoFactory.getInstance("haos_adminorgstructure");
        return structInstance.queryColl(selectFields, new QFilter[] {orgFilter, qFilter}, "index asc,orgteam.number asc");
    }

    /**
     * 获取当前节点树数据
     *
     * @param rootNode
     * @param searchChartData
     * @return
     */
    private OrgChartTreeNode queryCurrentOrgChartData(TreeNode rootNode, SearchChartData searchChartData) {
        // Picks the current root inside an already built tree, drops it when isMatchCondition
        // rejects it, and only then fills in its children through findTreeNode. Returns null for a
        // null tree.
        if (rootNode == null) {
            return null;
        }
        OrgChartTreeNode currentNode = (OrgChartTreeNode) rootNode.getTreeNode(searchChartData.getCurrentOrgChartRootNodeId());
        if (!OrgChartServiceHelper.isMatchCondition(currentNode, searchChartData)) {
            //当前节点不满足查询条件
            currentNode = null;
        }
        if (currentNode != null) {
            //添加子节点数据
            OrgChartServiceHelper.findTreeNode(currentNode, searchChartData);
        }
        return currentNode;
    }

    /**
     * Only the org team picker closed with action id "openOrgTeamF7" is handled; other closed
     * dialogs are ignored.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        if ("openOrgTeamF7".equals(actionId)) {
            this.afterSelectOrgTeam(closedCallBackEvent);
        }
    }

    /**
     * 组织id、查询时间、合作关系类型改变时获取对应的查询数据及显示数据
     *
     * @param orgIds
     * @param coopreltypes
     * @param result
     */
    private void getChangeQueryConditionParams(List<String> orgIds, Date queryDate, List<String> coopreltypes, String chartStyleId, String currentNodeId, Map<String, Object> result) {
        // Recomputes query-area values after orgs, date or cooperation types change. A default
        // personal style for the style and orgs is sent when one exists, with the "0" entry
        // telling whether it is on; without one the entry is removed. The shown org team is the
        // first permitted org when no root is set, otherwise the root of the given node's left
        // subtree.
        DynamicObject personalStyle = getDefaultPersonalStyle(chartStyleId, orgIds);
        if (personalStyle != null) {
            String content = personalStyle.getString("content_tag");
            PersonalStyleData personalStyleData = JSONObject.parseObject(content, PersonalStyleData.class);
            personalStyleData.setId(personalStyle.getString("id"));
            result.put("personalStyle", personalStyleData);
            String isOpenPersonalStyle = this.getPageCache().get("0");
            // The on-flag is sent as a boolean here, whereas getCurrentQueryShowParams sends it as
            // 1 or 0.
            result.put("isOpenPersonalStyle", HRStringUtils.isNotEmpty(isOpenPersonalStyle) && HRStringUtils.equals("1", isOpenPersonalStyle));
        } else {
            result.put("personalStyle", null);
            result.put("isOpenPersonalStyle", false);
            this.getPageCache().remove("0");
        }
        result.put("hasPersonalStyle", personalStyle != null ? 1 : 0);
        QFilter qFilter = OrgChartServiceHelper.getDefaultFilter(queryDate);
        OrgChartTreeNode firstPermOrgNode;
        // Without a current root the whole left tree is built for the new date and orgs just to
        // find the first permitted org; with a root only its subtree is built, and the result is
        // null when the root has no row at the new date.
        if (HRStringUtils.isEmpty(currentNodeId)) {
            OrgChartTreeNode rootNode = (OrgChartTreeNode) this.getLeftTreeRootNode(qFilter, orgIds);
            AuthorizedOrgResultWithSub permOrgResultWithSub = this.getPermOrgResultWithSub(this, this.getView());
            firstPermOrgNode = OrgChartServiceHelper.findFirstPermOrgNode(rootNode, permOrgResultWithSub.isHasAllOrgPerm() ? null : this.getPermOrgs(this), orgIds, permOrgResultWithSub.isHasAllOrgPerm());
        } else {
            DynamicObject rootDyn = this.getRootDynByRootId(OrgChartServiceHelper.getDefaultFilter(queryDate), Long.parseLong(currentNodeId));
            firstPermOrgNode = rootDyn == null ? null : this.getLeftTreeNodes(qFilter, rootDyn, orgIds);
        }
        JSONObject showOrgTeam = new JSONObject();
        if (firstPermOrgNode != null) {
            showOrgTeam.put("id", firstPermOrgNode.getId());
            showOrgTeam.put("name", firstPermOrgNode.getText());
            showOrgTeam.put("number", firstPermOrgNode.getNumber());
        }
        result.put("showOrgTeam", showOrgTeam);
        // Show level 3 and max level 5 stay when the types lack "1010". With "1010" and an org
        // found, maxLevel becomes the count of levels below the root plus one and showLevel is
        // capped at 3: levels {4, 5} give maxLevel 3 and showLevel 3, an empty set gives 1 and 1.
        // With no org found both become 0.
        int showLevel = 3;
        int maxLevel = 5;
        if (coopreltypes.contains("1010")) {
            if (firstPermOrgNode != null) {
                DynamicObject rootDyn = this.getRootDynByRootId(OrgChartServiceHelper.getDefaultFilter(queryDate), Long.parseLong(firstPermOrgNode.getId()));
                AuthorizedOrgResultWithSub permOrgResultWithSub = this.getPermOrgResultWithSub(this, this.getView());
                List<String> structLongNumberList = new ArrayList<>(16);
                List<Long> orgIdWithOutSub = new ArrayList<>(16);
                OrgChartServiceHelper.getHisPermStructLongNumberLikeAndOutSub(permOrgResultWithSub, orgIdWithOutSub, structLongNumberList);
                // Each permitted struct long number gets the "%" wildcard appended before being
                // passed to the level calculation.
                structLongNumberList = structLongNumberList.stream().map(dy -> dy + "%").collect(Collectors.toList());
                Set<Integer> levels = OrgChartServiceHelper.calculateQueryLevelsByRootOrg(rootDyn.getInt("level"), rootDyn.getString("structlongnumber"), this.getDate(),
                        orgIdWithOutSub, structLongNumberList, Collections.singletonList(OrgChartConstants.DEFAULT_OTCCLASSIFY_ID), false, orgIds);
                maxLevel = levels.size() + 1;
                showLevel = Math.min(maxLevel, 3);
            } else {
                showLevel = 0;
                maxLevel = 0;
            }
        }
        result.put("showLevel", showLevel);
        result.put("maxLevel", maxLevel);
    }

    /**
     * 选择行政组织后的操作
     *
     * @param closedCallBackEvent
     */
    private void afterSelectOrgTeam(ClosedCallBackEvent closedCallBackEvent) {
        // Uses only the first selected row, reads that org team's name, number and boid, and sends
        // the boid as "id" to the query area under "openOrgTeamF7". Nothing is sent when the
        // selection is empty or the row is not found.
        ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
        if (!CollectionUtils.isEmpty(selectedRows)) {
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgteam");
            DynamicObject orgTeam = serviceHelper.queryOne("id,name,number,boid",
                    selectedRows.get(0).getPrimaryKeyValue());
            if (orgTeam != null) {
                JSONObject orgTeamInfo = new JSONObject();
                orgTeamInfo.put("id", orgTeam.getString("boid"));
                orgTeamInfo.put("name", orgTeam.getString("name"));
                orgTeamInfo.put("number", orgTeam.getString("number"));
                Map<String, Object> data = new HashMap<>();
                data.put("data", orgTeamInfo);
                CustomControl customcontrol1 = this.getView().getControl("customcontrolap1");
                OrgChartServiceHelper.setSimpleDataForCustomControl("openOrgTeamF7", data, customcontrol1);
            }
        }
    }

    /**
     * 获取查询条件对应的根节点
     *
     * @param qFilter
     * @param orgIds
     * @return
     */
    protected TreeNode getLeftTreeRootNode(QFilter qFilter, List<String> orgIds) {
        // Returns null when getRootNodeDynamicObj finds no root row for the filter and orgs;
        // otherwise the full left tree below that row.
        DynamicObject rootNodeDynamicObj = this.getRootNodeDynamicObj(qFilter, orgIds);
        if (rootNodeDynamicObj == null) {
            return null;
        }
        LOG.info("kd.hr.homs.formplugin.web.orgchart.OrgChartPlugin.getLeftTreeRootNode rootId={}",
                rootNodeDynamicObj.getString("orgteam.id"));
        return getLeftTreeNodes(qFilter, rootNodeDynamicObj, orgIds);
    }

    /**
     * 获取左侧树节点
     *
     * @param qFilter
     * @param rootNodeDynamicObj
     * @param orgIds
     * @return
     */
    private OrgChartTreeNode getLeftTreeNodes(QFilter qFilter, DynamicObject rootNodeDynamicObj, List<String> orgIds) {
        // Same assembly as the chart builder but with isLeftTree true and without show-field data;
        // the root is again taken from the end of the list. Calling it also rewrites
        // "MAX_LEVEL_KEY".
        DynamicObjectCollection treeViewCollection = this
                .getTreeViewCollection(qFilter, rootNodeDynamicObj.getInt("level"), rootNodeDynamicObj.getString("structlongnumber"), true, orgIds);
        List<OrgChartTreeNode> treeNodes = getOrgChartChildTreeNode(qFilter, rootNodeDynamicObj, treeViewCollection);
        OrgChartTreeNode rootNode = treeNodes.get(treeNodes.size() - 1);
        //在根节点中添加子节点数据
        OrgChartServiceHelper.addChildNodes(rootNode, treeNodes);
        return rootNode;
    }

    /**
     * 获取右侧结构图对应的根节点
     *
     * @param qFilter
     * @param searchChartData
     * @param firstPermOrgNodeId
     * @return
     */
    protected OrgChartTreeNode getRightOrgChartRootNode(QFilter qFilter, SearchChartData searchChartData, String firstPermOrgNodeId) {
        // Returns null for an empty id or a missing row. For "1010" it counts orgs per level below
        // the root within the user's permitted structures; when the next level down holds more
        // than SHOW_CARD_COUNT orgs a tip says the display level is set to 1. The chart is then
        // built with isLeftTree false.
        if (HRStringUtils.isEmpty(firstPermOrgNodeId)) {
            return null;
        }
        DynamicObject rootNodeDynamicObj = this.getRootDynByRootId(qFilter, Long.parseLong(firstPermOrgNodeId));
        OrgChartTreeNode rootNode;
        if (rootNodeDynamicObj == null) {
            rootNode = null;
        } else if (!searchChartData.getCoopreltypes().contains("1010")) {
            //非任职的其他合作关系类型，解析规则需要特殊处理
            rootNode = this.getOtherCoopRelOrgChartNode(searchChartData, firstPermOrgNodeId);
        } else {
            int rootLevel = rootNodeDynamicObj.getInt("level");
            AuthorizedOrgResultWithSub permOrgResultWithSub = this.getPermOrgResultWithSub(this, this.getView());
            List<String> structLongNumberList = new ArrayList<>(16);
            List<Long> orgIdWithOutSub = new ArrayList<>(16);
            OrgChartServiceHelper.getHisPermStructLongNumberLikeAndOutSub(permOrgResultWithSub, orgIdWithOutSub, structLongNumberList);
            structLongNumberList = structLongNumberList.stream().map(dy -> dy + "%").collect(Collectors.toList());
            Map<Integer, Long> levelAndOrgCountMap = OrgChartServiceHelper.getLevelAndOrgCountByRootOrg(rootNodeDynamicObj.getInt("level"), rootNodeDynamicObj.getString("structlongnumber"),
                    this.getDate(), orgIdWithOutSub, structLongNumberList, Collections.singletonList(OrgChartConstants.DEFAULT_OTCCLASSIFY_ID), searchChartData.getOrgs());
            // getOrDefault treats a missing level as zero orgs, so a root with nothing below it
            // never triggers the tip.
            if (levelAndOrgCountMap.getOrDefault(rootLevel + 1, 0L) > OrgChartConstants.SHOW_CARD_COUNT) {
                this.getView()
                        .showTipNotification(String.format(ResManager.loadKDString("组织数量较多，为保证您的使用体验，已自动将显示层级调整为%s。",
                                "OrgChartPlugin_12", "hrmp-homs-formplugin"), 1));
            }
            rootNode = this.getOrgChartTreeNode(searchChartData, rootNodeDynamicObj, false);

        }
        return rootNode;
    }

    /**
     * 获取组织结构图子节点树数据
     *
     * @param qFilter
     * @param rootNodeDynamicObj
     * @param treeViewCollection
     * @return
     */
    private List<OrgChartTreeNode> getOrgChartChildTreeNode(QFilter qFilter, DynamicObject rootNodeDynamicObj, DynamicObjectCollection treeViewCollection) {
        // The root row is appended to the passed collection, so the caller's collection changes
        // too; this lets getOrgTeamOrgType resolve the root's org type along with the others. The
        // returned list holds a node for each row in the collection, then the root node from
        // getRootTreeNode as its last element, which callers rely on when they take the final
        // element.
        boolean isParent = true;
        //避免子节点取不到根节点，导致根节点设置不了isLead的值
        treeViewCollection.add(rootNodeDynamicObj);
        Map<Long, ChartOrgInfo> orgTeamIdOrgTypeMap =
                OrgChartServiceHelper.getOrgTeamOrgType(treeViewCollection, this.getDate());
        List<OrgChartTreeNode> chartTreeNodeList = getOrgChartTreeNodes(qFilter, treeViewCollection, orgTeamIdOrgTypeMap);
        OrgChartTreeNode treeNode = OrgChartServiceHelper.getRootTreeNode(rootNodeDynamicObj, orgTeamIdOrgTypeMap, isParent);
        //获取根节点的子节点，只要查到子节点，该节点就为父节点，才需要判断非合作或兼职下组织机构的节点是否展示三角
        //如果查不到子节点看当前节点是否为叶子节点
        if (chartTreeNodeList.size() < 1) {
            isParent = false;
            treeNode = OrgChartServiceHelper.getRootTreeNode(rootNodeDynamicObj, orgTeamIdOrgTypeMap, isParent);
        }
        chartTreeNodeList.add(treeNode);

        return chartTreeNodeList;
    }

    /**
     * 获取组织结构图子树节点
     *
     * @param qFilter
     * @param treeViewCollection
     * @param orgTeamIdOrgTypeMap
     * @return
     */
    private List<OrgChartTreeNode> getOrgChartTreeNodes(QFilter qFilter, DynamicObjectCollection treeViewCollection, Map<Long, ChartOrgInfo> orgTeamIdOrgTypeMap) {
        // Wraps each row into a node, then decides leaf status with one extra query: any node that
        // appears as parentorgteam of a row under the same filter gets an empty child list and
        // leaf false, the others become leaves with null children. When the user lacks all-org
        // rights and has permitted orgs, only permitted children count, so a node whose children
        // are all hidden shows as a leaf.
        List<Long> orgTeamIds = new ArrayList<>();
        Map<Long, OrgChartTreeNode> orgTeamIdNodeMap = new HashMap<>();
        List<OrgChartTreeNode> chartTreeNodeList = treeViewCollection.stream()
                .map(dy -> {
                    OrgChartTreeNode orgChartTreeNode = OrgChartServiceHelper.wrapTreeNode(dy, orgTeamIdOrgTypeMap);
                    // Node ids must parse as longs; the id list and the id-to-node map are filled
                    // as a side effect of the stream mapping.
                    long orgTeamId = Long.parseLong(orgChartTreeNode.getId());
                    orgTeamIds.add(orgTeamId);
                    orgTeamIdNodeMap.put(orgTeamId, orgChartTreeNode);
                    return orgChartTreeNode;
                })
                .collect(Collectors.toList());
        AuthorizedOrgResultWithSub permOrgResultWithSub = this.getPermOrgResultWithSub(this, this.getView());
        List<Long> permOrgIds = new ArrayList<>();
        if (!permOrgResultWithSub.isHasAllOrgPerm()) {
            permOrgIds = this.getPermOrgs(this);
        }
        if (!CollectionUtils.isEmpty(orgTeamIds)) {
            IHRBaseDao structInstance = HRBaseDaoFactory.getInstance("haos_adminorgstructure");
            QFilter parentOrgTeamIdFilter = new QFilter("parentorgteam.id", "in", orgTeamIds);
            if (!CollectionUtils.isEmpty(permOrgIds)) {
                parentOrgTeamIdFilter.and(OrgChartServiceHelper.getPermOrgQFilter(permOrgResultWithSub));
            }
            // Example: ids [10, 20] and one child row with parentorgteam 10 make node 10 a parent
            // with an empty list and node 20 a leaf.
            DynamicObjectCollection dynamicObjects = structInstance.queryColl("orgteam.id,parentorgteam.id", new QFilter[] {parentOrgTeamIdFilter, qFilter}, "index asc,orgteam.number asc");
            Set<Long> parentOrgTeamIds = new HashSet<>();
            dynamicObjects.forEach(dy -> parentOrgTeamIds.add(dy.getLong("parentorgteam.id")));
            if (!CollectionUtils.isEmpty(orgTeamIds)) {
                orgTeamIds.forEach(orgTeamId -> {
                    OrgChartTreeNode orgChartTreeNode = orgTeamIdNodeMap.get(orgTeamId);
                    if (parentOrgTeamIds.contains(orgTeamId)) {
                        orgChartTreeNode.setLeaf(false);
                        orgChartTreeNode.setChildren(new ArrayList<>());
                    } else {
                        orgChartTreeNode.setLeaf(true);
                        orgChartTreeNode.setChildren(null);
                    }
                });
            }
        }
        return chartTreeNodeList;
    }

    /**
     * 校验当前结构图当前样式值是否还存在
     * @param chartStyleId
     * @return
     */
    public String checkChartStyleExistAndFindMatchChartStyle(String chartStyleId) {
        // Returns a replacement style id only when a non-empty id no longer resolves to a style:
        // the user is told, and the best match among the permission-based candidates plus "1001"
        // is returned, or null if none matches. An existing or empty id yields null, so callers
        // keep their current id whenever the result is empty.
        Map<String, ChartStyle> chartStyleIdChartStyleMap;
        if (!HRStringUtils.isEmpty(chartStyleId)) {
            chartStyleIdChartStyleMap = OrgChartServiceHelper.getChartStyles(Collections.singleton(chartStyleId));
            if (CollectionUtils.isEmpty(chartStyleIdChartStyleMap)) {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("“结构图样式”选定的值发生变动，无法正常显示，已为您自动切换到常用过滤条件默认的值进行查看。",
                                "OrgChartPlugin_17", "hrmp-homs-formplugin"));
                AuthorizedOrgResultWithSub permOrgResultWithSub = this.getPermOrgResultWithSub(this, this.getView());
                Set<String> chartStyleIds = OrgChartServiceHelper.getChartStyleIds(permOrgResultWithSub, 1010L);
                chartStyleIds.add("1001");
                chartStyleIdChartStyleMap = OrgChartServiceHelper.getChartStyles(chartStyleIds);
                ChartStyle matchChartStyle = OrgChartServiceHelper.findBestMatchChartStyle(chartStyleIdChartStyleMap, "1001");
                return matchChartStyle != null ? matchChartStyle.getId() : null;
            }
        }else {
            return null;
        }
        return null;
    }

    /**
     * 设置展示字段相关信息
     *
     * @param chartTreeNodeList
     * @param searchChartData
     * @param treeNode
     */
    private void setShowFieldInfos(List<OrgChartTreeNode> chartTreeNodeList, SearchChartData searchChartData, OrgChartTreeNode treeNode) {
        // Only when a style matches is it cached as JSON under "MATCH_CHART_STYLE_KEY", with its
        // id under "MATCH_CHART_STYLE_ID", and applied to the nodes; setDataForCustomControl and
        // getCurrentQueryShowParams read these entries later.
        ChartStyle matchChartStyle = this.getMatchChartStyle(searchChartData);
        if (matchChartStyle != null) {
            this.getPageCache().put("MATCH_CHART_STYLE_KEY", JSONObject.toJSONString(matchChartStyle));
            this.getPageCache().put("MATCH_CHART_STYLE_ID", matchChartStyle.getId());
            OrgChartServiceHelper.setShowFieldInfoToTreeNodes(chartTreeNodeList, matchChartStyle, treeNode, searchChartData);
        }
    }

    /**
     * 获取匹配的图样式
     *
     * @param searchChartData
     * @return
     */
    private ChartStyle getMatchChartStyle(SearchChartData searchChartData) {
        // Candidates are the styles allowed by the user's permissions for 1010L plus "1001". An
        // empty style id in the search data is filled from the cached match, changing the caller's
        // object. An empty id then takes the best match, with "1001" as fallback; a set id is
        // looked up directly and yields null when it is not a candidate. All candidates are cached
        // under "CHART_STYLE_KEY" for the style list payload.
        AuthorizedOrgResultWithSub permOrgResultWithSub = this.getPermOrgResultWithSub(this, this.getView());
        Set<String> chartStyleIds = OrgChartServiceHelper.getChartStyleIds(permOrgResultWithSub, 1010L);
        chartStyleIds.add("1001");
        Map<String, ChartStyle> chartStyleIdChartStyleMap = OrgChartServiceHelper.getChartStyles(chartStyleIds);
        String matchChartStyleId = this.getPageCache().get("MATCH_CHART_STYLE_ID");
        if (!HRStringUtils.isEmpty(matchChartStyleId) && HRStringUtils.isEmpty(searchChartData.getChartStyleId())) {
            searchChartData.setChartStyleId(matchChartStyleId);
        }
        ChartStyle matchChartStyle;
        if (HRStringUtils.isEmpty(searchChartData.getChartStyleId())) {
            matchChartStyle = OrgChartServiceHelper.findBestMatchChartStyle(chartStyleIdChartStyleMap, "1001");
            if (matchChartStyle == null) {
                matchChartStyle = chartStyleIdChartStyleMap.get("1001");
            }
        } else {
            matchChartStyle = chartStyleIdChartStyleMap.get(searchChartData.getChartStyleId());
        }
        if (!CollectionUtils.isEmpty(chartStyleIdChartStyleMap)) {
            this.getPageCache().put("CHART_STYLE_KEY", JSONObject.toJSONString(chartStyleIdChartStyleMap.values()));
        }
        return matchChartStyle;
    }

    /**
     * 单击结构树节点
     *
     * @param treeNodeEvent
     */
    public void treeNodeClick(TreeNodeEvent treeNodeEvent) {
        // While a personal style view is on ("0" holds "1"), a click first asks for confirmation
        // and remembers the clicked id under "CLICK_NODE_ID"; confirmCallBack continues from
        // there. Otherwise the chart switches to the clicked node at once, using the current
        // search data.
        String isOpenPersonalStyle = this.getPageCache().get("0");
        if ("1".equals(isOpenPersonalStyle)) {
            ConfirmCallBackListener callBackListener = new ConfirmCallBackListener("changeTreeRoot", this);
            String message = ResManager.loadKDString(
                    "将退出当前个性化样式的查看，前往以选定组织为根节点的结构图，请确认？",
                    "OrgChartPlugin_1", "odc-homs-formplugin");
            this.getView().showConfirm(message, MessageBoxOptions.YesNo, ConfirmTypes.Default, callBackListener);
            getPageCache().put("CLICK_NODE_ID", treeNodeEvent.getNodeId().toString());
        } else {
            String currentNodeId = treeNodeEvent.getNodeId().toString();
            SearchChartData searchChartData = this.getSearchChartData();
            searchChartData.setCurrentOrgChartRootNodeId(currentNodeId);
            nodeClick(currentNodeId, (TreeView) treeNodeEvent.getSource(), searchChartData, "queryTreeNodeData", null);
        }
    }

    /**
     * 查询组织结构图数据（通过选择方案进行查询)，通过按钮提示显示结构方案信息
     *
     * @param errorDesc
     */
    public void showSchemeQueryErrorInfo(String errorDesc) {
        // Prompts to delete the failing scheme, showing the error detail, relabelled Cancel and
        // Yes buttons and the callback id "schemeQueryCallbackKey"; schemeQuery caches the scheme
        // id after this prompt is raised.
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("schemeQueryCallbackKey", this);
        //自定义提示框按钮
        Map<Integer, String> btnNameMaps = new HashMap<>();
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(),
                ResManager.loadKDString("稍后再说", "OrgChartPlugin_9", "odc-homs-formplugin"));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(),
                ResManager.loadKDString("立即删除", "OrgChartPlugin_10", "odc-homs-formplugin"));
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        String msg = ResManager.loadKDString("检测到查询方案的条件不存在，无法查询，是否删除方案？",
                "OrgChartPlugin_11", "odc-homs-formplugin");
        this.getView().showConfirm(msg, errorDesc, options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
    }

    /**
     * 选中节点后切换右侧结构树显示
     *
     * @param currentNodeId
     * @param tv
     * @param searchChartData
     * @param dataFlag
     * @param queryShowParams
     */
    private void nodeClick(String currentNodeId, TreeView tv, SearchChartData searchChartData, String dataFlag, Map<String, Object> queryShowParams) {
        // Shows the chart rooted at the clicked node; tree sentinel ids are ignored. The new root
        // is written into the search data and cached. With no structure row at the date and orgs,
        // the chart is empty and permission is reported as missing. Otherwise the left subtree is
        // refreshed and focused, and the chart is built only when the user may see the node and it
        // meets the search conditions.
        if (OrgChartConstants.NOT_INIT_ROOT_ID.equals(currentNodeId) || OrgChartConstants.DEFAULT_TREE_MODEL_ROOT_ID.equals(currentNodeId)) {
            return;
        }
        searchChartData.setCurrentOrgChartRootNodeId(currentNodeId);
        getPageCache().put("CURRENT_SEARCH_CHART_ID", JSONObject.toJSONString(searchChartData));
        QFilter defaultFilter = OrgChartServiceHelper.getDefaultFilter(searchChartData.getDatefield());
        defaultFilter.and(OrgChartServiceHelper.getOrgFilter(searchChartData.getOrgs()));
        DynamicObject rootDyn = this.getRootDynByRootId(defaultFilter, Long.parseLong(currentNodeId));
        OrgChartTreeNode orgChartRootNode = null;
        boolean hasOrgPerm = true;
        String showErrorInfo = "";
        if (rootDyn != null) {
            AuthorizedOrgResultWithSub permOrgResultWithSub = this.getPermOrgResultWithSub(this, this.getView());
            if (!permOrgResultWithSub.isHasAllOrgPerm()) {
                List<Long> permOrgIds = this.getPermOrgs(this);
                if (!permOrgIds.contains(Long.parseLong(currentNodeId))) {
                    hasOrgPerm = false;
                    // The denial message names the org; the left tree is still refreshed and
                    // focused on the node even though no chart is built for it.
                    showErrorInfo = String
                            .format(ResManager.loadKDString("您没有%s的数据权限，请点击其他组织", "OrgChartPlugin_8",
                                    "hrmp-homs-formplugin"), rootDyn.getString("name"));
                }
            }
            OrgChartTreeNode leftRootNode = this.getLeftTreeNodes(defaultFilter, rootDyn, searchChartData.getOrgs());
            // Children in the live tree model are replaced with the freshly loaded ones, or
            // cleared when none remain, so the model matches the current date and orgs; a node
            // missing from the model is left alone.
            if (this.getTreeModel().getRoot().getTreeNode(leftRootNode.getId()) != null) {
                TreeNode rootNode = this.getTreeModel().getRoot().getTreeNode(leftRootNode.getId());
                if (!CollectionUtils.isEmpty(leftRootNode.getChildren())) {
                    rootNode.setChildren(leftRootNode.getChildren());
                } else {
                    rootNode.setChildren(null);
                }
            }
            this.getTreeModel().setCurrentNodeId(currentNodeId);
            //使树定位到选定节点
            this.focusNode(tv, this.treeListView.getTreeModel().getRoot(), this.treeListView.getTreeModel().getRoot().getTreeNode(currentNodeId));
            if (hasOrgPerm) {
                orgChartRootNode = this.getRightOrgChartRootNode(defaultFilter, searchChartData, leftRootNode.getId());
            }
            if (orgChartRootNode != null) {
                if (!OrgChartServiceHelper.isMatchCondition(orgChartRootNode, searchChartData)) {
                    orgChartRootNode = null;
                }
            }
        } else {
            hasOrgPerm = false;
        }
        // "CURRENT_NODE_ID" changes only when a chart was built, so a denied or unmatched click
        // leaves the previous value.
        if (orgChartRootNode != null) {
            OrgChartServiceHelper.findTreeNode(orgChartRootNode, searchChartData);
            getPageCache().put("CURRENT_NODE_ID", currentNodeId);
        }
        // When the caller passes no display params they are built from the search data, which now
        // carries the clicked root.
        if (queryShowParams == null) {
            queryShowParams = getQueryShowParams(null, searchChartData, null);
        }
        queryShowParams.put("currentNodeIsNull", HRObjectUtils.isEmpty(orgChartRootNode));
        // "MAX_LEVEL_KEY" is read after the left and right builders have rewritten it and
        // overrides any maxLevel in passed display params; an empty value falls back to "3".
        String maxLevel = this.getPageCache().get("MAX_LEVEL_KEY");
        queryShowParams.put("maxLevel", HRStringUtils.isEmpty(maxLevel) ? "3" : maxLevel);
        OrgChartServiceHelper.setSimpleDataForCustomControl(dataFlag, queryShowParams, this.getView().getControl("customcontrolap1"));
        Map<String, Object> resultMap = new HashMap<>(queryShowParams);
        resultMap.put("data", orgChartRootNode);
        resultMap.put("operateType", OrgChartOperateTypes.NODE_CLICK.getValue());
        resultMap.put("hasOrgPerm", hasOrgPerm ? 1 : 0);
        resultMap.put("showErrorInfo", showErrorInfo);
        // The chart payload extends the query-area map with the node, the NODE_CLICK operate type,
        // hasOrgPerm as 1 or 0 and the permission message, which is empty when access is allowed.
        this.setSimpleDataForCustomControl(dataFlag, resultMap);
    }

    /**
     * 自定义messageBox的按钮事件
     *
     * @param messageBoxClosedEvent
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // "changeTreeRoot" with Yes leaves the personal style view: the "0" entry is removed, the
        // search data is marked closed, and the remembered node is shown. "schemeQueryCallbackKey"
        // with Yes deletes the scheme cached by schemeQuery and resends the scheme list; with
        // Cancel the query area gets "donothing". Other results and callback ids get only the base
        // class handling.
        super.confirmCallBack(messageBoxClosedEvent);
        if (HRStringUtils.equals("changeTreeRoot", messageBoxClosedEvent.getCallBackId())) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                String currentNodeId = this.getPageCache().get("CLICK_NODE_ID");
                this.getPageCache().remove("0");
                SearchChartData searchChartData = this.getSearchChartData();
                searchChartData.setOpenPersonalStyle(false);
                searchChartData.setCurrentOrgChartRootNodeId(currentNodeId);
                nodeClick(currentNodeId, this.getTreeListView().getTreeView(), searchChartData, "queryTreeNodeData", null);
            }
        } else if (HRStringUtils.equals("schemeQueryCallbackKey", messageBoxClosedEvent.getCallBackId())) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                //删除方案
                String schemeId = this.getPageCache().get("schemeId");
                FilterContainer filterContainer = OrgChartServiceHelper.getFilterContainer(this.getView(), "homs_adminorgchart");
                filterContainer.deleteScheme(schemeId);
                //删除方案后，重新加载查询方案
                sendNewSchemesToCustom();
            } else if (messageBoxClosedEvent.getResult() == MessageBoxResult.Cancel) {
                //通知前台不做处理
                CustomControl customcontrol1 = this.getView().getControl("customcontrolap1");
                Map<String, Object> result = new HashMap<>();
                OrgChartServiceHelper.setSimpleDataForCustomControl("donothing", result, customcontrol1);
            }
        }
    }

    /**
     * 查询方案完整列表数据并发送到前台
     */
    private void sendNewSchemesToCustom() {
        // Resends the complete scheme list for the current user under "updateSchemesList", so the
        // dropdown reflects the deletion.
        Map<String, Object> result = new HashMap<>();
        List<FilterScheme> schemes = OrgChartServiceHelper.getScheme("homs_adminorgchart", RequestContext.get().getUserId(), true);
        result.put("schemes", schemes);
        CustomControl customcontrol1 = this.getView().getControl("customcontrolap1");
        OrgChartServiceHelper.setSimpleDataForCustomControl("updateSchemesList", result, customcontrol1);
    }

    /**
     * 获取搜索数据
     *
     * @return
     */
    private SearchChartData getSearchChartData() {
        // Prefers the search data cached under "CURRENT_SEARCH_CHART_ID". Without it, the user's
        // default scheme is used when checkScheme reports nothing; otherwise
        // getSchemeSearchChartData is called again with null params for the fallback data. An
        // empty style id is filled from the cached matched style id.
        String searchChartDataStr = this.getPageCache().get("CURRENT_SEARCH_CHART_ID");
        if (HRStringUtils.isNotEmpty(searchChartDataStr)) {
            return JSONObject.parseObject(searchChartDataStr, SearchChartData.class);
        } else {
            //获取默认方案，并判断默认方案是否存在，存在则据此查询，不存在 则查找匹配方案
            FilterScheme defaultScheme = OrgChartServiceHelper.getDefaultScheme("homs_adminorgchart", RequestContext.get().getUserId());
            OrgChartQueryParam orgChartQueryParam = OrgChartServiceHelper.analyzeScheme(defaultScheme);
            //查询参数转换为查询时需要的搜索结构图数据对象
            SearchChartData schemeSearchChartData = OrgChartServiceHelper.getSchemeSearchChartData(orgChartQueryParam);
            if (defaultScheme != null) {
                String error = OrgChartServiceHelper.checkScheme(schemeSearchChartData, orgChartQueryParam.getCurrentOrgChartRootNodeId());
                if (HRStringUtils.isNotEmpty(error)) {
                    //默认方案的值发生改变或被删除
                    orgChartQueryParam = null;
                    schemeSearchChartData = OrgChartServiceHelper.getSchemeSearchChartData(orgChartQueryParam);
                }
            }
            if (HRStringUtils.isEmpty(schemeSearchChartData.getChartStyleId())) {
                schemeSearchChartData.setChartStyleId(this.getPageCache().get("MATCH_CHART_STYLE_ID"));
            }
            return schemeSearchChartData;
        }
    }

    /**
     * 获取树节点列表数据
     *
     * @param qFilter
     * @param parentId
     * @param orgIds
     * @return
     */
    public DynamicObjectCollection getTreeViewCollection(QFilter qFilter, long parentId, List<String> orgIds) {
        // Loads the direct children of one parent for lazy expansion, limited to permitted orgs
        // when the user lacks all-org rights, to the date filter and to the queried orgs, ordered
        // by index and then number.
        QFilter orgFilter = new QFilter("parentorgteam.id", "=", parentId);
        AuthorizedOrgResultWithSub permOrgResultWithSub = this.getPermOrgResultWithSub(this, this.getView());
        if (!permOrgResultWithSub.isHasAllOrgPerm()) {
            orgFilter.and(OrgChartServiceHelper.getPermOrgQFilter(permOrgResultWithSub));
        }
        String selectFields =
                "orgteam.id,orgteam.boid,orgteam.org,orgteam.name name,orgteam.number number,parentorgteam,isleaf,enable,orgteam.otclassify,level";
        IHRBaseDao structInstance = HRBaseDaoFactory.getInstance("haos_adminorgstructure");
        return structInstance.queryColl(selectFields, new QFilter[] {orgFilter, qFilter,
                OrgChartServiceHelper.getOrgFilter(orgIds)}, "index asc,orgteam.number asc");
    }

    /**
     * 根据查询条件动态组装树数据
     *
     * @param qFilter
     * @param rootOrgLevel
     * @param rootOrgStructLongNumber
     * @param isLeftTree
     * @param orgIds
     * @return
     */
    public DynamicObjectCollection getTreeViewCollection(QFilter qFilter, int rootOrgLevel, String rootOrgStructLongNumber, boolean isLeftTree, List<String> orgIds) {
        // Builds the rows under a root in bulk: the permitted structure numbers and orgs without
        // sub-orgs decide which levels below the root hold visible orgs. The cached maximum level
        // becomes that level count plus one, so 3 levels give "4". Rows at those levels are then
        // loaded and narrowed to the root's descendants by queryTreeDynamicObjects.
        AuthorizedOrgResultWithSub permOrgResultWithSub = this.getPermOrgResultWithSub(this, this.getView());
        List<String> structLongNumberList = new ArrayList<>(16);
        List<Long> orgIdWithOutSub = new ArrayList<>(16);
        OrgChartServiceHelper.getHisPermStructLongNumberLikeAndOutSub(permOrgResultWithSub, orgIdWithOutSub, structLongNumberList);
        structLongNumberList = structLongNumberList.stream().map(dy -> dy + "%").collect(Collectors.toList());
        Set<Integer> levels = OrgChartServiceHelper.calculateQueryLevelsByRootOrg(rootOrgLevel, rootOrgStructLongNumber, this.getDate(), orgIdWithOutSub, structLongNumberList,
                Collections.singletonList(OrgChartConstants.DEFAULT_OTCCLASSIFY_ID), isLeftTree, orgIds);
        this.getPageCache().put("MAX_LEVEL_KEY", String.valueOf(levels.size() + 1));
        QFilter levelFilter = new QFilter("level", "in", levels);
        // A HashSet is passed because getBuildTreeDynamicObjects may add a permission filter to
        // the same collection.
        Set<QFilter> qFilters = new HashSet<>();
        qFilters.add(qFilter);
        qFilters.add(levelFilter);
        qFilters.add(OrgChartServiceHelper.getOrgFilter(orgIds));
        DynamicObjectCollection belongAdminOrgStructCollection = getBuildTreeDynamicObjects(qFilters);
        return queryTreeDynamicObjects(qFilter, rootOrgStructLongNumber, belongAdminOrgStructCollection);
    }

    /**
     * 获取构建树属性数据
     * @param qFilters
     * @return
     */
    private DynamicObjectCollection getBuildTreeDynamicObjects(Collection<QFilter> qFilters) {
        // Loads structure rows, including struct long numbers, for the given filters without
        // ordering. When the user lacks all-org rights the permission filter is added to the
        // passed collection itself, so the caller's set grows.
        String selectStructFields = "id,orgteam.id,orgteam.number,orgteam.boid ,orgteam.org, structlongnumber, parentorgteam,orgteam.name name,orgteam.otclassify, isleaf,level";
        IHRBaseDao structInstance = HRBaseDaoFactory.getInstance("haos_adminorgstructure");
        AuthorizedOrgResultWithSub permOrgResultWithSub = this.getPermOrgResultWithSub(this, this.getView());
        if (!permOrgResultWithSub.isHasAllOrgPerm()) {
            qFilters.add(OrgChartServiceHelper.getPermOrgQFilter(permOrgResultWithSub));
        }
        DynamicObjectCollection belongAdminOrgStructCollection = structInstance.
                queryColl(selectStructFields, qFilters.toArray(new QFilter[0]), null);
        return belongAdminOrgStructCollection;
    }

    /**
     * 查询树结构数据
     * @param qFilter
     * @param belongAdminOrgStructCollection
     * @return
     */
    private DynamicObjectCollection queryTreeDynamicObjects(QFilter qFilter, String rootOrgStructLongNumber, DynamicObjectCollection belongAdminOrgStructCollection) {
        // buildChildStructLongNumbers derives struct long numbers under the root from the loaded
        // rows; the root's own value is removed so the root is not returned as its own child. The
        // rest are reduced to struct numbers, and the final rows are loaded by
        // "orgteam.structnumber", ordered by index and then number.
        Set<String> childStructLongNumbers = this.buildChildStructLongNumbers(belongAdminOrgStructCollection, rootOrgStructLongNumber);
        childStructLongNumbers.remove(rootOrgStructLongNumber);
        Set<String> childStructNumbers = OrgChartServiceHelper.getChildStructNumbers(childStructLongNumbers);
        String selectFields =
                "orgteam.id,orgteam.boid,orgteam.org,orgteam.name name,orgteam.number number,parentorgteam,isleaf,enable,orgteam.otclassify,level";
        QFilter orgFilter = new QFilter("orgteam.structnumber", "in", childStructNumbers);
        LOG.info("kd.hr.homs.formplugin.web.orgchart.OrgChartPlugin.getTreeViewCollection orgFilter.and(qFilter)={}",
                JSONObject.toJSONString(orgFilter.and(qFilter).toString()));
        IHRBaseDao structInstance = HRBaseDaoFactory.getInstance("haos_adminorgstructure");
        return structInstance.queryColl(selectFields, new QFilter[] {orgFilter, qFilter}, "index asc,orgteam.number asc");
    }

    /**
     * 树节点异步加载
     *
     * @param event
     */
    public void queryTreeNodeChildren(TreeNodeEvent event) {
        // Lazy expansion of a left tree node: sentinel ids return at once; otherwise the node's
        // direct children are loaded for getDate and the org ids cached under "queryOrgId", leaf
        // status is set with the same child check as the bulk builder, and the sorted nodes are
        // added to the view.
        String id = (String) event.getNodeId();
        TreeView tv = (TreeView) event.getSource();
        String queryOrgIds = this.getPageCache().get("queryOrgId");
        QFilter defaultFilter = OrgChartServiceHelper.getDefaultFilter(this.getDate());
        if (OrgChartConstants.DEFAULT_TREE_MODEL_ROOT_ID.equals(id) || OrgChartConstants.NOT_INIT_ROOT_ID.equals(id)) {
            return;
        }
        DynamicObjectCollection treeViewCollection = this.getTreeViewCollection(defaultFilter, Long.parseLong(id), JSONObject.parseArray(queryOrgIds, String.class));

        Map<Long, ChartOrgInfo> orgTeamIdOrgTypeMap =
                OrgChartServiceHelper.getOrgTeamOrgType(treeViewCollection, this.getDate());
        List<OrgChartTreeNode> chartTreeNodeList = getOrgChartTreeNodes(defaultFilter, treeViewCollection, orgTeamIdOrgTypeMap);
        List<TreeNode> treeNodes = OrgChartServiceHelper.sortTreeNodes(chartTreeNodeList);
        tv.addNodes(treeNodes);
    }

    /**
     * 搜索框搜索逻辑
     *
     * @param evt
     */
    public void search(SearchEnterEvent evt) {
        // Search box handler. Pressing Enter again with the same text steps through the matches;
        // new text searches the loaded tree again. When the loaded tree has no match, the database
        // is searched by org team name and the first hit is grafted into the tree and shown; when
        // that also finds nothing, a tip says so.
        TreeView treeView = this.getTreeListView().getTreeView();
        String searchText = evt.getText();
        TreeNode rootNode = this.getTreeModel().getRoot();
        IPageCache pageCache = this.getView().getService(IPageCache.class);
        String searchNodesCacheKey = this.getView().getPageId() + "_searchNodes";
        String matchNodesCacheKey = this.getView().getPageId() + "_matchNodes";
        String oldSearchTextCacheKey = this.getView().getPageId() + "_oldSearchText";
        String searchIndexCacheKey = this.getView().getPageId() + "_searchIndex";
        String oldSearchText = pageCache.get(oldSearchTextCacheKey);

        // The new text is stored before the comparison below, so the next Enter compares against
        // this text.
        pageCache.put(oldSearchTextCacheKey, searchText);
        String matchNodesCache = pageCache.get(matchNodesCacheKey);

        List<TreeNode> treeNodes;
        // 判断是否重新搜索，重新搜索则(未搜索过的情况下,matchNodesCache为空)重新查询数据，否则直接从缓存中获取数据
        //如果查询的值发生变化，就重新取数据
        if ((oldSearchText != null && !oldSearchText.equals(searchText)) || StringUtils.isBlank(matchNodesCache)) {
            //获取树节点，将节点类型带到下级节点
            treeNodes = rootNode.getTreeNodeListByText(new LinkedList<>(), searchText, this::loadChildNodes, 100);
            // Matches are cached both as the full match list and as the current search list, and
            // the step index is reset to 0 so the following step focuses the first match.
            pageCache.put(matchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            pageCache.put(searchIndexCacheKey, String.valueOf(0));
        } else {
            String searchNodesCache = pageCache.get(searchNodesCacheKey);
            if (StringUtils.isBlank(searchNodesCache)) {
                treeNodes = SerializationUtils.fromJsonStringToList(matchNodesCache, TreeNode.class);
            } else {
                treeNodes = SerializationUtils.fromJsonStringToList(searchNodesCache, TreeNode.class);
            }
        }

        if (treeNodes.isEmpty()) {
            String selectFields = "id,orgteam.id,orgteam.number number, orgteam.boid ,orgteam.org,orgteam.name name,orgteam.otclassify,structlongnumber,parentorgteam,isleaf,level";
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgstructure");
            // The name match is a contains search, the text wrapped in "%" on both sides, under
            // the same permission, date and org filters as the tree.
            QFilter orgTeamLikeFilter = new QFilter("orgteam.name", "like", "%" + searchText + "%");
            AuthorizedOrgResultWithSub permOrgResultWithSub = this.getPermOrgResultWithSub(this, this.getView());
            if (!permOrgResultWithSub.isHasAllOrgPerm()) {
                orgTeamLikeFilter.and(OrgChartServiceHelper.getPermOrgQFilter(permOrgResultWithSub));
            }
            String queryOrgIds = this.getPageCache().get("queryOrgId");
            QFilter[] filters = new QFilter[] {orgTeamLikeFilter, OrgChartServiceHelper.getDefaultFilter(this.getDate()), OrgChartServiceHelper.getOrgFilter(JSONObject.parseArray(queryOrgIds, String.class))};
            DynamicObject[] dynamicObjects = serviceHelper.queryOriginalArray(selectFields, filters);
            if (!ArrayUtils.isEmpty(dynamicObjects)) {
                // Only the first database hit is used: its missing ancestors are loaded into the
                // tree, then nodeClick shows its chart.
                this.searchBuildTree(selectFields, serviceHelper, dynamicObjects[0], JSONObject.parseArray(queryOrgIds, String.class), this.getDate());
                SearchChartData searchChartData = this.getSearchChartData();
                searchChartData.setCurrentOrgChartRootNodeId(dynamicObjects[0].getString("orgteam.id"));
                this.nodeClick(dynamicObjects[0].getString("orgteam.boid"), this.getTreeListView().getTreeView(), searchChartData, "queryTreeNodeData", null);
            } else {
                //获取树节点，将节点类型带到下级节点
                treeNodes = rootNode.getTreeNodeListByText(new LinkedList<>(), searchText, this::loadChildNodes, 100);
                pageCache.put(matchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
                pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
                pageCache.put(searchIndexCacheKey, String.valueOf(0));
                this.getView()
                        .showTipNotification(ResManager.loadKDString("已完成搜索，没有找到搜索项。", "StandardTreeListPlugin_6", "bos-form-core"));
            }
        } else {
            // Steps round the matches: the cached index picks the match to focus and is then
            // advanced by one; when it equals the match count it wraps to 0. With three matches,
            // successive Enters focus 0, 1, 2, then 0 again.
            int indexCache;
            if (StringUtils.isNotEmpty(pageCache.get(searchIndexCacheKey))) {
                indexCache = Integer.parseInt(pageCache.get(searchIndexCacheKey));

                if (indexCache == treeNodes.size()) {
                    indexCache = 0;
                }

                this.focusNode(treeView, rootNode, treeNodes.get(indexCache));
                treeView.treeNodeClick(treeNodes.get(indexCache).getParentid(), treeNodes.get(indexCache).getId());
                indexCache += 1;
                pageCache.put(searchIndexCacheKey, String.valueOf(indexCache));
            } else {
                this.focusNode(treeView, rootNode, treeNodes.get(0));
                treeView.treeNodeClick(treeNodes.get(0).getParentid(), treeNodes.get(0).getId());
                pageCache.put(searchIndexCacheKey, String.valueOf(0));
            }

            pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
        }

    }

    /**
     * 构建查询结构树
     *
     * @param selectFields
     * @param serviceHelper
     * @param dynamicObject
     * @param orgIds
     * @param queryDate
     */
    private void searchBuildTree(String selectFields, HRBaseServiceHelper serviceHelper, DynamicObject dynamicObject, List<String> orgIds, Date queryDate) {
        // Makes a node found outside the loaded tree reachable; if the tree model already has it
        // nothing happens. Otherwise the top struct long number already in the tree is found, rows
        // under it with levels strictly between that depth and the node's level are loaded
        // together with the node's siblings, expanded to their children, and attached under the
        // existing top node.
        String structLongNumber = dynamicObject.getString("structlongnumber");
        TreeNode treeNode = this.getTreeModel().getRoot().getTreeNode(dynamicObject.getString("orgteam.boid"));
        if (treeNode == null) {
            QFilter qFilter = OrgChartServiceHelper.getDefaultFilter(queryDate);
            String topParentStructLongNumber = OrgChartServiceHelper.findTopParentStructLongNumber(structLongNumber, this.getTreeModel(), qFilter);
            if (!HRStringUtils.isEmpty(topParentStructLongNumber)) {
                // Depth is the count of "!"-separated segments, so "A!B!C" gives 3, and only rows
                // with a level above that are loaded.
                int treeMaxLevel = topParentStructLongNumber.split("!").length;
                QFilter topParentStructLongNumberFilter = new QFilter("structlongnumber", "like", topParentStructLongNumber + "%");
                Set<QFilter> qFilters = new HashSet<>();
                qFilters.add(qFilter);
                qFilters.add(OrgChartServiceHelper.getOrgFilter(orgIds));
                qFilters.add(new QFilter("level", ">", treeMaxLevel));
                qFilters.add(new QFilter("level", "<", dynamicObject.getInt("level")));
                qFilters.add(topParentStructLongNumberFilter);
                DynamicObjectCollection belongAdminOrgStructCollection = this.getBuildTreeDynamicObjects(qFilters);
                // Siblings share the node's parent org team and are loaded under the date and org
                // filters, so the node appears beside its peers.
                QFilter parentOrgTeamFilter = new QFilter("parentorgteam.id", "=", dynamicObject.getLong("parentorgteam"));
                QFilter[] peerOrgsFilters = new QFilter[] {parentOrgTeamFilter, qFilter, OrgChartServiceHelper.getOrgFilter(orgIds)};
                AuthorizedOrgResultWithSub permOrgResultWithSub = this.getPermOrgResultWithSub(this, this.getView());
                if (!permOrgResultWithSub.isHasAllOrgPerm()) {
                    parentOrgTeamFilter.and(OrgChartServiceHelper.getPermOrgQFilter(permOrgResultWithSub));
                }
                DynamicObjectCollection peerOrgs = serviceHelper.queryOriginalCollection(selectFields, peerOrgsFilters);
                belongAdminOrgStructCollection.addAll(peerOrgs);
                DynamicObjectCollection dynamicObjectCollection = this.queryTreeDynamicObjects(qFilter, topParentStructLongNumber, belongAdminOrgStructCollection);
                DynamicObject topParentOrg = serviceHelper.queryOriginalOne(selectFields, new QFilter[] {new QFilter("structlongnumber", "=", topParentStructLongNumber), qFilter});
                // As elsewhere the top node is the last list element; its children are merged into
                // the matching model node only when that node exists.
                List<OrgChartTreeNode> orgChartTreeNodes = getOrgChartChildTreeNode(qFilter, topParentOrg, dynamicObjectCollection);
                OrgChartTreeNode root = orgChartTreeNodes.get(orgChartTreeNodes.size() - 1);
                if (this.getTreeModel().getRoot().getTreeNode(root.getId()) != null) {
                    TreeNode rootNode = this.getTreeModel().getRoot().getTreeNode(root.getId());
                    OrgChartServiceHelper.addChildNodes(rootNode, orgChartTreeNodes);
                }
            }
        }
    }

    /**
     * 将父节点的类型带到子节点中
     *
     * @param node
     */
    protected void loadChildNodes(TreeNode node) {
        // Rewrites the node's type as the string form of its current value, so a null type becomes
        // the text "null"; search passes it as the per-node callback of getTreeNodeListByText.
        node.setType(node.getType() + "");
    }

    /**
     * 定位到选定节点树结构
     *
     * @param treeView
     * @param rootNode
     * @param treeNode
     */
    private void focusNode(TreeView treeView, TreeNode rootNode, TreeNode treeNode) {
        // A null target is ignored; ancestors are expanded first, then the parent is shown and the
        // node focused.
        if (treeNode != null) {
            this.expandParents(treeView, rootNode, treeNode);
            treeView.showNode(treeNode.getParentid());
            treeView.focusNode(treeNode);
        }
    }

    /**
     * 展开选定节点所有上级
     *
     * @param treeView
     * @param rootNode
     * @param node
     */
    private void expandParents(TreeView treeView, TreeNode rootNode, TreeNode node) {
        // Recurses to the topmost ancestor before expanding, so expansion runs from the top of the
        // tree downwards. The node itself is updated when its parent is the root, when the parent
        // id is not found in the tree, or when it has no parent id.
        String parentid = node.getParentid();
        TreeNode p;
        if (StringUtils.isNotBlank(parentid)) {
            p = rootNode.getTreeNode(parentid);
            if (p != null) {
                this.expandParents(treeView, rootNode, p);
                treeView.expand(parentid);
                if (p == rootNode) {
                    treeView.updateNode(node);
                }
            } else {
                treeView.updateNode(node);
            }
        } else {
            treeView.updateNode(node);
        }
    }

}
