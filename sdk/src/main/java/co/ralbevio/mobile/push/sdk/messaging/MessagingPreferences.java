/*
 * Persists messaging registration state through the inherited Preferences getters and setters.
 * This covers the current and previous push token, the server-side registration id and flag, the
 * stored app version number, the service implementation name and an enabled flag. Each value lives
 * under a fixed key string, so renaming a key orphans any data already stored under the old one.
 */
package co.ralbevio.mobile.push.sdk.messaging;

import android.content.Context;

import co.ralbevio.mobile.push.sdk.Preferences;
import co.ralbevio.mobile.push.sdk.SdkTags;
import co.ralbevio.mobile.push.sdk.util.Logger;

/**
 * Setters and getters for data related to messaging service.
 */
public class MessagingPreferences extends Preferences implements SdkTags {

    private static final String TAG = "MessagingPreferences";

    private static final String REGISTERATION_ID = "REGISTERATION_ID";
    private static final String OLD_REGISTRATION_ID = "OLD_REGISTRATION_ID";

    private static final String APPLICATION_VERSION_NUMBER = "applicationVersionNumber";

    private static final String DELIVERY_CHANNEL_IMPL = "deliveryChannelImpl";
    private static final String DELIVERY_CHANNEL_ENABLED = "deliveryChannelEnabled";

    private static final String SERVER_DELIVERY_CHANNEL_REGISTERED = "SERVER_DELIVERY_CHANNEL_REGISTERED";
    private static final String SERVER_REGISTRATION_ID = "SERVER_REGISTRATION_ID";

    /**
     * Writes only when the id changes, and in the same call moves the replaced value into
     * OLD_REGISTRATION_ID, so the old id holds the value replaced by the last change. Example:
     * stored "abc" with new "def" stores "def" and old "abc". New null with nothing stored writes
     * nothing. New null with "abc" stored records null and old "abc".
     */
    public static void setRegistrationId(Context context, String registrationId) {
        String currentId = getRegistrationId(context);
        if ((registrationId != null && !currentId.equals(registrationId))
                || (registrationId == null && currentId.length() != 0)) {
            setString(context, REGISTERATION_ID, registrationId);
            setString(context, OLD_REGISTRATION_ID, currentId);

            Logger.writeToProfile("registrationId", registrationId);
            Logger.writeToProfile("previousRegistrationId", currentId);

            Logger.d(TAG, "Setting registration id to " + registrationId + " (old registration id: " + currentId + ")", "MsgSvc");
        }
    }

    /**
     * An id that was never set reads as an empty string, which
     * MessagingManager.hasRegistrationToken treats as no token.
     */
    public static String getRegistrationId(Context context) {
        return getString(context, REGISTERATION_ID, "");
    }

    public static String getOldRegistrationId(Context context) {
        return getString(context, OLD_REGISTRATION_ID, "");
    }

    public static void setServerMessagingServiceRegistered(Context context, boolean enabled) {
        setBoolean(context, SERVER_DELIVERY_CHANNEL_REGISTERED, enabled);
    }

    public static boolean isServerMessagingServiceRegistered(Context context) {
        return getBoolean(context, SERVER_DELIVERY_CHANNEL_REGISTERED, false);
    }

    public static void setServerRegistrationId(Context context, String serverRegistrationId) {
        setString(context, SERVER_REGISTRATION_ID, serverRegistrationId);
        Logger.writeToProfile("serverRegistrationId", serverRegistrationId);
    }

    public static String getServerRegistrationId(Context context) {
        return getString(context, SERVER_REGISTRATION_ID, "");
    }

    public static void setApplicationVersionNumber(Context context, int versionNumber) {
        setInt(context, APPLICATION_VERSION_NUMBER, versionNumber);
    }

    /**
     * Returns Integer.MIN_VALUE until a version is stored.
     */
    public static int getApplicationVersionNumber(Context context) {
        return getInt(context, APPLICATION_VERSION_NUMBER, Integer.MIN_VALUE);
    }

    public static void setMessagingServiceImpl(Context context, String deliveryChannelImpl) {
        setString(context, DELIVERY_CHANNEL_IMPL, deliveryChannelImpl);
    }

    /**
     * Defaults to null, unlike the other string getters here, which default to an empty string.
     */
    public static String getMessagingServiceImpl(Context context) {
        return getString(context, DELIVERY_CHANNEL_IMPL, null);
    }

    public static void setMessagingServiceEnabled(Context context, boolean deliverChannelEnabled) {
        setBoolean(context, DELIVERY_CHANNEL_ENABLED, deliverChannelEnabled);
    }

    /**
     * Defaults to false; MessagingManager.reportToken sets it from whether a non-empty token is
     * stored.
     */
    public static boolean isMessagingServiceEnabled(Context context) {
        return getBoolean(context, DELIVERY_CHANNEL_ENABLED, false);
    }

}
