/*
 * Forms a tree in which each node holds an org id and its own list of child nodes, so one object
 * can carry a whole subtree of orgs.
 */
package kd.hr.homs.common.model;

import java.io.Serializable;
import java.util.List;

/**
 * @Description 组织架构撤销调整的组织信息：组织id及其下级组织
 */
public class ChgOrgInfoUndoDto implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 组织id
     */
    private Long orgid;

    /**
     * 下级组织，可为null
     */
    private List<ChgOrgInfoUndoDto> children;

    public Long getOrgid() {
        return orgid;
    }

    public void setOrgid(Long orgid) {
        this.orgid = orgid;
    }

    /**
     * Returns the list itself, and a leaf may hold null here, so code that walks the tree must
     * null-check before iterating.
     */
    public List<ChgOrgInfoUndoDto> getChildren() {
        return children;
    }

    public void setChildren(List<ChgOrgInfoUndoDto> children) {
        this.children = children;
    }
}
