package co.ralbevio.mobile.push.sdk.attributes;

import android.content.Context;

/**
 * The attributes stored on the device.
 */
public class StoredAttributeDatabase {

    public static void clear(Context context) {
        throw new UnsupportedOperationException("pending");
    }
}
