// Stand-in for the platform's field layout metadata: turns its settings into the control metadata a view is updated with.
package kd.bos.metadata.form.control;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class FieldAp {
    private String id;
    private String key;
    private kd.bos.metadata.entity.commonfield.RadioField field;
    private kd.bos.metadata.form.Style style;
    private boolean autoWrap = true;
    private LocaleString name;
    private LocaleString width;
    private LocaleString labelWidth;

    public void setId(String id) {
        this.id = id;
    }

    public void setField(kd.bos.metadata.entity.commonfield.RadioField field) {
        this.field = field;
    }

    public void setStyle(kd.bos.metadata.form.Style style) {
        this.style = style;
    }

    public void setAutoWrap(boolean autoWrap) {
        this.autoWrap = autoWrap;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public void setWidth(LocaleString width) {
        this.width = width;
    }

    public void setLabelWidth(LocaleString labelWidth) {
        this.labelWidth = labelWidth;
    }

    public Map<String, Object> createControl() {
        Map<String, Object> meta = new HashMap<>();
        meta.put("id", id == null ? key : id);
        meta.put("key", key);
        meta.put("autowrap", autoWrap);
        meta.put("style", style == null ? null : style.toMap());
        meta.put("item", field == null ? null : field.createControl());
        meta.put("name", name == null ? null : name.getLocaleValue());
        meta.put("w", width == null ? null : width.getLocaleValue());
        meta.put("lw", labelWidth == null ? null : labelWidth.getLocaleValue());
        return meta;
    }
}
