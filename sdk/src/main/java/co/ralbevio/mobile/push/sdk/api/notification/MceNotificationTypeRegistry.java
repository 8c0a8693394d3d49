/*
 * Holds one process-wide map from a type string to its notification builder. Registration fills
 * the map and lookup reads it.
 */
package co.ralbevio.mobile.push.sdk.api.notification;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps notification types to the types that build their notifications. Null means none is
 * registered.
 */
public class MceNotificationTypeRegistry {
    private static final Map<String, MceNotificationType> REGISTRY = new HashMap<String, MceNotificationType>();

    public static void registerNotificationType(String type, MceNotificationType notificationType) {
        // Both methods lock the same map because a HashMap is not safe across threads. Registering
        // a type again replaces its builder.
        synchronized (REGISTRY) {
            REGISTRY.put(type, notificationType);
        }
    }

    public static MceNotificationType getNotificationType(String type) {
        synchronized (REGISTRY) {
            return REGISTRY.get(type);
        }
    }
}
