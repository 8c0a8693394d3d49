/*
 * Converts attribute lists to and from a JSON array of objects with key, type and value. Dates are
 * written as ISO 8601 strings and parsed back only for the date type. String values pass through
 * unchanged.
 */
package co.ralbevio.mobile.push.sdk.attributes;

import co.ralbevio.mobile.push.sdk.api.attribute.Attribute;
import co.ralbevio.mobile.push.sdk.api.attribute.DateAttribute;
import co.ralbevio.mobile.push.sdk.api.attribute.StringAttribute;
import co.ralbevio.mobile.push.sdk.util.Iso8601;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Attributes as the server and the attributes broadcast carry them: key, type and value, dates as
 * ISO 8601.
 */
public class AttributeJson {

    public static JSONArray toJSONArray(List<Attribute> attributes) throws JSONException {
        JSONArray attributesJSON = new JSONArray();
        for (Attribute attribute : attributes) {
            JSONObject attributeJSON = new JSONObject();
            attributeJSON.put("key", attribute.getKey());
            attributeJSON.put("type", attribute.getType());
            Object value = attribute.getValue();
            // A Date is written as its ISO 8601 string, and null as JSONObject.NULL, because
            // org.json drops a key put with null. So every object carries a value key.
            attributeJSON.put("value", value instanceof Date ? Iso8601.toString((Date) value) : (value == null ? JSONObject.NULL : value));
            attributesJSON.put(attributeJSON);
        }
        return attributesJSON;
    }

    public static List<Attribute> fromJSONArray(JSONArray attributesJSON) throws JSONException, ParseException {
        List<Attribute> attributes = new ArrayList<Attribute>(attributesJSON.length());
        for (int i = 0; i < attributesJSON.length(); i++) {
            JSONObject attributeJSON = attributesJSON.getJSONObject(i);
            String key = attributeJSON.getString("key");
            String type = attributeJSON.getString("type");
            // Values are read as strings, and JSON null comes back as null. Only the date and
            // string types are rebuilt; any other type stops the whole read with a JSONException.
            String value = attributeJSON.isNull("value") ? null : attributeJSON.getString("value");
            if (DateAttribute.TYPE.equals(type)) {
                attributes.add(new DateAttribute(key, Iso8601.toDate(value)));
            } else if (StringAttribute.TYPE.equals(type)) {
                attributes.add(new StringAttribute(key, value));
            } else {
                throw new JSONException("Unknown attribute type: " + type);
            }
        }
        return attributes;
    }
}
