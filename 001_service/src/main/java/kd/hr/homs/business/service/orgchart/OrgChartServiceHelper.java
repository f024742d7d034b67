/*
 * Builds and decorates organisation-chart trees. Structure rows are wrapped into OrgChartTreeNode
 * objects, linked under a root, sorted among siblings by index and pruned by admin-org type. Each
 * node then gets a show-field map filled from org detail rows, the remote person and position
 * services and a child-count SQL. Around this sit query filters (validity window, version and
 * status flags, permission long-number prefixes), a level cap that keeps the card count under a
 * limit, lookup of the chart and card styles a user may use, and parsing, defaulting and
 * validation of saved query schemes. Every member is static; apart from the logger there is no
 * shared state, and many methods mutate the trees, maps and lists their callers pass in.
 */
package kd.hr.homs.business.service.orgchart;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.filter.FilterScheme;
import kd.bos.entity.tree.TreeNode;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.filter.FilterContainer;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.query.SchemeQuery;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListFilterModel;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.haos.business.service.staff.service.StaffOccupyService;
import kd.hr.haos.business.util.OrgPermHelper;
import kd.hr.hbp.business.dao.IHRBaseDao;
import kd.hr.hbp.business.dao.factory.HRBaseDaoFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResultWithSub;
import kd.hr.hbp.common.model.OrgSubInfo;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.common.constants.orgchart.OrgChartConstants;
import kd.hr.homs.common.model.CardStyle;
import kd.hr.homs.common.model.CardStyleField;
import kd.hr.homs.common.model.ChartOrgInfo;
import kd.hr.homs.common.model.ChartStyle;
import kd.hr.homs.common.model.OrgChartQueryParam;
import kd.hr.homs.common.model.OrgChartTreeNode;
import kd.hr.homs.common.model.PersonalStyleData;
import kd.hr.homs.common.model.SearchChartData;

/**
 * 查询组织结构帮助类
 */
public class OrgChartServiceHelper {

	private static final Log LOG = LogFactory.getLog(OrgChartServiceHelper.class);
	/**
	 * Service and application names for HRMServiceHelper.invokeHRMPService: getPositionDataInfo
	 * calls the position service in the HBPM app, and getPersonDataInfo calls the person service
	 * in the HRPI app.
	 */
	private static final String IHBPM_POSITION_SERVICE = "IPositionService";
	private static final String IHBPM_PERSON_SERVICE = "IHRPIPersonService";
	private static final String HBPM = "hbpm";
	private static final String HRPI = "hrpi";

	/**
	 * Builds a modal lookup list at a fixed 960x620 size with no title and single selection.
	 * formId replaces the list form only when it is non-empty, so a null or empty value keeps the
	 * platform default. The filter is attached only when qFilter is non-null, but orderBy is
	 * always set, even when it is null.
	 */
	public static ListShowParameter getListShowParameter(final String billFormId, final String formId,
			final QFilter qFilter, final String orderBy) {
		ListShowParameter showParameter = new ListShowParameter();
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		if (!StringUtils.isEmpty(formId)) {
			showParameter.setFormId(formId);
		}
		showParameter.setBillFormId(billFormId);
		// 设置覆盖默认弹窗大小的样式
		StyleCss cssValue = new StyleCss();
		cssValue.setWidth("960px");
		cssValue.setHeight("620px");
		showParameter.getOpenStyle().setInlineStyleCss(cssValue);
		// 设置查找视图
		showParameter.setLookUp(true);
		// 隐藏标题
		showParameter.setShowTitle(false);

		// 设置过滤条件
		final ListFilterParameter listFilterParameter = new ListFilterParameter();
		showParameter.setListFilterParameter(listFilterParameter);
		if (qFilter != null) {
			listFilterParameter.setFilter(qFilter);
		}
		listFilterParameter.setOrderBy(orderBy);
		// 设置是否多行选择，默认为false
		showParameter.setMultiSelect(false);
		return showParameter;
	}

	/**
	 * 根据搜索条件寻找匹配的节点
	 *
	 * @param currentNode     当前节点
	 * @param searchChartData 搜索参数
	 */
	public static void findTreeNode(final TreeNode currentNode, final SearchChartData searchChartData) {
		// Prunes the tree in place below currentNode, which is itself never tested. A child that
		// fails isMatchCondition is dropped together with its whole subtree, because recursion
		// only visits kept children. Example: root→A(type x)→B(type y) with adminorgtypes [y]
		// removes A, and B goes with it. Every child must be an OrgChartTreeNode, or the cast
		// throws.
		final List<TreeNode> children = currentNode.getChildren();
		if (CollectionUtils.isEmpty(children)) {
			return;
		}
		final List<TreeNode> afterChildren = new ArrayList<>();
		for (final TreeNode treeNode : children) {
			if (isMatchCondition((OrgChartTreeNode) treeNode, searchChartData)) {
				afterChildren.add(treeNode);
			}
		}
		// The filtered list replaces the child list rather than editing it, so an empty result
		// leaves an empty list, not null.
		currentNode.setChildren(afterChildren);
		if (!CollectionUtils.isEmpty(afterChildren)) {
			for (final TreeNode treeNode : afterChildren) {
				findTreeNode(treeNode, searchChartData);
			}
		}
	}

	/**
	 * 给当前节点添加子节点
	 *
	 * @param rootNode       当前节点
	 * @param childNodeList 子节点
	 */
	public static void addChildNodes(final TreeNode rootNode, final List<? extends TreeNode> childNodeList) {
		// Turns a flat node list into a tree under rootNode. The id index leaves out any copy of
		// the root, so the root can never become a parent inside the list. A node whose parent is
		// in the list is attached there. A node whose parentid equals the root id becomes
		// first-level. Any other node, whose parent is neither listed nor the root, is left out of
		// the tree.
		final List<TreeNode> list = new ArrayList<>();
		final Map<String, TreeNode> dctItems = new HashMap<>(childNodeList.size());

		for (final TreeNode node : childNodeList) {
			if (!rootNode.getId().equals(node.getId())) {
				dctItems.put(node.getId(), node);
			}
		}

		// Collects the nodes whose children must be sorted at the end. The root is always
		// included, and other parents only once they gain a second child.
		final Set<TreeNode> parentNodes = new HashSet<>();
		parentNodes.add(rootNode);

		for (final TreeNode node : childNodeList) {
			// 先默认为子节点
			node.setLeaf(true);
			final TreeNode parentNode = dctItems.get(node.getParentid());
			if (parentNode != null) {

				if (parentNode.getChildren() == null) {
					parentNode.addChildren(new ArrayList<>());
				}
				parentNode.getChildren().add(node);

				// 移除父节点的叶子节点属性
				parentNode.setLeaf(false);

				//只有两个以上的子节点才排序
				if (parentNode.getChildren().size() > 1){
					parentNodes.add(parentNode);
				}
			} else {
				// 如果找不到父节点，且该节点为根节点的子节点。
				final String parentId = node.getParentid();
				if (rootNode.getId().equals(parentId)) {
					list.add(node);
				}
			}
		}
		// 计算所有的一级节点，是否为子节点
		for (final TreeNode treeNode : list) {
			final boolean isLeaf = treeNode.getChildren() == null || treeNode.getChildren().isEmpty();
			treeNode.setLeaf(isLeaf);
		}
		rootNode.addChildren(list);

		// 排序
		for (final TreeNode parentNode : parentNodes) {
			final List<TreeNode> treeNodes = sortOrgChartTreeNodes(parentNode.getChildren());
			parentNode.setChildren(treeNodes);
		}

	}

	/**
	 * 递归添加子节点并且排序
	 *
	 * @param rootNode          父节点
	 * @param parentIdChildMap 子节点
	 */
	public static void addChildNodesAndSort(final TreeNode rootNode,
											final Map<String, List<TreeNode>> parentIdChildMap) {
		// Depth-first build from a parentId→children map, sorting each child list by index before
		// recursing. Only nodes that have children are marked non-leaf; a node with no map entry
		// keeps whatever leaf flag it already had. The map must describe a tree: an id that
		// appears among its own descendants would recurse without end.
		List<TreeNode> childrenTreeNodes = parentIdChildMap.get(rootNode.getId());
		if (!CollectionUtils.isEmpty(childrenTreeNodes)) {
			childrenTreeNodes = sortOrgChartTreeNodes(childrenTreeNodes);
			rootNode.setChildren(childrenTreeNodes);
			childrenTreeNodes.forEach(treeNode -> addChildNodesAndSort(treeNode, parentIdChildMap));
			rootNode.setLeaf(false);
		}
	}

	/**
	 * 对同级组织进行index排序
	 *
	 * @param childrenTreeNodes
	 */
	public static List<TreeNode> sortOrgChartTreeNodes(final List<TreeNode> childrenTreeNodes) {
		// Returns a new list sorted ascending by index. Stream.sorted is stable for an ordered
		// list, so siblings with equal index keep their input order. Every element must be an
		// OrgChartTreeNode, or the cast throws.
		final List<TreeNode> treeNodes =
				childrenTreeNodes.stream().map(x -> (OrgChartTreeNode) x)
						.sorted(Comparator.comparingLong(OrgChartTreeNode::getIndex))
						.collect(Collectors.toList());
		return treeNodes;
	}

	/**
	 * Same ordering for an already typed list; map(dy -> dy) only widens the element type to
	 * TreeNode for the result.
	 */
	public static List<TreeNode> sortTreeNodes(final List<OrgChartTreeNode> childrenTreeNodes) {
		final List<TreeNode> treeNodes =
				childrenTreeNodes.stream().sorted(Comparator.comparingLong(OrgChartTreeNode::getIndex))
						.map(dy -> dy)
						.collect(Collectors.toList());
		return treeNodes;
	}

	/**
	 * 给树节点设置展示字段信息
	 *
	 * @param chartTreeNodeList 树节点
	 * @param matchChartStyle   匹配的结构图样式
	 * @param treeNode          树节点
	 * @param searchChartData   查询参数
	 */
	public static void setShowFieldInfoToTreeNodes(final List<OrgChartTreeNode> chartTreeNodeList,
												   final ChartStyle matchChartStyle,
												   final OrgChartTreeNode treeNode,
												   final SearchChartData searchChartData) {
		// Card styles are indexed by card-dimension id and nodes are grouped by otclassify. Each
		// group whose classify id equals a card style's dimension id receives that style's fields.
		// toMap throws IllegalStateException if two card styles share a dimension id. groupingBy
		// throws NullPointerException if any node has a null otclassify. Groups with no matching
		// style get no show fields here.
		final Map<String, CardStyle> cardStyleIdCardStyleMap =
				matchChartStyle.getCardStyles().stream().collect(
						Collectors.toMap(CardStyle::getCarddimensionId, Function.identity()));
		final Map<String, List<OrgChartTreeNode>> otclassifyTreeNodesMap =
				chartTreeNodeList.stream().collect(Collectors.groupingBy(OrgChartTreeNode::getOtclassify));
		otclassifyTreeNodesMap.forEach((key, value) -> {
			final CardStyle cardStyle = cardStyleIdCardStyleMap.get(key);
			if (cardStyle != null) {
				//设置分类树节点显示字段
				final List<CardStyleField> cardStyleFields = cardStyle.getCardStyleFields();
				// The chart root node travels along so that setTreeNodeShowFields can roll up
				// person totals over the whole tree after the group is filled.
				setTreeNodeShowFields(cardStyleFields, value, key, treeNode, searchChartData);
			}
		});
	}


	/**
	 * 获取分类树显示字段并设置到树节点
	 *
	 * @param cardStyleFields   样式字段
	 * @param chartTreeNodeList 树节点
	 * @param orgType           组织类型
	 * @param rootNode          根节点
	 * @param searchChartData   查询参数
	 */
	private static void setTreeNodeShowFields(final List<CardStyleField> cardStyleFields, final List<OrgChartTreeNode> chartTreeNodeList, final String orgType, final OrgChartTreeNode rootNode,
			final SearchChartData searchChartData) {
		//表单ID及字段
		final Map<String, Set<String>> formIdFieldsMap = cardStyleFields.stream().collect(
				Collectors.groupingBy(CardStyleField::getEntityidentifier,
						Collectors.mapping(CardStyleField::getFieldidentifier, Collectors.toSet())));
		// Card fields are grouped by entity identifier, each identifier names a data source, and
		// the node boids are parsed as longs; a null or non-numeric boid throws
		// NumberFormatException. One batch fetch per source fills orgIdShowFieldInfos for all
		// nodes of the group. The date falls back to now when the search has none.
		final Set<Long> orgIds = chartTreeNodeList.stream().map(dy -> Long.parseLong(dy.getBoid())).collect(Collectors.toSet());
		final Map<String, Map<String, Object>> orgIdShowFieldInfos = new HashMap<>();
		// Fetch order follows HashMap iteration order and is not fixed. Each fetcher merges into
		// an org's existing map with putAll, so a key written by two sources keeps whichever value
		// came last.
		formIdFieldsMap.forEach((formId, fieldNames) -> getOrgTeamShowFields(orgIds, formId, fieldNames, orgIdShowFieldInfos, searchChartData.getDatefield()==null ? new Date() : searchChartData.getDatefield()));
		// "calculate_api" has no branch in getOrgTeamShowFields; its only effect is to request the
		// orgcount computed here.
		final Set<String> fieldNames = formIdFieldsMap.get("calculate_api");
		//批量查出所有的组织直接下级数量，减少对数据库的查询
		Map<String, Long> parentIdChildCountMap = Maps.newHashMapWithExpectedSize(chartTreeNodeList.size());
		// The child-count SQL runs only when orgcount is requested; otherwise the map stays empty
		// and no count is written.
		if (!CollectionUtils.isEmpty(fieldNames) && fieldNames.contains("orgcount")) {
			// Only children whose team classify is DEFAULT_OTCCLASSIFY_ID are counted, whatever
			// classify the nodes themselves belong to.
			parentIdChildCountMap = queryOrgChildCount(searchChartData.getDatefield(), orgIds, Collections.singletonList(OrgChartConstants.DEFAULT_OTCCLASSIFY_ID));
		}
		for (final OrgChartTreeNode treeNode : chartTreeNodeList) {
			// An organisation that no query filled gets an empty map; the person and position
			// paths give every id an entry, but the detail path skips ids without a row for the date.
			final Map<String, Object> showFieldInfos = orgIdShowFieldInfos.computeIfAbsent(treeNode.getBoid(), k -> new HashMap<>());
			if (!CollectionUtils.isEmpty(fieldNames) && fieldNames.contains("orgcount")) {
				//获取直接下级
				showFieldInfos.put("orgcount", parentIdChildCountMap.getOrDefault(treeNode.getBoid(), 0L));
			}
			// The node holds the same map instance stored in orgIdShowFieldInfos, so the later
			// person-count roll-up is visible through the node.
			treeNode.setShowFields(showFieldInfos);
		}

		final Set<String> personFieldNames = formIdFieldsMap.get("person_api");
		// The roll-up must run after the loop above, because it reads getShowFields on every node,
		// and those maps are attached only by that loop.
		if(!CollectionUtils.isEmpty(personFieldNames) && personFieldNames.contains("totalpersoncount")) {
			calculateOrgAllPersonCount(rootNode);
		}
	}


	/**
	 * 递归计算所有组织的人员数量
	 *
	 * @param rootNode 根节点
	 */
	private static int calculateOrgAllPersonCount(OrgChartTreeNode rootNode) {
		// Post-order sum of totalpersoncount. A leaf keeps its own value. A node with children has
		// its value replaced by its own count plus the totals of all its descendants. Example:
		// root 5 with children A 3 (which has child C 2) and B 4 gives C 2, A 5, B 4, root 14. It
		// must run once per fresh fill, because a second pass would add already summed child
		// totals again. Every node reached needs a non-null show-field map.
		List<TreeNode> childrens = rootNode.getChildren();
		// The stored value may be any number type, so it is read through toString and parseInt; a
		// missing value counts as 0.
		int count = Integer.parseInt(rootNode.getShowFields().get("totalpersoncount") != null ? rootNode.getShowFields().get("totalpersoncount").toString() : "0");
		if(!CollectionUtils.isEmpty(childrens)) {
			for(TreeNode chartTreeNode : childrens) {
				count += calculateOrgAllPersonCount((OrgChartTreeNode)chartTreeNode);
			}
			Map<String, Object> showFields = rootNode.getShowFields();
			showFields.put("totalpersoncount",count);
		}
		return count;
	}

	/**
	 * @param orgIds               组织ids
	 * @param formId                   表单id
	 * @param fieldNames                 字段列表
	 * @param orgIdShowFieldInfos 组织对应的字段值信息
	 * @param queryDate                  查询日期
	 */
	public static void getOrgTeamShowFields(final Set<Long> orgIds, final String formId, final Set<String> fieldNames,
											final Map<String, Map<String, Object>> orgIdShowFieldInfos,
											final Date queryDate) {
		// Dispatches on the card field's entity identifier. Only the detail branch uses
		// fieldNames. The person and position branches always write their own fixed key set.
		// Unknown identifiers, including "calculate_api", do nothing.
		switch (formId) {
			case "haos_adminorgdetail":
				getMainAdminOrgData(orgIds, fieldNames, orgIdShowFieldInfos, queryDate);
				break;
			case "position_api":
				getPositionDataInfo(orgIds, orgIdShowFieldInfos, queryDate);
				break;
			case "person_api":
				getPersonDataInfo(orgIds, orgIdShowFieldInfos, queryDate);
				break;
			case "staff_api":
				getStaffDataInfo(orgIds, orgIdShowFieldInfos,queryDate);
				break;
			default:
				break;
		}

	}

	/**
	 * 获取编制数据
	 * @param orgIds
	 * @param orgIdShowFieldInfos
	 * @param queryDate
	 */
	private static void getStaffDataInfo(Set<Long> orgIds, Map<String, Map<String, Object>> orgIdShowFieldInfos, Date queryDate) {
		StaffOccupyService.create();
	}

	/**
	 * 获取人员数据
	 * @param orgIds
	 * @param orgIdShowFieldInfos
	 * @param queryDate
	 */
	private static void getPersonDataInfo(Set<Long> orgIds, Map<String, Map<String, Object>> orgIdShowFieldInfos, Date queryDate) {
		// When the query date falls on the current calendar day, null is sent instead of the date;
		// otherwise the date itself is sent. The result holds one map per row with at least
		// adminorg, count, headsculpture and name.
		List<Map<String, Object>> personResult = (List<Map<String, Object>>) HRMServiceHelper.invokeHRMPService(HRPI, IHBPM_PERSON_SERVICE, "getPersonCountAndChargeInfo",
				new Object[]{new ArrayList<>(orgIds), isToday(queryDate) ? null : queryDate });
		LOG.info("人员接口查询结果: {}, 组织ids: {}, 日期 {}", JSONObject.toJSONString(personResult), JSONObject.toJSONString(orgIds), JSONObject.toJSONString(queryDate));
		Map<String, List<Map<String, Object>>> orgIdPersonInfoMap = new HashMap<>();
		personResult.forEach(personMap ->{
			// Rows are grouped by adminorg in service order. That order matters below, where the
			// first row of each org supplies the count and avatar.
			List<Map<String, Object>> orgPersonInfos = orgIdPersonInfoMap.getOrDefault(personMap.get("adminorg").toString(), new ArrayList<>());
			orgPersonInfos.add(personMap);
			orgIdPersonInfoMap.put(personMap.get("adminorg").toString(), orgPersonInfos);
		});

		// Every requested org gets an entry, with zero and blank defaults when the service
		// returned no row for it. This differs from the detail and position paths.
		orgIds.forEach(orgId ->{
			final List<Map<String, Object>> personInfoMaps = orgIdPersonInfoMap.get(orgId.toString());
			Map<String, Object> fieldInfoMap = new HashMap<>();
			int hasMorePrimaryPerson = 0;
			if (!CollectionUtils.isEmpty(personInfoMaps)) {
				//因为排序查询的DB，只需要取第一条数据，就是需求需要的数据
				Map<String, Object> personInfoMap = personInfoMaps.get(0);
				// personcount and totalpersoncount both start from the first row's count.
				// totalpersoncount may later be replaced by the subtree sum in
				// calculateOrgAllPersonCount.
				fieldInfoMap.put("personcount", personInfoMap.get("count") == null ? 0 : personInfoMap.get("count"));
				// The avatar URL is resolved from the first row; a missing headsculpture is
				// resolved from an empty string.
				String headsculpture = HRImageUrlUtil.getImageFullUrl(personInfoMap.get("headsculpture") == null ? "" : personInfoMap.get("headsculpture").toString());
				// 设计有可能有多个主要负责人,展示为默认头像
				fieldInfoMap.put("personavtor", personInfoMaps.size() > 1 ? "" : headsculpture);
				Set<String> personnames = new HashSet<>();
				personInfoMaps.forEach(info -> {
					personnames.add(info.get("name").toString());
				});
				// Names are de-duplicated through a HashSet before joining with ";", so their
				// order is not fixed. Example: rows named P, Q, P give "P;Q" or "Q;P".
				fieldInfoMap.put("personname", String.join(";", personnames));
				fieldInfoMap.put("totalpersoncount", personInfoMap.get("count") == null ? 0 : personInfoMap.get("count"));
				// 1 when the org has two or more rows, else 0. It pairs with the blank personavtor
				// written above in that case.
				hasMorePrimaryPerson = personInfoMaps.size() > 1 ? 1 : 0;
			}else {
				fieldInfoMap.put("personcount", 0);
				fieldInfoMap.put("personname","");
				fieldInfoMap.put("personavtor", "");
				fieldInfoMap.put("totalpersoncount", 0);
			}
			fieldInfoMap.put("hasMorePrimaryPerson", hasMorePrimaryPerson);
			// The result is merged into any existing map instead of replacing it, so fields
			// already written by other sources survive.
			final Map<String, Object> showFieldInfos = orgIdShowFieldInfos.getOrDefault(orgId.toString(), new HashMap<>());
			showFieldInfos.putAll(fieldInfoMap);
			orgIdShowFieldInfos.put(orgId.toString(), showFieldInfos);
		});
	}

	private static void getPositionDataInfo(Set<Long> orgIds, Map<String, Map<String, Object>> orgIdShowFieldInfos, Date queryDate) {
		Map<String, Object> params = (Map<String, Object>) HRMServiceHelper.invokeHRMPService(HBPM, IHBPM_POSITION_SERVICE, "queryPositionHisByOrgIds",
				new Object[]{new ArrayList<>(orgIds), queryDate });
		LOG.info("岗位查询结果: {}, 组织ids: {}, 日期 {}", JSONObject.toJSONString(params), JSONObject.toJSONString(orgIds), JSONObject.toJSONString(queryDate));
		if(!CollectionUtils.isEmpty(params) && "200".equals(params.get("code").toString())) {
			List<Map<String, Object>> positonDyns = (List<Map<String, Object>>) params.get("data");
			Map<String, List<Map<String, Object>>> orgIdPositonInfoMap = new HashMap<>();
			positonDyns.forEach(positonMap -> {
				List<Map<String, Object>> orgPersonInfos = orgIdPositonInfoMap.getOrDefault(
						positonMap.get("adminorg").toString(), new ArrayList<>());
				orgPersonInfos.add(positonMap);
				orgIdPositonInfoMap.put(positonMap.get("adminorg").toString(),
						orgPersonInfos);
			});
			orgIds.forEach(orgId -> {
				final Map<String, Object> showFieldInfos = orgIdShowFieldInfos.getOrDefault(orgId.toString(), new HashMap<>());
				Map<String, Object> fieldInfoMap = new HashMap<>();
				final List<Map<String, Object>> positonInfoMaps = orgIdPositonInfoMap.get(orgId.toString());
				if (!CollectionUtils.isEmpty(positonInfoMaps)) {
					Set<String> positionnames = new HashSet<>();
					positonInfoMaps.forEach(info -> {
						// Only rows whose isleader value equals the string "1" contribute a name,
						// while positioncount counts every row of the org. Example: three
						// positions, one of them a leader named X, give positionname "X" and
						// positioncount 3.
						if ("1".equals(info.get("isleader"))) {
							positionnames.add(info.get("name").toString());

						}
					});
					fieldInfoMap.put("positionname", String.join(";", positionnames));
					fieldInfoMap.put("positioncount", positonInfoMaps.size());
				}else {
					fieldInfoMap.put("positionname", "");
					fieldInfoMap.put("positioncount", 0);
				}
				showFieldInfos.putAll(fieldInfoMap);
				orgIdShowFieldInfos.put(orgId.toString(), showFieldInfos);
			});

		}
	}

	/**
	 * 获取行政组织的展示字段数据
	 */
	private static void getMainAdminOrgData(final Set<Long> orgIds, final Set<String> fieldNames, final Map<String, Map<String, Object>> orgIdShowFieldInfos, final Date datefield) {
		// "boid" is added to the caller's own field set, which is the set held in formIdFieldsMap,
		// so that each result row can be keyed; it is left out of the output map. Every other
		// field is read with getString, so all values arrive as strings.
		fieldNames.add("boid");
		String selectProperties = String.join(",", fieldNames);
		final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgdetail");
		final QFilter orgIdFilter = new QFilter("boid", QCP.in, orgIds);
		// The filter keeps rows whose boid is requested, whose validity window contains the date,
		// and which pass the base status filter. An org with no such row gets nothing from this
		// source. If one boid has several rows, the later row's values overwrite the earlier ones.
		final DynamicObject[] orgInfo = serviceHelper.query(selectProperties, new QFilter[]{orgIdFilter, getBaseCommonFilterWithDate(datefield)});
		//获取组织的展示
		Stream.of(orgInfo).forEach(dy -> {
			final Map<String, Object> fieldInfoMap = new HashMap<>();
			fieldNames.forEach(fieldName -> {
				if (!"boid".equals(fieldName)) {
					fieldInfoMap.put(fieldName, dy.getString(fieldName));
				}
			});
			final Map<String, Object> showFieldInfos = orgIdShowFieldInfos.getOrDefault(dy.getString("boid"), new HashMap<>());
			showFieldInfos.putAll(fieldInfoMap);
			orgIdShowFieldInfos.put(dy.getString("boid"), showFieldInfos);
		});
	}

	/**
	 * Compares calendar days in the JVM default time zone; a null date is never today.
	 */
	public static boolean isToday(Date date) {
		return isEquals(new Date(), date);
	}

	public  static boolean isEquals(Date date,Date date2){
		if (date == null || date2 == null) {
			return false;
		}
		// A new SimpleDateFormat is built on every call. That class keeps internal state, so one
		// instance shared across threads in these static methods would not be reliable.
		SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");
		String dateStr = sf.format(date);
		String date2Str = sf.format(date2);
		return dateStr.equals(date2Str);
	}

	/**
	 * 封装树节点
	 *
	 * @param dynamicObject         动态实体
	 * @param orgTypeOrgTypes 组织类型
	 * @return 树节点
	 */
	public static OrgChartTreeNode wrapTreeNode(final DynamicObject dynamicObject,
												final Map<Long, ChartOrgInfo> orgTypeOrgTypes) {
		// Maps one structure row (aliases orgteam.id, orgteam.boid, orgteam.org, name, number,
		// parentorgteam, level, isleaf) to a closed node. A non-leaf node gets an empty child list
		// so that children can be appended later. The ChartOrgInfo map is keyed by org-team id,
		// the same key getOrgTeamOrgType produces, not by boid.
		final OrgChartTreeNode rootNode = new OrgChartTreeNode();
		// 组织架构版本id
		rootNode.setId(dynamicObject.getString("orgteam.id"));
		// 组织id
		rootNode.setBoid(dynamicObject.getString("orgteam.boid"));
		// 行政组织id
		rootNode.setOrg(dynamicObject.getString("orgteam.org"));
		rootNode.setText(dynamicObject.getString("name"));
		rootNode.setParentid(dynamicObject.get("parentorgteam").toString());
		rootNode.setLevel(dynamicObject.getInt("level"));
		rootNode.setLeaf(dynamicObject.getBoolean("isleaf"));
		if (!rootNode.isLeaf()) {
			rootNode.setChildren(new ArrayList<>());
		}
		rootNode.setIsOpened(false);
		// The node id must be numeric; Long.parseLong throws otherwise.
		final ChartOrgInfo orgTypeInfo = orgTypeOrgTypes.get(Long.parseLong(rootNode.getId()));
		if (orgTypeInfo != null) {
			// 行政组织类型
			rootNode.setData(orgTypeInfo.getOrgType());
			rootNode.setOrgType(orgTypeInfo.getOrgType());
			rootNode.setText(orgTypeInfo.getName());
			rootNode.setNumber(orgTypeInfo.getNumber());
			// A null index falls back to 0, so such nodes sort ahead of nodes with positive
			// indexes.
			rootNode.setIndex(orgTypeInfo.getIndex() != null ? orgTypeInfo.getIndex() : 0);
		} else {
			//默认 其他组织类型
			rootNode.setData("1010");
			rootNode.setOrgType("1010");
			String oldNumber = dynamicObject.getString("number");
			rootNode.setNumber(oldNumber.length() > 4 ? oldNumber.substring(4) : oldNumber);
			rootNode.setIndex(0L);
		}
		// 组织类别分类
		rootNode.setOtclassify(dynamicObject.getString("orgteam.otclassify"));
		return rootNode;
	}

	/**
	 * 获取根节点
	 *
	 * @param rootNodeDynamicObj    根节点动态实体
	 * @param orgTypeOrgTypes 组织类型
	 * @param isParent              是否是父节点
	 * @return 根节点
	 */
	public static OrgChartTreeNode getRootTreeNode(final DynamicObject rootNodeDynamicObj,
												   final Map<Long, ChartOrgInfo> orgTypeOrgTypes,
												   final boolean isParent) {
		// Same type, name, number and index rules as wrapTreeNode, but the node has a null parent
		// id, is opened, and takes isParent through the constructor. Unlike wrapTreeNode it sets
		// no level and no initial child list.
		final OrgChartTreeNode treeNode = new OrgChartTreeNode(null, rootNodeDynamicObj.getString("orgteam.id"),
				rootNodeDynamicObj.getString("name"), isParent);
		final ChartOrgInfo orgTypeInfo = orgTypeOrgTypes.get(Long.parseLong(treeNode.getId()));
		if (orgTypeInfo != null) {
			treeNode.setData(orgTypeInfo.getOrgType());
			treeNode.setOrgType(orgTypeInfo.getOrgType());
			treeNode.setText(orgTypeInfo.getName());
			treeNode.setNumber(orgTypeInfo.getNumber());
			treeNode.setIndex(orgTypeInfo.getIndex() != null ? orgTypeInfo.getIndex() : 0);
		} else {
			//默认 其他组织类型
			treeNode.setData("1010");
			treeNode.setOrgType("1010");
			String oldNumber = rootNodeDynamicObj.getString("number");
			treeNode.setNumber(oldNumber.length() > 4 ? oldNumber.substring(4) : oldNumber);
			treeNode.setIndex(0L);
		}
		treeNode.setOtclassify(rootNodeDynamicObj.getString("orgteam.otclassify"));
		treeNode.setIsOpened(true);
		treeNode.setBoid(rootNodeDynamicObj.getString("orgteam.boid"));
		treeNode.setOrg(rootNodeDynamicObj.getString("orgteam.org"));
		return treeNode;
	}


	/**
	 * 获取默认的搜索条件
	 *
	 * @return 默认的搜索参数
	 */
	public static SearchChartData getDefaultSearchChartData(Date queryDate) {
		// Defaults are admin-org types from getAdminOrgTypes with no id filter (so they follow the
		// user's org permission), coop type "1010", show level "3", direction "1", the default
		// team classify, and the user's default orgs as strings.
		final SearchChartData searchChartData = new SearchChartData();
		searchChartData.setAdminorgtypes(getAdminOrgTypeIds(getDefaultOrg()));
		searchChartData.setCoopreltypes(Collections.singletonList("1010"));
		searchChartData.setShowlevel("3");
		searchChartData.setOrgchartdirection("1");
		searchChartData.setDatefield(queryDate);
		// 需要查询的组织类别为默认的组织分类
		searchChartData.setTeamotclassify(Collections.singletonList(OrgChartConstants.DEFAULT_OTCCLASSIFY_ID + ""));
		List<Long> defaultOrgs = getDefaultOrg();
		List<String> orgIds = new ArrayList<>();
		if (!CollectionUtils.isEmpty(defaultOrgs)) {
			orgIds = getDefaultOrg().stream().map(dy -> String.valueOf(dy)).collect(
					Collectors.toList());
		}
		searchChartData.setOrgs(orgIds);
		return searchChartData;
	}

	/**
	 * 获取默认的主管理组织Id
	 *
	 * @return (List<Long>) 默认的主管理组织Id
	 */
	public static List<Long> getDefaultOrg() {
		// With all-org permission, every enabled org in the structure with view number "21" is
		// returned; otherwise the permission result's own org list is returned. The list is empty
		// when neither source yields anything.
		List<Long> orgIds = new ArrayList<>();

		HasPermOrgResult permOrg = OrgPermHelper.getHRPermOrg();
		if (permOrg.hasAllOrgPerm()) {
			HRBaseServiceHelper helper = new HRBaseServiceHelper("bos_org_structure");
			QFilter viewFilter = new QFilter("view.number", "=", "21");
			QFilter enableFilter = new QFilter("enable", "=", "1");
			DynamicObject[] orgStructures = helper.query("org.id", new QFilter[]{viewFilter, enableFilter});
			if (!ArrayUtils.isEmpty(orgStructures)) {
				Stream.of(orgStructures)
						.forEach(dy -> orgIds.add(dy.getLong("org.id")));
			}
		} else {
			orgIds.addAll(permOrg.getHasPermOrgs());
		}

		return orgIds;
	}

	/**
	 * 获取查询方案的搜索条件
	 *
	 * @param orgChartQueryParam 查询方案的搜索条件Dto
	 * @return 方案的搜索条件
	 */
	public static SearchChartData getSchemeSearchChartData(final OrgChartQueryParam orgChartQueryParam) {
		// A null parameter yields the defaults for the current day. Otherwise every field is
		// copied across, and the date string is parsed by getQueryDate.
		if (orgChartQueryParam == null) {
			return getDefaultSearchChartData(new Date());
		}
		final SearchChartData searchChartData = new SearchChartData();
		searchChartData.setAdminorgtypes(orgChartQueryParam.getAdminorgtypes());
		searchChartData.setCoopreltypes(orgChartQueryParam.getCoopreltypes());
		searchChartData.setShowlevel(orgChartQueryParam.getShowlevel());
		searchChartData.setOrgchartdirection(orgChartQueryParam.getOrgchartdirection());
		final Date queryDate = getQueryDate(orgChartQueryParam);
		searchChartData.setDatefield(queryDate);
		searchChartData.setTeamotclassify(orgChartQueryParam.getTeamotclassify());
		searchChartData.setCurrentOrgChartRootNodeId(orgChartQueryParam.getCurrentOrgChartRootNodeId());
		searchChartData.setChartStyleId(orgChartQueryParam.getChartStyleId());
		searchChartData.setPersonalStyleId(orgChartQueryParam.getPersonalStyleId());
		searchChartData.setOpenPersonalStyle(orgChartQueryParam.isOpenPersonalStyle());
		searchChartData.setOrgs(orgChartQueryParam.getOrgs());
		searchChartData.setPositionId(orgChartQueryParam.getPositionId());
		return searchChartData;
	}

	public static Date getQueryDate(final OrgChartQueryParam orgChartQueryParam) {
		// "today" means now. Any other value is parsed as yyyy-MM-dd; a parse failure is logged,
		// and the date falls back to now instead of failing the request.
		Date queryDate = new Date();
		if (!"today".equals(orgChartQueryParam.getQueryDate())) {
			try {
				queryDate = HRDateTimeUtils.parseDate(orgChartQueryParam.getQueryDate(), "yyyy-MM-dd");
			} catch (ParseException e) {
				LOG.error(MessageFormat.format("date:{0}", orgChartQueryParam.getQueryDate()));
			}
		}
		return queryDate;
	}


	/**
	 * 获取个性化样式
	 *
	 * @param personalStyleId 个性化样式Id
	 * @return 个性化样式
	 */
	public static PersonalStyleData getPersonalStyleById(final String personalStyleId) {
		// Returns null for an empty id or when no row exists. A non-numeric id throws
		// NumberFormatException. The content_tag column holds JSON that is parsed into
		// PersonalStyleData, and the result is given the row's id.
		if (StringUtils.isEmpty(personalStyleId)) {
			return null;
		}
		final HRBaseServiceHelper personalStyleHelper = new HRBaseServiceHelper("homs_personalstyle");
		final QFilter idFilter = new QFilter("id", "=", Long.parseLong(personalStyleId));
		final DynamicObject personalStyle = personalStyleHelper.loadDynamicObject(new QFilter[]{idFilter});
		if(personalStyle != null) {
			String content = personalStyle.getString("content_tag");
			PersonalStyleData personalStyleData = JSONObject.parseObject(content, PersonalStyleData.class);
			personalStyleData.setId(personalStyle.getString("id"));
			return personalStyleData;
		}
		return null;
	}

	/**
	 * 获取默认的查询条件
	 *
	 * @return 默认的方案查询条件
	 */
	public static QFilter getDefaultFilter(final Date queryDate) {
		// Keeps the default team classify, plus the validity and status filter for the given date.
		final QFilter teamOtClassifyFilter =
				new QFilter("orgteam.otclassify", QCP.equals, OrgChartConstants.DEFAULT_OTCCLASSIFY_ID); // 默认查询行政组织
		return teamOtClassifyFilter.and(getBaseCommonFilterWithDate(queryDate));
	}

	/**
	 * 获取方案的查询条件
	 *
	 * @param orgChartQueryParam 方案的查询条件Id
	 * @return 方案的查询条件
	 */
	public static QFilter getSchemeFilter(final OrgChartQueryParam orgChartQueryParam) {
		if (orgChartQueryParam == null) {
			return getDefaultFilter(new Date());
		}
		final Date queryDate = getQueryDate(orgChartQueryParam);
		// Only the first team classify of the scheme is used. The list must hold at least one
		// numeric id, or this line throws.
		final QFilter teamOtClassifyFilter = new QFilter("orgteam.otclassify", QCP.equals,
				Long.parseLong(orgChartQueryParam.getTeamotclassify().get(0))); // 默认查询行政组织
		return teamOtClassifyFilter.and(getBaseCommonFilterWithDate(queryDate));
	}

	/**
	 * 获取行政组织的Group and Condition
	 */
	public static QFilter getPermOrgQFilter(final AuthorizedOrgResultWithSub permOrgResultWithSub) {
		// Permissions that include subordinates become a full-text like match on structlongnumber;
		// exact permissions become an orgteam.boid in-list. When both kinds exist they are joined
		// with OR. When neither exists the result is null, and callers must handle that.
		final List<String> structLongNumberList = new ArrayList<>(16);
		final List<Long> orgIdWithOutSub = new ArrayList<>(16);
		getHisPermStructLongNumberLikeAndOutSub(permOrgResultWithSub, orgIdWithOutSub, structLongNumberList);
		if (!CollectionUtils.isEmpty(structLongNumberList) && !CollectionUtils.isEmpty(orgIdWithOutSub)) {
			final QFilter structLongNumberFilter =
					QFilter.ftlike(true, structLongNumberList.toArray(new String[]{}), new String[]{"structlongnumber"});
			final QFilter permOrgsFilter = new QFilter("orgteam.boid", QCP.in, orgIdWithOutSub);
			structLongNumberFilter.or(permOrgsFilter);
			return structLongNumberFilter;
		} else if (CollectionUtils.isEmpty(structLongNumberList) && !CollectionUtils.isEmpty(orgIdWithOutSub)) {
			return new QFilter("orgteam.boid", QCP.in, orgIdWithOutSub);
		} else if (!CollectionUtils.isEmpty(structLongNumberList) && CollectionUtils.isEmpty(orgIdWithOutSub)) {
			return QFilter.ftlike(true, structLongNumberList.toArray(new String[]{}), new String[]{"structlongnumber"});
		}
		return null;
	}

	/**
	 * 获取主管理组织的过滤条件
	 *
	 * @param orgIds 主管理组织Ids
	 * @return 主管理组的过滤条件
	 */
	public static QFilter getOrgFilter(final List<String> orgIds) {
		// Returns null for an empty list; otherwise every id must parse as a long.
		if (CollectionUtils.isEmpty(orgIds)) {
			return null;
		}
		final List<Long> orgs = Lists.newArrayListWithExpectedSize(orgIds.size());
		orgIds.forEach(orgId -> orgs.add(Long.parseLong(orgId)));
		return new QFilter("orgteam.org", QCP.in, orgs);
	}

	/**
	 * 如果符合搜索条件则返回 true, 否则返回 false
	 * 判断当前节点是否符合搜索条件
	 *
	 * @param currentNode     当前节点
	 * @param searchChartData 查询条件
	 * @return 是否符合搜索条件
	 */
	public static boolean isMatchCondition(final OrgChartTreeNode currentNode,
											final SearchChartData searchChartData) {
		// True only when the node is non-null and its orgType appears among the search's admin-org
		// type ids. The search list must be non-null.
		final boolean matched =
				currentNode != null && searchChartData.getAdminorgtypes().contains(currentNode.getOrgType());
		return matched;
	}


	/**
	 * 查询基础信息的时候的公共过滤条件
	 *
	 * @return 规定的业务有效期
	 */
	public static QFilter getBaseCommonFilterWithDate(final Date queryDate) {
		// A row matches when bsed ≤ date ≤ bsled, both bounds inclusive; a null date means now.
		final QFilter queryDateFilter = new QFilter("bsled", QCP.large_equals, queryDate == null ? new Date() : queryDate);
		queryDateFilter.and(new QFilter("bsed", QCP.less_equals, queryDate == null ? new Date() : queryDate));
		return queryDateFilter.and(getBaseCommonFilter());
	}

	/**
	 * 查询基础信息的时候的公共过滤条件
	 * 
	 * @return 查询基础信息的公共的过滤
	 */
	public static QFilter getBaseCommonFilter() {
		// Each and() is called on currentVersionFilter itself, and the return values are ignored,
		// so all four conditions collect on the returned object. The enable condition compares
		// with a char, while the other conditions use strings.
		final QFilter currentVersionFilter = new QFilter("iscurrentversion", QCP.equals, "0");
		final QFilter dataStatusFilter = new QFilter("datastatus", QCP.in, Arrays.asList("1", "2"));
		currentVersionFilter.and(dataStatusFilter);
		final QFilter enableFilter = new QFilter("enable", QCP.equals, '1');
		currentVersionFilter.and(enableFilter);
		final QFilter initStatusFilter = new QFilter("initstatus", QCP.equals, "2");
		currentVersionFilter.and(initStatusFilter);
		return currentVersionFilter;
	}

	/**
	 * 获取结构图样式的Ids
	 *
	 * @param permOrgResultWithSub 有权限的行政组织
	 * @return 结构图样式Ids
	 */
	public static Set<String> getChartStyleIds(final AuthorizedOrgResultWithSub permOrgResultWithSub,Long crtstydimensionId) {

		// With all-org permission, the result is every style that is enabled, in status "C", and
		// listed for the given dimension. Otherwise it is the union of styles matched through
		// with-subordinate long numbers and styles assigned directly to the user's exact orgs,
		// both limited to the dimension.
		if (permOrgResultWithSub.isHasAllOrgPerm()) {
			final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("homs_chartstyle");
			final QFilter enableFilter = new QFilter("enable", QCP.equals, "1");
			final QFilter statusFilter = new QFilter("status", QCP.equals, "C");
			//根据纬度获取支持这个纬度的样式
			Set<Long> chartStyleIdsByCrtstydimensionIds = getChartStyleIdsByCrtstydimensionIds(Collections.singletonList(crtstydimensionId));
			final QFilter idFilter = new QFilter("id",QCP.in, chartStyleIdsByCrtstydimensionIds);
			final DynamicObject[] chartStyles = serviceHelper.query(new QFilter[]{enableFilter, statusFilter,idFilter});
			final Set<String> chartStyleIds = new HashSet<>();
			Stream.of(chartStyles).forEach(dy -> chartStyleIds.add(dy.getString("id")));
			return chartStyleIds;
		}
		final List<OrgSubInfo> orgWithSubs = permOrgResultWithSub.getHasPermOrgsWithSub();
		final Set<String> orgWithSubLongStructNumbers = new HashSet<>();
		final Set<Long> orgNotSubIds = new HashSet<>();
		orgWithSubs.forEach(orgSubInfo -> {
			if (orgSubInfo.isContainsSub()) {
				orgWithSubLongStructNumbers.add(orgSubInfo.getLongStructNumber());
			} else {
				orgNotSubIds.add(orgSubInfo.getOrgId());
			}
		});
		final Set<String> chartStyleIds = getChartStyleIdsByTeamOrgWithSubIds(orgWithSubLongStructNumbers, Collections.singletonList(crtstydimensionId));
		final Set<String> chartStyleIdsByTeamOrgIds = getChartStyleIdsByTeamOrgIds(orgNotSubIds,Collections.singletonList(crtstydimensionId));
		chartStyleIds.addAll(chartStyleIdsByTeamOrgIds);
		return chartStyleIds;
	}

	/**
	 * 纬度获取支持的样式
	 *
	 * @param crtstydimensionIds - 纬度id
	 * @return java.util.Set<java.lang.Long>
	 */
	public static Set<Long> getChartStyleIdsByCrtstydimensionIds(List<Long> crtstydimensionIds) {
		// Reads the style id (fid) of every dimension row whose base-data id is in the list, using
		// one bound placeholder per id. The list must be non-empty for the IN clause to close.
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT fid,fbasedataid  from T_HOMS_CRTSTYDIMENSION where fbasedataid in (");
		if (!CollectionUtils.isEmpty(crtstydimensionIds)) {
			for (int i = 0; i < crtstydimensionIds.size(); i++) {
				sb.append('?');
				if (i < crtstydimensionIds.size() - 1) {
					sb.append(',');
				}
			}
			sb.append(')');
		}
		Set<Long> chartStyleIds =Sets.newHashSetWithExpectedSize(16);
		try (final DataSet rs = HRDBUtil.queryDataSet("getChartStyleIdsByCrtstydimensionIds", new DBRoute("haos"), sb.toString(),
				crtstydimensionIds == null ? null : crtstydimensionIds.toArray())) {
			while (rs.hasNext()) {
				Row data = rs.next();
				chartStyleIds.add(data.getLong("fid"));
			}
		}
		return chartStyleIds;
	}


	/**
	 * 获取卡片样式的Ids
	 *
	 * @param permOrgResultWithSub 有权限的行政组织
	 * @return 卡片样式Ids
	 */
	public static Set<String> getCardStyleIds(final AuthorizedOrgResultWithSub permOrgResultWithSub) {
		// Same permission split as getChartStyleIds, but with no dimension; the all-permission
		// path returns every enabled card style in status "C".
		LOG.info("kd.hr.homs.business.service.orgchart.OrgChartServiceHelper.getCardStyleIds,"
				+ "permOrgResultWithSub:" + JSONObject.toJSONString(permOrgResultWithSub));
		if (permOrgResultWithSub.isHasAllOrgPerm()) {
			final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("homs_cardstyle");
			final QFilter enableFilter = new QFilter("enable", QCP.equals, "1");
			final QFilter statusFilter = new QFilter("status", QCP.equals, "C");
			final DynamicObject[] cardStyles =
					serviceHelper.query(new QFilter[]{enableFilter, statusFilter});
			final Set<String> cardStyleIds = new HashSet<>();
			Stream.of(cardStyles).forEach(dy -> cardStyleIds.add(dy.getString("id")));
			return cardStyleIds;
		}
		final List<OrgSubInfo> orgWithSubs = permOrgResultWithSub.getHasPermOrgsWithSub();
		final Set<Long> orgNotSubIds = new HashSet<>();
		final Set<String> orgWithSubLongStructNumbers = new HashSet<>();
		orgWithSubs.forEach(orgSubInfo -> {
			if (orgSubInfo.isContainsSub()) {
				orgWithSubLongStructNumbers.add(orgSubInfo.getLongStructNumber());
			} else {
				orgNotSubIds.add(orgSubInfo.getOrgId());
			}
		});
		Set<String> cardStyleIds = getCardStyleIdsByTeamOrgWithSubIds(orgWithSubLongStructNumbers);
		LOG.info("kd.hr.homs.business.service.orgchart.OrgChartServiceHelper.getCardStyleIds,"
				+ "cardStyleIds:" + JSONObject.toJSONString(cardStyleIds));
		final Set<String> cardStyleIdsByTeamOrgIds = getCardStyleIdsByTeamOrgIds(orgNotSubIds);
		LOG.info("kd.hr.homs.business.service.orgchart.OrgChartServiceHelper.getCardStyleIds,"
				+ "cardStyleIdsByTeamOrgIds:" + JSONObject.toJSONString(cardStyleIdsByTeamOrgIds));
		cardStyleIds.addAll(cardStyleIdsByTeamOrgIds);
		return cardStyleIds;
	}

	/**
	 * 根据根组织获取查询下级组织的所有层级
	 *
	 * @param rootOrgLevel    根组织级别
	 * @param rootOrgStructLongNumber              根组织长编码
	 * @param date 查询日期
	 * @param permOrgIds
	 * @param structLongNumberList
	 * @param otClassifyIds
	 * @param isLeftTree
	 * @return java.util.Set<java.lang.Integer>
	 */
	public static Set<Integer> calculateQueryLevelsByRootOrg(final int rootOrgLevel,
			final String rootOrgStructLongNumber, final Date date, final List<Long> permOrgIds,
			final List<String> structLongNumberList, final List<Long> otClassifyIds, final boolean isLeftTree, List<String> orgIds) {
		// Counts orgs per level below the root in ascending level order and keeps levels while the
		// running total stays within SHOW_CARD_COUNT, stopping at the first level that would pass
		// it. Example: counts 100, 900 and 2500 give totals 100, 1000 and 3500; with
		// SHOW_CARD_COUNT between 1000 and 3499 the first two levels are returned. isLeftTree adds
		// root level + 1 up front, whatever its count.
		final String sql = getQueryLevelsSql(rootOrgLevel, rootOrgStructLongNumber, date, permOrgIds,
				structLongNumberList, otClassifyIds, orgIds);
		// A TreeSet keeps the levels sorted and merges the root + 1 level if the query returns it
		// too.
		final Set<Integer> orgLevels = new TreeSet<>();
		if(isLeftTree) {
			orgLevels.add(rootOrgLevel + 1);
		}
		long count = 0L;
		// Bind values must follow the placeholder order of getPermOrgQuerySql: boids first, then
		// long numbers. The long numbers are bound unchanged to LIKE ?, so any wildcard must
		// already be part of them.
		List<Object> params = new ArrayList<>(permOrgIds.size() + structLongNumberList.size());
		params.addAll(permOrgIds);
		params.addAll(structLongNumberList);
		try (final DataSet rs = HRDBUtil.queryDataSet("calculateQueryLevelsByRootOrg", new DBRoute("haos"), sql,
				CollectionUtils.isEmpty(params) ? null : params.toArray())) {
			while (rs.hasNext()) {
				final Row data = rs.next();
				final Long orgcount = data.getLong("orgcount");
				long tempCount = count + orgcount;
				// 先判断加上当前查出的组织是否超过3000个，如果超过，返回之前数据即可
				if (tempCount > OrgChartConstants.SHOW_CARD_COUNT) {
					return orgLevels;
				}
				count = tempCount;
				orgLevels.add(data.getInteger("flevel"));
			}
		}
		return orgLevels;
	}

	/**
	 * 根据根组织获取查询下级组织每个层级的组织数
	 *
	 * @param rootOrgLevel              根组织级别
	 * @param rootOrgStructLongNumber 根组织长编码
	 * @param date
	 * @param permOrgIds
	 * @param structLongNumberList
	 * @param otClassifyIds
	 * @return java.util.Map<java.lang.Integer, java.lang.Long>
	 */
	public static Map<Integer, Long> getLevelAndOrgCountByRootOrg(final int rootOrgLevel,
			final String rootOrgStructLongNumber, final Date date, final List<Long> permOrgIds,
			final List<String> structLongNumberList, final List<Long> otClassifyIds, final List<String> orgIds) {
		// Same query and binding as calculateQueryLevelsByRootOrg, but returns every level's count
		// with no card cap and no extra root + 1 level.
		final List<Object> params = new ArrayList<>(permOrgIds.size() + structLongNumberList.size());
		params.addAll(permOrgIds);
		params.addAll(structLongNumberList);
		final String sql = getQueryLevelsSql(rootOrgLevel, rootOrgStructLongNumber, date, permOrgIds,
				structLongNumberList, otClassifyIds, orgIds);
		final Map<Integer, Long> levelAndCountMap = new HashMap<>();
		try (final DataSet rs = HRDBUtil.queryDataSet("calculateQueryLevelsByRootOrg", new DBRoute("haos"), sql,
				CollectionUtils.isEmpty(params) ? null : params.toArray())) {
			while (rs.hasNext()) {
				final Row data = rs.next();
				levelAndCountMap.put(data.getInteger("flevel"), data.getLong("orgcount"));
			}
		}
		return levelAndCountMap;
	}

	/**
	 * 获取有权限的行政组织，并分类
	 *
	 * @param permOrgResultWithSub         有权限的行政组织(含下级)
	 * @param orgIdWithOutSub         无下级的权限
	 * @param structLongNumberList 包含下级的权限
	 */
	public static void getHisPermStructLongNumberLikeAndOutSub(
			final AuthorizedOrgResultWithSub permOrgResultWithSub, final List<Long> orgIdWithOutSub,
			final List<String> structLongNumberList) {
		// Fills the caller's two lists: an entry that includes subordinates contributes its long
		// structure number, and any other entry contributes its org id.
		final List<OrgSubInfo> permOrgWithSub = permOrgResultWithSub.getHasPermOrgsWithSub();
		for (OrgSubInfo subInfo : permOrgWithSub) {
			final String longStructNumber = subInfo.getLongStructNumber();
			if (subInfo.isContainsSub()) {
				structLongNumberList.add(longStructNumber);
			} else {
				orgIdWithOutSub.add(subInfo.getOrgId());
			}
		}
	}

	private static String getQueryLevelsSql(final int rootOrgLevel,
											 final String rootOrgStructLongNumber,
											 final Date date,
											 final List<Long> permOrgIdWithOutSubs,
											 final List<String> structLongNumberList, final List<Long> otClassifyIds, final List<String> orgIds) {
		// Level counts come from current, enabled, initialised struct rows joined to their team.
		// Org and classify ids are inlined as numbers. The root long number is inlined with single
		// quotes doubled and a trailing % for a prefix match. The date is inlined as a formatted
		// string. Only the permission clause uses placeholders.
		final StringBuilder sb = new StringBuilder();
		sb.append(
				"select t1.flevel,count(*) orgcount   from T_HAOS_ORGTEAMSTRUCT t1 \nLEFT JOIN T_HAOS_ORGTEAM t2 on t1.forgteamid=t2.fid where t1.finitstatus='2' AND t1.fiscurrentversion = '0' and t1.fenable='1' and t1.fdatastatus in ('1','2') ");
		// Only levels strictly deeper than the root are counted, so the root itself never appears
		// even though its long number matches the prefix.
		sb.append(" and t1.flevel>").append(rootOrgLevel);
		if (!CollectionUtils.isEmpty(orgIds)) {
			sb.append(" and t2.forgid in (");
			for (int i = 0; i < orgIds.size(); i++) {
				// 组织id只允许数字，避免拼接SQL注入
				sb.append(Long.parseLong(orgIds.get(i)));
				if (i < orgIds.size() - 1) {
					sb.append(',');
				}
			}
			sb.append(')');
		}
		sb.append(" and t1.fstructlongnumber like '")
				.append(rootOrgStructLongNumber == null ? null : rootOrgStructLongNumber.replace("'", "''"))
				.append("%'");
		final String dateStr = HRDateTimeUtils.format(date, "yyyy-MM-dd HH:mm:ss");
		sb.append(" and t1.fbsed <= '").append(dateStr).append("' and   t1.fbsled >= '").append(dateStr).append("'");
		// 查询涉及的组织类别分类
		if (!CollectionUtils.isEmpty(otClassifyIds)) {
			sb.append(" and t2.fotclassify in (");
			for (int i = 0; i < otClassifyIds.size(); i++) {
				sb.append(otClassifyIds.get(i));
				if (i < otClassifyIds.size() - 1) {
					sb.append(',');
				}
			}
			sb.append(')');
		}
		sb.append(getPermOrgQuerySql(permOrgIdWithOutSubs, structLongNumberList));
		sb.append(" GROUP BY t1.flevel ORDER BY t1.flevel");
		return sb.toString();
	}

	/**
	 * Returns a fragment that starts with " and", or "" when both lists are empty. Boids always
	 * come before the LIKE terms. Example: two ids and one long number give roughly " and (
	 * t2.fboid in (?,?) or t1.fstructlongnumber LIKE ? )". Callers must bind values in that same
	 * order.
	 */
	public static String getPermOrgQuerySql(final List<Long> permOrgIdWithOutSubs,
			final List<String> structLongNumberList) {
		if (CollectionUtils.isEmpty(permOrgIdWithOutSubs) && CollectionUtils.isEmpty(structLongNumberList)) {
			return "";
		}
		final StringBuilder sb = new StringBuilder();
		if (!CollectionUtils.isEmpty(permOrgIdWithOutSubs) && !CollectionUtils.isEmpty(structLongNumberList)) {
			sb.append(" and (");

			sb.append(" t2.fboid in (");
			for (int i = 0; i < permOrgIdWithOutSubs.size(); i++) {
				sb.append('?');
				if (i < permOrgIdWithOutSubs.size() - 1) {
					sb.append(",");
				}
			}
			sb.append(")");
			sb.append(" or ");
			for (int i = 0; i < structLongNumberList.size(); i++) {
				sb.append(" t1.fstructlongnumber ").append(" LIKE").append(" ?");
				if (i < structLongNumberList.size() - 1) {
					sb.append(" OR ");
				}
			}
			sb.append(" )");
		}
		if (!CollectionUtils.isEmpty(permOrgIdWithOutSubs) && CollectionUtils.isEmpty(structLongNumberList)) {
			sb.append(" and ");

			sb.append(" t2.fboid in (");
			for (int i = 0; i < permOrgIdWithOutSubs.size(); i++) {
				sb.append('?');
				if (i < permOrgIdWithOutSubs.size() - 1) {
					sb.append(",");
				}
			}
			sb.append(")");
		}

		if (CollectionUtils.isEmpty(permOrgIdWithOutSubs) && !CollectionUtils.isEmpty(structLongNumberList)) {
			sb.append(" and (");
			for (int i = 0; i < structLongNumberList.size(); i++) {
				sb.append(" t1.fstructlongnumber ").append(" LIKE ?");
				if (i < structLongNumberList.size() - 1) {
					sb.append(" OR ");
				}
			}
			sb.append(" )");
		}
		return sb.toString();
	}

	/**
	 * 根据查询条件 组织包含下级的长编码 获取卡片样式
	 *
	 * @param orgWithSubLongStructNumbers - 子数编码
	 * @return java.util.Set<java.lang.String>
	 */
	private static Set<String> getCardStyleIdsByTeamOrgWithSubIds(
			final Set<String> orgWithSubLongStructNumbers) {
		// Reads every card-style org entry marked as including subordinates, together with its
		// struct row flagged fiscurrentversion '1', with no bound parameters. It groups the long
		// numbers per style, then keeps a style when any of its numbers equals, is a prefix of, or
		// starts with one of the user's with-subordinate numbers.
		final StringBuilder sb = new StringBuilder();
		sb.append(
				"select t1.fid,t2.fboid,t3.forgteamid,t3.fstructlongnumber from   t_homs_cardstyleorgentry t1 LEFT JOIN T_HAOS_ORGTEAM t2 on t1.fadminorgid = t2.fid LEFT JOIN T_HAOS_ORGTEAMSTRUCT t3 on t2.fid = t3.forgteamid where t3.fiscurrentversion='1' and t1.fiscontainslower='1'");
		final Map<String, Set<String>> cardStyleIdStructLongNumbersMap = new HashMap<>();
		try (DataSet rs = HRDBUtil.queryDataSet("t_homs_cardstyleorgentry", new DBRoute("haos"), sb.toString(), null)) {
			for (Row data : rs) {
				final String cardStyleId = data.getString("fid");
				final Set<String> structLongNumbers =
						cardStyleIdStructLongNumbersMap.getOrDefault(cardStyleId, new TreeSet<>((o1, o2) -> {
							int lengthDiff = o2.length() - o1.length();
							int nameCompare = o1.compareTo(o2);
							return lengthDiff == 0 ? nameCompare : lengthDiff;
						}));
				structLongNumbers.add(data.getString("fstructlongnumber"));
				cardStyleIdStructLongNumbersMap.put(cardStyleId, structLongNumbers);
			}
		}
		final Set<String> cardStyleIds = new HashSet<>();
		LOG.info("kd.hr.homs.business.service.orgchart.OrgChartServiceHelper.getCardStyleIdsByTeamOrgWithSubIds,"
				+ "cardStyleIdStructLongNumbersMap:" + JSONObject.toJSONString(cardStyleIdStructLongNumbersMap));
		cardStyleIdStructLongNumbersMap.forEach((cardStyleId, structLongNumbers) -> {
			for (String structLongNumber : structLongNumbers) {
				// Exact hits are found by hash lookup before the linear prefix scan, which would
				// also accept them.
				if(orgWithSubLongStructNumbers.contains(structLongNumber)) {
					cardStyleIds.add(cardStyleId);
					break;
				}else if(findInStrStartInSet(structLongNumber, orgWithSubLongStructNumbers)) {
					cardStyleIds.add(cardStyleId);
					break;
				}
			}
		});
		return cardStyleIds;
	}

	/**
	 * 根据查询条件 组织包含下级的长编码 获取结构图样式
	 *
	 * @param orgWithSubLongStructNumbers - 子数编码
	 * @param crtstydimensionIds
	 * @return java.util.Set<java.lang.String>
	 */
	private static Set<String> getChartStyleIdsByTeamOrgWithSubIds(final Set<String> orgWithSubLongStructNumbers,
			List<Long> crtstydimensionIds) {
		// Same matching as the card-style version, but restricted to the given dimensions by
		// joining the dimension table and inlining the ids as numbers.
		final StringBuilder sb = new StringBuilder();
		sb.append(
				"select t1.fid,t2.fboid,t3.forgteamid,t3.fstructlongnumber from   t_homs_chastyorgentry t1 LEFT JOIN T_HAOS_ORGTEAM t2 on t1.fadminorgid = t2.fid LEFT JOIN T_HAOS_ORGTEAMSTRUCT t3 on t2.fid = t3.forgteamid LEFT JOIN T_HOMS_CRTSTYDIMENSION t4 on  t4.fid=t1.fid  where t3.fiscurrentversion='1' and t1.fiscontainslower='1'");

		if (!CollectionUtils.isEmpty(crtstydimensionIds)) {
			sb.append(" and t4.fbasedataid in (");
			for (int i = 0; i < crtstydimensionIds.size(); i++) {
				sb.append(crtstydimensionIds.get(i));
				if (i < crtstydimensionIds.size() - 1) {
					sb.append(',');
				}
			}
			sb.append(')');
		}
		final Map<String, Set<String>> chartStyleIdStructLongNumbersMap = new HashMap<>();
		try (DataSet rs = HRDBUtil.queryDataSet("t_homs_chastyorgentry", new DBRoute("haos"), sb.toString(), null)) {
			for (Row data : rs) {
				final String chartStyleId = data.getString("fid");
				final Set<String> structLongNumbers =
						chartStyleIdStructLongNumbersMap.getOrDefault(chartStyleId, new TreeSet<>((o1, o2) -> {
							// 对字符串进行排序,长的在前,如果长度一样，则字母优先顺序
							int lengthDiff = o2.length() - o1.length();
							int nameCompare = o1.compareTo(o2);
							return lengthDiff == 0 ? nameCompare : lengthDiff;
						}));
				structLongNumbers.add(data.getString("fstructlongnumber"));
				chartStyleIdStructLongNumbersMap.put(chartStyleId, structLongNumbers);
			}
		}
		final Set<String> chartStyleIds = new HashSet<>();
		chartStyleIdStructLongNumbersMap.forEach((chartStyleId, structLongNumbers) -> {
			for (String structLongNumber : structLongNumbers) {
				if(orgWithSubLongStructNumbers.contains(structLongNumber)) {
					chartStyleIds.add(chartStyleId);
					break;
				}else if(findInStrStartInSet(structLongNumber, orgWithSubLongStructNumbers)) {
					chartStyleIds.add(chartStyleId);
					break;
				}
			}
		});
		return chartStyleIds;
	}

	/**
	 * True when either string is a prefix of the other, equal strings included. Example: "A!B"
	 * against "A!B!C" is true; "A!B" against "A!C" is false.
	 */
	private static boolean findInStrStartInSet(String structLongNumber, Set<String> orgWithSubLongStructNumbers) {
		for (String orgWithSubLongStructNumber : orgWithSubLongStructNumbers) {
			if(structLongNumber.length() < orgWithSubLongStructNumber.length() && orgWithSubLongStructNumber.startsWith(structLongNumber)) {
				return true;
			}else if(structLongNumber.length() >= orgWithSubLongStructNumber.length() && structLongNumber.startsWith(orgWithSubLongStructNumber)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 根据查询条件 组织获取结构图样式(不包含下级)
	 *
	 * @param teamOrgIds       - 组织ids
	 * @param crtstydimensionIds
	 * @return java.util.Set<java.lang.String>
	 */
	private static Set<String> getChartStyleIdsByTeamOrgIds(final Collection<Long> teamOrgIds,
			List<Long> crtstydimensionIds) {
		// Returns an empty set without querying when no org ids are given. Otherwise it keeps
		// styles that are enabled, in status "C", within the given dimensions, and assigned to one
		// of the boids, which are bound as placeholders.
		final Set<String> chartStyleIds = new HashSet<>();
		if (!CollectionUtils.isEmpty(teamOrgIds)) {
			final StringBuilder sb = new StringBuilder();
			sb.append(
					"select DISTINCT a.fid,a.fadminorgid,b.fname  from t_homs_chastyorgentry a LEFT JOIN t_homs_chartstyle b on  a.fid=b.fid  LEFT JOIN T_HOMS_CRTSTYDIMENSION d on  d.fid=b.fid  left JOIN t_haos_orgteam c on a.fadminorgid=c.fid where b.fenable='1' and b.fstatus='C' ");
			if (!CollectionUtils.isEmpty(crtstydimensionIds)) {
				sb.append(" and d.fbasedataid in (");
				for (int i = 0; i < crtstydimensionIds.size(); i++) {
					sb.append(crtstydimensionIds.get(i));
					if (i < crtstydimensionIds.size() - 1) {
						sb.append(',');
					}
				}
				sb.append(')');
			}
			sb.append("and c.fboid in(");
			for (int i = 0; i < teamOrgIds.size(); i++) {
				sb.append('?');
				if (i < teamOrgIds.size() - 1) {
					sb.append(',');
				}
			}
			sb.append(')');
			try (DataSet rs = HRDBUtil.queryDataSet("t_homs_chastyorgentry", new DBRoute("haos"), sb.toString(),
					teamOrgIds.toArray())) {
				rs.forEach(data -> chartStyleIds.add(data.getString("fid")));
			}
		}
		return chartStyleIds;
	}

	/**
	 * 根据查询条件 组织获取卡片样式(不包含下级)
	 *
	 * @param teamOrgIds       组织ids
	 * @return java.util.Set<java.lang.String>
	 */
	private static Set<String> getCardStyleIdsByTeamOrgIds(final Collection<Long> teamOrgIds) {
		// Like the chart-style lookup, but for card styles, with fusage '1' also required and no
		// dimension filter.
		final Set<String> cardStyleIds = new HashSet<>();
		if (!CollectionUtils.isEmpty(teamOrgIds)) {
			final StringBuilder sb = new StringBuilder();
			sb.append(
					"select DISTINCT a.fid,a.fadminorgid,b.fname  from t_homs_cardstyleorgentry a LEFT JOIN t_homs_cardstyle b on  a.fid=b.fid  left JOIN t_haos_orgteam c on a.fadminorgid=c.fid where b.fenable='1' and b.fstatus='C' and b.fusage='1' and c.fboid in(");
			for (int i = 0; i < teamOrgIds.size(); i++) {
				sb.append('?');
				if (i < teamOrgIds.size() - 1) {
					sb.append(',');
				}
			}
			sb.append(')');
			try (DataSet rs = HRDBUtil.queryDataSet("t_homs_cardstyleorgentry", new DBRoute("haos"), sb.toString(),
					teamOrgIds.toArray())) {
				rs.forEach(data -> cardStyleIds.add(data.getString("fid")));
			}
		}
		return cardStyleIds;
	}

	/**
	 * 根据结构图智能获取结构图样式
	 *
	 * @param chartStyleId - 结构图样式ID
	 * @return 结构图样式
	 */
	public static ChartStyle getChartStyleById(final String chartStyleId) {
		// Null for an empty id, or when no style with that id loads.
		if (StringUtils.isEmpty(chartStyleId)) {
			return null;
		}
		return getChartStyles(Collections.singleton(chartStyleId)).get(chartStyleId);
	}

	/**
	 * 根据查询方案获取查询显示参数
	 *
	 * @param orgChartQueryParam 根据查询方案获取查询条件
	 * @param defaultScheme      默认方案
	 * @return 根据查询方案获取查询条件
	 */
	public static Map<String, Object> getQueryShowParamsByScheme(final OrgChartQueryParam orgChartQueryParam,
			final FilterScheme defaultScheme) {
		// Collects everything the chart page shows for a scheme; the parameter must be non-null.
		// Empty id lists are mapped to empty lists on purpose, because getOtClassifys,
		// getAdminOrgTypes and getCoopRelTypes treat an empty collection as "no id filter" and
		// would return far more records.
		final Map<String, Object> result = new HashMap<>(16);
		result.put("queryDate", getQueryDate(orgChartQueryParam));
		result.put("MATCH_CHART_STYLE_KEY", getChartStyleById(orgChartQueryParam.getChartStyleId()));
		result.put("isOpenPersonalStyle", orgChartQueryParam.isOpenPersonalStyle() ? 1 : 0);
		result.put("hasPersonalStyle", !StringUtils.isEmpty(orgChartQueryParam.getPersonalStyleId()) ? 1 : 0);
		result.put("personalStyle", getPersonalStyleById(orgChartQueryParam.getPersonalStyleId()));
		result.put("showLevel", orgChartQueryParam.getShowlevel());
		if (!CollectionUtils.isEmpty(orgChartQueryParam.getTeamotclassify())) {
			final List<Long> otclassifyIds = orgChartQueryParam.getTeamotclassify().stream().map(Long::parseLong)
					.collect(Collectors.toList());
			result.put("showOtclassifys", getOtClassifys(otclassifyIds));
		} else {
			result.put("showOtclassifys", new ArrayList<>());
		}

		if (!CollectionUtils.isEmpty(orgChartQueryParam.getAdminorgtypes())) {
			final List<Long> adminOrgTypeIds = orgChartQueryParam.getAdminorgtypes().stream().map(Long::parseLong)
					.collect(Collectors.toList());
			result.put("showAdminOrgTypes", getAdminOrgTypes(adminOrgTypeIds));
		} else {
			result.put("showAdminOrgTypes", new ArrayList<>());
		}

		if (!CollectionUtils.isEmpty(orgChartQueryParam.getCoopreltypes())) {
			final List<Long> cooprelTypeIds =
					orgChartQueryParam.getCoopreltypes().stream().map(Long::parseLong).collect(Collectors.toList());
			result.put("showCooprelTypes", getCoopRelTypes(cooprelTypeIds));
		} else {
			result.put("showCooprelTypes", new ArrayList<>());
		}

		result.put("orgchartdirection", orgChartQueryParam.getOrgchartdirection());
		result.put("orgs",getOrgInfo(orgChartQueryParam.getOrgs()));
		result.put("showScheme", defaultScheme);
		return result;
	}

	/**
	 *根据orgIds获取organzation信息
	 * @param orgs
	 * @return
	 */
	public static List<JSONObject> getOrgInfo(List<String> orgs) {
		// Looks orgs up in the structure with view number "21", without an enable check, and
		// returns id, name and number as JSON objects. Empty input or no match gives an empty
		// list.
		if (!CollectionUtils.isEmpty(orgs)) {
			final List<Long> orgIds = Lists.newArrayListWithExpectedSize(orgs.size());
			orgs.forEach(org -> orgIds.add(Long.valueOf(org)));
			final HRBaseServiceHelper helper = new HRBaseServiceHelper("bos_org_structure");
			final QFilter viewFilter = new QFilter("view.number", "=", "21");
			final QFilter orgFilter = new QFilter("org.id", QCP.in, orgIds);
			final DynamicObject[] dys = helper.query("org", new QFilter[]{viewFilter, orgFilter});
			if(ArrayUtils.isEmpty(dys)) {
				return new ArrayList<>();
			}
			final List<JSONObject> orgInfos = Lists.newArrayListWithExpectedSize(dys.length);
			Stream.of(dys)
					.forEach(dy -> {
						final JSONObject orgInfo = new JSONObject();
						orgInfo.put("id", dy.getString("org.id"));
						orgInfo.put("name", dy.getString("org.name"));
						orgInfo.put("number", dy.getString("org.number"));
						orgInfos.add(orgInfo);
					});
			return orgInfos;
		}
		return new ArrayList<>();
	}

	/**
	 * 根据结构图智能获取结构图样式
	 *
	 * @param chartStyleIds 结构图ids
	 * @return 结构图集合
	 */
	public static Map<String, ChartStyle> getChartStyles(final Collection<String> chartStyleIds) {
		// Null ids are dropped before parsing. Full objects with their entries are loaded, because
		// getChartStyle reads both entry collections.
		if (CollectionUtils.isEmpty(chartStyleIds)) {
			return new HashMap<>();
		}
		final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("homs_chartstyle");
		final List<Long> chartStyleIdList =
				chartStyleIds.stream().filter(Objects::nonNull).map(Long::parseLong).collect(Collectors.toList());
		final QFilter chartStyleIdFilter = new QFilter("id", QCP.in, chartStyleIdList);
		final DynamicObject[] dynamicObjects = serviceHelper.loadDynamicObjectArray(new QFilter[]{chartStyleIdFilter});
		return getChartStyleMap(dynamicObjects);
	}

	/**
	 * 查询基础资料
	 * @param formId
	 * @param qFilters
	 * @return
	 */
	public static DynamicObject[] queryBaseData(String formId, QFilter[] qFilters) {
		final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(formId);
		return serviceHelper.query(qFilters);
	}

	/**
	 * 结构图样式转换
	 *
	 * @param dynamicObjects 结构图动态实体
	 * @return Map<String, ChartStyle> 结构图样式Id和结构图样式
	 */
	public static Map<String, ChartStyle> getChartStyleMap(final DynamicObject[] dynamicObjects) {
		// Works in two passes so that card styles load in one query. The first pass collects card
		// ids from every chart style; a single toCardStyle call follows; the second pass attaches
		// the styles. Ids with no loaded card style are skipped. When two cards share a dimension
		// id, the later one wins in the dimension map.
		final List<String> cardStyleIdList = new ArrayList<>();
		final List<ChartStyle> chartStyles = new ArrayList<>();
		final Map<String, ChartStyle> chartStyleIdChartStyleMap = new HashMap<>();
		if (!ArrayUtils.isEmpty(dynamicObjects)) {
			Stream.of(dynamicObjects).forEach(dy -> {
				final ChartStyle chartStyle = getChartStyle(dy);
				chartStyles.add(chartStyle);
				cardStyleIdList.addAll(chartStyle.getCardStyleIds());
			});
			// 获取卡片样式
			final Map<String, CardStyle> cardStyleMap = toCardStyle(cardStyleIdList);
			// 设置卡片样式
			chartStyles.forEach(chartStyle -> {
				final List<CardStyle> cardStyles = new ArrayList<>();
				final Map<String, CardStyle> carddimensionIdCardStyleMap = new HashMap<>();
				chartStyle.getCardStyleIds().forEach(cardStyleId -> {
					final CardStyle cardStyle = cardStyleMap.get(cardStyleId);
					if (cardStyle != null) {
						cardStyles.add(cardStyle);
						carddimensionIdCardStyleMap.put(cardStyle.getCarddimensionId(), cardStyle);
					}
				});
				chartStyle.setCardStyles(cardStyles);
				chartStyle.setCarddimensionIdCardStyleMap(carddimensionIdCardStyleMap);
				chartStyleIdChartStyleMap.put(chartStyle.getId(), chartStyle);
			});
		}
		return chartStyleIdChartStyleMap;
	}

	/**
	 * 结构图样式
	 *
	 * @param dy 结构图动态实体
	 * @return ChartStyle
	 */
	private static ChartStyle getChartStyle(final DynamicObject dy) {
		// Card style ids keep entry order, which later decides the order of getCardStyles;
		// adminorg ids from the org entry become matchOrgIds.
		final ChartStyle chartStyle = new ChartStyle();
		chartStyle.setId(dy.getString("id"));
		chartStyle.setName(dy.getString("name"));
		chartStyle.setNumber(dy.getString("number"));
		final DynamicObjectCollection chartstyleentry = dy.getDynamicObjectCollection("chartstyleentry");
		final List<String> cardStyleIds = new ArrayList<>();
		chartstyleentry.forEach(entry -> cardStyleIds.add(entry.getString("cardstyle.id")));
		chartStyle.setCardStyleIds(cardStyleIds);
		final List<Long> matchOrgIds = new ArrayList<>();
		final DynamicObjectCollection chastyorgentry = dy.getDynamicObjectCollection("chastyorgentry");
		chastyorgentry.forEach(entry2 -> matchOrgIds.add(entry2.getLong("adminorg.id")));
		chartStyle.setMatchOrgIds(matchOrgIds);
		return chartStyle;
	}

	/**
	 * 卡片样式转换
	 *
	 * @param cardStyleIdList 卡片样式Ids
	 * @return Map<String, CardStyle>
	 */
	public static Map<String, CardStyle> toCardStyle(final List<String> cardStyleIdList) {
		// Null ids are dropped, the rest are loaded in one query, and the result is keyed by id
		// string. Empty input returns an empty map without querying.
		final Map<String, CardStyle> cardStyleIdCardStyleMap = new HashMap<>();
		if (!CollectionUtils.isEmpty(cardStyleIdList)) {
			final List<Long> cardStyleIds =
					cardStyleIdList.stream().filter(Objects::nonNull).map(Long::parseLong).collect(Collectors.toList());
			final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("homs_cardstyle");
			final QFilter cardStyleIdFilter = new QFilter("id", QCP.in, cardStyleIds);
			final DynamicObject[] dynamicObjects =
					serviceHelper.loadDynamicObjectArray(new QFilter[]{cardStyleIdFilter});
			Stream.of(dynamicObjects).forEach(dy -> {
				final CardStyle cardStyle = getCardStyle(dy);
				cardStyleIdCardStyleMap.put(cardStyle.getId(), cardStyle);
			});
		}
		return cardStyleIdCardStyleMap;
	}

	/**
	 * 卡片样式
	 *
	 * @param dy 卡片样式动态实体
	 * @return CardStyle 卡片样式
	 */
	private static CardStyle getCardStyle(final DynamicObject dy) {
		// The style-level contentadaptation flag, as 1 or 0, is copied onto every field. Field
		// names are collected in entry order alongside the fields.
		final CardStyle cardStyle = new CardStyle();
		cardStyle.setId(dy.getString("id"));
		cardStyle.setName(dy.getString("name"));
		cardStyle.setNumber(dy.getString("number"));
		cardStyle.setCarddimensionId(dy.getString("carddimension.id"));
		cardStyle.setCarddimensionName(dy.getString("carddimension.name"));
		final DynamicObjectCollection cardentryentity = dy.getDynamicObjectCollection("cardentryentity");
		final List<CardStyleField> cardStyleFields = new ArrayList<>();
		final List<String> cardStyleFieldNames = new ArrayList<>();
		final int contentadaptation = dy.getBoolean("contentadaptation") ? 1 : 0;
		cardentryentity.forEach(entry -> {
			final CardStyleField cardStyleField = getCardStyleField(contentadaptation, entry);
			cardStyleFieldNames.add(cardStyleField.getFieldidentifier());
			cardStyleFields.add(cardStyleField);
		});
		cardStyle.setCardStyleFieldNames(cardStyleFieldNames);
		cardStyle.setCardStyleFields(cardStyleFields);
		return cardStyle;
	}

	public static CardStyleField getCardStyleField(final int contentadaptation, final DynamicObject entry) {
		final CardStyleField cardStyleField = new CardStyleField();
		cardStyleField.setId(entry.getString("id"));
		cardStyleField.setCardcontentid(entry.getString("cardcontentid.id"));
		cardStyleField.setFieldidentifier(entry.getString("cardcontentid.fieldidentifier"));
		cardStyleField.setEntityidentifier(entry.getString("cardcontentid.entityidentifier"));
		cardStyleField.setBeforecontent(entry.getString("beforecontent"));
		cardStyleField.setAftercontent(entry.getString("aftercontent"));
		cardStyleField.setRows(entry.getString("rows"));
		cardStyleField.setWordsize(entry.getString("wordsize"));
		cardStyleField.setBold(entry.getBoolean("bold") ? 1 : 0);
		cardStyleField.setXcoordinate(entry.getInt("xcoordinate"));
		cardStyleField.setYcoordinate(entry.getInt("ycoordinate"));
		cardStyleField.setWide(entry.getInt("wide"));
		cardStyleField.setHigh(entry.getInt("high"));
		cardStyleField.setFontjustification(entry.getString("fontjustification"));
		cardStyleField.setContentadaptation(contentadaptation);
		cardStyleField.setName(entry.getString("cardcontentid.name"));
		cardStyleField.setSampledate(entry.getString("cardcontentid.sampledate"));
		if (!StringUtils.isEmpty(cardStyleField.getSampledate())) {
			// Sample data is split on "!", so "a!b" becomes ["a","b"]. When it is empty,
			// sampledates stays unset.
			cardStyleField.setSampledates(cardStyleField.getSampledate().split("!"));
		}
		return cardStyleField;
	}

	/**
	 * 获取最优结构图样式
	 *
	 * @param chartStyleIdChartStyleMap 组织结构图和结构图样式
	 * @param ignoreChartStyleId        忽略的结构图样式ID
	 * @return 最优的结构图样式
	 */
	public static ChartStyle findBestMatchChartStyle(final Map<String, ChartStyle> chartStyleIdChartStyleMap,
			final String ignoreChartStyleId) {
		// Drops the ignored id and returns the style with the smallest number in string order, or
		// null when none is left. Example: numbers "10" and "9" pick "10". ignoreChartStyleId must
		// be non-null, and every style needs a number.
		final List<ChartStyle> chartStyles = chartStyleIdChartStyleMap.values().stream()
				.filter(s -> !ignoreChartStyleId.equals(s.getId())).sorted(Comparator.comparing(ChartStyle::getNumber))
				.collect(Collectors.toList());
		return CollectionUtils.isEmpty(chartStyles) ? null : chartStyles.get(0);
	}

	/**
	 * 获取组织分类
	 *
	 * @param otClassifyIds 组织分类Ids
	 * @return 组织分类Id和名称的集合
	 */
	public static List<JSONObject> getOtClassifys(final Collection<Long> otClassifyIds) {
		// Only enabled classifies are returned. The id filter is added only for a non-empty
		// collection, so null or empty returns all enabled classifies.
		final HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_otclassify");
		final QFilter filter = new QFilter("enable", QCP.equals, "1");
		if (!CollectionUtils.isEmpty(otClassifyIds)) {
			final QFilter idFilter = new QFilter("id", QCP.in, otClassifyIds);
			filter.and(idFilter);
		}
		final DynamicObject[] dynamicObjects = helper.query(filter.toArray());
		final List<JSONObject> otClassifys = new ArrayList<>();
		Stream.of(dynamicObjects).forEach(dy -> {
			final JSONObject otclassify = new JSONObject();
			otclassify.put("id", dy.getString("id"));
			otclassify.put("name", dy.getString("name"));
			otclassify.put("number", dy.getString("number"));
			otClassifys.add(otclassify);
		});
		return otClassifys;
	}

	/**
	 * 获取所有的行政组织类型
	 *
	 * @param adminOrgTypeIds 行政组织类型Ids
	 * @return 行政组织类型Id和名称的集合
	 */
	public static List<JSONObject> getAdminOrgTypes(final Collection<Long> adminOrgTypeIds) {
		// Types must be in status "C", with enable either "1" or "0", so disabled types are
		// included. With ids, those ids are returned. Without ids: all-org permission returns
		// every such type; otherwise the base-data filter of each default org collects type ids,
		// which are queried again as one set. The result is empty when the user has no default
		// orgs.
		final HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_adminorgtype");
		final QFilter filter = new QFilter("status", QCP.equals, "C");
		final QFilter enableFilter = new QFilter("enable", QCP.in, Arrays.asList("1", "0"));
		filter.and(enableFilter);
		final List<DynamicObject> dynamicObjects = new ArrayList<>();
		if (!CollectionUtils.isEmpty(adminOrgTypeIds)) {
			final QFilter idFilter = new QFilter("id", QCP.in, adminOrgTypeIds);
			filter.and(idFilter);
			DynamicObject[] objects = helper.query(new QFilter[]{filter});
			dynamicObjects.addAll(Arrays.asList(objects));
		} else {
			HasPermOrgResult permOrg = OrgPermHelper.getHRPermOrg();
			if (!permOrg.hasAllOrgPerm()) {
				if (!CollectionUtils.isEmpty(OrgChartServiceHelper.getDefaultOrg())) {
					Set<Long> adminOrgTypeIdSet = new HashSet<>();
					OrgChartServiceHelper.getDefaultOrg().forEach(orgId -> {
						final QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("haos_adminorgtype", orgId);
						DynamicObject[] query = helper.query(new QFilter[]{filter, orgFilter});
						Stream.of(query)
								.forEach(dy -> adminOrgTypeIdSet.add(dy.getLong("id")));
					});
					final QFilter idFilter = new QFilter("id", QCP.in, adminOrgTypeIdSet);
					final DynamicObject[] allAdminOrgType = helper.query(new QFilter[]{filter,idFilter});
					dynamicObjects.addAll(Arrays.asList(allAdminOrgType));
				}
			} else {
				// 全公司权限
				DynamicObject[] objects = helper.query(new QFilter[]{filter});
				dynamicObjects.addAll(Arrays.asList(objects));
			}
		}
		final List<JSONObject> adminOrgTypes = new ArrayList<>();
		dynamicObjects.forEach(dy -> {
			final JSONObject adminOrgType = new JSONObject();
			adminOrgType.put("id", dy.getString("id"));
			adminOrgType.put("name", dy.getString("name"));
			adminOrgType.put("number", dy.getString("number"));
			adminOrgTypes.add(adminOrgType);
		});
		return adminOrgTypes;
	}

	/**
	 * 获取所有的合作关系类型
	 *
	 * @param coopRelTypeIds 合作关系类型Ids
	 * @return 合作关系类型集合
	 */
	public static List<JSONObject> getCoopRelTypes(final Collection<Long> coopRelTypeIds) {
		// Both enabled and disabled types are returned; the id filter applies only to a non-empty
		// collection.
		final HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_teamcoopreltype");
		final QFilter filter = new QFilter("enable", QCP.in, Arrays.asList("1", "0"));
		if (!CollectionUtils.isEmpty(coopRelTypeIds)) {
			final QFilter idFilter = new QFilter("id", QCP.in, coopRelTypeIds);
			filter.and(idFilter);
		}
		final DynamicObject[] dynamicObjects = helper.query(filter.toArray());
		final List<JSONObject> cooprelTypes = new ArrayList<>();
		Stream.of(dynamicObjects).forEach(dy -> {
			final JSONObject adminOrgType = new JSONObject();
			adminOrgType.put("id", dy.getString("id"));
			adminOrgType.put("name", dy.getString("name"));
			adminOrgType.put("number", dy.getString("number"));
			cooprelTypes.add(adminOrgType);
		});
		return cooprelTypes;
	}

	/**
	 * 根据组织Ids获取组织类型Ids
	 *
	 * @param orgIds 组织Ids
	 * @return 行政组织类型Ids
	 */
	public static List<String> getAdminOrgTypeIds(final List<Long> orgIds) {
		// Returns the ids of getAdminOrgTypes with no id filter, so the result follows the current
		// user's org permission.
		return getAdminOrgTypes(null).stream().map(dy -> dy.getString("id")).collect(Collectors.toList());
	}

	/**
	 * 根据组织架构版本获取所属主管理组织的行政组织类型
	 *
	 * @param treeViewCollection 组织架构版本集合
	 * @param queryDate             查询日期
	 * @return Map 组织架构版本和行政组织类型对
	 */
	public static Map<Long, ChartOrgInfo> getOrgTeamOrgType(final DynamicObjectCollection treeViewCollection,
			Date queryDate) {
		// Maps each team id to its boid, then groups boids by team classify. Only classify "1010"
		// produces ChartOrgInfo entries. Teams of any other classify get none, and wrapTreeNode
		// gives them default values.
		final Map<Long, ChartOrgInfo> orgTeamIdOrgTypeMap = new HashMap<>();
		final Map<Long, Long> orgTeamIdOrgIdMap = new HashMap<>();
		for (DynamicObject dynamicObject : treeViewCollection) {
			orgTeamIdOrgIdMap.put(dynamicObject.getLong("orgteam.id"), dynamicObject.getLong("orgteam.boid"));
		}

		final Map<String, Set<Long>> otClassifyIdBoIds = treeViewCollection.stream()
				.collect(Collectors.groupingBy(dy -> dy.getString("orgteam.otclassify"),
						Collectors.mapping(dy2 -> dy2.getLong("orgteam.boid"), Collectors.toSet())));

		otClassifyIdBoIds.forEach((otClassifyId, orgBoIds) -> {
			// "1020", "1030" and any unlisted classify add nothing.
			switch (otClassifyId) {
				case "1010":
					final Map<Long, ChartOrgInfo> adminOrgInfo =
							getAdminOrgInfo(queryDate, orgTeamIdOrgIdMap, orgBoIds);
					orgTeamIdOrgTypeMap.putAll(adminOrgInfo);
					break;
				case "1020":
					break;
				case "1030":
					break;
				default:
					break;
			}
		});
		return orgTeamIdOrgTypeMap;
	}

	/**
	 * 获取行政组织的信息
	 *
	 * @param datefield        业务有效期
	 * @param orgTeamIdOrgIdMap 组织架构Id和组织架构版本Id对
	 * @param orgBoIds        行政组织Ids
	 * @return Map 行政组织版本和行政组织类型的Ids对
	 */
	private static Map<Long, ChartOrgInfo> getAdminOrgInfo(final Date datefield,
			final Map<Long, Long> orgTeamIdOrgIdMap, final Set<Long> orgBoIds) {
		// The same date filter instance serves two queries: detail rows and sort codes.
		// getAdminOrgInfo walks the whole team→boid map, but only boids with a detail row produce
		// an entry. Without a sort code the index stays unset, and wrapTreeNode turns it into 0.
		final QFilter datefieldFilter = getBaseCommonFilterWithDate(datefield);
		final Map<Long, DynamicObject> orgIdOrgTypeMap = getAdminOrgBaseInfo(orgBoIds, datefieldFilter);

		// 获取行政组织的排序
		final Map<Long, DynamicObject> orgIdOrgSortCodeMap = getAdminOrgSortInfo(orgBoIds, datefieldFilter);

		final Map<Long, ChartOrgInfo> orgTeamIdOrgTypeMap = new HashMap<>();
		orgTeamIdOrgIdMap.forEach((orgTeamId, orgId) -> {
			final DynamicObject orgType = orgIdOrgTypeMap.get(orgId);
			final ChartOrgInfo chartOrgInfo = new ChartOrgInfo();
			if (orgType != null) {
				chartOrgInfo.setId(orgId + "");
				chartOrgInfo.setName(orgType.getString("name"));
				chartOrgInfo.setNumber(orgType.getString("number"));
				chartOrgInfo.setOrgType(orgType.getString("adminorgtype"));
				final DynamicObject orgSortCode = orgIdOrgSortCodeMap.get(orgId);
				if (orgSortCode != null) {
					chartOrgInfo.setIndex(orgSortCode.getLong("index"));
				}
				orgTeamIdOrgTypeMap.put(orgTeamId, chartOrgInfo);
			}
		});
		return orgTeamIdOrgTypeMap;
	}

	/**
	 * One sort-code row per admin org is kept; if several are valid on the date, the last one read
	 * wins.
	 */
	private static Map<Long, DynamicObject> getAdminOrgSortInfo(final Set<Long> orgBoIds,
			final QFilter queryDateFilter) {
		if (CollectionUtils.isEmpty(orgBoIds)) {
			return new HashMap<>();
		}
		final String orgSortCodeFields = "id,index,adminorg";
		final QFilter adminOrgIdFilter = new QFilter("adminorg.id", QCP.in, orgBoIds);
		final DynamicObjectCollection orgSortCodes = HRBaseDaoFactory.getInstance("haos_orgsortcode")
				.queryColl(orgSortCodeFields, new QFilter[]{adminOrgIdFilter, queryDateFilter}, null);
		final Map<Long, DynamicObject> orgIdOrgSortCodeMap = new HashMap<>();
		if (!CollectionUtils.isEmpty(orgSortCodes)) {
			for (DynamicObject orgSortCode : orgSortCodes) {
				orgIdOrgSortCodeMap.put(orgSortCode.getLong("adminorg"), orgSortCode);
			}
		}
		return orgIdOrgSortCodeMap;
	}

	/**
	 * Detail rows are keyed by boid; when several are valid on the date, the last one read wins.
	 */
	private static Map<Long, DynamicObject> getAdminOrgBaseInfo(final Set<Long> orgBoIds,
			final QFilter queryDateFilter) {
		if (CollectionUtils.isEmpty(orgBoIds)) {
			return new HashMap<>();
		}
		final QFilter orgIdFilter = new QFilter("boid", QCP.in, orgBoIds);
		final String selectFields = "id,boid,name,number,adminorgtype";
		final DynamicObjectCollection dynamicObjects = HRBaseDaoFactory.getInstance("haos_adminorgdetail")
				.queryColl(selectFields, new QFilter[]{orgIdFilter, queryDateFilter}, null);
		final Map<Long, DynamicObject> orgIdOrgTypeMap = new HashMap<>();
		if (!CollectionUtils.isEmpty(dynamicObjects)) {
			for (DynamicObject dynamicObject : dynamicObjects) {
				orgIdOrgTypeMap.put(dynamicObject.getLong("boid"), dynamicObject);
			}
		}
		return orgIdOrgTypeMap;
	}


	/**
	 * 广度优先寻找具备点权限的组织
	 *
	 * @return 第一个出现的具备组织权限的节点（包括根节点），含有点权限的子组织, 主管理组织有置顶的权限
	 */
	public static OrgChartTreeNode findFirstPermOrgNode(final OrgChartTreeNode rootNode,
			final List<Long> permOrgIds, final List<String> orgIds, final boolean hasAllOrgPerm) {
		// Tests the root, then all direct children, then recurses into each child in order. The
		// first level below the root is therefore searched breadth-first, and deeper levels
		// depth-first. With all-org permission a node matches when its org is in orgIds; otherwise
		// its numeric boid must also be in permOrgIds. The result is null when nothing matches.
		if (rootNode == null) {
			return null;
		}
		if (hasAllOrgPerm) {
			if(orgIds.contains(rootNode.getOrg())) {
				return rootNode;
			}
		}else {
			if (permOrgIds.contains(Long.parseLong(rootNode.getBoid())) && orgIds.contains(rootNode.getOrg())) {
				return rootNode;
			}
		}
		if (!CollectionUtils.isEmpty(rootNode.getChildren())) {
			for (final TreeNode node : rootNode.getChildren()) {
				OrgChartTreeNode treeNode = (OrgChartTreeNode) node;
				if (hasAllOrgPerm) {
					if (orgIds.contains(treeNode.getOrg())) {
						return treeNode;
					}
				} else {
					if (permOrgIds.contains(Long.parseLong(treeNode.getBoid())) && orgIds.contains(treeNode.getOrg())) {
						return treeNode;
					}
				}
			}
			for (final TreeNode node : rootNode.getChildren()) {
				OrgChartTreeNode treeNode = (OrgChartTreeNode) node;
				final OrgChartTreeNode permOrgNode = findFirstPermOrgNode(treeNode, permOrgIds, orgIds, hasAllOrgPerm);
				if (permOrgNode != null) {
					return permOrgNode;
				}
			}
		}
		return null;
	}

	/**
	 * An operateType of 1 logs a save of a personal style; any other value logs an update. The
	 * application id comes from the form number of the object's own type, and the user comes from
	 * the current request context.
	 */
	public static void addOperateLog(DynamicObject dynamicObject, int operateType) {
		String formId = dynamicObject.getDynamicObjectType().getName();
		String appId = BizAppServiceHelp.getAppIdByFormNum(formId);

		ILogService service = (ILogService) ServiceFactory.getService(ILogService.class);
		AppLogInfo appLogInfo = new AppLogInfo();
		appLogInfo.setUserID(RequestContext.get().getCurrUserId());
		appLogInfo.setBizAppID(appId);
		appLogInfo.setBizObjID(formId);
		if(1 == operateType) {
			appLogInfo
					.setOpName(ResManager.loadKDString("保存", "OrgChartServiceHelper_1", "hrmp-hbp-formplugin", new Object[0]));
			appLogInfo.setOpDescription(ResManager.loadKDString("保存个性化样式", "OrgChartServiceHelper_3", "hrmp-hbp-formplugin", new Object[0]));
		}else {
			appLogInfo
					.setOpName(ResManager.loadKDString("更新", "OrgChartServiceHelper_2", "hrmp-hbp-formplugin", new Object[0]));
			appLogInfo.setOpDescription(ResManager.loadKDString("更新个性化样式", "OrgChartServiceHelper_4", "hrmp-hbp-formplugin", new Object[0]));
		}
		service.addLog(appLogInfo);
	}

	/**
	 * 未初始化组织
	 * @return 根节点
	 */
	public static OrgChartTreeNode getNotInitOrgNode(){
		// Looks for the detail row with the fixed id 100000 and initstatus "2". A placeholder root
		// with NOT_INIT_ROOT_ID is returned only when that row is missing; otherwise the result is
		// null.
		final QFilter orgIdFilter = new QFilter("id", QCP.equals, 100000L);
		final QFilter initStatusFilter = new QFilter("initstatus", QCP.equals, "2");
		final DynamicObject dynamicObject = HRBaseDaoFactory.getInstance("haos_adminorgdetail").queryOne(new QFilter[]{orgIdFilter,initStatusFilter},null);
		if(dynamicObject == null) {
			OrgChartTreeNode treeNode = new OrgChartTreeNode(null, OrgChartConstants.NOT_INIT_ROOT_ID, ResManager.loadKDString("未初始化根组织","OrgChartServiceHelper_5","odc-homs-business"), false);
			return treeNode;
		}
		return null;
	}

	/**
	 * 获取用户的查询方案
	 * @param formId
	 * @param userId
	 * @return
	 */
	public static List<FilterScheme> getScheme(String formId,String userId,boolean isDecode) {
		// Empty form or user id gives an empty list. With isDecode, each scheme's
		// Base64-serialised rows are replaced, on the returned objects themselves, by the first
		// "FieldName" value, which is the text analyzeScheme later parses as JSON. The list is
		// reversed before it is returned.
		if(StringUtils.isEmpty(formId) || StringUtils.isEmpty(userId)) {
			return new ArrayList<>();
		}
		final SchemeQuery schemeQuery = new SchemeQuery();
		List<FilterScheme> filterSchemes = schemeQuery.getScheme(formId, userId);
		if(isDecode) {
			filterSchemes.forEach(filterScheme -> {
				final List<Map<String, List<Object>>> rows = (List<Map<String, List<Object>>>) SerializationUtils.deSerializeFromBase64(filterScheme.getScheme());
				filterScheme.setScheme(rows.get(0).get("FieldName").get(0).toString());
			});
		}
		Collections.reverse(filterSchemes);
		return filterSchemes;
	}

	/**
	 * Loads undecoded schemes and returns the first one flagged as default, in reversed order, or
	 * null.
	 */
	public static FilterScheme getDefaultScheme(String formId,String userId) {
		if(StringUtils.isEmpty(formId) || StringUtils.isEmpty(userId)) {
			return null;
		}
		List<FilterScheme> schemes = getScheme(formId, userId,false);
		if(!CollectionUtils.isEmpty(schemes)) {
			for(FilterScheme filterScheme : schemes) {
				if(filterScheme.isDefault()) {
					return filterScheme;
				}
			}
		}
		return null;
	}

	/**
	 * Decodes the Base64 rows and parses the first "FieldName" value as an OrgChartQueryParam. The
	 * scheme must still be in serialised form, so schemes from getScheme with isDecode true cannot
	 * be passed here.
	 */
	public static OrgChartQueryParam analyzeScheme(FilterScheme filterScheme) {
		if(filterScheme == null) {
			return null;
		}
		String scheme = filterScheme.getScheme();
		final List<Map<String, List<Object>>> rows = (List<Map<String, List<Object>>>) SerializationUtils.deSerializeFromBase64(scheme);
		scheme = rows.get(0).get("FieldName").get(0).toString();
		return JSONObject.parseObject(scheme, OrgChartQueryParam.class);
	}

	/**
	 * 根据根节点id查询节点
	 * @param qFilter
	 * @param rootId
	 * @return
	 */
	public static DynamicObject getRootDynByRootId(QFilter qFilter, Long rootId) {
		// The aliases number and name are the keys wrapTreeNode and getRootTreeNode read. The
		// caller's filter is combined with the boid match, and a single original row is returned.
		final String selectFields =
				"id,orgteam.id,orgteam.number number, orgteam.boid ,orgteam.org,orgteam.name name,orgteam.otclassify,structlongnumber,parentorgteam,isleaf,level";
		final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgstructure");
		final QFilter[] filters = {new QFilter("orgteam.boid", QCP.equals, rootId),qFilter};
		// 找到行政层级所属的组织
		final DynamicObject rootDyn =
				serviceHelper.queryOriginalOne(selectFields, filters);
		return rootDyn;
	}

	/**
	 * 校验方案的正确性
	 * @param schemeSearchChartData
	 * @return
	 */
	public static String checkScheme(SearchChartData schemeSearchChartData,String rootId) {
		// Collects a localised message followed by ";" for each failed check, so an empty string
		// means the scheme passed. A missing root id, or a root whose org is not among the default
		// orgs, reports the query org as missing.
		final QFilter defaultFilter = getDefaultFilter(schemeSearchChartData.getDatefield());
		DynamicObject rootDyn = null;
		if(!StringUtils.isEmpty(rootId)) {
			rootDyn = getRootDynByRootId(defaultFilter, Long.parseLong(rootId));
		}
		StringBuilder sb = new StringBuilder();
		//检查结构图样式
		final QFilter chartStyleIdFilter = new QFilter("id", QCP.in, StringUtils.isEmpty(schemeSearchChartData.getChartStyleId()) ? 0 : Long.parseLong(schemeSearchChartData.getChartStyleId()));
		DynamicObject[] dynamicObjects = queryBaseData("homs_chartstyle", new QFilter[]{chartStyleIdFilter});
		if(ArrayUtils.isEmpty(dynamicObjects)) {
			sb.append(ResManager.loadKDString("结构图样式不存在", "OrgChartServiceHelper_8", "odc-homs-formplugin", new Object[0]));
			sb.append(";");
		}

		//校验查询组织
		if(rootDyn == null || !getDefaultOrg().contains(rootDyn.getLong("orgteam.org"))) {
			sb.append(ResManager.loadKDString("查询组织不存在", "OrgChartServiceHelper_9", "odc-homs-formplugin", new Object[0]));
			sb.append(";");
		}
		//校验个性化样式
		String personalStyleId = schemeSearchChartData.getPersonalStyleId();
		if(HRStringUtils.isNotEmpty(personalStyleId)) {
			// A personal style id of 0 is treated as "none" and is not checked.
			if(Long.parseLong(personalStyleId) != 0) {
				HRBaseServiceHelper helper = new HRBaseServiceHelper("homs_personalstyle");
				boolean exists = helper.isExists(personalStyleId);
				if(!exists) {
					sb.append(ResManager.loadKDString("个性化样式不存在", "OrgChartServiceHelper_6", "odc-homs-formplugin", new Object[0]));
					sb.append(";");
				}
			}
		}
		//校验行政组织类型
		if(!adminOrgTypeIsExist(schemeSearchChartData.getAdminorgtypes())){
			sb.append(ResManager.loadKDString("行政组织类型不存在", "OrgChartServiceHelper_7", "odc-homs-formplugin", new Object[0]));
			sb.append(";");
		}
		//校验主管理组织
		if(!orgIsExist(schemeSearchChartData.getOrgs())) {
			sb.append(ResManager.loadKDString("主管责任单位不存在", "OrgChartServiceHelper_10", "odc-homs-formplugin", new Object[0]));
			sb.append(";");
		}
		return sb.toString();
	}

	/**
	 * 校验组织是否存在
	 * @param orgs
	 * @return
	 */
	private static boolean orgIsExist(List<String> orgs) {
		// isExists over an in-list is true when at least one of the orgs is enabled in view "21";
		// an empty list is false.
		if (!CollectionUtils.isEmpty(orgs)) {
			final List<Long> orgIds = Lists.newArrayListWithExpectedSize(orgs.size());
			orgs.forEach(org -> orgIds.add(Long.valueOf(org)));
			final HRBaseServiceHelper helper = new HRBaseServiceHelper("bos_org_structure");
			final QFilter viewFilter = new QFilter("view.number", QCP.equals, "21");
			final QFilter enableFilter = new QFilter("enable", "=", "1");
			final QFilter orgFilter = new QFilter("org.id", QCP.in, orgIds);
			return helper.isExists(new QFilter[]{viewFilter, enableFilter, orgFilter});
		}
		return false;
	}

	/**
	 * 判断行政类型是否存在
	 * @param adminorgtypes
	 * @return
	 */
	private static boolean adminOrgTypeIsExist(List<String> adminorgtypes) {
		if(CollectionUtils.isEmpty(adminorgtypes)) {
			return false;
		}
		HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_adminorgtype");
		List<Long> adminOrgTypeIds = adminorgtypes.stream().map(Long::parseLong).collect(Collectors.toList());
		QFilter idFilter = new QFilter("id", QCP.in, adminOrgTypeIds);
		DynamicObject[] dynamicObjects = helper.query(new QFilter[]{idFilter});
		// Compares the number of ids with the number of rows found. Example: three ids with three
		// rows gives true, and three ids with two rows gives false. An empty list is false.
		return adminOrgTypeIds.size() <= dynamicObjects.length;
	}

	/**
	 * Keeps the last segment after the final '!'. Example: "A!B!C" gives "C", a string with no '!'
	 * is kept whole, and a trailing '!' gives an empty segment, which is dropped.
	 */
	public static Set<String> getChildStructNumbers(Set<String> childStructLongNumbers) {
		Set<String> childStructNumbers = new HashSet<>();
		if(CollectionUtils.isEmpty(childStructLongNumbers)) {
			return childStructNumbers;
		}
		childStructLongNumbers.forEach(childStructLongNumber -> {
			//获取最后‘！’的索引
			String childStructNumber = childStructLongNumber.substring(childStructLongNumber.lastIndexOf('!')+1);
			if(!StringUtils.isEmpty(childStructNumber)) {
				childStructNumbers.add(childStructNumber);
			}
		});
		return childStructNumbers;
	}

	/**
	 * 根据长编码和层级获取正确的索引字符串
	 */
	public static String buildStructLongNumberByLevel(int level, String structLongNumber){
		// Keeps the first level segments. Example: "A!B!C!D" with level 2 gives "A!B". A level
		// above the segment count returns the input unchanged, and level 0 gives "".
		String[] split = structLongNumber.split("!");
		if(split.length >= level) {
			return String.join("!",Arrays.copyOf(split, level));
		}
		return structLongNumber;
	}

	/**
	 * A filter container bound to the given view and form, using the list filter model.
	 */
	public static FilterContainer getFilterContainer(IFormView view, String formId) {
		final FilterContainer filterContainer = new FilterContainer();
		filterContainer.setFilterModelClassName(ListFilterModel.class.getName());
		filterContainer.setBillFormId(formId);
		filterContainer.setView(view);
		return filterContainer;
	}

	/**
	 * Adds the three permission flags only when isQueryPerm is set, then the current user's
	 * decoded schemes for homs_adminorgchart, the default team classify and the admin-org types
	 * visible to the user.
	 */
	public static Map<String, Object> getInitQueryParams(boolean isQueryPerm) {
		Map<String,Object> result = new HashMap<>();
		if(isQueryPerm) {
			//后台查询权限
			orgChartPermQuery(result);
		}
		final List<FilterScheme> schemes = getScheme("homs_adminorgchart", RequestContext.get().getUserId(),true);
		result.put("schemes",schemes);
		result.put("otclassifys", getOtClassifys(Collections.singleton(OrgChartConstants.DEFAULT_OTCCLASSIFY_ID)));
		result.put("adminOrgTypes", getAdminOrgTypes(null));
		return result;
	}

	public static void orgChartPermQuery(Map<String, Object> result) {
		// Checks three fixed permission items on homs_orgchart for the current user and stores
		// each result as 1 or 0.
		final String appId = BizAppServiceHelp.getAppIdByFormNum("homs_orgchart");
		boolean hasCardEditPerm =  PermissionServiceHelper.hasSpecificPerm(RequestContext.get().getCurrUserId(), "11", appId, "homs_orgchart",
				"0AQ3YJ2LET+U");
		boolean hasChartExportPerm = PermissionServiceHelper.hasSpecificPerm(RequestContext.get().getCurrUserId(), "11", appId, "homs_orgchart",
				"4730fc9f000004ae");
		boolean hasAdminOrgDetailsPerm = PermissionServiceHelper.hasSpecificPerm(RequestContext.get().getCurrUserId(), "11", appId, "homs_orgchart",
				"2IGF5UN0V4EG");
		result.put("hasCardEditPerm",hasCardEditPerm ? 1 : 0);
		result.put("hasChartExportPerm",hasChartExportPerm ? 1 : 0);
		result.put("hasAdminOrgDetailsPerm",hasAdminOrgDetailsPerm ? 1 : 0);
	}

	/**
	 * Only the first coop type id is used, and the list must hold at least one numeric id.
	 * Relations must be valid on the date and pass the base status filter.
	 */
	public static DynamicObjectCollection getAllCoopRelInfos(List<String> coopRelTypes,Date queryDate) {
		final HRBaseServiceHelper coopRelHelper = new HRBaseServiceHelper("haos_orgteamcooprel");
		final QFilter baseCommonFilter = getBaseCommonFilterWithDate(queryDate);
		baseCommonFilter.and(new QFilter("coopreltype", QCP.in, Long.parseLong(coopRelTypes.get(0))));
		return coopRelHelper.queryOriginalCollection(
				"id,org.id,org.org,coopreltype.id,cooporgteam.id",
				new QFilter[]{baseCommonFilter});
	}

	/**
	 * Depth-first walk over the full coop map that fills orgIdCoopOrgIdsMap with each expanded org
	 * and its partners. coopRelNodeIds receives the start id and each expanded org's partners, so
	 * ids can repeat. Example: full map {1:{2,3}, 2:{4}} from 1 gives [1,2,3,2,4,4,3] in some
	 * order, and an expanded map {1:{2,3}, 2:{4}}. Orgs without partners never enter the map and
	 * are added again each time they are reached.
	 */
	public static void findCoopOrgIds(Map<Long, Set<Long>> orgIdCoopOrgIdsAllMap, Map<Long, Set<Long>> orgIdCoopOrgIdsMap, List<Long> coopRelNodeIds, long startNodeId) {
		Set<Long> coopOrgIds = orgIdCoopOrgIdsAllMap.get(startNodeId);
		coopRelNodeIds.add(startNodeId);
		if(!CollectionUtils.isEmpty(coopOrgIds)) {
			// Organisations already in orgIdCoopOrgIdsMap were expanded before and are not revisited.
			coopRelNodeIds.addAll(orgIdCoopOrgIdsAllMap.get(startNodeId));
			orgIdCoopOrgIdsMap.put(startNodeId, coopOrgIds);
			for (Long coopRelNodeId : coopOrgIds) {
				if (!orgIdCoopOrgIdsMap.containsKey(coopRelNodeId)) {
					findCoopOrgIds(orgIdCoopOrgIdsAllMap, orgIdCoopOrgIdsMap, coopRelNodeIds,coopRelNodeId);
				}
			}
		}
	}

	public static void buildCoopRelOrgTreeNode(Map<Long, Set<Long>> orgIdCoopOrgIdsMap,
	                                           Map<Long, ChartOrgInfo> orgTeamIdOrgTypeMap,
	                                           Map<Long, DynamicObject> orgIdOrgMap, OrgChartTreeNode rootNode
			, List<OrgChartTreeNode> orgChartTreeNodes) {
		// Builds a fresh node, through wrapTreeNode, for each partner with a loaded row, sets its
		// parent id, and appends it both to the flat list and to the children. It then recurses.
		// Partners without a row are skipped. The new child list replaces any existing one.
		// Because the entry is put back at the end, the caller's map holds the same entries on
		// return.
		long rootId = Long.parseLong(rootNode.getId());
		// The organisation is out of the map while its subtree is built, so a cooperation cycle stops there.
		Set<Long> coopOrgIds = orgIdCoopOrgIdsMap.remove(rootId);
		if (!CollectionUtils.isEmpty(coopOrgIds)) {
			List<TreeNode> children = new ArrayList<>();
			for (Long coopOrgId : coopOrgIds) {
				DynamicObject dynamicObject = orgIdOrgMap.get(coopOrgId);
				if(dynamicObject != null) {
					OrgChartTreeNode treeNode = wrapTreeNode(dynamicObject, orgTeamIdOrgTypeMap);
					treeNode.setParentid(rootNode.getId() + "");
					orgChartTreeNodes.add(treeNode);
					children.add(treeNode);
					buildCoopRelOrgTreeNode(orgIdCoopOrgIdsMap, orgTeamIdOrgTypeMap, orgIdOrgMap, treeNode, orgChartTreeNodes);
				}
			}
			rootNode.setChildren(children);
			orgIdCoopOrgIdsMap.put(rootId, coopOrgIds);
		}
	}

	public static int calculateLevel(OrgChartTreeNode rootNode) {
		// Level-by-level breadth-first count of the tree's depth: a lone root gives 1, and null
		// children are ignored.
		Queue<TreeNode> queue = new LinkedList<>();
		queue.offer(rootNode);
		int level = 0;
		while (!queue.isEmpty()) {
			int count = queue.size();
			while(count-- > 0) {
				TreeNode poll = queue.poll();
				if(!CollectionUtils.isEmpty(poll.getChildren())) {
					for(TreeNode child : poll.getChildren()) {
						if(child != null) {
							queue.offer(child);
						}
					}
				}
			}
			level++;
		}
		return level;
	}

	/**
	 * Returns every enabled org in view "21", or an empty list when there is none.
	 */
	public static List<Long> getOrgIds() {
		List<Long> orgIds = new ArrayList<>();
		final HRBaseServiceHelper helper = new HRBaseServiceHelper("bos_org_structure");
		final QFilter viewFilter = new QFilter("view.number", "=", "21");
		final QFilter enableFilter = new QFilter("enable", "=", "1");
		final DynamicObject[] dys = helper.query("id,org", new QFilter[]{viewFilter, enableFilter});
		if(dys != null && dys.length > 0) {
			orgIds = Arrays.stream(dys).map(dy -> dy.getLong("org.id")).collect(Collectors.toList());
		}
		return orgIds;
	}

	/**
	 * Ancestors come back nearest first, so the result is the closest ancestor long number whose
	 * org is already a node in treeModel. Example: target "A!B!C" checks "A!B" before "A". The
	 * target itself is never checked, and null means no ancestor is in the tree.
	 */
	public static String findTopParentStructLongNumber(String targetStructLongNumber, ITreeModel treeModel,QFilter qFilter){
		final List<String> allParentStructLongNumbers = getAllParentStructLongNumbers(targetStructLongNumber);
		final String selectStructFields =
				"id,orgteam.id,orgteam.number,orgteam.boid ,orgteam.org, structlongnumber, parentorgteam,orgteam.name name,orgteam.otclassify, isleaf,level";
		final IHRBaseDao structInstance = HRBaseDaoFactory.getInstance("haos_adminorgstructure");
		final QFilter orgTeamIdFilter = new QFilter("structlongnumber", "in", allParentStructLongNumbers);
		final DynamicObjectCollection belongAdminOrgStructCollection = structInstance.queryColl(selectStructFields,
				new QFilter[]{orgTeamIdFilter,qFilter}, null);
		Map<String, DynamicObject> structlongnumberOrgMap = new HashMap<>();
		belongAdminOrgStructCollection.forEach(dy1 -> {
			structlongnumberOrgMap.put(dy1.getString("structlongnumber"), dy1);
		});
		for(int i=0; i < allParentStructLongNumbers.size(); i++) {
			String structlongnumber = allParentStructLongNumbers.get(i);
			DynamicObject dy = structlongnumberOrgMap.get(structlongnumber);
			if(dy != null){
				String orgId = dy.getString("orgteam.boid");
				TreeNode treeNode = treeModel.getRoot().getTreeNode(orgId);
				if(treeNode != null) {
					return structlongnumber;
				}
			}
		}
		return null;
	}

	public static List<String> getAllParentStructLongNumbers(String structLongNumber) {
		List<String> allParentStructLongNumbers = Lists.newArrayListWithCapacity(15);
		// Strips the last segment while a '!' appears after position 0. Example: "A!B!C" gives
		// ["A!B","A"]. A string without '!' gives an empty list.
		while (structLongNumber.indexOf("!") > 0) {
			int lastIndex = structLongNumber.lastIndexOf("!");
			structLongNumber = structLongNumber.substring(0,lastIndex);
			allParentStructLongNumbers.add(structLongNumber);
		}
		return allParentStructLongNumbers;
	}

	/**
	 * Counts children per parent id. Both the child struct row and its team must be current,
	 * enabled, initialised and valid on the date. Classify ids are inlined, and parent ids are
	 * bound as placeholders. An empty parent set adds no parent filter, so every parent is
	 * counted.
	 */
	public static String getOrgChildCountSql(Date queryDate, Set<Long> parentIds, List<Long> otClassifyIds) {
		final StringBuilder sb = new StringBuilder();
		// This join uses t2.fboid, unlike getQueryLevelsSql, which joins on t2.fid.
		sb.append("SELECT  t1.fparentid,count(*)as orgcount from t_haos_orgteamstruct t1  \n" +
				"LEFT JOIN t_haos_orgteam t2 on t1.forgteamid=t2.fboid where  t1.fiscurrentversion='0' and t1.finitstatus='2' and t1.fenable='1' and t1.fdatastatus in ('1','2') ");
		final String dateStr = HRDateTimeUtils.format(queryDate, "yyyy-MM-dd HH:mm:ss");
		sb.append(" and t1.fbsed <= '").append(dateStr).append("' and   t1.fbsled >= '").append(dateStr)
				.append("'");
		sb.append(" and t2.fiscurrentversion='0' and t2.finitstatus='2' and t2.fenable='1' " +
				"and t2.fdatastatus in ('1','2') ");
		sb.append(" and t2.fbsed <= '").append(dateStr).append("' and   t2.fbsled >= '").append(dateStr)
				.append("'");
		if(!CollectionUtils.isEmpty(otClassifyIds)) {
			sb.append(" and t2.fotclassify in (");
			for (int i = 0; i < otClassifyIds.size(); i++) {
				sb.append(otClassifyIds.get(i));
				if (i < otClassifyIds.size() - 1) {
					sb.append(',');
				}
			}
			sb.append(')');
		}
		if(!CollectionUtils.isEmpty(parentIds)) {
			sb.append(" and t1.fparentid in (");
			for(int i = 0; i < parentIds.size(); i++) {
				sb.append('?');
				if(i < parentIds.size() - 1) {
					sb.append(',');
				}
			}
			sb.append(')');
		}
		sb.append(" GROUP BY t1.fparentid");
		return sb.toString();
	}

	/**
	 * Keys are parent ids as strings so they match node boids; parents with no counted child are
	 * absent. parentIds must be non-null.
	 */
	public static Map<String, Long> queryOrgChildCount(Date queryDate, Set<Long> parentIds, List<Long> otClassifyIds) {
		String orgChildCountSql = getOrgChildCountSql(queryDate, parentIds,otClassifyIds);
		Map<String,Long> parentIdChildCountMap = Maps.newHashMapWithExpectedSize(parentIds.size());
		try (final DataSet rs =
					 HRDBUtil.queryDataSet("queryOrgChildCount", new DBRoute("haos"), orgChildCountSql, parentIds.toArray(new Long[0]))) {
			while (rs.hasNext()) {
				final Row data = rs.next();
				final Long orgcount = data.getLong("orgcount");
				final Long parentId = data.getLong("fparentid");
				parentIdChildCountMap.put(String.valueOf(parentId), orgcount);
			}
		}
		return parentIdChildCountMap;
	}

	public static void setSimpleDataForCustomControl(String dataFlag,Map<String, Object> data,CustomControl customcontrol) {
		// Shorthand for a success payload: code "200" with an empty error message.
		setSimpleDataForCustomControl(dataFlag, data, customcontrol, "200", "");
	}

	public static void setSimpleDataForCustomControl(String dataFlag,Map<String, Object> data,CustomControl customcontrol, String code, String errorMessage) {
		// Writes the flag, code, message and current time in milliseconds into the caller's map,
		// then hands the same map to the control.
		data.put("orgChart",dataFlag);
		data.put("code", code);
		data.put("errorMessage", errorMessage);
		data.put("time", System.currentTimeMillis());
		customcontrol.setData(data);
	}

	/**
	 * The date counts as changed when the calendar day differs or either date is null. The orgs
	 * count as changed when the new list is empty, lacks an old id, or differs in size. Example:
	 * new [1,2] and old [2,1] are unchanged, while new [1,3] and old [1,2] are changed.
	 */
	public static boolean coreQueryConditionIsChange(Date newDate,Date oldDate,List<String> newOrgIds,List<String> oldOrgIds){
		boolean dateChanged = !OrgChartServiceHelper.isEquals(newDate, oldDate);
		boolean orgsChanged = CollectionUtils.isEmpty(newOrgIds) || !newOrgIds.containsAll(oldOrgIds) || newOrgIds.size() != oldOrgIds.size();
		return dateChanged || orgsChanged;
	}
}
