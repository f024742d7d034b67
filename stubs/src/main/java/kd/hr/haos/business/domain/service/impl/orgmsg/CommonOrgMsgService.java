// Stand-in for the sibling org module's org change messages: each message sent is recorded as a row of haos_orgchangemsg in the store.
package kd.hr.haos.business.domain.service.impl.orgmsg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.haos.business.domain.service.orgmsg.ChangeMsgService;
import standin.DataStore;
import standin.Types;

/**
 * One haos_orgchangemsg row per org row: msgtype (add, change, parentchange, disable,
 * companychange), adminorg (the org's boid), orgnumber, entryid, billid, changetype, changescene,
 * scenesub (the row's scene sub ids, comma separated), bsed, status, sendtime; company change
 * messages also carry beforecompanyid and aftercompanyid.
 */
public abstract class CommonOrgMsgService implements ChangeMsgService {
    public static final String MSG_ENTITY = "haos_orgchangemsg";

    private final String msgType;

    protected CommonOrgMsgService(String msgType) {
        this.msgType = msgType;
    }

    /**
     * The messages of a batch bill's rows, by change type: new (1010), parent change (1020), info
     * change and enable (1030), disable (1040); other types send none.
     */
    public static void handleBatchOrgMsg(DynamicObject[] entries, Map<Long, List<Long>> sceneSubMap, String status) {
        if (entries == null) {
            return;
        }
        Map<Long, List<DynamicObject>> byType = Arrays.stream(entries)
                .collect(Collectors.groupingBy(CommonOrgMsgService::changeTypeOf));
        send(new OrgAddMsgService(), byType.get(1010L), sceneSubMap, status);
        send(new OrgParentChangeMsgService(), byType.get(1020L), sceneSubMap, status);
        send(new OrgChangeMsgService(), byType.get(1030L), sceneSubMap, status);
        send(new OrgDisableMsgService(), byType.get(1040L), sceneSubMap, status);
    }

    private static void send(ChangeMsgService service, List<DynamicObject> rows, Map<Long, List<Long>> sceneSubMap, String status) {
        if (rows != null) {
            service.handleChangeMsg(rows, sceneSubMap, status);
        }
    }

    /** The row's change type, else its change scene's type. */
    static long changeTypeOf(DynamicObject row) {
        long type = row.getLong("changetype.id");
        return type != 0L ? type : row.getLong("changescene.orgchangetype.id");
    }

    @Override
    public void handleChangeMsg(List<DynamicObject> orgs, Map<Long, List<Long>> sceneSubMap, String status) {
        if (orgs == null) {
            return;
        }
        Date now = new Date();
        for (DynamicObject row : orgs) {
            DynamicObject msg = new DynamicObject(Types.main(MSG_ENTITY));
            long entryId = row.getLong("id");
            long bo = row.getLong("adminorg.boid");
            msg.set("msgtype", msgType);
            msg.set("adminorg", bo != 0L ? bo : row.getLong("adminorg.id"));
            msg.set("orgnumber", row.getString("number").isEmpty() ? row.getString("adminorg.number") : row.getString("number"));
            msg.set("entryid", entryId);
            msg.set("billid", row.getLong("billid"));
            msg.set("changetype", changeTypeOf(row));
            msg.set("changescene", row.getLong("changescene.id"));
            List<Long> subs = sceneSubMap == null ? null : sceneSubMap.get(entryId);
            msg.set("scenesub", join(subs == null ? Collections.<Long>emptyList() : subs));
            msg.set("bsed", row.getDate("bsed"));
            msg.set("status", status);
            msg.set("sendtime", now);
            addDetails(msg, row);
            DataStore.save(msg);
        }
    }

    /** Extra values of the message type. */
    protected void addDetails(DynamicObject msg, DynamicObject row) {
    }

    private static String join(List<Long> ids) {
        List<String> parts = new ArrayList<>();
        for (Long id : ids) {
            parts.add(String.valueOf(id));
        }
        return String.join(",", parts);
    }
}
