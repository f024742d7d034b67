// Stand-in for the platform's flex panel layout metadata: a panel of field layouts.
package kd.bos.metadata.form.container;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.metadata.form.control.FieldAp;

public class FlexPanelAp {
    private String id;
    private String key;
    private final List<FieldAp> items = new ArrayList<>();

    public void setId(String id) {
        this.id = id;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public List<FieldAp> getItems() {
        return items;
    }

    public Map<String, Object> createControl() {
        Map<String, Object> map = new HashMap<>();
        map.put("id", id);
        map.put("key", key);
        List<Map<String, Object>> controls = new ArrayList<>();
        for (FieldAp item : items) {
            controls.add(item.createControl());
        }
        map.put("items", controls);
        return map;
    }
}
