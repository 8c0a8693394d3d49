package co.ralbevio.mobile.push.sdk.notification;

import co.ralbevio.mobile.push.sdk.api.notification.MceNotificationPayload;

import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide map from action type to handler. Actions in a payload whose type has no entry here
 * are dropped when the payload is parsed.
 */
public class AlertActionRegistry {
    private static final Map<String, MceNotificationPayload.AlertAction> REGISTRY = new HashMap<String, MceNotificationPayload.AlertAction>();

    /**
     * Adds a custom action to alert processing
     *
     * @param alertActionType - Custom action type
     * @param alertAction     - Custom action instance
     * @see MceNotificationPayload.AlertAction
     */
    public static void registerAlertAction(String alertActionType, MceNotificationPayload.AlertAction alertAction) {
        synchronized (REGISTRY) {
            // Registering the same type again replaces the earlier handler; callers on other
            // threads see it through the shared lock.
            REGISTRY.put(alertActionType, alertAction);
        }
    }

    /**
     * @param alertActionType - Registered action type
     * @return Returns registered alert action instance
     */
    public static MceNotificationPayload.AlertAction getAlertAction(String alertActionType) {
        synchronized (REGISTRY) {
            return REGISTRY.get(alertActionType);
        }
    }
}
