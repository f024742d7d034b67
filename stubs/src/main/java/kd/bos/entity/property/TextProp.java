// Stand-in for the platform's TextProp: reads """" when unset.
package kd.bos.entity.property;

public class TextProp extends FieldProp {
    private static final long serialVersionUID = 1L;
    private int maxLenth = 255;

    public TextProp() {
        this.propertyType = String.class;
    }

    public TextProp(String name) {
        super(name, String.class);
    }

    protected TextProp(String name, Class<?> type) {
        super(name, type);
    }

    public int getMaxLenth() {
        return maxLenth;
    }

    public void setMaxLenth(int maxLenth) {
        this.maxLenth = maxLenth;
    }

    @Override
    public Object getDefaultValue() {
        return "";
    }
}
