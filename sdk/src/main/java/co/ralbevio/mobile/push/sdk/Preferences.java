/*
 * Gives SDK classes typed static access to one private SharedPreferences file. Subclasses such as
 * BackOff's helper build their own keys, and every setter commits synchronously before it returns.
 */
package co.ralbevio.mobile.push.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;

/**
 * The SDK's key-value store, one private SharedPreferences file. Writing null removes the key, so
 * the getter returns its default again.
 */
public class Preferences {
    private static final String PREFS_NAME = "co.ralbevio.mobile.push.sdk.Preferences";

    private static SharedPreferences getPrefs(Context context) {
        // Each call asks the Context for the file by name, and MODE_PRIVATE limits access to this
        // app.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Clears all the data stored by the SDK in this store.
     */
    public static void clear(Context context) {
        // Removes every key in the file, including those written by subclasses through the
        // protected setters, for example BackOff steps and overrides.
        getPrefs(context).edit().clear().commit();
    }

    protected static String getString(Context context, String key, String defaultValue) {
        return getPrefs(context).getString(key, defaultValue);
    }

    protected static void setString(Context context, String key, String value) {
        // Null removes the key rather than storing a null value, so getString returns the caller's
        // default afterwards.
        if (value == null) {
            getPrefs(context).edit().remove(key).commit();
        } else {
            getPrefs(context).edit().putString(key, value).commit();
        }
    }

    protected static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return getPrefs(context).getBoolean(key, defaultValue);
    }

    protected static void setBoolean(Context context, String key, boolean value) {
        getPrefs(context).edit().putBoolean(key, value).commit();
    }

    protected static int getInt(Context context, String key, int defaultValue) {
        return getPrefs(context).getInt(key, defaultValue);
    }

    protected static void setInt(Context context, String key, int value) {
        getPrefs(context).edit().putInt(key, value).commit();
    }

    protected static long getLong(Context context, String key, long defaultValue) {
        return getPrefs(context).getLong(key, defaultValue);
    }

    protected static void setLong(Context context, String key, long value) {
        getPrefs(context).edit().putLong(key, value).commit();
    }

    /**
     * Dates are kept as epoch milliseconds.
     */
    protected static Date getDate(Context context, String key, Date defaultValue) {
        SharedPreferences prefs = getPrefs(context);
        // contains is checked first because a stored date of 0 ms is a real value; a missing key
        // yields defaultValue, which may itself be null.
        return prefs.contains(key) ? new Date(prefs.getLong(key, 0)) : defaultValue;
    }

    protected static void setDate(Context context, String key, Date value) {
        if (value == null) {
            getPrefs(context).edit().remove(key).commit();
        } else {
            // Stored as epoch milliseconds through setLong, so the same key can also be read with
            // getLong.
            setLong(context, key, value.getTime());
        }
    }
}
