/*
 * Notification action that owns stored data and must remove it when asked to clear.
 */
package co.ralbevio.mobile.push.sdk.api.notification;

import android.content.Context;

/**
 * A notification action that keeps data of its own, cleared when the SDK clears its data.
 */
public interface DataMceNotificationAction extends MceNotificationAction {
    void clearData(Context context);
}
