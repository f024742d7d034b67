// Stand-in for the platform's radio field metadata.
package kd.bos.metadata.entity.commonfield;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class RadioField {
    private String id;
    private String key;
    private LocaleString name;
    private String items;

    public void setId(String id) {
        this.id = id;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public void setItems(String items) {
        this.items = items;
    }

    public Map<String, Object> createControl() {
        Map<String, Object> map = new HashMap<>();
        map.put("type", "radio");
        map.put("id", id);
        map.put("key", key);
        map.put("name", name == null ? null : name.getLocaleValue());
        map.put("items", items);
        return map;
    }
}
