// Stand-in for the platform's attachment panel: its upload listeners hear files uploaded or removed.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;

public class AttachmentPanel extends Control {
    private final List<UploadListener> uploadListeners = new ArrayList<>();

    public void addUploadListener(UploadListener listener) {
        uploadListeners.add(listener);
    }

    /** A person uploads files (by url). */
    public void upload(Object... urls) {
        for (UploadListener l : new ArrayList<>(uploadListeners)) {
            l.upload(new UploadEvent(this, urls));
        }
    }

    /** A person removes files (by url). */
    public void remove(Object... urls) {
        for (UploadListener l : new ArrayList<>(uploadListeners)) {
            l.remove(new UploadEvent(this, urls));
        }
    }
}
