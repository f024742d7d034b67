/*
 * Wraps the selected orgs for an undo request, and each entry may be the root of a subtree through
 * its children.
 */
package kd.hr.homs.common.model;

import java.io.Serializable;
import java.util.List;

/**
 * @Description 组织架构撤销调整请求参数实体类
 */
public class OrgChartChgUndoRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 选中的组织信息
     */
    private List<ChgOrgInfoUndoDto> orgList;

    public List<ChgOrgInfoUndoDto> getOrgList() {
        return orgList;
    }

    public void setOrgList(List<ChgOrgInfoUndoDto> orgList) {
        this.orgList = orgList;
    }
}
