// Stand-in for the sibling org module's tree utilities: the deepest structure long number ("A!B!C") shared by all given ones.
package kd.hr.haos.common.util.tree;

import java.util.List;

public class TreeAssistUtils {
    /**
     * The common prefix cut back to a whole segment: "A!B!X" and "A!B!Y" give "A!B"; a number
     * that is itself the common prefix is kept whole. An empty list gives "".
     */
    public static String getCommonPrefixStructLongNumber(List<String> structLongNumbers) {
        if (structLongNumbers == null || structLongNumbers.isEmpty()) {
            return "";
        }
        String prefix = structLongNumbers.get(0);
        for (String s : structLongNumbers) {
            int n = 0;
            while (n < prefix.length() && n < s.length() && prefix.charAt(n) == s.charAt(n)) {
                n++;
            }
            prefix = prefix.substring(0, n);
        }
        boolean wholeSegment = true;
        for (String s : structLongNumbers) {
            if (s.length() > prefix.length() && s.charAt(prefix.length()) != '!') {
                wholeSegment = false;
            }
        }
        if (wholeSegment) {
            return prefix;
        }
        int bang = prefix.lastIndexOf('!');
        return bang < 0 ? prefix : prefix.substring(0, bang);
    }
}
