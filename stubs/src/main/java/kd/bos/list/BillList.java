// Stand-in for the platform's list grid control: shows the rows of its view's list.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.orm.query.QFilter;

public class BillList extends Control {
    private List<QFilter> dataPermQFilters = new ArrayList<>();

    private IListView list() {
        return (IListView) view;
    }

    public String getBillFormId() {
        return list().getBillFormId();
    }

    public Object getFocusRowPkId() {
        return list().getFocusRowPkId();
    }

    public void refreshData() {
        list().refresh();
    }

    public List<QFilter> getDataPermQFilters() {
        return dataPermQFilters;
    }

    public void setDataPermQFilters(List<QFilter> dataPermQFilters) {
        this.dataPermQFilters = dataPermQFilters;
    }
}
