// Stand-in for the platform's print event asking a plug-in for the rows of a custom data source.
package kd.bos.print.core.plugin.event;

import java.util.ArrayList;
import java.util.List;

import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.PrtDataSource;

public class CustomDataLoadEvent {
    private final PrtDataSource dataSource;
    private final List<DataRowSet> customDataRows = new ArrayList<>();

    public CustomDataLoadEvent(PrtDataSource dataSource) {
        this.dataSource = dataSource;
    }

    public PrtDataSource getDataSource() {
        return dataSource;
    }

    /** The rows the plug-in adds. */
    public List<DataRowSet> getCustomDataRows() {
        return customDataRows;
    }
}
