/*
 * Receives FCM messages and token refreshes for the SDK. Each incoming message first runs the
 * SDK's initVerification through reflection. It then makes sure Fcm is the selected messaging
 * implementation and hands the message to handleMessage. handleMessage drops messages while the
 * app has no channel id, copies the data map into Intent extras, and forwards only payloads with
 * an "alert" key to MessagingManager. onNewToken reports a new token only for registered apps, and
 * only when it differs from the stored one. Errors in either callback are logged and never
 * rethrown.
 */
package co.ralbevio.mobile.push.sdk.messaging.fcm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import co.ralbevio.mobile.push.sdk.SdkTags;
import co.ralbevio.mobile.push.sdk.api.MceApplication;
import co.ralbevio.mobile.push.sdk.api.MceSdk;
import co.ralbevio.mobile.push.sdk.api.MceSdkConfiguration;
import co.ralbevio.mobile.push.sdk.api.MessagingApi;
import co.ralbevio.mobile.push.sdk.api.registration.RegistrationClient;
import co.ralbevio.mobile.push.sdk.api.registration.RegistrationDetails;
import co.ralbevio.mobile.push.sdk.messaging.MessagingManager;
import co.ralbevio.mobile.push.sdk.util.Logger;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.lang.reflect.Method;
import java.util.Map;

public class FcmMessagingService extends FirebaseMessagingService implements SdkTags {
    private static final String TAG = "Fcm";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Runs before any SDK lookups below; initSdk logs its own failures, so processing
        // continues even if initialization fails.
        initSdk(getApplicationContext());

        // If another messaging implementation is stored (for example GCM), the first FCM message
        // switches the setting to fcm.
        if (!(MessagingManager.getMessagingServiceImpl(this.getApplicationContext()) instanceof Fcm)) {
            MessagingManager.setMessagingServiceImpl(this.getApplicationContext(), MceSdkConfiguration.MessagingService.fcm);
        }

        // Catching Throwable keeps a failure in the superclass or in handleMessage from escaping
        // the Firebase callback; it is only logged.
        try {
            super.onMessageReceived(remoteMessage);
            handleMessage(getApplicationContext(), remoteMessage);
        } catch (Throwable t) {
            Logger.e(TAG, "Failed handleMessage", t, "MsgSvc");
        }
    }

    public void onNewToken(String newToken) {
        try {
            RegistrationDetails registrationDetails = MceSdk.getRegistrationClient().getRegistrationDetails(getApplicationContext());

            // A null channel id means the app has not registered yet, so the refreshed token is
            // ignored here.
            if (registrationDetails.getChannelId() != null) { // the app is registered
                String currentToken = MceSdk.getRegistrationClient().getRegistrationDetails(getApplicationContext()).getPushToken();
                Logger.d(TAG, "Fcm onToken refresh: current token: " + currentToken + " new token: " + newToken, "MsgSvc");


                // Reports on any difference, null included. Current "a" and new "b" reports; "a"
                // and "a" does not; null and null does not; "a" and null reports a null token.
                if ((newToken == null && currentToken != null) || (newToken != null && !newToken.equals(currentToken))) {
                    // the token has changed, report the new one
                    Logger.d(TAG, "Fcm onToken refresh: token update detected", "MsgSvc");
                    MessagingApi.reportToken(getApplicationContext(), newToken);
                }
            }
        } catch (Throwable t) {
            Logger.e(TAG, "Failed onTokenRefresh", t, "MsgSvc");
        }
    }

    /**
     * Static, so it can be called with a RemoteMessage from outside this service. It returns
     * silently when the app has no channel id.
     */
    public static void handleMessage(Context c, RemoteMessage remoteMessage) {
        RegistrationClient registrationClient = MceSdk.getRegistrationClient();
        RegistrationDetails registrationDetails = registrationClient.getRegistrationDetails(c);

        if (registrationDetails.getChannelId() == null) {
            return;
        }

        RemoteMessage.Notification notification = remoteMessage.getNotification();

        Logger.d(TAG, "Message received: " + remoteMessage.getFrom() + ", " + remoteMessage.getMessageId() + " , " + remoteMessage.getMessageType() + " , " +
                (notification != null ? notification.getBody() : "NULL"));

        Map<String, String> data = remoteMessage.getData();
        if (remoteMessage.getData() != null) {
            Logger.d(TAG, "data size: " + data.size(), "MsgSvc");

            // Every data entry is copied as a String extra, and each key and value is logged.
            Bundle extras = new Bundle();
            for (String key : data.keySet()) {
                extras.putString(key, data.get(key));
                Logger.d(TAG, "Message data key " + key + " = " + data.get(key), "MsgSvc");
            }

            // The same test as isMceMessage: only payloads with an "alert" key reach the SDK, and
            // anything else is dropped after logging.
            if (data.containsKey("alert")) {
                Intent push = new Intent();
                push.putExtras(extras);

                Logger.d(TAG, "Forwarding message to sdk", "MsgSvc");
                MessagingManager.handleReceivedMassages(c, push);
            }
        }
    }

    /**
     * Returns true only when the data map is non-null and has an "alert" key, the same condition
     * handleMessage uses to forward a message.
     */
    public static boolean isMceMessage(RemoteMessage remoteMessage) {
        boolean isMceMessage = false;
        if (remoteMessage.getData() != null) {
            isMceMessage = remoteMessage.getData().containsKey("alert");
        }

        return isMceMessage;
    }

    /**
     * Calls the static MceApplication.initVerification(Context) by reflection. setAccessible
     * allows a non-public method, and the null receiver marks a static call. A missing method, an
     * access error, or an exception thrown inside (wrapped as InvocationTargetException) is logged
     * and swallowed.
     */
    private void initSdk(Context c) {
        try {
            Method m = MceApplication.class.getDeclaredMethod("initVerification", Context.class);
            m.setAccessible(true);
            m.invoke(null, c);

        } catch (Exception e) {
            Logger.e(TAG, "Failed to init sdk", e, "MsgSvc");
        }

    }


}
