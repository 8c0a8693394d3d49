/*
 * Dispatches alarm broadcasts to AlarmListener instances held in a static registry keyed by class
 * name. The SDK's built-in listeners fill the registry on class load, and addRegisteredListener
 * can add or replace entries. onReceive acts only when a base URL is configured or the listener
 * name is under the testing package. On boot completion it restores persisted alarms; otherwise it
 * stamps the listener's last-alarm time, decodes the JSON extras and calls onTrigger.
 */
package co.ralbevio.mobile.push.sdk.wi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import co.ralbevio.mobile.push.sdk.api.Endpoint;
import co.ralbevio.mobile.push.sdk.attributes.AttributesQueueConsumer;
import co.ralbevio.mobile.push.sdk.events.EventsAlarmListener;
import co.ralbevio.mobile.push.sdk.location.LocationEventsIntentService;
import co.ralbevio.mobile.push.sdk.location.LocationSyncAlarmListener;
import co.ralbevio.mobile.push.sdk.plugin.inbox.InboxUpdateService;
import co.ralbevio.mobile.push.sdk.registration.PhoneHomeIntentService;
import co.ralbevio.mobile.push.sdk.registration.RegistrationIntentService;
import co.ralbevio.mobile.push.sdk.session.SessionTrackingIntentService;
import co.ralbevio.mobile.push.sdk.util.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseAlarmReceiver extends BroadcastReceiver {
	private static final String TAG = "BaseAlarmReceiver";
    /**
     * Keys are class names, which match what AbstractAlarmScheduler puts in the LISTENER_NAME
     * extra. Each registered instance is shared by every alarm for that name.
     */
    private static final Map<String, AlarmListener> ALARM_LISTENER_REGISTRY = new HashMap<String, AlarmListener>();
    static {
    	BaseAlarmReceiver.ALARM_LISTENER_REGISTRY.put(EventsAlarmListener.class.getName(), new EventsAlarmListener());
    	BaseAlarmReceiver.ALARM_LISTENER_REGISTRY.put(AttributesQueueConsumer.class.getName(), new AttributesQueueConsumer());
    	BaseAlarmReceiver.ALARM_LISTENER_REGISTRY.put(InboxUpdateService.class.getName(), new InboxUpdateService());
    	BaseAlarmReceiver.ALARM_LISTENER_REGISTRY.put(LocationEventsIntentService.class.getName(), new LocationEventsIntentService());
    	BaseAlarmReceiver.ALARM_LISTENER_REGISTRY.put(LocationSyncAlarmListener.class.getName(), new LocationSyncAlarmListener());
    	BaseAlarmReceiver.ALARM_LISTENER_REGISTRY.put(PhoneHomeIntentService.class.getName(), new PhoneHomeIntentService());
    	BaseAlarmReceiver.ALARM_LISTENER_REGISTRY.put(RegistrationIntentService.class.getName(), new RegistrationIntentService());
    	BaseAlarmReceiver.ALARM_LISTENER_REGISTRY.put(SessionTrackingIntentService.class.getName(), new SessionTrackingIntentService());
    }

	/**
	 * Add listener to the alarm set, will be called after its schedule time.
	 * @param alarmName
	 * @param listener
	 */
	public static void addRegisteredListener(final String alarmName, final AlarmListener listener){
		// An existing key is replaced. For a scheduled alarm to find this listener, alarmName must
		// equal the listener's class name, since the scheduler sends getClass().getName().
		BaseAlarmReceiver.ALARM_LISTENER_REGISTRY.put(alarmName, listener);
	}

	/**
	 * Must equal AbstractAlarmScheduler.NAME so that both classes share the same timestamps.
	 */
	private static final String NAME = "co.ralbevio.mobile.push.WakefulIntentService";
    
    @Override
    public void onReceive(final Context context, final Intent intent) {
    	if (intent == null) {
			return;
		}
    	// name is null when the intent has no extras, as with system broadcasts.
    	final String name = intent.getExtras() != null ? intent.getStringExtra(AbstractAlarmScheduler.LISTENER_NAME) : null;
        
        // Listener names under the testing package bypass the base URL requirement.
        if ( (name != null && name.startsWith("co.ralbevio.mobile.push.sdk.testing")) || Endpoint.getInstance().getBaseUrl() != null) {
        	final String intentAction = intent.getAction();
        	Logger.d(TAG, "got intent");
        	if (intent.getExtras()!=null)
        		Logger.d(TAG, "extras: "+intent.getExtras().keySet() );
        	else
        		Logger.d(TAG, "extras: "+null );

        	if (intentAction != null && intentAction.equals(Intent.ACTION_BOOT_COMPLETED)) {
        		Logger.event(Logger.LogEvent.DEVICE_BOOT_COMPLETE, "");
    			final AlarmScheduler scheduler = new AlarmScheduler(context); // on boot complete restore all the persisted alarms (isForce==true).
        		scheduler.ensureAlive(true);
        	} else {
        		try {
        			final AlarmListener listener = getListener(name);
        			if (listener != null) {

        				final SharedPreferences prefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        				// The trigger time is stored under the scheduler's key format, so a
        				// non-forced schedule soon after this is skipped until max age passes.
        				prefs.edit().putLong(listener.getClass().getName()+"_lastAlarm", System.currentTimeMillis()).commit();

        				Map<String,String> alarmExtra = null;
        				if (intent.hasExtra(AbstractAlarmScheduler.ALARM_EXTRA)){
        					try {
        						// Each value is read with getString, so the listener sees only
        						// strings. If the extra is not valid JSON, alarmExtra stays null
        						// and the listener still runs.
        						JSONObject jObj = new JSONObject(intent.getStringExtra(AbstractAlarmScheduler.ALARM_EXTRA));

        						alarmExtra = new HashMap<>();
        						Iterator<String> iter = jObj.keys();
        						while (iter.hasNext()) {
        							String key = iter.next();
        							alarmExtra.put(key,jObj.getString(key));
        						}
        					} catch (JSONException e) {

        						Logger.e(TAG, "Error occured while reading alarm extra from the alarm intent.", e);
        					}
        				}
        				Logger.d(TAG, "Alarm called "+listener+" "+intent.getStringExtra(AbstractAlarmScheduler.ALARM_EXTRA));

        				// alarmExtra is null when no extra was sent or when the constructor failed
        				// to parse it.
        				listener.onTrigger(context,alarmExtra);
        			}
        		} catch (Throwable t) {
        			Logger.e(TAG, "Unexpected error", t);
        		}
        	}
        } else {
            Logger.d(TAG, "Server url not configured. Quiting alarm");
        }
    }
    
    /**
     * Returns null for a null or unknown name, and also when lookup throws NoClassDefFoundError.
     */
    public static AlarmListener getListener(final String listenerName) {
        try {
            if (listenerName != null) {
            	AlarmListener listener = ALARM_LISTENER_REGISTRY.get(listenerName);
                Logger.d(TAG, "Found listener: " + listener + " for " + listenerName);
                return listener;
            } else  {
                Logger.e(TAG, "listenerName is null");
            }
        } catch ( final NoClassDefFoundError e ) { }

        return  null;
    }

    /**
     * Wipes every stored timestamp, so the next schedule call for each listener passes the max-age
     * check.
     */
    public static void clear(final Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        prefs.edit().clear().commit();
    }
}
