/*
 * Holds the inputs one validation pass needs for one organization-change row of a batch adjustment
 * bill: the row itself, the bill's other rows grouped by change kind, disabled organization ids,
 * effective and in-progress organization data, and an effective date. It is a plain mutable holder
 * with no logic. The seven-argument constructor fills the row-related fields, and everything else
 * is supplied through setters. The bean keeps the list, map and array references it is given, so
 * callers and readers share the same objects.
 */
package kd.hr.homs.business.service.orgbatch;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class OrgValidateParametersBean {

    // 当前行
    private DynamicObject entity;
    // 同一个批量调整单下的所有组织异动项
    private List<DynamicObject> allEntity;
    // 同一个变更组织下的新增组织异动项
    private List<DynamicObject> entryentityAdd;
    // 同一个变更组织下的上级行政组织异动项
    private List<DynamicObject> entryentityParent;
    // 同一个变更组织下的调整信息异动项
    private List<DynamicObject> entryentityInfo;
    // 停用组织id
    private List<Long> entryentityDisable;
    // 组织生效的数据
    private DynamicObject[] effctiveData;
    // 组织在途的数据
    private List<DynamicObject> inProgressData;
    // 组织在途停用的数据
    private List<DynamicObject> inProgressDeleteData;
    // 生效日期
    private Date effectdate;
    /**
     * Collaboration entry rows for the whole bill; see the getter's own comment.
     */
    private List<DynamicObject> allCoopRelEntryEntity;
    /**
     * Map from a Long id to a Date, set and read only through its accessors; stays null until
     * setEffdtMap is called.
     */
    private Map<Long, Date> effdtMap;
    /**
     * Map from an organization boid to a bill number; stays null until setOrgBoidToBillNo is
     * called.
     */
    private Map<Long, String> orgBoidToBillNo;

    public Map<Long, String> getOrgBoidToBillNo() {
        return orgBoidToBillNo;
    }

    public void setOrgBoidToBillNo(Map<Long, String> orgBoidToBillNo) {
        this.orgBoidToBillNo = orgBoidToBillNo;
    }

    public Map<Long, Date> getEffdtMap() {
        return effdtMap;
    }

    public void setEffdtMap(Map<Long, Date> effdtMap) {
        this.effdtMap = effdtMap;
    }

    /**
     * 所有协同关系单据体
     *
     * @return allCoopRelEntryEntity
     */
    public List<DynamicObject> getAllCoopRelEntryEntity() {
        return allCoopRelEntryEntity;
    }

    /**
     * @param allCoopRelEntryEntity set allCoopRelEntryEntity
     */
    public void setAllCoopRelEntryEntity(List<DynamicObject> allCoopRelEntryEntity) {
        this.allCoopRelEntryEntity = allCoopRelEntryEntity;
    }

    /**
     * Leaves every field null, so a caller using this form must call each setter whose value a
     * later reader needs.
     */
    public OrgValidateParametersBean() {
        super();
    }

    /**
     * Sets only these seven fields; inProgressData, inProgressDeleteData, effectdate,
     * allCoopRelEntryEntity, effdtMap and orgBoidToBillNo stay null until their setters run.
     */
    public OrgValidateParametersBean(DynamicObject entity, List<DynamicObject> allEntity, List<DynamicObject> entryentityAdd,
        List<DynamicObject> entryentityParent, List<DynamicObject> entryentityInfo, List<Long> entryentityDisable, DynamicObject[] effctiveData) {
        this.entity = entity;
        this.allEntity = allEntity;
        this.entryentityAdd = entryentityAdd;
        this.entryentityParent = entryentityParent;
        this.entryentityInfo = entryentityInfo;
        this.entryentityDisable = entryentityDisable;
        this.effctiveData = effctiveData;

    }

    public DynamicObject getEntity() {
        return entity;
    }

    public void setEntity(DynamicObject entity) {
        this.entity = entity;
    }

    public List<DynamicObject> getAllEntity() {
        return allEntity;
    }

    public void setAllEntity(List<DynamicObject> allEntity) {
        this.allEntity = allEntity;
    }

    public List<DynamicObject> getEntryentityAdd() {
        return entryentityAdd;
    }

    public void setEntryentityAdd(List<DynamicObject> entryentityAdd) {
        this.entryentityAdd = entryentityAdd;
    }

    public List<DynamicObject> getEntryentityParent() {
        return entryentityParent;
    }

    public void setEntryentityParent(List<DynamicObject> entryentityParent) {
        this.entryentityParent = entryentityParent;
    }

    public List<DynamicObject> getEntryentityInfo() {
        return entryentityInfo;
    }

    public void setEntryentityInfo(List<DynamicObject> entryentityInfo) {
        this.entryentityInfo = entryentityInfo;
    }

    public List<Long> getEntryentityDisable() {
        return entryentityDisable;
    }

    public void setEntryentityDisable(List<Long> entryentityDisable) {
        this.entryentityDisable = entryentityDisable;
    }

    /**
     * Returns the stored array itself, so writes into it through this reference also change what
     * the bean holds.
     */
    public DynamicObject[] getEffctiveData() {
        return effctiveData;
    }

    public void setEffctiveData(DynamicObject[] effctiveData) {
        this.effctiveData = effctiveData;
    }

    public List<DynamicObject> getInProgressData() {
        return inProgressData;
    }

    public void setInProgressData(List<DynamicObject> inProgressData) {
        this.inProgressData = inProgressData;
    }

    public List<DynamicObject> getInProgressDeleteData() {
        return inProgressDeleteData;
    }

    public void setInProgressDeleteData(List<DynamicObject> inProgressDeleteData) {
        this.inProgressDeleteData = inProgressDeleteData;
    }

    public Date getEffectdate() {
        return effectdate;
    }

    public void setEffectdate(Date effectdate) {
        this.effectdate = effectdate;
    }
}
