/*
 * Writes channel id, user id, REGISTERED state and sender id through RegistrationPreferences so
 * tests start registered without a server; unregister clears only the channel id, which in
 * PushTest is enough for later pushes to be ignored.
 */
package co.ralbevio.mobile.push.sdk.registration;

import android.content.Context;

import co.ralbevio.mobile.push.sdk.api.SdkState;

/**
 * Test helper: the stored state a finished registration leaves.
 */
public class RegisteredSdk {

    public static void register(Context context, String senderId) {
        RegistrationPreferences.setChannelId(context, "channel-1");
        RegistrationPreferences.setUserId(context, "user-1");
        RegistrationPreferences.setSdkState(context, SdkState.REGISTERED);
        RegistrationPreferences.setSenderId(context, senderId);
    }

    public static void unregister(Context context) {
        RegistrationPreferences.setChannelId(context, null);
    }
}
