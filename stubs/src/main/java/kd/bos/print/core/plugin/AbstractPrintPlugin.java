// Stand-in for the platform's print plug-in base: the print host (standin.Print) calls these events; the defaults do nothing.
package kd.bos.print.core.plugin;

import kd.bos.print.core.plugin.event.BeforeLoadDataEvent;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;

public abstract class AbstractPrintPlugin {
    public void beforeLoadData(BeforeLoadDataEvent evt) {
    }

    public void loadCustomData(CustomDataLoadEvent evt) {
    }
}
