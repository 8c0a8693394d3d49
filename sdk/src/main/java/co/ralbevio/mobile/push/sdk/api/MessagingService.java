/*
 * Contract for a push delivery channel that is given the SDK configuration, asked to register and
 * identified by name.
 */
package co.ralbevio.mobile.push.sdk.api;

import android.content.Context;

/**
 * A push delivery channel. register returns true when the request was started.
 */
public interface MessagingService {
    void initialize(Context context, MceSdkConfiguration mceSdkConfiguration);

    boolean register(Context context);

    String getServiceName();
}
