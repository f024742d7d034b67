// Stand-in for the platform's per-language value map.
package kd.bos.dataentity.entity;

import java.util.Map;

public interface ILocaleValue<T> extends Map<String, T> {
    T getLocaleValue();

    void setLocaleValue(T value);

    T getItem(String lang);

    void setItem(String lang, T value);
}
