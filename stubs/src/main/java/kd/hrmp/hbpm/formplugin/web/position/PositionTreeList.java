// Stand-in for the position tree list base: the current admin org tree beside a list of positions, filtered by the clicked org ("adminorg").
package kd.hrmp.hbpm.formplugin.web.position;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.formplugin.web.org.template.AdminOrgTreeListTemplate;

public class PositionTreeList extends AdminOrgTreeListTemplate {
    /** The list shows the positions as they stand now: their current rows, not their versions. */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        e.getQFilters().add(new QFilter("iscurrentversion", "=", "1"));
    }
}
