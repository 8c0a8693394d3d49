/*
 * Keeps encryption settings in one private SharedPreferences file: byte arrays stored as Base64
 * strings, plus a flag, class names and rotation times. Per-database entries add "_" and the
 * database name to a base key, so each database has its own secret and rotation time. The
 * encrypted flag, implementation names, fixed IV and interval are shared by all databases. Every
 * write is committed synchronously.
 */
package co.ralbevio.mobile.push.sdk.encryption;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

public class EncryptionPreferences {
    private static final String PREFS_NAME = "WCA_ENCRYPTION";

    private static final String FIXED_IV_KEY = "fixedIv";
    private static final String DATABASE_SECRET_KEY = "databaseSecret";
    private static final String DATABASE_ENCRYPTED = "encrypted";
    private static final String ENCRYPTION_IMPL = "encryptionIMpl";
    private static final String KEY_GENERATOR_IMPL = "keyGeneratorImpl";
    private static final String KEY_ROTATION_INTERVAL = "keyRotationInterval";
    private static final String NEXT_KEY_ROTATION_TIME = "nextKeyRotationTime";

    private static SharedPreferences getSharedPref(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static SharedPreferences.Editor getEditor(Context context) {
        return getSharedPref(context).edit();
    }

    /**
     * A null array removes the entry instead of storing it, so getData later returns null for that
     * name. Other arrays are Base64-encoded because SharedPreferences holds strings, not bytes.
     * The result of commit is ignored.
     */
    private static void setData(Context context, String name, byte[] data) {
        SharedPreferences.Editor editor = getEditor(context);
        if (data == null) {
            editor.remove(name);
        } else {
            editor.putString(name, Base64.encodeToString(data, Base64.DEFAULT));
        }
        editor.commit();
    }

    /**
     * Returns null when the entry is absent. Otherwise it decodes the string written by setData,
     * using the same DEFAULT flags.
     */
    public static byte[] getData(Context context, String name) {
        SharedPreferences preferences = getSharedPref(context);
        String data = preferences.getString(name, null);
        if (data == null) {
            return null;
        }
        return Base64.decode(data, Base64.DEFAULT);
    }

    public static void setFixedIv(Context context, byte[] fixedIv) {
        setData(context, FIXED_IV_KEY, fixedIv);
    }

    public static byte[] getFixedIv(Context context) {
        return getData(context, FIXED_IV_KEY);
    }

    /**
     * The stored name is "databaseSecret_" plus dbName, e.g. "databaseSecret_app.db". Passing null
     * deletes the entry.
     */
    public static void setDatabaseSecretKey(Context context, String dbName, byte[] secretKey) {
        setData(context, DATABASE_SECRET_KEY + "_" + dbName, secretKey);
    }

    public static byte[] getDatabaseSecretKey(Context context, String dbName) {
        return getData(context, DATABASE_SECRET_KEY + "_" + dbName);
    }

    public static void setDatabaseEncrypted(Context context, boolean encrypted) {
        getEditor(context).putBoolean(DATABASE_ENCRYPTED, encrypted).commit();
    }

    /**
     * Returns false when the flag was never set.
     */
    public static boolean isDatabaseEncrypted(Context context) {
        return getSharedPref(context).getBoolean(DATABASE_ENCRYPTED, false);
    }

    public static void setEncryptionImpl(Context context, String impl) {
        getEditor(context).putString(ENCRYPTION_IMPL, impl).commit();
    }

    /**
     * Returns null when no implementation class name has been stored.
     */
    public static String getEncryptionImpl(Context context) {
        return getSharedPref(context).getString(ENCRYPTION_IMPL, null);
    }

    public static void setKeyGeneratorImpl(Context context, String impl) {
        getEditor(context).putString(KEY_GENERATOR_IMPL, impl).commit();
    }

    public static String getKeyGeneratorImpl(Context context) {
        return getSharedPref(context).getString(KEY_GENERATOR_IMPL, null);
    }

    public static void setNextKeyRotationTime(Context context, String dbName, long date) {
        getEditor(context).putLong(NEXT_KEY_ROTATION_TIME + "_" + dbName, date).commit();
    }

    /**
     * Returns -1 when no time is stored for this database.
     */
    public static long getNextKeyRotationTime(Context context, String dbName) {
        return getSharedPref(context).getLong(NEXT_KEY_ROTATION_TIME + "_" + dbName, -1);
    }

    public static void setKeyRotationInterval(Context context, long interval) {
        getEditor(context).putLong(NEXT_KEY_ROTATION_TIME, interval).commit();
    }

    /**
     * Returns -1 when no interval has been stored.
     */
    public static long getKeyRotationInterval(Context context) {
        return getSharedPref(context).getLong(NEXT_KEY_ROTATION_TIME, -1);
    }
}
