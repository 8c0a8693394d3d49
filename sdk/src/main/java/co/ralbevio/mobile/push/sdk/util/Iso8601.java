/*
 * Formats dates as UTC text with milliseconds and parses text with or without milliseconds back
 * into a Date. Each call builds a fresh SimpleDateFormat, since that class keeps parse state and
 * must not be shared across threads.
 */
package co.ralbevio.mobile.push.sdk.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * ISO 8601 dates as the server exchanges them, e.g. 2024-05-01T10:15:30.000Z.
 */
public class Iso8601 {
    /**
     * XXX writes "Z" for the zero offset and also parses offsets such as +02:00.
     */
    private static final String FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";
    private static final String FORMAT_NO_MILLIS = "yyyy-MM-dd'T'HH:mm:ssXXX";

    private static SimpleDateFormat format(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    public static String toString(Date date) {
        return format(FORMAT).format(date);
    }

    /**
     * For logs: null prints as "null".
     */
    public static String toPrintableString(Date date) {
        return date == null ? "null" : toString(date);
    }

    /**
     * Milliseconds are optional; text that is not such a date is a ParseException.
     */
    public static Date toDate(String text) throws ParseException {
        if (text == null) {
            throw new ParseException("No date", 0);
        }
        try {
            return format(FORMAT).parse(text);
        } catch (ParseException e) {
            // Reached only when the full pattern fails; "2024-05-01T10:15:30Z" parses here, while
            // text matching neither pattern throws from this call.
            return format(FORMAT_NO_MILLIS).parse(text);
        }
    }
}
