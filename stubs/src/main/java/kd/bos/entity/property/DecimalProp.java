// Stand-in for the platform's DecimalProp: reads "0" when unset.
package kd.bos.entity.property;

public class DecimalProp extends FieldProp {
    private static final long serialVersionUID = 1L;

    public DecimalProp() {
        this.propertyType = java.math.BigDecimal.class;
    }

    public DecimalProp(String name) {
        super(name, java.math.BigDecimal.class);
    }

    protected DecimalProp(String name, Class<?> type) {
        super(name, type);
    }

    @Override
    public Object getDefaultValue() {
        return java.math.BigDecimal.ZERO;
    }
}
