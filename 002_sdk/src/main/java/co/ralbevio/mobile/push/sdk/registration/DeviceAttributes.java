package co.ralbevio.mobile.push.sdk.registration;

import android.content.Context;
import android.content.pm.PackageManager;

import co.ralbevio.mobile.push.sdk.api.attribute.Attribute;

import java.util.List;

/**
 * Device attributes reported to the server.
 */
public class DeviceAttributes {

    public static Attribute updateLocaleAttribute(Context context) {
        throw new UnsupportedOperationException("pending");
    }

    static List<Attribute> getUpdatedAttributes(Context context) throws PackageManager.NameNotFoundException {
        throw new UnsupportedOperationException("pending");
    }
}
