// Stand-in for the platform's form configuration: from the form's metadata (entity, caption), the app is the prefix of the form id.
package kd.bos.form;

import standin.Metadata;

public class FormConfig {
    private final String formId;

    public FormConfig(String formId) {
        this.formId = formId;
    }

    public String getAppId() {
        int at = formId == null ? -1 : formId.indexOf('_');
        return at < 0 ? formId : formId.substring(0, at);
    }

    public String getEntityTypeId() {
        return Metadata.entityOf(formId);
    }

    public kd.bos.dataentity.entity.LocaleString getCaption() {
        String caption = Metadata.get(formId).getString("caption");
        return new kd.bos.dataentity.entity.LocaleString(caption == null ? formId : caption);
    }
}
