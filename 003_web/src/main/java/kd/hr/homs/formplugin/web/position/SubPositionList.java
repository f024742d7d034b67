/*
 * Lists the direct child positions of the position whose id arrives in the currentObjectPKId
 * custom parameter, sorted by admin org id. By default only current versions are shown; if
 * customPKFilter carries a historyDate, the versions valid at that date are used instead. For such
 * a date, beforePackageData also passes each page through PositionHisQueryPageUtil keyed on
 * adminorg. Both methods read customPKFilter separately, so they agree on the date.
 */
package kd.hr.homs.formplugin.web.position;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hrmp.hbpm.business.utils.PositionHisQueryPageUtil;
import kd.hrmp.hbpm.business.utils.PositionUtils;

public class SubPositionList extends HRDataBaseList {

    private static final Log logger = LogFactory.getLog(SubPositionList.class);

    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        super.setFilter(setFilterEvent);
        String newOrderBy = "adminorg.id asc";
        setFilterEvent.setOrderBy(newOrderBy);
        Object currentObjectPKId = this.getView().getFormShowParameter().getCustomParam("currentObjectPKId");
        // -1 stays as the parent id when the parameter is missing or not numeric, e.g. "abc" is
        // logged and the parent filter compares against -1.
        Long id = -1L;
        if (Objects.nonNull(currentObjectPKId)) {
            try {
                id = Long.parseLong(currentObjectPKId.toString());
            } catch (NumberFormatException ex) {
                logger.info(String.format("SubPositionList parent'id is not longFormat : %s", currentObjectPKId));
            }
        }
        List<QFilter> qFilters = setFilterEvent.getQFilters();
        Map<String, String> maps = ((Map) this.getView().getFormShowParameter().getCustomParam("customPKFilter"));
        QFilter hisFilter = null;
        if (Objects.nonNull(maps)) {
            Date date = PositionUtils.formatDate(maps.get("historyDate"));
            hisFilter = PositionUtils.getHisFilter(date);
        }
        // A history filter replaces the current-version condition; without customPKFilter, or when
        // getHisFilter returns null, only current versions are listed.
        if (Objects.nonNull(hisFilter)) {
            qFilters.add(hisFilter);
        } else {
            qFilters.add(new QFilter("iscurrentversion", "=", "1"));
        }
        // These conditions are always added, whichever version condition was chosen above.
        qFilters.add(new QFilter("enable", "!=", "0"));
        qFilters.add(new QFilter("parent", "=", id));
        qFilters.add(new QFilter("createmode", "!=", "3"));
        qFilters.add(new QFilter("initstatus", "not in", new String[]{"0", "1"}));
    }

    @Override
    public void beforePackageData(BeforePackageDataEvent event) {
        super.beforePackageData(event);
        DynamicObjectCollection pageData = event.getPageData();
        Map<String, String> maps = ((Map<String, String>) this.getView().getFormShowParameter().getCustomParam("customPKFilter"));
        Date date = null;
        if (Objects.nonNull(maps)) {
            date = PositionUtils.formatDate(maps.get("historyDate"));
        }
        // Batch processing runs only when historyDate parsed to a date; current-version pages are
        // left as the base class packaged them.
        if (Objects.nonNull(date)) {
            PositionHisQueryPageUtil.batchPositionHisList("adminorg", pageData, date);
        }
    }
}
