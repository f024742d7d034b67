/*
 * Static helpers for admin-org change pages. They supply a far-future default end date and
 * hard-delete an admin org's rows from every history entity listed by AdminOrgHisDynKey. They copy
 * or read typed model values, walk up to a required ancestor page, parse day strings with a
 * per-thread formatter, and check that the root org is initialized. The only shared state is
 * THREAD_LOCAL: one formatter per thread, which parseDate reuses. The synchronized methods all
 * lock the OrgChgUtil class, so calls to them run one at a time across threads.
 */
package kd.hr.homs.business.service.utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.hr.haos.business.service.adminorg.AdminOrgHisDynKey;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 组织变更工具类
 *
 */
public class OrgChgUtil {
    /**
     * SimpleDateFormat keeps parse state and is not thread-safe, so each thread gets its own
     * instance instead of sharing one.
     */
    public static final ThreadLocal<DateFormat> THREAD_LOCAL = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd"));

    /**
     * 获取默认结束日期
     */
    public static Date getDefaultBsled() {
        // Built fresh on each call and left in the JVM default time zone, unlike parseDate, which
        // applies the system time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        try {
            return sdf.parse("2999-12-31");
        } catch (ParseException e) {
            // The fixed literal matches the pattern, so this branch only wraps the checked
            // exception.
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * 删除行政组织及相关联的数据
     * 目前是硬删除
     */
    public static void deleteOrgAndRelateInfo(List<Long> orgIds) {
        // 删除行政组织信息
        for (AdminOrgHisDynKey orgHisDynKey : AdminOrgHisDynKey.getOrgHisDynKeyList()) {
            // The detail entity is matched on its own id, while every other history entity links
            // back through its adminorg field, so the same org ids select rows in each entity.
            String filterField;
            if (HRStringUtils.equals("haos_adminorgdetail", orgHisDynKey.getDynKey())) {
                filterField = "id";
            } else {
                filterField = "adminorg";
            }
            // Runs one delete per entity, in the order AdminOrgHisDynKey returns them.
            deleteEntityDataFromDB(orgHisDynKey.getDynKey(), filterField, orgIds);
        }
    }

    /**
     * 根据特定字段，删除指定实体的值
     * @param entityNumber 实体编码
     * @param filterField 过滤字段
     * @param filterFieldValues 字段对应的值
     */
    public static void deleteEntityDataFromDB(String entityNumber, String filterField, List<Long> filterFieldValues) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityNumber);
        // Selects every row whose filterField equals any of the given values.
        QFilter qFilter = new QFilter(filterField, "in", filterFieldValues);
        serviceHelper.deleteByFilter(new QFilter[]{qFilter});
    }

    /**
     * Copies source's key field into the model field prefix+key, reading it with the getter that
     * matches the model property's type; for example, prefix "new" and key "name" write to
     * "newname". Properties of any other type, such as boolean, are not copied.
     */
    public static synchronized void setValue(IDataModel model, DynamicObject source, String prefix, String key) {
        Class<?> propertyType = model.getProperty(prefix + key).getPropertyType();
        if (propertyType.equals(String.class)) {
            model.setValue(prefix + key, source.getString(key));
        } else if (propertyType.equals(ILocaleString.class)) {
            model.setValue(prefix + key, source.getLocaleString(key));
        } else if (propertyType.equals(Date.class)) {
            model.setValue(prefix + key, source.getDate(key));
        } else if (propertyType.equals(DynamicObject.class)) {
            model.setValue(prefix + key, source.getDynamicObject(key));
        }
    }

    public static synchronized IFormView getView(IFormView view) {
        // Uses the batch change bill page as the default target.
        return getView(view, "homs_orgbatchchgbill");
    }

    /**
     * Climbs from view through getParentView until it reaches a page whose entity name is name or
     * "bos_list". A null view, including running past the top parent, throws with a localized
     * message that names the target page.
     */
    public static synchronized IFormView getView(IFormView view, String name) {
        final String msg = String.format(Locale.ROOT, ResManager.loadKDString("需要从 %s 页面进入", "BaseDataContainer_10",
                "odc-homs-business", new Object[0]), name);
        if (view == null) {
            throw new KDBizException(msg);
        }
        String pageName = view.getModel().getDataEntityType().getName();
        // The stream is made on each call because a Stream can be consumed only once.
        Stream<String> names = Stream.of(name, "bos_list");
        if (names.anyMatch(s -> s.equals(pageName))) {
            return view;
        }
        return getView(view.getParentView(), name);
    }

    /**
     * Reads key from the model's data entity with the getter that matches the property type. A
     * boolean is returned boxed, and any unlisted type gives null.
     */
    public static synchronized Object getValue(IDataModel model, String key) {
        Class<?> propertyType = model.getProperty(key).getPropertyType();
        DynamicObject data = model.getDataEntity();
        if (propertyType.equals(String.class)) {
            return data.getString(key);
        }
        if (propertyType.equals(ILocaleString.class)) {
            return data.getLocaleString(key);
        }
        if (propertyType.equals(Date.class)) {
            return data.getDate(key);
        }
        if (propertyType.equals(DynamicObject.class)) {
            return data.getDynamicObject(key);
        }
        if (propertyType.equals(boolean.class)) {
            return data.getBoolean(key);
        }
        return null;
    }

    public static Date parseDate(String dateStr) throws ParseException {
        // The zone is set on each call so the reused per-thread formatter always follows the
        // current system zone.
        TimeZone timeZone = KDDateUtils.getSysTimeZone();
        DateFormat dateFormat = THREAD_LOCAL.get();
        dateFormat.setTimeZone(timeZone);
        // Throws ParseException only when the start of the text does not match yyyy-MM-dd; any
        // text after a valid date is ignored.
        return dateFormat.parse(dateStr);
    }

    /**
     * The root counts as initialized only if the detail entity has a current-version row for the
     * root org id with initstatus "2". Otherwise the view shows an error notification and the
     * method returns false.
     */
    public static boolean checkRootInit(IFormView iFormView) {
        long rootOrgId = OrgUnitServiceHelper.getRootOrgId();

        HRBaseServiceHelper rootHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        QFilter qFilter = new QFilter("boid", "=", rootOrgId);
        qFilter.and("iscurrentversion", "=", '1');
        qFilter.and("initstatus", "=", "2");

        boolean exists = rootHelper.isExists(qFilter);

        if (!exists){
            iFormView.showErrorNotification(ResManager.loadKDString("无根组织，请先完成根组织初始化！",
                    "AdminorgFastChgPlugin_32", "odc-homs-formplugin", new Object[0]));
            return false;
        }
        return true;
    }
}
