package co.ralbevio.mobile.push.sdk.api;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import co.ralbevio.mobile.push.sdk.Preferences;
import co.ralbevio.mobile.push.sdk.SdkPreferences;
import co.ralbevio.mobile.push.sdk.SdkTags;
import co.ralbevio.mobile.push.sdk.alarm.AlarmHelper;
import co.ralbevio.mobile.push.sdk.api.attribute.AttributesClient;
import co.ralbevio.mobile.push.sdk.api.attribute.QueuedAttributesClient;
import co.ralbevio.mobile.push.sdk.api.event.EventsClient;
import co.ralbevio.mobile.push.sdk.api.event.QueueEventsClient;
import co.ralbevio.mobile.push.sdk.api.notification.DataMceNotificationAction;
import co.ralbevio.mobile.push.sdk.api.notification.MceNotificationAction;
import co.ralbevio.mobile.push.sdk.api.notification.MceNotificationActionRegistry;
import co.ralbevio.mobile.push.sdk.api.notification.NotificationsClient;
import co.ralbevio.mobile.push.sdk.api.registration.RegistrationClient;
import co.ralbevio.mobile.push.sdk.attributes.AttributesClientImpl;
import co.ralbevio.mobile.push.sdk.attributes.AttributesQueueManager;
import co.ralbevio.mobile.push.sdk.attributes.QueuedAttributesClientImpl;
import co.ralbevio.mobile.push.sdk.attributes.StoredAttributeDatabase;
import co.ralbevio.mobile.push.sdk.events.EventsClientImpl;
import co.ralbevio.mobile.push.sdk.events.QueueEventsClientImpl;
import co.ralbevio.mobile.push.sdk.job.MceJobManager;
import co.ralbevio.mobile.push.sdk.job.MceJobRegistry;
import co.ralbevio.mobile.push.sdk.location.LocationEventsQueueManger;
import co.ralbevio.mobile.push.sdk.messaging.MessagingManager;
import co.ralbevio.mobile.push.sdk.notification.NotificationsClientImpl;
import co.ralbevio.mobile.push.sdk.notification.NotificationsUtility;
import co.ralbevio.mobile.push.sdk.plugin.Plugin;
import co.ralbevio.mobile.push.sdk.plugin.PluginRegistry;
import co.ralbevio.mobile.push.sdk.queue.QueueManger;
import co.ralbevio.mobile.push.sdk.registration.RegistrationClientImpl;
import co.ralbevio.mobile.push.sdk.registration.RegistrationQueueManger;
import co.ralbevio.mobile.push.sdk.session.SessionManager;
import co.ralbevio.mobile.push.sdk.session.SessionTrackingTask;
import co.ralbevio.mobile.push.sdk.task.MceSdkTaskScheduler;
import co.ralbevio.mobile.push.sdk.util.Iso8601;
import co.ralbevio.mobile.push.sdk.util.Logger;
import co.ralbevio.mobile.push.sdk.util.MainThreadExecutor;
import co.ralbevio.mobile.push.sdk.wi.AlarmScheduler;
import co.ralbevio.mobile.push.sdk.wi.BaseAlarmReceiver;

import java.util.Date;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Main entry point for SDK operations and access to API that interact with the MCE server.
 * This class serves mainly as a factory of different API operations for interaction with the MCE server.
 */
public final class MceSdk implements SdkTags {
    private static final String TAG = "MCE";

    /**
     * This string is what getSdkVerNumber returns.
     */
    private static final String SDK_VERSION_NAME = "3.8.6.1";


    private MceSdk() {
    }

    /**
     * A single thread runs every onResume and onPause task one at a time, in the order they were
     * submitted. A pause can therefore never interleave with a resume's preference writes. The
     * registration client is given this same executor.
     */
    private static final Executor LIFECYCLE_EVENTS_EXECUTOR = Executors.newSingleThreadExecutor();
    /**
     * These shared clients are created once, when the class loads, and the getters return the same
     * instances every time.
     */
    private static final RegistrationClient REGISTRATION_CLIENT = new RegistrationClientImpl(LIFECYCLE_EVENTS_EXECUTOR);
    private static final QueuedAttributesClient QUEUED_ATTRIBUTES_CLIENT = new QueuedAttributesClientImpl();
    private static final QueueEventsClient QUEUED_EVENTS_CLIENT = new QueueEventsClientImpl();
    private static final NotificationsClient NOTIFICATIONS_CLIENT = new NotificationsClientImpl();

    /**
* Method returns the shared object of type {@link co.ralbevio.mobile.push.sdk.api.registration.RegistrationClient} that would enable you to access registration API.
*
* @return RegistrationClient object used for interaction with the MCE SDK registration API.
*/
    public static RegistrationClient getRegistrationClient() {
        return REGISTRATION_CLIENT;
    }


    /**
     * Method returns the shared object of type {@link QueuedAttributesClient} that would enable you to access attribute API.
     * This implementation of the AttributeClient class queues all operations and executes them one after another.
     *
     * @return QueuedAttributesClient object used for interaction with the MCE SDK attribute API.
     */
    public static QueuedAttributesClient getQueuedAttributesClient() {
        return QUEUED_ATTRIBUTES_CLIENT;
    }

    /**
     * Method instantiates an object of type {@link AttributesClient} that would enable you to access attribute API.
     * @param callbackExecutor executor used for running callback methods
     * @return AttributesClient object used for interaction with the MCE SDK attribute API.
     */
    public static AttributesClient getAttributesClient(Executor callbackExecutor) {
        // Each call builds a new client, unlike the queued and notification clients, which are
        // shared.
        return new AttributesClientImpl(callbackExecutor);
    }

    /**
     * Method instantiates an object of type {@link AttributesClient} that would enable you to access attribute API.
     * @param callbackExecutedSynchronously if true, callbacks are run on the main thread
     * @return AttributesClient object used for interaction with the MCE SDK attribute API.
     */
    public static AttributesClient getAttributesClient(boolean callbackExecutedSynchronously) {
        // True wraps callbacks in a MainThreadExecutor; false uses the client's default
        // constructor.
        if (callbackExecutedSynchronously) {
            return new AttributesClientImpl(new MainThreadExecutor());
        }
        return new AttributesClientImpl();
    }

    /**
     * Method returns the shared object of type {@link QueueEventsClient} that would enable you to queue events for later posting to your registration
     * or to registration for other device that the SDK can detect.
     *
     * @return QueueEventsClient object used for queuing events for later posting to your or other devices registrations.
     */
    public static QueueEventsClient getQueuedEventsClient() {
        return QUEUED_EVENTS_CLIENT;
    }

    /**
     * Method instantiates an object of type {@link EventsClient} that would enable you to post custom events to registration
     * or to registration for other device that the SDK can detect.
     * @param callbackExecutor executor used for running callback methods
     * @return EventsClient object used for posting events to your or other devices registrations.
     */
    public static EventsClient getEventsClient(Executor callbackExecutor) {
        return new EventsClientImpl(callbackExecutor);
    }

    /**
     * Method instantiates an object of type {@link EventsClient} that would enable you to post custom events to registration
     * or to registration for other device that the SDK can detect.
     * @param callbackExecutedSynchronously if callback shall be executed asynchronously or synchronously
     * @return EventsClient object used for posting events to your or other devices registrations.
     */
    public static EventsClient getEventsClient(boolean callbackExecutedSynchronously) {
        // Unlike the attributes overload, the flag is passed straight to the client.
        return new EventsClientImpl(callbackExecutedSynchronously);
    }

    /**
    * Method returns the shared object of type {@link NotificationsClient} that would enable you to access notification API.
    *
    * @return NotificationsClient object used for interaction with the MCE SDK notifications API.
    */
    public static NotificationsClient getNotificationsClient() {
        return NOTIFICATIONS_CLIENT;
    }


    /**
     * Method will enable activity to run Acoustic Mobile Engage session timeout handling code.
     * It is recommended that every activity in the APP will invoke this method in it's onResume method.
     * It is also recommended for the application to call this method in ActivityLifecycleCallbacks.onActivityResumed implementation.
     * The work is run on the SDK's lifecycle executor.
     *
     * @param context Android context (activity context would be best)
     * @see #handleOnPause(Context)
     */
    public static void handleOnResume(final Context context) {
        // This returns at once; the session work runs later on the lifecycle thread using the
        // context passed in.
        LIFECYCLE_EVENTS_EXECUTOR.execute(new Runnable() {
            public void run() {
                Logger.d(TAG, "SDK onResume", "SdLfck", "SdAct");
                NotificationsUtility.checkOsNotificationsStatus(context);
                MceJobManager.validateJobs(context);

                // Disable session service
                if (SdkPreferences.isSessionServiceActivated(context)) {
                    Logger.d(TAG, "Deactivating session tracking service", "SdLfck", "SdAct");
                    MceSdkTaskScheduler.cancelQueuedTask(context, SessionTrackingTask.getInstance());
                    SdkPreferences.setSessionServiceActivated(context, false);
                }

                // The state is read before the tracking check because both branches need it,
                // including the one that closes a session after tracking was turned off.
                SessionManager.SessionState sessionState = SessionManager.getSessionState(context);
                if (SdkPreferences.isSessionTrackingEnabled(context)) {
                    long sessionTimeout = SdkPreferences.getSessionDuration(context);
                    // One timestamp is used for the comparison, the log and the stored times, so
                    // they all agree.
                    Date now = new Date();
                    Logger.d(TAG, "Session state on resume: [" + Iso8601.toPrintableString(sessionState.getSessionStartDate()) + " - " + Iso8601.toPrintableString(sessionState.getSessionEndDate()) + "]", "SdLfck", "SdAct");
                    if (sessionState.getSessionStartDate() != null) {
                        // An end date is already recorded, so the session is closed at the current
                        // time.
                        if (sessionState.getSessionEndDate() != null) {
                            Logger.d(TAG, "Ending the timed out session and starting a new one at " + Iso8601.toPrintableString(now), "SdLfck", "SdAct");
                            SessionManager.endSession(context, sessionState, now);
                        } else {
                            Date lastResumeTime = SdkPreferences.getLastResumeTime(context);
                            // A resume time that is still set here means no onPause ran since the
                            // last resume, because onPause always clears it. If more than the
                            // session duration has passed since then, the session is closed
                            // instead of kept. Both sides are milliseconds. For example, last
                            // resume 1,000,000, now 1,400,000, duration 300,000: 400,000 >
                            // 300,000, so the session is closed.
                            if (lastResumeTime != null && now.getTime() - lastResumeTime.getTime() > sessionTimeout) {
                                Logger.d(TAG, "Application crash detected. Ending the timed out session and starting a new one at " + Iso8601.toPrintableString(now), "SdLfck", "SdAct");
                                // The session keeps its start and ends one duration after the last
                                // resume; in the example above that is 1,300,000, not the current time.
                                sessionState = new SessionManager.SessionState(sessionState.getSessionStartDate(), new Date(lastResumeTime.getTime() + sessionTimeout));
                                SessionManager.endSession(context, sessionState, now);
                            } else {
                                Logger.d(TAG, "Keeping current session. New on resume time is: " + Iso8601.toPrintableString(now), "SdLfck", "SdAct");
                                // Keeping the session writes the resume time and clears the pause
                                // time. onPause does the reverse, so at most one of the two is set
                                // at any moment.
                                SdkPreferences.setLastResumeTime(context, now);
                                SdkPreferences.setLastPauseTime(context, null);
                            }
                        }
                    } else {
                        Logger.d(TAG, "No session was detected. Starting a new session at: " + Iso8601.toPrintableString(now), "SdLfck", "SdAct");
                        SessionManager.startSession(context, now);
                    }
                } else {
                    // With tracking off, only a session that has both a start and an end date is
                    // closed, and no end time is passed. An open session is left as it is.
                    if (sessionState.getSessionStartDate() != null && sessionState.getSessionEndDate() != null) {
                        SessionManager.endSession(context, sessionState, null);
                    }
                }
                Logger.d(TAG, "SDK onResume end", "SdLfck", "SdAct");
            }
        });

    }

    /**
     * Method will enable activity to run Acoustic Mobile Engage session timeout handling code.
     * It is recommended that every activity in the APP will invoke this method in it's onPause method.
     * It is also recommended for the application to call this method in ActivityLifecycleCallbacks.onActivityPaused implementation.
     * The work is run on the SDK's lifecycle executor.
     *
     * @param context Android context (activity context would be best)
     * @see #handleOnResume(Context)
     */
    public static void handleOnPause(final Context context) {
        LIFECYCLE_EVENTS_EXECUTOR.execute(new Runnable() {
            public void run() {
                Logger.d(TAG, "SDK onPause", "SdLfck", "SdAct");
                NotificationsUtility.checkOsNotificationsStatus(context);
                MceJobManager.validateJobs(context);

                if (SdkPreferences.isSessionTrackingEnabled(context)) {
                    if (SdkPreferences.isSessionServiceEnabled(context)) {
                        Logger.d(TAG, "Activating session tracking service");
                        MceSdkTaskScheduler.startOneTimeTask(context, SessionTrackingTask.getInstance(), null, true);
                        SdkPreferences.setSessionServiceActivated(context, true);
                    }
                    // One timestamp is used for both the log and the stored pause time.
                    Date now = new Date();
                    Logger.d(TAG, "Recording parameters for session tracking on pause at: " + Iso8601.toPrintableString(now), "SdLfck", "SdAct");
                    // The resume time is cleared so the next onResume can tell a normal pause from
                    // a run that ended without one.
                    SdkPreferences.setLastResumeTime(context, null);
                    SdkPreferences.setLastPauseTime(context, now);

                }
                Logger.d(TAG, "SDK onPause end", "SdLfck", "SdAct");
            }
        });
    }


    /**
     * Method returns the version number of the SDK
     *
     * @return MCE SDK version
     */
    public static String getSdkVerNumber() {
        return SDK_VERSION_NAME;
    }

    /**
     * Checks if the SDK is stopped.
     *
     * @param context Android context
     * @return true if is stopped
     */
    public static boolean isSdkStopped(Context context) {
        return RegistrationClientImpl.isSdkStopped(context);
    }

    /**
     * Clears all the data stored by the SDK
     */
    private static void clearData(Context context) {
        Preferences.clear(context);

        RegistrationQueueManger registrationQueueManger = new RegistrationQueueManger(context);
        registrationQueueManger.clearQueue();

        AttributesQueueManager attributesQueueManager = new AttributesQueueManager(context);
        attributesQueueManager.clearQueue();

        StoredAttributeDatabase.clear(context);

        LocationEventsQueueManger locationEventsQueueManger = new LocationEventsQueueManger(context);
        locationEventsQueueManger.clearQueue();

        // Record when the queues were cleared
        QueueManger.setLastClearTime(context, System.currentTimeMillis());

        // Give a chance to the Data Notification Actions to clear their data
        Set<MceNotificationAction> allActions = MceNotificationActionRegistry.getAllActions();
        // Only actions that implement DataMceNotificationAction get a chance to clear data; other
        // registered actions are skipped.
        for (MceNotificationAction mceNotificationAction : allActions) {
            if (mceNotificationAction instanceof DataMceNotificationAction) {
                ((DataMceNotificationAction) mceNotificationAction).clearData(context);
            }
        }

        // Clean WI
        BaseAlarmReceiver.clear(context);
        AlarmScheduler.clear(context);

        // Clean jobs
        MceJobRegistry jobRegistry = MceJobRegistry.getInstance(context);
        jobRegistry.clear(context);

        // The inApp plugin is optional; when it is not registered, nothing is cleared for it.
        Plugin inAppPlugin = PluginRegistry.getRegisteredPlugin("inApp");
        if (inAppPlugin != null) {
            inAppPlugin.clearData(context);
        }
    }

    /**
     * Alarms are disabled before any data is cleared. The registration-changed broadcast is sent
     * only when data was actually cleared. The stopped flag and state are written after the clear,
     * which starts with Preferences.clear.
     */
    static void stopSdk(Context context, boolean clearData) {
        AlarmHelper.disableSdkAlarms(context);
        if (clearData) {
            clearData(context);
            MessagingManager.broadcastFeedback(context, Constants.Feedback.BroadcastAction.SDK_REGISTRATION_CHANGED, null, null);
        }
        RegistrationClientImpl.setSdkStopped(context, true);
        RegistrationClientImpl.setSdkState(context, SdkState.STOPPED);
        MceApplication.sdkStopped();
    }

    static void startSdk(Context context) {
        MceApplication.restart();
    }
    /**
     * A restart always wipes stored data before starting again; it is not a plain stop and start.
     */
    static void restart(Context context) {
        Logger.d(TAG, "Restarting SDK", "SdLfck", "SdInit");
        stopSdk(context, true);
        startSdk(context);
    }

    public static void closeSystemDialogs(Context context) {
        // The close-dialogs broadcast is sent only below Android 12. From that release on,
        // ordinary apps may no longer send it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            Intent closeDialog = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            context.sendBroadcast(closeDialog);
        }
    }
}
