/*
 * Groups the SDK's constant types; Feedback.BroadcastAction lists the kinds of feedback broadcast
 * the SDK sends to the app.
 */
package co.ralbevio.mobile.push.sdk.api;

public class Constants {

    public static class Feedback {

        /**
         * Sent under "FEEDBACK_KEY" as name() and read back with valueOf, so the two must agree.
         */
        public enum BroadcastAction {
            /**
             * Renaming a constant changes the string that is sent, and valueOf then throws
             * IllegalArgumentException for a broadcast that carries the old name.
             */
            MESSAGE_RECEIVED,
            SDK_REGISTERED,
            DELIVERY_CHANNEL_REGISTERED,
            SDK_REGISTRATION_CHANGED,
            SDK_REGISTRATION_UPDATED,
            SDK_ERROR,
            SESSION_START,
            SESSION_END,
            NOTIFICATION_ACTION,
            ATTRIBUTES_OPERATION,
            SEND_EVENTS,
            ILLEGAL_MESSAGE_RECEIVED,
            GEOFENCE_ENTRY,
            GEOFENCE_EXIT,
            GEOFENCE_DWELL,
            IBEACON_ENTRY,
            IBEACON_EXIT,
            IBEACON_DWELL,
            LOCATION_UPDATE,
            ACTION_NOT_REGISTERED,
            ACTION_NOT_YET_REGISTERED,
            INBOX_COUNT_UPDATE
        }
    }
}
