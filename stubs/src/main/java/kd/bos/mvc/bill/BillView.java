// Stand-in for the platform's bill view: a form view with a bill status.
package kd.bos.mvc.bill;

import kd.bos.bill.BillOperationStatus;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.mvc.form.FormView;

public class BillView extends FormView {
    private BillOperationStatus billStatus = BillOperationStatus.ADDNEW;

    public BillView(FormShowParameter showParameter, AbstractFormDataModel model, IFormView parentView) {
        super(showParameter, model, parentView);
    }

    public BillOperationStatus getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(BillOperationStatus billStatus) {
        this.billStatus = billStatus;
    }
}
