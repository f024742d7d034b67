// Stand-in for the platform's margin layout metadata.
package kd.bos.metadata.form;

import java.util.HashMap;
import java.util.Map;

public class Margin {
    private final Map<String, String> values = new HashMap<>();

    public void setLeft(String v) {
        values.put("l", v);
    }

    public void setTop(String v) {
        values.put("t", v);
    }

    public void setBottom(String v) {
        values.put("b", v);
    }

    public void setRight(String v) {
        values.put("r", v);
    }

    public Map<String, String> toMap() {
        return values;
    }
}
