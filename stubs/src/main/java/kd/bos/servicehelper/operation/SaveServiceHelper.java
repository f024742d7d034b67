// Stand-in for the platform's save service: stores copies in the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import standin.DataStore;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] objects) {
        Object[] pks = new Object[objects.length];
        for (int i = 0; i < objects.length; i++) {
            DataStore.save(objects[i]);
            pks[i] = objects[i].getPkValue();
        }
        return pks;
    }

    public static void update(DynamicObject[] objects) {
        save(objects);
    }
}
