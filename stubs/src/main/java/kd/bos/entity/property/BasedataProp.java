// Stand-in for the platform's reference (base data) property: knows the entity it refers to.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import standin.Types;

public class BasedataProp extends FieldProp {
    private static final long serialVersionUID = 1L;
    private String baseEntityId;

    public BasedataProp() {
        this.propertyType = DynamicObject.class;
    }

    public BasedataProp(String name, String baseEntityId) {
        super(name, DynamicObject.class);
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public DynamicObjectType getDynamicComplexPropertyType() {
        return baseEntityId == null ? null : Types.main(baseEntityId);
    }
}
