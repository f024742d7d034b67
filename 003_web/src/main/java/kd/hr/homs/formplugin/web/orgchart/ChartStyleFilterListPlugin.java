/*
 * Filters the org chart style picker list by excluding, by id, every chart style that
 * OrgChartServiceHelper links to dimension 1110.
 */
package kd.hr.homs.formplugin.web.orgchart;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hr.homs.business.service.orgchart.OrgChartServiceHelper;

/**
 * @Title ChartStyleFilterListPlugin
 * @Description 选择组织架构样式插件
 */
public class ChartStyleFilterListPlugin extends HRDataBaseList {
    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        super.setFilter(setFilterEvent);
        List<QFilter> qFilters = setFilterEvent.getQFilters();
        //不展示维度1110的样式
        Set<Long> chartStyleIdsByCrtstydimensionIds = OrgChartServiceHelper.getChartStyleIdsByCrtstydimensionIds(Collections.singletonList(Long.parseLong("1110")));
        // The style table is filtered by id, so the exclusion depends on the ids the helper
        // returns for that dimension.
        QFilter idFilter = new QFilter("id", "not in", chartStyleIdsByCrtstydimensionIds);
        qFilters.add(idFilter);
    }


}
