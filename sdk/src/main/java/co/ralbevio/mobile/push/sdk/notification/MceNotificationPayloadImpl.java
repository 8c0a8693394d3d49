/*
 * Mutable holder of the message's attribution, mailing id, group and alert action entries, filled
 * through package-private setters and read through the public interface.
 */
package co.ralbevio.mobile.push.sdk.notification;

import co.ralbevio.mobile.push.sdk.api.notification.MceNotificationPayload;

import java.util.List;

/**
 * The "mce" part of a message; fields never set stay null.
 */
class MceNotificationPayloadImpl implements MceNotificationPayload {
    private String attribution;
    private String mailingId;
    private String group;
    private List<AlertActionEntry> alertActions;

    /**
     * Setting a field again overwrites it, and nothing is checked.
     */
    void setAttribution(String attribution) {
        this.attribution = attribution;
    }

    void setMailingId(String mailingId) {
        this.mailingId = mailingId;
    }

    void setGroup(String group) {
        this.group = group;
    }

    /**
     * The list is stored as given, not copied; getAlertActionEntries returns that same list, or
     * null when it was never set.
     */
    void setAlertActions(List<AlertActionEntry> alertActions) {
        this.alertActions = alertActions;
    }

    @Override
    public String getAttribution() {
        return attribution;
    }

    @Override
    public String getMailingId() {
        return mailingId;
    }

    @Override
    public String getGroup() {
        return group;
    }

    @Override
    public List<AlertActionEntry> getAlertActionEntries() {
        return alertActions;
    }
}
