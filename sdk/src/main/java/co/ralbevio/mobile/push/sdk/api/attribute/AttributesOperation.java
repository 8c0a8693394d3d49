/*
 * Describes an attribute change as a type plus either the attributes to update or the keys to
 * delete, and whether it targets the channel.
 */
package co.ralbevio.mobile.push.sdk.api.attribute;

import java.util.List;

/**
 * An attributes update or delete. Exactly one of attributes or attribute keys is set, depending on
 * the type.
 */
public interface AttributesOperation {

    enum Type {
        updateAttributes,
        deleteAttributes
    }

    List<Attribute> getAttributes();

    List<String> getAttributeKeys();

    Type getType();

    boolean isChannel();
}
