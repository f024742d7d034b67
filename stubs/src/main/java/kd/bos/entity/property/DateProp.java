// Stand-in for the platform's DateProp: reads "null" when unset.
package kd.bos.entity.property;

public class DateProp extends FieldProp {
    private static final long serialVersionUID = 1L;

    public DateProp() {
        this.propertyType = java.util.Date.class;
    }

    public DateProp(String name) {
        super(name, java.util.Date.class);
    }

    protected DateProp(String name, Class<?> type) {
        super(name, type);
    }

    @Override
    public Object getDefaultValue() {
        return null;
    }
}
