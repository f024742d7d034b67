// Stand-in for the platform's stored multi-language value: what a multi-language property holds once set or loaded.
package kd.bos.dataentity.entity;

import java.util.Map;

public class OrmLocaleValue extends LocaleString {
    private static final long serialVersionUID = 1L;

    public OrmLocaleValue() {
    }

    public OrmLocaleValue(String value) {
        super(value);
    }

    public OrmLocaleValue(Map<String, String> values) {
        if (values != null) {
            putAll(values);
        }
    }
}
