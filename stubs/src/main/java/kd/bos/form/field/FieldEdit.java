// Stand-in for the platform's field editor: a control bound to a property of the model.
package kd.bos.form.field;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    private boolean mustInput;

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public IDataEntityProperty getProperty() {
        return view.getModel().getProperty(key);
    }
}
