// Stand-in for the business unit list plug-in base: lists the business units the person may use in the subclass's app.
package kd.hrmp.hbpm.formplugin.web.position;

import kd.bos.context.RequestContext;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.hr.haos.business.util.OrgPermHelper;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

public class AbstractBUListPlugin extends HRDataBaseList {
    private static final String PERM_ITEM_VIEW = "47150e89000000ac";

    /** The app whose HR business unit permission the list follows. */
    public String getAppId() {
        return getView().getFormShowParameter().getAppId();
    }

    /** Only the permitted business units are listed. */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        HasPermOrgResult perm = OrgPermHelper.getHRPermOrg(RequestContext.get().getCurrUserId(), getAppId(),
                ((IListView) getView()).getBillFormId(), PERM_ITEM_VIEW);
        if (!perm.hasAllOrgPerm()) {
            e.getQFilters().add(new QFilter("id", "in", perm.getHasPermOrgs()));
        }
    }
}
