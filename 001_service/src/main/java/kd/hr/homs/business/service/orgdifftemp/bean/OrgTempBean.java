package kd.hr.homs.business.service.orgdifftemp.bean;

/**
 * 用于存储单个组织的id和父节点id及是否修改了父节点
 */
public class OrgTempBean {

    private final Long orgId;

    private final Long oldParentId;

    private final Long parentId;

    private final Boolean parentChangeFlag;

    public OrgTempBean(Long orgId, Long oldParentId, Long parentId) {
        this.orgId = orgId;
        this.oldParentId = oldParentId;
        this.parentId = parentId;
        // A null oldParentId (a row saved for the first time) has no structure to move, so it is
        // no change. A null parentId with a non-null old parent counts as a change.
        parentChangeFlag = oldParentId != null && !oldParentId.equals(parentId);
    }

    public Long getOldParentId() {
        return oldParentId;
    }

    public Long getParentId() {
        return parentId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public Boolean getParentChangeFlag() {
        return parentChangeFlag;
    }
}
