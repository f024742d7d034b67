// Stand-in for the platform's tree view control: the nodes shown, the focused node, and the listeners of clicks and expansions.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;

public class TreeView extends Control {
    private final TreeState treeState = new TreeState();
    private final List<TreeNode> nodes = new ArrayList<>();
    private final List<String> expanded = new ArrayList<>();
    private final List<TreeNodeClickListener> clickListeners = new ArrayList<>();
    private final List<TreeNodeQueryListener> queryListeners = new ArrayList<>();

    /** The tree's focus, as the platform reports it. */
    public static class TreeState {
        private Map<String, Object> focusNode = new HashMap<>();

        public Map<String, Object> getFocusNode() {
            return focusNode;
        }

        public void setFocusNode(Map<String, Object> focusNode) {
            this.focusNode = focusNode;
        }
    }

    public TreeState getTreeState() {
        return treeState;
    }

    /** The nodes added to the tree (roots, with their children), for a run or test to read. */
    public List<TreeNode> getNodes() {
        return nodes;
    }

    public List<String> getExpanded() {
        return expanded;
    }

    public boolean hasTreeNodeClickListener(Object listener) {
        return clickListeners.contains(listener);
    }

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        clickListeners.add(listener);
    }

    public void addTreeNodeQueryListener(TreeNodeQueryListener listener) {
        queryListeners.add(listener);
    }

    public void deleteAllNodes() {
        nodes.clear();
    }

    public void addNode(TreeNode node) {
        nodes.add(node);
    }

    public void addNodes(List<TreeNode> added) {
        nodes.addAll(added);
    }

    public void updateNode(TreeNode node) {
        TreeNode old = find(node.getId());
        if (old == null) {
            nodes.add(node);
        } else {
            old.setText(node.getText());
            old.setChildren(node.getChildren());
        }
    }

    public TreeNode find(String nodeId) {
        for (TreeNode root : nodes) {
            TreeNode found = root.getTreeNode(nodeId);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public void focusNode(TreeNode node) {
        Map<String, Object> focus = new HashMap<>();
        focus.put("id", node.getId());
        focus.put("parentid", node.getParentid());
        focus.put("text", node.getText());
        treeState.setFocusNode(focus);
    }

    public void showNode(String nodeId) {
        expand(nodeId);
    }

    public void expand(String nodeId) {
        expanded.add(nodeId);
    }

    /** The code or a person clicks a node: it becomes the focus and the click listeners hear it. */
    public void treeNodeClick(String parentId, String nodeId) {
        Map<String, Object> focus = new HashMap<>();
        focus.put("id", nodeId);
        focus.put("parentid", parentId);
        TreeNode node = find(nodeId);
        focus.put("text", node == null ? null : node.getText());
        treeState.setFocusNode(focus);
        TreeNodeEvent e = new TreeNodeEvent(this, nodeId);
        for (TreeNodeClickListener l : new ArrayList<>(clickListeners)) {
            l.treeNodeClick(e);
        }
    }

    /** A person expands a node: the query listeners add its children. */
    public void queryTreeNodeChildren(String nodeId) {
        expanded.add(nodeId);
        TreeNodeEvent e = new TreeNodeEvent(this, nodeId);
        for (TreeNodeQueryListener l : new ArrayList<>(queryListeners)) {
            l.queryTreeNodeChildren(e);
        }
    }
}
