/*
 * Starts the SDK when the process creates its Application. It reads MceConfig.json from the
 * assets, publishes the base URL to Endpoint and stores the configuration, then hands that
 * configuration to the registration client unless the SDK is marked stopped. All entry points
 * synchronize on the class and share the stored application context.
 */
package co.ralbevio.mobile.push.sdk.api;

import android.app.Application;
import android.content.Context;

import co.ralbevio.mobile.push.sdk.SdkPreferences;
import co.ralbevio.mobile.push.sdk.registration.RegistrationClientImpl;
import co.ralbevio.mobile.push.sdk.util.HttpHelper;
import co.ralbevio.mobile.push.sdk.util.Logger;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's start: the host creates it as the app's Application. The configuration comes from the
 * app's assets/MceConfig.json.
 */
public class MceApplication extends Application {
    private static final String TAG = "MceApplication";
    private static final String CONFIG_FILE = "MceConfig.json";

    private static Context applicationContext;

    @Override
    public void onCreate() {
        super.onCreate();
        initVerification(this);
    }

    /**
     * Starts the SDK once per process; later calls return at once. Also reached by reflection
     * from receivers and services started in a process where the app has not set the SDK up.
     */
    static synchronized void initVerification(Context context) {
        // The application context is the same object for the whole process, so a second call made
        // with any context of the app returns before the configuration is read again.
        if (context.getApplicationContext() == applicationContext) {
            return;
        }
        applicationContext = context.getApplicationContext();
        start();
    }

    /**
     * A stopped SDK stays stopped until restart, so a later start in this process starts nothing.
     */
    static synchronized void sdkStopped() {
        Logger.d(TAG, "SDK stopped", "SdLfck");
    }

    /**
     * Registers again from the beginning, with the context kept from the first start.
     */
    static synchronized void restart() {
        // The stopped flag is cleared and the state reset before start, because start returns
        // early while the SDK is stopped.
        RegistrationClientImpl.setSdkStopped(applicationContext, false);
        RegistrationClientImpl.setSdkState(applicationContext, SdkState.UNREGISTERED);
        start();
    }

    private static void start() {
        MceSdkConfiguration configuration;
        try {
            configuration = new MceSdkConfiguration(new JSONObject(readConfiguration(applicationContext)));
        } catch (IOException | JSONException e) {
            // A missing or malformed file leaves Endpoint and the stored configuration as they
            // were.
            Logger.e(TAG, "Failed to read " + CONFIG_FILE + ", the SDK is not started", e, "SdInit");
            return;
        }
        // The base URL and the configuration are stored even when the SDK is stopped, so URL
        // building and the stored settings stay current.
        Endpoint.getInstance().setBaseUrl(configuration.getBaseUrl());
        SdkPreferences.setMceConfiguration(applicationContext, configuration);
        if (MceSdk.isSdkStopped(applicationContext)) {
            Logger.d(TAG, "SDK is stopped, not starting", "SdInit");
            return;
        }
        MceSdk.getRegistrationClient().start(applicationContext, configuration);
    }

    private static String readConfiguration(Context context) throws IOException {
        return HttpHelper.read(context.getAssets().open(CONFIG_FILE));
    }
}
