/*
 * Filters the card-style picker list by adding a condition to the list query that excludes rows
 * whose carddimension is 1110.
 */
package kd.hr.homs.formplugin.web.orgchart;

import java.util.List;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

/**
 * @Title CardStyleFilterListPlugin
 * @Description 选择卡片样式列表插件
 */
public class CardStyleFilterListPlugin extends HRDataBaseList {
    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        super.setFilter(setFilterEvent);
        List<QFilter> qFilters = setFilterEvent.getQFilters();
        //不展示维度1110的数据
        QFilter idFilter = new QFilter("carddimension", "!=", Long.parseLong("1110"));
        qFilters.add(idFilter);
    }
}
