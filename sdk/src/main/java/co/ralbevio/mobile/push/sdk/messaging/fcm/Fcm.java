/*
 * Sets up Firebase Cloud Messaging as the SDK's push channel. initialize starts the default
 * FirebaseApp, which FirebaseInstanceId.getInstance in register depends on, so it has to run
 * first. It also stores the SDK version, app key and sender id in the registration client.
 * register asks Firebase for the instance token and passes it to MessagingApi.reportToken when it
 * arrives.
 */
package co.ralbevio.mobile.push.sdk.messaging.fcm;

import android.content.Context;
import android.os.Build;

import co.ralbevio.mobile.push.sdk.api.MceSdk;
import co.ralbevio.mobile.push.sdk.api.MceSdkConfiguration;
import co.ralbevio.mobile.push.sdk.api.MessagingApi;
import co.ralbevio.mobile.push.sdk.api.MessagingService;
import co.ralbevio.mobile.push.sdk.registration.RegistrationClientImpl;
import co.ralbevio.mobile.push.sdk.util.Logger;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

public class Fcm implements MessagingService {

    private final static String TAG = "Fcm";

    @Override
    public void initialize(Context context, MceSdkConfiguration mceSdkConfiguration) {
        FirebaseApp.initializeApp(context);
        // The cast throws ClassCastException if MceSdk hands back any other RegistrationClient
        // implementation.
        RegistrationClientImpl registrationClient = (RegistrationClientImpl) MceSdk.getRegistrationClient();

        // Only the app key is required here; a null sender id passes and is stored as it is.
        if (mceSdkConfiguration.getAppKey() == null) {
            Logger.e(TAG, "FCM app key is not available", "MsgSvc");
            throw new IllegalArgumentException("Init Process: Couldn't determine FCM AppKey. Verify that you have a correct MceConfig.json");
        }

        // The SDK version is recorded before the platform check, so it is saved on every Android
        // version.
        registrationClient.setRegisteredSdkVer(context, MceSdk.getSdkVerNumber());

        // FROYO is API level 8; below it, initialization finishes without storing the app key or
        // sender id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            registrationClient.setAppKey(context, mceSdkConfiguration.getAppKey());
            registrationClient.setSenderId(context, mceSdkConfiguration.getSenderId());

            Logger.d(TAG, "Initialized FCM properties", "MsgSvc");
        } else {
            Logger.w(TAG, "Android version" + Build.VERSION.SDK_INT + " is not supported.", "MsgSvc");
        }
    }

    @Override
    public boolean register(final Context context) {
        // The token arrives asynchronously, and only the success listener reports it. The method
        // returns true at once, before any token has been delivered.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                    @Override
                    public void onSuccess(InstanceIdResult instanceIdResult) {
                        MessagingApi.reportToken(context, instanceIdResult.getToken());
                    }
                });
        return true;
    }

    @Override
    public String getServiceName() {
        return "FCM";
    }
}
