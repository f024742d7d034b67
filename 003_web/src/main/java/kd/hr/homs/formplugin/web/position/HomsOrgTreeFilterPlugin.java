/*
 * Adds no members, so all org tree filtering comes from the inherited plugin.
 */
package kd.hr.homs.formplugin.web.position;

import kd.hrmp.hbpm.formplugin.web.position.HbpmOrgTreeFilterPlugIn;

public class HomsOrgTreeFilterPlugin extends HbpmOrgTreeFilterPlugIn {

}
