// Stand-in for the position module's field converter: puts a position row's values into a position bill's data model.
package kd.hrmp.hbpm.business.service.utils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;

public class PositionFieldValueConverter {
    private static final Set<String> HISTORY_FIELDS = new HashSet<>(Arrays.asList("id", "boid", "iscurrentversion", "sourcevid",
            "datastatus"));

    /** Every value of the position but its history fields and entries, set without change events. */
    public void assembleHistoryDynamicObjectToDataModel(IDataModel model, DynamicObject position) {
        if (position == null) {
            return;
        }
        model.beginInit();
        try {
            for (String name : position.values().keySet()) {
                Object value = position.get(name);
                if (!HISTORY_FIELDS.contains(name) && !(value instanceof DynamicObjectCollection)) {
                    model.setValue(name, value);
                }
            }
        } finally {
            model.endInit();
        }
    }
}
