// Stand-in for the platform's field tip: a message shown at a field.
package kd.bos.form;

import java.io.Serializable;

public class FieldTip implements Serializable {
    private static final long serialVersionUID = 1L;
    private String fieldKey;
    private boolean success;
    private String tip;

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getTip() {
        return tip;
    }

    public void setTip(String tip) {
        this.tip = tip;
    }
}
