// Stand-in for the sibling org module's change scene lookup: the scene sub ids of each changed org row.
package kd.hr.haos.business.service.orgchangetransaction.service.change;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import standin.DataStore;

/**
 * A row's scene is its changescene, else the first scene (by id) of its change type. Its sub ids
 * are the scene's change operations (haos_changescene.changeoperat, one or many); a scene that
 * lists none stands for itself. Rows without any scene map to an empty list.
 */
public class ChangeSceneSubService {
    /** Keyed by the row's id. */
    public Map<Long, List<Long>> getSceneSubId(List<DynamicObject> rows) {
        Map<Long, List<Long>> result = new HashMap<>();
        if (rows == null) {
            return result;
        }
        for (DynamicObject row : rows) {
            long scene = row.getLong("changescene.id");
            if (scene == 0L && row.getLong("changetype.id") != 0L) {
                List<DynamicObject> scenes = DataStore.select("haos_changescene",
                        new QFilter("orgchangetype", "=", row.getLong("changetype.id")));
                scenes.sort((a, b) -> Long.compare(a.getLong("id"), b.getLong("id")));
                scene = scenes.isEmpty() ? 0L : scenes.get(0).getLong("id");
            }
            result.put(row.getLong("id"), subsOf(scene));
        }
        return result;
    }

    private static List<Long> subsOf(long scene) {
        List<Long> subs = new ArrayList<>();
        if (scene == 0L) {
            return subs;
        }
        DynamicObject row = DataStore.find("haos_changescene", scene);
        Object operations = row == null ? null : row.get("changeoperat");
        if (operations instanceof DynamicObjectCollection) {
            for (DynamicObject op : (DynamicObjectCollection) operations) {
                long id = op.getLong("fbasedataid.id");
                subs.add(id != 0L ? id : op.getLong("id"));
            }
        } else if (operations != null && DynamicObject.toLong(operations) != 0L) {
            subs.add(DynamicObject.toLong(operations));
        }
        if (subs.isEmpty()) {
            subs.add(scene);
        }
        return subs;
    }
}
