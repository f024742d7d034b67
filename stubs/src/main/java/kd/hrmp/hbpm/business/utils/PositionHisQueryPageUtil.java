// Stand-in for the position module's history page utility: shows referenced orgs and positions as they were on the history date.
package kd.hrmp.hbpm.business.utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import standin.DataStore;

/**
 * A referenced history-model record (an admin org, a position) is replaced by its version in
 * effect on the date: the version row of its entity whose boid is the record's id and whose
 * range covers the day. Records without such a version stay as they are.
 */
public class PositionHisQueryPageUtil {
    /**
     * In each list row, the admin org under the field (haos_adminorgdetail) and the values read
     * through it ("field.name", ...) become those of its version on the date.
     */
    public static void batchPositionHisList(String field, DynamicObjectCollection pageData, Date date) {
        if (pageData == null || date == null) {
            return;
        }
        for (DynamicObject row : pageData) {
            Object value = row.values().get(field);
            long id = DynamicObject.toLong(DynamicObject.pkOf(value));
            if (id == 0L) {
                id = DynamicObject.toLong(row.values().get(field + ".id"));
            }
            DynamicObject version = versionAt("haos_adminorgdetail", id, date);
            if (version == null) {
                continue;
            }
            if (value != null && row.getDynamicObject(field) != null) {
                row.set(field, version);
            }
            List<String> keys = new ArrayList<>(row.values().keySet());
            for (String key : keys) {
                if (key.startsWith(field + ".") && !key.equals(field + ".id")) {
                    row.set(key, version.get(key.substring(field.length() + 1)));
                }
            }
        }
    }

    /** Each named reference field (comma separated) of the model is set to its record's version on the date. */
    public static void positionHisFieldFill(String fields, IDataModel model, Date date) {
        if (fields == null || date == null) {
            return;
        }
        model.beginInit();
        try {
            for (String field : fields.split(",")) {
                String key = field.trim();
                Object value = key.isEmpty() ? null : model.getValue(key);
                if (value instanceof DynamicObject) {
                    DynamicObject ref = (DynamicObject) value;
                    DynamicObject version = versionAt(ref.getDataEntityType().getName(), DynamicObject.toLong(ref.getPkValue()), date);
                    if (version != null) {
                        model.setValue(key, version);
                    }
                }
            }
        } finally {
            model.endInit();
        }
    }

    private static DynamicObject versionAt(String entity, long bo, Date date) {
        if (bo == 0L) {
            return null;
        }
        DynamicObject row = DataStore.find(entity, bo);
        long boId = row != null && row.getLong("boid") != 0L ? row.getLong("boid") : bo;
        Date day = HRDateTimeUtils.truncateDate(date);
        List<DynamicObject> versions = DataStore.select(entity, new QFilter("boid", "=", boId), new QFilter("iscurrentversion", "=", "0"),
                new QFilter("bsed", "<=", day), new QFilter("bsled", ">=", day));
        return versions.isEmpty() ? null : versions.get(0);
    }
}
