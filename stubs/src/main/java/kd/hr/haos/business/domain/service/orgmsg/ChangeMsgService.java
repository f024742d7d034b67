// Stand-in for the sibling org module's org change message contract: sends one message per changed org row.
package kd.hr.haos.business.domain.service.orgmsg;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public interface ChangeMsgService {
    /**
     * @param orgs the changed bill entry rows (homs_batchorgentity); null or empty sends nothing
     * @param sceneSubMap the change scene sub ids per entry row id (may be null)
     * @param status the bill status the message reports
     */
    void handleChangeMsg(List<DynamicObject> orgs, Map<Long, List<Long>> sceneSubMap, String status);
}
