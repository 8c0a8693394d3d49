/*
 * Supplies, for each context, the icons, channel id, sound, vibration, lights and flags a
 * notification gets when its alert leaves them unset.
 */
package co.ralbevio.mobile.push.sdk.api.notification;

import android.content.Context;

/**
 * The notification defaults that an alert overrides field by field.
 */
public interface NotificationsPreference {
    int getIcon(Context context);

    int getLargeIcon(Context context);

    String getNotificationChannelId(Context context);

    boolean isSoundEnabled(Context context);

    Integer getSound(Context context);

    boolean isVibrateEnabled(Context context);

    long[] getVibrationPattern(Context context);

    boolean isLightsEnabled(Context context);

    int[] getLights(Context context);

    int getFlags(Context context);
}
