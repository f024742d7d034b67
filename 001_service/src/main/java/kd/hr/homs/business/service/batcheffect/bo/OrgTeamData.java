package kd.hr.homs.business.service.batcheffect.bo;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 编制数据
 */
public class OrgTeamData {
    /**
     * 编制方案数据
     */
    public DynamicObject orgTeamDy;

    /**
     * 编制结构数据
     */
    public DynamicObject structDy;
}
