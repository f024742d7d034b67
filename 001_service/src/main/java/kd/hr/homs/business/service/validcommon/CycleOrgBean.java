/*
 * Holds one pairing of an organisation with a cooperating organisation, together with the
 * cooperation type, a validity range, a data source and a change bill number. The constructors set
 * only the org and cooperating org plus an optional source or bill number and leave the rest null
 * until setters fill them. Equality and hashing cover every field except orgBoid, so two beans
 * that differ only in orgBoid count as the same entry in sets and maps.
 */
package kd.hr.homs.business.service.validcommon;

import java.util.Date;
import java.util.Objects;

public class CycleOrgBean {

    /**
     * 组织id
     */
    private Long orgId;
    /**
     * 组织唯一id
     */
    private Long orgBoid;
    /**
     * 协作组织id
     */
    private Long coopOrgId;
    /**
     * 协作类型id
     */
    private Long coopTypeId;
    /**
     * 有效起始日期
     */
    private Date bsed;
    /**
     * 有效截止日期
     */
    private Date bsled;
    /**
     * 数据来源
     */
    private String dataSource;

    /**
     * 变更单编号
     */
    private String billNo;

    /**
     * orgBoid is left out of equals and hashCode, so changing it does not alter a bean's identity
     * in a hash collection.
     */
    public Long getOrgBoid() {
        return orgBoid;
    }

    public void setOrgBoid(Long orgBoid) {
        this.orgBoid = orgBoid;
    }

    public CycleOrgBean() {
    }

    public CycleOrgBean(Long orgId, Long coopOrgId) {
        this.orgId = orgId;
        this.coopOrgId = coopOrgId;
    }

    /**
     * The second argument here is the bill number, whereas the (Long, Long, String) constructor
     * takes the cooperating org second and a data source third; mixing them up still compiles when
     * literals are passed.
     */
    public CycleOrgBean(Long orgId, String billNo, Long coopOrgId) {
        this.orgId = orgId;
        this.coopOrgId = coopOrgId;
        this.billNo = billNo;
    }

    public CycleOrgBean(Long orgId, Long coopOrgId, String dataSource) {
        this.orgId = orgId;
        this.coopOrgId = coopOrgId;
        this.dataSource = dataSource;
    }

    public CycleOrgBean(Long orgId, Long coopOrgId, String dataSource, String billNo) {
        this.orgId = orgId;
        this.coopOrgId = coopOrgId;
        this.dataSource = dataSource;
        this.billNo = billNo;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getCoopOrgId() {
        return coopOrgId;
    }

    public void setCoopOrgId(Long coopOrgId) {
        this.coopOrgId = coopOrgId;
    }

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

    public String getDataSource() {
        return dataSource;
    }

    public void setDataSource(String dataSource) {
        this.dataSource = dataSource;
    }

    public Long getCoopTypeId() {
        return coopTypeId;
    }

    public void setCoopTypeId(Long coopTypeId) {
        this.coopTypeId = coopTypeId;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CycleOrgBean)) {
            return false;
        }
        CycleOrgBean that = (CycleOrgBean) o;
        return Objects.equals(getOrgId(), that.getOrgId()) && Objects.equals(getCoopOrgId(), that.getCoopOrgId())
                && Objects.equals(getCoopTypeId(), that.getCoopTypeId()) && Objects.equals(getBsed(), that.getBsed())
                && Objects.equals(getBsled(), that.getBsled()) && Objects.equals(getDataSource(), that.getDataSource())
                && Objects.equals(getBillNo(), that.getBillNo());
    }

    @Override
    public int hashCode() {

        // Hashes the same seven fields that equals compares, keeping equal beans in the same
        // bucket.
        return Objects.hash(getOrgId(), getCoopOrgId(), getCoopTypeId(), getBsed(), getBsled(), getDataSource(),
                getBillNo());
    }
}
