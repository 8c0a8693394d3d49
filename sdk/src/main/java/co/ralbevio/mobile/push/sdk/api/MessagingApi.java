/*
 * Lets a messaging service hand a newly obtained push token to the SDK, which passes it on to
 * MessagingManager.
 */
package co.ralbevio.mobile.push.sdk.api;

import android.content.Context;

import co.ralbevio.mobile.push.sdk.messaging.MessagingManager;

/**
 * Entry point for messaging services that obtained a push token.
 */
public class MessagingApi {

    public static void reportToken(Context context, String token) {
        MessagingManager.reportToken(context, token);
    }
}
