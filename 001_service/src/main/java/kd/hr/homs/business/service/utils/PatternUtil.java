/*
 * Tells whether an org name contains any character from SPECIAL_SEPARATORS, using a regex built
 * once when the class loads.
 */
package kd.hr.homs.business.service.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 特殊字符匹配校验
 */
public class PatternUtil {

    /**
     * Each character is escaped when the regex is built, so entries can be added here without
     * further escaping.
     */
    private static final char[] SPECIAL_SEPARATORS = {'!', '_', '\\'};

    private static final Pattern SPECIAL_SEPARATORS_REGEX;

    static {
        StringBuilder stringBuffer = new StringBuilder();
        // Each character becomes an escaped "+" run, and the runs are joined by "|", giving
        // \!+|\_+|\\+ for the current three characters.
        for (int i = 0; i < SPECIAL_SEPARATORS.length; i++) {
            stringBuffer.append("\\").append(SPECIAL_SEPARATORS[i]).append("+");
            if (i < SPECIAL_SEPARATORS.length - 1) {
                stringBuffer.append("|");
            }
        }
        SPECIAL_SEPARATORS_REGEX = Pattern.compile(stringBuffer.toString());
    }

    public static boolean containsSpecialSeparator(String orgName) {
        Matcher matcher = SPECIAL_SEPARATORS_REGEX.matcher(orgName);
        // find() matches anywhere, so "A_B" gives true and "AB" false; a null orgName makes
        // matcher() throw NullPointerException.
        return matcher.find();
    }
}
