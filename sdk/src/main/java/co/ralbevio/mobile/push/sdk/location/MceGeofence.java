/*
 * Immutable value holding a geofence's id, centre coordinates, radius and dwell time, set once in
 * the constructor and read through the LocationApi getters. MceLocationJson writes and reads
 * exactly these five fields.
 */
package co.ralbevio.mobile.push.sdk.location;

/**
 * A geofence from the server.
 */
public class MceGeofence implements LocationApi {
    private final String id;
    private final double latitude;
    private final double longitude;
    private final float radius;
    private final int dwellTime;

    /**
     * Values are stored without any check, so any radius or dwell time is accepted as given.
     */
    public MceGeofence(String id, double latitude, double longitude, float radius, int dwellTime) {
        this.id = id;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.dwellTime = dwellTime;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public double getLatitude() {
        return latitude;
    }

    @Override
    public double getLongitude() {
        return longitude;
    }

    @Override
    public float getRadius() {
        return radius;
    }

    @Override
    public int getDwellTime() {
        return dwellTime;
    }

    /**
     * There is no equals or hashCode override, so two geofences with equal fields still compare by
     * identity.
     */
    @Override
    public String toString() {
        return "MceGeofence{id=" + id + ", latitude=" + latitude + ", longitude=" + longitude + ", radius=" + radius
                + ", dwellTime=" + dwellTime + "}";
    }
}
