/*
 * Same fields and JSON form as MceGeofence; only toString differs, printing for example
 * "CustomMceGeofence{id=a, ...}".
 */
package co.ralbevio.mobile.push.sdk.location.cognitive;

import co.ralbevio.mobile.push.sdk.location.MceGeofence;

/**
 * A location the app defines itself; registered with the "custom_" prefix.
 */
public class CustomLocation extends MceGeofence {

    public CustomLocation(String id, double latitude, double longitude, float radius, int dwellTime) {
        super(id, latitude, longitude, radius, dwellTime);
    }

    @Override
    public String toString() {
        return "Custom" + super.toString();
    }
}
