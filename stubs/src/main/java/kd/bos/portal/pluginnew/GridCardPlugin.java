// Stand-in for the platform's home page card plug-in base: the platform's form plug-in, nothing added.
package kd.bos.portal.pluginnew;

import kd.bos.form.plugin.AbstractFormPlugin;

public class GridCardPlugin extends AbstractFormPlugin {
}
