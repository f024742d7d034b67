// Stand-in for the platform's print data source: a named source of rows of a print template.
package kd.bos.print.core.data.datasource;

public abstract class PrtDataSource {
    private final String name;

    protected PrtDataSource(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
