// Stand-in for the position list plug-in base: the HR list plug-in, nothing added.
package kd.hrmp.hbpm.formplugin.web.position;

import kd.hr.hbp.formplugin.web.HRDataBaseList;

public class PositionList extends HRDataBaseList {
}
