/*
 * Finds which admin orgs a user may see for the org-diff temp entity by asking
 * PermissionServiceHelper for all permitted orgs under a fixed app, entity and permission item. It
 * then turns that answer into a QFilter for queries: a filter from create1Equals1Filter when the
 * user has all orgs, otherwise an "id in" list of the permitted org ids.
 */
package kd.hr.homs.business.service.utils;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.homs.business.service.batcheffect.QueryHelper;

/**
 * 组织比对临时表的有权组织查询
 */
public class OrgDiffPermHelper {

    /**
     * Passed as the view type argument to getAllPermOrgs.
     */
    private static final String ADMIN_ORG_VIEW_TYPE = "01";

    public static HasPermOrgResult getHasPermOrg() {
        // Defaults to the user of the current request.
        long currUserId = RequestContext.get().getCurrUserId();
        return getHasPermOrg(currUserId);
    }

    public static HasPermOrgResult getHasPermOrg(long userId) {
        return getHasPermAdminOrg(userId, "homs", "homs_orgdifftemp", "47150e89000000ac");
    }

    private static HasPermOrgResult getHasPermAdminOrg(long userId, String appId, String entityNumber, String permId) {
        return PermissionServiceHelper.getAllPermOrgs(userId, ADMIN_ORG_VIEW_TYPE, appId, entityNumber, permId, false);
    }

    public static QFilter getPermOrgIdQFilter() {
        HasPermOrgResult hasPermOrg = getHasPermOrg();
        if (hasPermOrg.hasAllOrgPerm()) {
            return QueryHelper.create1Equals1Filter();
        }
        // An empty permitted list gives an "in" filter with no ids.
        return new QFilter("id", "in", hasPermOrg.getHasPermOrgs());
    }
}
