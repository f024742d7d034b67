/*
 * Fills a custom print data source with one row of position data. beforeLoadData stores the main
 * data source's filter in a static ThreadLocal. A later loadCustomData call for a CustomDataSource
 * on the same thread uses that filter to load one hbpm_positionhr object and clears the
 * ThreadLocal. The requested fields are turned into print fields, then derived columns are added
 * on top. If no filter was stored first, this plugin adds no row.
 */
package kd.hr.homs.formplugin.web.position;

import java.sql.Timestamp;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.CustomDataSource;
import kd.bos.print.core.data.datasource.MainDataSource;
import kd.bos.print.core.data.field.TextField;
import kd.bos.print.core.plugin.AbstractPrintPlugin;
import kd.bos.print.core.plugin.event.BeforeLoadDataEvent;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

public class PositionPrintServicePlugin extends AbstractPrintPlugin {

    /**
     * Carries the main source's filter from beforeLoadData to loadCustomData on the same thread;
     * it is removed once a custom source has read it.
     */
    private static final ThreadLocal<QFilter> threadLocal = new ThreadLocal<QFilter>();

    @Override
    public void loadCustomData(CustomDataLoadEvent evt) {
        super.loadCustomData(evt);
        if (evt.getDataSource() instanceof CustomDataSource) {
            CustomDataSource source = (CustomDataSource) evt.getDataSource();
            if (ObjectUtils.isEmpty(threadLocal.get())) {
                return;
            }
            QFilter idFilter = threadLocal.get();
            HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hbpm_positionhr");
            // Loads the position matching the main source's filter; if nothing is found, no row is
            // added but the filter is still removed.
            DynamicObject position = hrBaseServiceHelper.loadDynamicObject(idFilter);
            if (!ObjectUtils.isEmpty(position)) {
                DataRowSet row = new DataRowSet();
                List<String> queryFields = source.getQueryField();
                // Plain fields are written first so that setSpecialColByDataSource can overwrite
                // parent.name afterwards.
                setValueByDataSource(row, position, queryFields);
                setSpecialColByDataSource(row, position, queryFields);
                evt.getCustomDataRows().add(row);
            }
            // Cleared whether or not a position was loaded, so a second custom source gets data
            // only after beforeLoadData runs again.
            threadLocal.remove();
        }
    }

    @Override
    public void beforeLoadData(BeforeLoadDataEvent evt) {
        if (evt.getDataSource() instanceof MainDataSource) {
            MainDataSource source = (MainDataSource) evt.getDataSource();
            // Each main data source overwrites the previously stored filter.
            threadLocal.set(source.getQFilter());
        }
    }

    /**
     * Copies every requested field that has a value into the row. Empty values are skipped, so
     * their columns stay absent. Timestamps become DateTimeField; multilingual values are read
     * back through getString into a TextField; anything else is stringified, e.g. Long 12 becomes
     * "12".
     */
    public void setValueByDataSource(DataRowSet row, DynamicObject position, List<String> queryFields) {
        if (ObjectUtils.isEmpty(row) || ObjectUtils.isEmpty(position) || ObjectUtils.isEmpty(queryFields)) {
            return;
        }
        for (String field : queryFields) {
            Object value = position.get(field);
            if (ObjectUtils.isEmpty(value)) {
                continue;
            }
            if (value instanceof Timestamp) { // 日期类型转化
                row.put(field, new kd.bos.print.core.data.field.DateTimeField((Timestamp) value));
            } else if (value instanceof OrmLocaleValue) { // 多语言转化
                row.put(field, new TextField(position.getString(field)));
            } else { // 其余类型字段转化
                if (HRStringUtils.isNotEmpty(String.valueOf(value))) {
                    row.put(field, new TextField(String.valueOf(value)));
                }
            }
        }
    }

    /**
     * Adds or overrides display columns from related objects. Unlike the field copy, isleader is
     * always written even if it was not requested.
     */
    public void setSpecialColByDataSource(DataRowSet row, DynamicObject position, List<String> queryFields) {
        if (ObjectUtils.isEmpty(row) || ObjectUtils.isEmpty(position) || ObjectUtils.isEmpty(queryFields)) {
            return;
        }
        // 父岗位值需要加上父岗位对应行政组织区分同名父岗位
        String parentOrgName = position.getString("parent.adminorg.name");
        String parentName = position.getString("parent.name");
        // Only when both names exist is parent.name replaced, e.g. "Sales | Manager"; otherwise
        // the value from the plain copy stays.
        if (!ObjectUtils.isEmpty(parentOrgName) && !ObjectUtils.isEmpty(parentName)) {
            row.put("parent.name", new TextField(parentOrgName + " | " + parentName));
        }
        // 是否领导值需要 '是/否' 替换 '1/0'
        String isleader = position.getString("isleader");
        // Only "1" maps to the localized yes text; "0", other values and null (stringified to
        // "null") all map to no.
        String isleaderStr = HRStringUtils.equals("1", String.valueOf(isleader)) ? (ResManager.loadKDString("是", "PositionPrintServicePlugin_1", "odc-homs-formplugin", new Object[0])) : (ResManager.loadKDString("否", "PositionPrintServicePlugin_2", "odc-homs-formplugin", new Object[0]));
        row.put("isleader", new TextField(isleaderStr));
        // 岗位级别、岗位职等拼接数据范围
        String lowjoblevelname = position.getString("lowjoblevel.name");
        String highjoblevelname = position.getString("highjoblevel.name");
        if (!ObjectUtils.isEmpty(lowjoblevelname) && !ObjectUtils.isEmpty(highjoblevelname)) {
            // Joined as low-high, e.g. "P3-P5", and only when both ends are present; the grade
            // range below follows the same rule.
            row.put("joblevelrange", new TextField(lowjoblevelname + "-" + highjoblevelname));
        }
        String lowjobgradename = position.getString("lowjobgrade.name");
        String highjobgradename = position.getString("highjobgrade.name");
        if (!ObjectUtils.isEmpty(lowjobgradename) && !ObjectUtils.isEmpty(highjobgradename)) {
            row.put("jobgraderange", new TextField(lowjobgradename + "-" + highjobgradename));
        }
    }
}
