// Stand-in for the platform's IntegerProp: reads "0" when unset.
package kd.bos.entity.property;

public class IntegerProp extends FieldProp {
    private static final long serialVersionUID = 1L;

    public IntegerProp() {
        this.propertyType = Integer.class;
    }

    public IntegerProp(String name) {
        super(name, Integer.class);
    }

    protected IntegerProp(String name, Class<?> type) {
        super(name, type);
    }

    @Override
    public Object getDefaultValue() {
        return 0;
    }
}
