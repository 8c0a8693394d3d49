/*
 * Keeps one entry per job class name, holding the id, backoff plan and step, scheduled time and
 * parameters of its current run, and mirrors it between an in-memory map and a private preferences
 * file. The constructor loads every stored entry once, and getInstance then hands out that one
 * registry. Each write (addEntry, update, clearEntry, clear) changes the map first and then
 * commits only the affected key. getJobId, getCurrentBackoff and getParameters read from memory
 * only. Every instance method except the private ones is synchronized, and the started ids are
 * never persisted, so after a restart no run counts as a duplicate.
 */
package co.ralbevio.mobile.push.sdk.job;

import android.content.Context;
import android.content.SharedPreferences;

import co.ralbevio.mobile.push.sdk.util.Logger;
import co.ralbevio.mobile.push.sdk.util.property.PropertyContainerJsonTemplate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The scheduled run of each job class, kept across processes. Entries are JSON objects in their
 * own preferences file, keyed by class name, because system jobs are persisted and onStartJob
 * drops any run whose id is not the registry's. Started runs are kept only in memory.
 */
public class MceJobRegistry {
    private static final String TAG = "MceJobRegistry";
    private static final String PREFS_NAME = "co.ralbevio.mobile.push.sdk.job.MceJobRegistry";
    /**
     * Keys inside each entry's JSON object; the preference keys themselves are the class names.
     */
    private static final String ID = "id";
    private static final String PLAN = "plan";
    private static final String BACKOFF = "backoff";
    private static final String EXPIRES = "expires";
    private static final String PARAMETERS = "parameters";

    /**
     * Created lazily under the class lock; the preferences of the Context given on the first call
     * are the ones loaded.
     */
    private static MceJobRegistry instance;

    /**
     * Class name to entry. All reads come from this map, and every change is written through to
     * the preferences file.
     */
    private final Map<String, JSONObject> entries = new HashMap<String, JSONObject>();
    /**
     * Job ids between jobStarted and jobFinished, for this process only.
     */
    private final Set<String> startedJobs = new HashSet<String>();

    private MceJobRegistry(Context context) {
        // Values are the strings save writes. One that does not parse as JSON is logged and left
        // out of the map, but it stays in the file until that class is added again or cleared.
        for (Map.Entry<String, ?> stored : getPrefs(context).getAll().entrySet()) {
            try {
                entries.put(stored.getKey(), new JSONObject((String) stored.getValue()));
            } catch (JSONException e) {
                Logger.e(TAG, "Skipping unreadable job entry " + stored.getKey(), e, "Task");
            }
        }
    }

    public static synchronized MceJobRegistry getInstance(Context context) {
        if (instance == null) {
            instance = new MceJobRegistry(context);
        }
        return instance;
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private void save(Context context, String className) {
        // commit writes synchronously, so the entry is on disk before the caller goes on. The
        // entry must already be in the map, as entries.get is dereferenced here.
        getPrefs(context).edit().putString(className, entries.get(className).toString()).commit();
    }

    public synchronized String getJobId(String className) {
        JSONObject entry = entries.get(className);
        // Null for an unknown class and for an entry without an id.
        return entry != null ? entry.optString(ID, null) : null;
    }

    /**
     * The backoff state counts the plan steps taken; -1 means the job has no backoff.
     */
    public synchronized void addEntry(Context context, String className, String jobId, long[] backoffPlan, int backoffState, long expiresAt, Object parameters) {
        try {
            // A whole new entry is built, so an earlier entry of the class is replaced along with
            // its backoff progress. A null plan leaves out PLAN, which getCurrentBackoff reads as
            // no backoff.
            JSONObject entry = new JSONObject();
            entry.put(ID, jobId);
            if (backoffPlan != null) {
                JSONArray plan = new JSONArray();
                for (long step : backoffPlan) {
                    plan.put(step);
                }
                entry.put(PLAN, plan);
            }
            // Stored even without a plan; increaseBackoff only counts up from a state of 0 or
            // more.
            entry.put(BACKOFF, backoffState);
            entry.put(EXPIRES, expiresAt);
            // Goes through PropertyContainerJsonTemplate so that getParameters can rebuild the
            // object with fromJSON.
            entry.put(PARAMETERS, new PropertyContainerJsonTemplate().toJSON(parameters));
            // The map is changed only after the whole entry is built, so a JSONException above
            // leaves the earlier entry in place.
            entries.put(className, entry);
            save(context, className);
        } catch (JSONException e) {
            Logger.e(TAG, "Failed to register job " + className + " with " + parameters, e, "Task");
        }
    }

    /**
     * The plan step last taken, in the plan's unit; negative when there is no entry, no plan, no
     * step taken yet, or the plan is spent.
     */
    public synchronized long getCurrentBackoff(String className) {
        JSONObject entry = entries.get(className);
        if (entry == null || !entry.has(PLAN)) {
            return -1;
        }
        JSONArray plan = entry.optJSONArray(PLAN);
        int step = entry.optInt(BACKOFF, -1);
        // The state counts steps taken, so state 1 reads plan[0]. With plan [1, 5, 10] and state 2
        // the result is 5, while state 0 (no step yet) and state 4 (past the end) both give -1.
        return step > 0 && step <= plan.length() ? plan.optLong(step - 1) : -1;
    }

    public synchronized void increaseBackoff(Context context, String className) {
        JSONObject entry = entries.get(className);
        // A negative state means the job has no backoff, so it is left as it is.
        if (entry != null && entry.optInt(BACKOFF, -1) >= 0) {
            // Adds one and persists it. The count may pass the plan's length, which
            // getCurrentBackoff then reports as spent.
            update(context, className, BACKOFF, entry.optInt(BACKOFF) + 1);
        }
    }

    public synchronized boolean replaceId(Context context, String className, String newJobId) {
        // Returns false when the class has no entry, so the caller can tell that the job was
        // cleared.
        return update(context, className, ID, newJobId);
    }

    public synchronized void setScheduledTime(Context context, String className, long expiresAt) {
        // Does nothing when the class has no entry.
        update(context, className, EXPIRES, expiresAt);
    }

    /**
     * Changes one key in place and saves it. It relies on the synchronized callers holding the
     * instance lock.
     */
    private boolean update(Context context, String className, String key, Object value) {
        JSONObject entry = entries.get(className);
        if (entry == null) {
            return false;
        }
        try {
            entry.put(key, value);
        } catch (JSONException e) {
            Logger.e(TAG, "Failed to update " + key + " of " + className, e, "Task");
            return false;
        }
        save(context, className);
        return true;
    }

    public synchronized void clearEntry(Context context, String className) {
        entries.remove(className);
        // Removes the entry from memory and the key from the file, so the job is gone both now and
        // after a restart.
        getPrefs(context).edit().remove(className).commit();
    }

    public synchronized List<String> getExpiredJobs() {
        List<String> expired = new ArrayList<String>();
        // An entry without EXPIRES reads as 0 and so is always reported as expired.
        long now = System.currentTimeMillis();
        for (Map.Entry<String, JSONObject> entry : entries.entrySet()) {
            // Only times strictly before now count; a time equal to now is not yet expired.
            if (entry.getValue().optLong(EXPIRES) < now) {
                expired.add(entry.getKey());
            }
        }
        return expired;
    }

    public synchronized Object getParameters(String className) {
        JSONObject entry = entries.get(className);
        if (entry == null || !entry.has(PARAMETERS)) {
            return null;
        }
        try {
            // Rebuilds the object addEntry stored. The result is null when the entry has no
            // parameters or they fail to parse.
            return new PropertyContainerJsonTemplate().fromJSON(entry.getJSONObject(PARAMETERS));
        } catch (JSONException e) {
            Logger.e(TAG, "Failed to read parameters of " + className, e, "Task");
            return null;
        }
    }

    /**
     * Every scheduling uses a fresh id, so an id already started is a second delivery of one run.
     */
    public synchronized boolean isDuplicate(Context context, String jobId) {
        // Answers from the in-memory set only, which jobStarted fills and jobFinished empties.
        return startedJobs.contains(jobId);
    }

    public synchronized void jobStarted(String jobId) {
        // Adding the same id twice keeps one copy, so a single jobFinished clears it.
        startedJobs.add(jobId);
    }

    public synchronized void jobFinished(String jobId) {
        startedJobs.remove(jobId);
    }

    public synchronized void clear(Context context) {
        entries.clear();
        startedJobs.clear();
        // Empties memory and the file, so no entry and no started id remain.
        getPrefs(context).edit().clear().commit();
    }
}
