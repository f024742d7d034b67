// Stand-in for the HR dynamic object property utilities: a reference's id and name.
package kd.hr.hbp.common.util;

import kd.bos.dataentity.entity.DynamicObject;

public class HRDyObjectPropUtil {
    /** The object's id, or null for no object. */
    public static Long getIdLongObject(DynamicObject obj) {
        return obj == null ? null : obj.getLong("id");
    }

    public static String getName(DynamicObject obj) {
        return obj == null ? null : obj.getString("name");
    }
}
