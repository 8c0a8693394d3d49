/*
 * Immutable base for typed attributes: each subclass fixes the type string, and toString renders
 * type:key=value, for example string:color=red.
 */
package co.ralbevio.mobile.push.sdk.api.attribute;

/**
 * A named value sent to the server; the type names how the value is written.
 */
public abstract class Attribute {
    private final String type;
    private final String key;
    /**
     * Held as Object so that subclasses can store a String, a Date or other values under one base.
     */
    private final Object value;

    protected Attribute(String type, String key, Object value) {
        this.type = type;
        this.key = key;
        this.value = value;
    }

    public String getType() {
        return type;
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return type + ":" + key + "=" + value;
    }
}
