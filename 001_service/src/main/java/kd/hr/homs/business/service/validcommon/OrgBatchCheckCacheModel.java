/*
 * Serializable state carried through one org batch check run, with getters and setters that store
 * and return references without copying. OrgBatchBillConverter reads operateType and effectDate
 * from it and writes the bill's own disabled, to-be-disabled and enabled orgs, plus the parent
 * tab's boids. A caller that changes a returned map or list therefore changes the cached state
 * directly.
 */
package kd.hr.homs.business.service.validcommon;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 组织批量校验的缓存模型
 */
public class OrgBatchCheckCacheModel implements Serializable {

    /**
     * Pinned so that serialized forms stay readable after compatible class changes; changing the
     * value makes earlier serialized instances fail to load.
     */
    private static final long serialVersionUID = -6583090389764760231L;

    /*** 操作类型 ***/
    private int operateType;

    /*** 校验类型 ***/
    private String checkType;

    /*** 变更类型 ***/
    private String changeType;

    /*** 当前操作单据生效日期 ***/
    private Date effectDate;

    /*** 本单据的组织校验数据 ***/
    private List<OrgBatchCheckDto> billOrgList;

    /*** 当前操作的组织实体数据 ***/
    private DynamicObjectCollection currentOrgColl;

    /*** 本单据停用的组织id与名称 ***/
    private Map<Long, String> ownDisableOrgIdMap;

    /*** 本单据标记为待停用的组织id与名称 ***/
    private Map<Long, String> ownTobeDisableOrgIMap;

    /*** 本单据非停用页签中的组织校验数据 ***/
    private List<OrgBatchCheckDto> ownEnableOrgList;

    /*** 标识当前操作的编码规则是否存在 ***/
    private boolean codeRuleExistFlag;

    /*** 上级页签中组织的boid ***/
    private Set<Long> parentEntryIds;

    /*** 组织id **/
    private Long orgId;


    public Set<Long> getParentEntryIds() {
        return parentEntryIds;
    }

    /**
     * Replaced whole by each loadOwnOrgCache call on the parent tab, and null until that happens.
     */
    public void setParentEntryIds(Set<Long> parentEntryIds) {
        this.parentEntryIds = parentEntryIds;
    }

    public OrgBatchCheckCacheModel() {
    }

    /**
     * Leaves every other field at its default; the no-arg constructor leaves operateType at 0, and
     * putOwnEnableFieldMap compares it with 2.
     */
    public OrgBatchCheckCacheModel(int operateType) {
        this.operateType = operateType;
    }

    public int getOperateType() {
        return operateType;
    }

    public void setOperateType(int operateType) {
        this.operateType = operateType;
    }

    public String getCheckType() {
        return checkType;
    }

    public void setCheckType(String checkType) {
        this.checkType = checkType;
    }

    public String getChangeType() {
        return changeType;
    }

    public void setChangeType(String changeType) {
        this.changeType = changeType;
    }

    public Date getEffectDate() {
        return effectDate;
    }

    public void setEffectDate(Date effectDate) {
        this.effectDate = effectDate;
    }

    /**
     * This accessor pair reads and writes ownDisableOrgIdMap, the org id to name map filled from
     * the disable tab.
     */
    public Map<Long, String> getOwnDisableOrgIdSet() {
        return ownDisableOrgIdMap;
    }

    public void setOwnDisableOrgIdSet(Map<Long, String> ownDisableOrgIdMap) {
        this.ownDisableOrgIdMap = ownDisableOrgIdMap;
    }

    public Map<Long, String> getOwnTobeDisableOrgIMap() {
        return ownTobeDisableOrgIMap;
    }

    public void setOwnTobeDisableOrgIMap(Map<Long, String> ownTobeDisableOrgIMap) {
        this.ownTobeDisableOrgIMap = ownTobeDisableOrgIMap;
    }

    public Long getCurrentBillId() {
        return currentBillId;
    }

    public void setCurrentBillId(Long currentBillId) {
        this.currentBillId = currentBillId;
    }

    /*** 当前操作单据Id ***/
    private Long currentBillId;

    public DynamicObjectCollection getCurrentOrgColl() {
        return currentOrgColl;
    }

    public void setCurrentOrgColl(DynamicObjectCollection currentOrgColl) {
        this.currentOrgColl = currentOrgColl;
    }

    public List<OrgBatchCheckDto> getOwnEnableOrgList() {
        return ownEnableOrgList;
    }

    /**
     * loadOwnOrgCache and loadOwnEnableOrgCache pass the same list back on every tab, so this
     * field holds the list they keep appending to.
     */
    public void setOwnEnableOrgList(List<OrgBatchCheckDto> ownEnableOrgList) {
        this.ownEnableOrgList = ownEnableOrgList;
    }

    public List<OrgBatchCheckDto> getBillOrgList() {
        return billOrgList;
    }

    public void setBillOrgList(List<OrgBatchCheckDto> billOrgList) {
        this.billOrgList = billOrgList;
    }

    public boolean isCodeRuleExistFlag() {
        return codeRuleExistFlag;
    }

    public void setCodeRuleExistFlag(boolean codeRuleExistFlag) {
        this.codeRuleExistFlag = codeRuleExistFlag;
    }

    /**
     * orgId and currentBillId are boxed Longs that default to null, so unboxing them before they
     * are set throws NullPointerException.
     */
    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }
}
