/*
 * Keeps a static map from action type to handler, guarded by the map's own lock, and falls back to
 * one shared MceNotificationActionImpl for types that have no entry.
 */
package co.ralbevio.mobile.push.sdk.api.notification;

import android.content.Context;

import co.ralbevio.mobile.push.sdk.notification.MceNotificationActionImpl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Maps notification action types to the actions that handle them. A type with no registered
 * action goes to the SDK's default handler.
 */
public class MceNotificationActionRegistry {
    private static final Map<String, MceNotificationAction> REGISTRY = new HashMap<String, MceNotificationAction>();
    private static final MceNotificationAction DEFAULT_ACTION = new MceNotificationActionImpl();

    public static void registerNotificationAction(Context context, String type, MceNotificationAction action) {
        synchronized (REGISTRY) {
            // A second registration for the same type replaces the first; the context is not used.
            REGISTRY.put(type, action);
        }
    }

    public static MceNotificationAction getNotificationAction(Context context, String type) {
        synchronized (REGISTRY) {
            MceNotificationAction action = REGISTRY.get(type);
            return action != null ? action : DEFAULT_ACTION;
        }
    }

    public static Set<MceNotificationAction> getAllActions() {
        synchronized (REGISTRY) {
            // Returns a copy, so callers can iterate it without holding the lock; the default
            // action is not included.
            return new HashSet<MceNotificationAction>(REGISTRY.values());
        }
    }
}
