package co.ralbevio.mobile.push.sdk.registration;

import android.content.Context;

/**
 * Asks the server what it knows of this installation.
 */
public class PhoneHomeManager {

    public static void phoneHome(Context context) {
        throw new UnsupportedOperationException("pending");
    }
}
