/*
 * Receives GCM messages for the SDK. Each message first runs the SDK's initVerification through
 * reflection. Messages are dropped while the app has no channel id, or when the sender is not
 * found in the stored sender id string. Accepted messages have their extras logged and are wrapped
 * in an Intent for MessagingManager. Any error is logged and never rethrown.
 */
package co.ralbevio.mobile.push.sdk.messaging.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import co.ralbevio.mobile.push.sdk.SdkTags;
import co.ralbevio.mobile.push.sdk.api.MceApplication;
import co.ralbevio.mobile.push.sdk.api.MceSdk;
import co.ralbevio.mobile.push.sdk.api.registration.RegistrationDetails;
import co.ralbevio.mobile.push.sdk.messaging.MessagingManager;
import co.ralbevio.mobile.push.sdk.util.Logger;

import com.google.android.gms.gcm.GcmListenerService;

import java.lang.reflect.Method;

public class MceGcmListenerService extends GcmListenerService implements SdkTags {
    private static final String TAG = "MceGcmListenerService";

    /**
     * Handles GCM downstream messages for the SDK. It ignores them until the app has a channel id,
     * and also ignores messages whose sender is not in the stored sender id string.
     */
    @Override
    public void onMessageReceived(String from, Bundle data) {
        // Called outside the try; initSdk catches and logs its own exceptions.
        initSdk(this.getApplicationContext());
        try {
            RegistrationDetails registrationDetails = MceSdk.getRegistrationClient().getRegistrationDetails(this.getApplicationContext());
            if (registrationDetails.getChannelId() == null) {
                return;
            }

            String sendIdList = MceSdk.getRegistrationClient().getSenderId(getApplicationContext());
            // A substring check on the stored string, so a stored "111,222" accepts a message from
            // "222". A null sender id rejects every message.
            if (sendIdList == null || !sendIdList.contains(from)) {
                Logger.d(TAG, "Ignoring notification from " + from + " - not in " + sendIdList, "MsgSvc");
                return;
            }

            Logger.d(TAG, "Got gcm message from " + from, "MsgSvc");

            // A null bundle only skips the logging below.
            if (data != null) {
                String messageId = data.getString("google.message_id");
                Logger.d(TAG, "Got GCM message " + messageId, "MsgSvc");

                for (String key : data.keySet()) {
                    Logger.d(TAG, "GCM bundle extra " + key + " = " + data.get(key), "MsgSvc");
                }
            }

            // The bundle becomes the extras of a bare Intent, the same form the FCM path passes to
            // handleReceivedMassages.
            Intent intent = new Intent();
            intent.putExtras(data);

            Logger.d(TAG, "Forwarding gcm message to sdk", "MsgSvc");
            MessagingManager.handleReceivedMassages(this.getApplicationContext(), intent);
        } catch (Throwable t) {
            Logger.e(TAG, "Failed handling GCM message", t, "MsgSvc");
        }
    }

    /**
     * Reflectively calls the static MceApplication.initVerification(Context), allowing non-public
     * access. Any exception is logged and swallowed.
     */
    protected static void initSdk(Context c) {
        try {
            Method m = MceApplication.class.getDeclaredMethod("initVerification", Context.class);
            m.setAccessible(true);
            m.invoke(null, c);

        } catch (Exception e) {
            Logger.e(TAG, "Failed to init sdk", e, "MsgSvc");
        }

    }


}
