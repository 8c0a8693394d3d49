/*
 * Reads one iBeacon from a JSON object, taking uuid as a string and major and minor as ints.
 */
package co.ralbevio.mobile.push.sdk.beacons;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * iBeacons as the beacon broadcasts carry them.
 */
public class IBeaconsJson {

    /**
     * All three keys are required; a missing one throws.
     */
    public static IBeacon iBeaconFromJSON(JSONObject json) throws JSONException {
        return new IBeacon(json.getString("uuid"), json.getInt("major"), json.getInt("minor"));
    }
}
