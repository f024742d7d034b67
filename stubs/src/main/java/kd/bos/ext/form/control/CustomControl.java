// Stand-in for the platform's custom (front-end) control: keeps the data the code sends to it, newest last.
package kd.bos.ext.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

public class CustomControl extends Control {
    private final List<Object> sent = new ArrayList<>();

    public void setData(Object data) {
        sent.add(data);
    }

    /** Everything sent to the control, in order. */
    public List<Object> getSentData() {
        return sent;
    }
}
