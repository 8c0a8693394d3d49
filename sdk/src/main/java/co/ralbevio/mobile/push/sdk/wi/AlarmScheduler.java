/*
 * Stores the scheduled listeners as one JSON object in SdkPreferences, mapping each listener name
 * to its extras object or to JSON null. Each change reads the whole object, edits it and writes it
 * back under a shared static lock, so concurrent updates from different instances in one process
 * do not lose each other's entries.
 */
package co.ralbevio.mobile.push.sdk.wi;

import android.content.Context;

import co.ralbevio.mobile.push.sdk.SdkPreferences;
import co.ralbevio.mobile.push.sdk.util.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The scheduler the SDK uses. The scheduled listeners and their extras are kept as one JSON object
 * in SdkPreferences, so a boot restore in a new process finds them.
 */
public class AlarmScheduler extends AbstractAlarmScheduler {
    private static final String TAG = "AlarmScheduler";
    /**
     * Static rather than per instance, because every instance edits the same preference value.
     */
    private static final Object SYNC_OBJ = new Object();

    private final Context context;

    public AlarmScheduler(Context context) {
        super(context, TAG);
        this.context = context;
    }

    public static void clear(Context context) {
        SdkPreferences.setListenersList(context, null);
    }

    @Override
    protected void persistListener(String listenerName, Map<String, String> alarmExtra) {
        synchronized (SYNC_OBJ) {
            try {
                JSONObject listeners = readListeners();
                // Null extras are stored as JSON null so the listener stays registered; persisting
                // a name again replaces its earlier extras.
                listeners.put(listenerName, alarmExtra == null ? JSONObject.NULL : new JSONObject(alarmExtra));
                SdkPreferences.setListenersList(context, listeners.toString());
            } catch (JSONException e) {
                Logger.e(TAG, "Failed to persist listener " + listenerName, e);
            }
        }
    }

    /**
     * A snapshot: changes made while iterating it do not show in it.
     */
    @Override
    public Map<String, Map<String, String>> getListners() {
        synchronized (SYNC_OBJ) {
            Map<String, Map<String, String>> listeners = new HashMap<String, Map<String, String>>();
            try {
                JSONObject listenersJSON = readListeners();
                Iterator<String> names = listenersJSON.keys();
                while (names.hasNext()) {
                    String name = names.next();
                    // optJSONObject yields null for the JSON null written by persistListener,
                    // which restores a null extras map.
                    JSONObject extrasJSON = listenersJSON.optJSONObject(name);
                    listeners.put(name, extrasJSON == null ? null : toExtras(extrasJSON));
                }
            } catch (JSONException e) {
                Logger.e(TAG, "Failed to read the persisted listeners", e);
            }
            return listeners;
        }
    }

    @Override
    protected void removeListener(String listenerName) {
        synchronized (SYNC_OBJ) {
            // Removing a name that is not there leaves the object unchanged, but it is still
            // written back.
            JSONObject listeners = readListeners();
            listeners.remove(listenerName);
            SdkPreferences.setListenersList(context, listeners.toString());
        }
    }

    /**
     * Alarm extras from the JSON object that holds them, every value as text.
     */
    public static Map<String, String> toExtras(JSONObject extrasJSON) throws JSONException {
        Map<String, String> extras = new HashMap<String, String>();
        Iterator<String> keys = extrasJSON.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // getString turns numbers and booleans into text, so a stored 3 comes back as "3".
            extras.put(key, extrasJSON.getString(key));
        }
        return extras;
    }

    private JSONObject readListeners() {
        String listeners = SdkPreferences.getListenersList(context);
        try {
            // Nothing stored yet gives an empty object; text that does not parse is logged and
            // also treated as empty, so the next write replaces it.
            return listeners == null ? new JSONObject() : new JSONObject(listeners);
        } catch (JSONException e) {
            Logger.e(TAG, "Dropping unreadable persisted listeners", e);
            return new JSONObject();
        }
    }
}
