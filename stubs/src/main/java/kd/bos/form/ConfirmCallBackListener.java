// Stand-in for the platform's confirm callback: the callback id and the plug-in that hears the answer.
package kd.bos.form;

import java.io.Serializable;

import kd.bos.form.plugin.IFormPlugin;

public class ConfirmCallBackListener implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String callBackId;
    private final String className;

    public ConfirmCallBackListener(String callBackId) {
        this(callBackId, (String) null);
    }

    public ConfirmCallBackListener(String callBackId, IFormPlugin plugin) {
        this(callBackId, plugin == null ? null : plugin.getClass().getName());
    }

    private ConfirmCallBackListener(String callBackId, String className) {
        this.callBackId = callBackId;
        this.className = className;
    }

    public String getCallBackId() {
        return callBackId;
    }

    public String getClassName() {
        return className;
    }
}
