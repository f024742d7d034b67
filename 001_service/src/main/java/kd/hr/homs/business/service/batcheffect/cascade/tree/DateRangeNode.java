package kd.hr.homs.business.service.batcheffect.cascade.tree;

import java.util.ArrayList;
import java.util.List;

import kd.hr.haos.common.util.LocalDateRange;

/**
 * 多版本树的节点：一个值及其生效日期范围
 * <p>A node may be a child of several parent nodes (one per overlapping parent version), so the
 * child list is shared and never copied.</p>
 */
public class DateRangeNode<T> {

    /**
     * 节点值，虚拟root为null
     */
    private T val;

    /**
     * 节点的日期范围
     */
    private LocalDateRange dateRange;

    /**
     * 子节点列表
     */
    private List<DateRangeNode<T>> childList = new ArrayList<>();

    /**
     * Null only for the virtual root, so code that reads values while walking the tree must skip
     * the root or handle null.
     */
    public T getVal() {
        return val;
    }

    public void setVal(T val) {
        this.val = val;
    }

    public LocalDateRange getDateRange() {
        return dateRange;
    }

    /**
     * The given range object is stored as is, so a later change to that object by the caller also
     * changes this node's range.
     */
    public void setDateRange(LocalDateRange dateRange) {
        this.dateRange = dateRange;
    }

    /**
     * Returned without copying, so children are attached by adding to this list.
     */
    public List<DateRangeNode<T>> getChildList() {
        return childList;
    }
}
