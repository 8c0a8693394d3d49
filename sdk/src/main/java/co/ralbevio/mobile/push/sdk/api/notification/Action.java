/*
 * Read-only view of a notification action, with its payload exposed as text by key.
 */
package co.ralbevio.mobile.push.sdk.api.notification;

/**
 * A notification action: its type, its name and a payload of every other key as text.
 */
public interface Action {
    String getType();

    String getName();

    Iterable<String> getPayloadKeys();

    String getPayloadValue(String key);
}
