/*
 * Tree-list plugin that shows the admin-org tree stored in homs_orgdiffstruct and filters the list
 * on the right by the node the user clicks. The root comes from a fixed admin-org id. Children are
 * loaded lazily by parent id. Siblings and search hits are reordered by org number through a
 * second query. What the user may see is worked out once from OrgDiffPermHelper, kept in
 * permOrgResultWithSub, and reused by child loading and list filtering. Changing the
 * chkincludechild checkbox re-clicks the current node so the list filter is rebuilt.
 */
package kd.hr.homs.formplugin.web.orgdifftemp;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.dao.factory.HRBaseDaoFactory;
import kd.hr.hbp.business.servicehelper.org.TreeTemplateHelper;
import kd.hr.hbp.business.servicehelper.org.util.OrgTreeUtils;
import kd.hr.hbp.common.constants.org.OrgTreeSearchParam;
import kd.hr.hbp.common.model.AuthorizedOrgResultWithSub;
import kd.hr.hbp.common.model.OrgSubInfo;
import kd.hr.hbp.common.util.org.model.OrgTreeModel;
import kd.hr.hbp.formplugin.web.org.template.TreeListTemplateBase;
import kd.hr.homs.business.service.batcheffect.util.TimeLogger;
import kd.hr.homs.business.service.utils.OrgDiffPermHelper;

public class OrgDiffTreeList extends TreeListTemplateBase {

	/**
	 * Sort key for sibling and search rows: the field aliased "number" in the sort queries below,
	 * also passed to the history-tree search.
	 */
	private static String SUB_TREE_ORDER_BY = "number";

	/**
	 * The node id field, parent field and struct-number property all point at the adminorg
	 * reference, so tree ids are admin-org business ids. queryHisTreeDateCount is later handed to
	 * getHisTreeSearchDynCol.
	 */
	public OrgDiffTreeList() {
		super(new OrgTreeModel("homs_orgdiffstruct", "homs_orgdifftemp", Boolean.FALSE, Boolean.TRUE, Boolean.FALSE),
				"adminOrg", "parentorg", "adminorg.id");
		orgStructNumberProperty = "adminorg.structnumber";
		queryHisTreeDateCount = 8;
	}

	@Override
	protected DynamicObject getRootDynByRootId() {
		// Both id and boid are aliased to adminorg.id, so the root node id and its data hold the
		// same business id.
		return HRBaseDaoFactory.getInstance(getEntityName()).queryOriginalOne(
				"adminorg.id id, adminorg.id boid, adminorg.name name, structlongnumber, adminorg.enable enable", new QFilter("adminorg.id", "=", 100000L).toArray());
	}

	@Override
	protected DynamicObject getRootNodeDyn() {
		return getCurTreeRootNodeDyn("adminorg.id id, adminorg.id boid,"
				+ "adminorg.name name, structlongnumber, adminorg.enable enable");
	}

    @Override
    public DynamicObject getCurVerTreeNodeDynInPerm(QFilter structLongNumberAndSubFilter, QFilter commonFilter) {
        // A null filter means the user has no permitted structure. An unsaved haos_adminorgstruct
        // object is returned carrying only a localized name, and it stands in as the root.
        if (structLongNumberAndSubFilter == null) {
            DynamicObject virtualRoot = new DynamicObject(MetadataServiceHelper.getDataEntityType("haos_adminorgstruct"));
            virtualRoot.set("name",
                    ResManager.loadKDString("未分配数据范围", "OrgDiffTreeList_1", "odc-homs-formplugin", new Object[0]));
            return virtualRoot;
        }
        return TreeTemplateHelper.getCurTreeRootNodeDynamicObj(getEntityName(),
                "adminorg.id id, adminorg.id boid, adminorg.name name, structlongnumber, adminorg.enable enable",
                structLongNumberAndSubFilter, commonFilter);

    }

	@Override
	public Long getCurNodeIdByRowClick(ListRowClickEvent evt) {
		// The list primary key is taken as the node id; a non-numeric key makes Long.valueOf throw
		// NumberFormatException.
		return Long.valueOf(evt.getCurrentListSelectedRow().getPrimaryKeyValue().toString());
	}

	@Override
	protected DynamicObjectCollection queryCurTreeViewDynamicCollection(QFilter[] qFilters) {
		//根据编码排序
		DynamicObjectCollection dynCol = HRBaseDaoFactory
				.getInstance(getEntityName()).queryColl(
				"adminorg.id id, adminorg.id boid, adminorg.name name, parentorg.id parentorg, structlongnumber, isleaf, adminorg.enable enable",
				qFilters, null);
		if (dynCol == null) {
			return null;
		}
		// Keyed by admin-org id so the number-sorted rows can be mapped back to tree rows; a
		// repeated boid makes toMap throw IllegalStateException.
		Map<Long, DynamicObject> dynBoMap = dynCol.stream().collect(Collectors.toMap(dyn -> dyn.getLong("boid"), dyn -> dyn));
		QFilter sortCodeAdminOrgFilter = new QFilter("adminorg.id", "in", dynBoMap.keySet());
		// A second query fetches each org's number so the tree rows can be ordered by org number
		// rather than by the order the first query returns.
		DynamicObjectCollection sortCodeCol = HRBaseDaoFactory.getInstance("homs_orgdiffstruct")
				.queryColl("id,adminorg.id orgId, adminorg.number number",
						new QFilter[]{sortCodeAdminOrgFilter, getDataStatusAndBSedFilter()}, null);
		OrgTreeUtils.sortDynColsOrderBys(sortCodeCol, SUB_TREE_ORDER_BY);

		DynamicObjectCollection retDynCol = new DynamicObjectCollection();
		// Rebuilds the result in number order, and rows with no match in sortCodeCol are dropped.
		// Example: tree rows A (number 02) and B (number 01) come back as B, A.
		for (DynamicObject dyn : sortCodeCol) {
			long orgId = dyn.getLong("orgId");
			DynamicObject treeNodeDyn = dynBoMap.get(orgId);
			if (treeNodeDyn != null) {
				retDynCol.add(treeNodeDyn);
			}
		}
		return retDynCol;
	}

	@Override
	protected DynamicObjectCollection getCurChildDynCol(Set<Long> orgBoIdSet) {
		//加载子节点的条件
		AuthorizedOrgResultWithSub permOrgResultWithSub = getPermOrgResultWithSub();
		QFilter structLongNumberAndSubFilter = null;
		// A permission restriction is added only when the model filters by permission and the user
		// lacks all-org rights; otherwise the third array entry stays null.
		if (orgTreeModel.isFilterTreePerm() && !permOrgResultWithSub.isHasAllOrgPerm()) {
			structLongNumberAndSubFilter = TreeTemplateHelper.
					getOrgAndSubInPermFilter(permOrgResultWithSub, "adminorg.id");
		}
		// Loads one level of children: rows whose parent is in the given set, with only the fields
		// needed to build child nodes.
		QFilter parentBoIdFilter = new QFilter("parentorg", "in", orgBoIdSet);
		QFilter[] qFilters = new QFilter[]{getDataStatusAndBSedFilter(), parentBoIdFilter, structLongNumberAndSubFilter};
		return HRBaseDaoFactory.getInstance(getEntityName())
				.queryColl("structlongnumber, isleaf,adminorg.id boid, parentorg.id parentorg", qFilters, null);
	}

	@Override
	protected List<String> getAllPermissionStructLongNumbers() {
		// Returns every long number in the entity that passes commonQFilter (status "C" and not
		// frozen), with no per-user restriction.
		DynamicObjectCollection collection = HRBaseDaoFactory.getInstance(getEntityName())
				.queryColl("structlongnumber", new QFilter[]{commonQFilter()}, null);
		return collection.stream().map(dynamicObject -> dynamicObject.getString("structlongnumber")).collect(Collectors.toList());
	}

	@Override
	protected void queryTreeNodeChildrenByStructNumbers(OrgTreeSearchParam searchParam, List<String> structNumbers, TreeNode node) {
        // With an empty list, nothing is queried and the node is left unchanged.
        if (!structNumbers.isEmpty()) {
            String selectFields = "adminorg.id, adminorg.id boid, parentorg.id parentorg, structlongnumber, isleaf";
            QFilter numberFilter = new QFilter(orgStructNumberProperty, "in", structNumbers);
            DynamicObjectCollection retDynCol = HRBaseDaoFactory.getInstance(getEntityName())
                    .queryColl(selectFields, new QFilter[]{getDataStatusAndBSedFilter(), numberFilter}, (String) null);
            // Rows are sorted by long number and given leaf flags before the helper attaches them
            // under the node.
            OrgTreeUtils.sortDynColsOrderBys(retDynCol, "structlongnumber");
            setOrgLeaf(retDynCol, "parentorg");
            TreeTemplateHelper.lazyCurTreeNodeChildren(retDynCol, searchParam, node, "adminorg.id", "parentorg.id");
        }
	}

	@Override
	protected QFilter getSearchTreeStructFilter() {
		List<String> structLongNumbers = getOrgStructLongNumberByPermOrg();
		// With no permitted long numbers, a null filter is returned and the search has no
		// structure restriction.
		if (null == structLongNumbers || structLongNumbers.size() == 0){
			return null;
		}
		// Widens the permitted long numbers to all their sub-structure numbers under the current
		// root's long number.
		List<String> allSubStructNumbers =
				OrgTreeUtils.getAllSubStructNumbers(getRootNode().getLongNumber(), structLongNumbers, true);
		return new QFilter("adminorg.structnumber", "in", allSubStructNumbers);
	}

	@Override
	protected List<String> getSearchTreeStructNumberList() {
		List<String> structLongNumbers = getOrgStructLongNumberByPermOrg();
		if (null == structLongNumbers || structLongNumbers.size() == 0) {
			return null;
		}
		// Same expansion as getSearchTreeStructFilter, but the raw number list is returned instead
		// of a filter.
		return OrgTreeUtils.getAllSubStructNumbers(getRootNode().getLongNumber(), structLongNumbers, true);
	}

	@Override
	protected List<TreeNode> searchCurTreeNode(String searchText, QFilter structFilter) {
		List<TreeNode> treeNodes = Lists.newArrayListWithCapacity(16);
		// The match is a substring match on the org name; the structure filter and the tree filter
		// narrow the hits further.
		QFilter nameFilter = new QFilter("adminorg.name", "like", "%" + searchText + "%");
		QFilter[] filters = new QFilter[]{nameFilter, structFilter, getOrgTreeFilter()};
		DynamicObjectCollection dynCol = HRBaseDaoFactory.getInstance(getEntityName()).
				queryColl("adminorg.id id, adminorg.id boid, adminorg.name name, parentorg.id parentorg, structlongnumber, isleaf, adminorg.enable enable", filters, null);
		if (dynCol != null) {
			setOrgLeaf(dynCol, "parentorg");
			Map<Long, DynamicObject> dynBoMap = dynCol.stream().collect(Collectors.toMap(dyn -> dyn.getLong("boid"), dyn -> dyn));
			QFilter sortCodeAdminOrgFilter = new QFilter("adminorg.id", "in", dynBoMap.keySet());
			// Search hits are reordered by org number in the same way as
			// queryCurTreeViewDynamicCollection, dropping hits with no number row.
			DynamicObjectCollection sortCodeCol = HRBaseDaoFactory.getInstance("homs_orgdiffstruct")
					.queryColl("id,adminorg.id orgId, adminorg.number number",
							new QFilter[]{sortCodeAdminOrgFilter, getDataStatusAndBSedFilter()}, null);
			OrgTreeUtils.sortDynColsOrderBys(sortCodeCol, SUB_TREE_ORDER_BY);
			List<DynamicObject> dynColList = new ArrayList<>();
			for (DynamicObject dyn : sortCodeCol) {
				long orgId = dyn.getLong("orgId");
				DynamicObject treeNodeDyn = dynBoMap.get(orgId);
				if (treeNodeDyn != null) {
					dynColList.add(treeNodeDyn);
				}
			}
		// Each node gets parent id, own id, name, long number, and the boid string as data, in
		// sorted order.
		dynColList.forEach(dynamicObject ->  {
			String orgId = dynamicObject.getString("id");
			TreeNode treeNode = new TreeNode(dynamicObject.getString("parentorg"), orgId,
					dynamicObject.getString("name"));
			treeNode.setLongNumber(dynamicObject.getString("structlongnumber"));
			treeNode.setData(dynamicObject.getString("boid"));
			treeNodes.add(treeNode);
		});
		}
		return treeNodes;
	}

	@Override
	public List<TreeNode> getSearchNodesBySearchId(Long searchIdVal) {
		List<TreeNode> treeNodes = new ArrayList<>(16);
		// A null id or an org that is missing or frozen yields an empty list.
		if (null == searchIdVal) {
			return treeNodes;
		}
		DynamicObject orgMainDyn = HRBaseDaoFactory.getInstance(orgTreeModel.getMainEntityName())
				.queryOriginalOne("id, id boid", new QFilter[]{new QFilter("id", "=", searchIdVal),
						getOrgEnableFilter(),
						getDataStatusAndBSedFilter()});
		if (orgMainDyn == null) {
			return treeNodes;
		}
		QFilter orgIdFilter = new QFilter("adminorg.id", "=", orgMainDyn.getLong("boid"));
		// For the current tree, the helper builds the node path from this admin org. Otherwise the
		// history search is used with the configured date count and number ordering.
		if (!orgTreeModel.isHisTree()) {
			QFilter[] filters = new QFilter[] { orgIdFilter, getDataStatusAndBSedFilter(), getOrgEnableFilter()};
			TreeTemplateHelper.assemblyCurTreeSearchNodes(treeNodes, getEntityName(),
					"adminorg.id id, adminorg.id boid, adminorg.name name, parentorg.id parentorg, structlongnumber, isleaf, adminorg.enable enable",
					"parentorg", filters, null);
			return treeNodes;
		}
		return getHisTreeSearchDynCol(searchIdVal, "parentorg", queryHisTreeDateCount, SUB_TREE_ORDER_BY);
	}

	@Override
	protected QFilter getOrgEnableFilter() {
		// An org counts as enabled when its isfreeze flag equals "0".
		return new QFilter("adminorg.isfreeze", "=", "0");
	}

	/**
	 * 属性值变更接口
	 *
	 * @param changedArgs 变更属性参数
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs changedArgs) {
		String propertyName = changedArgs.getProperty().getName();
		// 监听字段值变更事件
		// 刷新树
		if ("chkincludechild".equals(propertyName)) {
			Object currentNodeId = getTreeModel().getCurrentNodeId();
			// With no current node, toggling the checkbox does nothing. Otherwise the current node
			// is clicked again so buildNodeClickFilter reruns with the new include-child value.
			if (StringUtils.isNotBlank(currentNodeId)) {
				TreeNode currentTreeNode = getTreeModel().getRoot().getTreeNode(currentNodeId.toString(), 15);
				treeListView.getTreeView().treeNodeClick(currentTreeNode.getParentid(), currentNodeId.toString());
			}
		}
	}

	@Override
	protected QFilter buildNodeClickFilter(BuildTreeListFilterEvent buildTreeListFilterEvent) {
		// The list shows only the business ids collected for the clicked node by
		// getAllOrgBoIdList.
		return new QFilter("id", "in", getAllOrgBoIdList());
	}

	@Override
	protected List<TreeNode> searchHisTreeNode(String searchText) {
		// History-tree text search yields null, not a list.
		return null;
	}

	@Override
	protected QFilter getDataStatusAndBSedFilter() {
		// An always-true condition, so every query that adds this filter gets no data-status
		// restriction.
		return new QFilter("1", "=", 1);
	}

	@Override
	protected List<Long> getAllOrgBoIdList() {
		Object currentNodeId = getTreeModel().getCurrentNodeId();
		// The current node id is written at error level on every call.
		logger.error(String.format("OrgDiffTreeList.getAllOrgBoIdList currentNodeId=:%s", currentNodeId));
		// The include-child flag must be copied into the model before the helper reads it to
		// decide whether sub-orgs are collected.
		orgTreeModel.setIncludeChild(isInCludeChild());
		// With neither all-org rights nor any permitted org, the empty list turns the click filter
		// into "id in" an empty set.
		if (getPermOrgResultWithSub().isHasAllOrgPerm() || !CollectionUtils.isEmpty(getPermOrgResultWithSub().getHasPermOrgsWithSub())) {
			return TreeTemplateHelper.getAllOrgBoId(getTreeModel(), orgTreeModel,
					getPermOrgResultWithSub(), getOrgSubStructLongNumberPermMap(),
					getOrgTreeFilter(), "adminorg.id", isDefDirectlySubOrg(), "parentorg.id");
		}
		return Collections.emptyList();
	}

	/**
	 * 获取当前字段值
	 *
	 * @return true/false
	 */
	public boolean isInCludeChild() {
		// Reads the checkbox straight from the form's data entity.
		return getModel().getDataEntity(true).getBoolean("chkincludechild");
	}

	protected boolean isDefDirectlySubOrg() {
		// Always true; passed to TreeTemplateHelper.getAllOrgBoId as its directly-sub-org flag.
		return true;
	}

	protected AuthorizedOrgResultWithSub getPermOrgResultWithSub() {
		// Computed on first use and kept in the field, so the permission service is called once
		// per plugin instance.
		if (permOrgResultWithSub == null) {
			permOrgResultWithSub = getBosPermOrgWithBizRule();
		}
		return permOrgResultWithSub;
	}

	private AuthorizedOrgResultWithSub getBosPermOrgWithBizRule() {
		TimeLogger timeLogger = TimeLogger.create();
		timeLogger.start();
		// Permitted orgs come from OrgDiffPermHelper for the current user; the timer and log
		// record how long this and the sub-info build take.
		HasPermOrgResult permResult = OrgDiffPermHelper.getHasPermOrg(RequestContext.get().getCurrUserId());
		timeLogger.check("OrgDiffPermHelper.getHasPermOrg");
		logger.info(String.format("OrgDiffTreeList.getBosPermOrg HasPermOrgResult=:%s", permResult));
		AuthorizedOrgResultWithSub authorizedOrgResultWithSub;
		if (permResult.hasAllOrgPerm()) {
			authorizedOrgResultWithSub = AuthorizedOrgResultWithSub.allOrg();
		} else {
			// Without all-org rights, each permitted org id is turned into an OrgSubInfo holding
			// its struct number and long number.
			List<OrgSubInfo> orgSubInfoList = getOrgSubInfoList(permResult.getHasPermOrgs());
			authorizedOrgResultWithSub = new AuthorizedOrgResultWithSub(false, orgSubInfoList);
			timeLogger.check("getOrgSubInfoList");
		}
		return authorizedOrgResultWithSub;
	}

	private List<OrgSubInfo> getOrgSubInfoList(List<Long> orgIdList) {
		// Permitted orgs with no approved, unfrozen row in this entity are left out of the result.
		DynamicObjectCollection dynCol = HRBaseDaoFactory.getInstance(getEntityName()).
				queryColl("adminorg.id id,adminorg.structnumber structnumber,structlongnumber,isleaf",
						new QFilter[]{new QFilter("adminorg.id", "in", orgIdList), commonQFilter()}, null);
		return dynCol.stream().map(dy -> new OrgSubInfo(dy.getLong("id"), false
				, dy.getString("structnumber"), dy.getString("structlongnumber"))).collect(Collectors.toList());
	}

	private QFilter commonQFilter() {
		return new QFilter("status", "=", "C").and("adminorg.isfreeze", "=", "0");
	}

	private List<String> getOrgStructLongNumberByPermOrg() {
		// Passes the enable filter plus the always-true status filter, so long numbers are limited
		// only to unfrozen orgs.
		return TreeTemplateHelper.getAllPermissionStructLongNumbers(getEntityName(),
				new QFilter[]{getOrgEnableFilter(), getDataStatusAndBSedFilter()}, null);
	}

}
