/*
 * Carries one org's values for the five company- and group-level fields so that a layer check can
 * read them by key. Each non-default constructor fills orgId plus one related group: the two
 * localized texts, the company and industry types, or the department type; the rest stay null.
 * getPropValue maps a lowercase key to its field and returns null for any other key, so an unset
 * value and an unknown key look the same.
 */
package kd.hr.homs.business.service.validcommon;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;

public class OrgBatchCheck4LayerModelBO {

    private long orgId;

    private ILocaleString groupVision;

    private ILocaleString groupMission;

    private DynamicObject companyType;

    private DynamicObject industryType;

    private DynamicObject departmentType;

    public OrgBatchCheck4LayerModelBO() {
    }

    public OrgBatchCheck4LayerModelBO(long orgId) {
        this.orgId = orgId;
    }

    /**
     * Mission comes before vision here, the reverse of the field order, and both are
     * ILocaleString, so swapped arguments compile without error.
     */
    public OrgBatchCheck4LayerModelBO(long orgId, ILocaleString groupMission, ILocaleString groupVision) {
        this.orgId = orgId;
        this.groupMission = groupMission;
        this.groupVision = groupVision;
    }

    public OrgBatchCheck4LayerModelBO(long orgId, DynamicObject companyType, DynamicObject industryType) {
        this.orgId = orgId;
        this.companyType = companyType;
        this.industryType = industryType;
    }

    public OrgBatchCheck4LayerModelBO(long orgId, DynamicObject departmentType) {
        this.orgId = orgId;
        this.departmentType = departmentType;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public ILocaleString getGroupVision() {
        return groupVision;
    }

    public void setGroupVision(ILocaleString groupVision) {
        this.groupVision = groupVision;
    }

    public ILocaleString getGroupMission() {
        return groupMission;
    }

    public void setGroupMission(ILocaleString groupMission) {
        this.groupMission = groupMission;
    }

    public DynamicObject getCompanyType() {
        return companyType;
    }

    public void setCompanyType(DynamicObject companyType) {
        this.companyType = companyType;
    }

    public DynamicObject getIndustryType() {
        return industryType;
    }

    public void setIndustryType(DynamicObject industryType) {
        this.industryType = industryType;
    }

    public DynamicObject getDepartmentType() {
        return departmentType;
    }

    public void setDepartmentType(DynamicObject departmentType) {
        this.departmentType = departmentType;
    }

    /**
     * The five keys are the names in OrgBatchCheckConstants.INFOCHG_CHECK_COMPANY_GROUP_FIELD;
     * matching is case-sensitive, and a null key throws NullPointerException from the switch.
     */
    public Object getPropValue(String propKey) {
        switch (propKey) {
            case "groupvision":
                return groupVision;
            case "groupmission":
                return groupMission;
            case "companytype":
                return companyType;
            case "industrytype":
                return industryType;
            case "departmenttype":
                return departmentType;
            default:
                return null;
        }
    }
}
