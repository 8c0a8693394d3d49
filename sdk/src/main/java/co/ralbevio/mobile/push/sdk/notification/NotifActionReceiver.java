/*
 * Receives the broadcast fired when a notification action is tapped. It reads the action type,
 * name, attribution, mailing id and payload bundle from the intent extras and flattens them into a
 * string map together with the notification's source alert, source payload and source id. It looks
 * up the handler for the type in MceNotificationActionRegistry and dispatches to it. Input actions
 * take the RemoteInput path on Android N and above, and the handler's custom input UI below that.
 * Handlers other than operations, the default MceNotificationActionImpl and inbox actions get
 * their click event recorded here, and the notification is cancelled when its cancel flag is set.
 */
package co.ralbevio.mobile.push.sdk.notification;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import co.ralbevio.mobile.push.sdk.api.attribute.Attribute;
import co.ralbevio.mobile.push.sdk.api.attribute.StringAttribute;
import co.ralbevio.mobile.push.sdk.api.event.Event;
import co.ralbevio.mobile.push.sdk.api.notification.MceCustomNotificationInput;
import co.ralbevio.mobile.push.sdk.api.notification.MceInputNotificationAction;
import co.ralbevio.mobile.push.sdk.api.notification.MceNotificationAction;
import co.ralbevio.mobile.push.sdk.api.notification.MceNotificationActionRegistry;
import co.ralbevio.mobile.push.sdk.api.notification.MceNotificationOperation;
import co.ralbevio.mobile.push.sdk.events.EventsManager;
import co.ralbevio.mobile.push.sdk.plugin.inbox.InboxMessageAction;
import co.ralbevio.mobile.push.sdk.util.Logger;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class NotifActionReceiver extends BroadcastReceiver {
    private static final String TAG = "NotifActionReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // A null intent is ignored; from here on the extras and the "MCE.payload" bundle are
            // assumed to be present.
            if (intent == null) {
                return;
            }

            for (String key : intent.getExtras().keySet()) {
                Logger.d(TAG, "action extra: " + key + " -> " + intent.getExtras().get(key));
            }

            String actionType;
            String actionName;
            String attribution;
            String mailingId;

            actionType = intent.getStringExtra("MCE.notif.type");
            actionName = intent.getStringExtra("MCE.notif.name");
            attribution = intent.getStringExtra("MCE.attribution");
            mailingId = intent.getStringExtra("MCE.mailingId");
            Logger.v(TAG, "onReceive attribution: " + attribution + ", mailingId: " + mailingId);
            Bundle payloadExtras = intent.getBundleExtra("MCE.payload");
            Map<String, String> payload = new HashMap<String, String>();

            // These three source entries are written before the payload extras, so a payload key
            // with the same name overwrites them.
            payload.put("co.ralbevio.mobile.push.sdk.NOTIF_SOURCE",
                    intent.getExtras().getString("alert"));
            payload.put("co.ralbevio.mobile.push.sdk.NOTIF_SOURCE_PAYLOAD",
                    intent.getExtras().getString("mce"));
            payload.put("co.ralbevio.mobile.push.sdk.NOTIF_SOURCE_ID",
                    intent.getExtras().getString("co.ralbevio.mobile.push.sdk.NOTIF_SOURCE_ID"));

            // getBoolean returns false when the flag is absent, so the notification stays unless
            // the sender asked for cancel on click.
            boolean cancelOnClick = intent.getExtras().getBoolean(
                    "mce.notif.cancel");

            for (String key : payloadExtras.keySet()) {
                // Each payload value is converted with toString, e.g. an Integer 5 becomes "5".
                payload.put(key, payloadExtras.get(key).toString());
            }

            MceNotificationAction action = MceNotificationActionRegistry.getNotificationAction(context, actionType);

            Logger.d(TAG, "Handling notification action: type: " + actionType + ", name: " + actionName + " , attribution: " + attribution + ", payload: " + payload + " with action: " + action);

            // On Android N and above the reply typed inline in the notification is read; below
            // that, the handler's custom input UI is asked to collect it instead.
            if (action instanceof MceInputNotificationAction) {
                if (NotificationsUtility.isAndroidNorAbove()) {
                    handleInputAction(context, intent, action, actionType, actionName, attribution, mailingId, payload);
                } else {
                    handleCustomInputAction(context, intent, action, actionType, actionName, attribution, mailingId, payload);
                }
            } else {
                // Non-input handlers are told the call came from a notification, which lets
                // MceNotificationActionImpl send its own click event.
                action.handleAction(context, actionType, actionName, attribution, mailingId, payload, true);
            }

            // MceNotificationActionImpl is skipped because it sends its own click event;
            // operations and inbox actions get no event from here.
            if (!(action instanceof MceNotificationOperation) && !(action instanceof MceNotificationActionImpl)) {
                if (!(action instanceof InboxMessageAction)) {
                    // The event is named after the action type and carries the action name, if
                    // any, plus one attribute per payload entry, including the three source
                    // entries.
                    List<Attribute> clickEventsAttributes = new LinkedList<Attribute>();
                    if (actionName != null) {
                        clickEventsAttributes.add(new StringAttribute("name", actionName));
                    }
                    for (String key : payload.keySet()) {
                        clickEventsAttributes.add(new StringAttribute(key, payload.get(key)));
                    }

                    EventsManager.addEvent(context, new Event("simpleNotification", actionType,
                                    new Date(), clickEventsAttributes, attribution, mailingId),
                            false);
                }
            }

            if (cancelOnClick) {
                // getInt yields 0 if the id extra is missing.
                int notifId = intent.getExtras().getInt("mce.notif.id");

                NotificationManager notificationManager = (NotificationManager) context
                        .getSystemService(Context.NOTIFICATION_SERVICE);

                notificationManager.cancel(notifId);

                // Collapses the notification shade after cancelling so the user sees the result of
                // the action.
                Intent it = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                context.sendBroadcast(it);
            }
        } catch (Throwable t) {
            // Any failure, such as missing extras or no registered handler, is logged here and the
            // receiver returns normally.
            Logger.e(TAG, "Failed notification action", t);
        }
    }

    /**
     * Needs API 20 for RemoteInput. It reads the typed text stored under "mce.input.value",
     * cancels the notification, collapses the shade and passes the text to the handler with
     * fromNotification set to true.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
    private void handleInputAction(Context context, Intent intent, MceNotificationAction action, String actionType, String actionName, String attribution, String mailingId, Map<String, String> payload) {
        MceInputNotificationAction inputNotificationAction = (MceInputNotificationAction) action;
        int notifID = intent.getExtras().getInt("mce.notif.id");
        Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        String input = remoteInput.getCharSequence("mce.input.value").toString();
        notificationManager.cancel(notifID);
        Intent it = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        context.sendBroadcast(it);
        inputNotificationAction.handleAction(context, input, actionType, actionName, attribution, mailingId, payload, true);
    }

    /**
     * Cancels the notification and collapses the shade, then asks the handler for its custom input
     * UI. If the handler returns none, nothing more happens and the handler is never called.
     */
    private void handleCustomInputAction(Context context, Intent intent, MceNotificationAction action, String actionType, String actionName, String attribution, String mailingId, Map<String, String> payload) {
        MceInputNotificationAction inputNotificationAction = (MceInputNotificationAction) action;

        int notifID = intent.getExtras().getInt("mce.notif.id");
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.cancel(notifID);

        MceCustomNotificationInput customNotificationInput = inputNotificationAction.getCustomInput();
        Intent it = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        context.sendBroadcast(it);


        if (customNotificationInput != null) {
            customNotificationInput.createCustomInput(context, actionType, actionName, attribution, mailingId, payload);
        }
    }
}
