// Stand-in for the platform's attachment service: temporary attachments become bos_attachment rows of the bill.
package kd.bos.servicehelper;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import standin.DataStore;
import standin.Types;

public class AttachmentServiceHelper {
    /** Each panel key maps to a list of attachment maps (uid, name, url, size); each is saved against the bill. */
    public static void saveTempAttachments(String formId, Object pkId, String appId, Map<String, Object> attachmentInfo) {
        if (attachmentInfo == null) {
            return;
        }
        for (Map.Entry<String, Object> panel : attachmentInfo.entrySet()) {
            if (!(panel.getValue() instanceof List)) {
                continue;
            }
            for (Object item : (List<?>) panel.getValue()) {
                if (!(item instanceof Map)) {
                    continue;
                }
                Map<?, ?> att = (Map<?, ?>) item;
                DynamicObject row = new DynamicObject(Types.main("bos_attachment"));
                row.set("fbilltype", formId);
                row.set("finterid", String.valueOf(pkId));
                row.set("fattachmentpanel", panel.getKey());
                row.set("fnumber", text(att.get("uid")));
                row.set("fattachmentname", text(att.get("name")));
                row.set("furl", text(att.get("url")));
                row.set("fattachmentsize", att.get("size") instanceof Number ? ((Number) att.get("size")).longValue() : 0L);
                row.set("fcreatetime", new Date());
                row.set("fcreatemen", RequestContext.get().getCurrUserId());
                row.set("fbizappid", appId);
                DataStore.save(row);
            }
        }
    }

    private static String text(Object v) {
        return v == null ? "" : String.valueOf(v);
    }
}
