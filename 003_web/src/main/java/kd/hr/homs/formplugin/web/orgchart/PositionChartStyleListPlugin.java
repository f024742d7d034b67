/*
 * Limits the position chart style list to chart styles linked to chart style dimension 1110.
 * OrgChartServiceHelper turns that dimension id into style ids.
 */
package kd.hr.homs.formplugin.web.orgchart;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hr.homs.business.service.orgchart.OrgChartServiceHelper;

public class PositionChartStyleListPlugin extends HRDataBaseList {
    @Override
    public void setFilter(SetFilterEvent setFilterEvent){
        super.setFilter(setFilterEvent);
        // 按图样式维度 crtstydimension 过滤
        List<QFilter> qFilters = setFilterEvent.getQFilters();
        // The helper takes a list of dimension ids, so the single id is wrapped. The returned set
        // becomes an "id in" condition appended to the base filters.
        Set<Long> chartStyleIdsByCrtstydimensionIds = OrgChartServiceHelper.getChartStyleIdsByCrtstydimensionIds(Collections.singletonList(Long.parseLong("1110")));
        QFilter idFilter = new QFilter("id","in",chartStyleIdsByCrtstydimensionIds);
        qFilters.add(idFilter);
    }
}
