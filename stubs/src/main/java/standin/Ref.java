// Stand-in's stored reference: entity and id, resolved from the store when read, else from the copy saved with it.
package standin;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

public final class Ref implements Serializable {
    private static final long serialVersionUID = 1L;
    final String entity;
    final Object pk;
    final transient DynamicObject snapshot;

    Ref(String entity, Object pk, DynamicObject snapshot) {
        this.entity = entity;
        this.pk = pk;
        this.snapshot = snapshot;
    }

    public Object getPk() {
        return pk;
    }

    public DynamicObject resolve() {
        DynamicObject row = DataStore.find(entity, pk);
        if (row != null) {
            return row;
        }
        return snapshot == null ? null : DataStore.copy(snapshot, false);
    }
}
