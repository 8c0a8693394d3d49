/*
 * Parses MceConfig.json into typed settings with defaults, including a nested location section
 * with its own request parameters. MceApplication builds it through the package-private JSON
 * constructor. The getters expose the values in the units the rest of the SDK expects, such as
 * milliseconds for the session timeout.
 */
package co.ralbevio.mobile.push.sdk.api;

import co.ralbevio.mobile.push.sdk.location.LocationBroadcastReceiver;

import org.json.JSONObject;

/**
 * The SDK configuration, read from the app's MceConfig.json. It is stored and rebuilt through
 * PropertyContainerJsonTemplate, so every nested type keeps a no-argument constructor.
 */
public class MceSdkConfiguration {

    public enum MessagingService {
        fcm,
        gcm,
        custom
    }

    private String appKey;
    private String senderId;
    private String baseUrl;
    private MessagingService messagingService;
    private String logLevel;
    private boolean logFile;
    private boolean sessionsEnabled;
    // Minutes, as the configuration file gives it.
    private long sessionTimeout = 20;
    private LocationConfiguration locationConfiguration = new LocationConfiguration();

    /**
     * Produces an instance with only the field initializers applied: no app key, a 20-minute
     * timeout and location turned off.
     */
    private MceSdkConfiguration() {
    }

    /**
     * Absent keys keep their defaults; an unknown messaging service name is left unset.
     */
    MceSdkConfiguration(JSONObject json) {
        // A null fallback leaves an absent key as null rather than as an empty string.
        appKey = json.optString("appKey", null);
        senderId = json.optString("senderId", null);
        baseUrl = json.optString("baseUrl", null);
        String service = json.optString("messagingService", null);
        try {
            // valueOf is case-sensitive and the names are lower case, so "fcm" matches, while
            // "FCM" throws, is caught and leaves the service null.
            messagingService = service == null ? null : MessagingService.valueOf(service);
        } catch (IllegalArgumentException e) {
            messagingService = null;
        }
        logLevel = json.optString("logLevel", null);
        logFile = json.optBoolean("logFile", false);
        sessionsEnabled = json.optBoolean("sessionsEnabled", false);
        // The field initializer runs before this body, so an absent key keeps 20 minutes.
        sessionTimeout = json.optLong("sessionTimeout", sessionTimeout);
        JSONObject location = json.optJSONObject("location");
        // Location counts as enabled only when the section exists and its own enabled flag is
        // true; a missing section means off.
        locationConfiguration.enabled = location != null && location.optBoolean("enabled", false);
        JSONObject request = location == null ? null : location.optJSONObject("request");
        if (request != null) {
            // Without a request object, the default RequestConfiguration from the field
            // initializer stays in place, so this field is never null.
            locationConfiguration.requestConfiguration = new LocationConfiguration.RequestConfiguration(request);
        }
    }

    public String getAppKey() {
        return appKey;
    }

    public String getSenderId() {
        return senderId;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public MessagingService getMessagingService() {
        return messagingService;
    }

    public String getLogLevel() {
        return logLevel;
    }

    public boolean isLogFile() {
        return logFile;
    }

    public boolean isSessionsEnabled() {
        return sessionsEnabled;
    }

    public long getSessionTimeoutInMillis() {
        // Converts minutes to milliseconds in long arithmetic: the default 20 gives 20 * 60 * 1000
        // = 1200000.
        return sessionTimeout * 60 * 1000;
    }

    public LocationConfiguration getLocationConfiguration() {
        return locationConfiguration;
    }

    @Override
    public String toString() {
        return "MceSdkConfiguration{appKey=" + appKey + ", senderId=" + senderId + ", baseUrl=" + baseUrl
                + ", messagingService=" + messagingService + ", logLevel=" + logLevel + ", logFile=" + logFile
                + ", sessionsEnabled=" + sessionsEnabled + ", sessionTimeout=" + sessionTimeout
                + ", location=" + locationConfiguration.requestConfiguration + "}";
    }

    public static class LocationConfiguration {
        // Whether the SDK follows the device's location; the start stores it.
        private boolean enabled;
        private RequestConfiguration requestConfiguration = new RequestConfiguration();

        private LocationConfiguration() {
        }

        public boolean isEnabled() {
            return enabled;
        }

        public RequestConfiguration getRequestConfiguration() {
            return requestConfiguration;
        }

        /**
         * Intervals are milliseconds and the displacement meters; priority -1 means unset.
         */
        public static class RequestConfiguration {
            /**
             * Five minutes in milliseconds, 300000, used when the request object has no interval.
             */
            private long interval = 5 * 60 * 1000;
            private long fastestInterval;
            private float smallestDisplacement;
            private int priority = -1;

            private RequestConfiguration() {
            }

            RequestConfiguration(JSONObject json) {
                interval = json.optLong("interval", interval);
                // An absent fastest interval or displacement defaults to 0.
                fastestInterval = json.optLong("fastestInterval", 0);
                // optDouble reads the number as a double, and it is narrowed to float here.
                smallestDisplacement = (float) json.optDouble("smallestDisplacement", 0);
                String jsonPriority = json.optString("priority", null);
                // Only a priority string that is present gets converted; otherwise the priority
                // stays -1.
                if (jsonPriority != null) {
                    priority = LocationBroadcastReceiver.getLocationPriority(jsonPriority);
                }
            }

            public long getInterval() {
                return interval;
            }

            public long getFastestInterval() {
                return fastestInterval;
            }

            public float getSmallestDisplacement() {
                return smallestDisplacement;
            }

            public int getPriority() {
                return priority;
            }

            /**
             * Changes the priority in place, so every holder of this object sees the new value.
             */
            public void setPriority(int priority) {
                this.priority = priority;
            }

            @Override
            public String toString() {
                return "RequestConfiguration{interval=" + interval + ", fastestInterval=" + fastestInterval
                        + ", smallestDisplacement=" + smallestDisplacement + ", priority=" + priority + "}";
            }
        }
    }
}
