// Stand-in for the platform's table value setter: columns of values (one per row) to fill entry rows in one go.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TableValueSetter {
    private final Map<String, List<Object>> columns = new LinkedHashMap<>();

    public TableValueSetter(String... fields) {
        for (String field : fields) {
            addField(field);
        }
    }

    /** Adds the column if new, and appends the values to it (one per row). */
    public void addField(String field, Object... values) {
        columns.computeIfAbsent(field, k -> new ArrayList<>()).addAll(Arrays.asList(values));
    }

    /** Appends one row: a value per column, in the order the columns were added. */
    public void addRow(Object... values) {
        int row = getCount();
        int i = 0;
        for (String field : columns.keySet()) {
            set(field, i < values.length ? values[i] : null, row);
            i++;
        }
    }

    public void set(String field, Object value, int rowIndex) {
        List<Object> column = columns.computeIfAbsent(field, k -> new ArrayList<>());
        while (column.size() <= rowIndex) {
            column.add(null);
        }
        column.set(rowIndex, value);
    }

    public int getCount() {
        int count = 0;
        for (List<Object> column : columns.values()) {
            count = Math.max(count, column.size());
        }
        return count;
    }

    /** The values of one row by field, for the model that fills the entry. */
    public Map<String, Object> getRow(int rowIndex) {
        Map<String, Object> row = new HashMap<>();
        for (Map.Entry<String, List<Object>> e : columns.entrySet()) {
            if (rowIndex < e.getValue().size()) {
                row.put(e.getKey(), e.getValue().get(rowIndex));
            }
        }
        return row;
    }
}
