/*
 * Read access to the SDK part of a message: the attribution, mailing id and group, and the alert
 * actions to run, each paired with its JSON.
 */
package co.ralbevio.mobile.push.sdk.api.notification;

import android.content.Context;

import java.util.List;

import org.json.JSONObject;

/**
 * The "mce" part of a message. Null means absent.
 */
public interface MceNotificationPayload {

    String getAttribution();

    String getMailingId();

    String getGroup();

    List<AlertActionEntry> getAlertActionEntries();

    /**
     * Where an alert came from. The name is reported as the push origin.
     */
    enum AlertSource {
        /**
         * The lower-case names are used exactly as reported, so "sync" and "provider" are the
         * strings that come out.
         */
        sync,
        provider
    }

    /**
     * Acts on alerts whose "mce" payload names its type: every veto is asked first, then each
     * action is told whether the alert was shown.
     */
    interface AlertAction {
        boolean shouldPreventProcessing(Context context, NotificationDetails notificationDetails, JSONObject payload, AlertSource alertSource);

        void onAlertProcessing(Context context, NotificationDetails notificationDetails, JSONObject payload, boolean alertDisabled, AlertSource alertSource);
    }

    /**
     * An alert action with the whole action JSON it was given.
     */
    class AlertActionEntry {
        /**
         * Pairs an action with its JSON, so one action object can serve several alerts with
         * different payloads.
         */
        private final AlertAction action;
        private final JSONObject actionPayload;

        public AlertActionEntry(AlertAction action, JSONObject actionPayload) {
            this.action = action;
            this.actionPayload = actionPayload;
        }

        public AlertAction getAction() {
            return action;
        }

        public JSONObject getActionPayload() {
            return actionPayload;
        }

        @Override
        public String toString() {
            // Prints the action's own toString followed by the JSON.
            return action + ": " + actionPayload;
        }
    }
}
