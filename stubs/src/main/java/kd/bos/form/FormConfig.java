// Stand-in for the platform's form configuration: the app a form belongs to (the prefix of its id).
package kd.bos.form;

public class FormConfig {
    private final String formId;

    public FormConfig(String formId) {
        this.formId = formId;
    }

    public String getAppId() {
        int at = formId == null ? -1 : formId.indexOf('_');
        return at < 0 ? formId : formId.substring(0, at);
    }
}
