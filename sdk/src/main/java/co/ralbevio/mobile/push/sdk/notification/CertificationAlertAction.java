/*
 * Alert action that lets each certified push message be handled at most once and reports messages
 * that arrive expired. A map from message id to expiration time is persisted in
 * NotificationPreferences as JSON text and cached in a static field after the first load; every
 * call that loads or changes it holds SYNC_OBJ. shouldPreventProcessing vetoes a message whose id
 * is already in the map, and for one past its expiration date it sends a report and records the id
 * before vetoing. Otherwise onAlertProcessing sends the inherited report and then records the id,
 * so a later copy of the same message is vetoed.
 */
package co.ralbevio.mobile.push.sdk.notification;

import android.app.AlarmManager;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import co.ralbevio.mobile.push.sdk.api.attribute.Attribute;
import co.ralbevio.mobile.push.sdk.api.attribute.StringAttribute;
import co.ralbevio.mobile.push.sdk.api.notification.MceNotificationPayload;
import co.ralbevio.mobile.push.sdk.api.notification.NotificationDetails;
import co.ralbevio.mobile.push.sdk.util.Iso8601;
import co.ralbevio.mobile.push.sdk.util.Logger;

import java.text.ParseException;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CertificationAlertAction extends ReportAlertAction {
    private static final String TAG = "CertificationAlertAction";
    private static final Object SYNC_OBJ = new Object();
    /**
     * Cache of the stored map, shared by all instances; it is null until the first load in this
     * process.
     */
    private static JSONObject certifiedAlerts;

    /**
     * Instance fields set by initMembers from the action payload. Both entry methods call it
     * first, so the fields describe the last payload this instance saw.
     */
    protected String certifiedPushMessageId;
    protected Date expirationDate;
    protected Date now;

    @Nullable
    private static JSONObject getAlerts() {
        return certifiedAlerts;
    }

    private static void setAlerts(JSONObject alerts) {
        certifiedAlerts = alerts;
    }

    @NonNull
    private static JSONObject loadCertifiedAlerts(Context context) {
        JSONObject alerts = getAlerts();

        if (alerts == null) {
            try {
                alerts = new JSONObject(NotificationPreferences.getCertifiedAlerts(context));
                // The map is cached before pruning, so the same object is returned and edited in
                // place, and later puts by callers change the cache too.
                setAlerts(alerts);
                Iterator<String> it = alerts.keys();

                //Remove expired certified messages
                List<String> expiredMessages = new LinkedList<String>();
                while (it.hasNext()) {
                    String id = it.next();
                    long messageValidFor7Days = alerts.getLong(id) + AlarmManager.INTERVAL_DAY * 7;
                    if (messageValidFor7Days < System.currentTimeMillis()) {
                        expiredMessages.add(id);
                    }
                }
                if (!expiredMessages.isEmpty()) {
                for (String alert : expiredMessages) {
                    Logger.d(TAG, "Removing expired certified message entry " + alert);
                    alerts.remove(alert);
                }
                NotificationPreferences.setCertifiedAlerts(context, alerts.toString());
            }
        } catch(
        Exception e)

        {
            Logger.e(TAG, "Failed to load certified alerts");
            alerts = new JSONObject();
            setAlerts(alerts);
        }
    }
        return alerts;
}

    /**
     * Requires "certifiedPushMessageId" and an ISO 8601 "expirationDate"; a missing key or a bad
     * date throws, and both callers catch and log that.
     */
    public void initMembers(JSONObject payload) throws JSONException, ParseException {
        now = new Date(System.currentTimeMillis());
        certifiedPushMessageId = payload.getString("certifiedPushMessageId");
        expirationDate = Iso8601.toDate(payload.getString("expirationDate"));
    }

    @Override
    public List<Attribute> generateEventAttributes(boolean alertDisabled, MceNotificationPayload.AlertSource alertSource) {
        List<Attribute> eventAttributes = super.generateEventAttributes(alertDisabled, alertSource);
        // Adds the message id to the inherited report attributes.
        eventAttributes.add(new StringAttribute("certifiedPushMessageId", certifiedPushMessageId));
        return eventAttributes;
    }

    @Override
    public String getPushState(boolean alertDisabled) {
        // Reports "expired" once the time taken in initMembers is past the expiration date;
        // otherwise the inherited state applies.
        return now.after(expirationDate) ? "expired" : super.getPushState(alertDisabled);
    }

    @Override
    public synchronized boolean shouldPreventProcessing(Context context, NotificationDetails notificationDetails, JSONObject payload, MceNotificationPayload.AlertSource alertSource) {
        try {
            initMembers(payload);
            // The stored map is loaded if this process has not read it yet.
            JSONObject alerts;
            synchronized (SYNC_OBJ) {
                alerts = loadCertifiedAlerts(context);
            }
            // An id stays in the map until seven days after its expiration time, so copies within
            // that window are caught here.
            if (alerts.has(certifiedPushMessageId)) {
                Logger.d(TAG, "Alert already processed: " + certifiedPushMessageId);
                return true;
            }
            if (expirationDate.before(now)) {
                Logger.d(TAG, "Expired alert processed: " + certifiedPushMessageId);
                // Because now is past the expiration date, getPushState yields "expired" for this
                // report.
                sendReportEvent(context, now, notificationDetails, false, alertSource);

                synchronized (SYNC_OBJ) {
                    JSONObject newAlerts = loadCertifiedAlerts(context);
                    // Recording the id makes a later copy hit the duplicate check, so no second
                    // expired report is sent.
                    newAlerts.put(certifiedPushMessageId, expirationDate.getTime());
                    NotificationPreferences.setCertifiedAlerts(context, newAlerts.toString());
                }
                return true;
            }
        } catch (Exception e) {
            Logger.e(TAG, "Failed checking past message certification", e);
        }
        return false;
    }

    @Override
    public synchronized void onAlertProcessing(Context context, NotificationDetails notificationDetails, JSONObject payload, boolean alertDisabled, MceNotificationPayload.AlertSource alertSource) {
        try {
            Logger.d(TAG, "Processing alert " + payload);
            initMembers(payload);

            // Send report
            super.onAlertProcessing(context, notificationDetails, payload, alertDisabled, alertSource);

            // Remember the certified message with its expiration time
            synchronized (SYNC_OBJ) {
                JSONObject alerts = loadCertifiedAlerts(context);
                alerts.put(certifiedPushMessageId, expirationDate.getTime());
                NotificationPreferences.setCertifiedAlerts(context, alerts.toString());
            }
        } catch (Exception e) {
            Logger.e(TAG, "Failed to create certification event", e);
        }
    }

}
