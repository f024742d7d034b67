/*
 * On binding, hides chg_info, shows org_magic and has AdminOrgMagicHelper refresh the org chart
 * view, passing "init" for both string arguments.
 */
package kd.hr.homs.formplugin.web.orgbatch;

import java.util.EventObject;

import kd.bos.form.control.events.ClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.hr.homs.business.service.helper.AdminOrgMagicHelper;

public class AdminorgBatchChartBillPlugin extends AbstractFormPlugin implements ClickListener {

    @Override
    public void afterBindData(EventObject e) {
        getView().setVisible(false, "chg_info");
        getView().setVisible(true, "org_magic");
        AdminOrgMagicHelper.refreshOrgCubeView(getView(), "init","init");
    }
}
