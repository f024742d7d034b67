// Stand-in for the HR org tree template helper: root, children, search nodes and org ids of an org tree, queried from its structure entity in the store.
package kd.hr.hbp.business.servicehelper.org;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.constants.org.OrgTreeSearchParam;
import kd.hr.hbp.common.model.AuthorizedOrgResultWithSub;
import kd.hr.hbp.common.model.OrgSubInfo;
import kd.hr.hbp.common.util.org.model.OrgTreeModel;
import standin.Query;

/**
 * A structure entity row stands for one org: its org (e.g. adminorg), parent org (parentorg),
 * long number (structlongnumber, "A!B!C"), isleaf. Rows passed in or queried are flat rows keyed
 * by the selected names; node ids are the org ids, node data the boid.
 */
public class TreeTemplateHelper {
    /** The row (selected fields) nearest the top, that is with the shortest long number, among those passing the filters; null if none. */
    public static DynamicObject getCurTreeRootNodeDynamicObj(String entityName, String selectFields, QFilter structFilter, QFilter commonFilter) {
        DynamicObject root = null;
        for (DynamicObject row : Query.query(entityName, selectFields, new QFilter[]{structFilter, commonFilter}, null, -1)) {
            if (root == null || depth(row.getString("structlongnumber")) < depth(root.getString("structlongnumber"))) {
                root = row;
            }
        }
        return root;
    }

    private static int depth(String longNumber) {
        return longNumber == null || longNumber.isEmpty() ? Integer.MAX_VALUE : longNumber.split("!").length;
    }

    /**
     * Rows of the permitted orgs: an org given with its subtree matches its own long number and
     * those under it, an org given alone matches its id in the org field; no org matches nothing.
     */
    public static QFilter getOrgAndSubInPermFilter(AuthorizedOrgResultWithSub permResult, String orgIdField) {
        QFilter filter = null;
        for (OrgSubInfo info : permResult.getHasPermOrgsWithSub()) {
            QFilter one;
            if (info.isContainsSub() && info.getLongStructNumber() != null && !info.getLongStructNumber().isEmpty()) {
                one = new QFilter("structlongnumber", "=", info.getLongStructNumber())
                        .or("structlongnumber", "like", info.getLongStructNumber() + "!%");
            } else {
                one = new QFilter(orgIdField, "=", info.getOrgId());
            }
            filter = filter == null ? one : filter.or(one);
        }
        return filter == null ? new QFilter(orgIdField, "in", Collections.emptyList()) : filter;
    }

    /**
     * Hangs the rows (parents before children, e.g. ordered by long number) under the node or its
     * descendants as child nodes; rows already in the tree or whose parent is not in it are
     * skipped. The path to the searched node is opened.
     */
    public static void lazyCurTreeNodeChildren(DynamicObjectCollection rows, OrgTreeSearchParam searchParam, TreeNode node,
                                               String idField, String parentField) {
        if (rows == null || node == null) {
            return;
        }
        Map<String, TreeNode> known = new HashMap<>();
        Deque<TreeNode> todo = new ArrayDeque<>();
        todo.add(node);
        while (!todo.isEmpty()) {
            TreeNode n = todo.poll();
            known.put(n.getId(), n);
            if (n.getChildren() != null) {
                todo.addAll(n.getChildren());
            }
        }
        String searched = searchParam == null ? null : searchParam.getSearchNodeId();
        for (DynamicObject row : rows) {
            String id = row.getString(idField);
            TreeNode parent = known.get(row.getString(parentField));
            if (known.containsKey(id) || parent == null) {
                continue;
            }
            TreeNode child = nodeOf(row, id, parentField);
            parent.addChild(child);
            known.put(id, child);
            if (id.equals(searched)) {
                for (TreeNode p = parent; p != null; p = known.get(p.getParentid())) {
                    p.setIsOpened(true);
                    if (p == node) {
                        break;
                    }
                }
            }
        }
    }

    /** Adds a node for each row of the entity that passes the filters. */
    public static void assemblyCurTreeSearchNodes(List<TreeNode> treeNodes, String entityName, String selectFields, String parentField,
                                                  QFilter[] filters, String orderBy) {
        for (DynamicObject row : Query.query(entityName, selectFields, filters, orderBy, -1)) {
            treeNodes.add(nodeOf(row, row.getString("id"), parentField));
        }
    }

    private static TreeNode nodeOf(DynamicObject row, String id, String parentField) {
        TreeNode node = new TreeNode(row.getString(parentField), id, row.getString("name"));
        node.setLongNumber(row.getString("structlongnumber"));
        node.setLeaf(row.getBoolean("isleaf"));
        String bo = row.getString("boid");
        node.setData(bo == null || bo.isEmpty() ? id : bo);
        return node;
    }

    /**
     * The org ids a click on the tree's current node (else its root) stands for: the node's org,
     * with its whole subtree when the model includes children, else with its direct children when
     * asked; limited to the tree filter and, without all-org permission, to the permitted orgs.
     */
    public static List<Long> getAllOrgBoId(ITreeModel treeModel, OrgTreeModel orgTreeModel, AuthorizedOrgResultWithSub permResult,
                                           Map<?, ?> orgSubStructLongNumberPermMap, QFilter orgTreeFilter, String orgIdField,
                                           boolean directlySubOrg, String parentField) {
        Object nodeId = treeModel.getCurrentNodeId();
        if ((nodeId == null || nodeId.toString().isEmpty()) && treeModel.getRoot() != null) {
            nodeId = treeModel.getRoot().getId();
        }
        if (nodeId == null || nodeId.toString().isEmpty()) {
            return Collections.emptyList();
        }
        long node = Long.parseLong(nodeId.toString());
        String entity = orgTreeModel.getStructEntityName();
        String select = orgIdField + " orgid, structlongnumber, " + parentField + " parent";
        QFilter permFilter = permResult == null || permResult.isHasAllOrgPerm() ? null : getOrgAndSubInPermFilter(permResult, orgIdField);
        DynamicObjectCollection own = Query.query(entity, select, new QFilter[]{new QFilter(orgIdField, "=", node), orgTreeFilter}, null, 1);
        String longNumber = own.isEmpty() ? null : own.get(0).getString("structlongnumber");
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject row : Query.query(entity, select, new QFilter[]{orgTreeFilter, permFilter}, "structlongnumber", -1)) {
            long org = row.getLong("orgid");
            String rowLong = row.getString("structlongnumber");
            boolean inSubtree = longNumber != null && !longNumber.isEmpty() && rowLong != null && rowLong.startsWith(longNumber + "!");
            if (org == node
                    || (orgTreeModel.isIncludeChild() && inSubtree)
                    || (!orgTreeModel.isIncludeChild() && directlySubOrg && row.getLong("parent") == node)) {
                ids.add(org);
            }
        }
        return new ArrayList<>(ids);
    }

    /** The long numbers of the rows passing the filters, limited to the permitted orgs when a result without all-org permission is given. */
    public static List<String> getAllPermissionStructLongNumbers(String entityName, QFilter[] filters, AuthorizedOrgResultWithSub permResult) {
        List<QFilter> all = new ArrayList<>();
        if (filters != null) {
            Collections.addAll(all, filters);
        }
        if (permResult != null && !permResult.isHasAllOrgPerm()) {
            all.add(getOrgAndSubInPermFilter(permResult, "adminorg.id"));
        }
        List<String> numbers = new ArrayList<>();
        for (DynamicObject row : Query.query(entityName, "structlongnumber", all.toArray(new QFilter[0]), null, -1)) {
            numbers.add(row.getString("structlongnumber"));
        }
        return numbers;
    }
}
