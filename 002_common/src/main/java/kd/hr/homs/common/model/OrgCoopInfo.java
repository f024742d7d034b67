/*
 * An immutable value holding org, cooperation org and cooperation type ids, with equality over all
 * three so it can serve as a set or map key for removing duplicate relations.
 */
package kd.hr.homs.common.model;

import java.io.Serializable;
import java.util.Objects;

/**
 * @Description 组织协作关系：组织、协作组织与协作类型，三者相同即视为同一关系
 */
public class OrgCoopInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 组织id
     */
    private final Long orgId;

    /**
     * 协作组织id
     */
    private final Long coopOrgId;

    /**
     * 协作类型id
     */
    private final Long coopTypeId;

    public OrgCoopInfo(Long orgId, Long coopOrgId, Long coopTypeId) {
        this.orgId = orgId;
        this.coopOrgId = coopOrgId;
        this.coopTypeId = coopTypeId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Uses getClass rather than instanceof, so an instance of a subclass never equals an
        // OrgCoopInfo.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        OrgCoopInfo that = (OrgCoopInfo) o;
        // Objects.equals treats two nulls as equal, so (1, 2, null) equals another (1, 2, null).
        // hashCode below hashes the same three fields, so equal objects get the same hash code.
        return Objects.equals(orgId, that.orgId)
                && Objects.equals(coopOrgId, that.coopOrgId)
                && Objects.equals(coopTypeId, that.coopTypeId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(orgId, coopOrgId, coopTypeId);
    }
}
