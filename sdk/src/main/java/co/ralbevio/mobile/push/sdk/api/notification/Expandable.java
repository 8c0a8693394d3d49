/*
 * Describes a notification's expanded content by type, with optional actions and a custom big text
 * or image URL.
 */
package co.ralbevio.mobile.push.sdk.api.notification;

/**
 * The expanded part of a notification. The value is the text, the image URL or the custom layout
 * name; actions may be null.
 */
public interface Expandable {
    ExpandableType getType();

    String getValue();

    Action[] getActions();

    String getCustomBigText();

    String getCustomImageUrl();
}
