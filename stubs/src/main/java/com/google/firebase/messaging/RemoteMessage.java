// Stand-in for the Firebase messaging library: a message holds what its caller gave it.
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {

    private final String from;
    private final String messageId;
    private final String messageType;
    private final Map<String, String> data;
    private final Notification notification;

    /** notificationBody null means the message has no notification part. */
    public RemoteMessage(String from, String messageId, String messageType, Map<String, String> data, String notificationBody) {
        this.from = from;
        this.messageId = messageId;
        this.messageType = messageType;
        this.data = data;
        this.notification = notificationBody != null ? new Notification(notificationBody) : null;
    }

    public Map<String, String> getData() {
        // Returns the map as given, so it may be null, whereas the library never returns null and
        // gives an empty map instead.
        return data;
    }

    public String getFrom() {
        return from;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getMessageType() {
        return messageType;
    }

    public Notification getNotification() {
        return notification;
    }

    public static class Notification {

        private final String body;

        Notification(String body) {
            this.body = body;
        }

        public String getBody() {
            return body;
        }
    }
}
