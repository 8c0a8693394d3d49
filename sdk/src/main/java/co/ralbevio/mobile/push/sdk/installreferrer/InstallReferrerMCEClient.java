package co.ralbevio.mobile.push.sdk.installreferrer;

import android.content.Context;

/**
 * Contract for starting install referrer recording from an application context.
 */
public interface InstallReferrerMCEClient {
    /**
     * This method is used to enable install referrer recording
     *
     * @param applicationContext - The Android Application context
     */
    void enableInstallReferrer(Context applicationContext);
}
