/*
 * Queue worker for registration tasks. addToQueue puts the task's RegistrationType name into an
 * extras map and adds it to a RegistrationQueueManger. When the queue fires, onQueueTrigger reads
 * the type back and dispatches to MessagingManager or RegistrationManager, wrapping the outcome in
 * a QueuedOperationResult. Runs are scheduled with an elapsed-realtime alarm, retries use the
 * RegBackOff minute schedule, and RegistrationJob is reported as the job class. Any task except
 * SDK_REGISTRATION is dropped at enqueue time when no channel id is stored.
 */
package co.ralbevio.mobile.push.sdk.registration;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.SystemClock;

import co.ralbevio.mobile.push.sdk.alarm.BackOff;
import co.ralbevio.mobile.push.sdk.api.MceSdk;
import co.ralbevio.mobile.push.sdk.api.OperationResult;
import co.ralbevio.mobile.push.sdk.api.registration.RegistrationDetails;
import co.ralbevio.mobile.push.sdk.messaging.MessagingManager;
import co.ralbevio.mobile.push.sdk.queue.QueueManger;
import co.ralbevio.mobile.push.sdk.util.Logger;
import co.ralbevio.mobile.push.sdk.wi.QueueAlarmListener;

import java.util.HashMap;
import java.util.Map;

/**
 * @exclude
 */
public class RegistrationIntentService extends QueueAlarmListener {

    private static final String TAG = "RegistrationIntentService";
    /**
     * Key in the extras map under which addToQueue stores the enum name and onQueueTrigger reads
     * it back.
     */
    public static final String REGISTRATION_TYPE = "REGISTRATION_TYPE";

    public enum RegistrationType {
        DELIVERY_CHANNEL_REGISTRATION,
        DELIVERY_CHANNEL_REGISTRATION_UPDATE,
        SDK_REGISTRATION,
        SDK_REGISTRATION_UPDATE,
        TIMEZONE_UPDATE,
        ZEBRA_REGISTRATION
    }

    public RegistrationIntentService() {
        super(RegistrationIntentService.class.getName());
    }


    @Override
    public void scheduleAlarms(Context context, AlarmManager alarmManager, PendingIntent pendingIntent, boolean schedulNow) {
        // With schedulNow the alarm fires at once; otherwise it fires after getSchedulingInterval.
        // ELAPSED_REALTIME_WAKEUP counts time since boot, including sleep, and wakes the device.
        long interval = schedulNow ? 0 : getSchedulingInterval(context);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                         SystemClock.elapsedRealtime() + interval, pendingIntent);
        Logger.d(TAG, "Registration service was scheduled with interval " + interval);

    }

    @Override
    public QueuedOperationResult onQueueTrigger(Context context, Map<String, String> extras) {
        Logger.d(TAG, "Registration onQueueTrigger was called");
        // Registration counts as complete only when both the channel id and the user id are
        // stored; either one missing makes sdkRegistered false.
        RegistrationDetails registrationDetails = MceSdk.getRegistrationClient().getRegistrationDetails(context);
        //If the channel id or the user id is missing the sdk is not registered
        boolean sdkRegistered = !(registrationDetails.getChannelId() == null ||
                registrationDetails.getUserId() == null);

        OperationResult operationResult;
        if (extras != null) {
            String regType = extras.get(REGISTRATION_TYPE);
            Logger.d(TAG, "Registration queue trigger: type = " + regType);
            // Delivery channel registration
            if (RegistrationType.DELIVERY_CHANNEL_REGISTRATION.name().equals(regType)) {

                Logger.d(TAG, "Registration queue trigger: registering with delivery channel...");
                // When not registered, a successful result is returned rather than a failure, so
                // the task ends without a registration attempt.
                if (sdkRegistered) {
                    return new QueuedOperationResult(MessagingManager.register(context));
                } else {
                    Logger.d(TAG, "Sdk not registered. Aborting...");
                    return new QueuedOperationResult(true);
                }
            }

            //Delivery channel update
            if (RegistrationType.DELIVERY_CHANNEL_REGISTRATION_UPDATE.name().equals(regType)) {
                Logger.d(TAG, "Registration queue trigger: updating registration with delivery channel...");
                if (sdkRegistered) {
                    return new QueuedOperationResult(MessagingManager.register(context));
                } else {
                    Logger.d(TAG, "Sdk not registered. Aborting...");
                    return new QueuedOperationResult(true);
                }
            }

            // SDK registration
            if (regType.equals(RegistrationType.SDK_REGISTRATION.name())) {
                Logger.d(TAG, "Registration queue trigger: registering the sdk...");
                // Registration and the update calls below use the service's application context,
                // not the context passed in.
                operationResult = RegistrationManager.register(getApplicationContext());
                return new QueuedOperationResult(operationResult.isSuccess(), operationResult.getHttpResponse());
            }

            // SDK registration update
            if (regType.equals(RegistrationType.SDK_REGISTRATION_UPDATE.name())) {
                Logger.d(TAG, "Registration queue trigger: sdk registration update...");

                // Check if SDK is registered or have old appKey
                if (!sdkRegistered && RegistrationPreferences.getOldAppKey(context) == null) {
                    Logger.d(TAG, "Sdk not registered. Aborting...");
                    return new QueuedOperationResult(true);
                }

                operationResult = RegistrationManager.updateRegistration(getApplicationContext(), extras.get("appKey"));
                return new QueuedOperationResult(operationResult.isSuccess(), operationResult.getHttpResponse());
            }

            //timezone update
            if (regType.equals(RegistrationType.TIMEZONE_UPDATE.name())) {
                Logger.d(TAG, "Registration queue trigger: timezone update...");
                if(sdkRegistered){
                    operationResult = RegistrationManager.updateTimezone(getApplicationContext());
                    return new QueuedOperationResult(operationResult.isSuccess(), operationResult.getHttpResponse());
                }else{
                    Logger.d(TAG, "Sdk not registered. Aborting...");
                    return new QueuedOperationResult(true);
                }
            }

            //Zebra registration update
            if (regType.equals(RegistrationType.ZEBRA_REGISTRATION.name())) {
                Logger.d(TAG, "Registration queue trigger: zebra registration update...");
                // Zebra verification runs without the registration check that guards the other
                // task types.
                operationResult = RegistrationManager.verifyZebra(context);
                return new QueuedOperationResult(operationResult.isSuccess(), operationResult.getHttpResponse());
            }

        } else {//nothing to be done here
            Logger.d(TAG, "Registration wakeful trigger: extra = null, the extra should define a type REGISTRATION_TYPE = " + RegistrationType.SDK_REGISTRATION.name());
        }
        // Reached for null extras or a type matching none of the checks above; both produce a
        // failed result.
        return new QueuedOperationResult(false);
    }

    public static void addToQueue(Context context, RegistrationType type) { addToQueue(context, type, null);}

    /**
     * A caller's extras map is modified in place, because the type is added to it. A null map is
     * replaced with a new one. A new service instance is built only to be handed to the queue
     * manager with the task.
     */
    public static void addToQueue(Context context, RegistrationType type, Map<String, String> extras) {
        //for anything but sdk registration an existing channel id is mandatory
        if(!RegistrationType.SDK_REGISTRATION.equals(type)){
            RegistrationDetails registrationDetails = MceSdk.getRegistrationClient().getRegistrationDetails(context);
            if(registrationDetails.getChannelId()==null){
                Logger.d(TAG, "No chanel detected, aborting registration task "+type);
                return;
            }
        }
        Logger.d(TAG, "Registration task added with type: " + type);
        if(extras == null)
            extras = new HashMap<String, String>();

        extras.put(REGISTRATION_TYPE, type.name());
        RegistrationQueueManger queueManger = new RegistrationQueueManger(context);
        RegistrationIntentService intentService = new RegistrationIntentService();
        queueManger.add(intentService, extras);
    }


    /**
     * Retry schedule for registration tasks, returned by getBackoff.
     */
    private class RegBackOff extends BackOff {

        RegBackOff(Context ctx) {
            super(ctx);
        }

        /**
         * Gets the back off time
         *
         * @return An array of long values representing the delay between the back off attmpts
         */
        @Override
        public long[] getBackOffTimeInMin() {
            // Nine delays in minutes, which add up to 219 minutes across all steps.
            return new long[]{1L, 1L, 2, 5, 10, 20, 30, 60, 90};
        }

        @Override
        public String getClassName() {
            return "RegBackOff";
        }
    }

    @Override
    protected BackOff getBackoff(Context context) {
        return new RegBackOff(context);
    }


    @Override
    public QueueManger getQueueManger(Context context) {
        return new RegistrationQueueManger(context);
    }

    @Override
    public Class getJobClass(Context context) {
        return RegistrationJob.class;
    }


    /**
     * Check if Zebra Client ID should be updated.
     *
     * @param context
     * @return boolean
     */
    public static boolean shouldUpdateZebraClientId(Context context) {
        // Delegates the decision entirely to RegistrationManager.
        return RegistrationManager.shouldUpdateZebraClientId(context);
    }
}
