// Stand-in for the platform's print data row: print fields by column key, in the order they were put.
package kd.bos.print.core.data;

import java.util.LinkedHashMap;
import java.util.Map;

public class DataRowSet {
    private final Map<String, Object> fields = new LinkedHashMap<>();

    public void put(String key, Object field) {
        fields.put(key, field);
    }

    /** The field under the key (a TextField, DateTimeField, ...), or null; for the print host, runs and tests. */
    public Object get(String key) {
        return fields.get(key);
    }

    @Override
    public String toString() {
        return fields.toString();
    }
}
