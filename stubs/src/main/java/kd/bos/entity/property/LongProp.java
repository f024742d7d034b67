// Stand-in for the platform's LongProp: reads "0" when unset.
package kd.bos.entity.property;

public class LongProp extends FieldProp {
    private static final long serialVersionUID = 1L;

    public LongProp() {
        this.propertyType = Long.class;
    }

    public LongProp(String name) {
        super(name, Long.class);
    }

    protected LongProp(String name, Class<?> type) {
        super(name, type);
    }

    @Override
    public Object getDefaultValue() {
        return 0L;
    }
}
