// Stand-in for the platform's field editor: a control bound to a property of the model.
package kd.bos.form.field;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.control.Control;

public class FieldEdit extends Control implements kd.bos.form.TipsSupport {
    private boolean mustInput;
    /** The tips added to the field, for a run or test to read. */
    public final java.util.List<kd.bos.entity.Tips> tips = new java.util.ArrayList<>();

    @Override
    public void addTips(kd.bos.entity.Tips tips) {
        this.tips.add(tips);
    }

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
