/*
 * Immutable snapshot of everything needed to build one notification: its text, icon, action,
 * expandable, priority, sound, vibration, lights, number and mce payload. Every value is fixed by
 * the single constructor and handed back unchanged through the NotificationDetails getters, so the
 * class does no parsing or defaulting of its own.
 */
package co.ralbevio.mobile.push.sdk.notification;

import co.ralbevio.mobile.push.sdk.api.notification.Action;
import co.ralbevio.mobile.push.sdk.api.notification.Expandable;
import co.ralbevio.mobile.push.sdk.api.notification.MceNotificationPayload;
import co.ralbevio.mobile.push.sdk.api.notification.NotificationDetails;

/**
 * Notification details as read from an alert.
 */
class NotificationDetailsImpl implements NotificationDetails {
    private final String type;
    private final String payload;
    private final Action action;
    private final String subject;
    private final String message;
    private final String iconUrl;
    private final Expandable expandable;
    private final boolean sensitive;
    private final boolean highPriority;
    private final boolean soundEnabled;
    /**
     * Boxed so it can be null, unlike the primitive flags.
     */
    private final Integer soundResourceId;
    private final boolean vibrateEnabled;
    /**
     * Final fixes the array reference, not its elements.
     */
    private final long[] vibratePattern;
    private final boolean lightsEnabled;
    private final int[] lights;
    private final int number;
    private final MceNotificationPayload mceNotificationPayload;

    /**
     * Stores every argument as given, with no checks or copies. Objects and arrays are shared with
     * the caller, so the details stay as read only if the caller leaves them unchanged afterwards.
     */
    NotificationDetailsImpl(String type, String payload, Action action, String subject, String message, String iconUrl,
                            Expandable expandable, boolean sensitive, boolean highPriority, boolean soundEnabled,
                            Integer soundResourceId, boolean vibrateEnabled, long[] vibratePattern, boolean lightsEnabled,
                            int[] lights, int number, MceNotificationPayload mceNotificationPayload) {
        this.type = type;
        this.payload = payload;
        this.action = action;
        this.subject = subject;
        this.message = message;
        this.iconUrl = iconUrl;
        this.expandable = expandable;
        this.sensitive = sensitive;
        this.highPriority = highPriority;
        this.soundEnabled = soundEnabled;
        this.soundResourceId = soundResourceId;
        this.vibrateEnabled = vibrateEnabled;
        this.vibratePattern = vibratePattern;
        this.lightsEnabled = lightsEnabled;
        this.lights = lights;
        this.number = number;
        this.mceNotificationPayload = mceNotificationPayload;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public String getPayload() {
        return payload;
    }

    @Override
    public Action getAction() {
        return action;
    }

    @Override
    public String getSubject() {
        return subject;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public String getIconUrl() {
        return iconUrl;
    }

    @Override
    public Expandable getExpandable() {
        return expandable;
    }

    @Override
    public boolean isSensitive() {
        return sensitive;
    }

    @Override
    public boolean isHighPriority() {
        return highPriority;
    }

    @Override
    public Integer getSoundResourceId() {
        // Null exactly when the constructor was given null.
        return soundResourceId;
    }

    @Override
    public boolean isVibrateEnabled() {
        return vibrateEnabled;
    }

    @Override
    public long[] getVibratePattern() {
        // Returns the held array itself, so a caller that changes its elements changes these
        // details too; getLights works the same way.
        return vibratePattern;
    }

    @Override
    public boolean isLightsEnabled() {
        return lightsEnabled;
    }

    @Override
    public int[] getLights() {
        return lights;
    }

    @Override
    public int getNumber() {
        // Passed through as given; this class sets no default.
        return number;
    }

    @Override
    public MceNotificationPayload getMceNotificationPayload() {
        // The shared payload object, not a copy, and null if the constructor was given null.
        return mceNotificationPayload;
    }
}
