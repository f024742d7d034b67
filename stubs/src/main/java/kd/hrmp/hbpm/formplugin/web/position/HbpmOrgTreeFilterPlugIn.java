// Stand-in for the org tree filter dialog plug-in: its "chkshowdisable" box sets whether the parent tree list shows disabled orgs, and rebuilds that tree.
package kd.hrmp.hbpm.formplugin.web.position;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.mvc.list.ListView;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

public class HbpmOrgTreeFilterPlugIn extends HRDynamicFormBasePlugin {
    private static final String CHK_SHOW_DISABLE = "chkshowdisable";

    /** The box starts as the tree list passed it. */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Object passed = getView().getFormShowParameter().getCustomParam(CHK_SHOW_DISABLE);
        getModel().getDataEntity(true).set(CHK_SHOW_DISABLE, "1".equals(passed));
    }

    /** Ticking the box: the tree list keeps the choice in its page cache and builds its tree again. */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if (!CHK_SHOW_DISABLE.equals(e.getProperty().getName())) {
            return;
        }
        IFormView parent = getView().getParentView();
        if (parent == null) {
            return;
        }
        boolean showDisabled = getModel().getDataEntity(true).getBoolean(CHK_SHOW_DISABLE);
        parent.getPageCache().put(CHK_SHOW_DISABLE, showDisabled ? "1" : "0");
        if (parent instanceof ListView && ((ListView) parent).isTree()) {
            ((ListView) parent).initializeTree();
        }
    }
}
