/*
 * Read-only view of an alert's notification fields that a notification builder reads, covering
 * type, payload and action through sound, vibration, lights and badge number.
 */
package co.ralbevio.mobile.push.sdk.api.notification;

/**
 * What a received alert says about its notification.
 */
public interface NotificationDetails {
    String getType();

    String getPayload();

    Action getAction();

    String getSubject();

    String getMessage();

    String getIconUrl();

    Expandable getExpandable();

    boolean isSensitive();

    boolean isHighPriority();

    Integer getSoundResourceId();

    boolean isVibrateEnabled();

    long[] getVibratePattern();

    boolean isLightsEnabled();

    int[] getLights();

    int getNumber();

    MceNotificationPayload getMceNotificationPayload();
}
