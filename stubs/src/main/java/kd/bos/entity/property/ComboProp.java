// Stand-in for the platform's ComboProp: reads """" when unset.
package kd.bos.entity.property;

public class ComboProp extends FieldProp {
    private static final long serialVersionUID = 1L;

    public ComboProp() {
        this.propertyType = String.class;
    }

    public ComboProp(String name) {
        super(name, String.class);
    }

    protected ComboProp(String name, Class<?> type) {
        super(name, type);
    }

    @Override
    public Object getDefaultValue() {
        return "";
    }
}
