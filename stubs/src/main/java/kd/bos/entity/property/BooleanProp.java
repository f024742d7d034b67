// Stand-in for the platform's BooleanProp: reads "false" when unset.
package kd.bos.entity.property;

public class BooleanProp extends FieldProp {
    private static final long serialVersionUID = 1L;

    public BooleanProp() {
        this.propertyType = Boolean.class;
    }

    public BooleanProp(String name) {
        super(name, Boolean.class);
    }

    protected BooleanProp(String name, Class<?> type) {
        super(name, type);
    }

    @Override
    public Object getDefaultValue() {
        return Boolean.FALSE;
    }
}
