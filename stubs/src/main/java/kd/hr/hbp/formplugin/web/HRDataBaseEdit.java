// Stand-in for the HR base data edit plug-in base: the platform's form plug-in, nothing added.
package kd.hr.hbp.formplugin.web;

import kd.bos.form.plugin.AbstractFormPlugin;

public class HRDataBaseEdit extends AbstractFormPlugin {
}
