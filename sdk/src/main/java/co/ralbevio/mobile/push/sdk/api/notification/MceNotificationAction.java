/*
 * Action handler with setup and update hooks, a check that can keep a notification from being
 * shown, and a handler that performs the action and is told whether it came from a notification.
 */
package co.ralbevio.mobile.push.sdk.api.notification;

import android.content.Context;
import android.os.Bundle;

import java.util.Map;

import org.json.JSONObject;

/**
 * Handles a notification action type registered in MceNotificationActionRegistry.
 */
public interface MceNotificationAction {
    void init(Context context, JSONObject initOptions);

    void update(Context context, JSONObject updateOptions);

    boolean shouldDisplayNotification(Context context, NotificationDetails notificationDetails, Bundle sourceBundle);

    void handleAction(Context context, String type, String name, String attribution, String mailingId, Map<String, String> payload, boolean fromNotification);
}
