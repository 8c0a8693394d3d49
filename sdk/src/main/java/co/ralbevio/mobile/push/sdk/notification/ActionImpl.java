/*
 * Immutable holder of one notification action: its type, its name and a text payload map, exposed
 * key by key through the Action interface.
 */
package co.ralbevio.mobile.push.sdk.notification;

import co.ralbevio.mobile.push.sdk.api.notification.Action;

import java.util.Map;

/**
 * An action read from alert JSON; the payload holds every key but type and name, as text.
 */
class ActionImpl implements Action {
    private final String type;
    private final String name;
    private final Map<String, String> payload;

    ActionImpl(String type, String name, Map<String, String> payload) {
        this.type = type;
        this.name = name;
        // The map is kept as passed, not copied, so later changes to the caller's map show through
        // getPayloadKeys and getPayloadValue.
        this.payload = payload;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Iterable<String> getPayloadKeys() {
        return payload.keySet();
    }

    @Override
    public String getPayloadValue(String key) {
        return payload.get(key);
    }

    @Override
    public String toString() {
        return "Action{type=" + type + ", name=" + name + ", payload=" + payload + "}";
    }
}
