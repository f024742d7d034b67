/*
 * Before the base import setup runs, it reaches by reflection into the import context's view field
 * and hides two radio fields on that form. It then reports override as the default import type.
 */
package kd.hr.homs.formplugin.web.orgdifftemp.impt;

import java.lang.reflect.Field;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.util.ReflectionUtils;

public class OrgDiffTempImportPlugin extends BatchImportPlugin {

    private static final Log LOG = LogFactory.getLog(OrgDiffTempImportPlugin.class);

    @Override
    public BatchImportPlugin setContext(RequestContext requestContext, ImportContext importContext, List<String> jsonList) {
        try {
            // getDeclaredField only finds a field declared on the runtime class itself. If no view
            // field is found, or it cannot be read, the error is only logged and the import
            // carries on.
            Field view = importContext.getClass().getDeclaredField("view");
            ReflectionUtils.makeAccessible(view);
            try {
                IFormView formView = (FormView)view.get(importContext);
                // The view is cast to FormView, and both radio fields are hidden with one call.
                formView.setVisible(false,new String[] {"radiofield","radiofield2"});
            } catch (IllegalAccessException e) {
                LOG.error(e);
            }
        } catch (NoSuchFieldException e) {
            LOG.error(e);
        }
        // The base setContext runs in every case, after the hiding attempt and whether or not it
        // succeeded.
        return super.setContext(requestContext, importContext, jsonList);
    }

    @Override
    public String getDefaultImportType() {
        return "override";
    }

}
