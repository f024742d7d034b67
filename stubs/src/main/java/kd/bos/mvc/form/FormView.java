// Stand-in for the platform's form view: a dynamic form shown by the host.
package kd.bos.mvc.form;

import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.mvc.base.BaseView;

public class FormView extends BaseView {
    public FormView(FormShowParameter showParameter, AbstractFormDataModel model, IFormView parentView) {
        super(showParameter, model, parentView);
    }
}
