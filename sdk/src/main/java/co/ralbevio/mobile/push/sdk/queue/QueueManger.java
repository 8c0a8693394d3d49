/*
 * Runs tasks one at a time from a named queue in the shared queue table, where several queues live
 * side by side, told apart by the queue column. add writes a row and starts the alarm if the queue
 * was idle. The listener then reports back through success or failed, and both look up the oldest
 * row again before acting.
 */
package co.ralbevio.mobile.push.sdk.queue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import co.ralbevio.mobile.push.sdk.Preferences;
import co.ralbevio.mobile.push.sdk.db.DatabaseHelper;
import co.ralbevio.mobile.push.sdk.util.Logger;
import co.ralbevio.mobile.push.sdk.wi.AlarmListener;
import co.ralbevio.mobile.push.sdk.wi.AlarmScheduler;
import co.ralbevio.mobile.push.sdk.wi.BaseAlarmReceiver;
import co.ralbevio.mobile.push.sdk.wi.QueueAlarmListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A persistent queue of tasks, each a listener name and its extras. Only the oldest task runs: its
 * alarm carries its extras to the listener, success drops it and runs the next one at once, and a
 * failure runs it again after the listener's backoff.
 */
public abstract class QueueManger {
    private static final String TAG = "QueueManger";
    /**
     * Static, so one lock covers every queue instance and name, not just this one.
     */
    private static final Object SYNC_OBJ = new Object();

    private final Context context;
    private final String queueName;

    protected QueueManger(Context context, String queueName) {
        this.context = context;
        this.queueName = queueName;
    }

    public void add(QueueAlarmListener listener, Map<String, String> extras) {
        boolean wasEmpty;
        synchronized (SYNC_OBJ) {
            // Checked under the same lock as the insert, so two adds racing on an empty queue
            // cannot both see it as empty.
            wasEmpty = getHead() == null;
            ContentValues values = new ContentValues();
            values.put("queue", queueName);
            // Only the class name is stored; getHead recreates the listener from it through
            // BaseAlarmReceiver.getListener.
            values.put("listener", listener.getClass().getName());
            // Null extras stay null; a map with a -> 1 is stored as {"a":"1"}.
            values.put("extras", extras == null ? null : new JSONObject(extras).toString());
            getDatabase().insert(DatabaseHelper.QUEUE_TABLE, null, values);
        }
        Logger.d(TAG, "Task added to " + queueName + ": " + extras, "Task");
        // An idle queue runs the task at once; otherwise it waits for the tasks before it.
        if (wasEmpty) {
            scheduleHead(true);
        }
    }

    /**
     * An emptied queue also drops its alarm, so a boot does not replay the finished task.
     */
    public void success() {
        // The head is the task that just ran, since only the head is ever scheduled.
        Task head = getHead();
        if (head != null) {
            getDatabase().delete(DatabaseHelper.QUEUE_TABLE, "_id = ?", new String[]{String.valueOf(head.id)});
            // Reset before the next head is scheduled, which may use the same listener.
            head.listener.cancelBackOff(context);
            // The next head, if any, is due at once; null means the queue is now empty.
            if (scheduleHead(true) == null) {
                new AlarmScheduler(context).cancel(context, head.listener);
            }
        }
    }

    /**
     * The retry waits the current backoff, then the backoff moves one step.
     */
    public void failed() {
        // Nothing is removed, and on an empty queue nothing happens.
        Task head = scheduleHead(false);
        if (head != null) {
            head.listener.increaseBackOff(context);
        }
    }

    public void clearQueue() {
        // Deletes only this queue's rows; alarms already set are left as they are.
        getDatabase().delete(DatabaseHelper.QUEUE_TABLE, "queue = ?", new String[]{queueName});
    }

    public static void setLastClearTime(Context context, long time) {
        QueuePreferences.setLastClearTime(context, time);
    }

    private Task scheduleHead(boolean now) {
        Task head = getHead();
        if (head != null) {
            // Each schedule carries the head's stored extras, so the listener sees exactly that
            // task.
            new AlarmScheduler(context).schedule(head.listener, true, head.extras, now);
        }
        return head;
    }

    private Task getHead() {
        synchronized (SYNC_OBJ) {
            try (Cursor cursor = getDatabase().query(DatabaseHelper.QUEUE_TABLE, new String[]{"_id", "listener", "extras"},
                    "queue = ?", new String[]{queueName}, null, null, "_id", "1")) {
                if (!cursor.moveToFirst()) {
                    return null;
                }
                AlarmListener listener = BaseAlarmReceiver.getListener(cursor.getString(1));
                // A row whose listener does not resolve to a QueueAlarmListener would stay at the
                // head and block the queue. It is deleted and the lookup repeats on the next row;
                // Java monitors are reentrant, so the recursive call does not deadlock.
                if (!(listener instanceof QueueAlarmListener)) {
                    Logger.e(TAG, "Dropping task of unknown listener " + cursor.getString(1), "Task");
                    getDatabase().delete(DatabaseHelper.QUEUE_TABLE, "_id = ?", new String[]{cursor.getString(0)});
                    return getHead();
                }
                return new Task(cursor.getLong(0), (QueueAlarmListener) listener, toMap(cursor.getString(2)));
            }
        }
    }

    private SQLiteDatabase getDatabase() {
        return DatabaseHelper.getInstance(context).getWritableDatabase();
    }

    /**
     * Null text gives null extras, and unreadable JSON gives an empty map, so the task still runs,
     * only without its extras.
     */
    private static Map<String, String> toMap(String extras) {
        if (extras == null) {
            return null;
        }
        try {
            return AlarmScheduler.toExtras(new JSONObject(extras));
        } catch (JSONException e) {
            Logger.e(TAG, "Unreadable task extras " + extras, e, "Task");
            return new HashMap<String, String>();
        }
    }

    private static class Task {
        private final long id;
        private final QueueAlarmListener listener;
        private final Map<String, String> extras;

        Task(long id, QueueAlarmListener listener, Map<String, String> extras) {
            this.id = id;
            this.listener = listener;
            this.extras = extras;
        }
    }

    private static class QueuePreferences extends Preferences {

        static void setLastClearTime(Context context, long time) {
            setLong(context, "queueLastClearTime", time);
        }
    }
}
