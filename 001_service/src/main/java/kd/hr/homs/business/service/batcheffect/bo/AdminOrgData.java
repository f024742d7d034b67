/*
 * Holds up to three records of one administrative organization (master data, structure and sort
 * code), any of which may be null, and works out the organization's business-object id from
 * whichever record is present.
 */
package kd.hr.homs.business.service.batcheffect.bo;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 行政组织相关的所有数据
 *
 */
public class AdminOrgData {

    /**
     * 行政组织主资料
     */
    public DynamicObject orgDy;

    public DynamicObject structDy;

    public DynamicObject sortCodeDy;

    public AdminOrgData(){}

    public AdminOrgData(DynamicObject orgDy, DynamicObject structDy, DynamicObject sortCodeDy) {
        this.orgDy = orgDy;
        this.structDy = structDy;
        this.sortCodeDy = sortCodeDy;
    }

    /**
     * The checks run in a fixed order, so orgDy's "boid" wins over the others; if orgDy is null,
     * the "adminorg.id" of structDy is used, then that of sortCodeDy; with all three null it
     * throws a RuntimeException.
     */
    public long getOrgBoId() {
        if(orgDy != null) {
            return orgDy.getLong("boid");
        }
        if(structDy != null) {
            return structDy.getLong("adminorg.id");
        }
        if(sortCodeDy != null) {
            return sortCodeDy.getLong("adminorg.id");
        }
        throw new RuntimeException("can not get bo id from no data");
    }

    /**
     * Prints presence flags instead of record contents; for example, with only structDy set this
     * gives "AdminOrgData{orgDy=0, structDy=1, sortCodeDy=0}".
     */
    @Override
    public String toString() {
        return "AdminOrgData{" +
                "orgDy=" + (orgDy == null ? 0 : 1) +
                ", structDy=" + (structDy == null ? 0 : 1) +
                ", sortCodeDy=" + (sortCodeDy == null ? 0 : 1) +
                '}';
    }
}
