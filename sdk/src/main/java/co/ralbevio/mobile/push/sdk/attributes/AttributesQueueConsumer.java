/*
 * Turns attribute updates into queue entries and later into PUT requests. addToQueue flattens the
 * attributes and their two flags into string extras. When the queue's alarm fires, onQueueTrigger
 * rebuilds the JSON body and sends it to the channel's attributes URL. Only on success does it
 * write the attributes to the local store and broadcast the applied operation. Failures return a
 * false QueuedOperationResult, and AttributesBackOff spaces the retries.
 */
package co.ralbevio.mobile.push.sdk.attributes;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;

import co.ralbevio.mobile.push.sdk.MceServerUrl;
import co.ralbevio.mobile.push.sdk.alarm.BackOff;
import co.ralbevio.mobile.push.sdk.api.Constants;
import co.ralbevio.mobile.push.sdk.api.MceSdk;
import co.ralbevio.mobile.push.sdk.api.attribute.Attribute;
import co.ralbevio.mobile.push.sdk.api.attribute.AttributesOperation;
import co.ralbevio.mobile.push.sdk.api.registration.RegistrationDetails;
import co.ralbevio.mobile.push.sdk.messaging.MessagingManager;
import co.ralbevio.mobile.push.sdk.queue.QueueManger;
import co.ralbevio.mobile.push.sdk.util.HttpHelper;
import co.ralbevio.mobile.push.sdk.util.Logger;
import co.ralbevio.mobile.push.sdk.wi.QueueAlarmListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the queued attribute updates to the server, one at a time and in order. An applied update
 * is stored on the device and reported to the app.
 */
public class AttributesQueueConsumer extends QueueAlarmListener {
    private static final String TAG = "AttributesQueueConsumer";
    private static final String ATTRIBUTES = "attributes";
    private static final String CHANNEL = "channel";
    private static final String UPDATE = "update";

    private static final AttributesUrl URL = new AttributesUrl();

    public AttributesQueueConsumer() {
        super(AttributesQueueConsumer.class.getName());
    }

    /**
     * Queues an update of the attributes. channel and update travel to the server with them; no
     * caller names a request, so requestId is null.
     */
    public static void addToQueue(Context context, List<Attribute> attributes, boolean channel, boolean update, String requestId) throws JSONException {
        Map<String, String> extras = new HashMap<String, String>();
        // Queue extras hold strings only. The attributes therefore go in as their JSON text and
        // the flags as "true" or "false", which onQueueTrigger parses back.
        extras.put(ATTRIBUTES, AttributeJson.toJSONArray(attributes).toString());
        extras.put(CHANNEL, String.valueOf(channel));
        extras.put(UPDATE, String.valueOf(update));
        Logger.d(TAG, "Queueing attributes update: " + attributes, "Attr");
        new AttributesQueueManager(context).add(new AttributesQueueConsumer(), extras);
    }

    @Override
    public void scheduleAlarms(Context context, AlarmManager alarmManager, PendingIntent pendingIntent, boolean schedulNow) {
        // A one-shot wakeup alarm on elapsed time, so wall-clock changes do not move it.
        // schedulNow fires it at once; otherwise it waits the inherited scheduling interval.
        long interval = schedulNow ? 0 : getSchedulingInterval(context);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + interval, pendingIntent);
    }

    @Override
    public QueuedOperationResult onQueueTrigger(Context context, Map<String, String> alarmExtra) {
        RegistrationDetails registrationDetails = MceSdk.getRegistrationClient().getRegistrationDetails(context);
        // Without extras there is nothing to send, and without a channel id there is no URL to
        // send to. Either way the attempt is reported as not done and no request is made.
        if (alarmExtra == null || registrationDetails.getChannelId() == null) {
            Logger.d(TAG, "Not registered or no attributes, trying later", "Attr");
            return new QueuedOperationResult(false);
        }
        try {
            JSONArray attributes = new JSONArray(alarmExtra.get(ATTRIBUTES));
            JSONObject body = new JSONObject();
            body.put(ATTRIBUTES, attributes);
            body.put(CHANNEL, Boolean.parseBoolean(alarmExtra.get(CHANNEL)));
            body.put(UPDATE, Boolean.parseBoolean(alarmExtra.get(UPDATE)));
            // The URL is asked for at send time, not when the update was queued.
            HttpHelper.Response response = HttpHelper.putJson(URL.getAttributesUrl(context), body.toString());
            if (!response.isSuccess()) {
                return new QueuedOperationResult(false, response);
            }
            // Storing and broadcasting happen only after a successful response. This keeps
            // attributes the server refused out of the local store and out of the app's feedback.
            StoredAttributeDatabase.store(context, attributes);
            Bundle applied = new Bundle();
            applied.putString("co.ralbevio.mobile.push.sdk.OPERATION_TYPE", AttributesOperation.Type.updateAttributes.name());
            applied.putString("co.ralbevio.mobile.push.sdk.ATTRIBUTES", attributes.toString());
            // The broadcast carries the operation type and the attributes JSON, so the app can see
            // which values were applied.
            MessagingManager.broadcastFeedback(context, Constants.Feedback.BroadcastAction.ATTRIBUTES_OPERATION, applied, null);
            return new QueuedOperationResult(true, response);
        } catch (Exception e) {
            Logger.e(TAG, "Failed to send attributes", e, "Attr");
            return new QueuedOperationResult(false);
        }
    }

    @Override
    protected BackOff getBackoff(Context context) {
        // Returns a fresh back-off object on each call; its schedule is the fixed list below.
        return new AttributesBackOff(context);
    }

    @Override
    public QueueManger getQueueManger(Context context) {
        // The same queue that addToQueue writes to.
        return new AttributesQueueManager(context);
    }

    private static class AttributesBackOff extends BackOff {

        AttributesBackOff(Context context) {
            super(context);
        }

        /**
         * Delays in minutes between attempts, as the registration queue uses.
         */
        @Override
        public long[] getBackOffTimeInMin() {
            return new long[]{1L, 1L, 2, 5, 10, 20, 30, 60, 90};
        }

        @Override
        public String getClassName() {
            return "AttributesBackOff";
        }
    }

    /**
     * baseUrl/dla/1.0/apps/appKey/users/userId/channels/channelId/attributes
     */
    private static class AttributesUrl extends MceServerUrl {

        String getAttributesUrl(Context context) {
            return getChannelUrl(context, ATTRIBUTES);
        }
    }
}
