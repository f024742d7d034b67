/*
 * Form plugin for the info-change bill page; it reuses the shared batch base plugin with the
 * "info" prefix, loads the bill id passed by the caller into the model, and narrows the
 * organization type lookup for one specific admin organization.
 */
package kd.hr.homs.formplugin.web.orgbatch;

import java.util.EventObject;

import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;

public class AdminOrgBatchChangeBillPlugin extends AdminOrgBatchBasePlugin {

    @Override
    public void initialize() {
        super.initialize();
        // The prefix is set after the base initialize and set again before each operation is
        // handled, so the base logic always runs with "info".
        this.prefix = "info";
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        this.prefix = "info";
        super.afterDoOperation(afterDoOperationEventArgs);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        if (getView().getFormShowParameter().getCustomParam("id") != null) {
            // The id is parsed through toString, so either a string or a numeric custom parameter
            // works.
            Long id = Long.valueOf(getView().getFormShowParameter().getCustomParam("id").toString());
            getModel().setValue("id", id);
        }
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        if ("adminorgtype".equals(fieldKey)) {//行政组织类型
            long boId = getModel().getDataEntity().getLong("adminorg.boid");
            // The filter is added only when the organization's boid is 100000; for any other
            // organization, and for every other field, the base handling runs unchanged.
            if (boId == 100000l) {
                QFilter qFilter = new QFilter("adminorgtypestd", "in", new Long[]{1010l, 1020l});//只能选部门和代理人力资源组织
                beforeF7SelectEvent.getCustomQFilters().add(qFilter);
            }
            super.beforeF7Select(beforeF7SelectEvent);
        } else {
            super.beforeF7Select(beforeF7SelectEvent);
        }
    }

}
