/*
 * Carries one organization record for batch checks, either from a bill entry (bill id, bill number
 * and entry id) or from stored data, with only the fields a given check needs filled in. Every
 * field is a plain private value behind a getter and setter, with no validation or defaulting.
 * Every field except the pending-disable flag is a reference type, so any field left unfilled
 * reads back as null. The flag is a primitive boolean and reads false until set.
 */
package kd.hr.homs.business.service.validcommon;

import java.io.Serializable;
import java.util.Date;

/**
 * 组织批量校验数据：单据或库中的一条组织记录，按校验所需填充部分字段
 */
public class OrgBatchCheckDto implements Serializable {

    /**
     * An explicit serial version, so Java serialization compares this fixed value instead of one
     * computed from the class layout.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 单据id
     */
    private Long billId;

    /**
     * 单据编号
     */
    private String billNo;

    /**
     * 单据分录id
     */
    private Long entryId;

    /**
     * 组织编码
     */
    private String number;

    /**
     * 组织名称
     */
    private String name;

    /**
     * 组织名称（多语言原值）
     */
    private Object orgNameObj;

    /**
     * 组织名称文本
     */
    private String orgName;

    /**
     * 名称的语言
     */
    private String localeId;

    /**
     * 组织id
     */
    private Long orgId;

    /**
     * 组织boid
     */
    private Long orgBoId;

    /**
     * 行政组织boid
     */
    private Long adminOrgBoid;

    /**
     * 上级组织id
     */
    private Long parentOrgId;

    /**
     * 上级组织boid
     */
    private Long parentOrgBoId;

    /**
     * 组织类型id
     */
    private Long orgTypeId;

    /**
     * 组织类型标准id
     */
    private Long orgTypeStdId;

    /**
     * 变动场景id
     */
    private Long changeSceneId;

    /**
     * 变动类型id
     */
    private Long changeTypeId;

    /**
     * 是否待停用
     */
    private boolean tobeDisableFlag;

    /**
     * 生效日期
     */
    private Date orgBsed;

    /**
     * 失效日期
     */
    private Date orgBsled;

    /**
     * 排序号
     */
    private Integer index;

    /**
     * 协作类型名称
     */
    private String orgCoopTypeName;

    /**
     * Bill id, bill number and entry id locate the record within a bill; each stays null when left
     * unfilled, so checks should null-test them before use.
     */
    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The raw multilingual name is kept as an untyped Object beside the plain text in orgName and
     * the language in localeId. Each setter touches only its own field, so nothing keeps the three
     * in step, and a caller that changes one must update the others itself.
     */
    public Object getOrgNameObj() {
        return orgNameObj;
    }

    public void setOrgNameObj(Object orgNameObj) {
        this.orgNameObj = orgNameObj;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public String getLocaleId() {
        return localeId;
    }

    public void setLocaleId(String localeId) {
        this.localeId = localeId;
    }

    /**
     * The org id and the org boid are independent fields, and setting one never fills the other;
     * the parent pair and the admin-org boid work the same way.
     */
    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getOrgBoId() {
        return orgBoId;
    }

    public void setOrgBoId(Long orgBoId) {
        this.orgBoId = orgBoId;
    }

    public Long getAdminOrgBoid() {
        return adminOrgBoid;
    }

    public void setAdminOrgBoid(Long adminOrgBoid) {
        this.adminOrgBoid = adminOrgBoid;
    }

    public Long getParentOrgId() {
        return parentOrgId;
    }

    public void setParentOrgId(Long parentOrgId) {
        this.parentOrgId = parentOrgId;
    }

    public Long getParentOrgBoId() {
        return parentOrgBoId;
    }

    public void setParentOrgBoId(Long parentOrgBoId) {
        this.parentOrgBoId = parentOrgBoId;
    }

    public Long getOrgTypeId() {
        return orgTypeId;
    }

    public void setOrgTypeId(Long orgTypeId) {
        this.orgTypeId = orgTypeId;
    }

    public Long getOrgTypeStdId() {
        return orgTypeStdId;
    }

    public void setOrgTypeStdId(Long orgTypeStdId) {
        this.orgTypeStdId = orgTypeStdId;
    }

    public void setChangeSceneId(Long changeSceneId) {
        this.changeSceneId = changeSceneId;
    }

    public Long getChangeTypeId() {
        return changeTypeId;
    }

    public void setChangeTypeId(Long changeTypeId) {
        this.changeTypeId = changeTypeId;
    }

    /**
     * Primitive, so a dto whose flag was never set reports false rather than unknown.
     */
    public boolean isTobeDisableFlag() {
        return tobeDisableFlag;
    }

    public void setTobeDisableFlag(boolean tobeDisableFlag) {
        this.tobeDisableFlag = tobeDisableFlag;
    }

    /**
     * The setter keeps the caller's Date object itself, so later changes to that object show
     * through here; the expiry date below behaves the same way.
     */
    public Date getOrgBsed() {
        return orgBsed;
    }

    public void setOrgBsed(Date orgBsed) {
        this.orgBsed = orgBsed;
    }

    public Date getOrgBsled() {
        return orgBsled;
    }

    public void setOrgBsled(Date orgBsled) {
        this.orgBsled = orgBsled;
    }

    /**
     * Boxed, so an absent sort number reads as null, and unboxing it into an int without a check
     * throws NullPointerException.
     */
    public Integer getIndex() {
        return index;
    }

    public void setIndex(Integer index) {
        this.index = index;
    }

    public String getOrgCoopTypeName() {
        return orgCoopTypeName;
    }

    public void setOrgCoopTypeName(String orgCoopTypeName) {
        this.orgCoopTypeName = orgCoopTypeName;
    }
}
