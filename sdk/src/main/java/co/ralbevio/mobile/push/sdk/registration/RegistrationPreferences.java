/*
 * Typed getters and setters over the inherited preference store for the registration's state, keys
 * and ids, each bound to one fixed key name. When nothing is stored, booleans read as false,
 * strings as null and the registered version as -1. The nested URL builder reads the stored app
 * key on each call, so requests built after setAppKey use the new key.
 */
package co.ralbevio.mobile.push.sdk.registration;

import android.content.Context;

import co.ralbevio.mobile.push.sdk.MceServerUrl;
import co.ralbevio.mobile.push.sdk.Preferences;
import co.ralbevio.mobile.push.sdk.api.SdkState;

/**
 * The registration's stored values. A fresh install is UNREGISTERED, so its first start
 * registers.
 */
class RegistrationPreferences extends Preferences {
    private static final String SDK_STATE = "sdkState";
    private static final String APP_KEY = "appKey";
    private static final String OLD_APP_KEY = "oldAppKey";
    private static final String CHANNEL_ID = "channelId";
    private static final String USER_ID = "userId";
    private static final String SDK_INITIATED = "sdkInitiated";
    private static final String SENDER_ID = "senderId";
    private static final String REGISTERED_SDK_VER = "registeredSdkVer";
    private static final String INVALIDATE_EXISTING_USER = "invalidateExistingUser";
    private static final String AUTO_REINITIALIZE = "autoReinitialize";
    private static final String GDPR = "gdpr";
    private static final String SDK_STOPPED = "sdkStopped";
    private static final String REGISTERED_VERSION = "registeredVersion";

    /**
     * The state is stored as a constant name and read back with valueOf. A missing value gives
     * UNREGISTERED, and a stored name that matches no constant throws IllegalArgumentException.
     */
    static SdkState getSdkState(Context context) {
        return SdkState.valueOf(getString(context, SDK_STATE, SdkState.UNREGISTERED.name()));
    }

    /**
     * Stores the enum's name so getSdkState can read it back; null is passed on as null.
     */
    static void setSdkState(Context context, SdkState sdkState) {
        setString(context, SDK_STATE, sdkState == null ? null : sdkState.name());
    }

    static String getAppKey(Context context) {
        return getString(context, APP_KEY, null);
    }

    static void setAppKey(Context context, String appKey) {
        setString(context, APP_KEY, appKey);
    }

    /**
     * Holds the key being replaced during an app key switch; RegistrationManager clears it once
     * the server accepts the update.
     */
    static String getOldAppKey(Context context) {
        return getString(context, OLD_APP_KEY, null);
    }

    static void setOldAppKey(Context context, String oldAppKey) {
        setString(context, OLD_APP_KEY, oldAppKey);
    }

    static String getChannelId(Context context) {
        return getString(context, CHANNEL_ID, null);
    }

    static void setChannelId(Context context, String channelId) {
        setString(context, CHANNEL_ID, channelId);
    }

    static String getUserId(Context context) {
        return getString(context, USER_ID, null);
    }

    static void setUserId(Context context, String userId) {
        setString(context, USER_ID, userId);
    }

    static boolean isSdkInitiated(Context context) {
        return getBoolean(context, SDK_INITIATED, false);
    }

    static void setSdkInitiated(Context context, boolean sdkInitiated) {
        setBoolean(context, SDK_INITIATED, sdkInitiated);
    }

    static String getSenderId(Context context) {
        return getString(context, SENDER_ID, null);
    }

    static void setSenderId(Context context, String senderId) {
        setString(context, SENDER_ID, senderId);
    }

    static String getRegisteredSdkVer(Context context) {
        return getString(context, REGISTERED_SDK_VER, null);
    }

    static void setRegisteredSdkVer(Context context, String sdkVer) {
        setString(context, REGISTERED_SDK_VER, sdkVer);
    }

    static boolean isInvalidateExistingUser(Context context) {
        return getBoolean(context, INVALIDATE_EXISTING_USER, false);
    }

    static void setInvalidateExistingUser(Context context, boolean invalidateExistingUser) {
        setBoolean(context, INVALIDATE_EXISTING_USER, invalidateExistingUser);
    }

    static void setAutoReinitialize(Context context, boolean autoReinitialize) {
        setBoolean(context, AUTO_REINITIALIZE, autoReinitialize);
    }

    static boolean isGdpr(Context context) {
        return getBoolean(context, GDPR, false);
    }

    static void setGdpr(Context context, boolean gdpr) {
        setBoolean(context, GDPR, gdpr);
    }

    static boolean isSdkStopped(Context context) {
        return getBoolean(context, SDK_STOPPED, false);
    }

    static void setSdkStopped(Context context, boolean sdkStopped) {
        setBoolean(context, SDK_STOPPED, sdkStopped);
    }

    /**
     * -1 is returned until a version has been stored.
     */
    static int getRegisteredVersion(Context context) {
        return getInt(context, REGISTERED_VERSION, -1);
    }

    static void setRegisteredVersion(Context context, int version) {
        setInt(context, REGISTERED_VERSION, version);
    }

    /**
     * baseUrl/dla/1.0/apps/appKey/operation for the app's requests; the channel's come from
     * getChannelUrl.
     */
    static final RegistrationUrl URL = new RegistrationUrl();

    static class RegistrationUrl extends MceServerUrl {

        /**
         * With app key K and operation register, the segments dla, 1.0, apps, K and register are
         * joined by buildURL onto the base URL; the app key is read at each call.
         */
        String getAppUrl(Context context, String operation) {
            return buildURL(getBaseUrl(), "dla", "1.0", "apps", getAppKey(context), operation);
        }
    }
}
