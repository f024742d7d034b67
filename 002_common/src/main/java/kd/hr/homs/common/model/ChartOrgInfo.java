/*
 * Carries an admin org's display data for one chart node. The id and type id are strings, so
 * callers convert numeric ids before setting them.
 */
package kd.hr.homs.common.model;

import java.io.Serializable;

/**
 * @Description 组织架构图节点的行政组织信息：名称、编码、组织类型与排序号
 */
public class ChartOrgInfo implements Serializable {

    /**
     * An explicit serial version, fixed for serialization.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 行政组织id
     */
    private String id;

    /**
     * 行政组织名称
     */
    private String name;

    /**
     * 行政组织编码
     */
    private String number;

    /**
     * 行政组织类型id
     */
    private String orgType;

    /**
     * 排序号，没有排序信息时为null
     */
    private Long index;

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getOrgType() {
        return orgType;
    }

    public void setOrgType(String orgType) {
        this.orgType = orgType;
    }

    /**
     * Boxed, so an org without sort data returns null, and comparing by index needs a null check
     * first.
     */
    public Long getIndex() {
        return index;
    }

    public void setIndex(Long index) {
        this.index = index;
    }
}
