/*
 * Gives the notification defaults, and says for a context whether notifications are on and whether
 * the default ones are.
 */
package co.ralbevio.mobile.push.sdk.api.notification;

import android.content.Context;

/**
 * Client for the notifications API.
 */
public interface NotificationsClient {
    NotificationsPreference getNotificationsPreference();

    boolean isNotificationEnabled(Context context);

    boolean isDefaultNotificationsEnabled(Context context);
}
