package co.ralbevio.mobile.push.sdk.beacons;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * iBeacons as the beacon broadcasts carry them.
 */
public class IBeaconsJson {

    public static IBeacon iBeaconFromJSON(JSONObject json) throws JSONException {
        throw new UnsupportedOperationException("pending");
    }
}
