// Stand-in for the platform's form metadata cache: the configuration of a form from its metadata.
package kd.bos.form;

public class FormMetadataCache {
    public static FormConfig getFormConfig(String formId) {
        return new FormConfig(formId);
    }
}
