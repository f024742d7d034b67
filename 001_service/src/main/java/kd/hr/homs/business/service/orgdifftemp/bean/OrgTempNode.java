/*
 * Wraps one org row as a tree node that holds its parent id and its child nodes, and rewrites the
 * structure long number and level of the rows below it. changeValuesByParent walks the subtree
 * breadth-first, so each child reads a parent that has already been rewritten. To re-root a tree,
 * changeValuesAsRoot must run on the top node before that walk. Every write goes through
 * setStructValue, so isChanged reports whether any write altered a stored non-null value.
 */
package kd.hr.homs.business.service.orgdifftemp.bean;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

import kd.bos.dataentity.entity.DynamicObject;

public class OrgTempNode {

    private final DynamicObject dy;

    private final Long parentId;

    /**
     * The flag is sticky: once a write sets it to true, later writes never reset it.
     */
    private boolean isChanged;

    private final List<OrgTempNode> subNodeList;

    public OrgTempNode(DynamicObject dy, Long parentId) {
        this.dy = dy;
        this.parentId = parentId;
        subNodeList = new ArrayList<>();
    }

    /**
     * 逐层遍历，根据父节点属性，修改子节点属性
     */
    public void changeValuesByParent() {
        // Nodes are handled level by level, starting from this node, which is itself left
        // unchanged.
        Queue<OrgTempNode> queue = new ArrayDeque<>();
        queue.offer(this);
        while (!queue.isEmpty()) {
            OrgTempNode parentNode = queue.poll();
            // All of a node's children are rewritten before they are queued, so a child's long
            // number is final by the time its own children read it.
            List<OrgTempNode> subNodeList = parentNode.getSubNodeList();
            // 1、修改子节点属性
            subNodeList.forEach(subOrgNode -> subOrgNode.followParent(parentNode));
            // 2、子节点入队
            subNodeList.forEach(queue::offer);
        }

    }

    /**
     * 作为顶级节点：结构长编码只保留自身编码，层级为1
     */
    public void changeValuesAsRoot() {
        String structLongNumber = dy.getString("structlongnumber");
        // Keeps only the text after the last '!', so "A!B!C" becomes "C". With no '!', lastIndexOf
        // gives -1 and the whole string is kept.
        setStructValue("structlongnumber", structLongNumber.substring(structLongNumber.lastIndexOf("!") + 1));
        setStructValue("level", 1);
    }

    /**
     * 修改子节点是否为叶子节点值
     */
    public void changeIsLeaf(Object value) {
        setStructValue("isleaf", value);
    }

    /**
     * 根据父节点修改当前节点的结构长编码和层级
     */
    private void followParent(OrgTempNode parentNode) {
        // 1、当前节点结构长编码value = 父节点parentNode长编码value + 当前节点结构长编码value最后一个!后面的数据
        String structLongNumber = dy.getString("structlongnumber");
        String structNumber = structLongNumber.substring(structLongNumber.lastIndexOf("!") + 1);
        // Worked example: the parent now holds "C" at level 1 and this node holds "A!B!C!D", so
        // this node becomes "C!D" at level 2.
        DynamicObject parentData = parentNode.dy;
        // 2、改变当前节点的长编码
        setStructValue("structlongnumber", parentData.getString("structlongnumber") + "!" + structNumber);
        // 3、修改level
        setStructValue("level", parentData.getInt("level") + 1);
    }

    private void setStructValue(String key, Object newValue) {
        Object oldValue = dy.get(key);
        recordChanged(oldValue, newValue);
        dy.set(key, newValue);
    }

    /**
     * 记录是否被改变
     */
    private void recordChanged(Object oldValue, Object newValue) {
        if (isChanged) {
            return;
        }
        // A null old value never counts as a change, so filling an empty field leaves the flag
        // false.
        this.isChanged = (oldValue != null) && !oldValue.equals(newValue);
    }

    public DynamicObject getDy() {
        return dy;
    }

    public boolean isChanged() {
        return isChanged;
    }

    public List<OrgTempNode> getSubNodeList() {
        return subNodeList;
    }

    public Long getParentId() {
        return parentId;
    }
}
