/*
 * Version ids of one organization for master data, structure, group, company and department; any
 * field not set stays 0.
 */
package kd.hr.homs.business.service.batcheffect.bo;

public class VersionHolder {

    /**
     * 主资料版本号
     */
    public long masterData;

    /**
     * 行政组织版本号
     */
    public long struct;

    /**
     * 集团
     */
    public long group;

    /**
     * 公司
     */
    public long company;

    /**
     * 部门
     */
    public long department;
}
