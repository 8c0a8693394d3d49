package co.ralbevio.mobile.push.sdk.attributes;

import co.ralbevio.mobile.push.sdk.api.attribute.Attribute;

import java.text.ParseException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Attributes as the server and the attributes broadcast carry them.
 */
public class AttributeJson {

    public static List<Attribute> fromJSONArray(JSONArray attributesJSON) throws JSONException, ParseException {
        throw new UnsupportedOperationException("pending");
    }
}
