// Stand-in for the HR permission result: whether every admin org is permitted, and the permitted org ids.
package kd.hr.hbp.common.model;

import java.util.ArrayList;
import java.util.List;

import kd.hr.hbp.business.servicehelper.HRMServiceHelper;

public class AuthorizedOrgResult {
    private boolean hasAllOrgPerm;
    private List<Long> hasPermOrgs = new ArrayList<>();

    /** For reading the result back from JSON (the org chart keeps permission results in its page cache). */
    public AuthorizedOrgResult() {
    }

    public void setHasAllOrgPerm(boolean hasAllOrgPerm) {
        this.hasAllOrgPerm = hasAllOrgPerm;
    }

    public void setHasPermOrgs(List<Long> hasPermOrgs) {
        this.hasPermOrgs = hasPermOrgs;
    }

    public AuthorizedOrgResult(boolean hasAllOrgPerm, List<Long> hasPermOrgs) {
        this.hasAllOrgPerm = hasAllOrgPerm;
        this.hasPermOrgs = hasPermOrgs;
    }

    /** Every admin org permitted: the same answer as the permission service's. */
    public static AuthorizedOrgResult allOrg() {
        return HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSBizDataPermissionService", "getAuthorizedAdminOrgs", new Object[0]);
    }

    public boolean isHasAllOrgPerm() {
        return hasAllOrgPerm;
    }

    public List<Long> getHasPermOrgs() {
        return hasPermOrgs;
    }
}
