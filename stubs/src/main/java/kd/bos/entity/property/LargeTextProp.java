// Stand-in for the platform's LargeTextProp: reads """" when unset.
package kd.bos.entity.property;

public class LargeTextProp extends TextProp {
    private static final long serialVersionUID = 1L;

    public LargeTextProp() {
        this.propertyType = String.class;
    }

    public LargeTextProp(String name) {
        super(name, String.class);
    }

    protected LargeTextProp(String name, Class<?> type) {
        super(name, type);
    }

    @Override
    public Object getDefaultValue() {
        return "";
    }
}
