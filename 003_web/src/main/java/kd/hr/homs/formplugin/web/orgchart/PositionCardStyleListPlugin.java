/*
 * Limits the position card style list to rows whose carddimension is 1110, added after the base
 * filters.
 */
package kd.hr.homs.formplugin.web.orgchart;

import java.util.List;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

public class PositionCardStyleListPlugin extends HRDataBaseList {
    @Override
    public void setFilter(SetFilterEvent setFilterEvent){
        super.setFilter(setFilterEvent);
        // 按卡片维度 carddimension 过滤
        List<QFilter> qFilters = setFilterEvent.getQFilters();
        // The value is parsed to a Long, so the filter compares it as a number rather than as
        // text.
        QFilter idFilter = new QFilter("carddimension", "=", Long.parseLong("1110"));
        qFilters.add(idFilter);
    }
}
