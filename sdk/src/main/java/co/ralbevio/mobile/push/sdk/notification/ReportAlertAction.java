/*
 * Reports each processed push alert as a "push"/"received" event. onAlertProcessing stamps the
 * current time and calls sendReportEvent. That method builds attributes through
 * generateEventAttributes: the state from getPushState, the origin from the alert source name, and
 * a received date. It then passes the event, with the payload's attribution and mailing id, to the
 * queued events client.
 */
package co.ralbevio.mobile.push.sdk.notification;

import android.content.Context;

import co.ralbevio.mobile.push.sdk.api.MceSdk;
import co.ralbevio.mobile.push.sdk.api.attribute.Attribute;
import co.ralbevio.mobile.push.sdk.api.attribute.DateAttribute;
import co.ralbevio.mobile.push.sdk.api.attribute.StringAttribute;
import co.ralbevio.mobile.push.sdk.api.event.Event;
import co.ralbevio.mobile.push.sdk.api.notification.MceNotificationPayload;
import co.ralbevio.mobile.push.sdk.api.notification.NotificationDetails;
import co.ralbevio.mobile.push.sdk.util.Logger;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

public class ReportAlertAction implements MceNotificationPayload.AlertAction {
    private static final String TAG = "ReportAlertAction";

    @Override
    public synchronized boolean shouldPreventProcessing(Context context,
                                                        NotificationDetails alert,
                                                        JSONObject payload,
                                                        MceNotificationPayload.AlertSource alertSource) {
        // Always returns false, so this action never stops processing of the alert.
        return false;
    }

    public List<Attribute> generateEventAttributes(boolean alertDisabled,
                                                   MceNotificationPayload.AlertSource alertSource) {
        List<Attribute> attributes = new LinkedList<Attribute>();
        // This timestamp is taken separately from the receivedDate passed to sendReportEvent, so
        // the attribute and the event date can differ by a few milliseconds.
        Date receivedDate = new Date(System.currentTimeMillis());
        String pushState = getPushState(alertDisabled);

        attributes.add(new StringAttribute("pushState", pushState));
        // Uses the enum constant name; a null alertSource throws NullPointerException, which
        // onAlertProcessing catches.
        attributes.add(new StringAttribute("pushOrigin", alertSource.name()));
        attributes.add(new DateAttribute("pushReceived", receivedDate));

        return attributes;
    }

    public String getPushState(boolean alertDisabled) {
        // For example, true gives "disabled" and false gives "displayed".
        return alertDisabled ? "disabled" : "displayed";
    }

    public void sendReportEvent(Context context, Date receivedDate, NotificationDetails alert, boolean alertDisabled, MceNotificationPayload.AlertSource alertSource) {

        List<Attribute> attributes = generateEventAttributes(alertDisabled, alertSource);
        // The event date is the caller's receivedDate, while attribution and mailing id are read
        // from the alert's payload, so alert and its payload must be non-null.
        Event reportEvent = new Event(
                "push",
                "received",
                receivedDate,
                attributes,
                alert.getMceNotificationPayload().getAttribution(),
                alert.getMceNotificationPayload().getMailingId());

        Logger.d(TAG, "Sending push event: " + reportEvent);

        // The event is handed to the queued events client rather than sent directly from here.
        MceSdk.getQueuedEventsClient().sendEvent(context, reportEvent);
    }

    @Override
    public synchronized void onAlertProcessing(Context context,
                                               NotificationDetails alert,
                                               JSONObject payload,
                                               boolean alertDisabled,
                                               MceNotificationPayload.AlertSource alertSource) {
        try {
            Logger.d(TAG, "Processing alert " + payload);
            Date receivedDate = new Date(System.currentTimeMillis());
            sendReportEvent(context, receivedDate, alert, alertDisabled, alertSource);
        } catch (Exception ex) {
            // Any exception is only logged, so a reporting failure never reaches the caller.
            Logger.e(TAG, "Failed to create certification event", ex);
        }
    }
}
