// Stand-in for the HR org tree list template: builds the tree from the subclass's hooks (root, children, leaves), expands and focuses clicked nodes, filters the list by the node's orgs, searches.
package kd.hr.hbp.formplugin.web.org.template;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.list.ITreeListView;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.business.servicehelper.org.TreeTemplateHelper;
import kd.hr.hbp.common.constants.org.OrgTreeSearchParam;
import kd.hr.hbp.common.model.AuthorizedOrgResultWithSub;
import kd.hr.hbp.common.model.OrgSubInfo;
import kd.hr.hbp.common.util.org.model.OrgTreeModel;

/**
 * The tree is made of rows of the tree entity (the org tree model's structure entity), one node per
 * org: node id = the org id ({@code orgIdProperty}), parent = {@code parentProperty}. The template asks
 * the subclass's hooks for the rows: {@link #getRootNodeDyn()} for the root,
 * {@link #queryCurTreeViewDynamicCollection(QFilter[])} for the children of a node, and
 * {@link #setOrgLeaf} marks leaves with {@link #getCurChildDynCol(Set)}. The defaults read the tree
 * entity: root org 100000, rows in effect on {@link #getDateParam()}, enabled orgs unless the page
 * cache's "chkshowdisable" is "1".
 */
public class TreeListTemplateBase extends AbstractTreeListPlugin implements TreeNodeQueryListener {
    protected static final Log logger = LogFactory.getLog(TreeListTemplateBase.class);
    private static final Long ROOT_ORG_ID = 100000L;
    private static final String BTN_TREE_FILTER = "btntreefilter";

    protected final OrgTreeModel orgTreeModel;
    /** The tree entity's reference to the parent org ("parentorg"). */
    protected final String parentProperty;
    /** The tree entity's path to the org id of a row ("adminorg.id"). */
    protected final String orgIdProperty;
    /** The property holding an org's own structure number. */
    protected String orgStructNumberProperty;
    /** How many dates a history tree search looks at. */
    protected int queryHisTreeDateCount;
    protected AuthorizedOrgResultWithSub permOrgResultWithSub;
    protected ITreeListView treeListView;

    /**
     * @param orgType the kind of org the tree shows (the stand-in builds every kind the same way)
     */
    public TreeListTemplateBase(OrgTreeModel orgTreeModel, String orgType, String parentProperty, String orgIdProperty) {
        this.orgTreeModel = orgTreeModel;
        this.parentProperty = parentProperty;
        this.orgIdProperty = orgIdProperty;
        this.orgStructNumberProperty = orgPrefix() + ".structnumber";
    }

    /** "adminorg" of "adminorg.id": the reference from a tree row to its org. */
    private String orgPrefix() {
        return orgIdProperty.endsWith(".id") ? orgIdProperty.substring(0, orgIdProperty.length() - 3) : orgIdProperty;
    }

    /** The fields a tree node is made from, under the names the hooks use. */
    private String treeFields() {
        String org = orgPrefix();
        return orgIdProperty + " id, " + orgIdProperty + " boid, " + org + ".name name, " + parentProperty
                + ".id parentorg, structlongnumber, isleaf, " + org + ".enable enable";
    }

    /** The tree entity (the org structure rows). */
    public String getEntityName() {
        return orgTreeModel.getStructEntityName();
    }

    // ---- events ----

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(BTN_TREE_FILTER);
        getTreeListView().getTreeView().addTreeNodeQueryListener(this);
    }

    /** The tree filter button opens the subclass's filter dialog with the current show-disabled choice. */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (BTN_TREE_FILTER.equals(((Control) evt.getSource()).getKey())) {
            FormShowParameter parameter = showAdminOrgTreeFilterDialog();
            if (parameter == null) {
                return;
            }
            parameter.setCustomParam("chkshowdisable", getPageCache().get("chkshowdisable"));
            getView().showForm(parameter);
        }
    }

    /** The dialog the tree filter button opens; none by default. */
    public FormShowParameter showAdminOrgTreeFilterDialog() {
        return null;
    }

    /** Builds the root with its first level, shows it, and focuses it (which filters the list by it). */
    @Override
    public void initializeTree(EventObject e) {
        treeListView = getTreeListView();
        TreeView treeView = treeListView.getTreeView();
        treeView.deleteAllNodes();
        DynamicObject rootDyn = getRootNodeDyn();
        if (rootDyn == null) {
            getTreeModel().setRoot(null);
            return;
        }
        TreeNode root = createNode(rootDyn, null);
        if (!root.getId().isEmpty()) {
            loadChildren(root);
        }
        getTreeModel().setRoot(root);
        treeView.addNode(root);
        treeListView.focusRootNode();
    }

    /** The clicked node becomes current and focused, and its children are loaded and expanded. */
    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        String nodeId = String.valueOf(e.getNodeId());
        getTreeModel().setCurrentNodeId(nodeId);
        TreeNode node = findNode(nodeId);
        if (node == null) {
            return;
        }
        TreeView treeView = getTreeListView().getTreeView();
        treeView.focusNode(node);
        expand(node);
    }

    /** A node is expanded: its children are loaded. */
    @Override
    public void queryTreeNodeChildren(TreeNodeEvent e) {
        TreeNode node = findNode(String.valueOf(e.getNodeId()));
        if (node != null) {
            expand(node);
        }
    }

    @Override
    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
        QFilter filter = buildNodeClickFilter(e);
        if (filter != null) {
            e.addQFilter(filter);
        }
    }

    /**
     * A person searches the tree: the first org found is looked up by id, its path from the root is
     * loaded into the tree by its structure numbers, and it is focused and clicked.
     */
    public void search(SearchEnterEvent e) {
        String text = e.getText();
        if (text == null || text.trim().isEmpty() || getRootNode() == null) {
            return;
        }
        List<TreeNode> found = orgTreeModel.isHisTree() ? searchHisTreeNode(text)
                : searchCurTreeNode(text, getSearchTreeStructFilter());
        if (found == null) {
            return;
        }
        // only orgs the tree may show are found
        List<String> permitted = getAllPermissionStructLongNumbers();
        if (permitted != null) {
            found = new ArrayList<>(found);
            found.removeIf(n -> !permitted.contains(n.getLongNumber()));
        }
        if (found.isEmpty()) {
            return;
        }
        TreeNode node = loadPathTo(Long.valueOf(found.get(0).getId()), found.get(0));
        if (node != null) {
            getTreeListView().getTreeView().focusNode(node);
            getTreeListView().getTreeView().treeNodeClick(node.getParentid(), node.getId());
        }
    }

    /** A person clicks a row of the list: the tree shows and focuses the row's node (the list stays as it is). */
    @Override
    public void listRowClick(ListRowClickEvent e) {
        super.listRowClick(e);
        Long nodeId = getCurNodeIdByRowClick(e);
        TreeNode node = nodeId == null ? null : loadPathTo(nodeId, null);
        if (node != null) {
            getTreeListView().getTreeView().focusNode(node);
        }
    }

    /** The node of that org, its path from the root loaded into the tree by the structure numbers a search may reach. */
    private TreeNode loadPathTo(Long orgId, TreeNode found) {
        List<TreeNode> byId = getSearchNodesBySearchId(orgId);
        TreeNode target = byId == null || byId.isEmpty() ? found : byId.get(0);
        if (target == null) {
            return findNode(String.valueOf(orgId));
        }
        if (findNode(target.getId()) == null && target.getLongNumber() != null && !target.getLongNumber().isEmpty()) {
            OrgTreeSearchParam searchParam = new OrgTreeSearchParam();
            searchParam.setSearchNodeId(target.getId());
            List<String> path = new ArrayList<>(Arrays.asList(target.getLongNumber().split("!")));
            List<String> reachable = getSearchTreeStructNumberList();
            if (reachable != null) {
                path.retainAll(reachable);
            }
            queryTreeNodeChildrenByStructNumbers(searchParam, path, getRootNode());
        }
        return findNode(target.getId());
    }

    // ---- building the tree ----

    private TreeNode findNode(String nodeId) {
        TreeNode root = getTreeModel().getRoot();
        return root == null ? null : root.getTreeNode(nodeId);
    }

    /** A node of a tree row; a row without an org id (a placeholder root) gives a node with an empty id. */
    private TreeNode createNode(DynamicObject dyn, String parentId) {
        String id = dyn.getLong("id") == 0L ? "" : dyn.getString("id");
        TreeNode node = new TreeNode(parentId, id, dyn.getString("name"));
        node.setLongNumber(dyn.getString("structlongnumber"));
        node.setLeaf(dyn.getBoolean("isleaf"));
        node.setData(dyn.getLong("boid") == 0L ? id : dyn.getString("boid"));
        return node;
    }

    private void expand(TreeNode node) {
        if (node.getChildren() == null && !node.isLeaf()) {
            loadChildren(node);
        }
        node.setIsOpened(true);
        getTreeListView().getTreeView().expand(node.getId());
    }

    /** Adds the node's children, as the subclass queries them, each marked leaf or not. */
    private void loadChildren(TreeNode node) {
        Set<Long> ids = Collections.singleton(Long.valueOf(node.getId()));
        QFilter[] filters = {getDataStatusAndBSedFilter(), new QFilter(parentProperty + ".id", "in", ids), getOrgTreeFilter()};
        DynamicObjectCollection rows = queryCurTreeViewDynamicCollection(filters);
        List<TreeNode> children = new ArrayList<>();
        if (rows != null) {
            setOrgLeaf(rows, "parentorg");
            for (DynamicObject row : rows) {
                children.add(createNode(row, node.getId()));
            }
        }
        node.setChildren(children);
        node.setLeaf(children.isEmpty());
    }

    /** Marks each row ("boid") a leaf unless the subclass's child rows name it as their parent. */
    protected void setOrgLeaf(DynamicObjectCollection dynCol, String parentProp) {
        Set<Long> ids = new HashSet<>();
        for (DynamicObject dyn : dynCol) {
            ids.add(dyn.getLong("boid"));
        }
        Set<Long> parents = new HashSet<>();
        if (!ids.isEmpty()) {
            for (DynamicObject child : getCurChildDynCol(ids)) {
                parents.add(child.getLong(parentProp));
            }
        }
        for (DynamicObject dyn : dynCol) {
            dyn.set("isleaf", !parents.contains(dyn.getLong("boid")));
        }
    }

    /** The root row (fields id, boid, name, structlongnumber, enable). */
    protected DynamicObject getRootNodeDyn() {
        return getCurTreeRootNodeDyn(treeFields());
    }

    /** The root of the tree this person may see: the fixed root when every org is permitted, else the subclass's root within the permitted orgs. */
    protected DynamicObject getCurTreeRootNodeDyn(String selectFields) {
        AuthorizedOrgResultWithSub perm = getPermOrgResultWithSub();
        if (perm.isHasAllOrgPerm()) {
            return getRootDynByRootId();
        }
        QFilter permFilter = perm.getHasPermOrgsWithSub().isEmpty() ? null
                : TreeTemplateHelper.getOrgAndSubInPermFilter(perm, orgIdProperty);
        return getCurVerTreeNodeDynInPerm(permFilter, getDataStatusAndBSedFilter());
    }

    /** The row of the root org 100000. */
    protected DynamicObject getRootDynByRootId() {
        return new HRBaseServiceHelper(getEntityName()).queryOriginalOne(treeFields(),
                new QFilter[]{new QFilter(orgIdProperty, "=", ROOT_ORG_ID), getDataStatusAndBSedFilter()});
    }

    /** The top-most permitted row (null when no org is permitted). */
    public DynamicObject getCurVerTreeNodeDynInPerm(QFilter structLongNumberAndSubFilter, QFilter commonFilter) {
        if (structLongNumberAndSubFilter == null) {
            return null;
        }
        return TreeTemplateHelper.getCurTreeRootNodeDynamicObj(getEntityName(), treeFields(), structLongNumberAndSubFilter, commonFilter);
    }

    /** Tree rows (id, boid, name, parentorg, structlongnumber, isleaf, enable) passing the filters. */
    protected DynamicObjectCollection queryCurTreeViewDynamicCollection(QFilter[] qFilters) {
        return new HRBaseServiceHelper(getEntityName()).queryOriginalCollection(treeFields(), qFilters, "structlongnumber");
    }

    /** The rows (boid, parentorg) whose parent is one of those orgs. */
    protected DynamicObjectCollection getCurChildDynCol(Set<Long> orgBoIdSet) {
        QFilter[] filters = {getDataStatusAndBSedFilter(), new QFilter(parentProperty + ".id", "in", orgBoIdSet), getOrgTreeFilter()};
        return new HRBaseServiceHelper(getEntityName()).queryOriginalCollection(
                "structlongnumber, isleaf, " + orgIdProperty + " boid, " + parentProperty + ".id parentorg", filters, null);
    }

    /** Hangs under the node (and its descendants) the rows of the orgs of those structure numbers, parents first. */
    protected void queryTreeNodeChildrenByStructNumbers(OrgTreeSearchParam searchParam, List<String> structNumbers, TreeNode node) {
        if (structNumbers.isEmpty()) {
            return;
        }
        DynamicObjectCollection rows = queryCurTreeViewDynamicCollection(new QFilter[]{getDataStatusAndBSedFilter(),
                new QFilter(orgStructNumberProperty, "in", structNumbers)});
        setOrgLeaf(rows, "parentorg");
        TreeTemplateHelper.lazyCurTreeNodeChildren(rows, searchParam, node, "id", "parentorg");
    }

    public TreeNode getRootNode() {
        return getTreeModel().getRoot();
    }

    // ---- filters ----

    /** Rows in effect on the date: data status 1 or 2, a version row whose validity covers the date. */
    protected QFilter getDataStatusAndBSedFilter() {
        Date date = getDateParam();
        if (date == null) {
            date = new Date();
        }
        QFilter filter = new QFilter("datastatus", "in", Arrays.asList("1", "2"));
        filter.and(new QFilter("iscurrentversion", "=", "0"));
        filter.and(new QFilter("bsed", "<=", date));
        filter.and(new QFilter("bsled", ">=", date));
        return filter;
    }

    /** Enabled orgs. */
    protected QFilter getOrgEnableFilter() {
        return new QFilter(orgPrefix() + ".enable", "=", "1");
    }

    /** The filter of the tree's orgs: enabled ones, or all when the tree filter shows disabled ones. */
    protected QFilter getOrgTreeFilter() {
        return "1".equals(getPageCache().get("chkshowdisable")) ? null : getOrgEnableFilter();
    }

    /** The date the tree shows: today. */
    public Date getDateParam() {
        return new Date();
    }

    /** Whether a node also stands for its subordinates: the page's "chkincludechild" box. */
    public boolean isInCludeChild() {
        return getModel().getDataEntity(true).getBoolean("chkincludechild");
    }

    /** The list shows the rows of the current node's orgs. */
    protected QFilter buildNodeClickFilter(BuildTreeListFilterEvent buildTreeListFilterEvent) {
        return new QFilter(orgIdProperty, "in", getAllOrgBoIdList());
    }

    /** The current node's org, with all its subordinates when the node includes them. */
    protected List<Long> getAllOrgBoIdList() {
        Object current = getTreeModel().getCurrentNodeId();
        if (current == null || current.toString().isEmpty()) {
            return Collections.emptyList();
        }
        Set<Long> ids = new LinkedHashSet<>();
        ids.add(Long.valueOf(current.toString()));
        if (isInCludeChild()) {
            Set<Long> level = new HashSet<>(ids);
            while (!level.isEmpty()) {
                Set<Long> next = new HashSet<>();
                for (DynamicObject child : getCurChildDynCol(level)) {
                    if (ids.add(child.getLong("boid"))) {
                        next.add(child.getLong("boid"));
                    }
                }
                level = next;
            }
        }
        return new ArrayList<>(ids);
    }

    /** What this person may see of the tree, asked once of the HR permission service. */
    protected AuthorizedOrgResultWithSub getPermOrgResultWithSub() {
        if (permOrgResultWithSub == null) {
            permOrgResultWithSub = HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSBizDataPermissionService",
                    "getAuthorizedAdminOrgsWithSubInfo", new Object[]{RequestContext.get().getCurrUserId(), getView().getFormId()});
        }
        return permOrgResultWithSub;
    }

    /** Permitted org id to its structure long number. */
    protected Map<Long, String> getOrgSubStructLongNumberPermMap() {
        Map<Long, String> map = new LinkedHashMap<>();
        for (OrgSubInfo info : getPermOrgResultWithSub().getHasPermOrgsWithSub()) {
            map.put(info.getOrgId(), info.getLongStructNumber());
        }
        return map;
    }

    /** The structure long numbers of every row the tree may show. */
    protected List<String> getAllPermissionStructLongNumbers() {
        return TreeTemplateHelper.getAllPermissionStructLongNumbers(getEntityName(),
                new QFilter[]{getDataStatusAndBSedFilter(), getOrgTreeFilter()}, getPermOrgResultWithSub());
    }

    // ---- search ----

    /** The structure filter of a search: none (every org may be searched). */
    protected QFilter getSearchTreeStructFilter() {
        return null;
    }

    /** The structure numbers a search may reach: no restriction. */
    protected List<String> getSearchTreeStructNumberList() {
        return null;
    }

    /** The orgs whose name contains the text, as nodes. */
    protected List<TreeNode> searchCurTreeNode(String searchText, QFilter structFilter) {
        QFilter nameFilter = new QFilter(orgPrefix() + ".name", "like", "%" + searchText + "%");
        List<TreeNode> nodes = new ArrayList<>();
        for (DynamicObject row : queryCurTreeViewDynamicCollection(
                new QFilter[]{nameFilter, structFilter, getDataStatusAndBSedFilter(), getOrgTreeFilter()})) {
            nodes.add(createNode(row, row.getLong("parentorg") == 0L ? null : row.getString("parentorg")));
        }
        return nodes;
    }

    /** A search in a history tree: the tree's rows are already those in effect on its date. */
    protected List<TreeNode> searchHisTreeNode(String searchText) {
        return searchCurTreeNode(searchText, getSearchTreeStructFilter());
    }

    /** The node of that org. */
    public List<TreeNode> getSearchNodesBySearchId(Long searchIdVal) {
        List<TreeNode> nodes = new ArrayList<>();
        for (DynamicObject row : queryCurTreeViewDynamicCollection(
                new QFilter[]{new QFilter(orgIdProperty, "=", searchIdVal), getDataStatusAndBSedFilter()})) {
            nodes.add(createNode(row, row.getLong("parentorg") == 0L ? null : row.getString("parentorg")));
        }
        return nodes;
    }

    /** The node of that org in a history tree (its rows are those in effect on the tree's date). */
    protected List<TreeNode> getHisTreeSearchDynCol(Long searchIdVal, String parentProp, int dateCount, String orderBy) {
        return getSearchNodesBySearchId(searchIdVal);
    }

    /** The node of a clicked list row: the row's org. */
    public Long getCurNodeIdByRowClick(ListRowClickEvent evt) {
        return Long.valueOf(evt.getCurrentListSelectedRow().getPrimaryKeyValue().toString());
    }
}
