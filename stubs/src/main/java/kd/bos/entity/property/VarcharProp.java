// Stand-in for the platform's VarcharProp: reads """" when unset.
package kd.bos.entity.property;

public class VarcharProp extends TextProp {
    private static final long serialVersionUID = 1L;

    public VarcharProp() {
        this.propertyType = String.class;
    }

    public VarcharProp(String name) {
        super(name, String.class);
    }

    protected VarcharProp(String name, Class<?> type) {
        super(name, type);
    }

    @Override
    public Object getDefaultValue() {
        return "";
    }
}
