// Stand-in for the platform's list filter container control.
package kd.bos.filter;

import kd.bos.form.IFormView;
import kd.bos.form.container.Container;

public class FilterContainer extends Container {
    private String filterModelClassName;
    private String billFormId;

    public void setFilterModelClassName(String filterModelClassName) {
        this.filterModelClassName = filterModelClassName;
    }

    public String getFilterModelClassName() {
        return filterModelClassName;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public String getBillFormId() {
        return billFormId;
    }

    @Override
    public void setView(IFormView view) {
        super.setView(view);
    }
}
