/*
 * Builds the JSON bodies for first registration, registration update and time zone update, sends
 * them through HttpHelper and turns each outcome into an OperationResult. Registration posts the
 * device details plus every device attribute to the app's register URL; the updates put to the
 * channel URL. Successful calls write ids and SDK state into RegistrationPreferences before
 * broadcasting, so a receiver that reads the registration finds the new values. Every exception is
 * logged and returned inside a failed result instead of being thrown.
 */
package co.ralbevio.mobile.push.sdk.registration;

import android.content.Context;

import co.ralbevio.mobile.push.sdk.api.Constants;
import co.ralbevio.mobile.push.sdk.api.MceSdk;
import co.ralbevio.mobile.push.sdk.api.OperationResult;
import co.ralbevio.mobile.push.sdk.api.SdkState;
import co.ralbevio.mobile.push.sdk.attributes.AttributeJson;
import co.ralbevio.mobile.push.sdk.events.EventsAlarmListener;
import co.ralbevio.mobile.push.sdk.messaging.MessagingManager;
import co.ralbevio.mobile.push.sdk.util.HttpHelper;
import co.ralbevio.mobile.push.sdk.util.Logger;
import co.ralbevio.mobile.push.sdk.wi.AlarmScheduler;
import co.ralbevio.mobile.push.sdk.zebra.ZebraManager;

import java.net.HttpURLConnection;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * The registration requests to the server. Each runs on a queue listener's worker thread and
 * returns a result, never null.
 */
class RegistrationManager {
    private static final String TAG = "RegistrationManager";

    /**
     * First launch: records the app version the SDK was set up with.
     */
    static void init(Context context) {
        RegistrationClientImpl.setRegisteredVersion(context);
    }

    /**
     * On success the new channel and user ids are stored, the SDK is registered, the app is told,
     * the delivery channel registration is queued so the token is fetched and reported, and the
     * events alarm is set.
     */
    static OperationResult register(Context context) {
        try {
            JSONObject registration = getDeviceJSON(context);
            // getAttributes also stores every value as reported, and later change-only reports
            // compare against those stored values.
            registration.put("attributes", AttributeJson.toJSONArray(DeviceAttributes.getAttributes(context)));
            HttpHelper.Response response = HttpHelper.postJson(RegistrationPreferences.URL.getAppUrl(context, "register"), registration.toString());
            // Both 200 and 201 count as success; any other code returns the response inside a
            // failed result so the caller can inspect it.
            if (response.getHttpResponseCode() != HttpURLConnection.HTTP_OK && response.getHttpResponseCode() != HttpURLConnection.HTTP_CREATED) {
                return new OperationResult(false, response, null);
            }
            // A body without channelId or userId throws here and is reported through the catch,
            // before any state changes.
            JSONObject ids = new JSONObject(response.getResponseMessage());
            RegistrationPreferences.setChannelId(context, ids.getString("channelId"));
            RegistrationPreferences.setUserId(context, ids.getString("userId"));
            // The state goes to REGISTERED only after both ids are stored.
            RegistrationPreferences.setSdkState(context, SdkState.REGISTERED);
            Logger.d(TAG, "Registered: " + MceSdk.getRegistrationClient().getRegistrationDetails(context), "SdReg");
            MessagingManager.broadcastFeedback(context, Constants.Feedback.BroadcastAction.SDK_REGISTERED, null, null);
            // The delivery channel step is queued rather than run here; it needs the registration
            // this call just stored.
            RegistrationIntentService.addToQueue(context, RegistrationIntentService.RegistrationType.DELIVERY_CHANNEL_REGISTRATION);
            // Stored events go out each events interval from now on.
            new AlarmScheduler(context).schedule(new EventsAlarmListener(), true, false);
            return new OperationResult(true, response, null);
        } catch (Exception e) {
            Logger.e(TAG, "Registration failed", e, "SdReg");
            return new OperationResult(false, null, e);
        }
    }

    /**
     * Sends the current token and device details. appKey is the replaced app key during an app key
     * switch, so the server can move the registration; after success it is cleared.
     */
    static OperationResult updateRegistration(Context context, String appKey) {
        try {
            JSONObject update = getDeviceJSON(context);
            // putOpt drops a null appKey, so outside an app key switch the body carries no
            // oldAppKey field.
            update.putOpt("oldAppKey", appKey);
            HttpHelper.Response response = HttpHelper.putJson(RegistrationPreferences.URL.getChannelUrl(context), update.toString());
            // isSuccess decides here, unlike the explicit 200/201 check in register.
            if (!response.isSuccess()) {
                return new OperationResult(false, response, null);
            }
            RegistrationPreferences.setSdkState(context, SdkState.REGISTERED);
            // The old key is cleared only after success, so a failed update can be retried with
            // the same old key.
            RegistrationPreferences.setOldAppKey(context, null);
            MessagingManager.broadcastFeedback(context, Constants.Feedback.BroadcastAction.SDK_REGISTRATION_UPDATED, null, null);
            return new OperationResult(true, response, null);
        } catch (Exception e) {
            Logger.e(TAG, "Registration update failed", e, "SdReg");
            return new OperationResult(false, null, e);
        }
    }

    static OperationResult updateTimezone(Context context) {
        try {
            // Only the time zone id, such as Europe/Paris, is sent, and no state is written
            // whatever the outcome.
            JSONObject timezone = new JSONObject().put("timezone", TimeZone.getDefault().getID());
            HttpHelper.Response response = HttpHelper.putJson(RegistrationPreferences.URL.getChannelUrl(context, "timezone"), timezone.toString());
            return new OperationResult(response.isSuccess(), response, null);
        } catch (Exception e) {
            Logger.e(TAG, "Time zone update failed", e, "SdReg");
            return new OperationResult(false, null, e);
        }
    }

    /**
     * ZebraManager keeps its response to itself, so the result carries none.
     */
    static OperationResult verifyZebra(Context context) {
        return new OperationResult(ZebraManager.updateZebraClientId(context), null, null);
    }

    static boolean shouldUpdateZebraClientId(Context context) {
        return ZebraManager.shouldUpdateZebraClientId(context);
    }

    private static JSONObject getDeviceJSON(Context context) throws Exception {
        JSONObject device = new JSONObject();
        // putOpt leaves out a missing service name or token, so a body built before a token exists
        // has no pushToken field; the time zone and SDK version are set with put.
        device.putOpt("messagingService", MessagingManager.getServiceName(context));
        device.putOpt("pushToken", MessagingManager.getRegistrationId(context));
        device.put("timezone", TimeZone.getDefault().getID());
        device.put("sdkVersion", MceSdk.getSdkVerNumber());
        return device;
    }
}
