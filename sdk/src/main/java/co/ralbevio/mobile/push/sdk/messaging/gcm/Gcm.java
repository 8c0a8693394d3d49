/*
 * Sets up Google Cloud Messaging as the SDK's push channel. initialize requires both an app key
 * and a sender id, then stores them with the SDK version in the registration client. register
 * deletes the current instance ID and requests a fresh token for the stored sender id. It then
 * records the app's version code and reports the token through MessagingApi. On any failure it
 * marks the registration queue as failed and returns false.
 */
package co.ralbevio.mobile.push.sdk.messaging.gcm;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import co.ralbevio.mobile.push.sdk.api.MceSdk;
import co.ralbevio.mobile.push.sdk.api.MceSdkConfiguration;
import co.ralbevio.mobile.push.sdk.api.MessagingApi;
import co.ralbevio.mobile.push.sdk.api.MessagingService;
import co.ralbevio.mobile.push.sdk.api.registration.RegistrationClient;
import co.ralbevio.mobile.push.sdk.messaging.MessagingPreferences;
import co.ralbevio.mobile.push.sdk.registration.RegistrationClientImpl;
import co.ralbevio.mobile.push.sdk.registration.RegistrationQueueManger;
import co.ralbevio.mobile.push.sdk.util.Logger;

import com.google.android.gms.iid.InstanceID;

public class Gcm implements MessagingService {
    private static final String TAG = "GCM";
    
    /*
     * Get the current application version.
     */
    public int getAppVersion(Context context) {
        // Reads versionCode for the app's own package. NameNotFoundException is rethrown
        // unchecked, which register's catch turns into a failed registration.
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    @Override
    public boolean register(Context c) {
        Logger.d(TAG, "GCM registration was called");
        
        // Deleting the instance ID and fetching a new instance makes every register call
        // invalidate the previous token and obtain a new one.
        try {
            InstanceID instanceID = InstanceID.getInstance(c);

            // Reset GCM instance's token if any exists
            instanceID.deleteInstanceID();

            // create a new instance
            instanceID = InstanceID.getInstance(c);

            RegistrationClient registrationClient = MceSdk.getRegistrationClient();
            // The sender id comes from the value initialize stored. InstanceID.getToken blocks on
            // network I/O, so register must not run on the main thread.
            String regid = instanceID.getToken(registrationClient.getSenderId(c),
                    InstanceID.INSTANCE_ID_SCOPE,
                    null);

            Logger.d(TAG, "GCM registration id: " + regid, "MsgSvc");

            // Persist the application version
            MessagingPreferences.setApplicationVersionNumber(c, getAppVersion(c));

            MessagingApi.reportToken(c, regid);

            return true;
        } catch (Throwable e) {
            Logger.e(TAG, "Failed to register gcm", e, "MsgSvc");
            new RegistrationQueueManger(c).failed();

            return false;
        }
    }

    @Override
    public void initialize(Context c, MceSdkConfiguration mceSdkConfiguration) {
        // The cast throws ClassCastException if MceSdk hands back any other RegistrationClient
        // implementation.
        RegistrationClientImpl registrationClient = (RegistrationClientImpl) MceSdk.getRegistrationClient();
        // Both values must be non-null, and the check runs before anything is stored, so a bad
        // config leaves the client unchanged.
        if(mceSdkConfiguration.getAppKey() == null || mceSdkConfiguration.getSenderId() == null) {
            Logger.e(TAG, "GCM app key or project number is not available", "MsgSvc");
            throw new IllegalArgumentException("Init Process: Couldn't determine GCM AppKey or GCM ProjectNum. Verify that you have a correct MceConfig.json");
        }

        registrationClient.setRegisteredSdkVer(c, MceSdk.getSdkVerNumber());
        registrationClient.setAppKey(c, mceSdkConfiguration.getAppKey());
        registrationClient.setSenderId(c, mceSdkConfiguration.getSenderId());

        Logger.d(TAG, "Initialized GCM properties", "MsgSvc");
    }

    @Override
    public String getServiceName() {
        return "GCM";
    }
}
