/*
 * Event with type "application" and no attribution or mailing id; only the name, time and
 * attributes vary.
 */
package co.ralbevio.mobile.push.sdk.api.event;

import co.ralbevio.mobile.push.sdk.api.attribute.Attribute;

import java.util.Date;
import java.util.List;

/**
 * An event of type "application", such as uiPushEnabled.
 */
public class ApplicationEvent extends Event {
    public static final String TYPE = "application";

    public ApplicationEvent(String name, Date timestamp, List<Attribute> attributes) {
        super(TYPE, name, timestamp, attributes, null, null);
    }
}
