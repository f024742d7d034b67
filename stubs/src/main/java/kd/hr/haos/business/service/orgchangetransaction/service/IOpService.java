// Stand-in for the sibling org module's change transaction contract: records the org changes a bill or sync made.
package kd.hr.haos.business.service.orgchangetransaction.service;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public interface IOpService {
    /**
     * @param sourceType the kind of source (1010: org change bill)
     * @param sourceId the bill (or sync event) the changes come from
     * @param temporary whether the transaction is only a draft
     * @param entries the changed org rows (homs_batchorgentity)
     * @param sceneSubMap the change scene sub ids per entry row id
     */
    void changeTransactionSave(Long sourceType, long sourceId, boolean temporary, DynamicObject[] entries,
                               Map<Long, List<Long>> sceneSubMap);
}
