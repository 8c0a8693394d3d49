package co.ralbevio.mobile.push.sdk.api.notification;

/**
 * Marks SDK operations, for which no click event is recorded.
 */
public interface MceNotificationOperation extends MceNotificationAction {
}
