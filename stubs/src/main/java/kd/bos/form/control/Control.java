// Stand-in for the platform's control: a keyed part of a view; what is done to it is recorded on the view.
package kd.bos.form.control;

import kd.bos.form.IFormView;

public class Control {
    protected String key;
    protected IFormView view;
    private final java.util.List<kd.bos.form.control.events.ClickListener> clickListeners = new java.util.ArrayList<>();

    public void addClickListener(kd.bos.form.control.events.ClickListener listener) {
        clickListeners.add(listener);
    }

    /** A person clicks the control: its click listeners hear it. */
    public void click() {
        java.util.EventObject e = new java.util.EventObject(this);
        for (kd.bos.form.control.events.ClickListener l : new java.util.ArrayList<>(clickListeners)) {
            l.click(e);
        }
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public void setVisible(boolean visible) {
        view.setVisible(visible, key);
    }

    public void setEnable(boolean enable) {
        view.setEnable(enable, key);
    }
}
