package co.ralbevio.mobile.push.sdk.location;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Locations as the geofence broadcasts carry them.
 */
public class MceLocationJson {

    public static JSONObject locationToJSON(LocationApi location) throws JSONException {
        throw new UnsupportedOperationException("pending");
    }

    public static MceGeofence locationFromJSON(JSONObject json) throws JSONException {
        throw new UnsupportedOperationException("pending");
    }
}
