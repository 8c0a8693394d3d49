/*
 * Notification action that also accepts the user's text input; when getCustomInput returns null,
 * no custom input UI is supplied.
 */
package co.ralbevio.mobile.push.sdk.api.notification;

import android.content.Context;

import java.util.Map;

/**
 * An action that takes the user's typed reply. getCustomInput may return null.
 */
public interface MceInputNotificationAction extends MceNotificationAction {
    void handleAction(Context context, String input, String type, String name, String attribution, String mailingId, Map<String, String> payload, boolean fromNotification);

    MceCustomNotificationInput getCustomInput();
}
