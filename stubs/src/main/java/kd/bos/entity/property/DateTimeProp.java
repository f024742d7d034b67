// Stand-in for the platform's DateTimeProp: reads "null" when unset.
package kd.bos.entity.property;

public class DateTimeProp extends DateProp {
    private static final long serialVersionUID = 1L;

    public DateTimeProp() {
        this.propertyType = java.util.Date.class;
    }

    public DateTimeProp(String name) {
        super(name, java.util.Date.class);
    }

    protected DateTimeProp(String name, Class<?> type) {
        super(name, type);
    }

    @Override
    public Object getDefaultValue() {
        return null;
    }
}
