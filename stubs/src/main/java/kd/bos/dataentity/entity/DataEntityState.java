// Stand-in for the platform's data entity state: whether the object came from the store, and which fields the user changed.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class DataEntityState implements Serializable {
    private static final long serialVersionUID = 1L;
    private boolean fromDatabase;
    private final Map<Integer, Boolean> bizChanged = new HashMap<>();

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }

    /** Marks or clears the property at that position of the type as changed by the user. */
    public void setBizChanged(int ordinal, boolean changed) {
        bizChanged.put(ordinal, changed);
    }
}
