/*
 * Immutable event record sent to the server: the type and name identify it, the timestamp says
 * when it happened, and the attributes carry extra values.
 */
package co.ralbevio.mobile.push.sdk.api.event;

import co.ralbevio.mobile.push.sdk.api.attribute.Attribute;

import java.util.Date;
import java.util.List;

/**
 * An event reported to the server. Attribution and mailing id may be null.
 */
public class Event {
    private final String type;
    private final String name;
    /**
     * Date is mutable and is kept by reference, like the attribute list.
     */
    private final Date timestamp;
    private final List<Attribute> attributes;
    private final String attribution;
    private final String mailingId;

    public Event(String type, String name, Date timestamp, List<Attribute> attributes, String attribution, String mailingId) {
        this.type = type;
        this.name = name;
        this.timestamp = timestamp;
        // The list is stored as given, so changes the caller makes later show through
        // getAttributes.
        this.attributes = attributes;
        this.attribution = attribution;
        this.mailingId = mailingId;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public List<Attribute> getAttributes() {
        return attributes;
    }

    public String getAttribution() {
        return attribution;
    }

    public String getMailingId() {
        return mailingId;
    }

    @Override
    public String toString() {
        // A null attribution or mailing id prints as "null".
        return "Event{type=" + type + ", name=" + name + ", timestamp=" + timestamp + ", attributes=" + attributes
                + ", attribution=" + attribution + ", mailingId=" + mailingId + "}";
    }
}
