// Stand-in for the HR permission result with subordinates: all orgs, or the permitted orgs each with or without its subtree.
package kd.hr.hbp.common.model;

import java.util.ArrayList;
import java.util.List;

import kd.hr.hbp.business.servicehelper.HRMServiceHelper;

public class AuthorizedOrgResultWithSub {
    private boolean hasAllOrgPerm;
    private List<OrgSubInfo> hasPermOrgsWithSub = new ArrayList<>();

    /** For reading the result back from JSON (the org chart keeps permission results in its page cache). */
    public AuthorizedOrgResultWithSub() {
    }

    public void setHasAllOrgPerm(boolean hasAllOrgPerm) {
        this.hasAllOrgPerm = hasAllOrgPerm;
    }

    public void setHasPermOrgsWithSub(List<OrgSubInfo> hasPermOrgsWithSub) {
        this.hasPermOrgsWithSub = hasPermOrgsWithSub;
    }

    public AuthorizedOrgResultWithSub(boolean hasAllOrgPerm, List<OrgSubInfo> hasPermOrgsWithSub) {
        this.hasAllOrgPerm = hasAllOrgPerm;
        this.hasPermOrgsWithSub = hasPermOrgsWithSub;
    }

    /** Every admin org permitted: the same answer as the permission service's (the root with its subtree). */
    public static AuthorizedOrgResultWithSub allOrg() {
        return HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSBizDataPermissionService", "getAuthorizedAdminOrgsWithSubInfo",
                new Object[0]);
    }

    public boolean isHasAllOrgPerm() {
        return hasAllOrgPerm;
    }

    public List<OrgSubInfo> getHasPermOrgsWithSub() {
        return hasPermOrgsWithSub;
    }
}
