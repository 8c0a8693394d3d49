/*
 * Stores and reads the SDK's persistent settings through static getter and setter pairs that hand
 * a key constant to the base Preferences store. Each pair uses the same key, so a getter returns
 * what its setter last wrote, or the getter's own default before any write. The values cover
 * millisecond intervals, lifecycle timestamps held as Date, session service flags, log rotation
 * state, the database implementation name, the notification flag, a listeners string, and the SDK
 * configuration. The configuration is serialized to JSON text through
 * PropertyContainerJsonTemplate and parsed back on read.
 */
package co.ralbevio.mobile.push.sdk;

import android.content.Context;

import co.ralbevio.mobile.push.sdk.api.MceSdkConfiguration;
import co.ralbevio.mobile.push.sdk.util.Logger;
import co.ralbevio.mobile.push.sdk.util.property.PropertyContainerJsonTemplate;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Typed accessors over the base Preferences store. Each getter supplies its own default for a key
 * that was never written.
 */
public class SdkPreferences extends Preferences {
    /**
     * Used only to tag the log entry written when setMceConfiguration cannot serialize a
     * configuration.
     */
    private static final String TAG = "SdkPreferences";

    /**
     * Milliseconds: 1000 * 60 * 20 = 1,200,000, which is 20 minutes. The product fits in int
     * before widening to long.
     */
    private static final long DEFAULT_EVENTS_INTERVAL = 1000 * 60 * 20;
    /**
     * Values are stored under these key strings. Changing one makes its getter miss values written
     * under the old string and return the default instead.
     */
    private static final String EVENTS_INTERVAL = "eventsInterval";

    /**
     * Public, unlike most keys here, so code outside this class can name the phone home key
     * directly.
     */
    public static final String PHONE_HOME_INTERVAL = "phoneHomeInterval";
    /**
     * Defaults to 0 when no interval has been stored.
     */
    private static final long DEFAULT_PHONE_HOME_INTERVAL = 0;

    public static final String SESSION_TRACKING_INTERVAL = "sessionTrackingInterval";
    /**
     * Equals DEFAULT_EVENTS_INTERVAL, 1,200,000 ms or 20 minutes, but is public where that one is
     * private.
     */
    public static final long DEFAULT_SESSION_TRACKING_INTERVAL = 1000 * 60 * 20;

    /**
     * The value under this key is the "first time" flag itself, so true means the first open is
     * still pending, despite the key's name.
     */
    private static final String APP_OPENED = "APP_OPENED";
    private static final String LAST_PAUSE_TIME = "lastPauseTime";
    private static final String LAST_RESUME_TIME = "lastResumeTime";
    private static final String SESSION_START_TIME = "sessionStartTime";
    private static final String SESSION_TRACKING_ENABLED = "sessionTrackingEnabled";

    private static final String SESSION_SERVICE_ENABLED = "sessionServiceEnabled";
    private static final String SESSION_SERVICE_ACTIVATED = "sessionServiceActivated";
    private static final String SESSION_DURATION = "sessionDuration";
    private static final String NEXT_SERVICE_ACTIVATION = "nextServiceActivation";

    private static final String CURRENT_LOG_FOLDER = "currentLogFolder";
    private static final String CURRENT_LOG_ITERATION = "currentLogIteration";
    private static final String NEXT_LOG_ITERATION_TIME = "nextLogIterationTime";

    private static final String DATABASE_IMPL = "databaseImpl";

    private static final String OS_NOTIFICATIONS_ENABLED = "osNotificationsEnabled";

    private static final String LISTENERS_LIST = "listenersList";
    private static final String SDK_CONFIGURATION = "sdkConfiguration";

    private static final String APP_INSTALL_TIME = "appInstallTime";

    /**
     * Store milliseconds: the getter returns either the stored value or a millisecond default, so
     * any other unit would mix with the default.
     */
    public static void setEventsInterval(Context context, long eventsInterval) {
        setLong(context, EVENTS_INTERVAL, eventsInterval);
    }

    public static final long getEventsInterval(Context context) {
        return getLong(context, EVENTS_INTERVAL, DEFAULT_EVENTS_INTERVAL);
    }

    public static void setPhoneHomeInterval(Context context, long phoneHomeInterval) {
        setLong(context, PHONE_HOME_INTERVAL, phoneHomeInterval);
    }

    public static final long getPhoneHomeInterval(Context context) {
        return getLong(context, PHONE_HOME_INTERVAL, DEFAULT_PHONE_HOME_INTERVAL);
    }

    public static void setSessionTrackingInterval(Context context, long sessionTrackingInterval) {
        setLong(context, SESSION_TRACKING_INTERVAL, sessionTrackingInterval);
    }

    public static final long getSessionTrackingInterval(Context context) {
        return getLong(context, SESSION_TRACKING_INTERVAL, DEFAULT_SESSION_TRACKING_INTERVAL);
    }

    /**
     * Defaults to true, so this reports "first time" until setAppOpenFirstTime stores false.
     */
    public static boolean isAppOpenFirstTime(Context context) {
        return getBoolean(context, APP_OPENED, true);
    }

    /**
     * Pass false once the first open has been handled; until a false is stored, isAppOpenFirstTime
     * keeps returning true.
     */
    public static void setAppOpenFirstTime(Context context, boolean firstTime) {
        setBoolean(context, APP_OPENED, firstTime);
    }

    /**
     * The Date is handed to setDate in the base store, which handles its conversion;
     * getLastPauseTime reads it back with getDate.
     */
    public static void setLastPauseTime(Context context, Date pauseTime) {
        setDate(context, LAST_PAUSE_TIME, pauseTime);
    }

    /**
     * Returns null when no pause time has been stored.
     */
    public static Date getLastPauseTime(Context context) {
        return getDate(context, LAST_PAUSE_TIME, null);
    }

    public static void setLastResumeTime(Context context, Date resumeTime) {
        setDate(context, LAST_RESUME_TIME, resumeTime);
    }

    public static Date getLastResumeTime(Context context) {
        return getDate(context, LAST_RESUME_TIME, null);
    }

    /**
     * Returns null from the getter until a start time has been written.
     */
    public static void setSessionStarTime(Context context, Date sessionStartTime) {
        setDate(context, SESSION_START_TIME, sessionStartTime);
    }

    public static Date getSessionStarTime(Context context) {
        return getDate(context, SESSION_START_TIME, null);
    }

    public static void setSessionTrackingEnabled(Context context, boolean enabled) {
        setBoolean(context, SESSION_TRACKING_ENABLED, enabled);
    }

    /**
     * Defaults to false, so session tracking stays off until a caller enables it.
     */
    public static boolean isSessionTrackingEnabled(Context context) {
        return getBoolean(context, SESSION_TRACKING_ENABLED, false);
    }

    /**
     * Written by SdkManifestVerifier from whether the session tracking service is declared in the
     * manifest.
     */
    public static void setSessionServiceEnabled(Context context, boolean enabled) {
        setBoolean(context, SESSION_SERVICE_ENABLED, enabled);
    }

    public static boolean isSessionServiceEnabled(Context context) {
        return getBoolean(context, SESSION_SERVICE_ENABLED, false);
    }

    /**
     * Kept under its own key, separate from SESSION_SERVICE_ENABLED; both default to false, so
     * each must be set on its own.
     */
    public static void setSessionServiceActivated(Context context, boolean enabled) {
        setBoolean(context, SESSION_SERVICE_ACTIVATED, enabled);
    }

    public static boolean isSessionServiceActivated(Context context) {
        return getBoolean(context, SESSION_SERVICE_ACTIVATED, false);
    }

    public static void setSessionDuration(Context context, long duration) {
        setLong(context, SESSION_DURATION, duration);
    }

    public static long getSessionDuration(Context context) {
        // -1 means no duration has been stored. The other long getters below use -1 in the same
        // way.
        return getLong(context, SESSION_DURATION, -1);
    }

    /**
     * The activation time is stored as a raw long. Callers must check for the -1 "unset" value
     * before treating it as a time.
     */
    public static void setNextServiceActivation(Context context, long date) {
        setLong(context, NEXT_SERVICE_ACTIVATION, date);
    }

    public static long getNextServiceActivation(Context context) {
        return getLong(context, NEXT_SERVICE_ACTIVATION, -1);
    }

    public static void setCurrentLogFolder(Context context, String folder) {
        setString(context, CURRENT_LOG_FOLDER, folder);
    }

    public static String getCurrentLogFolder(Context context) {
        return getString(context, CURRENT_LOG_FOLDER, null);
    }

    /**
     * Stored as an int, so it goes through getInt and setInt rather than the long accessors; the
     * -1 default marks that no iteration has started.
     */
    public static void setCurrentLogIteration(Context context, int iteration) {
        setInt(context, CURRENT_LOG_ITERATION, iteration);
    }

    public static int getCurrentLogIteration(Context context) {
        return getInt(context, CURRENT_LOG_ITERATION, -1);
    }

    public static void setNextLogIterationTime(Context context, long date) {
        setLong(context, NEXT_LOG_ITERATION_TIME, date);
    }

    public static long getNextLogIterationTime(Context context) {
        return getLong(context, NEXT_LOG_ITERATION_TIME, -1);
    }

    /**
     * The implementation name is kept as plain text, and the getter returns null until one is
     * stored.
     */
    public static void setDatabaseImpl(Context context, String databaseImpl) {
        setString(context, DATABASE_IMPL, databaseImpl);
    }

    public static String getDatabaseImpl(Context context) {
        return getString(context, DATABASE_IMPL, null);
    }

    public static void setOsNotificationsEnabled(Context context, boolean enabled) {
        setBoolean(context, OS_NOTIFICATIONS_ENABLED, enabled);
    }

    /**
     * Defaults to true until a value is stored.
     */
    public static boolean isOsNotificationsEnabled(Context context) {
        return getBoolean(context, OS_NOTIFICATIONS_ENABLED, true);
    }

    /**
     * The whole list is held as a single string; its format is set entirely by the callers that
     * write it.
     */
    public static String getListenersList(Context context) {
        return getString(context, LISTENERS_LIST, null);
    }

    public static void setListenersList(Context context, String listenersList) {
        setString(context, LISTENERS_LIST, listenersList);
    }

    /**
     * Returns null both when nothing is stored and when the stored text is not valid JSON. Callers
     * cannot tell the two apart.
     */
    public static MceSdkConfiguration getMceConfiguration(Context context) {
        // The null check comes before parsing, so an absent value returns null directly instead of
        // reaching the JSONObject constructor.
        String configContent = getString(context, SDK_CONFIGURATION, null);
        if (configContent == null) {
            return null;
        }

        try {
            // The cast relies on the stored JSON having been written by setMceConfiguration from
            // an MceSdkConfiguration.
            return (MceSdkConfiguration) new PropertyContainerJsonTemplate().fromJSON(new JSONObject(configContent));
        } catch (JSONException jsone) {
            return null;
        }
    }

    /**
     * Stored as JSON text so getMceConfiguration can rebuild it with the same template.
     */
    public static void setMceConfiguration(Context context, MceSdkConfiguration mceSdkConfiguration) {
        String value;
        // A null configuration and a failed serialization both end in the same call, setString
        // with a null value.
        if (mceSdkConfiguration == null) {
            value = null;
        } else {
            try {
                value = new PropertyContainerJsonTemplate().
                        toJSON(mceSdkConfiguration).toString();
            } catch (JSONException jsone) {
                // The error is logged but not rethrown, so the caller gets no sign that the
                // configuration was not stored.
                Logger.e(TAG, "Failed to store configuration", jsone);
                value = null;
            }
        }

        setString(context, SDK_CONFIGURATION, value);
    }

    /**
     * The install time is stored as a raw long; getAppInstallTime returns -1 until this method has
     * been called.
     */
    public static void setAppInstallTime(Context context, long date) {
        setLong(context, APP_INSTALL_TIME, date);
    }

    public static long getAppInstallTime(Context context) {
        // -1 means no install time has been recorded.
        return getLong(context, APP_INSTALL_TIME, -1);
    }
}
