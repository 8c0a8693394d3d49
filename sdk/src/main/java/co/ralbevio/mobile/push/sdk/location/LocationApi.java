/*
 * The data LocationManager and GeofenceStateManager read to register a geofence and track its
 * state.
 */
package co.ralbevio.mobile.push.sdk.location;

/**
 * A location the SDK registers as a geofence. Radius in meters, dwell time in seconds.
 */
public interface LocationApi {
    String getId();

    double getLatitude();

    double getLongitude();

    float getRadius();

    int getDwellTime();
}
