package co.ralbevio.mobile.push.sdk.plugin.inbox;

import co.ralbevio.mobile.push.sdk.api.notification.MceNotificationAction;

/**
 * Marks inbox message actions, for which no click event is recorded.
 */
public interface InboxMessageAction extends MceNotificationAction {
}
