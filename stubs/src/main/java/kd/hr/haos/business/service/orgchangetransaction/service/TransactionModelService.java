// Stand-in for the sibling org module's change transaction model: stores one haos_changetransaction row per source with a row per changed org.
package kd.hr.haos.business.service.orgchangetransaction.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import standin.DataStore;
import standin.Types;

/**
 * haos_changetransaction: sourcetype, sourceid, temporary, createtime, and an entry
 * "entryentity" with one row per changed org: entryid, adminorg (boid), changetype, changescene,
 * scenesub (comma separated), bsed. Saving the same source again replaces its transaction.
 */
public class TransactionModelService implements IOpService {
    public static final String ENTITY = "haos_changetransaction";

    @Override
    public void changeTransactionSave(Long sourceType, long sourceId, boolean temporary, DynamicObject[] entries,
                                      Map<Long, List<Long>> sceneSubMap) {
        List<Object> old = new ArrayList<>();
        for (DynamicObject row : DataStore.select(ENTITY, new QFilter("sourcetype", "=", sourceType),
                new QFilter("sourceid", "=", sourceId))) {
            old.add(row.getPkValue());
        }
        DataStore.delete(ENTITY, old);

        DynamicObject transaction = new DynamicObject(Types.main(ENTITY));
        transaction.set("sourcetype", sourceType);
        transaction.set("sourceid", sourceId);
        transaction.set("temporary", temporary);
        transaction.set("createtime", new Date());
        DynamicObjectCollection rows = transaction.getDynamicObjectCollection("entryentity");
        if (entries != null) {
            for (DynamicObject entry : entries) {
                DynamicObject row = rows.addNew();
                long entryId = entry.getLong("id");
                long bo = entry.getLong("adminorg.boid");
                row.set("entryid", entryId);
                row.set("adminorg", bo != 0L ? bo : entry.getLong("adminorg.id"));
                long type = entry.getLong("changetype.id");
                row.set("changetype", type != 0L ? type : entry.getLong("changescene.orgchangetype.id"));
                row.set("changescene", entry.getLong("changescene.id"));
                List<Long> subs = sceneSubMap == null ? null : sceneSubMap.get(entryId);
                List<String> parts = new ArrayList<>();
                if (subs != null) {
                    for (Long sub : subs) {
                        parts.add(String.valueOf(sub));
                    }
                }
                row.set("scenesub", String.join(",", parts));
                row.set("bsed", entry.getDate("bsed"));
            }
        }
        DataStore.save(transaction);
    }
}
