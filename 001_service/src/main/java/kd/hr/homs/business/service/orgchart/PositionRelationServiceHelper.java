/*
 * Builds position relationship charts as trees of OrgChartTreeNode. A query parameter becomes
 * SearchChartData, and a root position record is then expanded level by level. getRootTreeNode
 * follows the position parent field, while getRootTreeNodeByCooperationType follows reporting
 * relations between work roles. Each level's query uses the ids found on the previous level, down
 * to the showlevel depth, and the flat result is linked into a tree through maps keyed by parent
 * id or role id. setShowFieldInfos then fills one shared map, keyed by position boid, with display
 * values per form identifier and attaches each entry to its node; the other public helpers read
 * one position, list enabled cooperation types and report two permission flags.
 */
package kd.hr.homs.business.service.orgchart;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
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

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.common.model.CardStyle;
import kd.hr.homs.common.model.CardStyleField;
import kd.hr.homs.common.model.ChartStyle;
import kd.hr.homs.common.model.OrgChartQueryParam;
import kd.hr.homs.common.model.OrgChartTreeNode;
import kd.hr.homs.common.model.SearchChartData;
import kd.hrmp.hbpm.business.domain.repository.position.PositionQueryRepository;

public class PositionRelationServiceHelper {

    private static final Log LOG = LogFactory.getLog(PositionRelationServiceHelper.class);

    /**
     * Service name passed, together with HRPI, to HRMServiceHelper.invokeHRMPService when counting
     * the persons on each position.
     */
    private static final String IHBPM_EMPLOYEE_SERVICE = "IHRPIEmployeeService";

    private static final String HRPI = "hrpi";

    /**
     * Column list for every position query in the level loops; wrapTreeNode and the loops read
     * boid, name, parent and workrole from rows selected with it.
     */
    private static final String POSITION_FIELD = "id,boid,name,number,parent,workrole,isleader,org";

    /**
     * 组织关系图查询参数封装
     *
     * @param orgChartQueryParam
     * @return
     */
    public static SearchChartData getPositionSchemeSearchChartData(OrgChartQueryParam orgChartQueryParam) {
        // A null parameter does not fail; it falls back to the default search data for the current
        // time.
        if (orgChartQueryParam == null) {
            return getDefaultPositionSearchChartData(new Date());
        }
        SearchChartData searchChartData = new SearchChartData();

        searchChartData.setOrgs(orgChartQueryParam.getOrgs());
        // The date is derived through OrgChartServiceHelper.getQueryDate rather than copied
        // straight from the parameter.
        searchChartData.setDatefield(OrgChartServiceHelper.getQueryDate(orgChartQueryParam));
        searchChartData.setPositionId(orgChartQueryParam.getPositionId());
        searchChartData.setCoopreltypes(orgChartQueryParam.getCoopreltypes());
        searchChartData.setChartStyleId(orgChartQueryParam.getChartStyleId());
        searchChartData.setShowlevel(orgChartQueryParam.getShowlevel());
        searchChartData.setOrgchartdirection(orgChartQueryParam.getOrgchartdirection());
        searchChartData.setOrgchartdirection(orgChartQueryParam.getOrgchartdirection());
        return searchChartData;
    }

    /**
     * 获取默认组织关系组织信息参数
     *
     * @return
     */
    private static SearchChartData getDefaultPositionSearchChartData(Date date) {
        SearchChartData searchChartData = new SearchChartData();
        // 默认查当前用户默认组织
        searchChartData.setOrgs(OrgChartServiceHelper.getDefaultOrg().stream().map(dy -> String.valueOf(dy)).collect(Collectors.toList()));
        searchChartData.setDatefield(date);
        // The default search uses the single cooperation type "1010" and showlevel "3". With level
        // 3, the loops run for indexes 2 and 3, which queries two levels below the root.
        searchChartData.setCoopreltypes(Collections.singletonList("1010"));
        searchChartData.setShowlevel("3");
        searchChartData.setOrgchartdirection("1");
        // The scheme id is cleared explicitly, so the default search carries none.
        searchChartData.setSchemeId(null);
        return searchChartData;
    }

    /**
     * 获取组织日期有日期的过滤条件
     *
     * @param queryDate
     * @return
     */
    public static QFilter getDateFilterWithDate(Date queryDate) {
        // The filter keeps rows where bsled >= date and bsed <= date, so the date must fall inside
        // the inclusive range from bsed to bsled. A null date is replaced by the current time.
        QFilter queryDateFilter = new QFilter("bsled", ">=", queryDate == null ? new Date() : queryDate);
        queryDateFilter.and(new QFilter("bsed", "<=", queryDate == null ? new Date() : queryDate));
        return queryDateFilter;
    }

    /**
     * 获取岗位根节点的层级关系（递归调用）
     *
     * @param rootDy
     * @param searchChartData
     * @return
     */
    public static OrgChartTreeNode getRootTreeNode(DynamicObject rootDy, SearchChartData searchChartData, AuthorizedOrgResult authorizedOrgResult) {
        // The root node takes its id from boid, the same key that wrapTreeNode uses for child ids.
        // addChildNodes can therefore find the children whose parent equals this boid.
        OrgChartTreeNode treeNode = new OrgChartTreeNode(null, rootDy.getString("boid"), rootDy.getString("name"), true);
        treeNode.setNumber(rootDy.getString("number"));
        treeNode.setOtclassify("1110");
        treeNode.setBoid(rootDy.getString("boid"));

        // Org ids arrive as strings and are parsed here; a non-numeric entry throws
        // NumberFormatException.
        List<Long> orgsIdList = searchChartData.getOrgs().stream().map(Long::parseLong).collect(Collectors.toList());
        QFilter orgsFilter = new QFilter("org", "in", orgsIdList);
        QFilter dateFilter = OrgChartServiceHelper.getBaseCommonFilterWithDate(searchChartData.getDatefield());
        QFilter currentFilter = new QFilter("iscurrentversion", "=", "0");
        // The org, date and version conditions are merged into one filter, and each level query in
        // getAllPositionCollection reuses it.
        orgsFilter.and(dateFilter);
        orgsFilter.and(currentFilter);
        // Without permission on all orgs, positions are further limited to those whose adminorg is
        // in the permitted list.
        if (!authorizedOrgResult.isHasAllOrgPerm()) {
            List<Long> hasPermOrgs = authorizedOrgResult.getHasPermOrgs();
            orgsFilter.and(new QFilter("adminorg", "in", hasPermOrgs));
        }
        // 查询岗位父子关系
        DynamicObjectCollection levelToDy = getAllPositionCollection(orgsFilter, rootDy, searchChartData.getShowlevel());
        List<OrgChartTreeNode> treeNodes = getPositionTreeNodes(levelToDy);
        // The root is appended to the flat list so that setShowFieldInfos also loads its display
        // fields.
        treeNodes.add(treeNode);
        // 获取父在当前数据中的子节点
        Map<String, List<OrgChartTreeNode>> parentIdChildMap = treeNodes.stream().filter(node -> HRStringUtils.isNotEmpty(node.getParentid()))
                .collect(Collectors.groupingBy(TreeNode::getParentid));
        // 添加子节点
        addChildNodes(treeNode, parentIdChildMap);
        // Display fields are loaded after linking. The flat list holds the same node objects as
        // the tree, so the values appear in the returned tree.
        setShowFieldInfos(treeNodes, searchChartData);
        return treeNode;
    }

    /**
     * Builds the tree from reporting relations instead of position parent links. Each node's data
     * holds its work role id, and a node's children are the positions whose work role reports to
     * that role under the first selected cooperation type. Example: the root has role 10, and
     * relation rows with parent 10 and roles 20 and 21 put "10"->{"20","21"} into parentToRoles.
     * The positions with workrole 20 or 21 then become the root's children.
     */
    public static OrgChartTreeNode getRootTreeNodeByCooperationType(DynamicObject rootDy,
                                                                    SearchChartData searchChartData, AuthorizedOrgResult authorizedOrgResult) {
        OrgChartTreeNode treeNode = new OrgChartTreeNode(null, rootDy.getString("boid"), rootDy.getString("name"), true);
        treeNode.setNumber(rootDy.getString("number"));
        treeNode.setOtclassify("1110");
        treeNode.setBoid(rootDy.getString("boid"));
        // 岗位角色id为data
        treeNode.setData(rootDy.getLong("workrole.id"));
        // Only the base date filter is passed in; the org and permission conditions are built
        // inside the collection method.
        QFilter filter = OrgChartServiceHelper.getBaseCommonFilterWithDate(searchChartData.getDatefield());
        // Filled by getAllPositionCollectionByCooperationType as a side effect. It maps a parent
        // role id string to the set of child role id strings.
        Map<String, Set<String>> parentToRoles = new HashMap<>();
        // 查询岗位角色下的当前角色的岗位信息
        DynamicObjectCollection positionCollection = getAllPositionCollectionByCooperationType(
                filter, rootDy, searchChartData, authorizedOrgResult, parentToRoles);
        // 岗位转为树节点
        List<OrgChartTreeNode> treeNodes = getPositionTreeNodes(positionCollection);
        treeNodes.add(treeNode);
        // 获取 角色-岗位节点map
        Map<String, List<OrgChartTreeNode>> roleIdToPositionInfo = treeNodes.stream()
                .filter(node -> !HRObjectUtils.isEmpty(node.getData()))
                .collect(Collectors.groupingBy(node -> node.getData().toString()));
        // If no relation was found, the root is returned with no children.
        if (!CollectionUtils.isEmpty(parentToRoles)) {
            addCooperationChildNodes(treeNode, roleIdToPositionInfo, parentToRoles);
        }
        setShowFieldInfos(treeNodes, searchChartData);
        return treeNode;
    }

    /**
     * 添加子节点
     *
     * @param rootNode
     * @param roleIdToPositionInfo
     * @param parentToRoles
     * @return void
     */
    private static void addCooperationChildNodes(OrgChartTreeNode rootNode,
                                                 Map<String, List<OrgChartTreeNode>> roleIdToPositionInfo, Map<String, Set<String>> parentToRoles) {
        // The node's data is the role id set as a Long, so toString gives the same string form as
        // the keys of parentToRoles.
        Set<String> roleIds = parentToRoles.get(rootNode.getData().toString());
        if (!CollectionUtils.isEmpty(roleIds)) {
            roleIds.forEach(roleId -> {
                List<OrgChartTreeNode> treeNodes = roleIdToPositionInfo.get(roleId);
                if (!CollectionUtils.isEmpty(treeNodes)) {
                    // The list is copied into a List<TreeNode> because the children are typed by
                    // the base TreeNode class.
                    List<TreeNode> childrenTreeNodes = new ArrayList<>(treeNodes);
                    List<TreeNode> children = rootNode.getChildren();
                    // A node with several child roles is visited once per role, so later role
                    // groups are appended to the children already set, not swapped in for them.
                    if (children == null) {
                        rootNode.setChildren(childrenTreeNodes);
                    } else {
                        children.addAll(childrenTreeNodes);
                        rootNode.setChildren(children);
                    }
                    // Recursion continues from each child through its own role id. It stops where
                    // a role has no entry in parentToRoles or no positions.
                    treeNodes.forEach(treeNode -> addCooperationChildNodes(treeNode, roleIdToPositionInfo, parentToRoles));
                    // The leaf flag is cleared only when at least one child group was attached.
                    rootNode.setLeaf(false);
                }
            });
        }
    }

    /**
     * 查询岗位角色下的当前角色的岗位信息
     *
     * @param filter
     * @param rootDy
     * @param searchChartData
     * @param authorizedOrgResult
     * @return
     */
    private static DynamicObjectCollection getAllPositionCollectionByCooperationType(QFilter filter,
                                                                                     DynamicObject rootDy, SearchChartData searchChartData, AuthorizedOrgResult authorizedOrgResult,
                                                                                     Map<String, Set<String>> parentToRoles) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hbpm_reportingrelation");
        HRBaseServiceHelper positionHelper = new HRBaseServiceHelper("hbpm_positionhr");
        // Level 1 is the root alone, so the loop runs level - 1 times; a showlevel of 1 or less
        // returns an empty collection.
        int level = Integer.parseInt(searchChartData.getShowlevel());
        // Flat accumulator for every position found below the root. The root itself is not added
        // here; the caller appends it.
        DynamicObjectCollection dyCollection = new DynamicObjectCollection();
        // Keeps each level's positions so that the next iteration can read their roles; a level
        // with no positions gets no entry.
        Map<Integer, DynamicObjectCollection> levelToDy = new HashMap<>();
        // 权限控制
        List<Long> orgsIdList = searchChartData.getOrgs().stream().map(Long::parseLong).collect(Collectors.toList());
        // The org and permission conditions apply to the position query, not to the reporting
        // relation query.
        QFilter orgsFilter = new QFilter("org", "in", orgsIdList);
        if (!authorizedOrgResult.isHasAllOrgPerm()) {
            List<Long> hasPermOrgs = authorizedOrgResult.getHasPermOrgs();
            // 无全量组织权限，增加组织过滤条件
            orgsFilter.and(new QFilter("adminorg", "in", hasPermOrgs));
        }

        DynamicObjectCollection firstCollection = new DynamicObjectCollection();
        firstCollection.add(rootDy);
        levelToDy.put(1, firstCollection);
        // Once a level finds nothing, its index is missing from levelToDy, so every later
        // iteration sees null and expansion ends there.
        for (int index = 2; index <= level; index++) {
            DynamicObjectCollection collection = levelToDy.get(index - 1);
            if (collection != null) {
                Set<Long> workRoleSet;
                // The root record is read through "workrole.id", while position rows from the
                // queries are read through "workrole". In both cases roles equal to 0 are dropped.
                if (index == 2) {
                    workRoleSet = collection.stream().filter(dy -> (dy.getLong("workrole.id")) != 0L).map(dy -> dy.getLong("workrole.id")).collect(Collectors.toSet());
                } else {
                    workRoleSet = collection.stream().filter(dy -> dy.getLong("workrole") != 0L).map(dy -> dy.getLong("workrole")).collect(Collectors.toSet());
                }
                if (!CollectionUtils.isEmpty(workRoleSet)) {
                    QFilter parentFilter = new QFilter("parent", "in", workRoleSet);
                    // Only the first cooperation type is used, so the list must hold at least one
                    // entry. Its string value must also parse as a long.
                    QFilter typeFilter = new QFilter("reportingtype", "=", Long.parseLong(searchChartData.getCoopreltypes().get(0)));
                    LOG.info("workRoleInfo : {}, coopreltypeInfo: {}", workRoleSet.toString(), searchChartData.getCoopreltypes().get(0));
                    // 获取当前岗位的下属岗位角色
                    DynamicObjectCollection dyColl = helper.queryOriginalCollection("id,boid,role,parent,reportingtype", new QFilter[]{filter, parentFilter, typeFilter});
                    // 查询结果不为空
                    if (dyColl != null && dyColl.size() > 0) {
                        LOG.info("getAllPositionCollectionByCooperationType getCooperation : {}", dyColl.toString());
                        // 添加父-子 对应关系
                        Map<String, Set<String>> collect = dyColl.stream().filter(dy -> HRStringUtils.isNotEmpty(dy.getString("parent")))
                                .collect(Collectors.groupingBy(dy -> dy.getString("parent"),
                                        Collectors.mapping(dy -> dy.getString("role"), Collectors.toSet())));
                        // putAll keeps one role set per parent key; a key met again at a later
                        // level takes the later set.
                        parentToRoles.putAll(collect);
                        // The child roles of all parents on this level are merged into one
                        // position query.
                        Set<Long> rolesIds = dyColl.stream().map(dy -> dy.getLong("role")).collect(Collectors.toSet());
                        QFilter roleFilter = new QFilter("workrole", "in", rolesIds);
                        // 查找出对应角色的岗位信息
                        DynamicObjectCollection positonDys = positionHelper.queryOriginalCollection(POSITION_FIELD, new QFilter[]{filter, orgsFilter, roleFilter});
                        if (positonDys != null && positonDys.size() > 0) {
                            // Only a non-empty result is stored, and that result feeds the role
                            // lookup of the next level.
                            levelToDy.put(index, positonDys);
                            dyCollection.addAll(positonDys);
                        }
                    }
                }
            }
        }
        return dyCollection;
    }

    /**
     * 根据组织样式id展示样式字段信息
     *
     * @param treeNodes
     * @param searchChartData
     */
    private static void setShowFieldInfos(List<OrgChartTreeNode> treeNodes, SearchChartData searchChartData) {
        String chartStyleId = searchChartData.getChartStyleId();
        // When there is no chart style id, the nodes are returned without show fields.
        if (HRStringUtils.isNotEmpty(chartStyleId)) {
            Set<String> chartStyleIds = new HashSet<>();
            chartStyleIds.add(chartStyleId);
            // Style "1002" is requested together with the selected one, but only the selected id
            // is read from the result.
            chartStyleIds.add("1002");
            Map<String, ChartStyle> chartStyleIdChartStyleMap = OrgChartServiceHelper.getChartStyles(chartStyleIds);
            ChartStyle matchChartStyle = chartStyleIdChartStyleMap.get(chartStyleId);
            // An unknown style id leaves every node untouched.
            if (matchChartStyle != null) {
                List<CardStyle> cardStyles = matchChartStyle.getCardStyles();
                // 获取需要展示字段根据表单分类，字段名、
                List<CardStyleField> cardStyleFields = cardStyles.get(0).getCardStyleFields();
                // Field identifiers are grouped by entity identifier. For example, fields a and b
                // of homs_position and x of person_api give
                // {"homs_position":{a,b},"person_api":{x}}.
                Map<String, Set<String>> formIdFieldsMap = cardStyleFields.stream().collect(
                        Collectors.groupingBy(CardStyleField::getEntityidentifier, Collectors.mapping(CardStyleField::getFieldidentifier, Collectors.toSet())));
                // Node boids are parsed to Long for the handlers, which key the shared map by the
                // boid's string form.
                Set<Long> positionIds = treeNodes.stream().map(dy -> Long.parseLong(dy.getBoid())).collect(Collectors.toSet());
                Map<String, Map<String, Object>> orgIdShowFieldInfos = new HashMap<>();
                // Each entity identifier is handled in turn. A null date is replaced by the
                // current time.
                formIdFieldsMap.forEach((formId, fieldNameSet) -> getPositionShowFields(positionIds, formId, fieldNameSet, orgIdShowFieldInfos, searchChartData.getDatefield() == null ? new Date() : searchChartData.getDatefield()));
                // 获取计算编码的字段映射关系
                Set<String> fieldNames = formIdFieldsMap.get("calculate_api");
                treeNodes.forEach(treeNode -> {
                    // A node with no entry in the shared map gets null show fields.
                    Map<String, Object> showFieldInfos = orgIdShowFieldInfos.get(treeNode.getBoid());
                    treeNode.setShowFields(showFieldInfos);
                });
            }
        }
    }

    private static List<OrgChartTreeNode> getPositionTreeNodes(DynamicObjectCollection treeViewCollection) {
        // Rows map to nodes one to one, in query order.
        List<OrgChartTreeNode> treeNodeList = treeViewCollection.stream().map(dy -> {
            OrgChartTreeNode orgChartTreeNode = wrapTreeNode(dy);
            return orgChartTreeNode;
        }).collect(Collectors.toList());
        return treeNodeList;
    }

    private static OrgChartTreeNode wrapTreeNode(DynamicObject dy) {
        OrgChartTreeNode rootNode = new OrgChartTreeNode();
        // Both id and boid come from boid, so the tree keys on the business object id rather than
        // on the row id.
        rootNode.setId(dy.getString("boid"));
        rootNode.setBoid(dy.getString("boid"));
        rootNode.setText(dy.getString("name"));
        // A parent id is set only when the row has a parent value. Nodes without one are dropped
        // from the parent grouping in getRootTreeNode.
        if (dy.get("parent") != null) {
            rootNode.setParentid(dy.get("parent").toString());
        }
        // Every generated node gets index 0.
        rootNode.setIndex(0L);
        rootNode.setOtclassify("1110");
        // 岗位角色为data
        rootNode.setData(dy.getLong("workrole"));
        return rootNode;
    }

    /**
     * 逐层查询岗位的层级关系
     *
     * @param filter
     * @param rootDy
     * @param showlevel
     * @return
     */
    private static DynamicObjectCollection getAllPositionCollection(QFilter filter, DynamicObject rootDy, String showlevel) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hbpm_positionhr");
        int level = Integer.parseInt(showlevel);
        DynamicObjectCollection dyCollection = new DynamicObjectCollection();
        // level-dycollections
        Map<Integer, DynamicObjectCollection> levelToDy = new HashMap<>();
        DynamicObjectCollection firstCollection = new DynamicObjectCollection();
        firstCollection.add(rootDy);
        levelToDy.put(1, firstCollection);
        // Each iteration queries the positions whose parent is one of the previous level's boids.
        // With showlevel 3, index 2 finds the root's children and index 3 finds their children.
        for (int index = 2; index <= level; index++) {
            DynamicObjectCollection collection = levelToDy.get(index - 1);
            if (collection != null) {
                List<Long> idList = collection.stream().map(dy -> dy.getLong("boid")).collect(Collectors.toList());
                QFilter parentFilter = new QFilter("parent", "in", idList);
                // The filter passed in already carries the org, date, version and permission
                // conditions, and it is combined with the parent condition.
                DynamicObjectCollection dyColl = helper.queryOriginalCollection(POSITION_FIELD, new QFilter[]{filter, parentFilter});
                if (dyColl != null && dyColl.size() > 0) {
                    levelToDy.put(index, dyColl);
                    dyCollection.addAll(dyColl);
                }
            }
        }
        return dyCollection;
    }

    /**
     * 根据岗位id获取岗位信息
     *
     * @param positionId
     * @param date
     * @return
     */
    public static JSONObject getPositionInfo(String positionId, Date date) {
        // An empty id, or no position valid on the date, yields an empty JSONObject; the method
        // never returns null.
        if (HRStringUtils.isNotEmpty(positionId)) {
            HRBaseServiceHelper helper = new HRBaseServiceHelper("hbpm_positionhr");
            QFilter filter = OrgChartServiceHelper.getBaseCommonFilterWithDate(date);
            filter.and(new QFilter("boid", "=", Long.parseLong(positionId)));
            // Only id, boid, name and number are selected. The returned "id" is taken from boid,
            // not from the row id.
            DynamicObject dy = helper.queryOne("id,boid,name,number", filter);
            if (dy != null) {
                JSONObject positionInfo = new JSONObject();
                positionInfo.put("id", dy.getString("boid"));
                positionInfo.put("name", dy.getString("name"));
                positionInfo.put("number", dy.getString("number"));
                return positionInfo;
            }
        }
        return new JSONObject();
    }

    /**
     * 根据是否有岗位导出、岗位详情权限进行返回
     *
     * @param result
     */
    public static void positionPermQuery(Map<String, Object> result) {
        // The app id is looked up by the form number homs_positionrelation and passed to both
        // permission checks.
        String appId = BizAppServiceHelp.getAppIdByFormNum("homs_positionrelation");
        // Two specific permission items on homs_positionrelation are checked for the current user.
        // The item ids are passed as they stand.
        boolean hasPositionExportPerm = PermissionServiceHelper.hasSpecificPerm(RequestContext.get().getCurrUserId(),
                "11", appId, "homs_positionrelation", "4730fc9f000004ae");
        boolean hasPositionDetailsPerm = PermissionServiceHelper.hasSpecificPerm(RequestContext.get().getCurrUserId(),
                "11", appId, "homs_positionrelation", "2O23NJWUF=WK");
        // The flags are stored as 1 or 0 integers rather than booleans.
        result.put("hasPositionExportPerm", hasPositionExportPerm ? 1 : 0);
        result.put("hasPositionDetailsPerm", hasPositionDetailsPerm ? 1 : 0);
    }

    /**
     * 获取展示字段
     *
     * @param positionIds           岗位id
     * @param formId                表单id
     * @param fieldNames            根据表单id获取的字段名称
     * @param orgIdShowFieldInfos
     * @param queryDate
     */
    public static void getPositionShowFields(Set<Long> positionIds,
                                             String formId,
                                             Set<String> fieldNames,
                                             Map<String, Map<String, Object>> orgIdShowFieldInfos,
                                             Date queryDate) {
        // Dispatches on the entity identifier, and unrecognised identifiers are ignored. Each
        // handler merges into the existing per-position map instead of replacing it, so values
        // from earlier forms stay.
        switch (formId) {
            case "person_api":
                getPersonDataInfo(positionIds, orgIdShowFieldInfos, queryDate);
                break;
            case "homs_position":
                getPositionData(positionIds, fieldNames, orgIdShowFieldInfos, queryDate);
                break;
            case "position_helper":
                getPositionHelperData(positionIds, orgIdShowFieldInfos, queryDate);
                break;
            case "staff_api":
                getPositionStaffInfo(positionIds, orgIdShowFieldInfos, queryDate);
                break;
            default:
                break;
        }
    }

    /**
     * 岗位下属员工数信息，暂无
     * @param positionIds
     * @param orgIdShowFieldInfos
     * @param queryDate
     */
    private static void getPositionStaffInfo(Set<Long> positionIds, Map<String, Map<String, Object>> orgIdShowFieldInfos, Date queryDate) {

    }

    /**
     * 下属岗位数信息
     *
     * @param positionIds
     * @param orgIdShowFieldInfos
     * @param queryDate
     */
    private static void getPositionHelperData(Set<Long> positionIds,
                                              Map<String, Map<String, Object>> orgIdShowFieldInfos,
                                              Date queryDate) {
        // The set is copied into a list for the repository call.
        List<Long> positionIdsList = new ArrayList<>(positionIds);
        Map<Long, Integer> positionIdToCount = PositionQueryRepository.getInstance().queryLowPositionCount(positionIdsList, queryDate);
        LOG.info("下属岗位数接口查询结果: {}", JSONObject.toJSONString(positionIdToCount));
        positionIds.forEach(positionId -> {
            // getOrDefault followed by put keeps values already stored by other handlers for the
            // same position.
            Map<String, Object> showFieldInfos = orgIdShowFieldInfos.getOrDefault(positionId.toString(), new HashMap<>());
            // Positions missing from the repository result get a positioncount of 0.
            showFieldInfos.put("positioncount", positionIdToCount.getOrDefault(positionId, 0));
            orgIdShowFieldInfos.put(positionId.toString(), showFieldInfos);
        });
    }

    /**
     * 岗位基础信息
     *
     * @param orgIds orgIds
     * @param fieldNames
     * @param orgIdShowFieldInfos
     * @param queryDate
     */
    private static void getPositionData(Set<Long> orgIds,
                                        Set<String> fieldNames,
                                        Map<String, Map<String, Object>> orgIdShowFieldInfos,
                                        Date queryDate) {
        // boid is added to the caller's field set, which is also the set held in formIdFieldsMap.
        // It is needed as the key for each row.
        fieldNames.add("boid");
        String selectProperties = String.join(",", fieldNames);
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbpm_positionhr");
        // orgIds holds the position boids passed by setShowFieldInfos, and the query also applies
        // the base date filter.
        QFilter orgIdFilter = new QFilter("boid", "in", orgIds);
        DynamicObject[] orgInfo = serviceHelper.query(selectProperties, new QFilter[]{orgIdFilter, OrgChartServiceHelper.getBaseCommonFilterWithDate(queryDate)});
        Stream.of(orgInfo).forEach(dy -> {
            Map<String, Object> fieldInfoMap = new HashMap<>();
            fieldNames.forEach(fieldName -> {
                // boid is excluded from the shown values and serves only as the map key.
                if (!"boid".equals(fieldName)) {
                    // Each requested field is stored as a string through getString, whatever its
                    // type.
                    fieldInfoMap.put(fieldName, dy.getString(fieldName));
                }
            });
            Map<String, Object> showFieldInfos = orgIdShowFieldInfos.getOrDefault(dy.getString("boid"), new HashMap<>());
            showFieldInfos.putAll(fieldInfoMap);
            orgIdShowFieldInfos.put(dy.getString("boid"), showFieldInfos);
        });
    }

    /**
     * 获取岗位下人员数据信息
     *
     * @param positionIds
     * @param orgIdShowFieldInfos
     * @param queryDate
     */
    private static void getPersonDataInfo(Set<Long> positionIds,
                                          Map<String, Map<String, Object>> orgIdShowFieldInfos,
                                          Date queryDate) {
        if (CollectionUtils.isEmpty(positionIds)) {
            LOG.info("getPersonDataInfo positionIds is null");
        }
        LOG.info("getPersonDataInfo positionIds : {}", positionIds.toString());
        // Calls the remote getOrgHisPerson with the query date and the position id list. The
        // result is cast to a list of maps, each with a positionId entry.
        List<Map<String, Object>> personResult = (List<Map<String, Object>>) HRMServiceHelper.invokeHRMPService(HRPI, IHBPM_EMPLOYEE_SERVICE, "getOrgHisPerson", new Object[]{queryDate, new ArrayList<>(positionIds)});
        LOG.info("岗位ids: {}, 日期 {}", positionIds.toString(), queryDate.toString());
        // A null or empty result gives every requested position a personcount of 0L.
        if (CollectionUtils.isEmpty(personResult)) {
            LOG.info("人员接口查询结果为空");
            positionIds.forEach(positionId -> {
                Map<String, Object> showFieldInfos = orgIdShowFieldInfos.getOrDefault(positionId.toString(), new HashMap<>());
                showFieldInfos.put("personcount", 0L);
                orgIdShowFieldInfos.put(positionId.toString(), showFieldInfos);
            });
        } else {
            LOG.info("人员接口查询结果: {}", personResult.toString());
            // Each returned row counts as one person for its positionId. Rows for positions 5, 5
            // and 7 give {5:2, 7:1}, and positions without rows get 0L.
            Map<Long, Long> positionIdToCount = personResult.stream()
                    .collect(Collectors.groupingBy(map -> Long.parseLong(map.get("positionId").toString()), Collectors.counting()));
            positionIds.forEach(positionId -> {
                Long personCount = positionIdToCount.getOrDefault(positionId, 0L);
                Map<String, Object> showFieldInfos = orgIdShowFieldInfos.getOrDefault(positionId.toString(), new HashMap<>());
                showFieldInfos.put("personcount", personCount);
                orgIdShowFieldInfos.put(positionId.toString(), showFieldInfos);
            });
        }
    }

    /**
     * 获取启用的协作关系类型
     *
     * @return
     */
    public static List<JSONObject> getCoopRelTypes(Collection<Long> coopRelTypeIds) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hbpm_reportcoreltype");
        // Only enabled cooperation relation types are returned.
        QFilter filter = new QFilter("enable", "=", "1");
        // A null or empty id collection adds no id condition, so every enabled type is returned.
        if (!CollectionUtils.isEmpty(coopRelTypeIds)) {
            QFilter idFilter = new QFilter("id", "in", coopRelTypeIds);
            filter.and(idFilter);
        }
        DynamicObject[] dynamicObjects = helper.query(filter.toArray());
        List<JSONObject> cooprelTypes = new ArrayList<>();
        Stream.of(dynamicObjects).forEach(dy -> {
            // Each type becomes a JSON object with its id, name and number as strings.
            JSONObject adminOrgType = new JSONObject();
            adminOrgType.put("id", dy.getString("id"));
            adminOrgType.put("name", dy.getString("name"));
            adminOrgType.put("number", dy.getString("number"));
            cooprelTypes.add(adminOrgType);
        });
        return cooprelTypes;
    }

    /**
     * 添加子节点信息
     *
     * @param rootNode
     * @param parentIdChildMap
     */
    public static void addChildNodes(OrgChartTreeNode rootNode, Map<String, List<OrgChartTreeNode>> parentIdChildMap) {
        // Children are found by the node's boid, which must match the parent id strings used as
        // map keys.
        List<OrgChartTreeNode> childrenOrgChartTreeNodes = parentIdChildMap.get(rootNode.getBoid());
        if (!CollectionUtils.isEmpty(childrenOrgChartTreeNodes)) {
            // The entry is removed before recursion, so each parent's list is attached only once.
            // A second visit to the same boid finds nothing, which also ends recursion if parent
            // links lead back.
            parentIdChildMap.remove(rootNode.getBoid());
            // The list is copied into a List<TreeNode> to match the children type.
            List<TreeNode> childrenTreeNodes = new ArrayList<>(childrenOrgChartTreeNodes);
            rootNode.setChildren(childrenTreeNodes);
            childrenOrgChartTreeNodes.forEach(treeNode -> addChildNodes(treeNode, parentIdChildMap));
            // Only nodes that received children are marked as non-leaf.
            rootNode.setLeaf(false);
        }
    }
}
