/*
 * Posts the stored channel and user ids to the app's phonehome URL when its alarm fires. If the
 * server answers with different ids, it stores those and broadcasts a registration-changed
 * feedback. It runs as a wakeful alarm listener whose max age is the phone home interval. Every
 * failure is logged and leaves the stored ids untouched.
 */
package co.ralbevio.mobile.push.sdk.registration;

import android.content.Context;

import co.ralbevio.mobile.push.sdk.SdkPreferences;
import co.ralbevio.mobile.push.sdk.api.Constants;
import co.ralbevio.mobile.push.sdk.messaging.MessagingManager;
import co.ralbevio.mobile.push.sdk.util.HttpHelper;
import co.ralbevio.mobile.push.sdk.util.Logger;
import co.ralbevio.mobile.push.sdk.wi.WakefulAlarmListener;

import java.net.HttpURLConnection;
import java.util.Map;

import org.json.JSONObject;

/**
 * Runs the phone home: sends the stored ids and keeps the ones the server answers. When they
 * changed, the app is told the registration changed.
 */
public class PhoneHomeIntentService extends WakefulAlarmListener {
    private static final String TAG = "PhoneHomeIntentService";

    public PhoneHomeIntentService() {
        super(PhoneHomeIntentService.class.getName());
    }

    @Override
    public void onWakefulTrigger(Context context, Map<String, String> alarmExtra) {
        try {
            JSONObject ids = new JSONObject();
            // putOpt leaves out an id that is not stored, and optString later reads that missing
            // id as an empty string, so any id from the server then counts as new.
            ids.putOpt("channelId", RegistrationPreferences.getChannelId(context));
            ids.putOpt("userId", RegistrationPreferences.getUserId(context));
            HttpHelper.Response response = HttpHelper.postJson(RegistrationPreferences.URL.getAppUrl(context, "phonehome"), ids.toString());
            // Only 200 counts as success here; any other code, 201 included, ends the run with a
            // log line.
            if (response.getHttpResponseCode() != HttpURLConnection.HTTP_OK) {
                Logger.e(TAG, "Phone home failed: " + response, "SdReg");
                return;
            }
            JSONObject answer = new JSONObject(response.getResponseMessage());
            // getString throws when the answer lacks either id, which lands in the catch below
            // before anything is stored.
            String channelId = answer.getString("channelId");
            String userId = answer.getString("userId");
            // Both ids are stored and one broadcast is sent when either of them differs.
            if (!channelId.equals(ids.optString("channelId")) || !userId.equals(ids.optString("userId"))) {
                Logger.d(TAG, "Phone home gave new ids: " + channelId + ", " + userId, "SdReg");
                RegistrationPreferences.setChannelId(context, channelId);
                RegistrationPreferences.setUserId(context, userId);
                MessagingManager.broadcastFeedback(context, Constants.Feedback.BroadcastAction.SDK_REGISTRATION_CHANGED, null, null);
            }
        } catch (Exception e) {
            Logger.e(TAG, "Phone home failed", e, "SdReg");
        }
    }

    @Override
    public long getMaxAge(Context context) {
        return SdkPreferences.getPhoneHomeInterval(context);
    }
}
