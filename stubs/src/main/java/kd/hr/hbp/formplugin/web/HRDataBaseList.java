// Stand-in for the HR base data list plug-in base: the platform's list plug-in, nothing added.
package kd.hr.hbp.formplugin.web;

import kd.bos.list.plugin.AbstractListPlugin;

public class HRDataBaseList extends AbstractListPlugin {
}
