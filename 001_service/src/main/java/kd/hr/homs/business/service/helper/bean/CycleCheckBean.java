/*
 * Holds one period of a parent relationship to be checked for cycles: a validity window from bsed
 * to bsled, the object being checked, its parent and, for cooperative units, a cooperation type,
 * plus a source tag. Two beans are equal when their dates, target, parent and cooperation type
 * match. dataSource plays no part in equality or hashing, so the same relation coming from
 * different sources collapses to one entry in hash-based collections.
 */
package kd.hr.homs.business.service.helper.bean;

import java.util.Date;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;

public class CycleCheckBean {
    private Date bsed; // 生效时间

    private Date bsled; // 失效时间

    private DynamicObject checkTarget;  // 校验目标

    private DynamicObject parent; // 上级对象 (行政组织、组编制时为协作组织)

    private DynamicObject coopType; // 协作类型（协作组织、组编制时特有）

    private String dataSource; // 数据来源(own、bill)

    public Date getBsed() {
        return bsed;
    }

    public void setBsed(Date bsed) {
        this.bsed = bsed;
    }

    public Date getBsled() {
        return bsled;
    }

    public void setBsled(Date bsled) {
        this.bsled = bsled;
    }

    public DynamicObject getCheckTarget() {
        return checkTarget;
    }

    public void setCheckTarget(DynamicObject checkTarget) {
        this.checkTarget = checkTarget;
    }

    public DynamicObject getParent() {
        return parent;
    }

    public void setParent(DynamicObject parent) {
        this.parent = parent;
    }

    public DynamicObject getCoopType() {
        return coopType;
    }

    public void setCoopType(DynamicObject coopType) {
        this.coopType = coopType;
    }

    public String getDataSource() {
        return dataSource;
    }

    public void setDataSource(String dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // 若对象非同类型，返回false
        if (!(o instanceof CycleCheckBean)) {
            return false;
        }
        CycleCheckBean that = (CycleCheckBean) o;

        // Every one of the five compared fields must be non-null here, because each getter result
        // is dereferenced directly rather than compared through Objects.equals.
        return getBsed().equals(that.getBsed()) &&
                getBsled().equals(that.getBsled()) &&
                getCheckTarget().equals(that.getCheckTarget()) &&
                getParent().equals(that.getParent()) &&
                getCoopType().equals(that.getCoopType());
    }

    @Override
    public int hashCode() {
        // Uses exactly the same five fields as equals, so equal beans always produce the same
        // hash; dataSource is left out of both.
        return Objects.hash(getBsed(), getBsled(), getCheckTarget(), getParent(), getCoopType());
    }

    @Override
    public String toString() {
        // checkTarget, parent and coopType must all be set before calling this, since each is read
        // for its id, name and number.
        return "CycleCheckBean{" +
            "bsed=" + bsed +
            ", bsled=" + bsled +
            ", checkTarget= id:" + checkTarget.getLong("id") + " name:" + checkTarget.getString("name") + " number:" + checkTarget.getString("number") +
            ", parent= id:" + parent.getLong("id") + " name:" + parent.getString("name") + " number:" + parent.getString("number") +
            ", coopType= id:" + coopType.getLong("id") + " name:" + coopType.getString("name") + " number:" + coopType.getString("number") +
            ", dataSource='" + dataSource + '\'' +
            '}';
    }
}
