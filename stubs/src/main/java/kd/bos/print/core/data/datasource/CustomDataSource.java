// Stand-in for the platform's custom print data source: rows a print plug-in supplies, with the field keys the template shows.
package kd.bos.print.core.data.datasource;

import java.util.ArrayList;
import java.util.List;

public class CustomDataSource extends PrtDataSource {
    private final List<String> queryFields;

    public CustomDataSource(String name, List<String> queryFields) {
        super(name);
        this.queryFields = new ArrayList<>(queryFields);
    }

    public List<String> getQueryField() {
        return queryFields;
    }
}
