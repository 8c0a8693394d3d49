/*
 * Serializes an object graph to JSON with each object's class name beside it and rebuilds it by
 * reflection. toJSON writes a value type under "value" and any other object as its instance fields
 * under "properties", recursing through encode; fromJSON reverses this, creating the instance
 * through its no-argument constructor and filling fields through decode, which picks the
 * conversion from each field's declared type. Both sides use getFields, so the same fields are
 * written and read.
 */
package co.ralbevio.mobile.push.sdk.util.property;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Writes an object to JSON that names its class, so fromJSON can rebuild the same runtime type.
 * An object's fields are its properties; its class needs a no-argument constructor. Strings,
 * numbers, booleans, enums, lists and maps are kept as values. Null is written as an empty object
 * and read back as null.
 */
public class PropertyContainerJsonTemplate {
    private static final String CLASS_KEY = "class";
    private static final String VALUE_KEY = "value";
    private static final String PROPERTIES_KEY = "properties";

    public JSONObject toJSON(Object object) throws JSONException {
        JSONObject json = new JSONObject();
        if (object == null) {
            return json;
        }
        // For example Integer 5 becomes {"class":"java.lang.Integer","value":5}, while an object
        // with one String field name holding "x" gets a properties object {"name":"x"}.
        json.put(CLASS_KEY, object.getClass().getName());
        if (isValue(object)) {
            json.put(VALUE_KEY, encode(object));
            return json;
        }
        JSONObject properties = new JSONObject();
        for (Field field : getFields(object.getClass())) {
            try {
                properties.put(field.getName(), encode(field.get(object)));
            } catch (IllegalAccessException e) {
                throw new JSONException("Cannot read " + field + ": " + e);
            }
        }
        json.put(PROPERTIES_KEY, properties);
        return json;
    }

    public Object fromJSON(JSONObject json) throws JSONException {
        // An empty object, as toJSON writes for null, reads back as null.
        if (!json.has(CLASS_KEY)) {
            return null;
        }
        try {
            Class<?> objectClass = Class.forName(json.getString(CLASS_KEY));
            if (json.has(VALUE_KEY)) {
                return decode(json.get(VALUE_KEY), objectClass);
            }
            // With setAccessible this reaches a private no-argument constructor too; a class
            // without one fails here and surfaces as a JSONException below.
            Constructor<?> constructor = objectClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            Object object = constructor.newInstance();
            JSONObject properties = json.getJSONObject(PROPERTIES_KEY);
            for (Field field : getFields(objectClass)) {
                // Fields absent from the JSON keep whatever the constructor set.
                if (properties.has(field.getName())) {
                    field.set(object, decode(properties.get(field.getName()), field.getType()));
                }
            }
            return object;
        } catch (JSONException e) {
            throw e;
        } catch (Exception e) {
            throw new JSONException("Cannot rebuild " + json + ": " + e);
        }
    }

    private static boolean isValue(Object object) {
        return object instanceof String || object instanceof Number || object instanceof Boolean
                || object instanceof Enum || object instanceof Map || object instanceof Collection;
    }

    private static List<Field> getFields(Class<?> objectClass) {
        List<Field> fields = new ArrayList<Field>();
        // Walks up the class chain and stops at Object, so inherited fields are included, with the
        // subclass's fields first.
        for (Class<?> c = objectClass; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                // Static, transient and synthetic fields are never written or read.
                if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers) && !field.isSynthetic()) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    private Object encode(Object value) throws JSONException {
        if (value == null) {
            return JSONObject.NULL;
        }
        if (value instanceof Enum) {
            // Enums are stored by name and read back with Enum.valueOf, so renaming a constant
            // makes stored data unreadable.
            return ((Enum<?>) value).name();
        }
        if (value instanceof String || value instanceof Number || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Map) {
            JSONObject map = new JSONObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                // Keys become text through String.valueOf, so a map keyed by Integer 1 reads back
                // keyed by "1".
                map.put(String.valueOf(entry.getKey()), encode(entry.getValue()));
            }
            return map;
        }
        if (value instanceof Collection) {
            JSONArray list = new JSONArray();
            for (Object item : (Collection<?>) value) {
                list.put(encode(item));
            }
            return list;
        }
        // Any other object nests as a full toJSON result with its own class name, which decode
        // later recognises by the class key.
        return toJSON(value);
    }

    /**
     * The declared type decides how a value is read; items of lists and maps carry no type, so
     * they come back as plain values or, for objects, through their own class.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private Object decode(Object value, Class<?> type) throws JSONException {
        if (value == JSONObject.NULL) {
            return null;
        }
        // Parsed numbers come back as whatever Number type the parser chose, so numeric types are
        // converted from Number; a Long field holding 5 that reads back as Integer 5 becomes 5L
        // here instead of failing in field.set.
        if (type == long.class || type == Long.class) {
            return ((Number) value).longValue();
        }
        if (type == int.class || type == Integer.class) {
            return ((Number) value).intValue();
        }
        if (type == float.class || type == Float.class) {
            return ((Number) value).floatValue();
        }
        if (type == double.class || type == Double.class) {
            return ((Number) value).doubleValue();
        }
        if (type.isEnum()) {
            return Enum.valueOf((Class<Enum>) type, (String) value);
        }
        // Items lose their types: each decodes with Object.class, so a list of longs may come back
        // holding Integers.
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<Object>();
            for (int i = 0; i < array.length(); i++) {
                list.add(decode(array.get(i), Object.class));
            }
            return list;
        }
        if (value instanceof JSONObject) {
            JSONObject json = (JSONObject) value;
            // An object with a class key is a nested serialized object; without one it is the map
            // form that encode writes.
            if (json.has(CLASS_KEY)) {
                return fromJSON(json);
            }
            Map<String, Object> map = new HashMap<String, Object>();
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, decode(json.get(key), Object.class));
            }
            return map;
        }
        return value;
    }
}
