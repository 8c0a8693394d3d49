package co.ralbevio.mobile.push.sdk.notification;

import android.content.Context;

import co.ralbevio.mobile.push.sdk.api.notification.NotificationsClient;
import co.ralbevio.mobile.push.sdk.api.notification.NotificationsPreference;

/**
 * The notifications client, created once when MceSdk loads.
 */
public class NotificationsClientImpl implements NotificationsClient {

    public NotificationsClientImpl() {
    }

    @Override
    public NotificationsPreference getNotificationsPreference() {
        throw new UnsupportedOperationException("pending");
    }

    @Override
    public boolean isNotificationEnabled(Context context) {
        throw new UnsupportedOperationException("pending");
    }

    @Override
    public boolean isDefaultNotificationsEnabled(Context context) {
        throw new UnsupportedOperationException("pending");
    }
}
