// Stand-in's reader of the designer metadata: metadata/<id>.json files on the classpath, merged per id.
package standin;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public final class Metadata {
    private static final Map<String, JSONObject> CACHE = new ConcurrentHashMap<>();

    private Metadata() {
    }

    /** The merged metadata of a form or entity id; an empty object when there is none. */
    public static JSONObject get(String id) {
        if (id == null) {
            return new JSONObject();
        }
        return CACHE.computeIfAbsent(id, Metadata::read);
    }

    public static boolean exists(String id) {
        return !get(id).isEmpty();
    }

    private static JSONObject read(String id) {
        JSONObject merged = new JSONObject();
        try {
            Enumeration<URL> urls = Metadata.class.getClassLoader().getResources("metadata/" + id + ".json");
            while (urls.hasMoreElements()) {
                try (InputStream in = urls.nextElement().openStream()) {
                    merge(merged, JSON.parseObject(readText(in)));
                }
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException("metadata of " + id + " unreadable", e);
        }
        return merged;
    }

    /** The whole stream as UTF-8 text (the stand-in's resource files). */
    static String readText(InputStream in) throws java.io.IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void merge(JSONObject into, JSONObject from) {
        for (Map.Entry<String, Object> e : from.entrySet()) {
            Object old = into.get(e.getKey());
            if (old instanceof JSONObject && e.getValue() instanceof JSONObject) {
                merge((JSONObject) old, (JSONObject) e.getValue());
            } else if (old instanceof JSONArray && e.getValue() instanceof JSONArray) {
                for (Object o : (JSONArray) e.getValue()) {
                    if (!((JSONArray) old).contains(o)) {
                        ((JSONArray) old).add(o);
                    }
                }
            } else {
                into.put(e.getKey(), e.getValue());
            }
        }
    }

    /** The entity a form id edits: its metadata's "entity", or the id itself. */
    public static String entityOf(String formId) {
        String entity = get(formId).getString("entity");
        return entity == null ? formId : entity;
    }
}
