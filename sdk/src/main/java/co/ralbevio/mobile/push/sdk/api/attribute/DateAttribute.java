/*
 * Attribute of type "date" whose value is a java.util.Date.
 */
package co.ralbevio.mobile.push.sdk.api.attribute;

import java.util.Date;

public class DateAttribute extends Attribute {
    public static final String TYPE = "date";

    public DateAttribute(String key, Date value) {
        super(TYPE, key, value);
    }
}
