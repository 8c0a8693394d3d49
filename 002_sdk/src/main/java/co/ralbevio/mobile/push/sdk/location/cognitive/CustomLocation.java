package co.ralbevio.mobile.push.sdk.location.cognitive;

import co.ralbevio.mobile.push.sdk.location.LocationApi;

/**
 * A location the app defines itself; registered with the "custom_" prefix.
 */
public class CustomLocation implements LocationApi {
    private final String id;
    private final double latitude;
    private final double longitude;
    private final float radius;
    private final int dwellTime;

    public CustomLocation(String id, double latitude, double longitude, float radius, int dwellTime) {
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

    @Override
    public String toString() {
        return "CustomLocation{id=" + id + ", latitude=" + latitude + ", longitude=" + longitude + ", radius=" + radius
                + ", dwellTime=" + dwellTime + "}";
    }
}
