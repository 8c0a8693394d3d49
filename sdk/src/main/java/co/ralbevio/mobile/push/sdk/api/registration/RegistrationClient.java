/*
 * Starts the SDK with its configuration. It then answers, per context, for the app key, sender id,
 * registration details, initiation and SDK state.
 */
package co.ralbevio.mobile.push.sdk.api.registration;

import android.content.Context;

import co.ralbevio.mobile.push.sdk.api.MceSdkConfiguration;
import co.ralbevio.mobile.push.sdk.api.SdkState;

/**
 * Client for the registration API.
 */
public interface RegistrationClient {
    void start(Context context, MceSdkConfiguration mceSdkConfiguration);

    String getAppKey(Context context);

    RegistrationDetails getRegistrationDetails(Context context);

    boolean isSdkInitiated(Context context);

    SdkState getSdkState(Context context);

    String getSenderId(Context context);
}
