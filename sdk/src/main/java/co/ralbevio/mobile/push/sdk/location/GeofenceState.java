/*
 * Holds one geofence's fixed description (center, radius, dwell time, active flag) and its
 * changing visit progress (entered, enter time, dwelled). GeofenceStateManager is the only caller
 * that changes the progress: it does so under its lock and then saves every field as one table
 * row. setEntered sets the flag and the time together, so that each enter or exit records both.
 */
package co.ralbevio.mobile.push.sdk.location;

/**
 * Whether the device is inside a geofence and since when. Enter time is epoch millis, -1 when
 * unknown; dwell time is seconds.
 */
class GeofenceState {
    private final String id;
    private final double latitude;
    private final double longitude;
    private final float radius;
    private final long dwellTime;
    private boolean active;
    private boolean entered;
    private boolean dwelled;
    /**
     * Starts at -1 and goes back to -1 when the manager records an exit.
     */
    private long enterTime = -1;

    GeofenceState(String id, double latitude, double longitude, float radius, long dwellTime, boolean active) {
        this.id = id;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.dwellTime = dwellTime;
        this.active = active;
    }

    String getId() {
        return id;
    }

    boolean isActive() {
        return active;
    }

    double getLatitude() {
        return latitude;
    }

    double getLongitude() {
        return longitude;
    }

    float getRadius() {
        return radius;
    }

    boolean isEntered() {
        return entered;
    }

    boolean isDwelled() {
        return dwelled;
    }

    long getEnterTime() {
        return enterTime;
    }

    long getDwellTime() {
        return dwellTime;
    }

    void setEntered(boolean entered, long enterTime) {
        this.entered = entered;
        this.enterTime = enterTime;
    }

    void setDwelled(boolean dwelled) {
        this.dwelled = dwelled;
    }
}
