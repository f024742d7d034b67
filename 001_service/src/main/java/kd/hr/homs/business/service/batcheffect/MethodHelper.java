/*
 * Static helpers for the batch-effect code. They provide list-to-map collectors and setters for
 * the effective range, enable flag, creator, creation time and init fields on DynamicObjects. They
 * also convert between Date and LocalDate in the system time zone and extract ids from mixed field
 * values.
 */
package kd.hr.homs.business.service.batcheffect;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.haos.common.util.LocalDateRange;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisEffDateCommonService;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;

public class MethodHelper {

    /**
     * A single bos_user object with id 1, created once when the class loads; every call to
     * setCreatorAdministrator assigns this same instance.
     */
    private static final DynamicObject ADMINISTRATOR = BusinessDataServiceHelper.newDynamicObject("bos_user");

    static {
        ADMINISTRATOR.set("id", 1);
    }

    public static Map<Long, DynamicObject> toLongVsDyMap(List<DynamicObject> dynamicObjectList, String key) {
        // Collectors.toMap throws IllegalStateException when two objects give the same key.
        return toMap(dynamicObjectList, dy -> dy.getLong(key));
    }

    public static <T> Map<T, DynamicObject> toMap(List<DynamicObject> dynamicObjectList, Function<DynamicObject, T> mapper) {
        return dynamicObjectList.stream().collect(Collectors.toMap(mapper, dy -> dy));
    }

    public static void setEffectingRange(DynamicObject dynamicObject, Date effectDate) {
        dynamicObject.set("bsed", effectDate);
        // The range runs from the effect date to the platform's 2999 end date, which callers test
        // to find the effecting version.
        dynamicObject.set("bsled", getDate2999());
    }

    // 启用
    public static void setEnabled(DynamicObject dynamicObject) {
        dynamicObject.set("enable", "1");
    }

    public static void setCreateTime(DynamicObject dynamicObject) {
        dynamicObject.set("createtime", new Date());
    }

    // 禁用
    public static void setDisable(DynamicObject dynamicObject) {
        dynamicObject.set("enable", "0");
    }

    public static void setCreatorAdministrator(DynamicObject dynamicObject) {
        dynamicObject.set("creator", ADMINISTRATOR);
    }

    public static void setInitFields(DynamicObject dynamicObject) {
        dynamicObject.set("initdatasource", "0");
        dynamicObject.set("initbatch", 0L);
        dynamicObject.set("initstatus", "2");
    }

    public static void copyInitFields(DynamicObject from, DynamicObject to) {
        // 初始化字段更新
        to.set("initdatasource", from.get("initdatasource"));
        // Copies the three init fields unchanged from the source; from must not be null, since it
        // is read directly.
        to.set("initbatch", from.get("initbatch"));
        to.set("initstatus", from.get("initstatus"));
    }

    public static LocalDateRange getEffectDateRangeFromHisDy(DynamicObject hisDy) {
        return LocalDateRange.ofClosed(hisDy.getDate("bsed"), hisDy.getDate("bsled"));
    }

    public static Date toDate(LocalDate localDate) {
        // 转为当天零点的日期
        return Date.from(ZonedDateTime.of(localDate, LocalTime.MIN, ZoneId.systemDefault()).toInstant());
    }

    public static LocalDate toLocalDate(Date date) {
        return ZonedDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault()).toLocalDate();
    }

    public static Date getDate2999() {
        return HisEffDateCommonService.getInstance().getDate2999(null);
    }

    public static LocalDate getLocalDate2999() {
        // Uses the same zone as toDate and toLocalDate, so this date compares consistently with
        // dates converted by them.
        return ZonedDateTime.ofInstant(getDate2999().toInstant(), ZoneId.systemDefault()).toLocalDate();
    }

    public static DynamicObject copy(DynamicObject from) {
        // Returns a distinct instance of the same type, filled by HRDynamicObjectUtils.copy.
        DynamicObject toDy = new DynamicObject(from.getDynamicObjectType());
        HRDynamicObjectUtils.copy(from, toDy);
        return toDy;
    }

    public static long smartGetId(DynamicObject dynamicObject, String key) {
        Object obj = dynamicObject.get(key);
        return smartGetId(obj);
    }

    public static long smartGetId(Object obj) {
        // A DynamicObject gives its id, a String is parsed (non-numeric text throws
        // NumberFormatException) and a Long is unboxed; anything else, null included, gives 0.
        if (obj instanceof DynamicObject) {
            return ((DynamicObject) obj).getLong("id");
        } else if (obj instanceof String) {
            return Long.parseLong((String) obj);
        } else if (obj instanceof Long) {
            return (Long) obj;
        } else {
            return 0L;
        }

    }

    public static <T> Function<T, List<T>> listMapper() {
        // Value mapper for toMap grouping: it wraps each value in a new mutable list so that the
        // merger below can append to it.
        return (obj) -> {
            List<T> objects = new ArrayList<>();
            objects.add(obj);
            return objects;
        };
    }

    public static <T> BinaryOperator<List<T>> listAddAllMerger() {
        // Appends the second list into the first and keeps the first; for example, [a] and [b]
        // become [a, b].
        return (list, list2) -> {
            list.addAll(list2);
            return list;
        };
    }

    public static <T> BinaryOperator<T> overlapMerger() {
        // On duplicate keys the first value is kept and later ones are dropped.
        return (obj, obj2) -> obj;
    }
}
