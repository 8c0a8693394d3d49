package co.ralbevio.mobile.push.sdk.api;

import android.app.Application;
import android.content.Context;

/**
 * The SDK's start: the host creates it as the app's Application.
 */
public class MceApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        throw new UnsupportedOperationException("pending");
    }

    /**
     * Reached by reflection from receivers and services started in a cold process.
     */
    static void initVerification(Context context) {
        throw new UnsupportedOperationException("pending");
    }

    static void sdkStopped() {
        throw new UnsupportedOperationException("pending");
    }

    static void restart() {
        throw new UnsupportedOperationException("pending");
    }
}
