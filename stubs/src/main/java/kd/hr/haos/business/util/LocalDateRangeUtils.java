// Stand-in for the sibling org module's date range utilities: copies a version's effective range to another object.
package kd.hr.haos.business.util;

import kd.bos.dataentity.entity.DynamicObject;

public class LocalDateRangeUtils {
    public static void synEffectRange(DynamicObject from, DynamicObject to) {
        to.set("bsed", from.getDate("bsed"));
        to.set("bsled", from.getDate("bsled"));
    }
}
