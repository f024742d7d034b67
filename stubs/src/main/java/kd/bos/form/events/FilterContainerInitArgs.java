// Stand-in for the platform's event when a list's filter panel is set up: its filter columns by field.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.Map;

import kd.bos.filter.FilterColumn;

public class FilterContainerInitArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final Map<String, FilterColumn> filterColumns;

    public FilterContainerInitArgs(Object source, Map<String, FilterColumn> filterColumns) {
        super(source);
        this.filterColumns = filterColumns;
    }

    public FilterColumn getFilterColumn(String fieldName) {
        return filterColumns.get(fieldName);
    }
}
