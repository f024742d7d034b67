// Stand-in for the platform's field editor: a control bound to a property of the model.
package kd.bos.form.field;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    public IDataEntityProperty getProperty() {
        return view.getModel().getProperty(key);
    }
}
