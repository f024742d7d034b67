/*
 * Gives the inherited business-unit list behaviour homs as its application id.
 */
package kd.hr.homs.formplugin.web.position;

import kd.hrmp.hbpm.formplugin.web.position.AbstractBUListPlugin;

public class PositionBuListPlugin extends AbstractBUListPlugin {
    @Override
    public String getAppId() {
        return "homs";
    }
}
