/*
 * Lets an app build its own notification for an alert's type. MceNotificationTypeRegistry maps
 * type strings to these builders so they can be looked up.
 */
package co.ralbevio.mobile.push.sdk.api.notification;

import android.app.Notification;
import android.content.Context;
import android.os.Bundle;

import java.util.UUID;

/**
 * Builds the notification for a registered notification type; null suppresses it.
 */
public interface MceNotificationType {
    Notification createNotification(Context context, Bundle extras, NotificationDetails notificationDetails, int icon, int actionFlags, UUID notifUUID);
}
