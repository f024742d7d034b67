/*
 * Pairs an org id with its parent id for a chart restructure; both are boxed and stay null until
 * set.
 */
package kd.hr.homs.common.model;

import java.io.Serializable;

/**
 * @Description 组织架构异动的组织信息：组织id与上级组织id
 */
public class ChgOrgInfoDto implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 组织id
     */
    private Long orgId;

    /**
     * 上级组织id
     */
    private Long parentId;

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }
}
