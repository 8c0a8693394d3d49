/*
 * Holds the expanded view of a notification: a type, a value and the actions shown with it. Custom
 * expandables get their text and image through setCustomProperties, which must come before
 * convertToRegularTypeFromCustom for the conversion to use them.
 */
package co.ralbevio.mobile.push.sdk.notification;

import co.ralbevio.mobile.push.sdk.api.notification.Action;
import co.ralbevio.mobile.push.sdk.api.notification.Expandable;
import co.ralbevio.mobile.push.sdk.api.notification.ExpandableType;

/**
 * An expandable read from alert JSON. Custom expandables also carry their own text and image.
 */
class ExpandableImpl implements Expandable {
    /**
     * Not final, because convertToRegularTypeFromCustom rewrites type and value.
     */
    private ExpandableType type;
    private String value;
    private final Action[] actions;
    private String customBigText;
    private String customImageUrl;

    ExpandableImpl(ExpandableType type, String value, Action[] actions) {
        this.type = type;
        this.value = value;
        this.actions = actions;
    }

    void setCustomProperties(String text, String image) {
        this.customBigText = text;
        this.customImageUrl = image;
    }

    /**
     * Where a custom layout cannot be shown, its image, else its text, is shown the regular way.
     */
    void convertToRegularTypeFromCustom() {
        // An image wins over text: with image "a.png" and text "hi" the result is type image with
        // value "a.png". With neither set, the type becomes text and the value stays as it was.
        if (customImageUrl != null) {
            type = ExpandableType.image;
            value = customImageUrl;
        } else {
            type = ExpandableType.text;
            if (customBigText != null) {
                value = customBigText;
            }
        }
    }

    @Override
    public ExpandableType getType() {
        return type;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public Action[] getActions() {
        return actions;
    }

    @Override
    public String getCustomBigText() {
        return customBigText;
    }

    @Override
    public String getCustomImageUrl() {
        return customImageUrl;
    }
}
