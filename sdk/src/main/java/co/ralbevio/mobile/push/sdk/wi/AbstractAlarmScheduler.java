/*
 * Schedules alarms for AlarmListener implementations and throttles them with a per-listener
 * timestamp stored in SharedPreferences. schedule compares that timestamp with the listener's max
 * age, records the listener and its extras through the abstract persistence hooks, and builds a
 * broadcast PendingIntent aimed at AlarmReceiver. The listener then arms AlarmManager itself.
 * cancel rebuilds the same PendingIntent to cancel it and drops the persisted record. ensureAlive
 * replays every persisted listener through schedule, looking each one up in BaseAlarmReceiver's
 * registry.
 */
package co.ralbevio.mobile.push.sdk.wi;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import co.ralbevio.mobile.push.sdk.util.Logger;

import java.util.Date;
import java.util.Map;

import org.json.JSONObject;

public abstract class AbstractAlarmScheduler {
    private static final String TAG = "AbstractAlarmScheduler";

    /**
     * SharedPreferences file name. BaseAlarmReceiver uses the same string, so both classes read
     * and write the same "<class name>_lastAlarm" keys.
     */
    static final String NAME = "co.ralbevio.mobile.push.WakefulIntentService";
    static final String LAST_ALARM = "lastAlarm";
    static final String LISTENER_NAME = "listenerName";
    static final String ALARM_EXTRA = "alarmExtra";

    private final Context context;
    private final String tag;

    AbstractAlarmScheduler(final Context context, final String tag) {
        this.context = context;
        this.tag = tag;
    }

    // must be implemented by clients
    protected abstract void persistListener(final String listenerName, final Map<String, String> alarmExtra);

    /**
     * Maps persisted listener class names to their alarm extras. ensureAlive treats a null result
     * as nothing to restore.
     */
    protected abstract Map<String, Map<String, String>> getListners();

    protected abstract void removeListener(final String listenerName);

    /*****************************************************
     * Schedule and unschedule methods
     *****************************************************
     */
    public void schedule(final AlarmListener listener, boolean force, boolean sceduleNow) {
        schedule(listener, force, null, sceduleNow);
    }

    /**
     * Schedule an alarm based on the given listener.
     * If force is set to false then this alarm will only be scheduled if listener's maxAge
     * has been exceeded.  If force is set to true then the listener will be scheduled regardless
     * of when it was last executed.
     * @param listener
     */
    public void schedule(final AlarmListener listener, boolean force, final Map<String, String> alarmExtra, boolean sceduleNow) {
        final SharedPreferences prefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        // A value of 0 means this listener class has never been scheduled, so the check below
        // passes unconditionally.
        long lastAlarm = prefs.getLong(listener.getClass().getName() + "_" + LAST_ALARM, 0);

        Logger.d(tag, "---- Schedule alarm,  listener: "+ listener+" , last alarm was at: " + new Date(lastAlarm) + " , is it force:" +force + " , Max age is: " +listener.getMaxAge(context) + " ----");

        // Example: lastAlarm 10,000, now 70,000 and maxAge 30,000 give an elapsed time of 60,000,
        // which exceeds 30,000, so the alarm is scheduled. If the clock reads earlier than
        // lastAlarm, the elapsed-time clause fails and only force or a zero timestamp can
        // schedule.
        if (lastAlarm == 0 || force || (System.currentTimeMillis() > lastAlarm && System.currentTimeMillis()-lastAlarm > listener.getMaxAge(context))) {
            // The listener is persisted before it is armed, so ensureAlive can restore it later;
            // alarmExtra may be null.
            persistListener(listener.getClass().getName(), alarmExtra);
            AlarmManager mgr =(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

            Intent i = new Intent();
            if (alarmExtra != null)
                i.putExtra(ALARM_EXTRA, new JSONObject(alarmExtra).toString());

            PendingIntent pi = getPendIntent(listener,i);
            Logger.d(tag,"---- Scheduling alarm "+listener);
            listener.scheduleAlarms(context,mgr,pi,sceduleNow);

            // The timestamp is written only after scheduling, and it throttles later non-forced
            // schedule calls for this class.
            long now =System.currentTimeMillis();
            prefs.edit().putLong(listener.getClass().getName()+"_"+LAST_ALARM, now).commit();

            Logger.d(TAG,"Setting last alarm for " +listener+" to " + new Date(now));
        }
    }

    private PendingIntent getPendIntent(AlarmListener listener, Intent i) {
        i.setClass(context, AlarmReceiver.class);
        i.putExtra(LISTENER_NAME, listener.getClass().getName());
        i.setPackage(context.getPackageName());
        // The request code is the hash of the class name and FLAG_UPDATE_CURRENT is set, so each
        // listener class has one PendingIntent. Rescheduling replaces its extras, and cancel
        // matches it with an intent that has the same class and package.
        return PendingIntent.getBroadcast(context, listener.getClass().getName().hashCode(), i, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * ctxt is used only to get AlarmManager; the PendingIntent is built with the scheduler's own
     * context.
     */
    public void cancel(Context ctxt, AlarmListener listener) {
        AlarmManager mgr=(AlarmManager)ctxt.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pi=getPendIntent(listener,new Intent());
        mgr.cancel(pi);
        removeListener(listener.getClass().getName());
    }

    public void ensureAlive(final boolean force){

        // Alarms do not survive a reboot on any Android version, so they are always restored.
        try {
        	final Map<String,Map<String,String>> listners = getListners();
        	if (listners != null){

        		// Each entry is rescheduled with force passed both as the force flag and as
        		// scheduleNow. A name missing from the registry gives null and is skipped, but it
        		// stays persisted.
        		for (final String listener :getListners().keySet()) {
        			try {
        				final AlarmListener al = BaseAlarmReceiver.getListener(listener);
        				if (al != null){
        					Logger.d(TAG,"ensuring service alive: " +al);
        					schedule(al,force,listners.get(listener),force);
        				}
        			} catch (final ClassCastException e) {
        				Logger.e(tag, "Couldn't reschedule alarms (ensure alive). Listener class not found", e);
        				// Removing the failed entry keeps later ensureAlive calls from retrying
        				// it.
        				removeListener(listener);
        			} catch (Throwable th){
        				Logger.e(tag, "Couldn't reschedule alarms (ensure alive). Unknow error", th);
        				removeListener(listener);
        			}
        		}
        	} else {
        		Logger.e(tag, "---- Couldn't reschedule alarms (ensure alive). listners list is empty. --");
        	}
    	} catch (Throwable t) {
    		Logger.e(tag,  "Unknown error in ensure alive", t);
    	}
    }
}
