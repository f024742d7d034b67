/*
 * Serializable holder pairing a change bill entry id with an organization id; it only carries the
 * two nullable Long values through plain getters and setters, with no logic.
 */
package kd.hr.homs.business.service.task;

import java.io.Serializable;

/**
 * 变更事务单明细和组织对应关系缓存实体类
 *
 */
public class OrgchgbillentryDto implements Serializable {
    private static final long serialVersionUID = 6961563910372792212L;

    /**
     * 变更事务单明细id值
     */
    private Long entryId;
    /**
     * 组织id值
     */
    private Long adminorgId;

    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    public Long getAdminorgId() {  return adminorgId; }

    public void setAdminorgId(Long adminorgId) {  this.adminorgId = adminorgId; }
}
