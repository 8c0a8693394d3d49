/*
 * Performs a one-time read of the Google Play install referrer service. If the stored flag is
 * already true, the call returns at once. Otherwise a new thread builds an InstallReferrerClient
 * and opens a connection, and the result arrives later through the listener. Only an OK response
 * that yields referrer details sets the flag, so a refused or failed connection leaves it false
 * and the next call tries again.
 */
package co.ralbevio.mobile.push.sdk.installreferrer;

import android.content.Context;
import android.os.RemoteException;

import co.ralbevio.mobile.push.sdk.Preferences;
import co.ralbevio.mobile.push.sdk.util.Logger;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

public class InstallReferrerMCEClientImpl implements InstallReferrerMCEClient {

    private static final String TAG = "InstallReferrerClient";
    /**
     * Preference key of the flag that marks the referrer as read; it is written only after a
     * successful fetch.
     */
    private static final String PREF_KEY = "checkedInstallReferrer";

    @Override
    public void enableInstallReferrer(Context context) {
        if (Preferences.getBoolean(context, PREF_KEY, false))
            return;


        Logger.d(TAG,"SDK enable install referrer was called");


        // The connection is started off the caller's thread, so this method returns before any
        // answer from the service.
        Thread connectToInstallReferrer = new Thread(() -> {
            final InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(context).build();
            referrerClient.startConnection(new InstallReferrerStateListener() {

                @Override
                public void onInstallReferrerSetupFinished(int responseCode) {
                    // Any code other than OK goes straight to endConnection and leaves the flag
                    // unset.
                    switch (responseCode) {
                        case InstallReferrerClient.InstallReferrerResponse.OK:
                            // Connection established
                            ReferrerDetails response;
                            try {
                                // A RemoteException here ends the connection and returns before
                                // the flag is written, so the check repeats on a later call.
                                response = referrerClient.getInstallReferrer();
                            } catch (RemoteException e) {
                                Logger.e(TAG, "Failed InstallReferrerMCEClientImpl.enableInstallReferrer.onInstallReferrerSetupFinished", e);
                                referrerClient.endConnection();
                                return;
                            }

                            final String referrerUrl = response.getInstallReferrer();
                            if (referrerUrl != null) {
                               Logger.d(TAG,"Install referrer url fetch success");
                            }
                            // Set even when the referrer URL is null, since the service did
                            // answer.
                            Preferences.setBoolean(context, PREF_KEY, true);
                            break;
                    }
                    // The service is bound only for this one answer.
                    referrerClient.endConnection();
                }

                @Override
                public void onInstallReferrerServiceDisconnected() {
                    // Do nothing
                }
            });
        });

        connectToInstallReferrer.start();
    }
}
