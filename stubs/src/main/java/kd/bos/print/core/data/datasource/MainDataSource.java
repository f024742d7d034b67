// Stand-in for the platform's main print data source: the printed entity and the filter picking the printed row.
package kd.bos.print.core.data.datasource;

import kd.bos.orm.query.QFilter;

public class MainDataSource extends PrtDataSource {
    private final String entity;
    private final QFilter filter;

    public MainDataSource(String name, String entity, QFilter filter) {
        super(name);
        this.entity = entity;
        this.filter = filter;
    }

    public String getEntity() {
        return entity;
    }

    public QFilter getQFilter() {
        return filter;
    }
}
