/*
 * Limits the card-style list to admin orgs the current user is authorised for. The limit applies
 * only when the list is shown in a bos_list form. buildPermissionFilter asks the hrcs permission
 * service for authorised admin orgs, and if access is not unlimited, it narrows further by the
 * user's HR permission orgs.
 */
package kd.hr.homs.formplugin.web.orgchart;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.hr.haos.business.util.OrgPermHelper;
import kd.hr.hbp.business.servicehelper.AppIdServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.business.servicehelper.QueryEntityServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hr.hbp.formplugin.web.util.perm.HRPermUtil;

/**
 * @Title CardStyleListPlugin
 * @Description 卡片样式列表插件
 */
public class CardStyleListPlugin extends HRDataBaseList {
    private static final String HRCS = "hrcs";
    private static final String IHRCS_PERM_SERVICE = "IHRCSBizDataPermissionService";

    private static final Log LOG = LogFactory.getLog(CardStyleListPlugin.class);

    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        super.setFilter(setFilterEvent);
        //仅在bos_list列表下添加权限过滤
        if (HRStringUtils.equals("bos_list", this.getView().getFormShowParameter().getFormId())){
            List<QFilter> filters = setFilterEvent.getQFilters();
            QFilter permissionFilter = buildPermissionFilter();
            // A null filter means the user has permission on all orgs, so the list stays
            // unrestricted.
            if (!HRObjectUtils.isEmpty(permissionFilter)) {
                filters.add(permissionFilter);
            }
            setFilterEvent.setQFilters(filters);
        }
    }

    /**
     * Returns null when the user has all-org permission. Otherwise it returns adminorg.id in the
     * authorised org ids, ANDed with adminorg.org.id in the HR permission orgs unless that second
     * check is also unlimited.
     */
    private QFilter buildPermissionFilter() {
        AuthorizedOrgResult permResult = getAuthorizedOrgResult();
        List<Long> orgIds = new ArrayList<>();
        if (!permResult.isHasAllOrgPerm()) {
            orgIds = permResult.getHasPermOrgs();
            LOG.info("setFilter" + orgIds.toString());
            HasPermOrgResult permOrg = OrgPermHelper.getHRPermOrg();
            QFilter orgTeamIdFilter = new QFilter("adminorg.id", "in", orgIds);
            if (!permOrg.hasAllOrgPerm()) {
                QFilter orgFilter = new QFilter("adminorg.org.id", "in", permOrg.getHasPermOrgs());
                orgTeamIdFilter.and(orgFilter);
            }
            return orgTeamIdFilter;
        }
        return null;
    }
    
    private AuthorizedOrgResult getAuthorizedOrgResult() {
        // The user id in the request context must be numeric, or parseLong throws.
        Long userId = Long.parseLong(RequestContext.get().getUserId());
        String permEntityId = "haos_adminorgdetail";
        String permItemId = "47150e89000000ac";
        // The permission entity number is resolved through QueryEntityServiceHelper before it is
        // used to look up the app id and to call the service.
        permEntityId = QueryEntityServiceHelper.getDataEntityNumber(permEntityId);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String appIdFromShowParam = HRPermUtil.getAppIdFromShowParam(formShowParameter);
        String appId = AppIdServiceHelper.getPermAppId(appIdFromShowParam, permEntityId);
        // The call is made by service name and method name with positional arguments, so the array
        // order must match what getAuthorizedAdminOrgs expects.
        AuthorizedOrgResult permResult = (AuthorizedOrgResult) HRMServiceHelper.invokeHRMPService(HRCS,
            IHRCS_PERM_SERVICE, "getAuthorizedAdminOrgs",
            new Object[] {userId, appId, permEntityId, permItemId, false, true});
        return permResult;
    }
}
