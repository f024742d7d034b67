// Stand-in for the position tree list base: the current admin org tree beside a list of positions, filtered by the clicked org ("adminorg").
package kd.hrmp.hbpm.formplugin.web.position;

import kd.hr.hbp.formplugin.web.org.template.AdminOrgTreeListTemplate;

public class PositionTreeList extends AdminOrgTreeListTemplate {
}
