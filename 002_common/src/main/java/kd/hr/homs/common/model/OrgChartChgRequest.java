/*
 * Request wrapper that carries the list of organisations for an org chart change, through a public
 * field and a bean accessor pair.
 */
package kd.hr.homs.common.model;

import java.io.Serializable;
import java.util.List;

/**
 * @Description 组织架构异动请求参数实体类
 */
public class OrgChartChgRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 组织信息
     */
    public List<ChgOrgInfoDto> orgList;

    public List<ChgOrgInfoDto> getOrgList() {
        return orgList;
    }

    public void setOrgList(List<ChgOrgInfoDto> orgList) {
        this.orgList = orgList;
    }

}
