/*
 * List plugin for the batch quick organization change of business units. When the
 * main-organization filter selects exactly one organization, it keeps that organization in the
 * page cache under "master_org", and otherwise clears the entry. The number and name columns are
 * pinned.
 */
package kd.hr.homs.formplugin.web.adminorg;

import java.util.List;

import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListColumn;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

/**
 * 行政批量快速调组织（业务单元）-------列表
 */
public class AdminorgBuFastChgListPlugin extends HRDataBaseList {
    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        super.setFilter(setFilterEvent);

        // 主组织过滤
        QFilter mainOrgQFilter = setFilterEvent.getMainOrgQFilter();
        // Only a main-organization filter on the "org" property counts. A filter on another
        // property clears the cached value.
        if (mainOrgQFilter != null && mainOrgQFilter.getProperty().equals("org")) {
            List<String> list = (List<String>) mainOrgQFilter.getValue();
            // 选中一个主组织，记录主组织
            if (!CollectionUtils.isEmpty(list) && list.size() == 1) {
                // String.valueOf stores the element as text whatever type the filter value
                // actually holds.
                this.getView().getPageCache().put("master_org", String.valueOf(list.get(0)));
            } else {
                this.getView().getPageCache().remove("master_org");
            }
        } else {
            this.getView().getPageCache().remove("master_org");
        }
    }

    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        List<IListColumn> listColumns = args.getListColumns();
        for (IListColumn listColumn : listColumns) {
            // Pinning number and name keeps them visible while the other columns scroll.
            if ("number".equals(listColumn.getListFieldKey()) || "name".equals(listColumn.getListFieldKey())) {
                listColumn.setFixed(true);
            }
        }
    }
}
