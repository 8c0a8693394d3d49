/*
 * Answers the SDK's questions about notification settings. Whether notifications and default
 * notifications are on is read fresh from NotificationPreferences on each call. The presentation
 * defaults come from one DefaultNotificationsPreference held for the client's life.
 */
package co.ralbevio.mobile.push.sdk.notification;

import android.content.Context;
import android.content.Intent;

import co.ralbevio.mobile.push.sdk.api.notification.NotificationsClient;
import co.ralbevio.mobile.push.sdk.api.notification.NotificationsPreference;

/**
 * The notifications client, created once when MceSdk loads.
 */
public class NotificationsClientImpl implements NotificationsClient {

    /**
     * One instance per client; getNotificationsPreference returns this same object every time.
     */
    private final NotificationsPreference notificationsPreference = new DefaultNotificationsPreference();

    public NotificationsClientImpl() {
    }

    @Override
    public NotificationsPreference getNotificationsPreference() {
        return notificationsPreference;
    }

    @Override
    public boolean isNotificationEnabled(Context context) {
        // Nothing is cached, so a change to the stored setting is seen on the next call; the same
        // holds for isDefaultNotificationsEnabled.
        return NotificationPreferences.isNotificationEnabled(context);
    }

    @Override
    public boolean isDefaultNotificationsEnabled(Context context) {
        return NotificationPreferences.isDefaultNotificationEnabled(context);
    }

    /**
     * The platform's defaults (sound, vibration and lights on, with the default sound, pattern and
     * colour), which an alert overrides field by field. The icon and the channel id are the ones
     * NotificationPreferences stores, which NotificationsUtility also reads directly.
     */
    private static class DefaultNotificationsPreference implements NotificationsPreference {

        @SuppressWarnings("deprecation")
        @Override
        public int getIcon(Context context) {
            // Read on each call, so a newly stored icon applies to the next notification built.
            return NotificationPreferences.getNotifIcon(context);
        }

        @Override
        public int getLargeIcon(Context context) {
            // None configured: the small icon is reused.
            return 0;
        }

        @Override
        public String getNotificationChannelId(Context context) {
            return NotificationPreferences.getNotificationChannelId(context);
        }

        @Override
        public boolean isSoundEnabled(Context context) {
            return true;
        }

        @Override
        public Integer getSound(Context context) {
            // Returns no resource id, so no sound of its own is chosen here.
            return null;
        }

        @Override
        public boolean isVibrateEnabled(Context context) {
            return true;
        }

        @Override
        public long[] getVibrationPattern(Context context) {
            return null;
        }

        @Override
        public boolean isLightsEnabled(Context context) {
            return true;
        }

        @Override
        public int[] getLights(Context context) {
            return null;
        }

        @Override
        public int getFlags(Context context) {
            // Actions start their activity from a receiver, outside any task.
            return Intent.FLAG_ACTIVITY_NEW_TASK;
        }
    }
}
