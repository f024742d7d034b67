// Stand-in for the sibling org module's language list: language codes and their display names.
package kd.hr.haos.common.constants;

public enum MultiLangEnum {
    ZH_CN("zh_CN", "简体中文"),
    ZH_TW("zh_TW", "繁體中文"),
    EN_US("en_US", "English");

    private final String code;
    private final String name;

    MultiLangEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    /** The language's name, or the code itself when the language is not listed. */
    public static String getName(String code) {
        for (MultiLangEnum lang : values()) {
            if (lang.code.equalsIgnoreCase(code)) {
                return lang.name;
            }
        }
        return code;
    }
}
