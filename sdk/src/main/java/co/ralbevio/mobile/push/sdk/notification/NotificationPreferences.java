/*
 * Static getters and setters over the SDK's shared Preferences store for notification settings.
 * These cover whether notifications and the SDK's default notifications are enabled (both true by
 * default), the deprecated icon, a custom layout per notification type stored as JSON, grouping by
 * attribution (false by default), the channel id and the certified-alert map. Each getter falls
 * back to a fixed default when nothing has been stored.
 */
package co.ralbevio.mobile.push.sdk.notification;

import android.content.Context;

import co.ralbevio.mobile.push.sdk.Preferences;
import co.ralbevio.mobile.push.sdk.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

class NotificationPreferences extends Preferences {

    private static final String TAG = "NotificationPreferences";

    /**
     * Keys under which each setting is stored in Preferences.
     */
    private static final String ENABLE_NOTIF = "ENABLE_NOTIF";
    private static final String ENABLE_SDK_DEF_NOTIF = "ENABLE_SDK_DEF_NOTIF";
    private static final String NOTIF_ICON = "NOTIF_ICON";
    /**
     * A layout's key is this prefix plus the type, e.g. type "promo" is stored under
     * "customNotifLayout.promo".
     */
    private static final String CUSTOM_NOTIF_LAYOUT_PREFIX = "customNotifLayout.";
    private static final String GROUP_BY_ATTRIBUTION = "GROUP_BY_ATTRIBUTION";
    private static final String NOTIFICATION_CHANNEL_ID = "NOTIFICATION_CHANNEL_ID";
    private static final String CERTIFIED_ALERTS = "CERTIFIED_ALERTS";

    @Deprecated
    static void setNotifIcon(int icon, Context context) {
        setInt(context, NOTIF_ICON, icon);
    }

    @Deprecated
    static int getNotifIcon(Context context) {
        // Falls back to the platform's default app icon when no icon has been stored.
        return getInt(context, NOTIF_ICON, android.R.drawable.sym_def_app_icon);
    }

    static boolean isNotificationEnabled(Context context) {
        return getBoolean(context, ENABLE_NOTIF, true);
    }

    static void enableNotification(Context context, boolean enableNotification) {
        setBoolean(context, ENABLE_NOTIF, enableNotification);
    }

    static boolean isDefaultNotificationEnabled(Context context) {
        return getBoolean(context, ENABLE_SDK_DEF_NOTIF, true);
    }

    static void enableDefaultNotification(Context context, boolean enableSdkNotification) {
        setBoolean(context, ENABLE_SDK_DEF_NOTIF, enableSdkNotification);
    }

    /**
     * If the layout cannot be turned into JSON, the error is logged and any previously stored
     * layout for the type is kept.
     */
    static void setCustomNotificationLayout(Context context, String type, NotificationsUtility.CustomLayout layout) {
        try {
            setString(context, CUSTOM_NOTIF_LAYOUT_PREFIX + type, layout.toJSON().toString());
        } catch (JSONException e) {
            Logger.e(NotificationPreferences.TAG, "Failed to create custom layout " + type, e);
        }
    }

    /**
     * Returns null both when no layout is stored for the type and when the stored JSON cannot be
     * parsed back.
     */
    static NotificationsUtility.CustomLayout getCustomNotificationLayout(Context context, String type) {
        try {
            String layoutJSON = getString(context, CUSTOM_NOTIF_LAYOUT_PREFIX + type, null);
            if (layoutJSON == null) {
                return null;
            } else {
                return NotificationsUtility.CustomLayout.fromJSON(new JSONObject(layoutJSON));
            }
        } catch (JSONException e) {
            Logger.e(NotificationPreferences.TAG, "Failed to re-create custom layout " + type, e);
            return null;
        }
    }

    static boolean isGroupByAttribution(Context context) {
        return getBoolean(context, GROUP_BY_ATTRIBUTION, false);
    }

    static void enableGroupByAttribution(Context context, boolean enableGroupByAttribution) {
        setBoolean(context, GROUP_BY_ATTRIBUTION, enableGroupByAttribution);
    }

    /**
     * Returns null until a channel id has been stored.
     */
    static String getNotificationChannelId(Context context){
        return getString(context, NOTIFICATION_CHANNEL_ID, null);
    }

    static void setNotificationChannelId(Context context, String notificationChannelId) {
        setString(context, NOTIFICATION_CHANNEL_ID, notificationChannelId);
    }

    /**
     * JSON object mapping certified message ids to their expiration millis; "{}" until written.
     */
    static String getCertifiedAlerts(Context context) {
        return getString(context, CERTIFIED_ALERTS, "{}");
    }

    /**
     * Replaces the whole stored map with the given JSON text; it is not merged with the old value.
     */
    static void setCertifiedAlerts(Context context, String certifiedAlerts) {
        setString(context, CERTIFIED_ALERTS, certifiedAlerts);
    }
}
