// Stand-in for the platform's style layout metadata.
package kd.bos.metadata.form;

import java.util.HashMap;
import java.util.Map;

public class Style {
    private Margin margin;

    public void setMargin(Margin margin) {
        this.margin = margin;
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("m", margin == null ? null : margin.toMap());
        return map;
    }
}
