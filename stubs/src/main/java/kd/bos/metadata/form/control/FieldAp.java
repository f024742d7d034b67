// Stand-in for the platform's field layout metadata: turns its settings into the control metadata a view is updated with.
package kd.bos.metadata.form.control;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class FieldAp {
    private String key;
    private LocaleString name;
    private LocaleString width;
    private LocaleString labelWidth;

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
        meta.put("id", key);
        meta.put("name", name == null ? null : name.getLocaleValue());
        meta.put("w", width == null ? null : width.getLocaleValue());
        meta.put("lw", labelWidth == null ? null : labelWidth.getLocaleValue());
        return meta;
    }
}
