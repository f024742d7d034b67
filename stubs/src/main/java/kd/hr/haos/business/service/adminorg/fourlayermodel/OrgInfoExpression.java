// Stand-in for the sibling org module's four-layer rule input: an org, its type change, and its current group/company/department rows.
package kd.hr.haos.business.service.adminorg.fourlayermodel;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.haos.business.service.adminorg.bean.Pair;
import kd.hr.haos.common.constants.masterdata.AdminOrgType;

public class OrgInfoExpression {
    private final Map<Long, DynamicObject> groupByOrg;
    private final Map<Long, DynamicObject> companyByOrg;
    private final Map<Long, DynamicObject> departmentByOrg;
    private DynamicObject curOrg;
    private Pair<AdminOrgType, AdminOrgType> typePair;

    /** The first map (the orgs' detail rows) is not needed by the stand-in's rules. */
    public OrgInfoExpression(Map<Long, DynamicObject> orgByBo, Map<Long, DynamicObject> groupByOrg,
                             Map<Long, DynamicObject> companyByOrg, Map<Long, DynamicObject> departmentByOrg) {
        this.groupByOrg = groupByOrg;
        this.companyByOrg = companyByOrg;
        this.departmentByOrg = departmentByOrg;
    }

    public DynamicObject getCurOrg() {
        return curOrg;
    }

    public void setCurOrg(DynamicObject curOrg) {
        this.curOrg = curOrg;
    }

    public Pair<AdminOrgType, AdminOrgType> getTypePair() {
        return typePair;
    }

    public void setTypePair(Pair<AdminOrgType, AdminOrgType> typePair) {
        this.typePair = typePair;
    }

    /** The org's current row of the four-layer entity, or null. */
    DynamicObject currentRow(String entity, long orgBo) {
        switch (entity) {
            case OrgTypeChangeOnly4BatchChang.GROUP:
                return groupByOrg.get(orgBo);
            case OrgTypeChangeOnly4BatchChang.COMPANY:
                return companyByOrg.get(orgBo);
            default:
                return departmentByOrg.get(orgBo);
        }
    }
}
