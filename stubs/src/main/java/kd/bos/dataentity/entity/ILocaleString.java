// Stand-in for the platform's multi-language text.
package kd.bos.dataentity.entity;

public interface ILocaleString extends ILocaleValue<String> {
    String getLocaleValue_zh_CN();

    void setLocaleValue_zh_CN(String value);

    String getLocaleValue_en();
}
