// Stand-in for the admin org permission tree list base: the admin org tree over a list of orgs, with the person's permitted orgs and the list filters built from them.
package kd.hr.haos.formplugin.web.adminorg.template;

import kd.bos.context.RequestContext;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.AppIdServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.formplugin.web.org.template.AdminOrgTreeListTemplate;
import kd.hr.hbp.formplugin.web.util.perm.HRPermUtil;

public class AdminOrgPermTreeListBase extends AdminOrgTreeListTemplate {
    private static final String PERM_ITEM_VIEW = "47150e89000000ac";
    private AuthorizedOrgResult permOrgResult;

    /** The admin orgs this person may see in the listed entity, asked once of the HR permission service. */
    protected AuthorizedOrgResult getPermOrgResult() {
        if (permOrgResult == null) {
            ListShowParameter parameter = (ListShowParameter) getView().getFormShowParameter();
            String entity = parameter.getBillFormId();
            String appId = AppIdServiceHelper.getPermAppId(HRPermUtil.getAppIdFromShowParam(parameter), entity);
            permOrgResult = HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSBizDataPermissionService", "getAuthorizedAdminOrgs",
                    new Object[]{RequestContext.get().getCurrUserId(), appId, entity, PERM_ITEM_VIEW, Boolean.FALSE, Boolean.TRUE});
        }
        return permOrgResult;
    }

    /** The list's rows of the permitted orgs. */
    protected QFilter getPermFilter() {
        return new QFilter(getListPermProKey(), "in", getPermOrgResult().getHasPermOrgs());
    }

    /** The list's property holding a row's org. */
    protected String getListPermProKey() {
        return "boid";
    }

    /** The list shows the rows of the current node's orgs. */
    @Override
    protected QFilter buildNodeClickFilter(BuildTreeListFilterEvent buildTreeListFilterEvent) {
        return new QFilter(getListPermProKey(), "in", getAllOrgBoIdList());
    }
}
