/*
 * Builds a custom input UI for an action from the action's type, name, attribution, mailing id and
 * payload.
 */
package co.ralbevio.mobile.push.sdk.api.notification;

import android.content.Context;

import java.util.Map;

/**
 * An input UI an action provides where notifications take no typed reply.
 */
public interface MceCustomNotificationInput {
    void createCustomInput(Context context, String actionType, String actionName, String attribution, String mailingId, Map<String, String> payload);
}
