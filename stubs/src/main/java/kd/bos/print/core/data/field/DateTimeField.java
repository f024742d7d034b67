// Stand-in for the platform's print date-time field: a timestamp value.
package kd.bos.print.core.data.field;

import java.sql.Timestamp;

public class DateTimeField {
    private final Timestamp value;

    public DateTimeField(Timestamp value) {
        this.value = value;
    }

    public Timestamp getValue() {
        return value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
