/*
 * Collects the device's current locale, app version, OS version and SDK version and compares each
 * with a copy stored under a shared key prefix in the inherited preferences. Both package entry
 * points go through one loop that reports and stores in the same step, so whatever is returned is
 * also what the next comparison sees. The locale method writes the same key, so a locale sent that
 * way is not reported again as changed.
 */
package co.ralbevio.mobile.push.sdk.registration;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import co.ralbevio.mobile.push.sdk.Preferences;
import co.ralbevio.mobile.push.sdk.api.MceSdk;
import co.ralbevio.mobile.push.sdk.api.attribute.Attribute;
import co.ralbevio.mobile.push.sdk.api.attribute.StringAttribute;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The device attributes reported to the server. The last reported values are stored, so a later
 * start reports only what changed.
 */
public class DeviceAttributes extends Preferences {
    /**
     * Keeps the stored copies apart from other preference keys; the locale copy lives at
     * deviceAttribute.locale.
     */
    private static final String KEY_PREFIX = "deviceAttribute.";
    private static final String LOCALE = "locale";

    /**
     * The attribute for the current locale, stored as reported.
     */
    public static Attribute updateLocaleAttribute(Context context) {
        String locale = Locale.getDefault().toString();
        setString(context, KEY_PREFIX + LOCALE, locale);
        return new StringAttribute(LOCALE, locale);
    }

    /**
     * The attributes whose value differs from the stored one, stored as reported; empty when none
     * changed.
     */
    static List<Attribute> getUpdatedAttributes(Context context) throws PackageManager.NameNotFoundException {
        return report(context, true);
    }

    /**
     * Every attribute, stored as reported; sent with the registration.
     */
    static List<Attribute> getAttributes(Context context) throws PackageManager.NameNotFoundException {
        return report(context, false);
    }

    private static List<Attribute> report(Context context, boolean changedOnly) throws PackageManager.NameNotFoundException {
        List<Attribute> attributes = new ArrayList<Attribute>();
        for (Map.Entry<String, String> attribute : getCurrentValues(context).entrySet()) {
            String key = KEY_PREFIX + attribute.getKey();
            // With changedOnly false every attribute passes. Otherwise an attribute passes when
            // nothing is stored yet, since the value never equals null, or when the value differs,
            // e.g. stored en_US and current fr_FR.
            if (!changedOnly || !attribute.getValue().equals(getString(context, key, null))) {
                setString(context, key, attribute.getValue());
                attributes.add(new StringAttribute(attribute.getKey(), attribute.getValue()));
            }
        }
        return attributes;
    }

    private static Map<String, String> getCurrentValues(Context context) throws PackageManager.NameNotFoundException {
        // LinkedHashMap keeps the reported list in insertion order, locale first.
        Map<String, String> values = new LinkedHashMap<String, String>();
        values.put(LOCALE, Locale.getDefault().toString());
        // String.valueOf turns a null versionName into the text null, so the comparison never
        // meets a null here; a missing own package throws NameNotFoundException up to both
        // callers.
        values.put("appVersion", String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName));
        values.put("osVersion", Build.VERSION.RELEASE);
        values.put("sdkVersion", MceSdk.getSdkVerNumber());
        return values;
    }
}
