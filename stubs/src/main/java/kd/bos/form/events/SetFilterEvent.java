// Stand-in for the platform's event in which list plug-ins set the filters and order of the rows a list shows.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class SetFilterEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private List<QFilter> qFilters = new ArrayList<>();
    private String orderBy;
    private String fieldName;
    private QFilter mainOrgQFilter;
    private QFilter specialDataPermQFilter;

    public SetFilterEvent(Object source) {
        super(source);
    }

    public SetFilterEvent(Object source, String fieldName, QFilter mainOrgQFilter) {
        super(source);
        this.fieldName = fieldName;
        this.mainOrgQFilter = mainOrgQFilter;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    /** The field whose pick list is filtered (for a filter column), else null. */
    public String getFieldName() {
        return fieldName;
    }

    public QFilter getMainOrgQFilter() {
        return mainOrgQFilter;
    }

    public QFilter getSpecialDataPermQFilter() {
        return specialDataPermQFilter;
    }

    public void setSpecialDataPermQFilter(QFilter specialDataPermQFilter) {
        this.specialDataPermQFilter = specialDataPermQFilter;
    }
}
