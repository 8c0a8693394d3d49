/*
 * Kinds of expanded notification content: text, image or custom layout.
 */
package co.ralbevio.mobile.push.sdk.api.notification;

/**
 * Names match the JSON "type" of an expandable exactly.
 */
public enum ExpandableType {
    text,
    image,
    custom
}
