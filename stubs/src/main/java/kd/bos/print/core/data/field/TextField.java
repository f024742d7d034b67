// Stand-in for the platform's print text field: a text value.
package kd.bos.print.core.data.field;

public class TextField {
    private final String value;

    public TextField(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
