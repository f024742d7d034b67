/*
 * Backs the org chart style list. When it is shown as a bos_list, it limits rows to styles whose
 * organization team the user may access. Its viewdetails operation opens the personal style list
 * for the chosen style. Both paths get the user's authorized administrative organizations from the
 * hrcs permission service through getAuthorizedOrgResult. With rights to every organization, the
 * list path adds no filter and the details path fetches all organizations.
 */
package kd.hr.homs.formplugin.web.orgchart;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.hr.haos.business.util.OrgPermHelper;
import kd.hr.hbp.business.servicehelper.AppIdServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.business.servicehelper.QueryEntityServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hr.hbp.formplugin.web.util.perm.HRPermUtil;

/**
 * 组织架构图样式设置列表
 */
public class OrgChartStyleListPlugin extends HRDataBaseList {
    /**
     * The hrcs service name and permission service name used for every remote permission call in
     * this class.
     */
    private static final String HRCS = "hrcs";
    private static final String IHRCS_PERM_SERVICE = "IHRCSBizDataPermissionService";
    /**
     * Entity opened by viewDetails; its rows are filtered by chart style and root organization.
     */
    public static final String HOMS_PERSONALSTYLE = "homs_personalstyle";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void setFilter(SetFilterEvent setFilterEvent){
        super.setFilter(setFilterEvent);
        // The permission filter is added only when the view's form id is bos_list; other views
        // keep the base filters unchanged.
        if (HRStringUtils.equals("bos_list",this.getView().getFormShowParameter().getFormId())) {
            List<QFilter> filters = setFilterEvent.getQFilters();
            QFilter permissionFilter = buildPermissionFilter();
            // A null filter means full organization rights, so nothing is added.
            if (!HRObjectUtils.isEmpty(permissionFilter)) {
                filters.add(permissionFilter);
            }
            setFilterEvent.setQFilters(filters);
        }
    }

    /**
     * 构造权限过滤条件
     * @return 过滤器
     */
    private QFilter buildPermissionFilter() {
        AuthorizedOrgResult permResult = this.getAuthorizedOrgResult();
        List<Long> orgIds = new ArrayList<>();
        // Full admin organization rights give null. Otherwise orgteam.id must be in the authorized
        // organizations. Unless HR business organization rights are also full, orgteam.org.id must
        // also be in those, joined with AND.
        if (!permResult.isHasAllOrgPerm()) {
            //权限组织
            orgIds = permResult.getHasPermOrgs();
            //业务组织
            HasPermOrgResult permOrg = OrgPermHelper.getHRPermOrg();
            QFilter orgTeamIdFilter = new QFilter("orgteam.id","in",orgIds);
            if (permOrg.hasAllOrgPerm()) {
                return orgTeamIdFilter;
            }
            QFilter orgFilter = new QFilter("orgteam.org.id","in",permOrg.getHasPermOrgs());
            orgTeamIdFilter.and(orgFilter);
            return orgTeamIdFilter;
        }
        return null;
    }

    /**
     * 获取权限
     * @return AuthorizedOrgResult
     */
    private AuthorizedOrgResult getAuthorizedOrgResult() {
        // The user id in the request context is a string and must parse as a long.
        Long userId = Long.parseLong(RequestContext.get().getUserId());
        String permEntityId = "haos_adminorgdetail";
        String permItemId = "47150e89000000ac";
        // The entity id is replaced by the number QueryEntityServiceHelper resolves. That number
        // picks the permission app id and is also sent to the service.
        permEntityId = QueryEntityServiceHelper.getDataEntityNumber(permEntityId);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String appIdFromShowParam = HRPermUtil.getAppIdFromShowParam(formShowParameter);
        String appId = AppIdServiceHelper.getPermAppId(appIdFromShowParam, permEntityId);
        AuthorizedOrgResult permResult = HRMServiceHelper.invokeHRMPService(HRCS, IHRCS_PERM_SERVICE, "getAuthorizedAdminOrgs", new Object[]{userId, appId, permEntityId, permItemId, false, true});
        return permResult;
    }

    /**
     * 获取权限中组织列表
     * @return List<Long>
     */
    private List<Long> getPermOrgs() {
        AuthorizedOrgResult orgResult = this.getAuthorizedOrgResult();
        List<Long> orgIds;
        // With full rights getAllAdminOrgs is called, so the rootorg filter in viewDetails still
        // gets an explicit list of ids.
        if (!orgResult.isHasAllOrgPerm()) {
            //权限组织
            orgIds = orgResult.getHasPermOrgs();
        } else {
            orgIds = HRMServiceHelper.invokeHRMPService(HRCS, IHRCS_PERM_SERVICE, "getAllAdminOrgs", new Object[]{false});
        }
        return orgIds;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // Only the "viewdetails" operation opens a new form. A null result or one with no successful ids is ignored.
        if (operationResult != null) {
            List<Object> pkIds = operationResult.getSuccessPkIds();
            // Only the "viewdetails" key opens the list, and only when at least one id succeeded.
            if (HRStringUtils.equals("viewdetails", operateKey) && pkIds != null && !pkIds.isEmpty()) {
                viewDetails(pkIds);
            }
        }
    }

    /**
     * 查询个性化样式列表
     * @param pkIds ID
     */
    private void viewDetails(List<Object> pkIds) {
        ListShowParameter lsp = new ListShowParameter();
        lsp.setFormId("bos_list");
        lsp.setBillFormId(HOMS_PERSONALSTYLE);
        ListFilterParameter listFilterParameter = new ListFilterParameter();
        // Only the first successful id is used, even when several rows were selected. Personal
        // styles must belong to that chart style and have a root organization the user may access.
        listFilterParameter.setFilter(new QFilter("chartstyle", "=", pkIds.get(0)));
        listFilterParameter.getQFilters().add(new QFilter("rootorg", "in", this.getPermOrgs()));
        lsp.setListFilterParameter(listFilterParameter);
        // Opens in a new main tab titled "<style name>-<localized list caption>".
        lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        String caption = ResManager.loadKDString("个性化样式列表", "OrgChartStyleListPlugin_1", "odc-homs-formplugin");
        lsp.setCaption(getChartStyleName(pkIds.get(0)) + "-" + caption);
        this.getView().showForm(lsp);
    }

    /**
     * 查询个性化样式列表名称
     * @param pkId 样式ID
     * @return 名称
     */
    private String getChartStyleName(Object pkId) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("homs_chartstyle");
        // Loads the style by primary key and returns its name for the tab caption.
        DynamicObject dy = helper.queryOne("name", pkId);
        return dy.getString("name");
    }
}
