// Stand-in for the platform's multi-language text property: holds an OrmLocaleValue.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;

public class MuliLangTextProp extends TextProp {
    private static final long serialVersionUID = 1L;

    public MuliLangTextProp() {
        this.propertyType = ILocaleString.class;
    }

    public MuliLangTextProp(String name) {
        super(name, ILocaleString.class);
    }

    @Override
    public Object getDefaultValue() {
        return new OrmLocaleValue();
    }
}
