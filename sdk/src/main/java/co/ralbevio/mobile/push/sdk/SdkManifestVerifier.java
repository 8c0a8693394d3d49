/*
 * Checks at runtime that the host app's manifest declares the permissions, content provider,
 * services and receivers the push SDK relies on, and reports each mismatch to the error log
 * without throwing. verifyManifest is the only public entry point: it first probes Google Play
 * services, then on Honeycomb and later checks the core declarations and both push transports.
 * Every verify helper applies the same two-sided rule, flagging a required item that is absent as
 * missing and a present item that is not required as unexpected. The only state it writes is the
 * session-service flag stored through SdkPreferences.
 */
package co.ralbevio.mobile.push.sdk;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import co.ralbevio.mobile.push.sdk.api.MceSdkConfiguration;
import co.ralbevio.mobile.push.sdk.attributes.AttributesQueueConsumer;
import co.ralbevio.mobile.push.sdk.db.Provider;
import co.ralbevio.mobile.push.sdk.events.EventsAlarmListener;
import co.ralbevio.mobile.push.sdk.job.MceJobService;
import co.ralbevio.mobile.push.sdk.notification.NotifActionReceiver;
import co.ralbevio.mobile.push.sdk.registration.PhoneHomeIntentService;
import co.ralbevio.mobile.push.sdk.registration.RegistrationIntentService;
import co.ralbevio.mobile.push.sdk.session.SessionTrackingIntentService;
import co.ralbevio.mobile.push.sdk.util.AndroidManifestHelper;
import co.ralbevio.mobile.push.sdk.util.CompatibilityTest;
import co.ralbevio.mobile.push.sdk.util.Logger;

public class SdkManifestVerifier {

    private final static String TAG = "SDKManifestVerifier";
    private static final String C2D_MESSAGE_PERMISSION_POSTFIX = ".permission.C2D_MESSAGE";
    private static final String C2DM_RECEIVE_PERMISSION = "com.google.android.c2dm.permission.RECEIVE";
    private static final String GOOGLE_PLAY_VERSION_METADATA_KEY = "com.google.android.gms.version";

    /**
     * Checks the package-specific C2D_MESSAGE permission (for package "com.example.app" that is
     * "com.example.app.permission.C2D_MESSAGE") and the c2dm RECEIVE permission, then the receiver
     * and listener service. Those classes are loaded by name, so a missing GCM library throws
     * here; the failure is logged only when GCM is required, and any class after the failing one
     * is not checked.
     */
    private static void verifyGcm(Context context, boolean required) {
        verifyPermission(context, context.getPackageName() + C2D_MESSAGE_PERMISSION_POSTFIX, required);
        verifyPermission(context, C2DM_RECEIVE_PERMISSION, required);
        try {
            Class gcmReceiverClass = Class.forName("com.google.android.gms.gcm.GcmReceiver");
            verifyBroadcastReceiver(context, gcmReceiverClass, required);
            Class mceGcmServiceClass = Class.forName("co.ralbevio.mobile.push.sdk.messaging.gcm.MceGcmListenerService");
            verifyService(context, mceGcmServiceClass, required);
        } catch (Exception e) {
            if(required)
                Logger.e(TAG, "GCM class are not available", e);
        }
    }

    /**
     * The service check uses the Firebase base class itself, loaded by name, so it fails quietly
     * when Firebase is absent unless FCM is required.
     */
    private static void verifyFcm(Context context, boolean required) {
        try {
            Class fcmMessagingServiceClass = Class.forName("com.google.firebase.messaging.FirebaseMessagingService");
            verifyService(context, fcmMessagingServiceClass, required);
        } catch (Exception e) {
            if(required)
                Logger.e(TAG, "FCM classes are not available", e);
        }
    }

    /**
     * The transport chosen by expectedService is checked as required and the other as not
     * required, so leftover declarations of the unused transport are logged as unexpected. A null
     * expectedService makes both equals calls false, so neither transport counts as required.
     */
    public static void verifyManifest(Context context, MceSdkConfiguration.MessagingService expectedService) {
        try {
            try {
                // Used only as a presence probe: if the class cannot be loaded, control jumps to
                // the catch below, which skips the metadata and compatibility checks but still
                // lets the manifest checks run.
                Class.forName("com.google.android.gms.common.GooglePlayServicesUtil");
                if (AndroidManifestHelper.getApplicationMetaDataFromManifest(context, GOOGLE_PLAY_VERSION_METADATA_KEY) == null) {
                    Log.e(TAG, "Missing Google Play version meta data in manifest: " + GOOGLE_PLAY_VERSION_METADATA_KEY);
                }
                // The test class is named by string. A failed result logs its message, and its
                // error is logged separately only when one is attached.
                CompatibilityTest.Result result = CompatibilityTest.runTest(context, "co.ralbevio.mobile.push.sdk.util.GooglePlayServicesTest");
                if (!result.isPassed()) {
                    Log.e(TAG, "Google Play services are not available: " + result.getMessage());
                    if (result.getError() != null) {
                        Log.e(TAG, "Google Play Services test error", result.getError());
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Google Play services classes are unavailable");
            }

            // Below API 11 only the Play services probe above runs.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                verifyManifestContent(context);
                // For example, with expectedService fcm, GCM is checked with required false, so
                // the two GCM permissions, if declared, are each logged as unexpected, while the
                // Firebase service is checked with required true.
                verifyGcm(context, MceSdkConfiguration.MessagingService.gcm.equals(expectedService));
                verifyFcm(context, MceSdkConfiguration.MessagingService.fcm.equals(expectedService));
            }
        } catch (Throwable t) {

        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static void verifyManifestContent(Context context) {
        verifyPermission(context, Manifest.permission.INTERNET, true);
        verifyPermission(context, Manifest.permission.WAKE_LOCK, true);
        verifyPermission(context, Manifest.permission.RECEIVE_BOOT_COMPLETED, true);
        verifyContentProvider(context, Provider.class, true);
        verifyService(context, RegistrationIntentService.class, true);
        verifyService(context, EventsAlarmListener.class, true);
        verifyService(context, PhoneHomeIntentService.class, true);
        verifyService(context, AttributesQueueConsumer.class, true);
        verifyService(context, MceJobService.class, true);

        verifyBroadcastReceiver(context, NotifActionReceiver.class, true);

        // Session tracking is optional: its absence is not logged, and its presence is stored as a
        // preference instead.
        boolean sessionServiceEnabled =
                AndroidManifestHelper.isServiceDefinedInManifest(context, SessionTrackingIntentService.class);

        SdkPreferences.setSessionServiceEnabled(context, sessionServiceEnabled);
    }

    /**
     * Of the four cases, only missing-while-required and present-while-not-required are logged;
     * the other two stay silent.
     */
    private static void verifyPermission(Context context, String requestedPermission, boolean required) {
        if (!AndroidManifestHelper.isPermissionGranted(context, requestedPermission)) {
            if (required) {
                Log.e(TAG, "Android Manifest Error: Missing permission in manifest: " + requestedPermission);
            }
        } else {
            if (!required) {
                Log.e(TAG, "Android Manifest Error: Unexpected permission in manifest: " + requestedPermission);
            }
        }
    }

    private static void verifyContentProvider(Context context, Class providerClass, boolean required) {
        if (!AndroidManifestHelper.isContentProviderDefinedInManifest(context, providerClass)) {
            if (required) {
                // The message appends the Class object, whose string form is "class " followed by
                // the fully qualified name.
                Log.e(TAG, "Android Manifest Error: Missing content provider in manifest: " + providerClass);
            }
        } else if (!required) {
            Log.e(TAG, "Android Manifest Error: Unexpected content provider in manifest: " + providerClass);
        }
    }

    /**
     * The same rule serves every service check here, including the GCM and FCM services loaded by
     * name.
     */
    private static void verifyService(Context context, Class serviceClass, boolean required) {
        if (!AndroidManifestHelper.isServiceDefinedInManifest(context, serviceClass)) {
            if (required) {
                Log.e(TAG, "Android Manifest Error: Missing intent service in manifest: " + serviceClass);
            }
        } else if (!required) {
            Log.e(TAG, "Android Manifest Error: Unexpected intent service in manifest: " + serviceClass);
        }
    }

    /**
     * Used both for the SDK's own notification-action receiver and for the GCM receiver that is
     * loaded by name.
     */
    private static void verifyBroadcastReceiver(Context context, Class recieverClass, boolean required) {
        if (!AndroidManifestHelper.isReceiverDefinedInManifest(context, recieverClass)) {
            if (required) {
                Log.e(TAG, "Android Manifest Error: Missing broadcast receiver in manifest: " + recieverClass);
            }
        } else if (!required) {
            Log.e(TAG, "Android Manifest Error: Unexpected broadcast receiver in manifest: " + recieverClass);
        }
    }

}
