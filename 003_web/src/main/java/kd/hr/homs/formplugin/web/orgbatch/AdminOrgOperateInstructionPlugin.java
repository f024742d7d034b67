/*
 * Loads operation tips for the current entity type and the "hintap" key from the HR service,
 * passing the current data, and shows the first returned text in the "htmlap" HTML control.
 */
package kd.hr.homs.formplugin.web.orgbatch;

import java.util.EventObject;
import java.util.List;

import kd.bos.form.control.Html;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;

/**
 * 操作提示Plugin
 */
public class AdminOrgOperateInstructionPlugin extends AbstractFormPlugin {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        List<String> operationTipsStr =(List<String>) HRMServiceHelper.invokeHRMPService("hrcs","IHRCSService", "queryPromptContent", new Object[]{getModel().getDataEntityType().getName(), "hintap", getModel().getDataEntity() });

        // A null or empty result leaves the control untouched; only the first text is ever shown.
        if(!CollectionUtils.isEmpty(operationTipsStr)) {
            Html html =(Html) this.getControl("htmlap");
            html.setConent(operationTipsStr.get(0));
        }
    }

}
