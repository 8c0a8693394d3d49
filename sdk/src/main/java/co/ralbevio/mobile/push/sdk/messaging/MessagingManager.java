/*
 * Routes push-message work through one static, process-wide messaging service. The service is
 * picked from a map keyed by MceSdkConfiguration.MessagingService, which holds the fcm and gcm
 * implementations plus an optional custom one. Until initialiseComponents or
 * setMessagingServiceImpl runs, a no-op placeholder answers every call, and
 * registerCustomMessagingService must run before selection for the custom entry to be found.
 * Incoming messages go through handleReceivedMassages, which refreshes location tasks, broadcasts
 * the payload to the app and may show a notification. Token reports are compared with the stored
 * id under MESSAGING_SYNC, saved through MessagingPreferences, broadcast, and may queue a
 * registration update.
 */
package co.ralbevio.mobile.push.sdk.messaging;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import co.ralbevio.mobile.push.sdk.SdkTags;
import co.ralbevio.mobile.push.sdk.api.Constants;
import co.ralbevio.mobile.push.sdk.api.MceSdk;
import co.ralbevio.mobile.push.sdk.api.MceSdkConfiguration;
import co.ralbevio.mobile.push.sdk.api.MessagingService;
import co.ralbevio.mobile.push.sdk.location.LocationManager;
import co.ralbevio.mobile.push.sdk.location.LocationPreferences;
import co.ralbevio.mobile.push.sdk.messaging.fcm.Fcm;
import co.ralbevio.mobile.push.sdk.messaging.gcm.Gcm;
import co.ralbevio.mobile.push.sdk.notification.NotificationsUtility;
import co.ralbevio.mobile.push.sdk.registration.RegistrationClientImpl;
import co.ralbevio.mobile.push.sdk.registration.RegistrationIntentService;
import co.ralbevio.mobile.push.sdk.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class MessagingManager implements SdkTags {

    private static final String TAG = "MessagingManager";
    /**
     * Public lock that reportToken holds around its read, compare and write of the stored token;
     * other code that touches the token can take it too.
     */
    public static final Object MESSAGING_SYNC = new Object();

    /**
     * Filled in the static block; the custom key exists only after registerCustomMessagingService.
     * Lookups use containsKey, so a key mapped to null still counts as present.
     */
    private static final Map<MceSdkConfiguration.MessagingService, MessagingService> NAME_TO_MESSAGING_SERVICE = new HashMap<>();
    /**
     * Reassigned only by setMessagingServiceImpl, so every static delegate below uses whichever
     * service was selected last.
     */
    private static MessagingService messagingService;
    static{
        NAME_TO_MESSAGING_SERVICE.put(MceSdkConfiguration.MessagingService.fcm, new Fcm());
        NAME_TO_MESSAGING_SERVICE.put(MceSdkConfiguration.MessagingService.gcm, new Gcm());
        messagingService = new SdkNotInitialized ();
    }

    /**
     * Replaces any earlier custom implementation. The new one takes effect only when custom is
     * selected afterwards, because a service object that is already selected is not swapped out.
     */
    public static void registerCustomMessagingService(MessagingService messagingService){
        NAME_TO_MESSAGING_SERVICE.put(MceSdkConfiguration.MessagingService.custom, messagingService);
    }

    /**
     * Selects the service for the configured value, then initializes it. The null check matters
     * only when a null implementation was registered for the selected key; otherwise
     * setMessagingServiceImpl always assigns a non-null object.
     */
    public static void initialiseComponents(Context applicationContext, MceSdkConfiguration mceSdkConfiguration){
        setMessagingServiceImpl(applicationContext, mceSdkConfiguration.getMessagingService());
        if ( messagingService != null ) {
            messagingService.initialize(applicationContext, mceSdkConfiguration);
        }

    }

    /**
     * A value with no map entry selects UnknownMessagingService, whose calls log an error and
     * return false or null. This includes null, and custom before it is registered.
     */
    public static void setMessagingServiceImpl(Context applicationContext, MceSdkConfiguration.MessagingService messagingServiceValue) {
        if (NAME_TO_MESSAGING_SERVICE.containsKey(messagingServiceValue)) {
            messagingService = NAME_TO_MESSAGING_SERVICE.get(messagingServiceValue);
        } else {
            messagingService = new UnknownMessagingService();
        }

    }

    public static boolean register(Context context){
        return messagingService.register(context);
    }

    public static String getServiceName(Context context){
        return messagingService.getServiceName();
    }

    /**
     * Before initialization messagingService is the placeholder, so this returns false. It returns
     * true only when fcm, gcm or a registered custom service is selected. The null branch is
     * reached only when a null implementation was selected, and then it falls back to whether the
     * configuration names a service.
     */
    public static boolean isEnabledInMCEProperties(Context applicationContext, MceSdkConfiguration mceSdkConfiguration) {
        if ( messagingService == null){
            return mceSdkConfiguration.getMessagingService() != null;
        } else {
            return !(messagingService instanceof SdkNotInitialized) && !(messagingService instanceof UnknownMessagingService);
        }
    }

    public static String getAppKey(Context applicationContext, MceSdkConfiguration mceSdkConfiguration) {
        return mceSdkConfiguration.getAppKey();
    }


    /**
     * Location tasks and the OS notification status are checked for every message, even when
     * notifications are disabled. The MESSAGE_RECEIVED broadcast goes out before the default
     * notification is built, so the app still gets the payload when parsing it fails. In that case
     * a second ILLEGAL_MESSAGE_RECEIVED broadcast carries the whole incoming intent.
     */
    public static void handleReceivedMassages(Context applicationContext, Intent incomingIntent) {

        if ( LocationPreferences.isEnableLocations(applicationContext) ){
            LocationManager.verifyLocationTasks(applicationContext, true);
        }

        NotificationsUtility.checkOsNotificationsStatus(applicationContext);

        Logger.i(TAG, "Message received from messaging service servers", "MsgSvc");

        if (MceSdk.getNotificationsClient().isNotificationEnabled(applicationContext)) {
            Logger.i(TAG, "Message from messaging service servers is processed", "MsgSvc");
            Bundle bundle = incomingIntent.getExtras();
            // Broadcasts the received message to the application.
            broadcastFeedback(applicationContext, Constants.Feedback.BroadcastAction.MESSAGE_RECEIVED,
                    bundle, null);

            if (MceSdk.getNotificationsClient().isDefaultNotificationsEnabled(applicationContext)) {
                Logger.d(TAG, "Showing notification", "MsgSvc");
                try {
                    NotificationsUtility.showNotification(applicationContext, bundle);
                } catch (JSONException e) {
                    Logger.e(TAG, "Failed to parse notification payload.", e, "MsgSvc");
                    broadcastFeedback(applicationContext, Constants.Feedback.BroadcastAction.ILLEGAL_MESSAGE_RECEIVED
                            .toString(), incomingIntent);
                    return;
                }

            } else {
                Logger.d(TAG, "Message received from messaging service servers. " +
                        "Default notification is disabled", "MsgSvc");
            }
        } else {
            Logger.i(TAG, "Message received from messaging service servers. Notifications are " +
                    "disabled.", "MsgSvc");
        }
    }

    public static MessagingService getMessagingServiceImpl(Context applicationContext) {
        return messagingService;
    }

    /**
     * The stored id defaults to an empty string, so an id that was never set reads as no token.
     */
    public static boolean hasRegistrationToken(Context context) {
        String registrationId = MessagingPreferences.getRegistrationId(context);
        if (registrationId.length() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Runs entirely under MESSAGING_SYNC, so two concurrent reports cannot both see the old token
     * and both broadcast. When the token changes, it stores the token and sets the enabled flag
     * from whether a non-empty token is now stored. It then broadcasts DELIVERY_CHANNEL_REGISTERED
     * and queues SDK_REGISTRATION_UPDATE when a channel id already exists. Example: reporting null
     * with nothing stored gives compareTokens(null, "") = true, setRegistrationId writes nothing,
     * the flag becomes false, and the broadcast is still sent.
     */
    public static void reportToken(Context applicationContext, String token){
        synchronized (MESSAGING_SYNC) {
            boolean tokenHasChanged;
            String currentToken = MessagingPreferences.getRegistrationId(applicationContext);

            Logger.d(TAG, "Token reported: " + token + ". Current token is " + currentToken, "MsgSvc");
            tokenHasChanged = compareTokens(token, currentToken);
            if (tokenHasChanged) {
                MessagingPreferences.setRegistrationId(applicationContext, token);
                MessagingPreferences.setMessagingServiceEnabled(applicationContext, hasRegistrationToken(applicationContext));

                Logger.d(TAG, "Broadcasting messaging service token: " + token, "MsgSvc", "BrdCst", "SdReg");
                broadcastFeedback(applicationContext, Constants.Feedback.BroadcastAction.DELIVERY_CHANNEL_REGISTERED, null, null);

                // A non-null old app key means an app-key switch is under way, so no registration
                // update is queued.
                if (RegistrationClientImpl.getOldAppKey(applicationContext) != null) {
                    Logger.d(TAG, "Switching appkeys, ignoring messaging service registration update.", "MsgSvc");
                } else {
                    if (MceSdk.getRegistrationClient().getRegistrationDetails(applicationContext).getChannelId() != null) {
                        Logger.d(TAG, "Token update detected after registration - updating registration", "MsgSvc", "SdReg");
                        RegistrationIntentService.addToQueue(applicationContext,
                                RegistrationIntentService.RegistrationType.SDK_REGISTRATION_UPDATE);
                    }
                }
            }
        }


    }


    /**
     * Re-broadcasts an incoming intent to this app's own package under the NOTIFIER action,
     * copying its action, package and extras into separate extras; incomingIntent must be
     * non-null.
     */
    public static void broadcastFeedback(Context applicationContext, String action, Intent incomingIntent){
        Intent intent = new Intent();
        intent.setPackage(applicationContext.getPackageName());
        intent.setAction("co.ralbevio.mobile.push.sdk.NOTIFIER");
        intent.putExtra("FEEDBACK_KEY", action);
        intent.putExtra("co.ralbevio.mobile.push.sdk.INTENT_ACTION", incomingIntent.getAction());
        intent.putExtra("co.ralbevio.mobile.push.sdk.INTENT_PACKAGE", incomingIntent.getPackage());
        intent.putExtra("co.ralbevio.mobile.push.sdk.BUNDLE_EXTRAS", incomingIntent.getExtras());
        applicationContext.sendBroadcast(intent);
    }

    /**
     * Sends a feedback broadcast limited to the app's package. The bundle is added only when
     * non-null, but the error id extra is always put, so receivers see null when none was given.
     */
    public static void broadcastFeedback(Context context, Constants.Feedback.BroadcastAction feedbackValue, Bundle bundle, String errorId) {
        Intent intent = new Intent();

        intent.setPackage(context.getPackageName());
        intent.setAction("co.ralbevio.mobile.push.sdk.NOTIFIER");
        intent.putExtra("FEEDBACK_KEY", feedbackValue.toString());
        if (bundle != null) {
            intent.putExtra("co.ralbevio.mobile.push.sdk.BUNDLE_EXTRAS", bundle);
        }

        intent.putExtra("co.ralbevio.mobile.push.sdk.ERROR_ID_EXTRA", errorId);

        context.sendBroadcast(intent);

    }

    /**
     * Returns one of three results: null when there is no channel id, an empty string when the
     * messaging service is disabled, and otherwise the id held by the registration client. The
     * cast requires MceSdk to return a RegistrationClientImpl.
     */
    public static String getRegistrationId(Context applicationContext) {
        String sdkRegId = RegistrationClientImpl.getChannelId(applicationContext);

        if (sdkRegId == null) {
            return null;
        }

        if (MessagingPreferences.isMessagingServiceEnabled(applicationContext)) {
            RegistrationClientImpl registrationClient = (RegistrationClientImpl) MceSdk.getRegistrationClient();
            return registrationClient.getStoredRegistrationId(applicationContext);
        } else {
            return "";
        }
    }

    /**
     * Compares tokens as a null-safe "not equal": (null, null) gives false, while null against any
     * string, including "", gives true.
     */
    private static boolean compareTokens(String newToken, String oldToken) {
        if (newToken == null) {
            if (oldToken == null) {
                return false;
            } else {
                return true;
            }
        } else {
            return !newToken.equals(oldToken);
        }
    }

    /**
     * Stores the configured sender id and returns true whenever it differs from the stored one,
     * including a change to or from null. Equal values, or two nulls, leave storage untouched and
     * return false. Example: stored "a" with new null gives !"a".equals(null) = true, so null is
     * stored.
     */
    public static boolean handleUpdatedConfig(MceSdkConfiguration mceSdkConfiguration, Context applicationContext){
        RegistrationClientImpl registrationClient = (RegistrationClientImpl) MceSdk.getRegistrationClient();
        String currentSenderId = registrationClient.getSenderId(applicationContext);
        String newSenderId = mceSdkConfiguration.getSenderId();
        Logger.d(TAG, "Comparing senderIds: current: " + currentSenderId + ", new: " + newSenderId, "MsgSvc", "MsgSvc", "MsgSvc");
        if (currentSenderId != null) {
            if (!currentSenderId.equals(newSenderId)) {
                registrationClient.setSenderId(applicationContext, newSenderId);
                Logger.d(TAG, "Sender id update was detected");
                return true;
            }
        } else {
            if (newSenderId != null) {
                registrationClient.setSenderId(applicationContext, newSenderId);
                Logger.d(TAG, "Sender id update was detected");
                return true;
            }
        }
        return false;
    }

    /**
     * Placeholder installed by the static block: its methods do nothing, so calls made before
     * initialization have no effect and report failure.
     */
    private static class SdkNotInitialized implements MessagingService {
        @Override
        public void initialize(Context applicationContext, MceSdkConfiguration mceSdkConfiguration) {
        }

        @Override
        public boolean register(Context applicationContext) {
            return false;
        }

        @Override
        public String getServiceName() {
            return null;
        }
    }

    /**
     * Selected when the configured value has no registered implementation; unlike the placeholder,
     * it logs an error on every call.
     */
    private static class UnknownMessagingService implements MessagingService {
        @Override
        public void initialize(Context applicationContext, MceSdkConfiguration mceSdkConfiguration) {
            Logger.e(TAG, "No messaging service found", "MsgSvc");
        }

        @Override
        public boolean register(Context applicationContext) {
            Logger.e(TAG, "No messaging service found", "MsgSvc");
            return false;
        }

        @Override
        public String getServiceName() {
            Logger.e(TAG, "No messaging service found", "MsgSvc");
            return null;
        }
    }

    /**
     * Converts string lists or arrays to a JSONArray and back, keeping their order. A null input
     * returns null rather than an empty array, so callers must handle null in both directions.
     */
    public static class StringJson{
        public static JSONArray toJSONArray(List<String> stringsCollection) throws JSONException {
            JSONArray stringsJSONArray;

            if ( stringsCollection == null ) return null;

            stringsJSONArray = new JSONArray();

            for( String string : stringsCollection ){
                stringsJSONArray.put( string );
            }

            return stringsJSONArray;
        }

        public static JSONArray toJSONArray(String[] stringsArray) throws JSONException {
            JSONArray stringsJSONArray;

            if ( stringsArray == null ) return null;

            stringsJSONArray = new JSONArray();

            for( String string : stringsArray ){
                stringsJSONArray.put( string );
            }

            return stringsJSONArray;
        }

        public static List<String> fromJSONArray(JSONArray stringsJSONArray) throws JSONException {

            List<String> stringsList;
            if ( stringsJSONArray == null ) return null;

            stringsList = new ArrayList<>(stringsJSONArray.length());

            for( int i = 0; i < stringsJSONArray.length(); i++ ){
                stringsList.add( stringsJSONArray.getString( i ) );
            }

            return stringsList;
        }
    }
}
