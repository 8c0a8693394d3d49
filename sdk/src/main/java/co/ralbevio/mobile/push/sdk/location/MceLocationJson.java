/*
 * Converts any LocationApi to and from the five-key JSON object used to store and send locations;
 * the two methods mirror each other key for key.
 */
package co.ralbevio.mobile.push.sdk.location;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Locations as the geofence broadcasts, the geofence sync and the location stores carry them.
 */
public class MceLocationJson {

    public static JSONObject locationToJSON(LocationApi location) throws JSONException {
        JSONObject locationJSON = new JSONObject();
        locationJSON.put("id", location.getId());
        locationJSON.put("latitude", location.getLatitude());
        locationJSON.put("longitude", location.getLongitude());
        // A float radius is put as a double, so 0.1f is written as 0.10000000149011612; reading
        // casts it back to the same float.
        locationJSON.put("radius", location.getRadius());
        locationJSON.put("dwellTime", location.getDwellTime());
        return locationJSON;
    }

    /**
     * Every key is required; a missing one throws.
     */
    public static MceGeofence locationFromJSON(JSONObject json) throws JSONException {
        // Always builds a plain MceGeofence, whatever subtype was written.
        return new MceGeofence(json.getString("id"), json.getDouble("latitude"), json.getDouble("longitude"),
                (float) json.getDouble("radius"), json.getInt("dwellTime"));
    }
}
