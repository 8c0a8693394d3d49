// Stand-in for the GMS location library: a circular region registered under a request id.
package com.google.android.gms.location;

public interface Geofence {

    int GEOFENCE_TRANSITION_ENTER = 1;
    int GEOFENCE_TRANSITION_EXIT = 2;
    int GEOFENCE_TRANSITION_DWELL = 4;

    String getRequestId();

    class Builder {

        private String requestId;
        private double latitude;
        private double longitude;
        private float radius;
        private int transitionTypes;
        private int loiteringDelay;
        private long expirationDuration;

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            return this;
        }

        public Builder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            this.transitionTypes = transitionTypes;
            return this;
        }

        public Builder setLoiteringDelay(int loiteringDelay) {
            this.loiteringDelay = loiteringDelay;
            return this;
        }

        public Builder setExpirationDuration(long expirationDuration) {
            this.expirationDuration = expirationDuration;
            return this;
        }

        /**
         * Builds with no checks, so a geofence without a region, transitions or expiration is
         * accepted, whereas the library's build throws IllegalArgumentException when any of these
         * or the request id is unset.
         */
        public Geofence build() {
            return new Region(this);
        }

        private static class Region implements Geofence {

            private final String requestId;
            private final double latitude;
            private final double longitude;
            private final float radius;
            private final int transitionTypes;
            private final int loiteringDelay;
            private final long expirationDuration;

            Region(Builder b) {
                requestId = b.requestId;
                latitude = b.latitude;
                longitude = b.longitude;
                radius = b.radius;
                transitionTypes = b.transitionTypes;
                loiteringDelay = b.loiteringDelay;
                expirationDuration = b.expirationDuration;
            }

            @Override
            public String getRequestId() {
                return requestId;
            }

            @Override
            public String toString() {
                return "Geofence[" + requestId + " " + latitude + "," + longitude + " r=" + radius
                        + " transitions=" + transitionTypes + " loiter=" + loiteringDelay
                        + " expires=" + expirationDuration + "]";
            }
        }
    }
}
