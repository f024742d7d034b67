// Stand-in's preset data: rows the code refers to by fixed id, from standin/preset.json (the platform's) and each module's preset.json (the product's).
package standin;

import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.property.BasedataProp;

/**
 * The file maps entity names to rows. In a row, a text "yyyy-MM-dd" is a date, a number is a long,
 * {"ref": entity, "id": n} is a reference to a row of that entity, and an array of objects is an entry.
 * Every file of these names on the classpath is loaded, the stand-in's first, so the rows of all add up.
 */
public final class Preset {
    private static final String[] FILES = {"standin/preset.json", "preset.json"};

    private Preset() {
    }

    static void load() {
        for (String file : FILES) {
            try {
                Enumeration<URL> urls = Preset.class.getClassLoader().getResources(file);
                while (urls.hasMoreElements()) {
                    try (InputStream in = urls.nextElement().openStream()) {
                        load(JSON.parseObject(Metadata.readText(in)));
                    }
                }
            } catch (java.io.IOException e) {
                throw new IllegalStateException(file + " unreadable", e);
            }
        }
    }

    private static void load(JSONObject all) {
        for (Map.Entry<String, Object> table : all.entrySet()) {
            for (Object row : (JSONArray) table.getValue()) {
                DynamicObject obj = new DynamicObject(Types.main(table.getKey()));
                fill(obj, (JSONObject) row);
                DataStore.save(obj);
            }
        }
    }

    private static void fill(DynamicObject obj, JSONObject row) {
        for (Map.Entry<String, Object> e : row.entrySet()) {
            Object v = e.getValue();
            if (v instanceof JSONObject && ((JSONObject) v).containsKey("ref")) {
                JSONObject ref = (JSONObject) v;
                if (obj.getDataEntityType().getProperty(e.getKey()) == null) {
                    obj.getDataEntityType().registerProperty(new BasedataProp(e.getKey(), ref.getString("ref")));
                }
                obj.set(e.getKey(), ref.getLong("id"));
            } else if (v instanceof JSONArray) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(e.getKey());
                for (Object r : (JSONArray) v) {
                    fill(rows.addNew(), (JSONObject) r);
                }
            } else if (v instanceof String && ((String) v).matches("\\d{4}-\\d{2}-\\d{2}")) {
                obj.set(e.getKey(), new java.util.Date(java.sql.Date.valueOf((String) v).getTime()));
            } else if (v instanceof Integer) {
                obj.set(e.getKey(), ((Integer) v).longValue());
            } else if (v instanceof java.math.BigDecimal || v instanceof Boolean || v instanceof String || v instanceof Long) {
                obj.set(e.getKey(), v);
            }
        }
    }
}
