// Stand-in for the HR admin org tree list template: the org tree template over the admin org structure (parent "parentorg", org "adminorg").
package kd.hr.hbp.formplugin.web.org.template;

import kd.hr.hbp.common.util.org.model.OrgTreeModel;

public class AdminOrgTreeListTemplate extends TreeListTemplateBase {
    public AdminOrgTreeListTemplate(OrgTreeModel orgTreeModel) {
        super(orgTreeModel, "adminOrg", "parentorg", "adminorg.id");
    }

    /** The current admin org tree (haos_adminorgstruct of haos_adminorgdetail). */
    protected AdminOrgTreeListTemplate() {
        this(new OrgTreeModel("haos_adminorgstruct", "haos_adminorgdetail", Boolean.FALSE, Boolean.TRUE, Boolean.FALSE));
    }
}
