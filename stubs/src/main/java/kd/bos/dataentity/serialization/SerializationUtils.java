// Stand-in for the platform's serialization utilities: Java serialization in Base64, and JSON (objects as their values, references as objects with their id).
package kd.bos.dataentity.serialization;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;

public class SerializationUtils {
    public static String serializeToBase64(Object obj) {
        try (ByteArrayOutputStream bytes = new ByteArrayOutputStream();
             ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(obj);
            out.flush();
            return Base64.getEncoder().encodeToString(bytes.toByteArray());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Object deSerializeFromBase64(String text) {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(text)))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String toJsonString(Object obj) {
        return JSON.toJSONString(plain(obj));
    }

    /** A DynamicObject becomes the map of its values: references as maps with their id and values, multi-language texts as the current text, entries as lists. */
    private static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            DynamicObject obj = (DynamicObject) v;
            for (String name : new ArrayList<>(obj.values().keySet())) {
                Object value = obj.get(name);
                map.put(name, value instanceof DynamicObject ? reference((DynamicObject) value) : plain(value));
            }
            return map;
        }
        if (v instanceof DynamicObjectCollection) {
            List<Object> rows = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) v) {
                rows.add(plain(row));
            }
            return rows;
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        return v;
    }

    /** A referenced object: its own plain values (its references as ids), as the platform writes a reference with its loaded fields. */
    private static Map<String, Object> reference(DynamicObject ref) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("id", ref.getPkValue());
        for (String name : new ArrayList<>(ref.values().keySet())) {
            Object value = ref.get(name);
            if (value instanceof DynamicObject) {
                map.put(name, ((DynamicObject) value).getPkValue());
            } else if (!(value instanceof DynamicObjectCollection)) {
                map.put(name, plain(value));
            }
        }
        return map;
    }

    public static <T> T fromJsonString(String text, Class<T> type) {
        // untyped JSON objects come back as LinkedHashMaps, as the platform's reader gives them
        com.alibaba.fastjson2.JSONReader.Context context = com.alibaba.fastjson2.JSONFactory.createReadContext(
                com.alibaba.fastjson2.JSONReader.Feature.SupportSmartMatch);
        context.setObjectSupplier(LinkedHashMap::new);
        return com.alibaba.fastjson2.JSON.parseObject(text, type, context);
    }

    public static <T> List<T> fromJsonStringToList(String text, Class<T> type) {
        return JSON.parseArray(text, type);
    }
}
